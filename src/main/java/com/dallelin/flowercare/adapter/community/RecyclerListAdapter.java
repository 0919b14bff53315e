/*
 * Base for the community adapters. It holds a list and a row layout, can put one header view
 * before the rows, and leaves filling each row to bind. When a header is set, adapter positions
 * are one ahead of list indexes, and every click, long click and bind call is given the list index
 * instead. Subclasses supply only bind; counting, view types, row creation and click wiring all
 * happen here.
 */
package com.dallelin.flowercare.adapter.community;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallelin.flowercare.listener.OnItemClickListener;

import java.util.List;

/**
 * A RecyclerView adapter over a list, with an optional header row. Every position it reports to
 * its listeners is an index into the list (the header excluded).
 */
public abstract class RecyclerListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final Activity activity;
    protected final List<T> list;
    private final int layoutRes;
    private View header;
    private OnItemClickListener onItemClickListener;

    /**
     * Package-private, so only adapters in this package can extend it. The list is held rather
     * than copied, so subclasses and callers work on the same list.
     */
    RecyclerListAdapter(Activity activity, List<T> list, int layoutRes) {
        this.activity = activity;
        this.list = list;
        this.layoutRes = layoutRes;
    }

    protected abstract void bind(View row, T item, int position);

    /**
     * Replaces any earlier header and redraws, since the count and every row's position shift by
     * one.
     */
    public void addHeader(View header) {
        this.header = header;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    private int offset() {
        return header == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return list.size() + offset();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the header, which can only be at adapter position 0; type 0 is a list row.
        return position < offset() ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header view itself becomes the holder's view and is used as given; only list rows
        // are inflated.
        View view = viewType == 1 ? header : LayoutInflater.from(activity).inflate(layoutRes, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int adapterPosition) {
        if (adapterPosition < offset()) {
            return;
        }
        // For example, with a header, adapter position 3 is list index 2; without one it is 3.
        final int position = adapterPosition - offset();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Without a listener, the long press is reported as not handled.
                return onItemClickListener != null && onItemClickListener.onItemLongClick(v, position);
            }
        });
        bind(holder.itemView, list.get(position), position);
    }
}
