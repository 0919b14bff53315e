/*
 * Turns a menu resource into a vertical list of rows. The menu is inflated into a PopupMenu's menu
 * only to read the item titles, and each title becomes a row built from view_list_setting_item. A
 * tapped row reports its index to the listener, and updateChecked uses the same index to show or
 * hide that row's dot.
 */
package com.dallelin.flowercare.view.settting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.listener.OnItemClickListener;

/** A list of setting rows made from a menu resource; a row can show a red dot. */
public class ListSettingView extends LinearLayout {

    private OnItemClickListener listener;

    public ListSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void inflate(int menuRes) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new android.view.MenuInflater(getContext()).inflate(menuRes, menu);
        // Removes earlier rows so that calling inflate again replaces the list instead of adding
        // to it.
        removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            View row = LayoutInflater.from(getContext()).inflate(R.layout.view_list_setting_item, this, false);
            ((TextView) row.findViewById(R.id.list_setting_tv_title)).setText(menu.getItem(i).getTitle());
            // Copied into a final local so each row's click listener keeps its own index.
            final int position = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
            addView(row);
        }
    }

    /**
     * The listener is read when a row is clicked, so it can be set before or after inflate.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the row's red dot. */
    public void updateChecked(int position, boolean checked) {
        // The position is a row index counted from 0 in menu order and must be less than the
        // number of rows.
        getChildAt(position).findViewById(R.id.list_setting_iv_point).setVisibility(checked ? VISIBLE : GONE);
    }
}
