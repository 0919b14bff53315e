/*
 * Drives the post detail, comment composer, topic article, new-post and comment-appeal screens
 * against the local backend. Tests read and edit the backend's PostRoutes state directly, so each
 * can set up posts, comments, votes and flags and then check both the screen fields and what the
 * server recorded. post() logs in 'me' and creates 'alice' with a post, and open() builds
 * PostDetailActivity and waits for it to load. Dialogs are reached through ShadowDialog's latest
 * dialog, and returnComposer carries a composer's result back to the screen that started it.
 */
package com.dallelin.flowercare.activitys.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import backend.LocalBackend;
import backend.PostRoutes;
import backend.PostRoutes.Post;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.eventbus.PostDetailEvent;
import com.dallelin.flowercare.eventbus.SendPostEvent;
import com.dallelin.flowercare.view.photopicker.Photo;
import com.dallelin.hhcc_common.base.utils.DisplayUtils;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The post screens: detail, comment composer, topic, new post, comment appeal. */
public class CommunityPostsTest extends AppTestBase {

    /**
     * Holds only the last PostDetailEvent or SendPostEvent posted while it is registered; tests
     * register it just around the step that posts and unregister before asserting.
     */
    public static class Bus {
        public Object event;

        @Subscribe
        public void on(PostDetailEvent e) {
            event = e;
        }

        @Subscribe
        public void on(SendPostEvent e) {
            event = e;
        }
    }

    LocalBackend.User me;
    LocalBackend.User alice;
    PostRoutes.State state;

    /**
     * Sets me, state and alice in that order, so each test using it runs as 'me' looking at
     * alice's post unless it changes p.by.
     */
    Post post(String text) {
        me = login("me");
        state = PostRoutes.state(backend);
        alice = backend.createUser("alice");
        return state.addPost(alice, text);
    }

    PostDetailActivity open(Post p) throws Exception {
        PostDetailActivity a = Robolectric.buildActivity(PostDetailActivity.class, new Intent().putExtra("postId", p.id)).setup().get();
        // Either condition ends the wait, so a post that fails to load does not hold the test
        // until waitFor's 30-second limit.
        waitFor(() -> a.post != null || a.bottomLayout.getVisibility() != View.VISIBLE);
        return a;
    }

    static MaterialDialog dialog() {
        // Casts the newest dialog, so it must be called while a MaterialDialog is the latest one
        // shown.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void longPressAndPick(View row, int item) {
        row.performLongClick();
        MaterialDialog d = dialog();
        // Calls the selection callback directly with the item's position and text, as a tap on
        // that entry would. In these tests a foreign comment's menu is copy, quote, message and
        // report (0 to 3), and item 1 on one's own comment deletes it.
        d.onItemSelected(d, row, item, d.getItems().get(item), false);
    }

    static void report(TagFlowLayout tags, int reason) {
        tags.getChildAt(reason).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    static View row(RecyclerView list, int position) {
        // 1 << 30 is MeasureSpec.EXACTLY, so the list measures exactly 480 by 8000 pixels; the
        // tall layout lets the rows these tests ask for get laid out and bound.
        list.measure(1 << 30 | 480, 1 << 30 | 8000);
        list.layout(0, 0, 480, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    CommTranCommentActivity compose(Activity a, String text) {
        // The composer is built from the intent the screen just started, so the caller must have
        // opened it first; the caller then waits for it to finish.
        CommTranCommentActivity c = Robolectric.buildActivity(CommTranCommentActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        c.inputEditText.setText(text);
        c.sendButton.performClick();
        return c;
    }

    /** The article's web view reports a failed load: of the page itself, or of one of its images. */
    static void webError(TopicDetailsActivity2 a, final boolean page) {
        // The url is the article url itself or that url plus /1.png, and only the page form
        // reports the main frame.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(a.postUrl + (page ? "" : "/1.png"));
            }

            public boolean isForMainFrame() {
                return page;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        shadowOf(a.webView).getWebViewClient().onReceivedError(a.webView, request, new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
    }

    void returnComposer(Activity a, CommTranCommentActivity c) throws Exception {
        // The composer finishes only after its send request is answered. Its result is then
        // delivered against the composer's own start intent, which receiveResult uses to match the
        // request.
        waitFor(c::isFinishing);
        shadowOf(a).receiveResult(c.getIntent(), Activity.RESULT_OK, shadowOf(c).getResultIntent());
    }

    @Test
    public void opensPostWithImagesAndPagedComments() throws Exception {
        Post p = post("hello flowers");
        Collections.addAll(p.imgUrls, "http://img/1.jpg", "http://img/2.jpg");
        // 55 comments with a first page of 50: load more reaches 55, refresh drops back to 50, and
        // one new comment on the server makes the next load-more 56.
        for (int i = 0; i < 55; i++) {
            state.addComment(p, alice, "c" + i);
        }
        PostDetailActivity a = open(p);
        waitFor(() -> a.comments.size() == 50);
        // The expected text is the content, image indicator 1/2 for two images, comment count 55,
        // visit count 1 from this open, and the author's nick.
        assertEquals("hello flowers 1/2 55 1 alice", a.contentText.getText() + " " + a.imageIndicator.getText() + " "
                + a.commentCount.getText() + " " + a.visitCount.getText() + " " + a.userName.getText());
        a.imageViews.get(1).performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(1, viewer.getIntExtra("photoIndex", 0));
        Activity photos = Robolectric.buildActivity(com.dallelin.flowercare.activitys.common.PhotoPagerActivity.class, viewer).setup().get();
        // The photo pager's result moves the detail pager to the index the viewer was opened at.
        shadowOf(a).receiveResult(viewer, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        assertEquals(1, a.imagePager.getCurrentItem());
        a.refreshLayout.beginLoadingMore();
        waitFor(() -> a.comments.size() == 55);
        a.refreshLayout.beginRefreshing();
        waitFor(() -> a.comments.size() == 50);
        state.addComment(p, alice, "c55");
        a.refreshLayout.beginLoadingMore();
        waitFor(() -> a.comments.size() == 56);
    }

    @Test
    public void deletedPostFinishesAndTellsTheLists() throws Exception {
        Post p = post("gone");
        // The post is flagged before the screen opens. The 600 ms idle runs the delayed finish,
        // and the bus is registered meanwhile to catch the deleted event.
        p.deleted = true;
        Bus bus = new Bus();
        EventBus.getDefault().register(bus);
        PostDetailActivity a = open(p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        EventBus.getDefault().unregister(bus);
        assertTrue(a.isFinishing() && ((PostDetailEvent) bus.event).deleted);
    }

    @Test
    public void likeUnlikeAndVote() throws Exception {
        Post p = post("which?");
        PostRoutes.Vote vote = state.addVote(p, "pick one", "rose", "lily");
        PostDetailActivity a = open(p);
        // Each praise tap toggles the like on the server: the first adds me.uid and the second
        // removes it.
        a.praiseLayout.performClick();
        waitFor(() -> p.likes.contains(me.uid));
        a.praiseLayout.performClick();
        waitFor(p.likes::isEmpty);
        // Two options at 40 dp each give the vote list 80 dp of height.
        assertEquals((int) (DisplayUtils.dpToPx(a, 40) * 2), a.voteListView.getLayoutParams().height);
        a.voteButton.performClick();
        assertEquals("请选择投票项", ShadowToast.getTextOfLatestToast());
        // Selecting option 1 ("lily") and voting shows the result list, and the server count for
        // that option's id becomes 1.
        a.voteAdapter.getView(1, null, a.voteListView).performClick();
        a.voteButton.performClick();
        waitFor(a.voteResultListView::isShown);
        assertEquals(1, (int) vote.counts.get(a.voteResultItems.get(1).getVote_item_id()));
    }

    @Test
    public void copyQuoteMessageReportAndDeleteComments() throws Exception {
        Post p = post("talk");
        PostRoutes.Comment mine = state.addComment(p, me, "my words");
        PostRoutes.Comment hers = state.addComment(p, alice, "her words");
        PostDetailActivity a = open(p);
        waitFor(() -> a.comments.size() == 2);
        // Position 1 is my comment and position 2 is alice's; position 0 is not a comment in this
        // list.
        longPressAndPick(row(a.commentRecycler, 2), 0);
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        longPressAndPick(row(a.commentRecycler, 2), 1);
        assertEquals(hers.id, shadowOf(a).getNextStartedActivity().getStringExtra("cmtid"));
        longPressAndPick(row(a.commentRecycler, 2), 2);
        assertEquals(alice.uid, shadowOf(a).getNextStartedActivity().getStringExtra("id"));
        longPressAndPick(row(a.commentRecycler, 2), 3);
        // Reason 2 is reported against her comment id, which the backend stores as obj_id.
        report(a.reportTagLayout, 2);
        waitFor(() -> !state.complaints.isEmpty());
        assertEquals(hers.id, state.complaints.get(0).getString("obj_id"));
        longPressAndPick(row(a.commentRecycler, 1), 1);
        waitFor(() -> a.comments.size() == 1);
        assertTrue(mine.deleted);
    }

    @Test
    public void reportPostTwiceGives304() throws Exception {
        PostDetailActivity a = open(post("spam"));
        // The reason index is the expected toast's length, 4 then 5; a second report of the same
        // post must give the other toast.
        for (String toast : new String[]{"举报成功", "您已举报过"}) {
            a.moreButton.performClick();
            a.morePopupView.findViewById(R.id.pop_tv_report).performClick();
            report(a.reportTagLayout, toast.length());
            waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void ownFlaggedPostAppealsToTheModeratorAndDeletes() throws Exception {
        Post p = post("flagged");
        // Making me the author and setting options gives me a flagged post of my own, with the
        // appeal and delete buttons this test uses.
        p.by = me;
        p.options = "illegal";
        PostDetailActivity a = open(p);
        a.appealButton.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(state.moderator().uid, chat.getStringExtra("id"));
        // The prefilled chat message begins with the poster's nick, me.
        assertTrue(chat.getStringExtra("oneMsg").startsWith("我是me"));
        a.deleteButton.performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertTrue(p.deleted);
    }

    @Test
    public void commentAndReplyThroughTheComposer() throws Exception {
        Post p = post("ask me");
        PostRoutes.Comment hers = state.addComment(p, alice, "first");
        PostDetailActivity a = open(p);
        waitFor(() -> a.comments.size() == 1);
        a.commentInput.performClick();
        // Whitespace-only text is refused with a toast and the composer stays open, so the same
        // composer can send again.
        CommTranCommentActivity c = compose(a, "  ");
        assertEquals("还没有输入任何信息", ShadowToast.getTextOfLatestToast());
        c.inputEditText.setText("nice post");
        c.sendButton.performClick();
        returnComposer(a, c);
        assertEquals("nice post 2", a.comments.get(1).getContent() + " " + a.commentCount.getText());
        row(a.commentRecycler, 1).performClick();
        // compose runs once, and waitFor polls the composer it returns. The reply lands at index 2
        // of the server's comments, after alice's comment and mine.
        waitFor(compose(a, "thanks")::isFinishing);
        assertEquals(hers.id, p.comments.get(2).replyCmtId);
    }

    @Test
    public void composerTellsThePostWasDeleted() throws Exception {
        Post p = post("soon gone");
        PostDetailActivity a = open(p);
        a.commentInput.performClick();
        // The post is deleted after the composer opens, so only the send sees it; the returned
        // result then makes the detail screen finish after a delay.
        p.deleted = true;
        returnComposer(a, compose(a, "too late"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(a.isFinishing());
    }

    @Test
    public void topicShowsArticleMetaRelatedAndTakesLikeCommentReport() throws Exception {
        Post topic = post("how to water");
        topic.url = backend.baseUrl() + "/articles/" + topic.id;
        Post related = state.addPost(alice, "more water");
        related.type = "column";
        // The related post and alice's comment give two list entries: row 1 opens the related post
        // and row 2 is her comment.
        topic.related.add(related.id);
        PostRoutes.Comment c = state.addComment(topic, alice, "read this");
        TopicDetailsActivity2 a = Robolectric.buildActivity(TopicDetailsActivity2.class,
                new Intent().putExtra("postId", topic.id).putExtra("url", topic.url)).setup().get();
        assertEquals(topic.url, shadowOf(a.webView).getLastLoadedUrl());
        // Robolectric's web view fires no page callbacks, so onPageFinished is called by hand
        // before the counts and comments load.
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, topic.url);
        waitFor(() -> a.comments.size() == 2);
        assertEquals("1 1", a.viewCountView.getText() + " " + a.commentCountView.getText());
        row(a.recyclerView, 1).performClick();
        assertEquals(related.id, shadowOf(a).getNextStartedActivity().getStringExtra("postId"));
        a.praiseLayout.performClick();
        waitFor(() -> topic.likes.contains(me.uid));
        a.commentInput.performClick();
        returnComposer(a, compose(a, "thanks"));
        assertEquals("2", a.commentCountView.getText().toString());
        longPressAndPick(row(a.recyclerView, 2), 3);
        report(a.tagLayout, 5);
        waitFor(() -> !state.complaints.isEmpty());
        assertEquals(c.id, state.complaints.get(0).getString("obj_id"));
        webError(a, false);
        // A failed image leaves the empty layout hidden. Only a main-frame failure brings it up,
        // and its button reloads, counting a second visit and fetching the new comment.
        assertEquals(View.GONE, a.emptyLayout.getVisibility());
        webError(a, true);
        a.emptyButton.performClick();
        waitFor(() -> "2".equals(a.viewCountView.getText().toString()) && a.comments.size() == 3);
    }

    @Test
    public void newPostNeedsAChannelUploadsPhotosOpensAndRefreshesLists() throws Exception {
        login("rose");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri shared = Uri.parse("content://other.app/photos/1");
        // The shared stream resolves to an empty RoboCursor, so a share intent yields no selected
        // photos.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(shared, new RoboCursor());
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
        assertTrue(Robolectric.buildActivity(SendPostActivity.class, share).setup().get().selectedPhotos.isEmpty());
        SendPostActivity a = Robolectric.buildActivity(SendPostActivity.class, new Intent()).setup().get();
        waitFor(() -> a.tabLayout.getTabCount() == 2);
        a.messageEdit.setText("my first rose");
        a.findViewById(R.id.title_bar_more).performClick();
        // Sending before a channel tab is chosen is refused with a toast.
        assertEquals("请选择发帖版块", ShadowToast.getTextOfLatestToast());
        a.tabLayout.getTabAt(1).select();
        a.addPhotoView.performClick();
        File photo = File.createTempFile("rose", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        ArrayList<Photo> picked = new ArrayList<>(Collections.singletonList(new Photo(photo.getPath(), true)));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SELECTED_PHOTOS", picked));
        // The picked file is removed before sending so the upload fails, then rewritten so the
        // second send succeeds.
        photo.delete();
        a.findViewById(R.id.title_bar_more).performClick();
        waitFor(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        a.findViewById(R.id.title_bar_more).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(1, PostRoutes.state(backend).posts.size());
        Intent detail = shadowOf(a).getNextStartedActivity();
        Post post = PostRoutes.state(backend).posts.get(detail.getStringExtra("postId"));
        // The expected text is the content, the name of channel tab 1, and one image url.
        assertEquals("my first rose 植物求助 1", post.content + " " + post.cname + " " + post.imgUrls.size());
        Bus bus = new Bus();
        EventBus.getDefault().register(bus);
        // Returning from the opened detail screen posts a Create SendPostEvent, which the lists
        // listen for.
        shadowOf(a).receiveResult(detail, Activity.RESULT_OK, null);
        EventBus.getDefault().unregister(bus);
        assertEquals(SendPostEvent.Type.Create, ((SendPostEvent) bus.event).getType());
    }

    @Test
    public void appealADeletedCommentOpensTheChatWithTheModerator() throws Exception {
        state = PostRoutes.state(backend);
        // addOp records an operation on me, and the screen shows its reason text once opInfo
        // loads.
        PostRoutes.Op op = state.addOp(login("me"), "评论含广告");
        CommentComplainActivity a = Robolectric.buildActivity(CommentComplainActivity.class, new Intent().putExtra("opId", op.id)).setup().get();
        waitFor(() -> a.opInfo != null);
        assertEquals("评论含广告", a.tipTv.getText().toString());
        a.complainBtn.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(state.moderator().uid, chat.getStringExtra("id"));
        // The appeal message is fixed apart from the nick, me.
        assertEquals("我是me，我对删除操作有所疑问，我有如下申诉理由：", chat.getStringExtra("oneMsg"));
    }
}
