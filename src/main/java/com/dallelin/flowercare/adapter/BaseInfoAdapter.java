/*
 * Binds a list of label/value pairs to a ListView, one row per item, using the item's list index
 * as its id.
 */
package com.dallelin.flowercare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.InfoItem;

import java.util.List;

/**
 * 植物信息列表: one label/value row per InfoItem.
 */
public class BaseInfoAdapter extends BaseAdapter {

    private final Context context;
    private final List<InfoItem> items;

    /**
     * The list is kept by reference, so changes the caller makes to it show once the adapter is
     * notified.
     */
    public BaseInfoAdapter(Context context, List<InfoItem> items, int type) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the ListView offers one, which is why both text fields are
        // set on every call, overwriting the previous item's values.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_base_info, parent, false);
        InfoItem item = items.get(position);
        ((TextView) view.findViewById(R.id.item_base_info_label)).setText(item.getLabel());
        ((TextView) view.findViewById(R.id.item_base_info_value)).setText(item.getValue());
        return view;
    }
}
