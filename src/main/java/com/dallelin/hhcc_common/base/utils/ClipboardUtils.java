/*
 * Copies plain text to the system clipboard and confirms it with a short toast.
 */
package com.dallelin.hhcc_common.base.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

public class ClipboardUtils {

    /**
     * The copied text is also the toast's text, so copying "abc" toasts "abc".
     */
    public static void copyToClipboardToast(Context context, String text) {
        copyToClipboardToast(context, text, text);
    }

    /** Puts the text on the clipboard and shows the toast. */
    public static void copyToClipboardToast(Context context, String text, String toast) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "text" only describes the clip; what is pasted is the given string.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }
}
