/*
 * Robolectric tests for the community screens: the user's own posts, comments and likes, user
 * pages, chat, notices and reminders, search, and sharing. Each test seeds the local backend
 * through PostRoutes and SocialRoutes. It opens screens with start(), clicks rows laid out by
 * row(), and reads the intent a click started with open(). Several tests post a PostDetailEvent on
 * the default EventBus, as a detail screen does on closing. They then use failsOn() to check that
 * a screen's subscriber did not throw on an event for a post it no longer lists.
 */
package com.dallelin.flowercare.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.ShareActivity;
import com.dallelin.flowercare.activitys.community.*;
import com.dallelin.flowercare.activitys.user.MyCommunityActivity;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.eventbus.PostDetailEvent;
import com.umeng.socialize.ShareAction;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.LocalBackend.User;
import backend.PostRoutes;
import backend.SocialRoutes;

public class CommunityTest extends AppTestBase {

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are live when
        // returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Returns the item view shown for an adapter position.
     */
    View row(RecyclerView list, int position) {
        // RecyclerView binds no holders until measured and laid out. The 1080x5000 area has to fit
        // every row a test asks for, or the holder lookup returns null and itemView throws.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Clicks the view, then pops the intent its hosting activity started; the view's context must
     * be an Activity.
     */
    Intent open(View view) {
        view.performClick();
        return shadowOf((Activity) view.getContext()).getNextStartedActivity();
    }

    PostRoutes.State posts() {
        return PostRoutes.state(backend);
    }

    /** The screens whose subscriber threw on an event (EventBus logs such a throw and goes on). */
    public static class Failures {
        public final List<Object> screens = new ArrayList<>();

        @Subscribe
        public void on(SubscriberExceptionEvent e) {
            // Keeps the subscriber object that threw, so a test can ask whether a given screen
            // failed.
            screens.add(e.causingSubscriber);
        }
    }

    /**
     * Registers the collector just around this one post, so it sees only failures caused by this
     * event. Returns whether the given screen is among them.
     */
    boolean failsOn(Object screen, PostDetailEvent event) {
        Failures failures = new Failures();
        EventBus.getDefault().register(failures);
        EventBus.getDefault().post(event);
        EventBus.getDefault().unregister(failures);
        return failures.screens.contains(screen);
    }

    /** What a post's detail screen posts as it closes. */
    PostDetailEvent closed(boolean deleted, String postId) {
        // The other flag is false and all three counts are zero; only the deleted flag and the
        // post id vary.
        return new PostDetailEvent(deleted, false, 0, 0, 0, postId);
    }

    Fragment notices(int page) {
        // Starts a fresh notification screen on each call and picks its fragment by index: tests
        // use 0 for chats and 1 for reminders.
        return start(CommunityNotificationActivity2.class, new Intent()).getSupportFragmentManager().getFragments().get(page);
    }

    @Test
    public void myCommunityDotClearsAfterReadingAdminNoticesAndMyPostsShowEmpty() throws Exception {
        // An unread admin notice should light the dot on row 2 of the community list.
        SocialRoutes.of(backend).adminNotice(login("rose"), "rules");
        MyCommunityActivity s = start(MyCommunityActivity.class, new Intent());
        View dot = s.communityListView.getChildAt(2).findViewById(R.id.list_setting_iv_point);
        waitFor(dot::isShown);
        Intent notices = open(s.communityListView.getChildAt(2));
        AdminNotificationActivity a = start(AdminNotificationActivity.class, notices);
        // Opening the notices loads the one notice and marks it read in the backend.
        waitFor(() -> a.notifications.size() == 1 && SocialRoutes.of(backend).adminNotices.get(0).getBooleanValue("read"));
        // Hands the notice screen's OK result back to the list, which should then recheck and hide
        // the dot.
        shadowOf(s).receiveResult(notices, Activity.RESULT_OK, null);
        waitFor(() -> !dot.isShown());
        MyPostActivity p = start(MyPostActivity.class, open(s.communityListView.getChildAt(0)));
        // Row 0 opens the user's posts; with none on the backend the screen ends on its empty
        // view.
        waitFor(() -> !p.refreshLayout.isRefreshing() && p.emptyLayout.isShown());
    }

    @Test
    public void myCommentsOpenTheirPostAndDelete() throws Exception {
        User me = login("rose");
        PostRoutes.Post post = posts().addPost(backend.createUser("lily"), "tulips");
        PostRoutes.Comment comment = posts().addComment(post, me, "nice");
        MyCommentActivity s = start(MyCommentActivity.class, new Intent());
        waitFor(() -> s.commentList.size() == 1);
        // Clicking the row opens the post that the comment belongs to.
        assertEquals(post.id, open(row(s.recyclerView, 0)).getStringExtra("postId"));
        row(s.recyclerView, 0).performLongClick();
        confirm();
        // A long press asks to delete; after confirming, the backend marks the comment deleted.
        waitFor(() -> comment.deleted);
    }

    @Test
    public void myCommentsShowTheCacheAndDeleteTheCommentPressedWhileTheListReloads() throws Exception {
        User me = login("rose");
        PostRoutes.Post post = posts().addPost(backend.createUser("lily"), "tulips");
        PostRoutes.Comment first = posts().addComment(post, me, "first"), second = posts().addComment(post, me, "second");
        MyCommentActivity cache = start(MyCommentActivity.class, new Intent());
        // The first screen's load fills the cache with both comments.
        waitFor(() -> cache.commentList.size() == 2);
        // Deleting on the backend only means the next reload returns just "second".
        first.deleted = true;
        final MyCommentActivity s;
        synchronized (backend) { // the backend holds the refresh back: the cached rows show meanwhile
            s = start(MyCommentActivity.class, new Intent());
            assertTrue(s.recyclerView.isShown());
            // Position 1 is "second" among the cached rows; once the reload lands there is no
            // position 1. The confirm below must still delete "second", not the row now at that
            // position.
            row(s.recyclerView, 1).performLongClick();
        }
        waitFor(() -> s.commentList.size() == 1);
        confirm();
        // With its only comment deleted, the list falls back to the empty view.
        waitFor(() -> second.deleted && s.emptyLayout.isShown());
    }

    @Test
    public void myPostsShowTheCacheAndKeepToTheRowsTheyWereOpenedOn() throws Exception {
        User me = login("rose");
        PostRoutes.Post older = posts().addPost(me, "older"), newer = posts().addPost(me, "newer");
        // Both screens use the same intent, so the second one reads the cache that the first one
        // filled.
        Intent mine = new Intent().putExtra("userId", me.uid);
        MyPostActivity cache = start(MyPostActivity.class, mine);
        waitFor(() -> cache.postList.size() == 2);
        older.deleted = true;
        final MyPostActivity p;
        synchronized (backend) { // the backend holds the refresh back: the cached rows show meanwhile
            p = start(MyPostActivity.class, mine);
            assertTrue(p.recyclerView.isShown());
            // Presses delete on cached row 1 while the reload is held back, as in the comment
            // test.
            row(p.recyclerView, 1).findViewById(R.id.post_item_tv_delete).performClick();
        }
        waitFor(() -> p.postList.size() == 1);
        confirm();
        // Waits for the delete toast and for the refresh that follows it to end.
        waitFor(() -> "帖子已被删除".equals(ShadowToast.getTextOfLatestToast()) && !p.refreshLayout.isRefreshing());
        open(row(p.recyclerView, 0));
        // The opened post reports itself deleted; next comes an event for "older", which is no
        // longer listed, and it must not throw.
        EventBus.getDefault().post(closed(true, newer.id));
        assertFalse(failsOn(p, closed(false, older.id)));
    }

    @Test
    public void likedPostsAndTopicsFollowTheDetailScreen() throws Exception {
        User me = login("rose");
        PostRoutes.Post topic = posts().addPost(me, "topic"), post = posts().addPost(me, "post");
        // The "column" type makes this post show under the topics tab rather than liked posts.
        topic.type = "column";
        topic.likes.add(me.uid);
        post.likes.add(me.uid);
        MyLikePostsActivity s = start(MyLikePostsActivity.class, new Intent());
        // Fragment 0 lists liked posts and fragment 1 liked topics; both use the same list view
        // id.
        RecyclerView liked = s.fragments.get(0).getView().findViewById(R.id.recommend_post_banner_list);
        RecyclerView topics = s.fragments.get(1).getView().findViewById(R.id.recommend_post_banner_list);
        waitFor(() -> liked.getAdapter().getItemCount() == 1 && topics.getAdapter().getItemCount() == 1);
        row(liked, 0).performClick();
        // The detail screen reports a like state with 7 as the count; the liked row must then read
        // "已赞 7".
        EventBus.getDefault().post(new PostDetailEvent(false, true, 7, 3, 2, post.id));
        assertEquals("已赞 7", text(row(liked, 0), R.id.post_item_tv_like));
        row(topics, 0).performClick();
        EventBus.getDefault().post(closed(true, topic.id));
        // A topic reported deleted leaves its tab.
        assertEquals(0, topics.getAdapter().getItemCount());
        assertFalse(failsOn(s.fragments.get(1), closed(false, topic.id)));
    }

    @Test
    public void userPageShowsProfilePagedPostsLikesAndDeletes() throws Exception {
        User me = login("rose");
        me.extra.put("exp", 42);
        for (int i = 0; i < 12; i++) {
            posts().addPost(me, "post");
        }
        UserPageActivity s = start(UserPageActivity.class, new Intent().putExtra("userId", me.uid));
        // The first page holds 10 of the 12 posts, and the profile shows the exp value as "42 经验".
        waitFor(() -> s.posts.size() == 10 && "42 经验".equals(s.expView.getText().toString()));
        s.refreshLayout.beginLoadingMore();
        // Loading more brings the remaining 2.
        waitFor(() -> s.posts.size() == 12);
        row(s.recyclerView, 1).findViewById(R.id.post_item_tv_like).performClick();
        // The test expects the row at position 1 to be "post12"; its like is sent to the backend.
        waitFor(() -> posts().posts.get("post12").likes.size() == 1);
        row(s.recyclerView, 1).findViewById(R.id.post_item_tv_delete).performClick();
        confirm();
        // Deleting removes the row locally (12 to 11) and marks the post deleted on the backend.
        waitFor(() -> s.posts.size() == 11 && posts().posts.get("post12").deleted);
    }

    @Test
    public void chatSendsRefusesEmptyTextAndKeepsTheUserPageLimit() throws Exception {
        User me = login("rose"), lily = backend.createUser("lily");
        SocialRoutes.of(backend).message(lily, me, "hello");
        ChatMessageActivity s = start(ChatMessageActivity.class, new Intent().putExtra("id", lily.uid).putExtra("oneMsg", "我是rose"));
        ListView list = s.findViewById(R.id.lv_list);
        // Waits until the chat shows two rows before acting on it.
        waitFor(() -> list.getCount() == 2);
        // Sending with an empty input is refused with a toast and nothing is sent.
        s.findViewById(R.id.postdetail_btn_send).performClick();
        assertEquals("没有内容", ShadowToast.getTextOfLatestToast());
        // At 5 user-page visits, tapping an avatar shows the limit toast instead of opening the
        // page. The counter is static, so it is reset right after.
        MyApplication.setUserPageTime(5);
        list.getAdapter().getView(0, null, list).findViewById(R.id.chat_item_iv_user).performClick();
        MyApplication.setUserPageTime(0);
        assertEquals(s.getString(R.string.activity_user_page_five_time_limit), ShadowToast.getTextOfLatestToast());
        // Empties the backend so the next refresh loads no messages.
        SocialRoutes.of(backend).messages.clear();
        final List<String> told = new ArrayList<>();
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told.add(list.getAdapter().getCount() + " rows");
            }
        });
        BGARefreshLayout pull = s.findViewById(R.id.bga_refersh);
        pull.beginRefreshing();
        waitFor(() -> !pull.isRefreshing());
        // The pull refresh must notify the adapter exactly once, and with zero rows.
        assertEquals("[0 rows]", told.toString());
    }

    @Test
    public void officialNoticesShowThePinnedImagesAndOpenPosts() throws Exception {
        login("rose");
        // Only the moderator's post should appear among the notices; the one by lily must not.
        PostRoutes.Post official = posts().addPost(posts().moderator(), "event");
        posts().addPost(backend.createUser("lily"), "mine");
        // Pins the resource id so the loop below checks this mipmap.
        assertEquals(0x7f0e0038, R.mipmap.community_notice_role);
        for (int pinned : new int[]{0x7f0e002f, 0x7f0e0038}) { // Fresco decodes bitmap files only
            android.util.TypedValue file = new android.util.TypedValue();
            RuntimeEnvironment.getApplication().getResources().getValue(pinned, file, true);
            // Each pinned resource must resolve to a .png file.
            org.junit.Assert.assertTrue(file.string.toString().endsWith(".png"));
        }
        CommunityNoticeActivitiy s = start(CommunityNoticeActivitiy.class, new Intent());
        waitFor(() -> s.posts.size() == 1);
        // The test expects the official post at list position 1.
        assertEquals(official.id, open(row(s.listView, 1)).getStringExtra("postId"));
        EventBus.getDefault().post(closed(true, official.id));
        // This id is not among the listed posts; the screen must not throw on an event for it.
        assertFalse(failsOn(s, closed(false, "587ca6117ea7a656db9babcd")));
    }

    @Test
    public void remindersAndMessagesOpenTheirScreens() throws Exception {
        User me = login("rose"), lily = backend.createUser("lily");
        SocialRoutes social = SocialRoutes.of(backend);
        // Three kinds of reminder, from me to lily; the rows come back in the reverse order of
        // these calls.
        social.remind(me, lily, "warning", new JSONObject(), new JSONObject().fluentPut("id", "op1").fluentPut("crime_scene_type", "comment"));
        social.remind(me, lily, "like", new JSONObject().fluentPut("target_type", "column"), null);
        social.remind(me, lily, "comment", new JSONObject().fluentPut("id", "post1"), new JSONObject().fluentPut("id", "cmt5"));
        RecyclerView list = notices(1).getView().findViewById(R.id.lv_list);
        // Opening the reminders tab loads all three and marks the first one read on the backend.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && social.reminders.get(0).getBooleanValue("read"));
        // A comment reminder opens with the comment id.
        assertEquals("cmt5", open(row(list, 0)).getStringExtra("cmtId"));
        // A like on a "column" target opens the topic details screen.
        assertEquals(TopicDetailsActivity2.class.getName(), open(row(list, 1)).getComponent().getClassName());
        // A warning opens with the id of its offending item.
        assertEquals("op1", open(row(list, 2)).getStringExtra("opId"));
        social.message(me, lily, "hello");
        RecyclerView chats = notices(0).getView().findViewById(R.id.lv_list);
        waitFor(() -> chats.getAdapter().getItemCount() == 1);
        assertEquals("lily", text(row(chats, 0), R.id.notify_item_tv_name));
        Intent chat = open(row(chats, 0));
        // The chat screen returns its last message under "last", and the chat row's preview must
        // change to it.
        shadowOf((Activity) chats.getContext()).receiveResult(chat, Activity.RESULT_OK, new Intent().putExtra("last", "bye"));
        assertEquals("bye", text(row(chats, 0), R.id.notify_item_tv_content));
        row(chats, 0).findViewById(R.id.notify_item_tv_delete).performClick();
        // Deleting the conversation clears the backend's messages.
        confirm();
        waitFor(() -> social.messages.isEmpty());
    }

    @Test
    public void searchShowsRecommendedThenUsersAndPostsAndPagesAllResults() throws Exception {
        login("rose");
        for (int i = 0; i < 12; i++) {
            posts().addPost(backend.createUser("rosa" + i), "rose bed");
        }
        CommunitySearchActivity s = start(CommunitySearchActivity.class, new Intent());
        // Before any query, the recommended list shows a first page of 10 and its title.
        waitFor(() -> s.posts.size() == 10 && s.postTitleText.isShown());
        open(row(s.postRecyclerView, 9));
        s.searchEditText.setText("ros");
        // Typing "ros" switches to results: the users and posts sections list 3 each, and a "more"
        // link appears.
        waitFor(() -> s.users.size() == 3 && s.posts.size() == 3 && s.postMoreText.isShown());
        assertFalse(failsOn(s, closed(false, "post1")));
        // "More" opens the full post results, paged 10 at a time.
        CommunitySearchResultActivity r = start(CommunitySearchResultActivity.class, open(s.postMoreText));
        waitFor(() -> r.resultList.size() == 10);
        r.refreshLayout.beginLoadingMore();
        waitFor(() -> r.resultList.size() == 12);
        // Position 11 is the last of the 12 results.
        String last = open(row(r.recyclerView, 11)).getStringExtra("postId");
        EventBus.getDefault().post(closed(true, last));
        assertFalse(failsOn(r, closed(false, last)));
    }

    @Test
    public void shareReportsSuccessOrCancel() throws Exception {
        // Granted up front so the share screen does not stop to ask for storage access.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShareActivity s = start(ShareActivity.class, new Intent().putExtra("shareOrigin", "FlowerCareActivity")
                .putExtra("plantName", "Rose").putExtra("photoUrl", "").putExtra("shareUrl", "http://x"));
        s.findViewById(R.id.share_tv_qq).performClick();
        // The QQ share completes and reports success by toast.
        waitFor(() -> "分享成功啦".equals(ShadowToast.getTextOfLatestToast()));
        // The shared title is built from the plant name and a day count of 0.
        assertEquals("我的Rose已经陪伴我0天了", ShareAction.lastShared.media.title);
        // While this static flag is set, the next share ends as canceled; it is cleared after so
        // other tests share normally.
        ShareAction.userCancels = true;
        s.findViewById(R.id.share_tv_sinaweibo).performClick();
        waitFor(() -> "分享取消啦".equals(ShadowToast.getTextOfLatestToast()));
        ShareAction.userCancels = false;
    }
}
