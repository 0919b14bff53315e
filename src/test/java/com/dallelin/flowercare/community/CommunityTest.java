package com.dallelin.flowercare.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.community.*;
import com.dallelin.flowercare.activitys.user.MyCommunityActivity;
import com.dallelin.flowercare.application.MyApplication;
import com.dallelin.flowercare.eventbus.PostDetailEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.LocalBackend;
import backend.PostRoutes;
import backend.SocialRoutes;

/** The community screens around users: own lists, user pages, chat and notices. */
public class CommunityTest extends AppTestBase {

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The row at that adapter position, the list laid out first. */
    static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    static Intent opened(View row, Activity screen) {
        row.performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    PostRoutes.State posts() {
        return PostRoutes.state(backend);
    }

    @Test
    public void menuShowsTheAdminNoticeDotAndOpensMyPosts() throws Exception {
        LocalBackend.User me = login("rose");
        SocialRoutes.of(backend).adminNotice(me, "welcome");
        MyCommunityActivity screen = start(MyCommunityActivity.class, new Intent());
        View dot = screen.communityListView.getChildAt(2).findViewById(R.id.list_setting_iv_point);
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        assertEquals(me.uid, opened(screen.communityListView.getChildAt(0), screen).getStringExtra("userId"));
    }

    @Test
    public void myPostsShowTheEmptyViewThenTheListAndDeleteAPost() throws Exception {
        LocalBackend.User me = login("rose");
        MyPostActivity empty = start(MyPostActivity.class, new Intent().putExtra("userId", me.uid));
        waitFor(() -> !empty.refreshLayout.isRefreshing() && empty.emptyLayout.getVisibility() == View.VISIBLE);
        posts().addPost(me, "first bloom");
        MyPostActivity screen = start(MyPostActivity.class, new Intent().putExtra("userId", me.uid));
        waitFor(() -> screen.postList.size() == 1);
        assertEquals("first bloom", text(row(screen.recyclerView, 0), R.id.post_item_tv_content));
        row(screen.recyclerView, 0).findViewById(R.id.post_item_tv_delete).performClick();
        confirm();
        waitFor(() -> screen.postList.isEmpty() && screen.emptyLayout.getVisibility() == View.VISIBLE);
    }

    @Test
    public void myCommentsOpenTheirPostAndDeleteOnLongPress() throws Exception {
        LocalBackend.User me = login("rose");
        PostRoutes.Post post = posts().addPost(backend.createUser("lily"), "tulips");
        PostRoutes.Comment comment = posts().addComment(post, me, "so pretty");
        MyCommentActivity screen = start(MyCommentActivity.class, new Intent());
        waitFor(() -> screen.commentList.size() == 1);
        assertEquals(post.id, opened(row(screen.recyclerView, 0), screen).getStringExtra("postId"));
        row(screen.recyclerView, 0).performLongClick();
        confirm();
        waitFor(() -> comment.deleted);
    }

    @Test
    public void likedPostsAndTopicsSitInTwoTabsAndFollowTheDetailScreen() throws Exception {
        LocalBackend.User me = login("rose");
        PostRoutes.Post topic = posts().addPost(backend.createUser("lily"), "a topic");
        topic.type = "column";
        PostRoutes.Post post = posts().addPost(backend.createUser("iris"), "a post");
        topic.likes.add(me.uid);
        post.likes.add(me.uid);
        MyLikePostsActivity screen = start(MyLikePostsActivity.class, new Intent());
        assertEquals(2, screen.tabLayout.getTabCount());
        RecyclerView liked = screen.fragments.get(0).getView().findViewById(R.id.recommend_post_banner_list);
        RecyclerView topics = screen.fragments.get(1).getView().findViewById(R.id.recommend_post_banner_list);
        waitFor(() -> liked.getAdapter().getItemCount() == 1 && topics.getAdapter().getItemCount() == 1);
        row(liked, 0).performClick();
        EventBus.getDefault().post(new PostDetailEvent(false, true, 7, 3, 2, post.id));
        assertEquals("已赞 7", text(row(liked, 0), R.id.post_item_tv_like));
        EventBus.getDefault().post(new PostDetailEvent(true, false, 0, 0, 0, post.id));
        assertEquals(0, liked.getAdapter().getItemCount());
    }

    @Test
    public void userPageShowsProfilePagedPostsLikesAndOpensTheChat() throws Exception {
        login("rose");
        LocalBackend.User lily = backend.createUser("lily");
        lily.extra.put("exp", 42);
        for (int i = 1; i <= 12; i++) {
            posts().addPost(lily, "post " + i);
        }
        MyApplication.setUserPageTime(0);
        UserPageActivity page = start(UserPageActivity.class, new Intent().putExtra("userId", lily.uid).putExtra("userName", "lily"));
        assertEquals(1, MyApplication.getUserPageTime());
        waitFor(() -> page.posts.size() == 10 && "42 经验".equals(page.expView.getText().toString()));
        page.refreshLayout.beginLoadingMore();
        waitFor(() -> page.posts.size() == 12);
        row(page.recyclerView, 1).findViewById(R.id.post_item_tv_like).performClick();
        PostRoutes.Post newest = posts().posts.get("post12");
        waitFor(() -> newest.likes.size() == 1);
        page.moreButton.performClick();
        assertEquals(lily.uid, shadowOf(page).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void ownUserPageDeletesAPost() throws Exception {
        LocalBackend.User me = login("rose");
        PostRoutes.Post post = posts().addPost(me, "mine");
        UserPageActivity page = start(UserPageActivity.class, new Intent().putExtra("userId", me.uid).putExtra("isMine", true));
        waitFor(() -> page.posts.size() == 1);
        row(page.recyclerView, 1).findViewById(R.id.post_item_tv_delete).performClick();
        confirm();
        waitFor(() -> page.posts.isEmpty() && post.deleted);
    }

    @Test
    public void chatLoadsSendsRefusesEmptyTextAndKeepsTheUserPageLimit() throws Exception {
        LocalBackend.User me = login("rose");
        LocalBackend.User lily = backend.createUser("lily");
        SocialRoutes.of(backend).message(lily, me, "hello rose");
        ChatMessageActivity chat = start(ChatMessageActivity.class, new Intent().putExtra("id", lily.uid).putExtra("name", "lily"));
        ListView list = chat.findViewById(R.id.lv_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        chat.findViewById(R.id.postdetail_btn_send).performClick();
        assertEquals("没有内容", ShadowToast.getTextOfLatestToast());
        ((TextView) chat.findViewById(R.id.postdetail_et_input_comment)).setText("hi lily");
        chat.findViewById(R.id.postdetail_btn_send).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        MyApplication.setUserPageTime(5);
        list.getAdapter().getView(1, null, list).findViewById(R.id.chat_item_iv_user).performClick();
        MyApplication.setUserPageTime(0);
        assertEquals(chat.getString(R.string.activity_user_page_five_time_limit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void appealChatSendsItsFirstMessageAtOnce() throws Exception {
        login("rose");
        LocalBackend.User admin = backend.createUser("admin");
        ChatMessageActivity chat = start(ChatMessageActivity.class, new Intent().putExtra("id", admin.uid).putExtra("name", "admin")
                .putExtra("oneMsg", "我是rose，我对删除操作有所疑问，我有如下申诉理由："));
        ListView list = chat.findViewById(R.id.lv_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(admin.uid, SocialRoutes.of(backend).messages.get(0).getString("to"));
    }
}
