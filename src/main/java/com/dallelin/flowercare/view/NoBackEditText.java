/*
 * An EditText that, once a listener is set, takes the back key's release before the input method
 * sees it and reports it to that listener; with no listener, back is handled as usual.
 */
package com.dallelin.flowercare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/** An EditText that hands the back key to its listener instead of only closing the keyboard. */
public class NoBackEditText extends EditText {

    public interface OnBackClickListener {
        void onBackClicked();
    }

    private OnBackClickListener backClickListener;

    public NoBackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackClickListener(OnBackClickListener listener) {
        backClickListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up is caught, so the key-down still takes the default path; returning true
        // keeps the event from the input method.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backClickListener != null) {
            backClickListener.onBackClicked();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
