/*
 * Builds a toast at runtime: a vertical layout on the toast background drawable, holding one white
 * TextView for the experience line and one for the coins line below it, shown centred on screen
 * for the short duration.
 */
package com.dallelin.flowercare.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallelin.flowercare.R;

/** A toast telling the experience and coins a user just earned. */
public class ExpCoinToast {

    public static void showExpCoinToast(Activity activity, String exp, String coin) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.toast_background);
        // Padding is given in raw pixels, so the toast's inner margin looks smaller on denser
        // screens.
        layout.setPadding(32, 16, 32, 16);
        for (String line : new String[]{exp, coin}) {
            TextView text = new TextView(activity);
            text.setTextColor(Color.WHITE);
            text.setText(line);
            layout.addView(text);
        }
        Toast toast = new Toast(activity);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
