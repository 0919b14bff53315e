package com.dallelin.flowercare.community;

import static com.dallelin.flowercare.community.MyCommunityTest.confirmDialog;
import static com.dallelin.flowercare.community.MyCommunityTest.row;
import static com.dallelin.flowercare.community.MyCommunityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.community.ChatMessageActivity;
import com.dallelin.flowercare.activitys.community.UserPageActivity;
import com.dallelin.flowercare.application.MyApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.LocalBackend;
import backend.SocialRoutes;

public class UserPageChatTest extends AppTestBase {

    @Test
    public void userPageShowsProfileAndPagedPostsAndLikes() throws Exception {
        login("rose");
        LocalBackend.User lily = backend.createUser("lily");
        lily.extra.put("exp", 42);
        for (int i = 1; i <= 12; i++) {
            SocialRoutes.of(backend).addPost(lily, "post " + i);
        }
        MyApplication.setUserPageTime(0);
        UserPageActivity page = start(UserPageActivity.class, new Intent().putExtra("userId", lily.uid).putExtra("userName", "lily"));
        assertEquals(1, MyApplication.getUserPageTime());
        waitFor(() -> page.posts.size() == 10 && page.userInfo != null);
        assertEquals("42 经验", page.expView.getText().toString());
        assertEquals(View.VISIBLE, page.moreButton.getVisibility());
        page.refreshLayout.beginLoadingMore();
        waitFor(() -> page.posts.size() == 12);
        row(page.recyclerView, 1).findViewById(R.id.post_item_tv_like).performClick();
        waitFor(() -> SocialRoutes.of(backend).likes.size() == 1);
        assertEquals("p12", SocialRoutes.of(backend).likes.get(0).getString("pid"));
        page.moreButton.performClick();
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(lily.uid, chat.getStringExtra("id"));
        assertEquals("lily", chat.getStringExtra("name"));
    }

    @Test
    public void ownUserPageDeletesAPost() throws Exception {
        LocalBackend.User me = login("rose");
        SocialRoutes.of(backend).addPost(me, "mine");
        UserPageActivity page = start(UserPageActivity.class, new Intent().putExtra("userId", me.uid).putExtra("isMine", true));
        waitFor(() -> page.posts.size() == 1);
        row(page.recyclerView, 1).findViewById(R.id.post_item_tv_delete).performClick();
        confirmDialog();
        waitFor(() -> page.posts.isEmpty());
        assertTrue(SocialRoutes.of(backend).posts.isEmpty());
    }

    @Test
    public void chatLoadsSendsAndRefusesAnEmptyMessage() throws Exception {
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
        assertEquals("hi lily", SocialRoutes.of(backend).messages.get(0).getString("content"));

        MyApplication.setUserPageTime(5);
        list.getAdapter().getView(1, null, list).findViewById(R.id.chat_item_iv_user).performClick();
        assertEquals(chat.getString(R.string.activity_user_page_five_time_limit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chat).getNextStartedActivity());
        MyApplication.setUserPageTime(0);
    }

    @Test
    public void appealChatSendsItsFirstMessageAtOnce() throws Exception {
        login("rose");
        LocalBackend.User admin = backend.createUser("admin");
        ChatMessageActivity chat = start(ChatMessageActivity.class, new Intent().putExtra("id", admin.uid)
                .putExtra("name", "admin").putExtra("oneMsg", "我是rose，我对删除操作有所疑问，我有如下申诉理由："));
        ListView list = chat.findViewById(R.id.lv_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(admin.uid, SocialRoutes.of(backend).messages.get(0).getString("to"));
    }
}
