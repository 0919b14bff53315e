/*
 * Stand-in for BGARefreshLayout (not served by a registry): a vertical layout holding a header
 * and one content view. A pull down at the content's top, or beginRefreshing(), starts a refresh;
 * reaching the content's end (a RecyclerView or AbsListView scrolled to the bottom), or
 * beginLoadingMore(), asks the delegate to load more. Only the members the app calls.
 */
package cn.bingoogolapple.refreshlayout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

public class BGARefreshLayout extends LinearLayout {

    public interface BGARefreshLayoutDelegate {
        void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout);

        /** Returns true when it starts loading more; endLoadingMore() then ends it. */
        boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout);
    }

    private BGARefreshLayoutDelegate delegate;
    private BGARefreshViewHolder viewHolder;
    private View header;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean pullDownRefreshEnable = true;
    private float downY = -1;

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    public void setRefreshViewHolder(BGARefreshViewHolder holder) {
        viewHolder = holder;
        header = holder.getRefreshHeaderView();
        header.setVisibility(GONE);
        addView(header, 0);
        View content = getChildAt(1);
        if (content instanceof RecyclerView) {
            ((RecyclerView) content).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView view, int state) {
                    if (state == RecyclerView.SCROLL_STATE_IDLE && !view.canScrollVertically(1)) {
                        beginLoadingMore();
                    }
                }
            });
        } else if (content instanceof AbsListView) {
            ((AbsListView) content).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int state) {
                    if (state == SCROLL_STATE_IDLE && !view.canScrollVertically(1)) {
                        beginLoadingMore();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                }
            });
        }
    }

    public void setPullDownRefreshEnable(boolean enable) {
        pullDownRefreshEnable = enable;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void beginRefreshing() {
        if (refreshing || delegate == null) {
            return;
        }
        refreshing = true;
        // This stub only makes the header visible once refreshing starts, unlike the real
        // BGARefreshLayout, which also shows the header during the pull and moves it down with the
        // finger before the refresh begins.
        if (header != null) {
            header.setVisibility(VISIBLE);
        }
        delegate.onBGARefreshLayoutBeginRefreshing(this);
    }

    public void endRefreshing() {
        refreshing = false;
        if (header != null) {
            header.setVisibility(GONE);
        }
    }

    public void beginLoadingMore() {
        if (loadingMore || refreshing || delegate == null || viewHolder == null || !viewHolder.isLoadingMoreEnabled) {
            return;
        }
        // This stub shows no footer while loading more, unlike the real layout, whose view holder
        // supplies a load-more footer view that appears until loading ends.
        loadingMore = delegate.onBGARefreshLayoutBeginLoadingMore(this);
    }

    public void endLoadingMore() {
        loadingMore = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && isPullingDown(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && isPullingDown(event)) {
            beginRefreshing();
        }
        return super.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_MOVE;
    }

    private boolean isPullingDown(MotionEvent event) {
        View content = getChildAt(getChildCount() - 1);
        return pullDownRefreshEnable && downY >= 0 && event.getY() - downY > 48 * getResources().getDisplayMetrics().density
                && (content == null || !content.canScrollVertically(-1));
    }
}
