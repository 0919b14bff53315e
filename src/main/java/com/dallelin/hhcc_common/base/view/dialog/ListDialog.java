/*
 * Builds a vertical list of white text rows in a LinearLayout that is the dialog's whole content.
 * Tapping a row passes the row's index to the listener and then dismisses the dialog. setItems
 * must run before enableRedPoints, because red points attach only to rows that already exist.
 */
package com.dallelin.hhcc_common.base.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallelin.flowercare.R;

import java.util.List;

/** A menu of items (which = the item's index); items given by enableRedPoints carry a red point. */
public class ListDialog extends Dialog {

    private final LinearLayout itemsLayout;

    public ListDialog(Context context) {
        super(context);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(itemsLayout);
    }

    public void setBackGroundColor(int color) {
        itemsLayout.setBackgroundColor(color);
    }

    public void setItems(String[] items, final DialogInterface.OnClickListener listener) {
        // Clearing first makes setItems replace the rows rather than append, so after two calls
        // only the second list is shown.
        itemsLayout.removeAllViews();
        // 16 dp of padding, converted to pixels and truncated: at density 2.75 this is 44 px.
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.length; i++) {
            TextView item = new TextView(getContext());
            item.setText(items[i]);
            item.setTextColor(Color.WHITE);
            item.setPadding(padding, padding, padding, padding);
            // The anonymous listener can capture only a final value, so each row gets its own copy
            // of its index.
            final int which = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(ListDialog.this, which);
                    dismiss();
                }
            });
            itemsLayout.addView(item);
        }
    }

    public void enableRedPoints(List<Integer> indexes) {
        for (int index : indexes) {
            // Indexes at or past the number of rows are skipped, e.g. index 3 in a three-row menu;
            // the point is drawn to the right of the row's text.
            if (index < itemsLayout.getChildCount()) {
                ((TextView) itemsLayout.getChildAt(index)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.red_point, 0);
            }
        }
    }
}
