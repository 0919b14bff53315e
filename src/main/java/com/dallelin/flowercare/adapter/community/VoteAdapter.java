/*
 * Lists poll options as radio buttons, with checkedPos deciding which single row shows checked. A
 * click only reports its position to the listener; the checked row changes only when checkButton
 * is called, which redraws every row.
 */
package com.dallelin.flowercare.adapter.community;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.community.VoteInfo;

import java.util.List;

/** The options of an open poll, one of them checked. */
public class VoteAdapter extends BaseAdapter {

    public interface OnVoteClickListener {
        void onClickItem(int position);
    }

    private final Context context;
    private final List<VoteInfo.Item> items;
    /**
     * -1 matches no row, so nothing is checked until checkButton runs.
     */
    private int checkedPos = -1;
    private OnVoteClickListener listener;

    public VoteAdapter(Context context, List<VoteInfo.Item> items, int layoutRes) {
        this.context = context;
        this.items = items;
    }

    public void setLinstener(OnVoteClickListener listener) {
        this.listener = listener;
    }

    public int getCheckedPos() {
        return checkedPos;
    }

    public void checkButton(int position) {
        // Any int is accepted; a value outside the list leaves no row checked.
        checkedPos = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public VoteInfo.Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; the item_vote_option root must be a RadioButton or
        // the cast throws.
        RadioButton row = (RadioButton) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_vote_option, parent, false));
        row.setText(items.get(position).content);
        // Set on every bind so a recycled row does not keep the check of the row it showed before.
        row.setChecked(position == checkedPos);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickItem(position);
                }
            }
        });
        return row;
    }
}
