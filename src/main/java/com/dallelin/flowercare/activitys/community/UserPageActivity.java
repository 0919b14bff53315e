/*
 * Shows one community user's profile page: a header with nickname, avatar and experience above a
 * paged, pull-to-refresh list of that user's posts. initData takes userId and userName from the
 * intent and fills the list from a disk cache keyed by userId. It then wires the adapter callbacks
 * and starts a refresh. Each refresh resets the page counter and fires the user-info and posts
 * requests together; loadPosts appends pages and writes the whole list back to the cache. Like,
 * delete and PostDetailEvent updates all change the one shared posts list and then notify the
 * adapter, and onCreate/onDestroy keep an app-wide count of open profile pages.
 */
package com.dallelin.flowercare.activitys.community;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.PhotoPagerActivity;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.entity.AwardEntity;
import com.dallelin.flowercare.entity.UserInfoEntity;
import com.dallelin.flowercare.entity.community.AwardBean;
import com.dallelin.flowercare.entity.community.PostEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.PostDetailEvent;
import com.dallelin.flowercare.view.ExpCoinToast;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.litesuits.common.data.DataKeeper;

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

import com.dallelin.flowercare.utils.CacheUtil;
import com.dallelin.flowercare.utils.ImageLoader;
import com.dallelin.flowercare.utils.UserSession;

import com.dallelin.flowercare.utils.permission.PermissionUtils;

import com.dallelin.flowercare.view.refresh.RefreshViewHolder;

import com.dallelin.flowercare.listener.OnItemClickListener;

/**
 * 个人主页
 */
public class UserPageActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {

    public RecyclerView recyclerView;
    public TextView titleView;
    public BGARefreshLayout refreshLayout;
    @SuppressWarnings("FieldCanBeLocal")
    public SimpleDraweeView avatarView;
    public TextView nameView;
    public TextView expView;
    @SuppressWarnings("FieldCanBeLocal")
    public ImageView moreButton;
    public LinearLayout rootLayout;

    public LinearLayout emptyLayout;
    @SuppressWarnings("FieldCanBeLocal")
    public TextView emptyMessage;
    @SuppressWarnings("FieldCanBeLocal")
    public Button emptyButton;

    /**
     * Stays null until loadUserInfo gets status 100; the message button and updateView both check
     * it before use.
     */
    public UserInfoEntity userInfo;
    /**
     * The adapter is built on this same list object, so every later clear/addAll/remove must
     * change this list in place rather than replace it, or the adapter would keep showing the old
     * list.
     */
    public List<PostEntity> posts;
    public PostAdapter adapter;
    public View headerView;
    public DataKeeper dataKeeper;

    /**
     * Filled from the "userId" intent extra in initData; used in the cache key, the user-info
     * request and the posts URL.
     */
    public String userId = "";
    public String userName;
    /**
     * Number of the next page to request; set to 1 by each refresh and increased only when a page
     * comes back with items. For example, after a refresh returns items page becomes 2, so the
     * next load-more asks for page 2.
     */
    public int page = 1;           // 分页读取
    public static final int PAGE_SIZE = 10;

    /**
     * Matched in onRequestPermissionsResult to pick out the storage permission request made by the
     * share handler.
     */
    public static final int PERMISSION_REQUEST_CODE = 12;
    public boolean pendingShare;

    /*
    点击删帖，记录删除在list中的position
     */
    public int deletePosition = 0;
    /**
     * -1 means no post has been opened; set on item click so onEventMainThread knows which row the
     * detail screen's event refers to.
     */
    public int selectedPosition = -1;

    @Override
    public void initTitle() {
        // The return button only finishes this screen; the icon of the more button is set here but
        // its visibility is decided in initData.
        setupTitleBar(findViewById(R.id.title_bar));
        titleView = findViewById(R.id.title_bar_title);
        findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        moreButton = findViewById(R.id.title_bar_more);
        moreButton.setImageResource(R.mipmap.icon_send_message);
    }

    @Override
    public void initView() {
        rootLayout = findViewById(R.id.user_pager_root_view);
        recyclerView = findViewById(R.id.lv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        //初始化下拉刷新控件
        refreshLayout = findViewById(R.id.bga_refersh);
        // With this activity as delegate, pull-down calls onBGARefreshLayoutBeginRefreshing and
        // scrolling to the end calls onBGARefreshLayoutBeginLoadingMore.
        refreshLayout.setDelegate(this);
        //设置刷新样式
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(activity, true));

        // The parent is passed only for layout params and the view is not attached (false); it
        // enters the list later through adapter.addHeader in initData.
        headerView = LayoutInflater.from(activity).inflate(R.layout.layout_user_page_title, rootLayout, false);
        avatarView = headerView.findViewById(R.id.user_page_avator);
        nameView = headerView.findViewById(R.id.user_page_name);
        expView = headerView.findViewById(R.id.user_page_experience_num);
        // 空视图
        initEmptyView();
    }

    /*
    初始化的空白判断
     */
    public final void initEmptyView() {
        // Called at the end of initView, so the list is hidden behind a loading tip until a
        // successful load calls setEmptyLayoutGone(true).
        emptyLayout = findViewById(R.id.view_list_empty_ll_tip);
        emptyMessage = findViewById(R.id.view_list_empty_tv_msg);
        showEmptyTip("加载中...");

        emptyButton = findViewById(R.id.view_list_empty_bt_event);
        emptyButton.setText("重新加载");
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button restarts loading through the same refresh path as a pull-down.
                refreshLayout.beginRefreshing();
            }
        });
    }

    /**
     * Always hides the list and shows the tip; a null or empty text is replaced with the default
     * failure message.
     */
    public final void showEmptyTip(CharSequence text) {
        setEmptyLayoutGone(false);
        if (TextUtils.isEmpty(text)) {
            text = "请求失败";
        }
        emptyMessage.setText(text);
    }

    /**
     * Despite the name, true shows the list and hides the tip, and false does the reverse; exactly
     * one of the two views is visible after each call.
     */
    public void setEmptyLayoutGone(boolean show) {
        if (show) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initData() {
        // initData uses views found in initTitle and initView (moreButton, titleView, nameView,
        // refreshLayout), so those must have run first.
        dataKeeper = CacheUtil.getDataKeeper(MyApplication.getAppContext(), "cache");
        userId = getIntent().getStringExtra("userId");
        userName = getIntent().getStringExtra("userName");

        // 不是自己的主页时才显示发私信按钮
        if (!TextUtils.isEmpty(userId) && !userId.equals(UserSession.getHhccUid())) {
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing until the user info has loaded; the loaded nickname becomes
                    // the chat screen's "name" extra.
                    if (userInfo != null) {
                        Intent intent = new Intent(activity, ChatMessageActivity.class);
                        intent.putExtra("name", userInfo.getBasic().getNick());
                        intent.putExtra("id", userId);
                        startActivity(intent);
                    }
                }
            });
        }

        // The name from the intent shows at once and is replaced by the server nickname when
        // updateView runs.
        if (!TextUtils.isEmpty(userName)) {
            titleView.setText(userName);
            nameView.setText(userName);

        }
        posts = new ArrayList<>();
        // Posts cached on an earlier visit, under the same key loadPosts writes, are shown before
        // the network answers; a null or empty cache leaves the list empty.
        List<PostEntity> temp = (List<PostEntity>)dataKeeper.get(userId + "userPostEntityList");
        if (temp != null && !temp.isEmpty()) {
            posts.addAll(temp);
        }
        // The adapter and its listeners are built only once, so a second initData call reuses them
        // and just refreshes.
        if (adapter == null) {
            adapter = new PostAdapter(activity, posts, 0);
            adapter.setOnShareBtnClickedListener(new OnShareClickListener() {
                @Override
                public void OnShareBtnClicked(int position) {
                    PostEntity entity = posts.get(position);
                    if (entity != null) {
                        List<String> images = entity.getImg_urls();
                        String imgUrl = "";
                        if (images != null && images.size() > 0) {
                            imgUrl = images.get(0);
                        }
                        String postId = entity.getId();

                        // If write storage permission is missing, it is requested with
                        // PERMISSION_REQUEST_CODE, and the answer arrives in
                        // onRequestPermissionsResult.
                        pendingShare = false;
                        // 检查分享图片的权限
                        if (PermissionUtils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            pendingShare = false;
                        } else {
                            // 权限不通过
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSION_REQUEST_CODE);
                        }
                    }
                }
            });
            adapter.setOnPraiseClickedListener(new OnPraiseClickListener() {
                @Override
                public void onPraiseClicked(int position) {
                    PostEntity entity = posts.get(position);
                    if (entity != null) {
                        // The action is picked from the post's current liked flag: a liked post
                        // sends "dislike", any other sends "like".
                        if (entity.getLiked()) {
                            likePost(entity.getId(), "dislike");
                        } else {
                            likePost(entity.getId(), "like");
                        }
                    }
                }
            });
            adapter.setOnDeleteBtnClickedListener(new OnDeleteClickListener() {
                @Override
                public void onDeleteBtnClicked(View view, final int position) {
                    // Only the confirm button deletes; the tapped position is kept in
                    // deletePosition because deletePost's callback removes the row by that index.
                    new MaterialDialog.Builder(activity)
                            .content("是否删除帖子?")
                            .negativeText(R.string.button_cancel)
                            .positiveText(R.string.button_confirm)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    deletePosition = position;

                                    PostEntity entity = posts.get(position);
                                    if (entity != null) {
                                        String postid = entity.getId();
                                        deletePost(postid);
                                    }
                                }
                            }).show();
                }
            });

            adapter.setOnPhotoItemClickedListener(new OnPhotoItemClickListener() {
                @Override
                public void onPhotoItemClicked(int position, int photoIndex, int photoAbsWH) {
                    PostEntity entity = posts.get(position);
                    if (entity != null) {
                        // Opens the pager on the tapped photo among all of this post's images.
                        openPhotoPreview(photoIndex, entity.getImg_urls(), photoAbsWH);
                    }
                }
            });
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    PostEntity entity = posts.get(position);
                    if (entity != null) {
                        // Remembered so the PostDetailEvent sent back from the detail screen can
                        // be applied to this row.
                        selectedPosition = position;
                        Intent intent = new Intent(activity, PostDetailActivity.class);
                        intent.putExtra("postId", entity.getId());
                        startActivity(intent);
                    }
                }

                @Override
                public boolean onItemLongClick(View view, int position) {
                    // Returning false leaves long clicks unhandled.
                    return false;
                }
            });
            // The header is added before the adapter is attached, so it is there on the first
            // layout.
            adapter.addHeader(headerView);
            recyclerView.setAdapter(adapter);
        }
        // Shows any cached posts at once; beginRefreshing then starts the network load through the
        // delegate.
        adapter.notifyDataSetChanged();
        refreshLayout.beginRefreshing();
    }

    @Override
    public void initListener() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PostDetailEvent event) {
        // Only the row at selectedPosition is checked, and only if its id matches the event's
        // postId: a deleted post is removed, otherwise its liked state and like, visit and comment
        // counts are copied from the event.
        if (selectedPosition > -1) {
            PostEntity entity = posts.get(selectedPosition);
            String postId = event.postId;
            if (postId != null && postId.equals(entity.getId())) {
                if (event.deleted) {
                    posts.remove(selectedPosition);
                } else {
                    entity.setLiked(event.liked);
                    entity.setLike_count(event.likeCount);
                    entity.setVisit_count(event.visitCount);
                    entity.setComment_count(event.commentCount);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 记录当前打开的个人主页数量
        MyApplication.setUserPageTime (MyApplication.getUserPageTime() + 1);
        AppLog.d("-------userPageTime=" + MyApplication.getUserPageTime());
        setContentView(R.layout.activity_userpage);
    }

    @Override
    public void onDestroy() {
        MyApplication.setUserPageTime (MyApplication.getUserPageTime() - 1);
        AppLog.d("-------userPageTime=" + MyApplication.getUserPageTime());
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only answers to this screen's storage request are handled; a denial shows a dialog
        // telling the user how to enable the permission in settings.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (!PermissionUtils.checkPermissionsResult(grantResults)) {
                // 用户没有授予权限
                PermissionUtils.showPermissionDialog(activity, "分享图片需要[读写手机存储]权限\n请点击\"设置\"-\"权限管理\"-开启[读写手机存储]权限。");
            }
        }
    }

    /**
     * Sends the target user id; on status 100 the list is shown, userInfo is parsed and the header
     * updated. A null parse result is ignored silently, and a network failure shows the empty tip,
     * which hides the list.
     */
    public final void loadUserInfo() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("target", userId);
        ApiClient.postBBS("user", "GET", "user", jsonObject, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                showEmptyTip("数据获取失败");
            }

            @Override
            public void onSuccess(Call call, String result) {
                BaseDataEntity response = ApiClient.parseData(activity, result);
                if (response == null) {
                    return;
                }
                if (response.getStatus() == 100) {
                    setEmptyLayoutGone(true);
                    userInfo = JsonUtils.parseObject(response.getData(), UserInfoEntity.class);

                    updateView();
                } else {
                    showToast("用户信息获取失败");
                }
            }
        });
    }

    /**
     * The server nickname overrides the intent name in both title and header; the avatar is drawn
     * at 80 and, when a portrait exists, tapping it opens a 640-pixel version in the photo pager
     * with a custom transition.
     */
    public final void updateView() {
        if (userInfo == null) {
            AppLog.w("updateView is null");
        } else {
            if (userInfo.getBasic() != null && !TextUtils.isEmpty(userInfo.getBasic().getNick())) {
                String nick = userInfo.getBasic().getNick();
                titleView.setText(nick);
                nameView.setText(nick);
            }
            // Starts empty so that a missing basic block or portrait leaves the avatar with no
            // click handler.
            String portrait = "";
            if (userInfo.getBasic() != null) {
                portrait = userInfo.getBasic().getPortrait();
                ImageLoader.displayImageDP(portrait, avatarView, 80);
            }
            if (!TextUtils.isEmpty(portrait)) {
                final ArrayList<String> photoUrls = new ArrayList<>();
                photoUrls.add(ImageLoader.getAbsUrlPX(portrait, 640));
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, PhotoPagerActivity.class);
                        intent.putStringArrayListExtra("photoUrlList", photoUrls);
                        intent.putExtra("photoIndex", 0);
                        activity.startActivity(intent);
                        overridePendingTransition(R.anim.head_in, R.anim.head_out);
                    }
                });
            }
            UserInfoEntity.JetonBean jeton = userInfo.getJeton();
            if (jeton != null) {
                // Shows the experience value followed by the unit text, for example "120 经验".
                expView.setText(String.format("%s 经验", jeton.getExp()));
            }
        }
    }

    /**
     * Requests PAGE_SIZE items for page number page ("limit" and "count").
     */
    public final void loadPosts() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("limit", PAGE_SIZE);
        jsonObject.put("count", page);
        ApiClient.postBBS("social", "GET", "sns/users/" + userId + "/posts", jsonObject, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                // Both spinners are stopped first on success and on failure, since the same method
                // serves pull-down and load-more.
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                BaseDataEntity response = ApiClient.parseData(activity, result);
                if (response == null) {
                    showToast("数据获取失败");
                    return;
                }
                // Status 100 and 301 are both read as post data; any other status only shows a
                // toast.
                if (response.getStatus() == 100 || response.getStatus() == 301)
                {
                    List<PostEntity> items = JsonUtils.parseArray(response.getData(), PostEntity.class);
                    if (null != items && items.size() > 0){

                        // Page 1 clears the list first, which replaces the cache-seeded posts
                        // instead of duplicating them.
                        if (page == 1){
                            posts.clear();
                        }
                        page++;

                        posts.addAll(items);
                        // The whole accumulated list, not just this page, is cached under the key
                        // initData reads.
                        dataKeeper.put(userId + "userPostEntityList", posts);
                        adapter.notifyDataSetChanged();
                        setEmptyLayoutGone(true);
                    } else {
                        // An empty page 1 means the user has no posts, so the list is emptied; an
                        // empty later page only shows "no more" and page stays as it was. For
                        // example, page 3 returning [] leaves page at 3.
                        if (page == 1){
                            posts.clear();
                            adapter.notifyDataSetChanged();
                        } else {
                            showToast("没有更多了");
                        }
                    }
                } else {
                    showToast("数据获取失败");
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                showToast("数据获取失败");
            }
        });
    }

    /**
     * 喜欢、取消喜欢
     * @param postId 帖子id
     * @param action like喜欢 dislike取消喜欢
     */
    public final void likePost(String postId, String action) {
        // Sends a PUT to the post's like or dislike path with no body; only status 303 (account
        // banned) is reported, and network failures are ignored.
        ApiClient.postBBS("social", "PUT", "sns/common/post/" + postId + "/" + action, null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                BaseDataEntity response = ApiClient.parseData(activity, result);
                if (response == null) {
                    return;
                }
                if (response.getStatus() == 303) {
                    showToast("您的账号已被封禁,暂时无法喜欢");
                }
            }

            @Override
            public void onFail(Call call, IOException e) {

            }
        });
    }

    /**
     * A progress dialog is shown here and cancelled in both callbacks.
     */
    public final void deletePost(String postId) {
        ApiClient.showDialog(activity);
        ApiClient.postBBS("social", "DELETE", "sns/posts/" + postId, null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String result) {
                ApiClient.cancelDialog();
                BaseDataEntity response = ApiClient.parseData(activity, result);
                if (response == null) {
                    showToast("删除失败");
                    return;
                }
                if (response.getStatus() == 100) {
                    // On status 100 the award is parsed; a toast appears only when coin plus exp
                    // is below zero, showing the amounts taken away.
                    AwardEntity awardEntity = JsonUtils.parseObject(response.getData(), AwardBean.class);
                    if (awardEntity != null && awardEntity.getCoin() + awardEntity.getExp() < 0) {
                        ExpCoinToast.showExpCoinToast(activity, awardEntity.getExp() + "经验", awardEntity.getCoin() + "花币");
                    }

                    if (posts != null) {
                        try {
                            // The row at deletePosition is removed; an index error is caught and
                            // logged so a stale position cannot crash the callback.
                            posts.remove(deletePosition);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            AppLog.w("remove(deleteItemPosition) error:" + e.getLocalizedMessage());
                        }
                    }

                } else if (response.getStatus() == 301) {
                    // Status 301 means the post was already gone on the server; the list is left
                    // as it is.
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

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Resetting page makes loadPosts replace the list instead of appending; the user info is
        // reloaded at the same time.
        page = 1;
        loadUserInfo();
        loadPosts();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Load-more asks for the current page; returning true lets the layout show its footer
        // until loadPosts calls endLoadingMore.
        loadPosts();
        return true;
    }

    public final void openPhotoPreview(int index, List<String> photoUrlList, int photoAbsWH) {
        Intent intent = new Intent(activity, PhotoPagerActivity.class);
        // The cast needs the post's image list to be an ArrayList at runtime.
        intent.putStringArrayListExtra("photoUrlList", (ArrayList<String>) photoUrlList);
        intent.putExtra("photoIndex", index);
        intent.putExtra("photoAbsWH", photoAbsWH);
        activity.startActivity(intent);

        // Zero animation ids turn off the transition animation for the preview.
        activity.overridePendingTransition(0, 0);
    }

    public final void shareDailyJeton() {
        // 每日分享
        JSONObject jsonObject = new JSONObject();
        // Reports a daily share action; on status 100 a toast with plus signs shows the exp and
        // coin earned, but only when their sum is above zero, and failures are ignored.
        jsonObject.put("action", "share");
        ApiClient.postBBS("jeton", "POST", "jeton/daily", jsonObject, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, String result) {
                BaseDataEntity response = ApiClient.parseData(activity, result);
                if (response == null) {
                    return;
                }
                if (response.getStatus() == 100) {
                    AwardEntity awardEntity = JsonUtils.parseObject(response.getData(), AwardBean.class);
                    if (awardEntity != null && awardEntity.getCoin() + awardEntity.getExp() > 0) {
                        ExpCoinToast.showExpCoinToast(activity, "+" + awardEntity.getExp() + "经验", "+" + awardEntity.getCoin() + "花币");
                    }
                }
            }
        });

    }
}
