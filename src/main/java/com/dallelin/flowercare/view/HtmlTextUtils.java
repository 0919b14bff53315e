package com.dallelin.flowercare.view;

import android.text.Html;

public class HtmlTextUtils {

    public static CharSequence htmlToSpannableString(String html) {
        return Html.fromHtml(html);
    }
}
