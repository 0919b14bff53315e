/*
 * Lists official announcement posts under a header holding two banner images, with pull-to-refresh
 * and load-more paging. Paging is cursor-based: lastId holds the id of the last post received and
 * is sent as "pid" with a page size of 10. An empty lastId means the next response replaces the
 * list instead of extending it. Tapping a post remembers its index and opens PostDetailActivity. A
 * later PostDetailEvent for that post on the main thread either removes it or updates its like and
 * comment counts. setEmptyLayoutGone switches between the refresh layout and the empty/retry
 * layout.
 */
package com.dallelin.flowercare.activitys.community;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.PostDetailEvent;
import com.dallelin.hhcc_common.base.BaseActivity;

import com.dallelin.flowercare.view.refresh.RefreshViewHolder;

import com.dallelin.flowercare.adapter.community.SearchResultAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.listener.OnItemClickListener;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.flowercare.entity.community.PostInfo;

import com.dallelin.hhcc_common.base.utils.JsonUtils;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.dallelin.flowercare.api.ApiClient;

/**
 * @Description: 活动公告列表
 */
public class CommunityNoticeActivitiy extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate, View.OnClickListener {
    public LinearLayout rootView;
    public RecyclerView listView;
    public BGARefreshLayout refreshLayout;

    /**
     * This is the same list instance handed to the adapter. It is mutated in place and followed by
     * notifyDataSetChanged, so it must never be reassigned after initData.
     */
    public List<PostInfo> posts;

    public SearchResultAdapter adapter;

    public LinearLayout emptyLayout;
    public TextView emptyMsgTv;
    public Button retryBtn;

    // 头部图片组件
    public View headerView;
    public SimpleDraweeView luckImage;
    public SimpleDraweeView roleImage;

    public TextView titleTv;

    /**
     * The paging cursor. It is "" for the first page, and after each non-empty page it becomes the
     * id of that page's last post.
     */
    public String lastId = "";
    /**
     * Index in posts of the post last opened from the list; -1 means none. onEventMainThread uses
     * it to match incoming detail events.
     */
    public int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_notice);
    }

    @Override
    public void initListener() {
        // Needs initView to have run first, because both images are created there from the
        // inflated header.
        luckImage.setOnClickListener(this);
        roleImage.setOnClickListener(this);
    }

    @Override
    public void initTitleBar() {
        setupTitleBar(this.findViewById(R.id.title_bar));
        titleTv = (TextView) this.findViewById(R.id.title_bar_title);
        titleTv.setText("活动公告");
        findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommunityNoticeActivitiy.this.finish();
            }
        });
    }

    @Override
    public void initView() {
        rootView = (LinearLayout) this.findViewById(R.id.activity_notice_root_view);
        listView = (RecyclerView) this.findViewById(R.id.lv_list);
        listView.setLayoutManager(new LinearLayoutManager(activity));

        refreshLayout = (BGARefreshLayout) findViewById(R.id.bga_refersh);
        refreshLayout.setDelegate(this);
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(activity, true));

        // 头部组件
        headerView = LayoutInflater.from(activity).inflate(R.layout.view_activity_notice_top, rootView, false);
        luckImage = (SimpleDraweeView) headerView.findViewById(R.id.community_activity_notice_iv_luck);
        roleImage = (SimpleDraweeView) headerView.findViewById(R.id.community_activity_notice_iv_role);
        Uri uriBg = Uri.parse("res:///2131623983");
        Uri uriRole = Uri.parse("res:///2131623992");
        luckImage.setImageURI(uriBg);
        // A ratio of 1.9 sets height from width, e.g. a 380px-wide image is drawn 200px tall.
        luckImage.setAspectRatio(1.9f);
        roleImage.setImageURI(uriRole);
        roleImage.setAspectRatio(1.9f);

        // initEmptyView shows the loading text, which also hides the refresh layout until the
        // first page arrives.
        initEmptyView();
    }

    @Override
    public void initData() {
        posts = new ArrayList<>();
        adapter = new SearchResultAdapter(activity, posts, 0);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                PostInfo post = posts.get(position);
                if (post != null) {
                    // Stored before navigating so the detail screen's PostDetailEvent can be
                    // applied to this entry.
                    selectedIndex = position;
                    Intent intent = new Intent(activity, PostDetailActivity.class);
                    intent.putExtra("postId", post.getId());
                    startActivity(intent);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                return false;
            }
        });
        adapter.addHeader(headerView);
        listView.setAdapter(adapter);

        loadPosts();
    }


    public final void loadPosts() {
        // The dialog is shown for every load, including pull-to-refresh and load-more; onFinish
        // cancels it.
        ApiClient.showDialog(activity);
        JSONObject postObj = new JSONObject();
        postObj.put("pid", lastId);      // 上一页最下面一条数据
        postObj.put("limit", 10);       // 每页数目

        ApiClient.postBBS("social", "GET", "sns/post/search/official", postObj, new ApiCallback() {
            @Override
            public void onFinish() {
                super.onFinish();
                ApiClient.cancelDialog();
                refreshLayout.endLoadingMore();
                refreshLayout.endRefreshing();
            }

            @Override
            public void onFail(Call call, IOException e) {
                showMessage("网络错误");
            }

            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity data = ApiClient.parseData(activity, response);
                if (data == null) {
                    showMessage("加载失败");
                    return;
                }
                if (data.getStatus() == 100) {
                    List<PostInfo> postList = JsonUtils.parseArray(data.getData(), PostInfo.class);
                    if (postList != null && postList.size() > 0) {
                        // An empty lastId marks a first page or a refresh: old posts are dropped
                        // and the list is revealed.
                        if (TextUtils.isEmpty(lastId)) {
                            posts.clear();
                            setEmptyLayoutGone(true);
                        }

                        // 下一页判断条件
                        lastId = postList.get(postList.size() - 1).getId();
                        posts.addAll(postList);
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty first page shows the empty layout. An empty later page only
                        // toasts that there is no more, leaving lastId unchanged.
                        if (TextUtils.isEmpty(lastId)) {
                            setEmptyLayoutGone(false);
                        } else {
                            showMessage("没有更多了");
                        }
                    }
                } else {
                    showMessage("加载失败");
                }
            }
        });

    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        // Clearing the cursor before loading makes the response replace the list instead of
        // appending to it.
        lastId = "";
        loadPosts();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        loadPosts();
        // Returns true so the layout keeps its loading-more state until endLoadingMore is called
        // in onFinish.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Each header image opens PostDetailActivity for its own fixed post id.
        Intent intent = new Intent(activity, PostDetailActivity.class);

        switch (view.getId()) {
            case R.id.community_activity_notice_iv_luck:
                intent.putExtra("postId", "587ca6117ea7a656db9babcd");
                startActivity(intent);

                break;
            case R.id.community_activity_notice_iv_role:
                intent.putExtra("postId", "58b7cb3c2eaff35cc523bd3d");
                startActivity(intent);

                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PostDetailEvent event) {
        // 更新列表
        if (selectedIndex > -1 && selectedIndex < posts.size()) {
            PostInfo selected = posts.get(selectedIndex);
            if (event.postId != null && event.postId.equals(selected.getId())) {
                if (event.deleted) {
                    // After the removal selectedIndex is left unchanged, so a second event can
                    // only act on it if the id at that index matches.
                    posts.remove(selectedIndex);
                } else {
                    selected.setLike_count(event.likeCount);
                    selected.setCmt_count(event.commentCount);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    // 更新列表显示，网络出错，刚进页面显示加在中
    public void setEmptyLayoutGone(boolean flag) {
        // true shows the list and hides the empty layout; false does the opposite.
        if (flag) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化空数据视图
     */
    public final void initEmptyView() {
        emptyLayout = (LinearLayout) findViewById(R.id.view_list_empty_ll_tip);
        emptyMsgTv = (TextView) findViewById(R.id.view_list_empty_tv_msg);
        showEmptyMessage("加载中...");
        retryBtn = (Button) findViewById(R.id.view_list_empty_bt_event);
        retryBtn.setText("重新加载");
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // beginRefreshing leads to onBGARefreshLayoutBeginRefreshing, which resets lastId
                // and reloads from the first page.
                refreshLayout.beginRefreshing();
            }
        });
    }

    /**
     * 当前界面数据为空时，显示提示信息
     */
    public final void showEmptyMessage(CharSequence message) {
        setEmptyLayoutGone(false);
        // A null or empty message is replaced by the request-failed text, so the empty layout
        // always shows some text.
        if (TextUtils.isEmpty(message)) {
            message = "请求失败";
        }
        emptyMsgTv.setText(message);
    }
}
