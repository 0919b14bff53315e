package com.dallelin.flowercare.community;

import static com.dallelin.flowercare.community.MyCommunityTest.confirmDialog;
import static com.dallelin.flowercare.community.MyCommunityTest.row;
import static com.dallelin.flowercare.community.MyCommunityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.community.AdminNotificationActivity;
import com.dallelin.flowercare.activitys.community.ChatMessageActivity;
import com.dallelin.flowercare.activitys.community.CommentComplainActivity;
import com.dallelin.flowercare.activitys.community.CommunityNoticeActivitiy;
import com.dallelin.flowercare.activitys.community.CommunityNotificationActivity2;
import com.dallelin.flowercare.activitys.community.PostDetailActivity;
import com.dallelin.flowercare.activitys.community.TopicDetailsActivity2;

import org.junit.Test;

import backend.LocalBackend;
import backend.SocialRoutes;

public class NoticesTest extends AppTestBase {

    @Test
    public void adminNoticesAreListedAndMarkedRead() throws Exception {
        LocalBackend.User me = login("rose");
        SocialRoutes.of(backend).adminNotice(me, "rules changed");
        AdminNotificationActivity screen = start(AdminNotificationActivity.class, new Intent());
        waitFor(() -> screen.notifications.size() == 1 && SocialRoutes.of(backend).adminNotices.get(0).getBooleanValue("read"));
        assertEquals("rules changed", ((TextView) row(screen.recyclerView, 0).findViewById(R.id.notify_item_tv_content)).getText().toString());
    }

    @Test
    public void officialNoticesShowThePinnedImagesAndOpenPosts() throws Exception {
        login("rose");
        SocialRoutes.of(backend).addPost(backend.createUser("team"), "spring event").put("official", true);
        SocialRoutes.of(backend).addPost(backend.createUser("lily"), "not official");
        assertEquals(2131623983, R.mipmap.community_notice_luck);
        assertEquals(2131623992, R.mipmap.community_notice_role);
        CommunityNoticeActivitiy screen = start(CommunityNoticeActivitiy.class, new Intent());
        waitFor(() -> screen.posts.size() == 1);
        screen.luckImage.performClick();
        assertEquals("587ca6117ea7a656db9babcd", shadowOf(screen).getNextStartedActivity().getStringExtra("postId"));
        row(screen.listView, 1).performClick();
        assertEquals("p1", shadowOf(screen).getNextStartedActivity().getStringExtra("postId"));
    }

    @Test
    public void remindersOpenThePostTopicOrComplaint() throws Exception {
        LocalBackend.User me = login("rose");
        LocalBackend.User lily = backend.createUser("lily");
        SocialRoutes social = SocialRoutes.of(backend);
        social.remind(me, lily, "warning", new JSONObject().fluentPut("id", "p9"), new JSONObject().fluentPut("id", "op1").fluentPut("crime_scene_type", "comment"));
        social.remind(me, lily, "like", new JSONObject().fluentPut("id", "t1").fluentPut("target_type", "column"), null);
        social.remind(me, lily, "comment", new JSONObject().fluentPut("id", "p1"), new JSONObject().fluentPut("id", "c5").fluentPut("data", "nice"));
        RecyclerView list = page(1).getView().findViewById(R.id.lv_list);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        Activity host = page(1).getActivity();
        Intent post = opened(list, 0, host);
        assertEquals(PostDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("c5", post.getStringExtra("cmtId"));
        assertEquals(TopicDetailsActivity2.class.getName(), opened(list, 1, host).getComponent().getClassName());
        Intent complaint = opened(list, 2, host);
        assertEquals(CommentComplainActivity.class.getName(), complaint.getComponent().getClassName());
        assertEquals("op1", complaint.getStringExtra("opId"));
        assertTrue(social.reminders.get(0).getBooleanValue("read"));
    }

    @Test
    public void messagesOpenTheChatTakeItsLastTextAndDelete() throws Exception {
        LocalBackend.User me = login("rose");
        LocalBackend.User lily = backend.createUser("lily");
        SocialRoutes.of(backend).message(lily, me, "hello");
        Fragment messages = page(0);
        RecyclerView list = messages.getView().findViewById(R.id.lv_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        Intent chat = opened(list, 0, messages.getActivity());
        assertEquals(ChatMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(lily.uid, chat.getStringExtra("id"));
        shadowOf(messages.getActivity()).receiveResult(chat, Activity.RESULT_OK, new Intent().putExtra("last", "bye"));
        assertEquals("bye", ((TextView) row(list, 0).findViewById(R.id.notify_item_tv_content)).getText().toString());
        row(list, 0).findViewById(R.id.notify_item_tv_delete).performClick();
        confirmDialog();
        waitFor(() -> SocialRoutes.of(backend).messages.isEmpty());
    }

    private Fragment page(int index) {
        return start(CommunityNotificationActivity2.class, new Intent()).getSupportFragmentManager().getFragments().get(index);
    }

    private static Intent opened(RecyclerView list, int position, Activity host) {
        row(list, position).performClick();
        return shadowOf(host).getNextStartedActivity();
    }
}
