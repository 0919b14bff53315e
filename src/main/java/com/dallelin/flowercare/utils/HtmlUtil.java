package com.dallelin.flowercare.utils;

import android.text.Html;
import android.text.Spanned;

/** The backend marks search hits with HTML tags; this turns such text into styled text. */
public class HtmlUtil {

    public static Spanned fatchHtmlContent(String html) {
        return Html.fromHtml(html == null ? "" : html);
    }
}
