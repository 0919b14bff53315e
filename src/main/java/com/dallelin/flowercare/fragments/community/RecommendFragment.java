/*
 * Shows the community's recommended-post feed: a pull-to-refresh RecyclerView whose header row
 * holds a rotating banner and a fixed activity image, seeded from a locally cached post list.
 * onCreateView inflates the header and refresh layout, initViews finds the list and header views,
 * and initData fills the shared posts list from the cache, attaches the adapter listeners and
 * starts a refresh. Each refresh resets the paging cursor lastPid, then requests the sign-in
 * state, the first page of posts and the banners, while load-more reuses the cursor. Adapter
 * clicks open user, detail and photo screens or send like and delete requests, and EventBus events
 * from other screens patch the same posts list in place.
 */
package com.dallelin.flowercare.fragments.community;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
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
import com.facebook.drawee.view.SimpleDraweeView;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.PhotoPagerActivity;
import com.dallelin.flowercare.activitys.community.CommunityNoticeActivitiy;
import com.dallelin.flowercare.activitys.community.PostDetailActivity;
import com.dallelin.flowercare.activitys.community.UserPageActivity;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.entity.AwardEntity;
import com.dallelin.flowercare.entity.community.AwardBean;
import com.dallelin.flowercare.entity.community.BannerEntity;
import com.dallelin.flowercare.entity.community.PostEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.PostDetailEvent;
import com.dallelin.flowercare.eventbus.SendPostEvent;
import com.dallelin.flowercare.eventbus.SignInEvent;
import com.dallelin.flowercare.view.ExpCoinToast;
import com.dallelin.flowercare.view.banner.LoopBanner;
import com.dallelin.hhcc_common.base.BaseFragment;
import com.litesuits.common.data.DataKeeper;

import com.dallelin.flowercare.adapter.community.PostAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.flowercare.entity.community.AttendanceEntity;

import com.dallelin.hhcc_common.base.utils.DisplayUtils;
import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.utils.AppLog;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.listener.OnDeleteClickListener;
import com.dallelin.flowercare.listener.OnPhotoItemClickListener;
import com.dallelin.flowercare.listener.OnPraiseClickListener;
import com.dallelin.flowercare.listener.OnShareClickListener;
import com.dallelin.flowercare.listener.OnUserPhotoClickListener;

import com.dallelin.flowercare.utils.BannerUtils;
import com.dallelin.flowercare.utils.CacheUtil;

import com.dallelin.flowercare.utils.permission.PermissionUtils;

import com.dallelin.flowercare.view.refresh.RefreshViewHolder;

import com.dallelin.flowercare.listener.OnItemClickListener;

/**
 * Acts as its own BGARefreshLayout delegate, so the pull-down and pull-up gestures arrive at
 * onBGARefreshLayoutBeginRefreshing and onBGARefreshLayoutBeginLoadingMore below.
 */
public class RecommendFragment extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {
    /**
     * Sent as "limit" in every loadPosts request, so one page asks the server for at most 10
     * posts.
     */
    public static final int PAGE_SIZE = 10;

    public RecyclerView postListView;

    public View headerView;
    public LoopBanner loopBanner;
    public SimpleDraweeView activityImage;
    /**
     * 下拉刷新布局
     */
    public BGARefreshLayout refreshLayout;
    /**
     * Built over the same posts list instance, so handlers change posts directly and then call
     * notifyDataSetChanged instead of handing the adapter new data.
     */
    public PostAdapter adapter;

    public LinearLayout emptyLayout;
    public TextView emptyMessageView;
    public Button emptyButton;

    public List<String> imageUrls = null;
    /**
     * The single list shared by the adapter, the cache and every handler; positions reported by
     * adapter callbacks are used directly as indexes into it.
     */
    public List<PostEntity> posts;
    /**
     * Stays null until a banner response yields at least one image URL, so the banner click
     * handler checks it for null and bounds before use.
     */
    public List<BannerEntity> banners;
    /**
     * Paging cursor: empty means the next loadPosts fetches the first page and replaces the list,
     * otherwise it holds the id of the last post received and is sent as "pid" to continue after
     * it.
     */
    public String lastPid = "";
    public DataKeeper cacheKeeper;

    /**
     * Index of the post chosen for deletion, recorded when the user confirms the dialog and used
     * later to remove that row once the server or a SendPostEvent of type Delete reports the
     * deletion.
     */
    public int deletePosition = 0;
    /**
     * Pixel height given to the banner after a successful load, derived from the screen width in
     * showBanners.
     */
    public int bannerHeight;
    public boolean sharePending;
    public PostEntity currentPost;
    /**
     * -1 means no post has been opened; set when a row opens PostDetailActivity so a later
     * PostDetailEvent can find that row again.
     */
    public int clickedPosition = -1;

    @Override
    public void updateData() {

    }

    /**
     * 请求权限的回调方法
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the request code the share listener uses when asking for WRITE_EXTERNAL_STORAGE,
        // so only that request shows the settings dialog when the grant is refused.
        if (requestCode == 101) {
            if (!PermissionUtils.checkPermissionsResult(grantResults)) {
                // 如无权限,弹出对话框,提醒用户去设置界面打开权限
                PermissionUtils.showPermissionDialog(activity, "分享图片需要[读写手机存储]权限\n请点击\"设置\"-\"权限管理\"-开启[读写手机存储]权限。");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void initData() {
        // initData uses postListView and headerView, which onCreateView and initViews create, so
        // it must run after both of them.
        cacheKeeper = CacheUtil.getDataKeeper(MyApplication.getAppContext(), "cache");
        posts = new ArrayList<>();
        this.imageUrls = new ArrayList<>();

        // The list saved by loadPosts under the same key is shown at once, before the network
        // refresh returns; a missing or empty cache leaves posts empty until the first page
        // arrives.
        List<PostEntity> cachePostEntities = (List<PostEntity>) cacheKeeper.get("recommendPostList");
        if (cachePostEntities != null) {
            if (!cachePostEntities.isEmpty()) {
                posts.addAll(cachePostEntities);
            }
        }

        adapter = new PostAdapter(activity, posts, 0);

        adapter.setOnUserPhotoClickedListener(new OnUserPhotoClickListener() {
            @Override
            public void onUserPhotoClicked(int position) {
                PostEntity postEntity = posts.get(position);
                if (postEntity == null) {
                    return;
                }
                PostEntity.ByEntity userEntity = postEntity.getBy();
                if (userEntity == null) {
                    return;
                }
                Intent intent = new Intent(activity, UserPageActivity.class);
                // The "isMine" extra is only added for the user's own posts, so the user page sees
                // it absent otherwise rather than false.
                if (postEntity.getIsMine()) {
                    intent.putExtra("isMine", true);
                }
                intent.putExtra("userId", userEntity.getUid());
                intent.putExtra("userName", userEntity.getName());
                startActivity(intent);
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                PostEntity entity = posts.get(position);
                if (entity != null) {
                    // Remembering the row lets onEventMainThread(PostDetailEvent) copy likes,
                    // counts or a deletion made on the detail screen back into this entry.
                    clickedPosition = position;
                    Intent intent = new Intent(activity, PostDetailActivity.class);
                    intent.putExtra("postId", entity.getId());
                    startActivity(intent);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                return false;
            }
        });

        adapter.setOnPhotoItemClickedListener(new OnPhotoItemClickListener() {
            @Override
            public void onPhotoItemClicked(int postPosition, int itemPosition, int wh) {
                PostEntity entity = posts.get(postPosition);
                if (entity != null) {
                    openPhotoPager(itemPosition, entity.getImg_urls(), wh);
                }
            }
        });

        adapter.setOnPraiseClickedListener(new OnPraiseClickListener() {
            @Override
            public void onPraiseClicked(int position) {
                PostEntity entity = posts.get(position);
                if (entity != null) {
                    // The request toggles the current state: a liked post sends "dislike", any
                    // other sends "like"; the local liked flag and count are not changed here.
                    if (entity.getLiked()) {
                        sendLikeAction(entity.getId(), "dislike");
                    } else {
                        sendLikeAction(entity.getId(), "like");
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
                                // The position is recorded only on confirm, so cancelling the
                                // dialog leaves the previous value in place.
                                deletePosition = position;
                                PostEntity postEntity = posts.get(position);
                                if (postEntity != null) {
                                    String postId = postEntity.getId();
                                    deletePost(postId);
                                }
                            }
                        })
                        .show();
            }
        });

        adapter.setOnShareBtnClickedListener(new OnShareClickListener() {
            @Override
            public void OnShareBtnClicked(int position) {
                PostEntity entity = posts.get(position);
                if (entity != null) {
                    List<String> images = entity.getImg_urls();
                    String postId = entity.getId();
                    String url = null;
                    if (images != null && images.size() > 0) {
                        url = images.get(0);
                    }
                    // Without the storage grant, the request goes out with code 101 and its
                    // outcome arrives in onRequestPermissionsResult.
                    if (PermissionUtils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        sharePending = false;
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                    }
                }
            }
        });

        // Puts the banner and activity image header into the list, so they scroll together with
        // the posts.
        adapter.addHeader(headerView);
        postListView.setAdapter(adapter);
        // 开始加载数据
        refreshLayout.beginRefreshing();
    }

    @Override
    public void initViews() {
        // 初始化帖子列表
        postListView = (RecyclerView) rootView.findViewById(R.id.recommend_post_banner_list);
        postListView.setLayoutManager(new LinearLayoutManager(activity));

        // These views live in headerView, which onCreateView inflates separately from the fragment
        // layout, so they are looked up there instead of in rootView.
        loopBanner = (LoopBanner) headerView.findViewById(R.id.recommend_post_loopbanner);

        activityImage = (SimpleDraweeView) headerView.findViewById(R.id.recommend_post_iv_activity);
        Uri imageUri = Uri.parse("res:///" + R.drawable.banner_activity_ad);
        activityImage.setImageURI(imageUri);
        activityImage.setAspectRatio(4.9F);

        //初始化空界面
        initEmptyView();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent so it can be handed to the adapter as a header row rather than
        // placed in the fragment layout.
        headerView = inflater.inflate(R.layout.view_recommendlist_title_banner, null);

        View rootView = inflater.inflate(R.layout.fragment_recommend, container, false);
        initRefreshLayout(rootView);
        return rootView;
    }

    /**
     * 初始化下拉刷新布局
     *
     * @param rootView 根View
     */
    public final void initRefreshLayout(View rootView) {
        refreshLayout = (BGARefreshLayout) rootView.findViewById(R.id.bga_refersh);
        refreshLayout.setDelegate(this);
        // Registering this fragment as delegate is what routes refresh and load-more gestures to
        // the callbacks below.
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(getActivity(), true));

    }

    /**
     * 遍历绑定事件
     */
    @Override
    public void setListeners() {
        activityImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CommunityNoticeActivitiy.class);
                startActivity(intent);
            }
        });

        loopBanner.setOnBannerItemClickListener(new LoopBanner.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // Taps that arrive before banners are loaded, or with an index past the list, are
                // ignored.
                if (banners != null) {
                    int bannerLen = banners.size();
                    if (bannerLen > index) {
                        BannerEntity banner = banners.get(index);
                        // 解析跳转
                        BannerUtils.parseJumpPage(activity, banner);
                    }
                }
            }
        });
    }

    /**
     * 空界面初始化
     */
    public final void initEmptyView() {
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.view_list_empty_ll_tip);
        emptyMessageView = (TextView) rootView.findViewById(R.id.view_list_empty_tv_msg);
        emptyMessageView.setText("暂无数据");
        emptyButton = (Button) rootView.findViewById(R.id.view_list_empty_bt_event);
        emptyButton.setText("点击刷新");
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying from the empty screen goes through the same refresh path as a
                // pull-down, so the cursor is reset and all three requests run.
                refreshLayout.beginRefreshing();
            }
        });
    }

    /**
     * true shows refreshLayout and hides the empty view, false does the reverse; loadPosts passes
     * false only when the first page fails or comes back empty.
     */
    public void setEmptyLayoutGone(boolean isGone) {
        if (isGone) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SendPostEvent event) {
        // Events can arrive after the views are gone, so nothing is touched when isAlive is false.
        if (!isAlive) {
            return;
        }

        SendPostEvent.Type type = event.getType();
        if (type == SendPostEvent.Type.Create) {
            // 重新刷新列表
            refreshLayout.beginRefreshing();
        } else if (type == SendPostEvent.Type.Delete) {
            // Removes the row recorded in deletePosition only while that index is still within the
            // list.
            int size = posts.size();
            if (deletePosition >= 0 && deletePosition < size) {
                posts.remove(deletePosition);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PostDetailEvent event) {
        // The range check and the id match together keep a stale index from changing the wrong
        // post: if a refresh moved the rows, the event only applies when the id at clickedPosition
        // still equals event.postId.
        if (clickedPosition > -1 && clickedPosition < posts.size()) {
            PostEntity postEntity = posts.get(clickedPosition);
            String eventPostId = event.postId;
            String postId = postEntity.getId();
            if (eventPostId != null && eventPostId.equals(postId)) {
                if (event.deleted) {
                    posts.remove(clickedPosition);
                } else {
                    postEntity.setLiked(event.liked);
                    postEntity.setLike_count(event.likeCount);
                    postEntity.setVisit_count(event.visitCount);
                    postEntity.setComment_count(event.commentCount);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 从服务端加载轮播图
     */
    public final void loadBanner() {
        // Skips the request when isAlive is false, so the callback never resizes the banner of a
        // dead view.
        if (!isAlive) {
            return;
        }

        BannerUtils.getBanner("social", new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                // A null parse result, a status other than 100 or a network failure all collapse
                // the banner to height 0.
                BaseDataEntity dataEntity = ApiClient.parseData(activity, response);
                if (dataEntity != null) {
                    if (dataEntity.getStatus() == 100) {
                        String jsonData = dataEntity.getData();
                        showBanners(jsonData);
                    } else {
                        setBannerHeight(0);
                    }
                } else {
                    setBannerHeight(0);
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                setBannerHeight(0);
            }
        });
    }

    public final void showBanners(String jsonData) {
        List<BannerEntity> list = BannerUtils.parseBannerData(jsonData);
        ArrayList<String> datas = BannerUtils.parseBannerUrl(list);
        if (datas != null && datas.size() > 0) {
            banners = list;
            // Height scales the screen width by 652/1500, e.g. a 1080 px wide screen gives
            // (int)(1080 * 652 / 1500) = (int)469.44 = 469 px.
            int wh = DisplayUtils.getDisplaySize(activity).x;
            bannerHeight = (int) (wh * 652F / 1500F);
            setBannerHeight(bannerHeight);
            loopBanner.setViewUrls(datas);
        } else {
            setBannerHeight(0);
        }
    }

    //加载数据请求接口
    public final void loadPosts() {
        JSONObject requestData = new JSONObject();

        // The first page sends {"limit":10,"use_pid":1,"pid":""}; later pages send the last
        // received post id as pid.
        requestData.put("limit", PAGE_SIZE);
        requestData.put("use_pid", 1);
        requestData.put("pid", lastPid);

        ApiClient.postBBS("social", "GET", "sns/recommendposts", requestData, new ApiCallback() {

            @Override
            public void onFail(Call call, IOException e) {
                // loadPosts serves both the refresh and the load-more gesture, so both indicators
                // are ended whichever one started it.
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                showToast("网络错误");
                // 判断是否是刚开始
                if (TextUtils.isEmpty(lastPid)) {
                    setEmptyLayoutGone(false);
                }
            }

            @Override
            public void onSuccess(Call call, String response) {
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                BaseDataEntity jData = ApiClient.parseData(activity, response);
                if (jData == null) {
                    showToast("加载失败");
                    return;
                }
                int status = jData.getStatus();
                if (status == 100) {
                    // 成功
                    String jsonData = jData.getData();
                    List<PostEntity> postList = JsonUtils.parseArray(jsonData, PostEntity.class);
                    if (postList != null && postList.size() > 0) {
                        // The list is cleared only on a first page that actually returned posts,
                        // so cached or older posts stay visible when a refresh comes back empty.
                        if (TextUtils.isEmpty(lastPid)) {
                            posts.clear();
                        }
                        // The id of the last post in the page becomes the next cursor, e.g. a page
                        // ending with post id "p10" makes the next load-more send pid "p10".
                        PostEntity lastPost = postList.get(postList.size() - 1);
                        if (lastPost != null) {
                            lastPid = lastPost.getId();
                        }
                        posts.addAll(postList);
                        // The whole accumulated list is cached, so after three full pages the
                        // cache holds 30 posts, all shown on the next start.
                        cacheKeeper.put("recommendPostList", posts);
                        adapter.notifyDataSetChanged();
                        setEmptyLayoutGone(true);
                    } else {
                        if (TextUtils.isEmpty(lastPid)) {
                            setEmptyLayoutGone(false);
                        } else {
                            showToast("没有更多了");
                        }
                    }
                } else if (status == 301) {
                    // Status 301 is handled the same as an empty page: the empty screen for a
                    // first page, "没有更多了" for a later one.
                    if (TextUtils.isEmpty(lastPid)) {
                        setEmptyLayoutGone(false);
                    } else {
                        showToast("没有更多了");
                    }
                } else if (status == 203) {
                    // token失效 或者需要登陆
                    AppLog.w("token 已过期");
                } else {
                    // 获取失败
                    showToast("加载失败");
                }
            }
        });
    }

    public final void sendLikeAction(String postId, String action) {
        // The action forms the last URL segment, e.g. post id "abc" with "like" gives
        // "sns/common/post/abc/like"; only status 303 produces feedback.
        ApiClient.postBBS("social", "PUT", "sns/common/post/" + postId + "/" + action, null, new ApiCallback() {

            @Override
            public void onFail(Call call, IOException e) {
            }

            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity jData = ApiClient.parseData(activity, response);
                if (jData == null) {
                    return;
                }
                if (jData.getStatus() == 303) {
                    showToast("您的账号已被封禁,暂时无法喜欢");
                }
            }
        });
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Clearing the cursor first makes the loadPosts call below fetch and replace the first
        // page.
        lastPid = "";
        //判断是否有签到事件
        checkSignIn();
        loadPosts();
        loadBanner();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning true keeps the load-more state until loadPosts' callbacks call endLoadingMore.
        loadPosts();
        return true;
    }

    public final void deletePost(String postId) {

        // The progress dialog opened here is closed in both callbacks before anything else runs.
        ApiClient.showDialog(activity);

        ApiClient.postBBS("social", "DELETE", "sns/posts/" + postId, null, new ApiCallback() {

            @Override
            public void onFail(Call call, IOException e) {
                ApiClient.cancelDialog();
            }

            @Override
            public void onSuccess(Call call, String response) {
                ApiClient.cancelDialog();
                BaseDataEntity jData = ApiClient.parseData(activity, response);
                if (jData == null) {
                    showToast("删除失败");
                    return;
                }
                int status = jData.getStatus();
                if (status == 100) {
                    String jsonData = jData.getData();
                    AwardEntity award = JsonUtils.parseObject(jsonData, AwardBean.class);
                    if (award != null) {
                        int exp = award.getExp();
                        int coin = award.getCoin();
                        // Only a negative total is shown; e.g. exp -5 and coin -2 sum to -7, and
                        // string concatenation keeps the signs, giving "-5经验" and "-2花币".
                        if (exp + coin < 0) {
                            // 弹出Toast
                            ExpCoinToast.showExpCoinToast(activity, exp + "经验", coin + "花币");
                        }
                    }
                    // The row is removed by the index saved at confirm time, not by looking up
                    // postId.
                    posts.remove(deletePosition);
                    adapter.notifyDataSetChanged();

                    // Deleting the last remaining post switches to the empty screen.
                    if (posts.size() == 0) {
                        setEmptyLayoutGone(false);
                    }
                } else if (status == 301) {
                    // 重新加载最新的帖子并提示用户
                    refreshLayout.beginRefreshing();
                    showToast("帖子已删除");
                } else {
                    // 删除失败
                    showToast("删除失败");
                }
            }
        });
    }

    public final void setBannerHeight(int height) {
        // A height of 0 collapses the banner so the header keeps only the activity image.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        loopBanner.setLayoutParams(layoutParams);
    }

    /**
     * 打开图片页面
     *
     * @param photoIndex 图片所在list中的索引位置
     * @param urlList    图片URL列表
     */
    public final void openPhotoPager(int photoIndex, List<String> urlList, int wh) {
        // 打开图片PhotoPager
        Intent intent = new Intent(activity, PhotoPagerActivity.class);
        // urlList must be an ArrayList at runtime for this cast; a null list passes through as a
        // null extra.
        ArrayList<String> list = (ArrayList<String>) urlList;
        intent.putStringArrayListExtra("photoUrlList", list);
        intent.putExtra("photoIndex", photoIndex);
        intent.putExtra("photoAbsWH", wh);
        activity.startActivity(intent);
        // Passing 0 for both animations opens the photo pager without a transition animation.
        activity.overridePendingTransition(0, 0);
    }

    public final void checkSignIn() {
        ApiClient.postBBS("user", "GET", "user/attendance", null, new ApiCallback() {

            @Override
            public void onFail(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, String response) {
                // Unlike the other callbacks, the raw response is parsed with JsonUtils instead of
                // ApiClient.parseData.
                BaseDataEntity baseData = JsonUtils.parseObject(response, BaseDataEntity.class);
                if (baseData == null) {
                    return;
                }

                if (baseData.getStatus() == 100) {
                    String data = baseData.getData();
                    AttendanceEntity attendanceEntity = JsonUtils.parseObject(data, AttendanceEntity.class);
                    if (attendanceEntity == null) {
                        return;
                    }
                    // Posts SignInEvent(true) when the user has not signed in yet and
                    // SignInEvent(false) when they have; a null entity or a status other than 100
                    // posts nothing.
                    if (!attendanceEntity.getIsSign()) {
                        EventBus.getDefault().post(new SignInEvent(true));
                    } else {
                        EventBus.getDefault().post(new SignInEvent(false));
                    }
                }
            }
        });
    }

    /**
     * Reports a "share" action to the jeton/daily endpoint and, on status 100, shows any reward
     * granted.
     */
    public final void shareTaskReward() {
        JSONObject reqBody = new JSONObject();
        reqBody.put("action", "share");
        ApiClient.postBBS("jeton", "POST", "jeton/daily", reqBody, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity dataEntity = ApiClient.parseData(activity, response);

                if (dataEntity == null) {
                    return;
                }
                if (dataEntity.getStatus() == 100) {
                    String data = dataEntity.getData();
                    AwardEntity awardEntity = JsonUtils.parseObject(data, AwardBean.class);
                    if (awardEntity != null) {
                        int exp = awardEntity.getExp();
                        int coin = awardEntity.getCoin();
                        // Only a positive total is shown, with explicit plus signs; e.g. exp 5 and
                        // coin 2 give "+5经验" and "+2花币".
                        if (exp + coin > 0) {
                            // 弹出Toast
                            ExpCoinToast.showExpCoinToast(activity, "+" + exp + "经验", "+" + coin + "花币");
                        }
                    }
                }
            }

            @Override
            public void onFail(Call call, IOException e) {

            }
        });
    }
}
