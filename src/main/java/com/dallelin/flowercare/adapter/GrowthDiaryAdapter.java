/*
 * Shows growth diary entries in a RecyclerView, each row with its creation time formatted through
 * DateUtils and its text. The adapter holds the caller's list itself, so addAll grows that same
 * list and then redraws every row.
 */
package com.dallelin.flowercare.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.GrowthDiaryEntity;
import com.dallelin.hhcc_common.base.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The growth diary's entries (ctime in epoch milliseconds); it shows and appends to the list it was given. */
public class GrowthDiaryAdapter extends RecyclerView.Adapter<GrowthDiaryAdapter.Holder> {

    private final Activity activity;
    private final ArrayList<GrowthDiaryEntity> diaries;

    public GrowthDiaryAdapter(Activity activity, ArrayList<GrowthDiaryEntity> diaries) {
        this.activity = activity;
        this.diaries = diaries;
    }

    /**
     * Appends to the end and refreshes all rows; passing an empty list only causes a redraw.
     */
    public void addAll(List<GrowthDiaryEntity> more) {
        diaries.addAll(more);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.item_growth_diary, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        GrowthDiaryEntity diary = diaries.get(position);
        // ctime must be a decimal string of milliseconds since the epoch, for example "1000" for
        // one second after it. Long.parseLong throws NumberFormatException on anything else, null
        // included.
        holder.timeView.setText(DateUtils.formatDateTime(new Date(Long.parseLong(diary.getCtime()))));
        holder.contentView.setText(diary.getContent());
    }

    @Override
    public int getItemCount() {
        return diaries.size();
    }

    /**
     * Both text views are looked up once, when the row is inflated, so binding only has to set
     * their text.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView timeView;
        final TextView contentView;

        Holder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.item_growth_diary_tv_time);
            contentView = (TextView) itemView.findViewById(R.id.item_growth_diary_tv_content);
        }
    }
}
