/*
 * Shows admin notifications in a paged pull-to-refresh list, with an empty-state panel swapped in
 * when there is nothing to show. initData creates the list and adapter, starts a refresh and sends
 * a request that marks the admin notifications read. A refresh resets page to 1 and load-more
 * keeps it. loadNotifications sends PAGE_SIZE and page, appends the results, advances page and
 * caches the whole list per user in the DataKeeper.
 */
package com.dallelin.flowercare.activitys.community;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.litesuits.common.data.DataKeeper;

import com.dallelin.flowercare.adapter.community.NotifyAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.flowercare.entity.community.NotifyMessage;

import com.dallelin.hhcc_common.base.utils.JsonUtils;

import okhttp3.Call;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.utils.CacheUtil;
import com.dallelin.flowercare.utils.ResourceUtils;
import com.dallelin.flowercare.utils.UserSession;

import com.dallelin.flowercare.view.refresh.RefreshViewHolder;

/**
 * 管理员通知列表
 */
public class AdminNotificationActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {
    public RecyclerView recyclerView;
    public LinearLayout emptyLayout;
    public TextView emptyTextView;
    public Button emptyButton;
    public BGARefreshLayout refreshLayout;
    /**
     * Backing list handed to NotifyAdapter. loadNotifications changes it in place and then
     * notifies the adapter.
     */
    public List<NotifyMessage> notifications;
    public NotifyAdapter adapter;
    public DataKeeper dataKeeper;
    /**
     * Next page to request, starting at 1. It advances only after a non-empty page arrives, so an
     * empty or failed load retries the same page next time.
     */
    public int page = 1;
    /**
     * Sent as "limit" with each request.
     */
    public static final int PAGE_SIZE = 10;
    public String hhccUid = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_notification);
    }

    @Override
    public void initTitleBar() {
        setupTitleBar(findViewById(R.id.title_bar));
        TextView titleTv = (TextView) findViewById(R.id.title_bar_title);
        titleTv.setText(ResourceUtils.getString(R.string.activity_communitynotification_page_title));
        ImageView backBtn = (ImageView) findViewById(R.id.title_bar_return);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdminNotificationActivity.this.finish();
            }
        });
    }

    @Override
    public void initView() {
        recyclerView = (RecyclerView) findViewById(R.id.lv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        refreshLayout = (BGARefreshLayout) findViewById(R.id.bga_refersh);
        refreshLayout.setDelegate(this);
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(activity, true));

        initEmptyView();
    }

    public final void initEmptyView() {
        emptyLayout = (LinearLayout) findViewById(R.id.view_list_empty_ll_tip);
        emptyTextView = (TextView) findViewById(R.id.view_list_empty_tv_msg);
        emptyTextView.setText("\u6682\u65e0\u6570\u636e");
        emptyButton = (Button) findViewById(R.id.view_list_empty_bt_event);
        emptyButton.setText("\u70b9\u51fb\u5237\u65b0");
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting the refresh triggers onBGARefreshLayoutBeginRefreshing, which reloads
                // page 1.
                refreshLayout.beginRefreshing();
            }
        });
        // The empty panel shows and the list stays hidden until a first page arrives.
        setEmptyLayoutGone(false);
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initData() {
        dataKeeper = CacheUtil.getDataKeeper(MyApplication.getAppContext(), "cache");
        hhccUid = UserSession.getHhccUid();
        notifications = new ArrayList<>();
        // The adapter is created once, over the list just made.
        if (adapter == null) {
            adapter = new NotifyAdapter(activity, notifications, R.layout.lv_community_notification_item);
            recyclerView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
        refreshLayout.beginRefreshing();

        // Runs alongside the first load. Its result does not affect the list.
        markNotificationsRead();
    }

    public final void loadNotifications() {
        JSONObject map = new JSONObject();
        // "limit" carries the page size and "count" carries the page number.
        map.put("limit", PAGE_SIZE);
        map.put("count", page);
        ApiClient.postBBS("social", "GET", "sns/common/admin/notify", map, new ApiCallback() {
            @Override
            public void onSuccess(Call call, final String response) {
                // Both indicators are stopped first so that every outcome ends the refresh and
                // load-more animations.
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                BaseDataEntity bd = ApiClient.parseData(activity, response);
                if (bd == null) {
                    showToast("\u7f51\u7edc\u8bf7\u6c42\u51fa\u9519");
                } else {
                    // For status 100 with items, page 1 shows the list and replaces old items,
                    // while later pages append. The whole accumulated list is cached under the uid
                    // plus a fixed suffix. Example: after two pages of 10 items, page is 3 and the
                    // cache holds 20.
                    if (bd.getStatus() == 100) {
                        List<NotifyMessage> newNotifications = JsonUtils.parseArray(bd.getData(), NotifyMessage.class);
                        if (newNotifications != null && newNotifications.size()>0) {
                            if (page == 1) {
                                setEmptyLayoutGone(true);
                                notifications.clear();
                            }
                            page++;
                            notifications.addAll(newNotifications);
                            dataKeeper.put(UserSession.getHhccUid() + "notificationEntityList", notifications);
                            adapter.notifyDataSetChanged();
                        } else {
                            // An empty page 1 shows the empty panel. An empty later page only
                            // shows a toast and leaves page unchanged.
                            if (page == 1) {
                                setEmptyLayoutGone(false);
                            } else {
                                showToast("\u6ca1\u6709\u66f4\u591a\u4e86");
                            }
                        }
                    } else if (bd.getStatus() == 301) {
                        // Status 301 is handled the same as an empty result.
                        if (page == 1) {
                            setEmptyLayoutGone(false);
                        } else {
                            showToast("\u6ca1\u6709\u66f4\u591a\u4e86");
                        }
                    } else {
                        // Any other status shows an error toast, and on page 1 also shows the
                        // empty panel.
                        if (page == 1) {
                            setEmptyLayoutGone(false);
                        }
                        showToast("\u7f51\u7edc\u8bf7\u6c42\u51fa\u9519");
                    }
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                // On failure the list and page are left as they were.
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                showToast("\u7f51\u7edc\u8bf7\u6c42\u51fa\u9519");
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Resetting page before loading makes the response replace the list instead of appending
        // to it.
        page = 1;
        loadNotifications();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        loadNotifications();
        // Returning true keeps the load-more indicator running until loadNotifications ends it.
        return true;
    }

    /**
     * true shows the list and hides the empty panel, false does the reverse, so the two are never
     * visible together.
     */
    public void setEmptyLayoutGone(boolean goneFlag) {
        if (goneFlag) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void markNotificationsRead() {
        // PUT with no body to a path ending in the user's uid. Neither the response nor a failure
        // changes anything on screen.
        final String url = "sns/notify/admin/" + UserSession.getHhccUid();
        ApiClient.postBBS("social", "PUT", url, null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity entity = ApiClient.parseData(activity, response);
                if (entity == null) {
                    return;
                }
                entity.getStatus();
            }

            @Override
            public void onFail(Call call, IOException exception) {

            }
        });
    }
}
