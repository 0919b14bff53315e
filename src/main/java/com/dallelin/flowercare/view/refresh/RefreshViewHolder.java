/*
 * Supplies BGARefreshLayout's header as a centred TextView showing the refreshing text, with 24 px
 * padding above and below; the load-more flag is passed straight to the base holder.
 */
package com.dallelin.flowercare.view.refresh;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dallelin.flowercare.R;

import cn.bingoogolapple.refreshlayout.BGARefreshViewHolder;

/** The app's refresh header: a line of text shown while a list refreshes. */
public class RefreshViewHolder extends BGARefreshViewHolder {

    public RefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        super(context, isLoadingMoreEnabled);
    }

    @Override
    public View getRefreshHeaderView() {
        // Each call builds a new TextView from the base class's mContext.
        TextView header = new TextView(mContext);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 24, 0, 24);
        header.setText(R.string.refreshing);
        return header;
    }
}
