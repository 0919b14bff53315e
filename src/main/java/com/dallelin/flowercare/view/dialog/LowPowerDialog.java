/*
 * A dialog that shows the low-battery layout and dismisses itself when its OK button is tapped;
 * the button lookup happens after setContentView in onCreate, so the button exists by then.
 */
package com.dallelin.flowercare.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dallelin.flowercare.R;

/** Tells the user the device's battery is low. */
public class LowPowerDialog extends Dialog {

    public LowPowerDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_low_power);
        findViewById(R.id.low_power_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
