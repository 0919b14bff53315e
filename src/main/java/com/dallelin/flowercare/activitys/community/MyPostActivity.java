/*
 * Lists the user's own posts with pull-to-refresh and load-more, seeded from a local cache.
 * initData first shows rows cached in a DataKeeper under userId + "userPostEntityList", wires
 * PostAdapter's click listeners and starts a refresh. BGARefreshLayout then calls back into
 * loadPosts, which pages through "sns/my/posts" and writes postList back to the cache. Like and
 * delete taps become server calls, and opening a row records its index so that a later
 * PostDetailEvent can patch or remove it. A SendPostEvent reloads from page 1. postList is the
 * list the adapter shows, so each change to it is followed by notifyDataSetChanged.
 */
package com.dallelin.flowercare.activitys.community;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.PhotoPagerActivity;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.entity.AwardEntity;
import com.dallelin.flowercare.entity.community.AwardBean;
import com.dallelin.flowercare.entity.community.PostEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.PostDetailEvent;
import com.dallelin.flowercare.eventbus.SendPostEvent;
import com.dallelin.flowercare.view.ExpCoinToast;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.litesuits.common.data.DataKeeper;

import com.dallelin.flowercare.adapter.community.PostAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.api.ApiCallback;

import com.dallelin.hhcc_common.base.utils.JsonUtils;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.listener.OnDeleteClickListener;
import com.dallelin.flowercare.listener.OnPhotoItemClickListener;
import com.dallelin.flowercare.listener.OnPraiseClickListener;
import com.dallelin.flowercare.listener.OnShareClickListener;
import com.dallelin.flowercare.listener.OnUserPhotoClickListener;

import com.dallelin.flowercare.utils.CacheUtil;
import com.dallelin.flowercare.utils.ResourceUtils;

import com.dallelin.flowercare.view.refresh.RefreshViewHolder;

import com.dallelin.flowercare.utils.permission.PermissionUtils;

import com.dallelin.flowercare.listener.OnItemClickListener;

public class MyPostActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {

    /**
     * Matched in onRequestPermissionsResult to recognise the storage request made by the share
     * button.
     */
    public static final int REQUEST_CODE_WRITE_STORAGE = 12;
    /**
     * Sent as "limit" in each page request.
     */
    public static final int PAGE_SIZE = 10;
    public RecyclerView recyclerView;
    public BGARefreshLayout refreshLayout;
    public LinearLayout emptyLayout;
    public TextView emptyTextView;
    public Button emptyButton;
    public List<PostEntity> postList;
    public PostAdapter adapter;
    public DataKeeper dataKeeper;
    /**
     * Read from the "userId" intent extra; it only builds the cache key, and the request itself
     * sends no user id.
     */
    public String userId = "";
    /**
     * Next page to request. It is reset to 1 on refresh and raised only after a non-empty page;
     * for example, a refresh that returns 10 rows leaves it at 2, so the next load-more sends
     * count 2.
     */
    public int page = 1;
    /**
     * The row confirmed for deletion. deletePost's success callback removes this index while it
     * still holds the deleted post.
     */
    public int selectedPosition = 0;
    /**
     * Row last opened in PostDetailActivity; -1 means none. The PostDetailEvent handler uses it to
     * find the row to update.
     */
    public int clickedPosition = -1;
    public TextView titleTextView;
    public boolean sharing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_post);

    }

    @Override
    public void initTitle() {
        // The title text and back arrow are set here; the back arrow closes the screen.
        View titleBar = findViewById(R.id.title_bar);
        setupTitleBar(titleBar);
        titleTextView = (TextView) findViewById(R.id.title_bar_title);
        titleTextView.setText(ResourceUtils.getString(R.string.activity_mypost_page_title));
        findViewById(R.id.title_bar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        recyclerView = (RecyclerView) findViewById(R.id.lv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        refreshLayout = (BGARefreshLayout) findViewById(R.id.bga_refersh);
        // The delegate is this activity, so a pull lands in onBGARefreshLayoutBeginRefreshing and
        // a load-more lands in onBGARefreshLayoutBeginLoadingMore.
        refreshLayout.setDelegate(this);
        refreshLayout.setRefreshViewHolder((new RefreshViewHolder(activity,true)));

        // emptyLayout must exist before initData, because initData and setEmptyLayoutGone use it.
        initEmptyView();
    }

    @Override
    public void initData() {
        // This needs initView to have run, since recyclerView, refreshLayout and emptyLayout are
        // used below.
        dataKeeper = CacheUtil.getDataKeeper(MyApplication.getAppContext(), "cache");
        userId = getIntent().getStringExtra("userId");
        postList = new ArrayList<>();
        // Cached rows are shown straight away, before the network answers; a missing or empty
        // cache keeps the empty view.
        List<PostEntity> tempList = (List) dataKeeper.get(userId + "userPostEntityList");
        if (tempList != null && !tempList.isEmpty()) {
            postList.addAll(tempList);
            setEmptyLayoutGone(true);
        }
        // The adapter and its listeners are created only once, but the list is still redrawn and a
        // refresh started on every call.
        if (adapter == null) {
            adapter = new PostAdapter(activity, postList, 0);
            adapter.setOnUserPhotoClickedListener(new OnUserPhotoClickListener() {
                @Override
                public void onUserPhotoClicked(int position) {

                }
            });
            adapter.setOnShareBtnClickedListener(new OnShareClickListener() {
                @Override
                public void OnShareBtnClicked(int position) {
                    PostEntity entity = postList.get(position);
                    if (entity == null) {
                        return;
                    }
                    String imgUrl = null;
                    // The first image, if any, is taken for the share; a post without pictures
                    // leaves imgUrl null.
                    List<String> pictureList = entity.getImg_urls();
                    if (pictureList != null && pictureList.size() > 0) {
                        imgUrl = pictureList.get(0);
                    }
                    String postId = entity.getId();
                    sharing = false;
                    // 判断是否有存储权限
                    boolean hasPermission = PermissionUtils
                            .checkSelfPermission(
                                    activity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Only the storage permission is checked here. When it is missing, the system
                    // prompt is shown and the answer arrives in onRequestPermissionsResult with
                    // REQUEST_CODE_WRITE_STORAGE.
                    if (hasPermission) {
                        sharing = false;
                    } else {
                        ActivityCompat.requestPermissions(
                                activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_CODE_WRITE_STORAGE);
                    }
                }
            });
            adapter.setOnPhotoItemClickedListener(new OnPhotoItemClickListener() {
                @Override
                public void onPhotoItemClicked(int itemIndex, int photoIndex, int photoWH) {
                    PostEntity entity = postList.get(itemIndex);
                    if (entity != null) {
                        // The post's whole image list goes to the preview, together with the
                        // tapped index and the size value the adapter reports.
                        openPhotoPreview(photoIndex, entity.getImg_urls(), photoWH);
                    }
                }
            });
            adapter.setOnPraiseClickedListener(new OnPraiseClickListener() {
                @Override
                public void onPraiseClicked(int position) {
                    PostEntity entity = postList.get(position);
                    if (entity == null) {
                        return;
                    }
                    // The action word becomes the last path segment in likePost: a liked post
                    // sends "dislike", an unliked one sends "like".
                    if (entity.getLiked()) {
                        likePost(entity.getId(), "dislike");
                    } else {
                        likePost(entity.getId(), "like");
                    }
                }
            });
            adapter.setOnDeleteBtnClickedListener(new OnDeleteClickListener() {
                @Override
                public void onDeleteBtnClicked(View view, final int position) {
                    // The post tapped is kept, so a list reloaded before the confirm cannot put
                    // another post, or none, under the position.
                    final PostEntity postEntity = postList.get(position);
                    // Only the positive button deletes; cancelling leaves the list and
                    // selectedPosition unchanged.
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                            .content("是否删除帖子")
                            .negativeText(R.string.button_cancel)
                            .positiveText(R.string.button_confirm)
                            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull DialogAction which) {
                                    selectedPosition = position;
                                    if (postEntity != null) {
                                        String postId = postEntity.getId();
                                        deletePost(postId);
                                    }
                                }
                            }).show();
                }
            });
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    PostEntity entity = postList.get(position);
                    if (entity != null) {
                        // The position is kept so the PostDetailEvent sent back from the detail
                        // screen can find this row.
                        clickedPosition = position;
                        Intent intent = new Intent(activity, PostDetailActivity.class);
                        intent.putExtra("postId", entity.getId());
                        startActivity(intent);
                    }
                }

                @Override
                public boolean onItemLongClick(View view, int position) {
                    // Returning false leaves long presses unconsumed.
                    return false;
                }
            });
            recyclerView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
        // beginRefreshing shows the header and calls back onBGARefreshLayoutBeginRefreshing, which
        // loads page 1.
        refreshLayout.beginRefreshing();
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Resetting to 1 makes loadPosts replace the list rather than append to it.
        page = 1;
        loadPosts(userId);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        loadPosts(userId);
        // Returning true tells BGARefreshLayout a load is running; loadPosts ends it with
        // endLoadingMore in both of its callbacks.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SendPostEvent event) {
        // A newly sent post is picked up by reloading from page 1.
        refreshLayout.beginRefreshing();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored. On a refusal, a dialog explains that sharing images
        // needs the storage permission and points to the settings.
        if (requestCode == REQUEST_CODE_WRITE_STORAGE) {
            // 判断返回参数，是否所有授权申请都通过
            if (!PermissionUtils.checkPermissionsResult(grantResults)) {
                // 提示信息
                PermissionUtils.showPermissionDialog(
                        activity,
                        "分享图片需要[读写手机存储]权限\n请点击\"设置\"-\"权限管理\"-开启[读写手机存储]权限。"
                );
            }
        }
    }


    /**
     * true shows the list and hides the empty view, false does the opposite, so exactly one of the
     * two is visible.
     */
    public void setEmptyLayoutGone(boolean status) {
        if (status) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 接收帖子详情事件或点赞数刷新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PostDetailEvent event) {
        // The range check and the id comparison together make sure the row still holds the opened
        // post, even if a reload changed the list meanwhile.
        if (clickedPosition > -1 && clickedPosition < postList.size()) {
            PostEntity postEntity = postList.get(clickedPosition);
            if (event.postId != null && event.postId.equals(postEntity.getId())) {
                // A post deleted in the detail screen is dropped here; otherwise its like state
                // and its like, visit and comment counts are copied from the event.
                if (event.deleted) {
                    postList.remove(clickedPosition);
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
     * 删除帖子
     */
    public final void deletePost(String postId) {
        // A progress dialog covers the request and is cancelled in both callbacks.
        ApiClient.showDialog(activity);
        ApiClient.postBBS("social", "DELETE", "sns/posts/" + postId, null, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                ApiClient.cancelDialog();
            }

            @Override
            public void onSuccess(Call call, String response) {
                ApiClient.cancelDialog();
                BaseDataEntity baseDataEntity = ApiClient.parseData(activity, response);

                // An unparsable response ends the call with nothing changed.
                if (baseDataEntity == null)
                    return;
                int status = baseDataEntity.getStatus();
                // Status 100 means deleted, 301 is treated as already gone and triggers a reload,
                // and any other status only shows a failure toast.
                if (status == 100) {
                    AwardEntity awardEntity = JsonUtils.parseObject(baseDataEntity.getData(), AwardBean.class);
                    if (awardEntity != null && awardEntity.getCoin() + awardEntity.getExp() < 0) {
                        ExpCoinToast.showExpCoinToast(activity, (awardEntity.getExp()) + "经验", (awardEntity.getCoin()) + "花币");
                    }
                    // The row goes while it still holds this post; when a reload has changed the
                    // list since the confirm, the list is loaded again instead.
                    if (selectedPosition < postList.size() && postId.equals(postList.get(selectedPosition).getId())) {
                        postList.remove(selectedPosition);
                    } else {
                        refreshLayout.beginRefreshing();
                    }
                    adapter.notifyDataSetChanged();
                    // Removing the last row switches to the empty view.
                    if (postList.size() == 0) {
                        setEmptyLayoutGone(false);
                    }
                } else if (status == 301) {
                    refreshLayout.beginRefreshing();
                    showToast("帖子已被删除");
                } else {
                    showToast("删除失败");
                }
            }
        });
    }

    public final void loadPosts(final String uId) {
        // The page number travels as "count"; for example, a second load-more after a refresh
        // sends limit 10 and count 3. uId is used only for the cache key.
        JSONObject params = new JSONObject();
        params.put("limit", PAGE_SIZE);
        params.put("count", page);
        ApiClient.postBBS("social", "GET", "sns/my/posts", params, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                // Both end calls run on every outcome, because the same callback serves both
                // pull-to-refresh and load-more.
                refreshLayout.endLoadingMore();
                refreshLayout.endRefreshing();
                showToast("网络请求错误");
            }

            @Override
            public void onSuccess(Call call, String response) {
                refreshLayout.endLoadingMore();
                refreshLayout.endRefreshing();
                BaseDataEntity baseDataEntity = ApiClient.parseData(activity, response);
                if (baseDataEntity == null) {
                    showToast("网络请求错误");
                    return;
                }
                int status = baseDataEntity.getStatus();
                if (status == 100) {
                    List<PostEntity> pagePostEntityList = JsonUtils.parseArray(baseDataEntity.getData(), PostEntity.class);

                    if (pagePostEntityList != null && pagePostEntityList.size() > 0) {
                        // The list is cleared only when page 1 brings rows, so an empty or failed
                        // refresh leaves the cached rows in postList.
                        if (page == 1) {
                            postList.clear();
                        }
                        // An empty page leaves page unchanged, so the next load-more asks for the
                        // same page again.
                        page++;
                        postList.addAll(pagePostEntityList);
                        // The whole list is cached after each page, so the next initData shows
                        // every page loaded so far.
                        dataKeeper.put(uId + "userPostEntityList", postList);
                        adapter.notifyDataSetChanged();
                        setEmptyLayoutGone(true);
                    } else if (page == 1) {
                        setEmptyLayoutGone(false);
                    } else {
                        showToast("没有更多了");
                    }
                } else if (status == 301) {
                    // Status 301 is handled like an empty result.
                    if (page == 1) {
                        setEmptyLayoutGone(false);
                    } else {
                        showToast("没有更多了");
                    }
                } else {
                    // Any other status shows the empty view on page 1, and a network-error toast
                    // on later pages.
                    if (page == 1) {
                        setEmptyLayoutGone(false);
                    } else {
                        showToast("网络请求错误");
                    }
                }
            }
        });
    }

    public final void likePost(String postId, String action) {
        // A PUT on sns/common/post/{id}/{action}. Failures are ignored, and the only status acted
        // on is 303, which reports a banned account; postList is not changed here.
        ApiClient.postBBS("social", "PUT", "sns/common/post/" + postId + "/" + action, null, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {

            }

            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity baseDataEntity = ApiClient.parseData(activity, response);
                if (baseDataEntity == null)
                    return;
                int status = baseDataEntity.getStatus();
                if (status == 303) {
                    showToast("您的账号已被封禁,暂时无法喜欢");
                }
            }
        });
    }

    /**
     * The screen starts with the empty view showing; cached rows (initData) or loaded rows switch
     * to the list. The button restarts the refresh.
     */
    public final void initEmptyView() {
        emptyLayout = (LinearLayout) findViewById(R.id.view_list_empty_ll_tip);
        emptyTextView = (TextView) findViewById(R.id.view_list_empty_tv_msg);
        emptyTextView.setText("暂无数据");
        emptyButton = (Button) findViewById(R.id.view_list_empty_bt_event);
        emptyButton.setText("点击刷新");
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.beginRefreshing();
            }
        });
        setEmptyLayoutGone(false);
    }

    public final void openPhotoPreview(int currentIndex, List<String> list, int wh) {
        Intent intent = new Intent(activity, PhotoPagerActivity.class);
        // The cast needs the list to be an ArrayList at runtime, otherwise it throws
        // ClassCastException; a null list passes through unchanged.
        ArrayList<String> pathList = (ArrayList) list;
        intent.putStringArrayListExtra("photoUrlList", pathList);
        intent.putExtra("photoAbsWH", wh);
        intent.putExtra("photoIndex", currentIndex);
        activity.startActivity(intent);
        // Passing zero for both animations suppresses the transition into the preview.
        overridePendingTransition(0, 0);
    }

    /**
     * Reports a share to jeton/daily. On status 100, an award with a positive coin-plus-exp sum is
     * shown with plus signs; for example, exp 5 and coin 2 show "+5经验" and "+2花币".
     */
    public final void shareDaily() {
        JSONObject object = new JSONObject();
        object.put("action", "share");
        ApiClient.postBBS("jeton", "POST", "jeton/daily", object, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
            }

            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity baseDataEntity = ApiClient.parseData(activity, response);
                if (baseDataEntity == null)
                    return;
                int status = baseDataEntity.getStatus();
                if (status == 100) {
                    AwardEntity awardEntity = JsonUtils.parseObject(baseDataEntity.getData(), AwardBean.class);
                    if (awardEntity.getCoin() + awardEntity.getExp() > 0) {
                        ExpCoinToast.showExpCoinToast(activity, "+" + awardEntity.getExp() + "经验", "+" + awardEntity.getCoin() + "花币");
                    }
                }
            }
        });
    }
}
