package com.dallelin.flowercare.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.community.MyCommentActivity;
import com.dallelin.flowercare.activitys.community.MyLikePostsActivity;
import com.dallelin.flowercare.activitys.community.MyPostActivity;
import com.dallelin.flowercare.activitys.community.PostDetailActivity;
import com.dallelin.flowercare.activitys.user.MyCommunityActivity;
import com.dallelin.flowercare.eventbus.PostDetailEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.LocalBackend;
import backend.SocialRoutes;

public class MyCommunityTest extends AppTestBase {

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Lays the list out and returns its row for that adapter position. */
    static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void confirmDialog() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void menuShowsTheAdminNoticeDotAndOpensMyPosts() throws Exception {
        LocalBackend.User me = login("rose");
        SocialRoutes.of(backend).adminNotice(me, "welcome");
        MyCommunityActivity screen = start(MyCommunityActivity.class, new Intent());
        View dot = screen.communityListView.getChildAt(2).findViewById(R.id.list_setting_iv_point);
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        screen.communityListView.getChildAt(0).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyPostActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(me.uid, next.getStringExtra("userId"));
    }

    @Test
    public void myPostsShowTheEmptyViewThenListAndDeleteAPost() throws Exception {
        LocalBackend.User me = login("rose");
        MyPostActivity empty = start(MyPostActivity.class, new Intent().putExtra("userId", me.uid));
        waitFor(() -> !empty.refreshLayout.isRefreshing());
        assertEquals(View.VISIBLE, empty.emptyLayout.getVisibility());

        SocialRoutes.of(backend).addPost(me, "first bloom");
        MyPostActivity screen = start(MyPostActivity.class, new Intent().putExtra("userId", me.uid));
        waitFor(() -> screen.postList.size() == 1);
        View row = row(screen.recyclerView, 0);
        assertEquals("first bloom", ((TextView) row.findViewById(R.id.post_item_tv_content)).getText().toString());
        row.findViewById(R.id.post_item_tv_delete).performClick();
        confirmDialog();
        waitFor(() -> screen.postList.isEmpty());
        assertTrue(backend.log.contains("DELETE /social/sns/posts/p1"));
        assertEquals(View.VISIBLE, screen.emptyLayout.getVisibility());
    }

    @Test
    public void myCommentsOpenTheirPostAndDeleteOnLongPress() throws Exception {
        LocalBackend.User me = login("rose");
        SocialRoutes social = SocialRoutes.of(backend);
        social.addComment(me, social.addPost(backend.createUser("lily"), "tulips"), "so pretty");
        MyCommentActivity screen = start(MyCommentActivity.class, new Intent());
        waitFor(() -> screen.commentList.size() == 1);
        View row = row(screen.recyclerView, 0);
        row.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p1", next.getStringExtra("postId"));
        row.performLongClick();
        confirmDialog();
        waitFor(() -> social.comments.isEmpty());
    }

    @Test
    public void likedPostsAndTopicsShowInTwoTabsAndFollowTheDetailScreen() throws Exception {
        LocalBackend.User me = login("rose");
        SocialRoutes social = SocialRoutes.of(backend);
        social.addPost(backend.createUser("lily"), "a topic").put("type", "column");
        social.addPost(backend.createUser("iris"), "a post");
        social.likes.add(new com.alibaba.fastjson.JSONObject().fluentPut("likeid", "l1").fluentPut("uid", me.uid).fluentPut("pid", "p1"));
        social.likes.add(new com.alibaba.fastjson.JSONObject().fluentPut("likeid", "l2").fluentPut("uid", me.uid).fluentPut("pid", "p2"));
        MyLikePostsActivity screen = start(MyLikePostsActivity.class, new Intent());
        assertEquals(2, screen.tabLayout.getTabCount());
        RecyclerView posts = screen.fragments.get(0).getView().findViewById(R.id.recommend_post_banner_list);
        RecyclerView topics = screen.fragments.get(1).getView().findViewById(R.id.recommend_post_banner_list);
        waitFor(() -> posts.getAdapter().getItemCount() == 1 && topics.getAdapter().getItemCount() == 1);
        row(posts, 0).performClick();
        EventBus.getDefault().post(new PostDetailEvent(false, true, 7, 3, 2, "p2"));
        assertEquals("已赞 7", ((TextView) row(posts, 0).findViewById(R.id.post_item_tv_like)).getText().toString());
        EventBus.getDefault().post(new PostDetailEvent(true, false, 0, 0, 0, "p2"));
        assertEquals(0, posts.getAdapter().getItemCount());
    }
}
