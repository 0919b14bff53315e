package com.dallelin.flowercare.view;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/** Makes the links of a post's text open on a tap. */
public class ClickableLinkMovement extends LinkMovementMethod {

    private static ClickableLinkMovement instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new ClickableLinkMovement();
        }
        return instance;
    }
}
