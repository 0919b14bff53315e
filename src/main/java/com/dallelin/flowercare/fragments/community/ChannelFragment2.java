/*
 * Shows a row of community channel tabs loaded from the server above a pull-to-refresh list of the
 * selected channel's posts, paged by the id of the last post received. initData builds the adapter
 * and its click handlers and then calls loadChannels, which adds one tab per channel and makes the
 * first channel current. Selecting a tab sets channelId and starts a refresh, and the refresh
 * delegate clears lastPostId and calls loadPosts. The network callbacks, the adapter listeners and
 * the EventBus handlers all share postList, lastPostId, pendingPosition and selectedPosition. A
 * view at the right edge of the tab strip is hidden or shown depending on where the last tab sits
 * relative to visibleLimitX.
 */
package com.dallelin.flowercare.fragments.community;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.dallelin.flowercare.entity.AwardEntity;
import com.dallelin.flowercare.entity.community.AwardBean;
import com.dallelin.flowercare.entity.community.ChannelNameEntity;
import com.dallelin.flowercare.entity.community.PostEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.PostDetailEvent;
import com.dallelin.flowercare.eventbus.SendPostEvent;
import com.dallelin.flowercare.view.OverScrollTabLayout;
import com.dallelin.flowercare.view.ExpCoinToast;
import com.dallelin.hhcc_common.base.BaseFragment;

import com.dallelin.flowercare.adapter.community.PostAdapter;

import com.dallelin.flowercare.api.ApiClient;

import org.greenrobot.eventbus.EventBus;

import com.dallelin.flowercare.eventbus.RefreshFinishedEvent;

import com.dallelin.flowercare.api.ApiCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.listener.OnItemClickListener;

import okhttp3.Call;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.dallelin.flowercare.utils.permission.PermissionUtils;

import com.dallelin.flowercare.listener.OnDeleteClickListener;
import com.dallelin.flowercare.listener.OnPhotoItemClickListener;
import com.dallelin.flowercare.listener.OnPraiseClickListener;
import com.dallelin.flowercare.listener.OnShareClickListener;
import com.dallelin.flowercare.listener.OnUserPhotoClickListener;

import com.dallelin.flowercare.view.refresh.RefreshViewHolder;

import com.dallelin.hhcc_common.base.utils.DisplayUtils;
import com.dallelin.hhcc_common.base.utils.JsonUtils;

/**
 * One community channel page: a tab for each channel loaded from the server above a paged,
 * pull-to-refresh list of that channel's posts. Post loading and the event handlers only act while
 * the page's view exists.
 */
public class ChannelFragment2 extends BaseFragment implements BGARefreshLayout.BGARefreshLayoutDelegate {
    /**
     * Request code passed to requestPermissions for storage access and matched again in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CODE = 12;

    /**
     * Optional filter that loadPosts adds to the request only when it is not empty.
     */
    public String tag = "";

    /**
     * Paging cursor for loadPosts. An empty value means the first page: the list is cleared before
     * the new posts are added, and an empty result shows the empty layout instead of the
     * end-of-list toast. Each non-empty page sets it to the id of that page's last post.
     */
    public String lastPostId = "";
    /**
     * Sent as the request's limit, so each page asks for at most ten posts.
     */
    public static final int PAGE_SIZE = 10;
    /**
     * Comes from the arguments and is later replaced by the selected channel's pseudo flag. While
     * it is true, avatar clicks do not open the user page.
     */
    public boolean anonymousMode = false;
    public boolean shareRequested;

    public BGARefreshLayout refreshLayout;
    public RecyclerView recyclerView;
    /**
     * Created in initData and handed to PostAdapter. The listeners look up posts here by the
     * adapter position they receive.
     */
    public List<PostEntity> postList;
    public PostAdapter adapter;
    /**
     * Position of the post whose delete was confirmed in the dialog. The success branch of
     * deletePost and the Delete event both remove this index.
     */
    public int pendingPosition = 0;
    /**
     * Position of the post last opened in the detail screen, or -1 if none has been opened. The
     * PostDetailEvent handler uses it to update that row.
     */
    public int selectedPosition = -1;
    public LinearLayout emptyLayout;
    public TextView emptyMsgText;
    public Button emptyButton;
    public String channelId;
    public int channelType;

    /**
     * Window x coordinate past which the last tab counts as covered by the right view; it equals
     * the display width minus rightViewWidth.
     */
    public float visibleLimitX;
    public int rightViewWidth;
    public List<ChannelNameEntity> channelList;

    public OverScrollTabLayout tabLayout;
    public View rightView;

    /**
     * Message 1 carries a global layout listener in obj and removes it from tabLayout's observer.
     * Returning false lets the Handler's own handleMessage run afterwards as well.
     */
    public Handler handler =new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case 1:
                    tabLayout.getViewTreeObserver().removeOnGlobalLayoutListener(((ViewTreeObserver.OnGlobalLayoutListener)msg.obj));
                    break;
            }
            return false;
        }
    });

    /**
     * A fragment needs a public no-argument constructor so the system can recreate it; arguments
     * go through newInstance instead.
     */
    public ChannelFragment2() {

    }

    /**
     * 创建板块页面
     *
     * @param channelId 板块id
     * @param channelType 板块type
     * @param anonymousMode 匿名模式
     *
     * @return fragment
     */
    public static ChannelFragment2 newInstance(String channelId, int channelType, boolean anonymousMode) {
        ChannelFragment2 fragment = new ChannelFragment2();
        Bundle args = new Bundle();
        // The keys "id", "type" and "anonymous" are read back in onCreateView and must match
        // exactly.
        args.putString("id", channelId);
        args.putInt("type", channelType);
        args.putBoolean("anonymous", anonymousMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void initOthers() {
    }

    @Override
    public void setListeners() {

        // Tabs are added in the same order as channelList, so a tab's position indexes its
        // channel. The size check skips positions that have no entry. A channel with an empty id
        // leaves the list as it is; otherwise beginRefreshing reaches the refresh delegate, which
        // loads posts for the new channelId.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab != null){
                    if(tab.getPosition() < channelList.size()){
                        ChannelNameEntity entity = channelList.get(tab.getPosition());
                        if(entity != null){
                            channelId = entity.getId();
                            anonymousMode = entity.getPseudo();

                            if(!TextUtils.isEmpty(channelId)){
                                refreshLayout.beginRefreshing();
                            }
                        }
                    }

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the tab that is already selected scrolls the post list back to its top.
                recyclerView.scrollToPosition(0);
            }
        });


        // rightView's width is still 0 before its first layout. This listener reads the width once
        // after layout and then removes itself, so it only runs once.
        rightView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                    rightViewWidth = rightView.getWidth();
                    visibleLimitX = DisplayUtils.getDisplaySize(activity).x - rightViewWidth;
                    rightView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Example: a display 1080 px wide and a right view 120 px wide give a limit of 960. It is
        // worked out again once the right view's width is known.
        visibleLimitX = DisplayUtils.getDisplaySize(activity).x - rightViewWidth;
        // Hides the right view while the tab strip reports an over-scroll and shows it again
        // otherwise.
        tabLayout.setOnOverScrolledListener(new OverScrollTabLayout.OnOverScrolledListener() {
            @Override
            public void overScrolled(boolean overScrolled) {
                if(overScrolled){
                    rightView.setVisibility(View.GONE);
                }else {
                    rightView.setVisibility(View.VISIBLE);
                }
            }
        });
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a scroll as far right as the tab strip's width, which brings the
                // end of the strip into view.
                tabLayout.scrollTo(tabLayout.getChildAt(0).getWidth(), tabLayout.getScrollY());
            }
        });
    }

    @Override
    public void bindViews() {
        // initEmptyView ends with setEmptyLayoutGone, which uses refreshLayout, so
        // initRefreshLayout in onCreateView must already have run before this method.
        recyclerView = (RecyclerView) contentView.findViewById(R.id.lv_list);
        tabLayout = (OverScrollTabLayout) contentView.findViewById(R.id.comm_channel_tablayout);
        rightView = contentView.findViewById(R.id.comm_channel_img_right);
        initEmptyView();
    }

    /**
     * Guards against loading channels twice. It is set before the request and stays true after
     * success when tabLayout has tabs, so later calls do not append the tabs again. Failures
     * and empty results clear it.
     */
    public boolean loading = false;
    /**
     * Fetches the channel list and adds one tab per channel, in the order received. The progress
     * dialog is dismissed in both the success and the failure callback.
     */
    public final void loadChannels() {
        if(loading){
            return;
        }
        loading = true;
        ApiClient.showDialog(activity);
        ApiClient.postBBS("social", "GET", "sns/channel/blist", new JSONObject(), new ApiCallback() {

            @Override
            public void onSuccess(Call call, String response) {
                ApiClient.cancelDialog();
                BaseDataEntity data = ApiClient.parseData(activity, response);
                if (data == null) {
                    showToast("板块信息获取失败");
                    loading = false;
                    return;
                }
                if (data.getStatus() == 100) {

                    // Status 100 is the only status treated as success. The first channel's id
                    // becomes channelId, so posts start with that channel.
                    channelList = JsonUtils.parseArray(data.getData(), ChannelNameEntity.class);
                    if(channelList != null && channelList.size()>0){
                        channelId = channelList.get(0).getId();
                        for (ChannelNameEntity channelNameEntity:channelList) {
                            tabLayout.addTab(tabLayout.newTab().setText(channelNameEntity.getName()));
                        }
                        // Runs after the new tabs are laid out and checks whether the last tab is
                        // covered. Because global layout can fire repeatedly, removal is put off
                        // by a second through the handler, and checks during that second still
                        // run. Passing this as msg.obj lets the handler remove this exact
                        // listener.
                        tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                updateRightViewVisibility();
                                // remove this listener a second later through the handler
                                Message msg = handler.obtainMessage();
                                msg.what = 1;
                                msg.obj = this;
                                handler.sendMessageDelayed(msg, 1000);
                            }
                        });
                    }
                }
                // Tabs from an earlier load also count here, so a failed parse status with
                // existing tabs still leaves loading true.
                if(tabLayout.getTabCount() > 0){
                    loading = true;
                }else {
                    loading = false;
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                loading = false;
                ApiClient.cancelDialog();
            }
        });
    }

    /**
     * Requests the next page of the current channel's posts, starting after lastPostId and sorted
     * by last reply.
     */
    public final void loadPosts() {
        // Nothing is requested until the channels have loaded, nor while the fragment has no view.
        if (!isAlive || channelList == null) {
            return;
        }

        JSONObject params = new JSONObject();
        params.put("limit", PAGE_SIZE);
        params.put("use_pid", 1);
        params.put("pid", lastPostId);
        if (!TextUtils.isEmpty(tag)) {
            params.put("tag", tag);
        }
        params.put("sort_by", "last_reply");

        ApiClient.postBBS("social", "GET", "sns/channel/" + this.channelId + "/posts", params, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                // Both the refresh and the load-more state are ended whichever one started the
                // request. The event tells other subscribers that loading finished.
                refreshLayout.endLoadingMore();
                refreshLayout.endRefreshing();
                EventBus.getDefault().post(new RefreshFinishedEvent());
                BaseDataEntity data = ApiClient.parseData(activity, response);
                if (data != null && data.getStatus() == 100) {
                    List<PostEntity> dataList = JsonUtils.parseArray(data.getData(), PostEntity.class);
                    if (dataList != null && dataList.size() > 0) {
                        // The old list is cleared only once a non-empty first page has arrived, so
                        // a failed refresh keeps the posts already shown.
                        if (TextUtils.isEmpty(lastPostId)) {
                            postList.clear();
                            recyclerView.scrollToPosition(0);
                        }

                        // Example: a page whose last post has id "p10" makes the next load-more
                        // request send pid "p10".
                        PostEntity lastPost = dataList.get(dataList.size() - 1);
                        if (lastPost != null) {
                            lastPostId = lastPost.getId();
                        }

                        adapter.addAll(dataList);
                        setEmptyLayoutGone(true);
                        return;
                    }
                }

                // Reached after a parse failure, a status other than 100, or an empty page. On the
                // first page it shows the empty layout; on a later page it only reports that there
                // are no more posts.
                if (TextUtils.isEmpty(lastPostId)) {
                    setEmptyLayoutGone(false);
                } else {
                    showToast("没有更多了");
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                // A failure ends the loading state and shows a toast but keeps lastPostId, so the
                // next load-more retries the same page.
                refreshLayout.endLoadingMore();
                refreshLayout.endRefreshing();
                EventBus.getDefault().post(new RefreshFinishedEvent());
                showToast("加载失败");
            }
        });
    }

    /**
     * Sets up the placeholder shown when a channel has no posts. Its button clears the paging
     * cursor and asks for the channel list again.
     */
    public final void initEmptyView() {

        emptyLayout = (LinearLayout) contentView.findViewById(R.id.view_list_empty_ll_tip);
        emptyMsgText = (TextView) contentView.findViewById(R.id.view_list_empty_tv_msg);
        emptyMsgText.setText("暂无数据");
        emptyButton = (Button) contentView.findViewById(R.id.view_list_empty_bt_event);
        emptyButton.setText("点击刷新");
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastPostId = "";
                loadChannels();
            }
        });

        // The placeholder is visible at first and stays so until a first page with posts arrives.
        setEmptyLayoutGone(false);
    }

    /**
     * 初始化
     */
    @Override
    public void initData() {

        // Sets up the adapter and every row callback, then loads the channels last so that the
        // adapter exists before any post can arrive.
        postList = new ArrayList<>();
        adapter = new PostAdapter(activity, (ArrayList<PostEntity>) postList, 0);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                PostEntity postEntity = postList.get(position);
                if (postEntity != null) {
                    // Recorded so the PostDetailEvent sent back from the detail screen can update
                    // this row.
                    selectedPosition = position;
                    Intent intent = new Intent(activity, PostDetailActivity.class);

                    intent.putExtra("postId", postEntity.getId());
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
            public void onPhotoItemClicked(int postPosition, int photoPosition, int photoAbsWH) {
                PostEntity postEntity = postList.get(postPosition);
                if (postEntity != null) {
                    openPhotoPager(photoPosition, postEntity.getImg_urls(), photoAbsWH);
                }
            }
        });

        adapter.setOnPraiseClickedListener(new OnPraiseClickListener() {
            @Override
            public void onPraiseClicked(int position) {
                PostEntity postEntity = postList.get(position);
                if (postEntity != null) {
                    // A post that is already liked sends the "dislike" action, and any other post
                    // sends "like".
                    if (postEntity.getLiked()) {
                        setPostLike(postEntity.getId(), "dislike");
                    } else {
                        setPostLike(postEntity.getId(), "like");
                    }
                }
            }
        });

        adapter.setOnUserPhotoClickedListener(new OnUserPhotoClickListener() {
            @Override
            public void onUserPhotoClicked(int position) {
                PostEntity postEntity = postList.get(position);
                // In anonymous channels the author's page is never opened.
                if (postEntity != null && !anonymousMode) {
                    Intent intent = new Intent(activity, UserPageActivity.class);
                    if (postEntity.getIsMine()) {
                        intent.putExtra("isMine", true);
                    }
                    intent.putExtra("userId", postEntity.getBy().getUid());
                    intent.putExtra("userName", postEntity.getBy().getName());
                    startActivity(intent);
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
                                // Stored before deletePost runs, because the delete callback
                                // removes the row at pendingPosition.
                                pendingPosition = position;
                                PostEntity postEntity = postList.get(position);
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
                PostEntity postEntity = postList.get(position);
                if (postEntity != null) {
                    String imgUrl = "";
                    List<String> imgUrls = postEntity.getImg_urls();
                    if (imgUrls != null && imgUrls.size() > 0) {
                        imgUrl = imgUrls.get(0);
                    }

                    String postId = postEntity.getId();

                    // If storage permission is missing it is requested with
                    // PERMISSION_REQUEST_CODE, and the answer arrives in
                    // onRequestPermissionsResult.
                    shareRequested = false;
                    boolean granted = PermissionUtils.checkSelfPermission(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (granted) {
                        shareRequested = false;
                    } else {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_REQUEST_CODE);
                    }
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        loadChannels();
    }

    /**
     * 初始化刷新控件
     */
    public final void initRefreshLayout(View view) {
        // Setting this fragment as the delegate routes pull-down to
        // onBGARefreshLayoutBeginRefreshing and pull-up to onBGARefreshLayoutBeginLoadingMore.
        refreshLayout = (BGARefreshLayout) view.findViewById(R.id.bga_refersh);
        refreshLayout.setDelegate(this);

        RefreshViewHolder refreshViewHolder = new RefreshViewHolder(getActivity(), true);
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
    }

    /**
     * Child 0 of the tab layout is the strip that holds the tab views, and the last of them is
     * measured in window coordinates. Example with a limit of 960: a last tab starting at x 1000
     * keeps the right view visible, while one starting at 900 hides it, because the whole strip
     * already fits.
     */
    public final void updateRightViewVisibility(){
        ViewGroup viewGroup = (ViewGroup) tabLayout.getChildAt(0);
        if(viewGroup != null){
            View lastTab = viewGroup.getChildAt(viewGroup.getChildCount() - 1);
            int[] lastLocation = new int[2];
            lastTab.getLocationInWindow(lastLocation);
            if(lastLocation[0] < visibleLimitX){
                rightView.setVisibility(View.GONE);
            }else {
                rightView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reports a share action to the daily-reward endpoint. If the returned experience and coins
     * add up to more than zero, a toast shows both with a plus sign; for example, exp 5 and coin 0
     * shows +5 and +0. Failures are silent.
     */
    public final void shareDailyReward() {
        JSONObject params = new JSONObject();
        params.put("action", "share");
        ApiClient.postBBS("jeton", "POST", "jeton/daily", params, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity data = ApiClient.parseData(activity, response);
                if (data == null) {
                    return;
                }

                if (data.getStatus() == 100) {
                    AwardEntity award = JsonUtils.parseObject(data.getData(), AwardBean.class);
                    if (award != null && award.getCoin() + award.getExp() > 0) {
                        ExpCoinToast.showExpCoinToast(activity,
                                "+" + award.getExp() + "经验",
                                "+" + award.getCoin() + "花币");
                    }
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                // do nothing
            }
        });
    }

    /**
     * Sends a DELETE for the post. Status 100 removes the row at pendingPosition and shows the
     * empty layout once the list is empty. Status 301 starts a refresh and reports the post as
     * already deleted, and any other status reports failure. A network failure only dismisses the
     * dialog.
     */
    public final void deletePost(String postId) {
        ApiClient.showDialog(activity);
        ApiClient.postBBS("social", "DELETE", "sns/posts/" + postId, null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                ApiClient.cancelDialog();
                BaseDataEntity data = ApiClient.parseData(activity, response);
                if (data == null) {
                    showToast("删除失败");
                    return;
                }

                if (data.getStatus() == 100) {
                    AwardEntity award = JsonUtils.parseObject(data.getData(), AwardBean.class);
                    // The toast appears only when the award adds up to less than zero. The values
                    // carry their own minus sign, so no sign is added in front of them.
                    if (award != null&&(award.getCoin()+award.getExp())<0) {
                        ExpCoinToast.showExpCoinToast(activity,
                                award.getExp() + "经验",
                                award.getCoin() + "花币");
                    }
                    postList.remove(pendingPosition);
                    adapter.notifyDataSetChanged();
                    if (postList.size() == 0) {
                        setEmptyLayoutGone(false);
                    }
                } else if (data.getStatus() == 301) {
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

    /**
     * The action ("like" or "dislike") is the last segment of the path. Of all the response
     * statuses, only 303 is reported, with a toast saying the account is banned.
     */
    public final void setPostLike(String postId, String action) {
        ApiClient.postBBS("social", "PUT", "sns/common/post/" + postId + "/" + action, null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity data = ApiClient.parseData(activity, response);
                if (data == null) {
                    return;
                }

                if (data.getStatus() == 303) {
                    showToast("您的账号已被封禁,暂时无法喜欢");
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                //do nothing
            }
        });
    }

    /**
     * putStringArrayListExtra needs an ArrayList, hence the cast; the list passed in must really
     * be one. overridePendingTransition(0, 0) turns off the transition animation.
     */
    public final void openPhotoPager(int photoPosition, List<String> photoUrlList, int photoAbsWH) {
        Intent intent = new Intent(activity, PhotoPagerActivity.class);
        intent.putStringArrayListExtra("photoUrlList", (java.util.ArrayList) photoUrlList);
        intent.putExtra("photoIndex", photoPosition);
        intent.putExtra("photoAbsWH", photoAbsWH);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 在这里实现Fragment视图的创建
        View rootView = inflater.inflate(R.layout.fragment_channel2, container, false);

        // The refresh layout is bound here, before bindViews and initEmptyView use it.
        initRefreshLayout(rootView);

        Bundle args = getArguments();
        if (args != null) {
            this.channelId = args.getString("id");
            this.channelType = args.getInt("type");
            // A missing "anonymous" key falls back to false.
            this.anonymousMode = args.getBoolean("anonymous", false);
        }

        return rootView;
    }

    /**
     * 刷新的时候,第一发起调用的方法
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Clearing the cursor makes loadPosts fetch the first page and replace the list instead of
        // adding to it.
        lastPostId = "";
        loadPosts();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning true tells the layout that a load started; it stays in the loading-more state
        // until loadPosts calls endLoadingMore.
        loadPosts();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // When the storage permission is denied, a dialog explains how to turn it on in the
            // system settings.
            if (!PermissionUtils.checkPermissionsResult(grantResults)) {
                PermissionUtils.showPermissionDialog(activity, "分享图片需要[读写手机存储]权限\n请点击\"设置\"-\"权限管理\"-开启[读写手机存储]权限。");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 发帖或删帖后更新列表
     *
     * @param event 发表新帖
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SendPostEvent event) {
        // Events are ignored while the fragment has no view. A delete only removes the entry
        // when pendingPosition is inside the list.
        if (!isAlive) {
            return;
        }
        SendPostEvent.Type sendPostEventType = event.getType();
        if (sendPostEventType == SendPostEvent.Type.Create) {
            // A new post triggers a full refresh, so the list reloads from its first page.
            refreshLayout.beginRefreshing();
        } else if (sendPostEventType == SendPostEvent.Type.Delete) {
            int postListSize = postList.size();
            if (pendingPosition >= 0 && pendingPosition < postListSize) {
                postList.remove(pendingPosition);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 详情发生改变，在列表中同步更新
     *
     * @param event 帖子详情更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PostDetailEvent event) {
        if (!isAlive) {
            return;
        }
        // The id comparison checks that the row at selectedPosition is still the post that was
        // opened. A deleted post is removed; otherwise its liked state and its like, visit and
        // comment counts are copied from the event.
        if (selectedPosition > -1) {
            PostEntity postEntity = postList.get(selectedPosition);

            if (event.postId != null && event.postId.equals(postEntity.getId())) {
                if (event.deleted) {
                    postList.remove(selectedPosition);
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
     * true shows the list and hides the placeholder; false does the opposite.
     */
    public void setEmptyLayoutGone(boolean hasData) {
        if (hasData) {
            refreshLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }
}
