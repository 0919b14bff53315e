/*
 * Shows a paged, pull-to-refresh list of posts the user has liked. The posts come from the
 * sns/likes endpoint, are kept in postList and are drawn by PostAdapter. onCreateView inflates the
 * layout and wires the BGARefreshLayout delegate. initView and initData, which rely on the
 * refreshLayout set there, attach the list, the empty-state views and the adapter's click, like
 * and share callbacks, then start a refresh. Refresh and load-more both go through loadLikedPosts,
 * with fromId as the paging cursor. Opening a post records clickedPosition so a PostDetailEvent
 * from the detail screen can update or remove that row.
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
import android.widget.ImageView;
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
 * 我喜欢的帖子Fragment
 *
 */
public class MyLikeTopicFragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    public RecyclerView recyclerView;
    public BGARefreshLayout refreshLayout;
    public LinearLayout emptyLayout;
    public TextView emptyMsgView;
    public Button refreshButton;
    public ImageView emptyImageView;

    /**
     * Index of the last row opened, or -1 before any click. It is checked against the list size
     * and the post id before use, because a refresh may have changed the list since.
     */
    public int clickedPosition = -1;
    public List<PostEntity> postList;
    public PostAdapter postAdapter;
    /**
     * Paging cursor sent as fromid. Empty asks for the first page; after each non-empty page it
     * holds the likeid of that page's last post.
     */
    public String fromId = "";
    public boolean shareRewardClaimed;
    public static final int PAGE_SIZE = 10;


    @Override
    public void initView() {
        // Uses refreshLayout, which initRefreshView assigns from onCreateView, so it fails if
        // called before the view is created.
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(activity, true));
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recommend_post_banner_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        initEmptyView();
    }

    @Override
    public void initData() {
        postList = new ArrayList<>();
        if (postAdapter == null) {
            // The cast holds because postList was assigned an ArrayList on the line above.
            postAdapter = new PostAdapter(activity, (ArrayList<PostEntity>) postList, 0);
            postAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    PostEntity entity = postList.get(position);
                    if (entity != null) {
                        // Remember the row so the PostDetailEvent sent back from the detail screen
                        // can be applied to it.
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
                        // Picks the request from the row's current state: a liked post sends
                        // "dislike", any other sends "like". The row's own liked flag is not
                        // changed here.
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
                        entity.getCover();
                        shareRewardClaimed = false;
                    }
                }
            });
            recyclerView.setAdapter(postAdapter);
        }
        postAdapter.notifyDataSetChanged();

        // Starts the first load. The layout reports this through
        // onBGARefreshLayoutBeginRefreshing, which resets fromId and calls loadLikedPosts.
        refreshLayout.beginRefreshing();
    }

    /**
     * 领取分享花币
     */
    public final void claimDailyReward() {
        // Asks the jeton/daily endpoint to credit the share action. Network failures are ignored.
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
                    // Status 100 counts as success. The data is parsed as AwardBean and used
                    // through the AwardEntity type.
                    AwardEntity award = JsonUtils.parseObject(entity.getData(), AwardBean.class);
                    // A toast appears only when coin plus exp is above zero. For example, coin 5
                    // and exp 0 gives "+0经验" and "+5花币", while coin 0 and exp 0 shows nothing.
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

    /**
     * Sends a PUT to sns/common/post/{postId}/{postAction}, so id 42 with "like" gives
     * sns/common/post/42/like. Only status 303, the banned-account case, gives feedback; other
     * results and failures pass silently.
     */
    public final void sendPraiseRequest(String postId, String postAction) {
        ApiClient.postBBS("social", "PUT", "sns/common/post/" + postId + "/" + postAction, null, new ApiCallback() {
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
     * Finds the empty-state views under contentView and sets their image, text and button. The
     * button restarts loading from the first page through the same path as a pull-down.
     */
    public final void initEmptyView() {
        emptyImageView = (ImageView) contentView.findViewById(R.id.view_list_empty_iv);
        emptyImageView.setImageResource(R.mipmap.img_load_list_empty);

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
     * Assigns refreshLayout and makes this fragment its delegate. initView, initData and every
     * load callback use refreshLayout, so this must run first.
     */
    public final void initRefreshView(View rootView) {
        refreshLayout = (BGARefreshLayout) rootView.findViewById(R.id.bga_refersh);
        refreshLayout.setDelegate(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic, container, false);
        initRefreshView(view);
        return view;
    }

    /**
     * Runs on the main thread when the detail screen reports on a post. The index check guards
     * against a clickedPosition left stale after a refresh shrank the list. The id check makes
     * sure the row at that index is still the opened post. A deleted post is removed; otherwise
     * its like, visit and comment data are copied in and the row is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PostDetailEvent event) {
        if (clickedPosition > -1 && clickedPosition < postList.size()) {
            PostEntity entity = postList.get(clickedPosition);
            String postId = event.postId;
            if ((postId != null) && postId.equals(entity.getId())) {
                if (event.deleted) {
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
        // Clearing the cursor makes loadLikedPosts fetch the first page and replace the list
        // rather than append to it.
        fromId = "";
        loadLikedPosts();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // Fetches the page after fromId. Returning true tells the layout that loading more is
        // under way; the request callback ends it.
        loadLikedPosts();
        return true;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void onLazyLoad() {

    }

    /**
     * Requests up to PAGE_SIZE liked posts of type column after the fromId cursor. Each callback
     * first ends both refresh and load-more, so the indicators stop whatever the result.
     */
    public final void loadLikedPosts() {
        JSONObject params = new JSONObject();
        params.put("limit", PAGE_SIZE);
        params.put("fromid", fromId);
        params.put("type", "column");

        ApiClient.postBBS("social", "GET", "sns/likes", params, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String responseJson) {
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                BaseDataEntity entity = ApiClient.parseData(activity, responseJson);
                if (entity != null && entity.getStatus() == 100) {
                    List<PostEntity> newData = JsonUtils.parseArray(entity.getData(), PostEntity.class);
                    // An empty or missing page shows the empty state only on a first-page load. On
                    // a later page the rows already shown stay as they are.
                    if (postList == null || newData == null || newData.size() <= 0) {
                        if (TextUtils.isEmpty(fromId)) {
                            setEmptyLayoutGone(false);
                        }
                        return;
                    }
                    // This must run before fromId is advanced below, because an empty cursor is
                    // what marks a first-page load whose rows replace the old ones.
                    if (TextUtils.isEmpty(fromId) && postList.size() > 0) {
                        postList.clear();
                    }
                    PostEntity lastPost = newData.get(newData.size() - 1);
                    if (lastPost != null) {
                        // The cursor is the like record's id, not the post id. If a page ends with
                        // a post whose likeid is "L9", the next load-more sends fromid "L9". A
                        // null last entry leaves the cursor unchanged.
                        fromId = lastPost.getLikeid();
                    }
                    postList.addAll(newData);
                    postAdapter.notifyDataSetChanged();
                    setEmptyLayoutGone(true);

                } else {
                    // A non-100 status or an unparsable response hides the list only on a
                    // first-page load.
                    if (TextUtils.isEmpty(fromId)) {
                        setEmptyLayoutGone(false);
                    }
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                showToast("网络错误");
                // The same rule applies on network failure: the empty state replaces the list only
                // when this was a first-page load.
                if (TextUtils.isEmpty(fromId)) {
                    setEmptyLayoutGone(false);
                }
            }
        });
    }

    /**
     * Despite the name, true shows the list and hides the empty layout, and false does the
     * reverse.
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
