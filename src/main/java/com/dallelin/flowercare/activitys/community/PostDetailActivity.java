/*
 * Shows one community post with its images, vote, counters and a paged comment list, and lets the
 * user like, vote, report, appeal, share, delete and reply. initView builds the views and the
 * header, initListener and initData wire them, and initData starts a refresh whose delegate
 * callback calls loadPostDetail. A successful load stores the post, resets paging, requests the
 * first comment page through loadMoreComments and binds the header with bindPostDetails. Fields
 * such as post, comments, lastCommentId and the reply and complaint targets are shared state:
 * click handlers write them and later network callbacks read them. Like, comment and deletion
 * changes reach the calling screen through EventBus events or an activity result when this screen
 * closes.
 */
package com.dallelin.flowercare.activitys.community;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.PhotoPagerActivity;
import com.dallelin.flowercare.adapter.community.DetailImagePagerAdapter;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.entity.community.AwardBean;
import com.dallelin.flowercare.entity.community.CommentEntity;
import com.dallelin.flowercare.entity.community.PostEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.PostDetailEvent;
import com.dallelin.flowercare.view.ClickableLinkMovement;
import com.dallelin.flowercare.view.ExpCoinToast;
import com.dallelin.flowercare.utils.HtmlUtil;
import com.dallelin.flowercare.view.fresco.AppDraweeView;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import com.dallelin.flowercare.adapter.community.CommentAdapter;
import com.dallelin.flowercare.adapter.community.VoteAdapter;
import com.dallelin.flowercare.adapter.community.VoteResultAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.entity.community.OpUserInfo;
import com.dallelin.flowercare.entity.community.VoteInfo;

import com.dallelin.hhcc_common.base.utils.ClipboardUtils;
import com.dallelin.hhcc_common.base.utils.DateUtils;
import com.dallelin.hhcc_common.base.utils.DisplayUtils;
import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.utils.AppLog;

import okhttp3.Call;

import com.dallelin.flowercare.api.ApiClient;

import com.dallelin.flowercare.utils.AnimUtils;
import com.dallelin.flowercare.utils.ImageLoader;
import com.dallelin.flowercare.utils.ResourceUtils;

import org.greenrobot.eventbus.EventBus;

import com.dallelin.flowercare.utils.permission.PermissionUtils;
import com.dallelin.flowercare.view.refresh.RefreshViewHolder;
import com.dallelin.flowercare.listener.OnItemClickListener;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.listener.OnCommentPhotoClickListener;
import com.dallelin.flowercare.listener.OnUserPhotoClickListener;

/**
 * 帖子详情页面
 */

public class PostDetailActivity extends BaseActivity implements BGARefreshLayout.BGARefreshLayoutDelegate, View.OnClickListener {

    /**
     * Request code used when the share button asks for storage permission, and matched again in
     * onRequestPermissionsResult; the two uses must stay equal.
     */
    public static final int PERMISSION_REQUEST_CODE = 14;
    public String postId;
    /**
     * Any message sent here, whatever its what value, reports the post as deleted and closes the
     * screen. hideAndFinishDelayed schedules one 500 ms ahead, and onDestroy removes pending
     * messages so a late one is not delivered after the activity is gone.
     */
    public Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // A leading true is the form also sent by deletePost after a deletion, with the like
            // flag and all counts zero; onBackPressed sends false with the live counts instead.
            EventBus.getDefault().post(new PostDetailEvent(true, false, 0, 0, 0, postId));
            PostDetailActivity.this.finish();
            return true;
        }
    });
    public BGARefreshLayout refreshLayout;
    public RecyclerView commentRecycler;
    public LinearLayout bottomLayout;
    public TextView commentInput;
    public Button sendButton;
    public View headerView;// 帖子详情内容
    /**
     * complaintObjId, suspectId and complaintType together describe the next report. The more
     * button fills them for the post, the long-press menu for a comment, and reportPost reads them
     * when the report dialog is submitted.
     */
    public String complaintObjId;// 举报对象id
    public String suspectId;// 疑似违规者id
    public String complaintType = "post";// 举报对象类型
    public ImageView deleteButton; // 删除按钮
    public ImageView shareButton; // 分享按钮
    /**
     * Starts true so the first load uses the visit endpoint; loadPostDetail clears it once a post
     * is parsed, so later refreshes use the info endpoint. Nothing in this class sets it back to
     * true.
     */
    public boolean visitMode = true;// 是否访问模式
    /**
     * Set by initData when the intent carries cmtId, and consumed once by bindPostDetails, which
     * clears it before opening the composer.
     */
    public boolean openCommentOnLoad = false;// 进入后是否打开评论输入
    public boolean sharePending = false;// 是否分享
    public boolean fromCreate = false;// 是否从发帖页面进入
    /**
     * Paging cursor for loadMoreComments. While it is null or empty the next load asks for the
     * first page and clears the list; after each non-empty page it holds the id of that page's
     * last comment.
     */
    public String lastCommentId;// 最后一条评论ID,用于分页
    /**
     * Turned false when a page returns fewer than 10 comments or an empty page arrives after 50 or
     * more; each successful post load sets it back to true.
     */
    public boolean canLoadMore = true;//能否执行loadMoreComments
    /**
     * A non-empty replyUserName is what makes openCommentComposer pass the three quote extras. A
     * plain item tap stores the author's ouid in replyUserId, while the long-press quote stores
     * ouid and uid joined by "||".
     */
    public String replyUserName;// 引用人名称
    public String replyUserId;// 引用人ID
    public String replyCommentId;// 引用评论ID

    //头部
    public ViewPager imagePager;// 帖子图片轮播
    public FrameLayout imagePagerLayout;// viewpager布局
    public TextView imageIndicator;// 图片指示器
    public TextView userName; //用户昵称
    public SimpleDraweeView userPhoto; //用户头像
    public ListView voteListView;//投票选项
    public ListView voteResultListView;//投票结果
    public Button voteButton;//投票按钮
    public TextView voteDesc;// 投票描述
    public TextView createTime; //发帖时间
    public TextView contentText; //帖子内容
    public LinearLayout praiseLayout; // 点赞区域
    public TextView praiseCount; //赞数
    public ImageView praiseIcon; //赞图标
    public TextView commentCount; //评论数
    public TextView visitCount; //浏览数
    public PostEntity post;
    public String voteId;// 投票帖ID
    public List<String> imageUrls;//图片列表
    public CommentAdapter commentAdapter;
    public List<CommentEntity> comments;//评论列表
    /**
     * Index into comments of the last long-pressed comment, -1 before any long press; the delete
     * option passes it to deleteComment because the dialog callback's own position parameter hides
     * the outer one.
     */
    public int selectedCommentIndex = -1;

    /**
     * Both lists are the ones handed to the vote adapters in initData; bindPostDetails and
     * submitVote clear and refill them in place, so the adapters keep seeing the same list
     * objects.
     */
    public List<VoteInfo.Item> voteItems, voteResultItems;//投票选项,结果列表项
    public VoteAdapter voteAdapter;//投票选项
    public VoteResultAdapter voteResultAdapter;//投票结果
    public DetailImagePagerAdapter imagePagerAdapter;
    /**
     * Rebuilt as a new list on every showImages call, so a reload replaces earlier pages instead
     * of adding to them.
     */
    public List<View> imageViews;
    /**
     * Set true in bindPostDetails when the post options contain "illegal"; while true, tapping a
     * comment or choosing quote does nothing.
     */
    public boolean isIllegal;// 是否是疑似帖子
    public TextView illegalTip;//疑似帖提示
    public Button retryButton, appealButton;//点击重试//申诉
    public LinearLayout emptyTipLayout;
    public TextView emptyMessage;
    public View morePopupView;
    public PopupWindow morePopup;
    /**
     * Filled in initTitle. showReportDialog turns the selected tag index back into text by
     * indexing this list, so tag order and list order are the same by construction.
     */
    public ArrayList<String> reportReasons; // 举报标签
    public TagFlowLayout reportTagLayout; // 举报标签布局
    public MaterialDialog reportDialog;
    /**
     * Set only to true, in bindPostDetails, when the author has a non-empty ouid. While true, the
     * author avatar, comment avatars and both chat options return without opening anything.
     */
    public boolean hasOuid = false; // 帖子作者是否有OUID
    /**
     * moreButton comes from the title bar in initTitle; the other four icons come from the header
     * in initHeaderViews.
     */
    public ImageView moreButton, voteIcon, recommendIcon, managerIcon, stickyIcon;// 三点图标,投票,推荐,管理,置顶

    /**
     * Fetches the post and, on success, restarts the comment list from its first page. Every
     * outcome first ends the pull refresh started by beginRefreshing. Network failures, unparsable
     * replies and unknown statuses switch to the empty layout with its retry button.
     */
    public final void loadPostDetail(String pid) {
        String url;
        // The visit endpoint is used only until the first post arrives; after that visitMode is
        // false and refreshes go to the info endpoint.
        if (visitMode) {// 访问帖子,检查是否疑似以及帖子是否存在。
            url = "sns/post/" + pid + "/visit";

        } else {// 刷新帖子详情和评论
            url = "sns/post/" + pid + "/info";
        }
        ApiClient.postBBS("social", "GET", url, null, new ApiCallback() {

            @Override
            public void onFail(Call call, IOException e) {
                showToast("加载失败");
                setEmptyLayoutGone(false);
                refreshLayout.endRefreshing();
            }

            @Override
            public void onSuccess(Call call, String response) {
                refreshLayout.endRefreshing();
                // parseData returning null is treated the same as a failed request: toast plus
                // empty layout.
                BaseDataEntity baseEntity = ApiClient.parseData(mActivity, response);
                if (baseEntity == null) {
                    showToast("加载失败");
                    setEmptyLayoutGone(false);
                    return;
                }
                // Only status 110 carries a post; 301 is handled as a deleted post, which hides
                // the menu and input and closes the screen after a delay, and any other status
                // shows the failure layout.
                if (baseEntity.getStatus() == 110) {
                    post = JsonUtils.parseObject(baseEntity.getData(), PostEntity.class);
                    if (post != null) {
                        visitMode = false;// 访问模式结束
                        // 清空输入框(上次回复输入框内容)
                        commentInput.setText("");
                        // With the cursor null, loadMoreComments clears the list and requests the
                        // first page without cmtid; resetting canLoadMore lets paging work again
                        // after an earlier end-of-list.
                        lastCommentId = null;// 从第一页重新加载
                        canLoadMore = true;
                        comments.clear();
                        loadMoreComments();// 获取第一页评论

                        bindPostDetails(post);
                        // Hides the empty tip and shows the list and input bar again, undoing an
                        // earlier failure.
                        setEmptyLayoutGone(true);
                    } else {
                        showToast("加载失败");
                        setEmptyLayoutGone(false);
                    }
                } else if (baseEntity.getStatus() == 301) {
                    showToast("帖子已被删除");
                    hideAndFinishDelayed();
                } else {
                    showToast("加载失败");
                    setEmptyLayoutGone(false);
                }
            }
        });
    }

    /**
     * 点赞/取消点赞
     */
    public final void togglePraise() {
        // Does nothing until a post is loaded. The count and icon change at once without waiting
        // for updateLikeState's reply. Example: like_count 7 and liked true sends "dislike", shows
        // 6 and switches to the unliked icon; a second tap sends "like" and shows 7 again.
        if (post != null) {
            int likeCount = post.getLike_count();
            if (post.getLiked()) {//已赞,点击后去赞.
                updateLikeState(postId, "dislike");
                post.setLike_count(--likeCount);
                praiseCount.setText(likeCount + "");
                post.setLiked(false);
                praiseIcon.setImageResource(R.mipmap.icon_praise_like);
            } else {//未赞.点击后加赞.
                updateLikeState(postId, "like");
                praiseCount.setText((++likeCount) + "");
                post.setLike_count(likeCount);
                post.setLiked(true);
                praiseIcon.setImageResource(R.mipmap.icon_praise_liked);
                // The praise animation plays only when adding a like.
                AnimUtils.praiseAnim(praiseIcon);
            }
        }
    }

    /**
     * 隐藏软键盘
     */
    public final void hideSoftKeyboard() {
        // Uses the window token of whatever view currently has focus; when nothing has focus or
        // the service is unavailable the call is skipped.
        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (m != null && view != null) {
            m.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Hides the title-bar more icon and the input bar, then after 500 ms the handler posts the
     * deletion event and finishes, giving the toast shown by the caller time to appear.
     */
    public final void hideAndFinishDelayed() { // 延迟后关闭页面
        moreButton.setVisibility(View.GONE);// 右上角图
        bottomLayout.setVisibility(View.GONE);// 输入框
        handler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * Needs refreshLayout and bottomLayout to exist already, because setEmptyLayoutGone touches
     * them; initView calls it last for that reason.
     */
    public final void initEmptyView() {
        emptyTipLayout = (LinearLayout) findViewById(R.id.view_list_empty_ll_tip);
        emptyMessage = (TextView) findViewById(R.id.view_list_empty_tv_msg);
        emptyMessage.setText("加载失败");
        retryButton = (Button) findViewById(R.id.view_list_empty_bt_event);
        retryButton.setText("点击重试");
        // beginRefreshing goes through the delegate to onBGARefreshLayoutBeginRefreshing, which
        // reloads the post.
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 重新请求加载
                refreshLayout.beginRefreshing();
            }
        });
        setEmptyLayoutGone(true);
    }

    public final void initHeaderViews() {
        // Inflated without a parent; initData later adds it to the comment adapter as a header, so
        // recycler positions are one ahead of indexes into comments.
        headerView = LayoutInflater.from(this.mActivity).inflate(R.layout.view_post_detail_header, null);
        imagePager = (ViewPager) headerView.findViewById(R.id.post_images_viewpager);
        imagePagerLayout = (FrameLayout) headerView.findViewById(R.id.post_images_pager_layout);
        imageIndicator = (TextView) headerView.findViewById(R.id.post_images_indicator);
        userName = (TextView) headerView.findViewById(R.id.post_content_tv_username);
        createTime = (TextView) headerView.findViewById(R.id.post_content_tv_ctime);
        contentText = (TextView) headerView.findViewById(R.id.post_content_tv_message);
        contentText.setMovementMethod(ClickableLinkMovement.getInstance());
        visitCount = (TextView) headerView.findViewById(R.id.comm_topic_item_tv_view);
        commentCount = (TextView) headerView.findViewById(R.id.comm_topic_item_tv_comment);
        praiseCount = (TextView) headerView.findViewById(R.id.comm_topic_item_tv_praise_num);
        illegalTip = (TextView) headerView.findViewById(R.id.post_content_tv_tip);
        appealButton = (Button) headerView.findViewById(R.id.post_content_btn_complain);
        praiseIcon = (ImageView) headerView.findViewById(R.id.comm_topic_item_iv_praise);
        praiseLayout = (LinearLayout) headerView.findViewById(R.id.comm_topic_item_praise_layout);
        deleteButton = (ImageView) headerView.findViewById(R.id.post_content_iv_delete);// 删除按钮
        shareButton = (ImageView) headerView.findViewById(R.id.comm_topic_item_iv_share);// 帖子分享
        userPhoto = (SimpleDraweeView) headerView.findViewById(R.id.post_content_civ_userphoto);
        voteListView = (ListView) headerView.findViewById(R.id.post_content_lv_vote);//投票选项
        voteResultListView = (ListView) headerView.findViewById(R.id.post_content_lv_vote_result);//投票结果选项
        voteButton = (Button) headerView.findViewById(R.id.post_content_btn_vote);//投票按钮
        voteDesc = (TextView) headerView.findViewById(R.id.post_content_vote_desc);// 投票描述

        managerIcon = (ImageView) headerView.findViewById(R.id.comm_item_iv_manager);// 管理
        stickyIcon = (ImageView) headerView.findViewById(R.id.comm_item_iv_sticky);// 置顶
        voteIcon = (ImageView) headerView.findViewById(R.id.comm_item_iv_vote);// 投票
        recommendIcon = (ImageView) headerView.findViewById(R.id.comm_item_iv_recommend);// 推荐
    }

    /**
     * 打开评论输入界面
     */
    public final void openCommentComposer(boolean resetReply) {
        // resetReply == true means the reply goes to the post itself, so quote details from an earlier
        // comment tap are dropped first.
        if (resetReply && !TextUtils.isEmpty(replyUserName)) {// 回复主帖时清空引用信息
            replyUserName = "";
            replyUserId = "";
            replyCommentId = "";
        }
        // The composer always gets the post id, and gets the quote extras only when a reply target
        // is set; its answer comes back in onActivityResult under request code 2046.
        Intent intent = new Intent(this.mActivity, CommTranCommentActivity.class);
        intent.putExtra("postId", postId);
        if (!TextUtils.isEmpty(replyUserName)) {
            intent.putExtra("cmtuname", replyUserName);
            intent.putExtra("cmtuid", replyUserId);
            intent.putExtra("cmtid", replyCommentId);
        }
        startActivityForResult(intent, 2046);// 打开评论输入界面
        // Activity跳转动画效果
        overridePendingTransition(0, 0);
    }

    /**
     * 显示帖子图片
     */
    public final void showImages(final List<String> urls) {
        // Builds one pager page per URL; a null or empty list hides the whole image area. The
        // pager is made as tall as the screen is wide. Example: 3 URLs give 3 pages, and the
        // indicator starts at page 1 of 3.
        if (urls != null && !urls.isEmpty()) {
            imagePagerLayout.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams viewpagerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtils.getDisplaySize(this.mActivity).x);
            imagePager.setLayoutParams(viewpagerParams);
            // Keeps up to two pages on each side of the current one alive while swiping.
            imagePager.setOffscreenPageLimit(2);
            imageViews = new ArrayList<View>();
            int size = urls.size();
            for (int i = 0; i < size; i++) {
                AppDraweeView imageView = new AppDraweeView(this.mActivity);
                // Each listener captures its own copy of the loop index, so a tap on the third
                // page opens the viewer at index 2.
                final int index = i;
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, PhotoPagerActivity.class);
                        // The cast requires the list passed to showImages to be an ArrayList at
                        // runtime; any other List type throws ClassCastException on tap.
                        intent.putStringArrayListExtra("photoUrlList", (ArrayList<String>) urls);
                        intent.putExtra("photoIndex", index);
                        // The viewer's chosen position returns under request code 2047, which
                        // onActivityResult uses to move this pager to the same image.
                        startActivityForResult(intent, 2047);
                        overridePendingTransition(R.anim.head_in, R.anim.head_out);
                    }
                });
                ImageLoader.displayImage(urls.get(i), imageView);
                imageViews.add(imageView);
            }
            imagePagerAdapter = new DetailImagePagerAdapter(this.mActivity);
            imagePagerAdapter.setmImages(imageViews);
            imagePager.setAdapter(imagePagerAdapter);
            imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }

                @Override
                public void onPageSelected(int arg0) {
                    // arg0 is zero-based, so selecting index 2 of 4 pages formats the indicator
                    // with 3 and 4 through photo_pager_indicator.
                    String indicator = getString(R.string.photo_pager_indicator, arg0 + 1, imagePager.getAdapter().getCount());
                    imageIndicator.setText(indicator);
                }
            });
            // A single image gets no indicator; with two or more the text starts at page 1.
            if (urls.size() > 1) {// 大于1张时才显示指示器
                String indicator = getString(R.string.photo_pager_indicator, 1, imagePager.getAdapter().getCount());
                imageIndicator.setText(indicator);
            } else {
                imageIndicator.setVisibility(View.GONE);
            }
        } else {
            imagePagerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 举报
     *
     * @param selectReason
     */
    public final void reportPost(String selectReason) {
        // The progress dialog opened here is cancelled in both callbacks. The request body is
        // built from the complaint fields, so the caller must set them before the dialog is
        // submitted.
        ApiClient.showDialog(mActivity);
        JSONObject param = new JSONObject();
        param.put("desc", selectReason);
        param.put("obj_id", complaintObjId);
        param.put("type", complaintType);
        param.put("suspect_id", suspectId);
        ApiClient.postBBS("social", "POST", "sns/common/complaint", param, new ApiCallback() {

            @Override
            public void onFail(Call call, IOException e) {
                ApiClient.cancelDialog();
                AppLog.e("statusCode:" + e.toString());
                showToast("举报失败");
            }

            @Override
            public void onSuccess(Call call, String response) {
                ApiClient.cancelDialog();
                BaseDataEntity baseEntity = ApiClient.parseData(mActivity, response);
                if (baseEntity == null) {
                    showToast("举报失败");
                    return;
                }
                // Status 100 is success and 304 means this user already reported; 301 treats the
                // post as deleted and leaves through onBackPressed, which also posts the update
                // event.
                int statuscode = baseEntity.getStatus();
                if (statuscode == 100) {
                    showToast("举报成功");
                } else if (statuscode == 301) {
                    showToast("帖子已被删除");
                    onBackPressed();
                } else if (statuscode == 304) {
                    showToast("您已举报过");
                } else {
                    showToast("举报失败");
                }
            }
        });
    }

    /**
     * 分享奖励
     */
    public final void submitShareReward() {
        // Posts the "share" action to the daily reward endpoint. Failures and unparsable replies
        // are ignored, and only status 100 reads the award. The toast appears only when coin plus
        // exp is positive: exp 5 and coin 0 show "+5经验" and "+0花币"; exp 0 and coin 0 show nothing.
        JSONObject params = new JSONObject();
        params.put("action", "share");
        ApiClient.postBBS("jeton", "POST", "jeton/daily", params, new ApiCallback() {

            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity baseEntity = ApiClient.parseData(mActivity, response);
                if (baseEntity == null) {
                    return;
                }
                int statuscode = baseEntity.getStatus();
                if (statuscode == 100) {
                    AwardBean r = JsonUtils.parseObject(baseEntity.getData(), AwardBean.class);
                    if ((r.getCoin() + r.getExp()) > 0) {
                        ExpCoinToast.showExpCoinToast(mActivity, "+" + r.getExp() + "经验", "+" + r.getCoin() + "花币");
                    }
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                // 忽略不处理
            }
        });
    }

    /**
     * 弹出举报提示对话框
     */
    public final void showReportDialog() {
        // The dialog is built once and cached; later calls only show it again, keeping the tag
        // layout and its last selection. autoDismiss(false) keeps it open on a positive tap when
        // no reason is chosen.
        if (reportDialog == null) {
            reportDialog = new MaterialDialog.Builder(mActivity).title("请选择举报内容").customView(R.layout.view_material_report_dialog, true).positiveText("提交").negativeText("取消").autoDismiss(false).onPositive(new MaterialDialog.SingleButtonCallback() {

                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // With nothing selected the dialog stays open and only a toast is shown.
                    if (reportTagLayout.getSelectedList().size() == 0) {
                        showToast("请选择举报内容");
                        return;
                    }
                    reportDialog.dismiss();
                    String reason = "";
                    // setMaxSelectCount(1) limits the selection to one tag, so the loop yields
                    // that tag's index and reason becomes the matching text from reportReasons.
                    for (int i : reportTagLayout.getSelectedList()) {
                        reason = reportReasons.get(i);
                    }
                    reportPost(reason);// 提交举报
                }
            }).onNegative(new MaterialDialog.SingleButtonCallback() {

                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    reportDialog.dismiss();
                }
            }).show();
            // The tag layout lives in the dialog's custom view, so it is looked up from the built
            // dialog and stays tied to that cached instance.
            View view = reportDialog.getCustomView();
            reportTagLayout = (TagFlowLayout) view.findViewById(R.id.report_dialog_flowlayout);
            reportTagLayout.setMaxSelectCount(1);
            reportTagLayout.setAdapter(new TagAdapter<String>(reportReasons) {

                @Override
                public View getView(FlowLayout parent, int position, String t) {
                    // Inflated with attachToRoot false because TagFlowLayout adds the returned
                    // view itself.
                    TextView tv = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.view_flowlayout_text, reportTagLayout, false);
                    tv.setText(t);
                    return tv;
                }
            });
        }
        reportDialog.show();
    }

    /**
     * 右上角点击弹出三点
     */
    public final void showMoreMenu() {
        // Builds a new popup on each call and reads post.getOptions() without a null check, so it
        // relies on its caller having checked post. For posts whose options contain "illegal" the
        // report entry is disabled and gets no listener.
        morePopupView = getLayoutInflater().inflate(R.layout.view_popup_report_btn, null);
        morePopup = new PopupWindow(morePopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        morePopup.setBackgroundDrawable(new ColorDrawable(0));
        TextView reportBtn = (TextView) morePopupView.findViewById(R.id.pop_tv_report);
        String options = post.getOptions();
        if (options != null && options.contains("illegal")) {
            reportBtn.setEnabled(false);
        } else {
            reportBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    morePopup.dismiss();
                    showReportDialog();
                }
            });
        }
        // The chat entry opens a chat with the author only when the post is someone else's, the
        // author has no ouid and author info is present; otherwise it just closes the popup.
        TextView chatBtn = (TextView) morePopupView.findViewById(R.id.pop_tv_message);
        chatBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                morePopup.dismiss();
                if (post != null && !post.getIsMine()) { // 不是自己发的
                    if (!hasOuid) {
                        PostEntity.ByEntity by = post.getBy();
                        if (by != null) {
                            Intent intent = new Intent(mActivity, ChatMessageActivity.class);
                            intent.putExtra("name", by.getName());
                            intent.putExtra("id", by.getUid());
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        // Anchors the popup under the title-bar more icon.
        morePopup.showAsDropDown(moreButton);
    }

    /**
     * Every view used here comes from initView, initHeaderViews or initTitle, so those must have
     * run first; voteAdapter is created in initData and is read only when the vote button is
     * clicked.
     */
    @Override
    public void initListener() {
        headerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (post != null) {
                    hideSoftKeyboard();
                }
            }
        });
        voteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // getCheckedPos returns -1 until an option is chosen through the adapter listener
                // set in initData; otherwise the chosen item's id is sent to submitVote.
                int pos = voteAdapter.getCheckedPos();
                if (pos == -1) {
                    showToast("请选择投票项");
                } else {
                    VoteInfo.Item voteItem = voteAdapter.getItem(pos);
                    submitVote(voteItem.getVote_item_id());
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Deletion runs only after the user confirms, and uses the id from the loaded post
                // rather than the intent's postId.
                new MaterialDialog.Builder(mActivity).content("是否删除帖子").negativeText(R.string.button_cancel).positiveText(R.string.button_confirm).onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (post != null) {
                            String pid = post.getId();
                            deletePost(pid);
                        }
                    }
                }).show();
            }
        });
        // The comment input, praise area and appeal button share this activity's onClick, which
        // picks the action by view id.
        commentInput.setOnClickListener(this);
        commentCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (post != null) {
                    // 发起回复
                    openCommentComposer(true);
                }
            }
        });
        praiseLayout.setOnClickListener(this);
        appealButton.setOnClickListener(this);
        userPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (post != null) {
                    if (hasOuid) {
                        return;
                    }
                    // Besides the ouid check, navigation stops with a limit toast once
                    // MyApplication.getUserPageTime() reaches 5; at 4 the user page still opens.
                    if (MyApplication.getUserPageTime() >= 5) {
                        showToast(getResources().getString(R.string.activity_user_page_five_time_limit));
                        return;
                    }
                    Intent i = new Intent(mActivity, UserPageActivity.class);
                    // isMine is added only for the viewer's own post; for other posts the extra is
                    // left out.
                    if (post.getIsMine()) {
                        i.putExtra("isMine", true);
                    }
                    i.putExtra("userId", post.getBy().getUid());
                    i.putExtra("userName", post.getBy().getName());
                    startActivity(i);
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Comments are written in the composer screen opened from commentInput, so this
                // button only shows a toast.
                showToast("还没有输入任何信息");
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                if (post != null) {
                    // Takes the first post image, or keeps an empty string when the post has none.
                    String imgUrl = "";
                    if (imageUrls != null && imageUrls.size() > 0) {
                        imgUrl = imageUrls.get(0);
                    }
                    String sharePostId = postId;
                    String content = post.getContent();
                    sharePending = false;
                    // Without storage permission the system prompt is shown, and its answer
                    // arrives in onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
                    if (!PermissionUtils.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_CODE);
                    } else {
                        sharePending = false;
                    }
                }
            }
        });
    }

    @Override
    public void initTitle() {
        setupTitleBar(findViewById(R.id.title_bar));
        TextView titleTextView = (TextView) findViewById(R.id.title_bar_title);
        titleTextView.setText(ResourceUtils.getString(R.string.activity_postdetail_page_title));
        View returnView = findViewById(R.id.title_bar_return);
        returnView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // moreButton is used later by bindPostDetails, showMoreMenu and hideAndFinishDelayed, so
        // this lookup must happen before any post is bound.
        moreButton = (ImageView) findViewById(R.id.title_bar_more);
        //初始化举报标签
        reportReasons = new ArrayList<String>();
        reportReasons.add("营销诈骗");
        reportReasons.add("淫秽色情");
        reportReasons.add("侵权投诉");
        reportReasons.add("不文明用语");
        reportReasons.add("侮辱诋毁");
        reportReasons.add("广告骚扰");
        reportReasons.add("其他理由");
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Points the complaint at the post and its author, and resets the type to "post"
                // in case an earlier comment report changed it.
                if (post != null) {
                    complaintObjId = post.getId();
                    suspectId = post.getBy().getUid();
                    complaintType = "post";
                    showMoreMenu();
                }
            }
        });
    }

    @Override
    public void initView() {
        // Pull-down is disabled, so a refresh starts only from beginRefreshing calls in initData
        // and the retry button; load-more still reaches the delegate.
        refreshLayout = (BGARefreshLayout) findViewById(R.id.postdetail_bga_refersh);
        refreshLayout.setDelegate(this);
        RefreshViewHolder rv = new RefreshViewHolder(this.mActivity, true);
        refreshLayout.setRefreshViewHolder(rv);
        refreshLayout.setPullDownRefreshEnable(false);
        bottomLayout = (LinearLayout) findViewById(R.id.postdetail_bottom_layout);
        commentInput = (TextView) findViewById(R.id.postdetail_et_input_comment);
        sendButton = (Button) findViewById(R.id.postdetail_btn_send);
        commentRecycler = (RecyclerView) findViewById(R.id.postdetail_mlv_comment);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.mActivity);
        commentRecycler.setLayoutManager(layoutManager);
        // The header and empty view are set up last because they rely on refreshLayout and
        // bottomLayout found above.
        initHeaderViews();
        initEmptyView();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns its pixel size, or 0
     * when the resource is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        postId = intent.getStringExtra("postId");
        // Only the presence of fromCreate matters, not its value; it switches onBackPressed and
        // deletePost to returning a result instead of posting an event.
        if (intent.hasExtra("fromCreate")) {// 从发帖页面过来。
            fromCreate = true;
        }
        // The intent keys here are cmtId, cmtUname and cmtUid, while openCommentComposer sends
        // them on as cmtid, cmtuname and cmtuid.
        if (intent.hasExtra("cmtId")) {// 打开帖子详情指定到评论的某一条,进入详情后打开输入框
            openCommentOnLoad = true;
            replyCommentId = intent.getStringExtra("cmtId");
            replyUserName = intent.getStringExtra("cmtUname");
            replyUserId = intent.getStringExtra("cmtUid");
        }
        AppLog.d("postId=" + postId);

        // The adapter is given this same list, so every later add, remove or clear must go through
        // comments followed by notifyDataSetChanged.
        comments = new ArrayList<CommentEntity>();
        commentAdapter = new CommentAdapter(mActivity, comments, R.layout.lv_community_comment_item);
        commentAdapter.setOnUserPhotoClickedListener(new OnUserPhotoClickListener() {

            @Override
            public void onUserPhotoClicked(int position) {
                // Positions from the adapter's listeners index comments directly, without counting
                // the header.
                CommentEntity ce = comments.get(position);
                if (ce != null) {
                    if (hasOuid) {
                        return;
                    }
                    if (MyApplication.getUserPageTime() >= 5) {
                        showToast(getResources().getString(R.string.activity_user_page_five_time_limit));
                        return;
                    }
                    Intent i = new Intent(mActivity, UserPageActivity.class);
                    if (ce.isIsMine()) {
                        i.putExtra("isMine", true);
                    }
                    i.putExtra("userId", ce.getAuthor().getUid());
                    i.putExtra("userName", ce.getAuthor().getName());
                    startActivity(i);
                }
            }
        });
        commentAdapter.setOnCommentPhotoClickedListener(new OnCommentPhotoClickListener() {

            @Override
            public void onCommentPhotoClicked(int position) {
                CommentEntity ce = comments.get(position);
                if (ce != null) {
                    Intent intent = new Intent(mActivity, PhotoPagerActivity.class);
                    intent.putStringArrayListExtra("photoUrlList", ce.getImg_urls());
                    intent.putExtra("photoIndex", 0);
                    mActivity.startActivity(intent);
                }
            }
        });
        commentAdapter.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(View view, final int position) {// 简单条目点击,置引用人名称,引用人ID
                AppLog.d("---onItemClick---else,cmtuname=" + replyUserName);
                CommentEntity ce = comments.get(position);
                // Taps do nothing for illegal posts, the viewer's own comments or comments without
                // an author; otherwise the comment becomes the reply target and the composer opens
                // quoting it.
                if (isIllegal) {
                    return;
                }
                if (ce != null) {
                    if (ce.isIsMine()) {
                        return;
                    }
                    CommentEntity.AuthorBean author = ce.getAuthor();
                    if (author == null) {
                        return;
                    }
                    if (isIllegal) { // 疑似不能评论
                        return;
                    }
                    replyUserName = author.getName();
                    replyUserId = author.getOuid();
                    replyCommentId = ce.getId();
                    // 滚动到被点击的评论
                    commentRecycler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            commentRecycler.scrollToPosition(position + 1);
                        }
                    }, 400);
                    openCommentComposer(false);
                }
            }

            @Override
            public boolean onItemLongClick(View v, final int position) {// 复制,发消息,举报,删除
                // Stored because the dialog callbacks below declare their own position parameter,
                // which is the menu row and hides this one.
                selectedCommentIndex = position;
                final CommentEntity ce = comments.get(position);
                if (ce != null) {
                    if (ce.isIsMine()) {// 是我的评论,复制,删除
                        // Own comments offer two actions: row 0 copies the text and any other row
                        // deletes it.
                        new MaterialDialog.Builder(mActivity).items(R.array.operate_mine_comment).itemsCallback(new MaterialDialog.ListCallback() {

                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                if (position == 0) {// 复制
                                    ClipboardUtils.copyToClipboardToast(PostDetailActivity.this.getApplicationContext(), ce.getContent(), "已复制");
                                } else {// 删除
                                    deleteComment(selectedCommentIndex, ce.getId());
                                }
                            }
                        }).show();
                    } else {// 非我的评论
                        // Rows map to copy, quote, message and report in that order, matching
                        // R.array.operate_other_comment.
                        new MaterialDialog.Builder(mActivity).items(R.array.operate_other_comment).itemsCallback(new MaterialDialog.ListCallback() {

                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                switch (position) {
                                case 0: // 复制
                                    ClipboardUtils.copyToClipboardToast(PostDetailActivity.this.getApplicationContext(), ce.getContent(), "已复制");
                                    break;
                                case 1: // 引用
                                    CommentEntity.AuthorBean author = ce.getAuthor();
                                    if (author == null) {
                                        return;
                                    }
                                    if (isIllegal) {
                                        return;
                                    }
                                    replyUserName = author.getName();
                                    // The quote form joins both ids, for example ouid "a1" and uid
                                    // "42" give "a1||42".
                                    replyUserId = author.getOuid() + "||" + author.getUid();
                                    replyCommentId = ce.getId();
                                    openCommentComposer(false);
                                    break;
                                case 2: // 发消息
                                    if (ce != null) {
                                        if (ce.isIsMine()) {// 自己的评论,发消息没用...
                                            return;
                                        }
                                        CommentEntity.AuthorBean chatAuthor = ce.getAuthor();
                                        if (chatAuthor != null) {
                                            if (hasOuid) {
                                                return;
                                            }
                                            Intent intent = new Intent(mActivity, ChatMessageActivity.class);
                                            intent.putExtra("name", chatAuthor.getName());
                                            intent.putExtra("id", chatAuthor.getUid());
                                            startActivity(intent);
                                        }
                                    }
                                    break;
                                case 3: // 举报评论
                                    if (post != null) {
                                        if (ce != null) {
                                            if (ce.isIsMine()) {// 自己不能举报自己
                                                return;
                                            }
                                            // Points the complaint at this comment and its author,
                                            // with type "comment", before the shared report dialog
                                            // opens.
                                            complaintObjId = ce.getId();
                                            suspectId = ce.getAuthor().getUid();
                                            complaintType = "comment";
                                            showReportDialog();
                                        }
                                    }
                                    break;
                                }
                            }
                        }).show();
                    }
                }
                return true;// 已经消费了该次长按操作，不要分发该操作
            }
        });
        // The adapter is attached before the header is added; the header then occupies position 0
        // of the list.
        commentRecycler.setAdapter(commentAdapter);
        commentAdapter.addHeader(headerView);
        // Without a postId nothing is requested and the screen stays on the empty list.
        if (!TextUtils.isEmpty(postId)) {
            refreshLayout.beginRefreshing();// 头部继续刷新
        }
        voteItems = new ArrayList<VoteInfo.Item>();
        voteAdapter = new VoteAdapter(mActivity, voteItems, 0);
        voteAdapter.setLinstener(new VoteAdapter.OnVoteClickListener() {

            @Override
            public void onClickItem(int position) {
                // checkButton records the chosen option, which the vote button later reads through
                // getCheckedPos.
                voteAdapter.checkButton(position);
            }
        });
        voteListView.setAdapter(voteAdapter);
        voteResultItems = new ArrayList<VoteInfo.Item>();
        voteResultAdapter = new VoteResultAdapter(mActivity, voteResultItems, 0);
        voteResultListView.setAdapter(voteResultAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, whatever the request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Request 2036 reloads the whole detail through loadPostDetail.
        if (requestCode == 2036) {// 发帖页面(楼主追帖,直接刷新)
            loadPostDetail(postId);
        } else if (requestCode == 2047) {
            // The photo viewer returns the image index it was on, defaulting to 0, and the header
            // pager jumps to it.
            int index = data.getIntExtra("position", 0);
            imagePager.setCurrentItem(index);
        } else if (requestCode == 2046) {
            if (data != null) {
                // A delete extra from the composer closes this screen after the usual delay.
                if (data.hasExtra("delete")) {// 从评论删除回来
                    hideAndFinishDelayed();
                } else {// 发布回来提交
                    if (post != null) {
                        // A new comment raises the shown count by one and is appended at the end.
                        // Example: with 12 comments it lands at index 12, and scrollToPosition(13)
                        // targets the last row because the header takes position 0.
                        post.setComment_count(post.getComment_count() + 1);
                        commentCount.setText(post.getComment_count() + "");
                    }
                    CommentEntity comment = (CommentEntity) data.getSerializableExtra("commentEntity");
                    comments.add(comment);// 插末尾
                    commentAdapter.notifyDataSetChanged();
                    commentRecycler.scrollToPosition(comments.size());
                }
            }
        }
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Both the first load in initData and the retry button arrive here.
        loadPostDetail(postId);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // 上拉加载
        if (comments.size() >= 50 && canLoadMore) {
            loadMoreComments();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // When opened from the create screen the caller gets RESULT_OK; otherwise the current
        // like, visit and comment counts are posted so a list screen can update the post. No event
        // is posted if the post never loaded.
        if (fromCreate) {
            setResult(RESULT_OK);
        } else {
            if (post != null) {
                EventBus.getDefault().post(new PostDetailEvent(false, post.getLiked(), post.getLike_count(), post.getVisit_count(), post.getComment_count(), post.getId()));
            }
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only three ids are handled; clicks from any other view do nothing.
        switch (v.getId()) {
        case R.id.postdetail_et_input_comment:
            openCommentComposer(true);
            break;

        case R.id.comm_topic_item_praise_layout: // 点赞
            togglePraise();
            break;
        case R.id.post_content_btn_complain: // 申诉
            // The appeal is sent only when the intent supplied a postId.
            if (!TextUtils.isEmpty(postId)) {
                appealPost(postId);
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The init hooks look up views in this layout, so it must be set before any of them run.
        setContentView(R.layout.activity_post_with_vote_detail);
    }

    @Override
    public void onDestroy() {
        // Dismisses a still-showing report dialog so it is not left attached to a finishing
        // activity.
        if (reportDialog != null && reportDialog.isShowing()) {
            reportDialog.dismiss();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied storage permission opens a dialog telling the user where to enable it; a
        // granted one needs nothing further here.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (!PermissionUtils.checkPermissionsResult(grantResults)) {
                PermissionUtils.showPermissionDialog(mActivity, "分享图片需要[读写手机存储]权限\n请点击\"设置\"-\"权限管理\"-开启[读写手机存储]权限。");
            }
        }
    }

    /**
     * true shows the list and input bar and hides the error tip; false does the reverse, leaving
     * only the tip and its retry button.
     */
    public void setEmptyLayoutGone(boolean gone) {
        if (gone) {
            refreshLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            emptyTipLayout.setVisibility(View.GONE);
        } else {
            emptyTipLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 申诉
     *
     * @param postId
     */
    public final void appealPost(String postId) {
        // Status 100 opens a chat with the operator named in the reply, prefilled with a message
        // naming the post's author; status 302 opens the same chat without that message. Failures
        // and any other status are ignored.
        JSONObject param = new JSONObject();
        param.put("postid", postId);
        ApiClient.postBBS("social", "POST", "sns/common/post/appeal", param, new ApiCallback() {

            @Override
            public void onFail(Call call, IOException e) {
                // 忽略不处理
            }

            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity baseEntity = ApiClient.parseData(mActivity, response);
                if (baseEntity == null) {
                    return;
                }
                int statuscode = baseEntity.getStatus();
                if (statuscode == 100) {
                    OpUserInfo opInfo = JsonUtils.parseObject(baseEntity.getData(), OpUserInfo.class);
                    Intent intent = new Intent(mActivity, ChatMessageActivity.class);
                    intent.putExtra("name", opInfo.getOp_name());
                    intent.putExtra("id", opInfo.getOp_uid());
                    if (post.getBy() != null) {
                        intent.putExtra("oneMsg", "我是" + post.getBy().getName() + "，我对删除操作有所疑问，我有如下申诉理由：");
                    }
                    startActivity(intent);
                } else if (statuscode == 302) {
                    OpUserInfo opInfo = JsonUtils.parseObject(baseEntity.getData(), OpUserInfo.class);
                    Intent intent = new Intent(mActivity, ChatMessageActivity.class);
                    intent.putExtra("name", opInfo.getOp_name());
                    intent.putExtra("id", opInfo.getOp_uid());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 删除评论
     *
     * @param position
     * @param commentId
     */
    public final void deleteComment(final int position, String commentId) {
        ApiClient.showDialog(mActivity);
        JSONObject params = new JSONObject();
        ApiClient.postBBS("social", "DELETE", "sns/comment/" + commentId, params, new ApiCallback() {

            @Override
            public void onFail(Call call, IOException e) {
                ApiClient.cancelDialog();
                AppLog.e("statusCode:" + e.toString());
                showToast("删除失败");
            }

            @Override
            public void onSuccess(Call call, String response) {
                ApiClient.cancelDialog();
                BaseDataEntity baseEntity = ApiClient.parseData(mActivity, response);
                if (baseEntity == null) {
                    showToast("删除失败");
                    return;
                }
                int statuscode = baseEntity.getStatus();
                if (statuscode == 100) {
                    AwardBean ea = JsonUtils.parseObject(baseEntity.getData(), AwardBean.class);
                    if (ea != null) {
                        if ((ea.getCoin() + ea.getExp()) < 0) {
                            ExpCoinToast.showExpCoinToast(mActivity, ea.getExp() + "经验", (ea.getCoin()) + "花币");
                        }
                    }
                    comments.remove(position);
                    commentAdapter.notifyDataSetChanged();
                    int c = post.getComment_count();
                    c = c - 1;
                    if (c >= 0) {
                        post.setComment_count(c);
                        commentCount.setText(post.getComment_count() + "");
                    }
                } else if (statuscode == 301) {
                    showToast("帖子已被删除");
                    // Status 301 treats the post as deleted and leaves through onBackPressed.
                    onBackPressed();
                } else {
                    showToast("删除失败");
                }
            }
        });
    }

    /**
     * 删除帖子
     *
     * @param postId
     */
    public final void deletePost(final String postId) {
        // On status 100 the screen finishes at once, returning RESULT_OK when opened from the
        // create screen and posting the deletion event otherwise; the 301 path instead closes
        // after the delayed hide. Network failure only cancels the progress dialog.
        ApiClient.showDialog(mActivity);
        ApiClient.postBBS("social", "DELETE", "sns/posts/" + postId, null, new ApiCallback() {

            @Override
            public void onSuccess(Call call, String response) {
                ApiClient.cancelDialog();
                BaseDataEntity baseEntity = ApiClient.parseData(mActivity, response);
                if (baseEntity == null) {
                    showToast("删除失败");
                    return;
                }
                if (baseEntity.getStatus() == 100) {
                    AwardBean ea = JsonUtils.parseObject(baseEntity.getData(), AwardBean.class);
                    if (ea != null) {
                        // Same negative-award rule as deleteComment: a toast appears only when
                        // coin plus exp is below zero.
                        if ((ea.getCoin() + ea.getExp()) < 0) {
                            ExpCoinToast.showExpCoinToast(mActivity, ea.getExp() + "经验", (ea.getCoin()) + "花币");
                        }
                    }
                    if (fromCreate) {
                        setResult(RESULT_OK);
                    } else {
                        EventBus.getDefault().post(new PostDetailEvent(true, false, 0, 0, 0, postId));
                    }
                    PostDetailActivity.this.finish();
                } else if (baseEntity.getStatus() == 301) {
                    showToast("帖子已被删除");
                    hideAndFinishDelayed();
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
     * 显示帖子
     *
     * @param post
     */
    public final void bindPostDetails(PostEntity post) {
        // The parameter hides the post field; the method only reads it and fills the header views
        // from it.
        if (post == null) {
            return;
        }
        // For the viewer's own post the delete button appears; for others the title-bar more icon
        // appears and delete is hidden.
        if (post.getIsMine()) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        }
        if (post.getBy() != null) {
            // Once set, hasOuid stays true for the rest of this screen and blocks profile and chat
            // navigation for the author and commenters.
            if (!TextUtils.isEmpty(post.getBy().getOuid())) {// 帖子作者有OUID
                hasOuid = true;
            }
            userName.setText(post.getBy().getName());
            // Loads the author avatar with a size of 54 dp.
            ImageLoader.displayImageDP(post.getBy().getImg_url(), userPhoto, 54);
        }
        createTime.setText(DateUtils.formatDateTime(post.getCreate_at()));
        praiseCount.setText(post.getLike_count() + ""); // 赞数
        if (post.getLiked()) {// 我是否赞过.
            praiseIcon.setImageResource(R.mipmap.icon_praise_liked);
        } else {
            praiseIcon.setImageResource(R.mipmap.icon_praise_like);
        }
        commentCount.setText(post.getComment_count() + "");// 评论数
        visitCount.setText(post.getVisit_count() + "");// 浏览量
        if (post.getRecommend_value() > 0) {// 是否推荐
            recommendIcon.setVisibility(View.VISIBLE);
        } else {
            recommendIcon.setVisibility(View.GONE);
        }
        String options = post.getOptions();
        // Options are matched by substring, so a value such as "admin,vote" shows both the manager
        // and vote icons.
        if (options != null) {
            if (options.contains("admin")) {
                managerIcon.setVisibility(View.VISIBLE);// 管理
            }
            if (options.contains("stick")) {// 是否置顶
                stickyIcon.setVisibility(View.VISIBLE);
            }
            if (options.contains("vote")) {// 投票帖
                voteIcon.setVisibility(View.VISIBLE);
            }
        }
        final String mirror_content = post.getMirror_content();
        // A post flagged illegal turns off liking, commenting and sharing, hides its text and
        // images, and shows mirror_content as the tip; only the author gets the appeal button.
        if (options != null && options.contains("illegal")) {
            isIllegal = true;
            shareButton.setClickable(false);
            sendButton.setClickable(false);
            sendButton.setEnabled(false);
            commentInput.setClickable(false);
            commentInput.setEnabled(false);
            commentCount.setClickable(false);
            praiseLayout.setClickable(false);
            praiseLayout.setEnabled(false);
            contentText.setVisibility(View.GONE);
            imagePagerLayout.setVisibility(View.GONE);
            illegalTip.setText(mirror_content);
            illegalTip.setVisibility(View.VISIBLE);
            if (post.getIsMine()) {
                // 是自己的疑似帖,可申诉
                appealButton.setVisibility(View.VISIBLE);
            }
        } else {// 本帖可用.
            sendButton.setEnabled(true);
            // mirror_content takes priority and is rendered through HtmlUtil; plain content is
            // used only when it is empty, and the text view is hidden when both are empty.
            if (TextUtils.isEmpty(mirror_content) && TextUtils.isEmpty(post.getContent())) {
                contentText.setVisibility(View.GONE);
            } else {
                contentText.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(mirror_content)) {
                    contentText.setText(HtmlUtil.fatchHtmlContent(mirror_content));
                } else {
                    contentText.setText(post.getContent());
                }
            }
            // Only the first VoteInfo is shown. An available vote fills the selectable options
            // list; otherwise the results list is filled and the button is disabled as already
            // voted.
            if (post.getVoteInfos() != null && post.getVoteInfos().size() > 0) {
                voteButton.setVisibility(View.VISIBLE);
                voteDesc.setVisibility(View.VISIBLE);
                VoteInfo vote = post.getVoteInfos().get(0);
                if (vote.isAvailable()) {// 判断投票是否有效
                    // The list height is 40 dp per option in getItem_data: with 3 options the list
                    // is 120 dp tall.
                    float h = DisplayUtils.dpToPx(mActivity, 40) * vote.getItem_data().size();
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) h);
                    voteListView.setLayoutParams(params);
                    voteId = vote.getId();// 投票帖ID
                    voteItems.clear();
                    voteItems.addAll(vote.getItem_data());// 投票选项
                    voteAdapter.notifyDataSetChanged();
                    voteDesc.setText(vote.getDesc());// 投票描述
                } else {// 不可投票,显示结果
                    // Results use the same sizing rule as the options list: 40 dp per item.
                    float h = DisplayUtils.dpToPx(mActivity, 40) * vote.getItem_data().size();
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) h);
                    voteResultListView.setLayoutParams(params);
                    voteListView.setVisibility(View.GONE);
                    voteResultListView.setVisibility(View.VISIBLE);
                    voteResultItems.clear();
                    voteResultItems.addAll(vote.getItem_data());// 投票结果选项
                    voteResultAdapter.notifyDataSetChanged();// 通知为显示结果
                    voteButton.setText("您已投票");
                    voteButton.setTextColor(ContextCompat.getColor(mActivity, R.color.line_color));
                    voteButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.hhcc_common_button_pressed));
                    voteButton.setClickable(false);
                    voteButton.setEnabled(false);
                }
            }
            // Stored so the share button can pick the first image later.
            imageUrls = post.getImg_urls();
            showImages(imageUrls);
            // Opens the composer once, quoting the comment passed in the intent. This is reached
            // only for posts that are not flagged illegal.
            if (openCommentOnLoad) {
                openCommentOnLoad = false;
                openCommentComposer(false);
            }
        }
    }

    /**
     * @param itemId
     */
    public final void submitVote(final String itemId) {
        // Uses voteId stored by bindPostDetails for the available vote. On status 110 the results
        // from the reply replace the options list in place; 303 and unknown statuses show the
        // server's message, and 500 shows a server-error toast.
        ApiClient.showDialog(mActivity);
        JSONObject param = new JSONObject();
        param.put("itemids", itemId);
        ApiClient.postBBS("social", "POST", "sns/common/" + voteId + "/vote", param, new ApiCallback() {

            @Override
            public void onFail(Call call, IOException e) {
                ApiClient.cancelDialog();
                AppLog.e("statusCode:" + e.toString());
                showToast("投票失败");
            }

            @Override
            public void onSuccess(Call call, String response) {
                ApiClient.cancelDialog();

                BaseDataEntity baseEntity = ApiClient.parseData(mActivity, response);
                if (baseEntity == null) {
                    showToast("投票失败");
                    return;
                }
                if (baseEntity.getStatus() == 110) {
                    VoteInfo vote = JsonUtils.parseObject(baseEntity.getData(), VoteInfo.class);
                    showToast("投票成功");
                    voteListView.setVisibility(View.GONE);
                    // The results list takes the options list's layout params, so it keeps the 40
                    // dp-per-item height computed in bindPostDetails.
                    voteResultListView.setLayoutParams(voteListView.getLayoutParams());
                    voteResultListView.setVisibility(View.VISIBLE);
                    voteResultItems.clear();
                    voteResultItems.addAll(vote.getItem_data());
                    voteResultAdapter.notifyDataSetChanged();// 通知为显示结果
                    voteButton.setText("您已投票");
                    voteButton.setTextColor(ContextCompat.getColor(mActivity, R.color.line_color));
                    voteButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.hhcc_common_button_pressed));
                    voteButton.setClickable(false);
                } else if (baseEntity.getStatus() == 301) {
                    showToast("帖子已被删除");
                    hideAndFinishDelayed();
                } else if (baseEntity.getStatus() == 303) {
                    showToast(baseEntity.getMessage());
                } else if (baseEntity.getStatus() == 500) {
                    showToast("服务器出错");
                } else {
                    showToast(baseEntity.getMessage());
                }
            }
        });
    }

    /**
     * 加载更多评论
     */
    public final void loadMoreComments() {
        // The first page asks for 50 comments and later pages for 10. Example: the first call has
        // an empty cursor, so it clears the list and sends limit 50 without cmtid; after 50 arrive
        // the cursor is the 50th id, and the next call sends limit 10 with that cmtid.
        JSONObject params = new JSONObject();
        if (comments.size() >= 50) {
            params.put("limit", 10);
        } else {
            params.put("limit", 50);
        }
        if (!TextUtils.isEmpty(lastCommentId)) {
            params.put("cmtid", lastCommentId);
        } else {
            comments.clear();
        }
        ApiClient.postBBS("social", "GET", "sns/post/" + postId + "/comment", params, new ApiCallback() {

            @Override
            public void onFail(Call call, IOException e) {
                // Ends the load-more spinner started by the refresh layout on both failure and
                // success.
                refreshLayout.endLoadingMore();
                showToast("加载失败");
            }

            @Override
            public void onSuccess(Call call, String response) {
                refreshLayout.endLoadingMore();
                BaseDataEntity baseEntity = ApiClient.parseData(mActivity, response);
                if (baseEntity == null) {
                    return;
                }
                int status = baseEntity.getStatus();
                // Statuses 110 and 301 are both parsed as a comment list; any other status is
                // dropped silently.
                if (status == 110 || status == 301) {
                    List<CommentEntity> list = JsonUtils.parseArray(baseEntity.getData(), CommentEntity.class);
                    if (list != null && list.size() > 0) {
                        // A page shorter than 10 ends paging, so a first page of 7 comments also
                        // stops further loads.
                        if (list.size() < 10) {
                            canLoadMore = false;
                        }
                        comments.addAll(list);
                        commentAdapter.notifyDataSetChanged();
                        // The cursor moves to the last comment of this page, and stays unchanged
                        // if that entry is null.
                        CommentEntity last = list.get(list.size() - 1);
                        if (last != null) {// 非空时才更新分页ID
                            lastCommentId = last.getId();
                        }
                    } else {
                        // An empty page after 50 or more loaded comments ends paging and tells the
                        // user there is nothing more; an empty first page shows nothing.
                        if (comments.size() >= 50) {// 已经到底
                            canLoadMore = false;// 不能再加载更多
                            showToast("没有更多了");
                        }
                    }
                }
            }
        });
    }

    /**
     * 点赞/取消点赞
     *
     * @param action
     */
    public final void updateLikeState(String postId, String action) {
        // action is "like" or "dislike" and becomes the last path segment. The local count and
        // icon are already changed by togglePraise; only status 303 gives feedback, a toast saying
        // the account is blocked from liking, and failures are silent.
        ApiClient.postBBS("social", "PUT", "sns/common/post/" + postId + "/" + action, null, new ApiCallback() {

            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity baseEntity = ApiClient.parseData(mActivity, response);
                if (baseEntity == null) {

                    return;
                }
                if (baseEntity.getStatus() == 303) {
                    showToast("您的账号已被封禁,暂时无法喜欢");
                }
            }

            @Override
            public void onFail(Call call, IOException e) {

            }
        });
    }
}
