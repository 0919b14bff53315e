/*
 * Stand-in for BGARefreshLayout's header holder (the library is not served): it makes the view
 * shown above the content while refreshing, and tells whether loading more is on.
 */
package cn.bingoogolapple.refreshlayout;

import android.content.Context;
import android.view.View;

public abstract class BGARefreshViewHolder {

    protected final Context mContext;
    final boolean isLoadingMoreEnabled;

    public BGARefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        this.mContext = context;
        this.isLoadingMoreEnabled = isLoadingMoreEnabled;
    }

    public abstract View getRefreshHeaderView();
}
