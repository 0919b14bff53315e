/*
 * Read-only list of poll options where each row is one TextView with the option's text and vote
 * count; it holds no listeners or state beyond the list.
 */
package com.dallelin.flowercare.adapter.community;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.community.VoteInfo;

import java.util.List;

/** The options of a poll with their vote counts. */
public class VoteResultAdapter extends BaseAdapter {

    private final Context context;
    private final List<VoteInfo.Item> items;

    public VoteResultAdapter(Context context, List<VoteInfo.Item> items, int layoutRes) {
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
        // Recycles rows like the vote list does; the item_vote_result root must be a TextView or
        // the cast throws.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_vote_result, parent, false));
        VoteInfo.Item item = items.get(position);
        // For example, content "Rose" and count 12 show "Rose  12票", with two spaces before the
        // count.
        row.setText(item.content + "  " + item.count + "票");
        return row;
    }
}
