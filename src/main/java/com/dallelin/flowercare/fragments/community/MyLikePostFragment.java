/*
 * Shows a pull-to-refresh, pageable list of the posts the user has liked. Each row can open the
 * author's page, the post detail or a photo pager, and can toggle its like, be deleted or start
 * sharing. The fragment is the BGARefreshLayout delegate: both refresh and load-more call
 * loadLikedPosts, which pages through the server with the fromId cursor and fills the shared posts
 * list behind the PostAdapter. refreshLayout is bound in onCreateView, the RecyclerView in
 * initView, and the adapter is built and the first refresh started in initData. Event bus handlers
 * then patch or drop rows when the detail screen or a send/delete action reports back.
 */
package com.dallelin.flowercare.fragments.community;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.PhotoPagerActivity;
import com.dallelin.flowercare.activitys.community.PostDetailActivity;
import com.dallelin.flowercare.activitys.community.UserPageActivity;
import com.dallelin.flowercare.entity.community.AwardBean;
import com.dallelin.flowercare.entity.community.PostEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.PostDetailEvent;
import com.dallelin.flowercare.eventbus.SendPostEvent;
import com.dallelin.flowercare.view.ExpCoinToast;
import com.dallelin.hhcc_common.base.BaseFragment;

import com.dallelin.flowercare.adapter.community.PostAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.utils.AppLog;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.listener.OnDeleteClickListener;
import com.dallelin.flowercare.listener.OnPhotoItemClickListener;
import com.dallelin.flowercare.listener.OnPraiseClickListener;
import com.dallelin.flowercare.listener.OnShareClickListener;
import com.dallelin.flowercare.listener.OnUserPhotoClickListener;

import com.dallelin.flowercare.utils.permission.PermissionUtils;

import com.dallelin.flowercare.view.refresh.RefreshViewHolder;

import com.dallelin.flowercare.listener.OnItemClickListener;

public class MyLikePostFragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {

    /**
     * Sent as the limit of each page request. A page shorter than this does not stop load-more by
     * itself; only an empty page or status 301 produces the no-more toast.
     */
    private static final int PAGE_SIZE = 10;

    private BGARefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private TextView emptyMessage;
    private Button emptyButton;
    private List<PostEntity> posts;
    /**
     * Paging cursor. Empty means the next load is the first page; otherwise it holds the likeid of
     * the last row loaded. An empty cursor also decides whether an empty or failed result shows
     * the empty layout or only a toast.
     */
    private String fromId = "";
    private PostAdapter adapter;

    /**
     * 删除帖子下标
     */
    private int deletePosition = 0;
    /**
     * 点击列表时的position 返回刷新单条数据
     */
    private int clickedPosition = -1;
    /**
     * 分享图片使用
     */
    private boolean storagePermitted;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);
        // Binds refreshLayout and its delegate as soon as the view is inflated, since initView and
        // initData call into refreshLayout straight away.
        initRefreshLayout(view);
        return view;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initParams() {

    }

    @Override
    public void initView() {
        // initData relies on recyclerView being set up here before it attaches the adapter.
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(activity, true));

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recommend_post_banner_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // The empty-state button set up here restarts refreshing through refreshLayout, which is
        // already bound at this point.
        initEmptyView();
    }

    @Override
    public void initData() {
        posts = new ArrayList<>();
        adapter = new PostAdapter(activity, posts, 0);

        //点击用户头像
        adapter.setOnUserPhotoClickedListener(new OnUserPhotoClickListener() {
            @Override
            public void onUserPhotoClicked(int position) {
                // position comes from the adapter and indexes posts directly. Pseudo posts and
                // posts without an author open no user page.
                PostEntity post = posts.get(position);
                if (post == null || post.getPseudo()) {
                    return;
                }
                PostEntity.ByEntity by = post.getBy();
                if (by == null) {
                    return;
                }
                Intent intent = new Intent(activity, UserPageActivity.class);
                // isMine is added only when true, so for another user's post the extra is absent
                // rather than false.
                if (post.getIsMine())
                    intent.putExtra("isMine", true);
                intent.putExtra("userId", by.getUid());
                intent.putExtra("userName", by.getName());
                startActivity(intent);
            }
        });
        //跳转到文章详情
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                PostEntity post = posts.get(position);
                if (post != null) {
                    // Remembered so the PostDetailEvent sent back from the detail screen can
                    // update this one row without reloading the list.
                    clickedPosition = position;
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
        //点击图片
        adapter.setOnPhotoItemClickedListener(new OnPhotoItemClickListener() {
            @Override
            public void onPhotoItemClicked(int position, int index, int photoAbsWH) {
                PostEntity post = posts.get(position);
                if (post != null) {
                    openPhotoPager(index, post.getImg_urls(), photoAbsWH);
                }
            }
        });
        adapter.setOnPraiseClickedListener(new OnPraiseClickListener() {
            @Override
            public void onPraiseClicked(int position) {
                PostEntity post = posts.get(position);
                if (post != null) {
                    // The action is chosen from the row's current liked flag. This handler leaves
                    // the row's own flag and count untouched, and postLikeAction only reacts to
                    // the server status.
                    if (post.getLiked()) {
                        postLikeAction(post.getId(), "dislike");
                    } else {
                        postLikeAction(post.getId(), "like");
                    }
                }
            }
        });
        adapter.setOnDeleteBtnClickedListener(new OnDeleteClickListener() {
            @Override
            public void onDeleteBtnClicked(View view, final int position) {
                new MaterialDialog.Builder(activity)
                        .content("是否删除帖子?")
                        .negativeText(R.string.button_cancel)
                        .positiveText(R.string.button_confirm)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The index is stored only on confirmation, so cancelling the
                                // dialog keeps any earlier deletePosition. Both the delete
                                // response and a SendPostEvent Delete remove the row at this
                                // index.
                                deletePosition = position;
                                PostEntity entity = posts.get(position);
                                if (entity != null) {
                                    final String postid = entity.getId();
                                    deletePost(postid);
                                }
                            }
                        })
                        .show();
            }
        });
        //点击分享
        adapter.setOnShareBtnClickedListener(new OnShareClickListener() {
            @Override
            public void OnShareBtnClicked(int position) {
                PostEntity post = posts.get(position);
                if (post != null) {
                    List<String> imgUrls = post.getImg_urls();
                    if (imgUrls != null && imgUrls.size() > 0) {
                        String coverImage = imgUrls.get(0);
                    }
                    String postId = post.getId();

                    // If the permission is already granted, only the flag is set. Otherwise the
                    // answer arrives in onRequestPermissionsResult under request code 101.
                    if (PermissionUtils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        storagePermitted = true;
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // Starting the refresh drives onBGARefreshLayoutBeginRefreshing, which clears the cursor
        // and loads the first page.
        refreshLayout.beginRefreshing();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        //上拉加载更多
        loadLikedPosts();
        // Returning true tells the layout a load is in progress. loadLikedPosts ends it with
        // endLoadingMore in both its success and failure callbacks.
        return true;
    }
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Clearing the cursor makes loadLikedPosts request the first page and, on success, replace
        // the rows rather than append to them.
        fromId = "";
        loadLikedPosts();
    }
    private void initEmptyView() {
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.view_list_empty_ll_tip);
        emptyMessage = (TextView) rootView.findViewById(R.id.view_list_empty_tv_msg);
        emptyMessage.setText("暂无数据");
        emptyButton = (Button) rootView.findViewById(R.id.view_list_empty_bt_event);
        emptyButton.setText("点击刷新");
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.beginRefreshing();
            }
        });
    }
    /**
     * 切换列表显示数据和空布局
     *
     * @param visible true: 显示数据的列表
     *                false：显示空布局
     */
    public void setEmptyLayoutGone(boolean visible) {
        // true shows the refreshable list and hides the empty layout. false hides the whole
        // refresh layout, so pull-to-refresh is unavailable and the empty layout's button is the
        // way to reload.
        if (visible) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }
    private void initRefreshLayout(View view) {
        //获取BGARefreshLayout
        refreshLayout = (BGARefreshLayout) view.findViewById(R.id.bga_refersh);
        refreshLayout.setDelegate(this);
    }
    /**
     * 帖子点赞行为上传 服务器
     * @param postId 帖子id
     * @param action like 或者 dislike
     */
    private void postLikeAction(String postId, String action) {
        // Sends a PUT to sns/common/post/{id}/like or /dislike. A null parsed result and network
        // failures are ignored, and status 303 only raises a toast.
        ApiClient.postBBS("social", "PUT", "sns/common/post/" + postId + "/" + action, null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String data) {
                BaseDataEntity entity = ApiClient.parseData(activity, data);
                if (entity == null) {
                    return;
                }
                int status = entity.getStatus();
                if (status == 303) {
                    showToast("您的账号已被封禁,暂时无法喜欢");
                }
            }

            @Override
            public void onFail(Call call, IOException e) {

            }
        });
    }
    /**
     * 最心爱帖子
     */
    private void loadLikedPosts() {
        JSONObject params = new JSONObject();
        // limit, type and the fromid cursor are sent with the GET request to sns/likes. On the
        // first page fromid is the empty string.
        params.put("limit", PAGE_SIZE);
        params.put("type", "article");
        params.put("fromid", fromId);

        ApiClient.postBBS("social", "GET", "sns/likes", params, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String data) {
                // Both indicators are ended first, whatever the outcome, because this callback
                // serves refresh and load-more alike.
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                BaseDataEntity entity = ApiClient.parseData(activity, data);
                if (entity == null) {
                    showToast("加载失败");
                    return;
                }
                int status = entity.getStatus();
                if (status == 100) {
                    List<PostEntity> listData = JsonUtils.parseArray(entity.getData(), PostEntity.class);
                    if(listData != null && listData.size() > 0) {
                        // Only a first-page load (empty cursor) discards the old rows, so a
                        // refresh swaps the list while load-more appends to it.
                        if (TextUtils.isEmpty(fromId)) {
                            posts.clear();
                        }
                        // The cursor moves to the likeid of the page's last row. For example, rows
                        // with likeids a, b, c set fromId to c for the next load-more.
                        PostEntity lastOne = listData.get(listData.size() - 1);
                        if (lastOne != null) {
                            fromId = lastOne.getLikeid();
                        }
                        posts.addAll(listData);
                        adapter.notifyDataSetChanged();
                        setEmptyLayoutGone(true);
                    }else {
                        // An empty first page shows the empty layout. An empty later page keeps
                        // the current rows and only toasts.
                        if (TextUtils.isEmpty(fromId)) {
                            setEmptyLayoutGone(false);
                        } else {
                            showToast("没有更多了");
                        }
                    }
                } else if (status == 301) {
                    // Status 301 is handled exactly like an empty page: empty layout on the first
                    // page, a toast on later ones.
                    if (TextUtils.isEmpty(fromId)) {
                        setEmptyLayoutGone(false);
                    } else {
                        showToast("没有更多了");
                    }
                } else if (status == 203) {
                    // Only logs. The indicators are already ended and the list is left as it was.
                    AppLog.w("token 已过期");
                } else {
                    showToast("加载失败");
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                showToast("网络错误");
                // A failed first-page load switches to the empty layout, whose button retries. A
                // failed load-more keeps the rows already shown.
                if (TextUtils.isEmpty(fromId)) {
                    setEmptyLayoutGone(false);
                }
            }
        });
    }
    /**
     * 删除帖子
     * @param id 帖子id
     */
    private void deletePost(String id) {
        // A blocking progress dialog covers the delete request, and each callback cancels it
        // before doing anything else.
        ApiClient.showDialog(activity);
        ApiClient.postBBS("social", "DELETE", "sns/posts/" + id, null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String data) {
                ApiClient.cancelDialog();
                BaseDataEntity entity = ApiClient.parseData(activity, data);
                if (entity == null) {
                    showToast("删除失败");
                    return;
                }
                int status = entity.getStatus();
                if (status == 100) {
                    AwardBean bean = JsonUtils.parseObject(entity.getData(), AwardBean.class);
                    if (bean != null) {
                        // The award toast appears only when coin plus exp is negative. For
                        // example, coin -2 and exp -1 sum to -3 and show the toast; a zero or
                        // positive sum shows nothing.
                        if (bean.getCoin() + bean.getExp() < 0) {
                            ExpCoinToast.showExpCoinToast(activity, bean.getExp() + "经验", bean.getCoin() + "花币");
                        }
                    }
                    // Removes the row by the index stored at confirmation, not by post id.
                    posts.remove(deletePosition);
                    adapter.notifyDataSetChanged();
                    // Deleting the last remaining row switches to the empty layout.
                    if (posts.size() == 0) {
                        setEmptyLayoutGone(false);
                    }
                } else if (status == 301) {
                    //删除的帖子 已经不存在
                    refreshLayout.beginRefreshing();
                    // No row is removed locally here. The refresh just started reloads the list
                    // from the first page instead.
                    showToast("帖子已删除");
                } else {
                    showToast("删除失败");
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                ApiClient.cancelDialog();
                showToast("删除失败");
            }
        });
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PostDetailEvent event) {
        // The bounds check guards against the list having shrunk since the detail screen opened.
        // The row is then matched by post id, so if a reload moved another post into this slot,
        // nothing changes.
        if (clickedPosition > -1 && clickedPosition < posts.size()) {
            PostEntity post = posts.get(clickedPosition);
            String eventPostId = event.postId;

            if(eventPostId != null) {
                if(eventPostId.equals(post.getId())){
                    // A deletion reported by the detail screen drops the row. Otherwise the like
                    // state and the like, visit and comment counts are copied from the event.
                    if(event.deleted){
                        posts.remove(clickedPosition);
                    }else {
                        post.setLiked(event.liked);
                        post.setLike_count(event.likeCount);
                        post.setVisit_count(event.visitCount);
                        post.setComment_count(event.commentCount);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SendPostEvent event) {
        // Events arriving while isAlive is false are dropped.
        if(!isAlive) {
            return;
        }
        SendPostEvent.Type type = event.getType();
        if (type == SendPostEvent.Type.Create) { //有发帖成功
            // A newly created post triggers a full reload from the first page.
            refreshLayout.beginRefreshing();
        } else if (type == SendPostEvent.Type.Delete) {
            int size = posts.size();
            // Removes the row at deletePosition, the last index confirmed in this fragment's
            // delete dialog, but only after checking it is within the list.
            if (deletePosition >= 0 && deletePosition < size) {
                posts.remove(deletePosition);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 101 matches the request made by the share handler. A denial opens a dialog about
        // the storage permission; a grant does nothing further here and leaves storagePermitted as
        // it was.
        if (requestCode == 101) {
            if (!PermissionUtils.checkPermissionsResult(grantResults)) {
                String msg = "分享图片需要[读写手机存储]权限\n"
                        + "请点击\"设置\"-\"权限管理\"-开启[读写手机存储]权限。";
                PermissionUtils.showPermissionDialog(activity, msg);
            }
        }
    }
    /**
     * 领取分享奖励
     */
    private void claimShareReward(){
        // POSTs action=share to jeton/daily. The award toast shows only when coin plus exp is
        // positive; for example, exp 5 and coin 2 show +5 and +2. Failures and other statuses stay
        // silent.
        JSONObject params = new JSONObject();
        params.put("action", "share");
        ApiClient.postBBS("jeton", "POST", "jeton/daily", params, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String data) {
                BaseDataEntity entity = ApiClient.parseData(activity, data);
                if (entity == null) {
                    return;
                }
                int status = entity.getStatus();
                if (status == 100) {
                    AwardBean bean = JsonUtils.parseObject(entity.getData(), AwardBean.class);
                    if (bean != null) {
                        if (bean.getCoin() + bean.getExp() > 0) {
                            ExpCoinToast.showExpCoinToast(activity, "+" + bean.getExp() + "经验", "+" + bean.getCoin() + "花币");
                        }
                    }
                }
            }

            @Override
            public void onFail(Call call, IOException e) {

            }
        });
    }
    private void openPhotoPager(int index, List<String> photoUrlList, int photoAbsWH) {
        Intent intent = new Intent(activity, PhotoPagerActivity.class);
        // Precondition: photoUrlList must be an ArrayList or null, because of this cast. Any other
        // List implementation throws ClassCastException.
        intent.putStringArrayListExtra("photoUrlList", (ArrayList<String>) photoUrlList);
        intent.putExtra("photoIndex", index);
        intent.putExtra("photoAbsWH", photoAbsWH);
        activity.startActivity(intent);
        // Passing 0 for both animation resources turns off the default activity transition.
        activity.overridePendingTransition(0, 0);
    }
}
