/*
 * Shows one column article with its related posts and comments, and lets the user like, share,
 * comment on, reply to, report and copy from it. A WebView inside the RecyclerView header loads
 * the article page. Meanwhile loadPostById fetches the post's metadata, then starts paged comment
 * loading and bindPostDetail. The list `comments` holds related posts first and CommentEntity
 * items after them, and click handlers tell the two apart by index. `isLoading` blocks most input
 * until onPageShown hides the loading animation. Commenting goes through CommTranCommentActivity
 * with request code 2046, and a deleted post finishes the screen through handler message 1.
 */
package com.dallelin.flowercare.activitys.community;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.activitys.common.PhotoPagerActivity;
import com.dallelin.flowercare.entity.community.AwardBean;
import com.dallelin.flowercare.entity.community.CommentEntity;
import com.dallelin.flowercare.entity.community.PostEntity;
import com.dallelin.flowercare.entity.community.RelatePostEntity;
import com.dallelin.flowercare.entity.shop.BaseDataEntity;
import com.dallelin.flowercare.eventbus.PostDetailEvent;
import com.dallelin.flowercare.view.ExpCoinToast;
import com.dallelin.flowercare.view.ScrollListener;
import com.dallelin.flowercare.activitys.common.WebViewActivity;
import com.dallelin.hhcc_common.base.BaseActivity;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import com.dallelin.flowercare.view.refresh.RefreshViewHolder;

import com.dallelin.flowercare.adapter.community.TopicAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.dallelin.flowercare.jsbridge.ActivityJsInterface;
import com.dallelin.flowercare.jsbridge.ImageJsInterface;
import com.dallelin.flowercare.jsbridge.OpenPageJsInterface;
import com.dallelin.flowercare.jsbridge.UserJsInterface;

import com.dallelin.flowercare.listener.OnItemClickListener;

import com.dallelin.flowercare.entity.community.FeedItem;

import com.dallelin.hhcc_common.base.utils.ClipboardUtils;
import com.dallelin.hhcc_common.base.utils.DisplayUtils;
import com.dallelin.flowercare.utils.ImageCompressor;
import com.dallelin.hhcc_common.base.utils.JsonUtils;
import com.dallelin.hhcc_common.base.utils.AppLog;

import okhttp3.Call;

import pl.droidsonroids.gif.GifImageView;

import org.greenrobot.eventbus.EventBus;

import com.dallelin.flowercare.utils.permission.PermissionUtils;
import com.dallelin.flowercare.api.ApiCallback;
import com.dallelin.flowercare.api.ApiClient;
import com.dallelin.flowercare.listener.OnCommentPhotoClickListener;
import com.dallelin.flowercare.listener.OnUserPhotoClickListener;
import com.dallelin.flowercare.utils.AnimUtils;

public class TopicDetailsActivity2 extends BaseActivity implements View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate {
    /**
     * Id of the post being shown; it comes from the "postId" extra and is used in every API path
     * and event this screen builds.
     */
    public String postId = "";
    public PostEntity post;
    /**
     * Paging cursor for comments: the id of the last comment received. When it is null or empty,
     * loadComments starts from the first page and clears the list.
     */
    public String lastCommentId;
    public TopicAdapter adapter;
    /**
     * Shared backing list of the adapter. Indexes below relatedPosts.size() hold RelatePostEntity
     * items and the rest hold CommentEntity items, so each cast in the click handlers depends on
     * that split.
     */
    public List<FeedItem> comments;
    /**
     * Counts resources loaded by the WebView while isLoading is true; onLoadResource resets it to
     * 0 on every second resource.
     */
    public int loadCount;
    public String postUrl;
    /**
     * Set when the screen is opened with a "cmtId" extra. onPageShown reads it once and clears it,
     * so the reply editor opens a single time after the page becomes visible.
     */
    public boolean isReplying;
    public String replyUname;
    /**
     * Set to the author's ouid when a comment is tapped, but to "ouid||uid" when reply is chosen
     * from the long-press menu.
     */
    public String replyUid;
    public String replyCmtId;
    public FrameLayout titleBar;
    public View topLayout;
    public TextView titleText;
    public BGARefreshLayout refreshLayout;
    public View headerView;
    public WebView webView;
    public TextView relatedView;
    public LinearLayout praiseLayout;
    public ImageView praiseIcon;
    public ImageView shareIcon;
    public ImageView shadowView;
    public TextView viewCountView;
    public TextView praiseCountView;
    public TextView commentCountView;
    public FrameLayout rootView;
    public RecyclerView recyclerView;
    public LinearLayout bottomLayout;
    public TextView commentInput;
    public Button sendButton;
    public GifImageView gifPhoto;
    public FrameLayout gifLayout;
    /**
     * Starts true so clicks are ignored until the article is shown. It goes back to true when the
     * retry button reloads the page.
     */
    public boolean isLoading = true;
    public LinearLayout emptyLayout;
    public TextView emptyText;
    public Button emptyButton;
    public List<RelatePostEntity> relatedPosts;
    /**
     * Adapter-list index of the long-pressed comment, read later by the delete callback.
     */
    public int selectedCommentIndex = -1;
    public MaterialDialog dialog;
    public TagFlowLayout tagLayout;
    public ArrayList<String> reportReasons;
    /**
     * Cleared when a page comes back shorter than 10 items, or empty once 50 or more items are
     * loaded. loadPostById sets it again.
     */
    public boolean hasMoreComments = true;
    public String complaintObjId;
    /**
     * Stays "post" unless a comment is reported, and then the long-press handler sets it to
     * "comment" before opening the report dialog.
     */
    public String complaintType = "post";
    public String suspectId;
    /**
     * Request code of the storage-permission request made in sharePost and checked in
     * onRequestPermissionsResult.
     */
    public static final int STORAGE_REQUEST_CODE = 12;
    public boolean hasStoragePermission = false;
    public String savedImageUrl;
    /**
     * Passed by value to UserJsInterface in initWebView, so a later change to this field does not
     * reach that interface.
     */
    public boolean isFirstLoad = false;

    /**
     * 页面可见处理
     */
    public final void onPageShown() {
        // Only the first call after isLoading becomes true does anything. onPageCommitVisible,
        // onPageFinished and the delayed message 12 can each call this, but the reply editor still
        // opens only once.
        if (isLoading) {
            // 数据加载完毕
            isLoading = false;
            gifLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            if (isReplying) {
                isReplying = false;
                openCommentEditor(false);
            }
        }
    }

    /**
     * Built when the activity is constructed, so messages run on the UI thread. Message 1 comes
     * from onPostDeleted and message 12 from onLoadResource, and both are sent with a delay.
     * Returning true marks each message as handled.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int what = msg.what;
            if (what == 1) {
                // The first argument is true here, while onBackPressed posts false with the
                // current counts; this tells listeners the post was removed rather than just left.
                EventBus.getDefault().post(new PostDetailEvent(true, false, 0, 0, 0, postId));
                finish();
            } else if (what == 12) {
                onPageShown();
            }

            return true;
        }
    });

    /**
     * 列表滚动时标题栏渐变显示或隐藏
     */
    public ScrollListener scrollListener = new ScrollListener() {

        @Override
        public void onHide() {
            // Hides the shadow at once while the bar slides up by its own height, out of view.
            shadowView.setImageAlpha(0);
            titleBar.animate().translationY(-titleBar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
        }

        @Override
        public void onShow() {
            titleBar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
        }

        @Override
        public void onTranslate(int translation) {
            // The translation value is used directly as an alpha, so it is expected in 0–255. For
            // example, 128 makes the bar background half opaque, sets the shadow to 127 and the
            // title to about 0.50.
            titleBar.setBackgroundColor(ContextCompat.getColor(activity, R.color.app_content_color));
            titleBar.getBackground().setAlpha(translation);
            shadowView.setImageAlpha(255 - translation);
            titleText.setAlpha(translation / 255f);
            if (topLayout != null) {
                topLayout.getBackground().setAlpha(translation);
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstate) {
        super.onCreate(savedInstate);
        setContentView(R.layout.activity_topic_details2);
    }

    @Override
    public void onDestroy() {
        // Dismisses the cached report dialog so it is not left attached to a destroyed window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Drops any pending message 1 or 12, so a delayed finish or onPageShown cannot run after
        // the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2046 is the request code openCommentEditor uses. A missing data Intent (for example, the
        // user backed out) changes nothing.
        if (requestCode == 2046 && data != null) {
            // 评论页返回
            if (data.hasExtra("delete")) {
                // The comment screen reports through the "delete" extra that the post no longer
                // exists, and this handles that the same way as a 301 from loadPostById.
                onPostDeleted();
            } else {
                // Assumes post is loaded, which holds because the comment editor can only be
                // opened once onPageShown has run or from an existing comment.
                post.setComment_count(post.getComment_count() + 1);
                commentCountView.setText(post.getComment_count() + "");
                CommentEntity commentEntity = (CommentEntity) data.getSerializableExtra("commentEntity");
                // The new comment goes to the end of the combined list; the list is then updated
                // at, and scrolled to, its last adapter position.
                comments.add(commentEntity);
                adapter.update(adapter.getItemCount() - 1);
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (post != null) {
            // Sends back the like state and the visit, like and comment counts, so the screen that
            // opened this one can refresh its copy of the post.
            EventBus.getDefault().post(new PostDetailEvent(false, post.getLiked(), post.getLike_count(), post.getVisit_count(), post.getComment_count(), post.getId()));
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Every button on the page, share and like included, is inert until onPageShown clears
        // isLoading.
        if (isLoading) {
            return;
        }
        switch (v.getId()) {
            case R.id.comm_topic_item_iv_share:
            case R.id.title_bar_more:
                sharePost();
                break;
            case R.id.comm_topic_item_praise_layout:
                toggleLike();
                break;
            case R.id.comm_topic_item_tv_comment:
            // Both the comment-count label and the input box start a top-level comment: passing
            // true clears any reply target left from a tapped comment.
            case R.id.postdetail_et_input_comment:
                if (post != null) {
                    openCommentEditor(true);
                }
                break;
            case R.id.postdetail_btn_send:
                // The send button only shows a prompt that nothing has been entered. Real comments
                // are typed and sent in CommTranCommentActivity.
                showMessage("还没有输入任何信息");
                break;
        }
    }

    @Override
    public void initTitleBar() {
        titleBar = (FrameLayout) findViewById(R.id.title_bar_layout);
        titleBar.setBackgroundColor(ContextCompat.getColor(activity, R.color.app_content_color));

        Window window = getWindow();
        // 状态栏沉浸
        fitStatusBar(titleBar);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);

        // The bar starts fully transparent with an invisible title; scrollListener.onTranslate
        // fades both in as the list scrolls.
        titleBar.getBackground().setAlpha(0);
        titleText = (TextView) findViewById(R.id.title_bar_title);
        titleText.setText("专题文章");
        titleText.setAlpha(0);
        if (topLayout != null) {
            topLayout.getBackground().setAlpha(0);
        }
        ImageView returnView = (ImageView) findViewById(R.id.title_bar_return);
        returnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ImageView moreView = (ImageView) findViewById(R.id.title_bar_more);
        // The right-hand title button is reused as a share button and is routed through onClick to
        // sharePost.
        moreView.setImageResource(R.mipmap.img_titlebar_button_share_white_normal);
        moreView.setVisibility(View.VISIBLE);
        moreView.setOnClickListener(this);
    }

    @Override
    public void initListeners() {
        // These views are assigned in initViews, so this must run after it or each call throws
        // NullPointerException.
        praiseLayout.setOnClickListener(this);
        commentCountView.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        commentInput.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        shadowView = (ImageView) findViewById(R.id.topic_top_iv_shadow);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bga_refersh);
        refreshLayout.setDelegate(this);
        refreshLayout.setPullDownRefreshEnable(false);
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(activity, true));
        // The header is inflated without a parent and is only attached when initData adds it to
        // the adapter.
        headerView = LayoutInflater.from(activity).inflate(R.layout.layout_topic_detail_top, null);
        // The header is at least one screen plus 48 dp tall, and the WebView at least one screen
        // tall. This keeps the comments below the fold while the article is still loading.
        headerView.setMinimumHeight(DisplayUtils.getDisplaySize(activity).y + DisplayUtils.dpToPx(activity, 48.0f));
        webView = (WebView) headerView.findViewById(R.id.topic_detail_webview);
        webView.setMinimumHeight(DisplayUtils.getDisplaySize(activity).y);
        relatedView = (TextView) headerView.findViewById(R.id.topic_detail_tv_related_post);
        praiseLayout = (LinearLayout) headerView.findViewById(R.id.comm_topic_item_praise_layout);
        praiseIcon = (ImageView) headerView.findViewById(R.id.comm_topic_item_iv_praise);
        shareIcon = (ImageView) headerView.findViewById(R.id.comm_topic_item_iv_share);
        viewCountView = (TextView) headerView.findViewById(R.id.comm_topic_item_tv_view);
        praiseCountView = (TextView) headerView.findViewById(R.id.comm_topic_item_tv_praise_num);
        commentCountView = (TextView) headerView.findViewById(R.id.comm_topic_item_tv_comment);
        rootView = (FrameLayout) findViewById(R.id.postdetail_rootview);
        recyclerView = (RecyclerView) findViewById(R.id.topic_lv);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The scroll listener is given a 100 dp title-bar height.
        scrollListener.setTitleBarHeight(DisplayUtils.dpToPx(activity, 100.0f));
        recyclerView.addOnScrollListener(scrollListener);
        bottomLayout = (LinearLayout) findViewById(R.id.postdetail_bottom_layout);
        commentInput = (TextView) findViewById(R.id.postdetail_et_input_comment);
        sendButton = (Button) findViewById(R.id.postdetail_btn_send);
        gifPhoto = (GifImageView) findViewById(R.id.topic_gif_photo);
        gifLayout = (FrameLayout) findViewById(R.id.topic_gif_layout);
        // Must come after headerView is inflated, because the empty-state views are looked up
        // inside the header.
        initEmptyView();
        // Sizes the empty state to the screen height minus 98 dp, so the retry prompt fills the
        // visible area.
        emptyLayout.getLayoutParams().height = DisplayUtils.getDisplaySize(activity).y - DisplayUtils.dpToPx(activity, 98.0f);
        emptyLayout.requestLayout();

        // Needs webView to be assigned first, and must run before initData calls loadUrl so the
        // settings, bridges and clients are in place.
        initWebView();
    }

    @Override
    public void initData() {
        // The order of these reasons matches the tag positions in the report dialog, since
        // submitReport gets the text by the selected index.
        reportReasons = new ArrayList<>();
        reportReasons.add("营销诈骗");
        reportReasons.add("淫秽色情");
        reportReasons.add("侵权投诉");
        reportReasons.add("不文明用语");
        reportReasons.add("侮辱诋毁");
        reportReasons.add("广告骚扰");
        reportReasons.add("其他理由");
        Intent intent = getIntent();
        postId = intent.getStringExtra("postId");
        // A "cmtId" extra means the screen was opened to reply to a comment. The reply target is
        // kept here and the editor opens once the page is visible.
        if (intent.hasExtra("cmtId")) {
            isReplying = true;
            replyCmtId = intent.getStringExtra("cmtId");
            replyUname = intent.getStringExtra("cmtUname");
            replyUid = intent.getStringExtra("cmtUid");
        }
        postUrl = intent.getStringExtra("url");
        // When no URL is given, builds one from the configured base URL, "/articles/" and the post
        // id.
        if (TextUtils.isEmpty(postUrl)) {
            postUrl = AppConfig.baseUrl + "/articles/" + postId;
        }
        // 加载文章内容
        webView.loadUrl(postUrl);
        AppLog.d("Url===>" + postUrl);
        comments = new ArrayList<>();
        // The adapter wraps the same comments list, so later inserts into comments are shown after
        // a notify or update call.
        adapter = new TopicAdapter(activity, comments, 0);
        adapter.setOnUserPhotoClickedListener(new OnUserPhotoClickListener() {
            @Override
            public void onUserPhotoClicked(int position) {
                if (isLoading) {
                    return;
                }
                // relatedPosts is filled by bindPostDetail, and isLoading is only cleared after
                // the page loads. The index test therefore splits related posts, at the front of
                // the list, from comments.
                if (position < relatedPosts.size()) {
                    // 点击头像去相关贴子
                    RelatePostEntity post = (RelatePostEntity) comments.get(position);
                    // Opens the related post in PostDetailActivity, whatever its type; a tap on
                    // the item itself also checks for the "column" type.
                    Intent intent = new Intent(activity, PostDetailActivity.class);
                    intent.putExtra("postId", post.getId());
                    startActivity(intent);
                } else {
                    // 评论回复 查看用户信息
                    CommentEntity comment = (CommentEntity) comments.get(position);
                    if (comment != null) {
                        Intent intent = new Intent(activity, UserPageActivity.class);
                        if (comment.isIsMine()) {
                            intent.putExtra("isMine", true);
                        }
                        intent.putExtra("userId", comment.getAuthor().getUid());
                        intent.putExtra("userName", comment.getAuthor().getName());
                        startActivity(intent);
                    }
                }
            }
        });
        adapter.setOnCommentPhotoClickedListener(new OnCommentPhotoClickListener() {
            @Override
            public void onCommentPhotoClicked(int position) {
                // Only comment rows open the photo pager, starting at the first image; taps on
                // related-post rows are ignored.
                if (position >= relatedPosts.size()) {
                    CommentEntity comment = (CommentEntity) comments.get(position);
                    if (comment != null) {
                        Intent intent = new Intent(activity, PhotoPagerActivity.class);
                        intent.putStringArrayListExtra("photoUrlList", comment.getImg_urls());
                        intent.putExtra("photoIndex", 0);
                        activity.startActivity(intent);
                    }
                }
            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                if (isLoading) {
                    return;
                }
                if (position < relatedPosts.size()) {
                    // 点击跳转相关文章
                    RelatePostEntity post = (RelatePostEntity) comments.get(position);
                    if (post != null) {
                        Intent intent;
                        // Related items of type "column" open another instance of this screen with
                        // their own URL; other types open PostDetailActivity.
                        if ("column".equals(post.getType())) {
                            intent = new Intent(activity, TopicDetailsActivity2.class);
                            intent.putExtra("url", post.getUrl());
                        } else {
                            intent = new Intent(activity, PostDetailActivity.class);
                        }
                        intent.putExtra("postId", post.getId());
                        startActivity(intent);
                    }
                } else {
                    CommentEntity comment = (CommentEntity) comments.get(position);
                    // Tapping one's own comment does nothing; tapping someone else's starts a
                    // reply to that comment.
                    if (comment != null && !comment.isIsMine()) {
                        CommentEntity.AuthorBean author = comment.getAuthor();
                        if (author != null) {
                            replyUname = author.getName();
                            replyUid = author.getOuid();
                            replyCmtId = comment.getId();
                            // 延迟滚动到该评论
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.scrollToPosition(position + 1);
                                }
                            }, 250);
                            // Passes false so the reply target just set is sent to the editor
                            // instead of being cleared.
                            openCommentEditor(false);
                        }
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                // Returning true consumes the long press even when nothing happens, so no click
                // follows it.
                if (isLoading) {
                    return true;
                }
                if (position < relatedPosts.size()) {
                    // 长按相关文章 do nothing
                } else {
                    selectedCommentIndex = position;
                    final CommentEntity comment = (CommentEntity) comments.get(position);
                    if (comment != null) {
                        if (comment.isIsMine()) {
                            // The own-comment menu copies on item 0 and deletes on any other item,
                            // using the index saved in selectedCommentIndex.
                            new MaterialDialog.Builder(activity).items(R.array.operate_mine_comment).itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    if (which == 0) {
                                        // 复制
                                        ClipboardUtils.copyToClipboardToast(getApplicationContext(), comment.getContent(), "已复制");
                                    } else {
                                        // 删除该评论
                                        deleteComment(selectedCommentIndex, comment.getId());
                                    }
                                }
                            }).show();
                        } else {
                            // The menu for another user's comment maps items 0–3 to copy, reply,
                            // private message and report.
                            new MaterialDialog.Builder(activity).items(R.array.operate_other_comment).itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    switch (which) {
                                        case 0:
                                            // 复制
                                            ClipboardUtils.copyToClipboardToast(getApplicationContext(), comment.getContent(), "已复制");
                                            break;
                                        case 1:
                                            // 回复
                                            CommentEntity.AuthorBean author = comment.getAuthor();
                                            if (author != null) {
                                                replyUname = author.getName();
                                                // This reply path joins ouid and uid with "||",
                                                // unlike the tap path, which sends the ouid only.
                                                replyUid = author.getOuid() + "||" + author.getUid();
                                                replyCmtId = comment.getId();
                                                openCommentEditor(false);
                                            }
                                            break;
                                        case 2:
                                            // 私信
                                            if (comment != null && !comment.isIsMine()) {
                                                CommentEntity.AuthorBean chatAuthor = comment.getAuthor();
                                                if (chatAuthor != null) {
                                                    Intent msgIntent = new Intent(activity, ChatMessageActivity.class);
                                                    msgIntent.putExtra("name", chatAuthor.getName());
                                                    msgIntent.putExtra("id", chatAuthor.getUid());
                                                    startActivity(msgIntent);
                                                }
                                            }
                                            break;
                                        case 3:
                                            // 举报
                                            if (post != null && comment != null && !comment.isIsMine()) {
                                                complaintObjId = comment.getId();
                                                suspectId = comment.getAuthor().getUid();
                                                complaintType = "comment";
                                                showReportDialog();
                                            }
                                            break;
                                    }
                                }
                            }).show();
                        }
                    }
                }
                return true;
            }
        });
        recyclerView.setAdapter(adapter);
        // The header is added after the adapter is attached, and notifyDataSetChanged makes the
        // list show it.
        adapter.addHeader(headerView);
        adapter.notifyDataSetChanged();
        // Starts the data load. Comments are only requested after the post metadata comes back
        // with a success status.
        loadPostById(postId);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning false tells the refresh layout not to show load-more. Paging starts only once
        // the first 50-item page has filled the list. For example, with 30 items nothing loads,
        // while 3 related posts plus 47 comments make 50 and allow a load.
        if (comments.size() < 50 || !hasMoreComments) {
            return false;
        }
        loadComments();
        return true;
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a denial is handled, by showing how to grant storage access in settings; a grant
        // does not restart the share.
        if (requestCode == STORAGE_REQUEST_CODE) {
            if (!PermissionUtils.checkPermissionsResult(grantResults)) {
                PermissionUtils.showPermissionDialog(activity, "分享图片需要[读写手机存储]权限"
                        + "\n请点击\"设置\"-\"权限管理\"-开启[读写手机存储]权限。");
            }
        }
    }

    public final void initWebView() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for the page to use the four bridge objects registered below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        // 允许JS自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webView.setFocusable(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Exposes the bridges to page script under the names "user", "openPage", "image" and
        // "activity".
        webView.addJavascriptInterface(new UserJsInterface(isFirstLoad), "user");
        webView.addJavascriptInterface(new OpenPageJsInterface(activity), "openPage");
        webView.addJavascriptInterface(new ImageJsInterface(activity), "image");
        webView.addJavascriptInterface(new ActivityJsInterface(activity), "activity");
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress is only logged; showing the page is left to the WebViewClient
                // callbacks.
                if (newProgress >= 100) {
                    AppLog.d("onProgressChanged------");
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                AppLog.d("title:" + title);
                if (!TextUtils.isEmpty(title)) {
                    // A page whose title contains "error" in any case, such as "404 Error", is
                    // replaced by the empty layout with its retry button.
                    if (title.toLowerCase().contains("error")) {
                        setEmptyLayoutGone(false);
                    }
                }
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }
        });

        /**
         * 通向网页窗口的设置, 是否响应页面状态等
         */
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // While loading, every second resource schedules message 12. The first resource
                // takes loadCount from 0 to 1; the second sees 1, posts message 12 after 100 ms
                // and resets the count to 0. The page can therefore appear before onPageFinished
                // fires.
                if (isLoading) {
                    int count = loadCount;
                    if (count == 1) {
                        // 第二次加载资源时延迟显示页面
                        handler.sendEmptyMessageDelayed(12, 100);
                        loadCount = 0;
                    } else {
                        loadCount++;
                    }
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Both this callback and onPageFinished call onPageShown, and whichever comes
                // first ends the loading state.
                onPageShown();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageShown();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String request) {
                // Both overloads send every navigation to openUrl, which returns true for any
                // non-null URI. Links therefore open in WebViewActivity instead of replacing the
                // article.
                return openUrl(Uri.parse(request));
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openUrl(request.getUrl());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the article itself failing hides it; a failed image or script leaves it shown.
                if (!request.isForMainFrame()) {
                    return;
                }
                // On API 28 and later, a main-frame error whose description is exactly
                // "net::ERR_CLEARTEXT_NOT_PERMITTED" is ignored, and the loading state is left as
                // it is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    CharSequence description = error.getDescription();
                    if (description != null && description.toString().equals("net::ERR_CLEARTEXT_NOT_PERMITTED")) {
                        return;
                    }
                }
                // Ends the loading state directly, without onPageShown, so a pending reply editor
                // is not opened on a failed page.
                isLoading = false;
                gifLayout.setVisibility(View.GONE);
                setEmptyLayoutGone(false);
            }
        });

        /**
         * 将webView下载事件交给第三方客户端处理
         */
        webView.setDownloadListener(new DownloadListener() {
            /**
             * Notify the host application that a file should be downloaded
             * @param url The full url to the content that should be downloaded
             * @param userAgent the user agent to be used for the download.
             * @param contentDisposition Content-disposition http header, if present.
             * @param mimetype The mimetype of the content reported by the server
             * @param contentLength The file size reported by the server
             */
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not done in place; the URL is given to whichever app handles
                // ACTION_VIEW for it.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = webView.getHitTestResult();
                // Only images, plain or inside a link, offer the save option.
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // Kept in a field because the dialog callback runs later and reads the URL
                    // from here.
                    savedImageUrl = result.getExtra();
                    new MaterialDialog.Builder(activity).items(new CharSequence[]{"保存到手机"}).itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            //保存到手机
                            if (PermissionUtils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                saveImage(savedImageUrl);
                            } else {
                                PermissionUtils.showPermissionDialog(activity, "保存图片到相册需要[读写手机存储]权限"
                                        + "\n请点击\"设置\"-\"权限管理\"-打开[读写手机存储]权限。");
                            }
                        }
                    }).show();
                }
                // Returning false leaves the long press unconsumed, so the WebView's own handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * 加载评论
     */
    public final void loadComments() {
        JSONObject params = new JSONObject();
        // The first request asks for 50 items and later ones for 10. The check counts every item
        // in comments, related posts included.
        if (comments.size() >= 50) {
            params.put("limit", 10);
        } else {
            params.put("limit", 50);
        }
        // With no cursor, this is a first-page load, so the list is cleared synchronously before
        // the request is sent.
        if (!TextUtils.isEmpty(lastCommentId)) {
            params.put("cmtid", lastCommentId);
        } else {
            comments.clear();
        }
        ApiClient.postBBS("social", "GET", "sns/post/" + postId + "/comment", params, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                refreshLayout.endLoadingMore();
                showMessage("加载失败");
            }

            @Override
            public void onSuccess(Call call, String response) {
                refreshLayout.endLoadingMore();
                BaseDataEntity data = ApiClient.parseData(activity, response);
                if (data == null) {
                    return;
                }
                int status = data.getStatus();
                // Both 110 and 301 responses are parsed as a comment array.
                if (status == 110 || status == 301) {
                    List<CommentEntity> list = JsonUtils.parseArray(data.getData(), CommentEntity.class);
                    if (list != null && list.size() > 0) {
                        // A page shorter than 10 marks the end. For example, after a 50-item first
                        // page, a page of 7 stops further loading. A first page with fewer than 10
                        // comments also clears the flag.
                        if (list.size() < 10) {
                            hasMoreComments = false;
                        }
                        comments.addAll(list);
                        adapter.notifyDataSetChanged();
                        // The cursor advances to the last comment of this page, so the next
                        // request continues after it.
                        CommentEntity last = list.get(list.size() - 1);
                        if (last != null) {
                            lastCommentId = last.getId();
                        }
                    } else {
                        // An empty page only counts as the end, with a message, once 50 or more
                        // items are loaded; an empty first page stays silent.
                        if (comments.size() >= 50) {
                            hasMoreComments = false;
                            showMessage("没有更多了");
                        }
                    }
                }
            }
        });
    }

    public final void loadPostById(String postId) {
        // Fetches the post's metadata by visiting it, with no parameters. The article body comes
        // from the WebView, not from this call.
        ApiClient.postBBS("social", "GET", "sns/post/" + postId + "/visit", null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity data = ApiClient.parseData(activity, response);
                if (data == null) {
                    showMessage("加载失败");
                    return;
                }
                if (data.getStatus() == 110) {
                    post = JsonUtils.parseObject(data.getData(), PostEntity.class);
                    if (post != null) {
                        commentInput.setText("");
                        // A reload (the retry button) starts the comments again from the first page.
                        lastCommentId = null;
                        hasMoreComments = true;
                        // loadComments runs first and clears the list synchronously, then
                        // bindPostDetail puts the related posts at its front. When the comment
                        // response comes back after that, it appends behind them.
                        loadComments();
                        bindPostDetail(post);
                    } else {
                        showMessage("加载失败");
                    }
                } else if (data.getStatus() == 301) {
                    showMessage("专题已被删除");
                    // A 301 shows the deleted message and closes the screen through onPostDeleted.
                    onPostDeleted();
                } else {
                    showMessage("加载失败");
                }
            }

            @Override
            public void onFail(Call call, IOException e) {
                showMessage("加载失败");
            }
        });
    }

    /**
     * 绑定文章相关信息（非内容）
     */
    public final void bindPostDetail(PostEntity entity) {
        relatedPosts = entity.getRelated();
        // A missing list becomes empty, so every relatedPosts.size() index check works even for
        // posts with no related items.
        if (relatedPosts == null) {
            relatedPosts = new ArrayList<>();
        }
        if (relatedPosts.size() > 0) {
            relatedView.setVisibility(View.VISIBLE);
            // Related posts go at index 0 so they come before any comments already in the list.
            comments.addAll(0, relatedPosts);
            adapter.notifyDataSetChanged();
        }
        viewCountView.setText(entity.getVisit_count() + "");
        commentCountView.setText(entity.getComment_count() + "");
        praiseCountView.setText(entity.getLike_count() + "");
        if (entity.getLiked()) {
            praiseIcon.setImageResource(R.mipmap.icon_praise_liked);
        } else {
            praiseIcon.setImageResource(R.mipmap.icon_praise_like);
        }
    }

    public final void initEmptyView() {
        emptyLayout = (LinearLayout) headerView.findViewById(R.id.view_list_empty_ll_tip);
        emptyText = (TextView) headerView.findViewById(R.id.view_list_empty_tv_msg);
        emptyText.setText("暂无数据");
        emptyButton = (Button) headerView.findViewById(R.id.view_list_empty_bt_event);
        emptyButton.setText("点击刷新");
        // 重新刷新
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry returns the screen to its loading state: animation shown, bottom bar and
                // empty state hidden. Setting isLoading again lets onPageShown run once more.
                gifLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(postUrl)) {
                    postUrl = AppConfig.baseUrl + "/articles/" + postId;
                }
                isLoading = true;
                // Reloads both the metadata and the page, since either one may be what failed.
                loadPostById(postId);
                webView.loadUrl(postUrl);
            }
        });
        // The empty state starts hidden and the WebView visible.
        setEmptyLayoutGone(true);
    }

    /**
     * 控制显示网页/空布局
     *
     * @param gone true表示显示网页 false显示空布局
     */
    public void setEmptyLayoutGone(boolean gone) {
        // 隐藏空布局
        if (gone) {
            webView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            // 显示空布局
            webView.setVisibility(View.INVISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 打开评论编辑框
     */
    public final void openCommentEditor(boolean resetReply) {
        if (resetReply) {
            // A top-level comment clears the reply target only when one is set, so the editor gets
            // no reply extras.
            if (!TextUtils.isEmpty(replyUname)) {
                replyUname = "";
                replyUid = "";
                replyCmtId = "";
            }
        }
        Intent intent = new Intent(activity, CommTranCommentActivity.class);
        intent.putExtra("postId", postId);
        // Reply extras are added only when there is a target; otherwise the editor posts a plain
        // comment on postId.
        if (!TextUtils.isEmpty(replyUname)) {
            intent.putExtra("cmtuname", replyUname);
            intent.putExtra("cmtuid", replyUid);
            intent.putExtra("cmtid", replyCmtId);
        }
        // The result comes back to onActivityResult under 2046, which either appends the new
        // comment or handles a deleted post.
        startActivityForResult(intent, 2046);
        // 去掉转场动画
        overridePendingTransition(0, 0);
    }

    /**
     * 点赞和取消赞
     */
    public final void toggleLike() {
        // The like state changes in the UI at once and is not rolled back, because sendLikeRequest
        // ignores failures. For example, a liked post with 12 likes shows 11 and the plain icon
        // straight after the tap.
        if (post != null) {
            int count = post.getLike_count();
            if (post.getLiked()) {
                sendLikeRequest(postId, "dislike");
                count--;
                post.setLike_count(count);
                praiseCountView.setText("" + count);
                post.setLiked(false);
                praiseIcon.setImageResource(R.mipmap.icon_praise_like);
            } else {
                sendLikeRequest(postId, "like");
                count++;
                praiseCountView.setText("" + count);
                post.setLike_count(count);
                post.setLiked(true);
                praiseIcon.setImageResource(R.mipmap.icon_praise_liked);
                AnimUtils.praiseAnim(praiseIcon);
            }
        }
    }

    /**
     * 点赞请求
     */
    public final void sendLikeRequest(String postId, String state) {
        // The state ("like" or "dislike") is the last part of the PUT path. A 303 reply only shows
        // an account-ban message.
        ApiClient.postBBS("social", "PUT", "sns/common/post/" + postId + "/" + state, null, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity data = ApiClient.parseData(activity, response);
                if (data == null) {
                    return;
                }
                if (data.getStatus() == 303) {
                    showMessage("您的账号已被封禁,暂时无法喜欢");
                }
            }

            @Override
            public void onFail(Call call, IOException e) {

            }
        });
    }

    /**
     * 分享文章
     */
    public final void sharePost() {
        if (post != null) {
            post.getCover();
            // The flag is reset on each share and set only when storage access is already granted.
            // Otherwise a permission request goes out with STORAGE_REQUEST_CODE.
            hasStoragePermission = false;
            if (PermissionUtils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                hasStoragePermission = true;
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
            }
        }
    }

    /**
     * 上报每日分享，领取经验和花币奖励
     */
    public final void reportShare() {
        JSONObject params = new JSONObject();
        params.put("action", "share");
        // Reports the daily share action.
        ApiClient.postBBS("jeton", "POST", "jeton/daily", params, new ApiCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                BaseDataEntity data = ApiClient.parseData(activity, response);
                if (data == null) {
                    return;
                }
                if (data.getStatus() == 100) {
                    AwardBean award = JsonUtils.parseObject(data.getData(), AwardBean.class);
                    // The toast shows only for a positive reward, e.g. exp 5 and coin 0 gives
                    // "+5经验" and "+0花币".
                    if (award.getCoin() + award.getExp() > 0) {
                        ExpCoinToast.showExpCoinToast(activity, "+" + award.getExp() + "经验", "+" + award.getCoin() + "花币");
                    }
                }
            }

            @Override
            public void onFail(Call call, IOException e) {

            }
        });
    }

    /**
     * 在WebActivity中打开链接
     *
     * @param uri
     * @return
     */
    public final boolean openUrl(Uri uri) {
        // A null URI returns false, which leaves the navigation to the WebView.
        if (uri == null) {
            return false;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.setData(uri);
        startActivity(intent);
        return true;
    }

    /**
     * 文章已被删除
     */
    public final void onPostDeleted() {
        // Hides the comment bar and clears isReplying, so a pending onPageShown cannot open the
        // editor on a deleted post.
        bottomLayout.setVisibility(View.GONE);
        isReplying = false;
        // Message 1 posts the deletion event and finishes the activity after 500 ms, giving time
        // for the preceding message to show.
        handler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * 删除评论
     */
    public final void deleteComment(final int position, String id) {
        // The progress dialog is shown here and cancelled at the start of both callbacks, whatever
        // the result.
        ApiClient.showDialog(activity);
        ApiClient.postBBS("social", "DELETE", "sns/comment/" + id, new JSONObject(), new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                ApiClient.cancelDialog();
                AppLog.e("statusCode:" + e.toString());
                showMessage("删除失败");
            }

            @Override
            public void onSuccess(Call call, String response) {
                ApiClient.cancelDialog();
                BaseDataEntity data = ApiClient.parseData(activity, response);
                if (data == null) {
                    showMessage("删除失败");
                    return;
                }
                switch (data.getStatus()) {
                    case 301:
                        // A 301 means the whole post is gone, so the screen exits through
                        // onBackPressed, which also sends the current counts.
                        showMessage("帖子已被删除");
                        onBackPressed();
                        break;
                    case 100:
                        // 删除成功
                        AwardBean award = JsonUtils.parseObject(data.getData(), AwardBean.class);
                        if (award != null) {
                            // Deleting a comment may carry a deduction; a negative total is shown
                            // as is, e.g. exp -2 and coin 0 gives "-2经验" and "0花币".
                            if (award.getCoin() + award.getExp() < 0) {
                                ExpCoinToast.showExpCoinToast(activity, award.getExp() + "经验", award.getCoin() + "花币");
                            }
                        }
                        // Removes the item by its index in the combined list, the one saved when
                        // the long press started.
                        adapter.remove(position);
                        int count = post.getComment_count() - 1;
                        // The shown count never goes below zero, even if the local count was
                        // already 0.
                        if (count >= 0) {
                            post.setComment_count(count);
                            commentCountView.setText(post.getComment_count() + "");
                        }
                        break;
                    default:
                        showMessage("删除失败");
                        break;
                }
            }
        });
    }

    /**
     * 举报弹框
     */
    public final void showReportDialog() {
        // The dialog is built once and reused, so the tag list and its selection outlive each
        // report.
        if (dialog == null) {
            // autoDismiss(false) keeps the dialog open when submit is pressed with nothing
            // selected; each button dismisses it explicitly.
            dialog = new MaterialDialog.Builder(activity).title("请选择举报内容").customView(R.layout.view_material_report_dialog, true).positiveText("提交").negativeText("取消").autoDismiss(false).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // 举报
                    if (tagLayout.getSelectedList().size() == 0) {
                        showMessage("请选择举报内容");
                        return;
                    }
                    dialog.dismiss();
                    String text = "";
                    // Selection is capped at one tag, so the loop leaves text as that single
                    // reason, looked up by its index in reportReasons.
                    for (int index : tagLayout.getSelectedList()) {
                        text = (String) reportReasons.get(index);
                    }
                    submitReport(text);
                }
            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            }).show();
            // The tag layout is looked up after show(), from the dialog's custom view.
            tagLayout = ((TagFlowLayout) dialog.getCustomView().findViewById(R.id.report_dialog_flowlayout));
            // 默认单选
            tagLayout.setMaxSelectCount(1);
            tagLayout.setAdapter(new TagAdapter<String>(reportReasons) {
                @Override
                public View getView(FlowLayout parent, int position, String s) {
                    TextView textView = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_flowlayout_text, tagLayout, false);
                    textView.setText(s);
                    return textView;
                }
            });
        }
        dialog.show();
    }

    /**
     * 提交举报
     */
    public final void submitReport(String desc) {
        ApiClient.showDialog(activity);
        JSONObject params = new JSONObject();
        // The object id, type and suspect id come from the fields set before the dialog opened.
        params.put("desc", desc);
        params.put("obj_id", complaintObjId);
        params.put("type", complaintType);
        params.put("suspect_id", suspectId);
        ApiClient.postBBS("social", "POST", "sns/common/complaint", params, new ApiCallback() {
            @Override
            public void onFail(Call call, IOException e) {
                ApiClient.cancelDialog();
                AppLog.e("statusCode:" + e.toString());
                showMessage("举报失败");
            }

            @Override
            public void onSuccess(Call call, String response) {
                ApiClient.cancelDialog();
                BaseDataEntity data = ApiClient.parseData(activity, response);
                if (data == null) {
                    showMessage("举报失败");
                    return;
                }
                int status = data.getStatus();
                if (status == 100) {
                    showMessage("举报成功");
                } else if (status == 301) {
                    showMessage("帖子已被删除");
                    onBackPressed();
                } else if (status == 304) {
                    showMessage("您已举报过");
                } else {
                    showMessage("举报失败");
                }
            }
        });
    }

    public final void saveImage(final String imageUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The millisecond timestamp suffix gives each save its own file name.
                String fileName = "photoexport" + System.currentTimeMillis();
                // Runs on a background thread, then posts the success or failure message back to
                // the UI thread.
                final boolean isDownLoadSuccess = ImageCompressor.saveImageToPicture(activity.getApplicationContext(), fileName, imageUrl);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isDownLoadSuccess) {
                            showToast("保存成功");
                        } else {
                            showToast("保存失败");
                        }
                    }
                });
            }
        }).start();
    }

    public final void showToast(final String str) {
        // Posts to the UI thread, so this can be called from any thread, including the save
        // worker.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(str);
            }
        });
    }
}
