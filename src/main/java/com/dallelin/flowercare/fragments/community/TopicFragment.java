/*
 * Shows a paged, pull-to-refresh list of column posts from the sns/column/posts endpoint, sorted
 * by create_at, held in postList and drawn by PostAdapter. onCreateView inflates the layout and
 * sets up the BGARefreshLayout with this fragment as delegate and with its header view. initView
 * binds the list and empty-state views; initData attaches the adapter with its click, like and
 * share callbacks and starts a refresh. Refresh and load-more both call loadPosts, which pages by
 * lastPid, the id of the last post received. A row opened for details is remembered so a returning
 * PostDetailEvent can update or remove it.
 */
package com.dallelin.flowercare.fragments.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallelin.flowercare.adapter.community.PostAdapter;

import com.dallelin.flowercare.api.ApiClient;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.community.TopicDetailsActivity2;
import com.dallelin.flowercare.entity.AwardEntity;
import com.dallelin.flowercare.entity.community.AwardBean;
import com.dallelin.flowercare.entity.community.PostEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.PostDetailEvent;
import com.dallelin.flowercare.view.ExpCoinToast;
import com.dallelin.hhcc_common.base.BaseFragment;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.flowercare.listener.OnItemClickListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.hhcc_common.base.utils.JsonUtils;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.dallelin.flowercare.listener.OnPraiseClickListener;
import com.dallelin.flowercare.listener.OnShareClickListener;

import com.dallelin.flowercare.view.refresh.RefreshViewHolder;

/**
 * 话题列表
 *
 */
public class TopicFragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    public RecyclerView recyclerView;
    public BGARefreshLayout refreshLayout;
    public LinearLayout emptyLayout;
    public TextView emptyMsgView;
    public Button refreshButton;
    /**
     * Index of the row last opened, or -1 if none. The event handler checks it against the current
     * list size and post id before trusting it.
     */
    public int clickedPosition = -1;
    public List<PostEntity> postList;
    public PostAdapter postAdapter;
    /**
     * Sent as pid. It is empty when the first page is wanted and otherwise holds the id of the
     * last post of the latest non-empty page.
     */
    public String lastPid = "";
    public boolean shareRewardClaimed;
    public static final int PAGE_SIZE = 10;

    @Override
    public void initView() {
        // Needs only contentView; the refresh header is already set in initRefreshView.
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recommend_post_banner_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        initEmptyView();
    }

    @Override
    public void initData() {
        postList = new ArrayList<>();
        if (postAdapter == null) {
            // The cast is valid because postList was assigned an ArrayList just before.
            postAdapter = new PostAdapter(activity, (ArrayList<PostEntity>) postList, 0);
            postAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    PostEntity entity = postList.get(position);
                    if (entity != null) {
                        // Stored so the result the detail screen posts back can be matched to this
                        // row.
                        clickedPosition = position;
                        Intent intent = new Intent(activity, TopicDetailsActivity2.class);
                        intent.putExtra("postId", entity.getId());
                        intent.putExtra("url", entity.getUrl());
                        startActivity(intent);
                    }
                }

                @Override
                public boolean onItemLongClick(View view, int position) {
                    return false;
                }
            });
            postAdapter.setOnPraiseClickedListener(new OnPraiseClickListener() {
                @Override
                public void onPraiseClicked(int position) {
                    PostEntity entity = postList.get(position);
                    if (entity != null) {
                        // The action depends on the row's liked state at click time. The local
                        // flag is left as is; only the server request is sent.
                        if (entity.getLiked()) { //取消赞
                            sendPraiseRequest(entity.getId(), "dislike");
                        } else { //赞
                            sendPraiseRequest(entity.getId(), "like");
                        }
                    }

                }
            });
            postAdapter.setOnShareBtnClickedListener(new OnShareClickListener() {
                @Override
                public void OnShareBtnClicked(int position) {
                    PostEntity entity = postList.get(position);
                    if (entity != null) {
                        // SNS: 分享帖子
                        entity.getCover();
                        shareRewardClaimed = false;
                    }
                }
            });
            recyclerView.setAdapter(postAdapter);
        }
        postAdapter.notifyDataSetChanged();

        // Triggers the delegate's refresh callback, which clears lastPid and loads the first page.
        refreshLayout.beginRefreshing();
    }

    /**
     * 领取分享花币
     */
    public final void claimDailyReward() {
        // Claims the daily share reward from jeton/daily. Failures are dropped without feedback.
        JSONObject object = new JSONObject();
        object.put("action", "share");
        ApiClient.postBBS("jeton", "POST", "jeton/daily", object, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String responseJson) {
                BaseDataEntity entity = ApiClient.parseData(activity, responseJson);
                if (entity == null) {
                    return;
                }
                if (entity.getStatus() == 100) {
                    // Only status 100 reaches here. The award data is parsed as AwardBean and read
                    // through AwardEntity.
                    AwardEntity award = JsonUtils.parseObject(entity.getData(), AwardBean.class);
                    // The toast needs a positive total. For example, exp 10 and coin 0 shows
                    // "+10经验" and "+0花币".
                    if (award != null && award.getCoin() + award.getExp() > 0) {
                        ExpCoinToast.showExpCoinToast(activity, "+" + award.getExp() + "经验",
                                "+" + award.getCoin() + "花币");
                    }
                }
            }

            @Override
            public void onFail(Call call, IOException e) {

            }
        });
    }

    public final void sendPraiseRequest(String postId, String postAction) {
        // The path joins id and action, so post 7 with "dislike" becomes
        // sns/common/post/7/dislike. Status 303 means the account is banned and gets a toast;
        // anything else is ignored.
        ApiClient.postBBS("social", "PUT", "sns/common/post/" + postId +"/"+ postAction, null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String responseJson) {
                BaseDataEntity entity = ApiClient.parseData(activity, responseJson);
                if (entity == null) {
                    return;
                }
                if (entity.getStatus() == 303) {
                    showToast("您的账号已被封禁,暂时无法喜欢");
                }
            }

            @Override
            public void onFail(Call call, IOException e) {

            }
        });
    }


    /**
     * Looks up the shared empty-state views and labels them. The refresh button starts a
     * first-page reload the same way a pull-down does.
     */
    public final void initEmptyView() {
        emptyLayout = (LinearLayout) contentView.findViewById(R.id.view_list_empty_ll_tip);
        emptyMsgView = (TextView) contentView.findViewById(R.id.view_list_empty_tv_msg);
        emptyMsgView.setText("暂无数据");
        refreshButton = (Button) contentView.findViewById(R.id.view_list_empty_bt_event);
        refreshButton.setText("点击刷新");
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLayout.beginRefreshing();
            }
        });
    }

    /**
     * Called from onCreateView on the inflated root, so refreshLayout, its delegate and its header
     * exist before initData starts refreshing.
     */
    public final void initRefreshView(View rootView) {
        refreshLayout = (BGARefreshLayout) rootView.findViewById(R.id.bga_refersh);
        refreshLayout.setDelegate(this);
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(getActivity(),true));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic, container, false);
        initRefreshView(view);
        return view;
    }

    /**
     * Delivered on the main thread. Both the bounds check and the id match must pass, so an event
     * about a post no longer at clickedPosition is ignored. Deletion removes the row; otherwise
     * the four counters and flags are copied and just that row is refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PostDetailEvent event) {
        if (clickedPosition > -1 && clickedPosition < postList.size()) {
            PostEntity entity = postList.get(clickedPosition);
            String postId = event.postId;
            if ((postId != null) && postId.equals(entity.getId())) {
                if (event.deleted) { //post被删除
                    postAdapter.remove(clickedPosition);
                } else {
                    entity.setLiked(event.liked);
                    entity.setLike_count(event.likeCount);
                    entity.setVisit_count(event.visitCount);
                    entity.setComment_count(event.commentCount);
                    postAdapter.update(clickedPosition);
                }

            }
        }
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        // An empty cursor marks the coming load as a first page, so its result replaces the list.
        lastPid = "";
        loadPosts();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // Continues from lastPid. Returning true keeps the load-more indicator up until the
        // callback ends it.
        loadPosts();
        return true;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void onLazyLoad() {

    }

    /**
     * Fetches up to PAGE_SIZE posts after lastPid, newest by create_at. Both indicator stops come
     * first so they end on success, bad status and failure alike.
     */
    public final void loadPosts() {
        JSONObject params = new JSONObject();
        params.put("limit", PAGE_SIZE);
        params.put("pid", lastPid);
        params.put("sort_by", "create_at");

        ApiClient.postBBS("social", "GET", "sns/column/posts", params, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String responseJson) {
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                BaseDataEntity entity = ApiClient.parseData(activity, responseJson);
                if (entity != null && entity.getStatus() == 100) {
                    List<PostEntity> newData = JsonUtils.parseArray(entity.getData(), PostEntity.class);
                    // No new posts shows the empty state only when this was a first-page request;
                    // otherwise the existing rows are kept.
                    if (postList == null || newData == null || newData.size() <= 0) {
                        if (TextUtils.isEmpty(lastPid)) {
                            setEmptyLayoutGone(false);
                        }
                        return;
                    }
                    // Checked before lastPid is updated, since an empty value is what identifies a
                    // first-page load.
                    if (TextUtils.isEmpty(lastPid)) {
                        postList.clear();
                    }
                    PostEntity lastPost = newData.get(newData.size() - 1);
                    if (lastPost != null) {
                        // The cursor is the post id itself. A page ending with post "305" makes
                        // the next load-more send pid "305". A null last entry keeps the old
                        // cursor.
                        lastPid = lastPost.getId();
                    }
                    postList.addAll(newData);
                    postAdapter.notifyDataSetChanged();
                    setEmptyLayoutGone(true);

                } else {
                    // On a non-100 status or unreadable response, only a first-page load swaps the
                    // list for the empty state.
                    if (TextUtils.isEmpty(lastPid)) {
                        setEmptyLayoutGone(false);
                    }
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                showToast("网络错误");
                // A network error keeps already loaded rows on load-more and shows the empty state
                // only for a first-page request.
                if (TextUtils.isEmpty(lastPid)) {
                    setEmptyLayoutGone(false);
                }
            }
        });
    }

    /**
     * The flag names the list's visibility: true shows the list and hides the empty layout, and
     * false shows the empty layout instead.
     */
    public void setEmptyLayoutGone(boolean isVisible) {
        if (isVisible) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

}
