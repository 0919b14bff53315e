/*
 * Shows one channel's posts as a paged list loaded from the BBS API, kept in step with other
 * screens through EventBus. onCreateView reads the channel id, sort type and anonymous flag that
 * newInstance stored, and wires the refresh layout. initView and initData then build the empty
 * view, the adapter and its click handlers, and start the first refresh. Every page request goes
 * through loadPosts, which sends the shared cursor field and advances it, so refresh, tag changes
 * and the empty-view button all reset the cursor first. Taps record row indexes (clickedPosition,
 * deletePosition) that the delete call and the event subscribers later use to change the list in
 * place.
 */
package com.dallelin.flowercare.fragments.community;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.NestedScrollView;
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

import com.dallelin.flowercare.utils.permission.PermissionUtils;
import com.dallelin.flowercare.view.refresh.RefreshViewHolder;
import com.dallelin.flowercare.adapter.community.PostAdapter;
import com.dallelin.flowercare.listener.OnItemClickListener;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.flowercare.eventbus.RefreshFinishedEvent;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.listener.OnDeleteClickListener;
import com.dallelin.flowercare.listener.OnPhotoItemClickListener;
import com.dallelin.flowercare.listener.OnPraiseClickListener;
import com.dallelin.flowercare.listener.OnShareClickListener;
import com.dallelin.flowercare.listener.OnUserPhotoClickListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered as the refresh layout's delegate in initRefreshLayout, so load-more gestures and
 * beginRefreshing calls come back into loadPosts and refresh.
 */
public class ChannelPostFragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {
    /**
     * Matched in onRequestPermissionsResult to pick out the storage request made by the share
     * handler.
     */
    public static final int REQUEST_PERMISSION_CODE = 12;

    /**
     * Sent as the request's limit on every page load.
     */
    public static final int PAGE_SIZE = 10;

    public BGARefreshLayout refreshLayout;
    public RecyclerView recyclerView;


    //emptyview
    public NestedScrollView emptyScrollView;
    public LinearLayout emptyTipLayout;
    public TextView emptyMessageView;
    public Button emptyEventButton;

    /**
     * channelId goes into the request path; type 1 sorts by creation time and any other value by
     * last reply; an empty tag sends no tag filter.
     */
    public String channelId;
    public int type;
    public String tag = "";

    /**
     * Backing list handed to postAdapter; every change to it here is followed by
     * notifyDataSetChanged so the rows match.
     */
    public List<PostEntity> posts;
    public PostAdapter postAdapter;

    //分页游标：已加载的最后一个帖子的id，为空时从头加载
    public String cursor = "";
    /**
     * When true, tapping a post's avatar does nothing instead of opening the user page.
     */
    public boolean anonymous = false;
    /**
     * Row index saved when a delete is confirmed and read later by deletePost's success path and
     * the SendPostEvent handler; it is 0 until the first confirmation.
     */
    public int deletePosition = 0;
    public boolean pendingShare;

    //点击了第几个item
    public int clickedPosition = -1;

    /**
     * The keys "id", "type" and "anonymous" must match the ones onCreateView reads back.
     */
    public static ChannelPostFragment newInstance(String id, int type, boolean anonymous) {
        ChannelPostFragment fragment = new ChannelPostFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putInt("type", type);
        bundle.putBoolean("anonymous", anonymous);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void refresh() {
        cursor = "";
        loadPosts();
    }

    /**
     * Returns early when the inherited isAlive flag is false, so no request starts once the
     * fragment is no longer alive.
     */
    public final void loadPosts() {
        if (!isAlive) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("limit", PAGE_SIZE);
        jsonObject.put("use_pid", 1);
        // An empty pid asks for the first page; otherwise it is the id of the last post already
        // shown, and the server returns the page after it.
        jsonObject.put("pid", cursor);

        //标签不为空
        if (!TextUtils.isEmpty(tag)) {
            jsonObject.put("tag", tag);
        }

        //排序规则
        if (type == 1) {
            jsonObject.put("sort_by", "create_at");
        } else {
            jsonObject.put("sort_by", "last_reply");
        }

        // The path is built from channelId, so it must be set from the arguments before any load
        // starts.
        ApiClient.postBBS("social", "GET", "sns/channel/" + channelId + "/posts", jsonObject, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                // Both spinners are ended because this callback cannot tell whether a refresh or a
                // load-more started the request. RefreshFinishedEvent is posted on every outcome so
                // subscribers learn the load has finished.
                refreshLayout.endLoadingMore();
                refreshLayout.endRefreshing();
                EventBus.getDefault().post(new RefreshFinishedEvent());
                showToast("加载失败");
            }

            @Override
            public void onSuccess(Call call, String response) {
                refreshLayout.endLoadingMore();
                refreshLayout.endRefreshing();
                EventBus.getDefault().post(new RefreshFinishedEvent());

                // Only status 100 counts as success; a null parse or any other status shows the
                // empty layout on a first-page load, or a no-more toast when paging.
                BaseDataEntity dataEntity = ApiClient.parseData(activity, response);
                if (dataEntity == null || dataEntity.getStatus() != 100) {
                    if (TextUtils.isEmpty(cursor)) {
                        setEmptyLayoutGone(false);
                    } else {
                        showToast("没有更多了");
                    }
                    return;
                }

                List<PostEntity> list = JsonUtils.parseArray(dataEntity.getData(), PostEntity.class);
                if (list == null || list.size() <= 0) {
                    if (TextUtils.isEmpty(cursor)) {
                        setEmptyLayoutGone(false);
                    } else {
                        showToast("没有更多了");
                    }

                } else {
                    // The old rows are cleared only once a non-empty first page has arrived, so a
                    // failed or empty refresh leaves the current rows in the list.
                    if (TextUtils.isEmpty(cursor)) {
                        posts.clear();
                    }

                    // Advances the cursor to the last returned post, e.g. a page of posts a..j
                    // sets cursor to j's id, and the next load-more sends pid=j.
                    PostEntity postEntity = list.get(list.size() - 1);
                    if (postEntity != null) {
                        cursor = postEntity.getId();
                    }

                    posts.addAll(list);
                    postAdapter.notifyDataSetChanged();

                    setEmptyLayoutGone(true);
                }
            }
        });
    }

    /**
     * 初始化emptyView
     */
    public final void initEmptyView() {

        // Looks up views inside rootView, so this runs from initView after the root view exists.
        emptyScrollView = (NestedScrollView) rootView.findViewById(R.id.view_list_empty_scrollview);
        emptyTipLayout = (LinearLayout) rootView.findViewById(R.id.view_list_empty_ll_tip);
        emptyMessageView = (TextView) rootView.findViewById(R.id.view_list_empty_tv_msg);
        emptyMessageView.setText("暂无数据");
        emptyEventButton = (Button) rootView.findViewById(R.id.view_list_empty_bt_event);
        emptyEventButton.setText("点击刷新");
        emptyEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the cursor makes the request fetch the first page, which replaces the
                // list on success.
                cursor = "";
                loadPosts();
            }
        });

        // The empty layout stays visible until the first successful non-empty page calls
        // setEmptyLayoutGone(true).
        setEmptyLayoutGone(false);
    }

    /**
     * 切换空布局和显示布局
     * true：显示
     * false：隐藏
     */
    public void setEmptyLayoutGone(boolean enable) {
        //1、设置view的visibility
        if (enable) {
            // The two containers are always set to opposite visibility, so exactly one of list or
            // empty view shows.
            refreshLayout.setVisibility(View.VISIBLE);
            emptyScrollView.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyScrollView.setVisibility(View.VISIBLE);
        }
    }


    public final void initRefreshLayout(View view) {
        refreshLayout = (BGARefreshLayout) view.findViewById(R.id.bga_refersh);
        refreshLayout.setDelegate(this);
        // Pull-down is off, so a refresh starts only through beginRefreshing calls and the
        // empty-view button.
        refreshLayout.setPullDownRefreshEnable(false);
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(activity, true));
    }


    @Override
    public void initView() {
        // The list view must exist before initData attaches the layout manager and adapter to it.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.lv_list);

        //初始化emptyView
        initEmptyView();
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initData() {
        // posts and postAdapter are created here, and loadPosts' success path uses both, so this
        // must run before the first page arrives; the refresh started at the end of this method is
        // the first load.
        posts = new ArrayList<>();

        postAdapter = new PostAdapter(activity, (ArrayList) posts, 0);
        postAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                PostEntity post = posts.get(pos);
                if (post != null) {
                    //去查看详情
                    clickedPosition = pos;
                    Intent intent = new Intent(activity, PostDetailActivity.class);
                    intent.putExtra("postId", post.getId());
                    startActivity(intent);
                }
            }

            @Override
            public boolean onItemLongClick(View v, int pos) {
                return false;
            }
        });
        //点击图片
        postAdapter.setOnPhotoItemClickedListener(new OnPhotoItemClickListener() {
            @Override
            public void onPhotoItemClicked(int position, int itemPosition, int imageWidth) {
                PostEntity post = posts.get(position);
                if (post != null) {
                    openPhotoPager(itemPosition, post.getImg_urls(), imageWidth);
                }
            }
        });
        //点击了喜欢
        postAdapter.setOnPraiseClickedListener(new OnPraiseClickListener() {

            @Override
            public void onPraiseClicked(int position) {
                PostEntity post = posts.get(position);
                if (post != null) {
                    // The server action is chosen from the row's current liked flag; the flag and
                    // like count are not changed locally here.
                    if (post.getLiked()) {
                        likePost(post.getId(), "dislike");
                    } else {
                        likePost(post.getId(), "like");
                    }
                }
            }
        });
        //点击用户头像
        postAdapter.setOnUserPhotoClickedListener(new OnUserPhotoClickListener() {

            @Override
            public void onUserPhotoClicked(int position) {
                PostEntity post = posts.get(position);
                // Skipped when the fragment was created with anonymous set.
                if (post != null && !anonymous) {
                    // 进入用户个人页面
                    Intent intent = new Intent(activity, UserPageActivity.class);
                    if (post.getIsMine()) {
                        intent.putExtra("isMine", true);
                    }
                    intent.putExtra("userId", post.getBy().getUid());
                    intent.putExtra("userName", post.getBy().getName());
                    startActivity(intent);
                }
            }
        });
        //点击删除
        postAdapter.setOnDeleteBtnClickedListener(new OnDeleteClickListener() {
            @Override
            public void onDeleteBtnClicked(View view, final int position) {
                // position is captured per click, but deletePosition is written only when the user
                // confirms, so cancelling leaves the previous value.
                new MaterialDialog.Builder(activity)
                        .content("是否删除帖子?")
                        .negativeText(R.string.button_cancel)
                        .positiveText(R.string.button_confirm)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                //记录删除的下标
                                deletePosition = position;

                                PostEntity post = posts.get(position);
                                if (post != null) {
                                    String postId = post.getId();
                                    deletePost(postId);
                                }
                            }
                        })
                        .show();
            }
        });
        //点击了分享
        postAdapter.setOnShareBtnClickedListener(new OnShareClickListener() {
            @Override
            public void OnShareBtnClicked(int position) {
                PostEntity post = posts.get(position);
                if (post != null) {
                    //图片
                    List<String> images = post.getImg_urls();
                    String imgUrl = "";
                    if (images != null && images.size() > 0) {
                        imgUrl = images.get(0);
                    }
                    String postId = post.getId();

                    pendingShare = false;
                    //分享图片需要权限
                    boolean hasPermission = PermissionUtils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (hasPermission) {
                        pendingShare = false;
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
                    }
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(postAdapter);

        // Starts the refresh spinner; the delegate callback onBGARefreshLayoutBeginRefreshing then
        // resets the cursor and loads the first page.
        refreshLayout.beginRefreshing();
    }

    //权限申请回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // On denial, a dialog asks the user to grant storage access in settings; a grant needs
            // no further step here.
            if (!PermissionUtils.checkPermissionsResult(grantResults)) {
                PermissionUtils.showPermissionDialog(activity, "分享图片需要[读写手机存储]权限\n" +
                        "请点击\"设置\"-\"权限管理\"-开启[读写手机存储]权限。");
                return;
            }
        }
    }

    @Override
    public void releaseResources() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    //打开照片页
    public final void openPhotoPager(int index, List<String> urls, int imageWidth) {
        // Passes the image list, the tapped index and the image width;
        // overridePendingTransition(0, 0) turns off the open animation.
        Intent intent = new Intent(activity, PhotoPagerActivity.class);
        intent.putStringArrayListExtra("photoUrlList", (ArrayList) urls);
        intent.putExtra("photoIndex", index);
        intent.putExtra("photoAbsWH", imageWidth);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    //喜欢 或者 取消喜欢
    public final void likePost(String postId, String action) {
        // The action string becomes the last path segment, "like" or "dislike"; a network failure
        // is ignored without feedback.
        ApiClient.postBBS("social", "PUT", "sns/common/post/" + postId + "/" + action, null, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
            }

            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity beanlike = ApiClient.parseData(activity, response);
                if (beanlike == null) {
                    return;
                }

                // Status 303 shows the banned-account toast; any other status is not reported.
                if (beanlike.getStatus() == 303) {
                    showToast("您的账号已被封禁,暂时无法喜欢");
                }
            }
        });
    }

    //删除帖子
    public final void deletePost(String postId) {
        // A blocking progress dialog is shown, and both callback paths cancel it before anything
        // else.
        ApiClient.showDialog(activity);

        ApiClient.postBBS("social", "DELETE", "sns/posts/" + postId, null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                ApiClient.cancelDialog();

                BaseDataEntity baseDataEntity = ApiClient.parseData(activity, response);
                if (baseDataEntity == null) {
                    showToast("删除失败");
                    return;
                }

                if (baseDataEntity.getStatus() == 100) {
                    AwardBean awardEntity = JsonUtils.parseObject(baseDataEntity.getData(), AwardBean.class);
                    // The award toast appears only when coin plus exp is below zero, e.g. exp -2
                    // and coin -1 give -3 and the toast shows "-2" and "-1".
                    if (awardEntity != null && awardEntity.getCoin() + awardEntity.getExp() < 0) {
                        ExpCoinToast.showExpCoinToast(activity, awardEntity.getExp() + "经验", awardEntity.getCoin() + "花币");
                    }

                    //删除帖子
                    posts.remove(deletePosition);
                    postAdapter.notifyDataSetChanged();

                    if (posts.size() == 0) {
                        setEmptyLayoutGone(false);
                    }
                } else if (baseDataEntity.getStatus() == 301) {
                    // Status 301 reloads the list from the first page instead of removing one row.
                    refreshLayout.beginRefreshing();
                    showToast("帖子已被删除");
                } else {
                    showToast("删除失败");
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                ApiClient.cancelDialog();
            }
        });
    }

    //每日分享
    public final void shareDaily() {
        // Reports a share action to the daily endpoint; the toast shows only when coin plus exp is
        // above zero, e.g. exp 5 and coin 2 display "+5" and "+2".
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("action", "share");

        ApiClient.postBBS("jeton", "POST", "jeton/daily", jsonObject, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
            }

            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity dataEntity = ApiClient.parseData(activity, response);
                if (dataEntity == null) {
                    return;
                }

                if (dataEntity.getStatus() == 100) {
                    AwardBean entity = JsonUtils.parseObject(dataEntity.getData(), AwardBean.class);
                    if (entity != null && entity.getCoin() + entity.getExp() > 0) {
                        ExpCoinToast.showExpCoinToast(activity, "+" + entity.getExp() + "经验", "+" + entity.getCoin() + "花币");
                    }
                }
            }
        });
    }


    /**
     * 标签改变了 需要刷新列表
     *
     * @param tag
     */
    public void setTag(String tag) {
        // A new tag invalidates the paging position, so the cursor is cleared and the first
        // filtered page replaces the list; an empty tag removes the filter.
        this.tag = tag;
        cursor = "";
        loadPosts();
    }

    public ChannelPostFragment() {

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_post, container, false);

        // refreshLayout is assigned here because initData calls beginRefreshing on it and every
        // loadPosts callback ends its spinners.
        initRefreshLayout(view);
        Bundle arguments = getArguments();
        if (arguments != null) {
            channelId = arguments.getString("id");
            // A missing "type" reads as 0, which sorts by last reply.
            type = arguments.getInt("type");
            anonymous = arguments.getBoolean("anonymous", false);
        }
        return view;
    }


    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        // refresh clears the cursor, so a refresh always fetches the first page.
        refresh();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        loadPosts();
        // Returning true keeps the load-more spinner running; loadPosts' callbacks end it when the
        // response or failure arrives.
        return true;
    }

    /**
     * Create reloads the list from the first page; Delete removes the row at deletePosition only
     * when that index is inside the current list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SendPostEvent event) {
        if (!isAlive) {
            return;
        }
        SendPostEvent.Type type = event.getType();
        if (type == SendPostEvent.Type.Create) {
            refreshLayout.beginRefreshing();
        } else if (type == SendPostEvent.Type.Delete) {
            int size = posts.size();
            if (deletePosition >= 0 && deletePosition < size) {
                posts.remove(deletePosition);
                postAdapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PostDetailEvent event) {
        if (!isAlive) {
            return;
        }
        // The bounds check keeps a stale clickedPosition from indexing past the list after rows
        // were removed; the row's id must also match the event's postId before it is changed.
        if (clickedPosition > -1 && clickedPosition < posts.size()) {
            PostEntity postEntity = posts.get(clickedPosition);
            String postId = event.postId;
            //相同的帖子
            if (postId != null && postId.equals(postEntity.getId())) {
                //删除
                if (event.deleted) {
                    posts.remove(clickedPosition);
                } else {
                    postEntity.setLiked(event.liked);
                    postEntity.setLike_count(event.likeCount);
                    postEntity.setVisit_count(event.visitCount);
                    postEntity.setComment_count(event.commentCount);
                }
                postAdapter.notifyDataSetChanged();
            }
        }
    }

}
