package com.dallelin.flowercare.activitys.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dallelin.flowercare.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.PostRoutes;

public class CommentComplainTest extends AppTestBase {

    @Test
    public void appealADeletedCommentOpensTheChatWithTheModerator() throws Exception {
        PostRoutes.State state = PostRoutes.state(backend);
        PostRoutes.Op op = state.addOp(login("me"), "评论含广告");
        CommentComplainActivity a = Robolectric.buildActivity(CommentComplainActivity.class,
                new Intent().putExtra("opId", op.id)).setup().get();
        waitFor(() -> a.opInfo != null);
        assertEquals("评论含广告", a.tipTv.getText().toString());
        assertEquals("me", a.usernameTv.getText().toString());
        a.complainBtn.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(state.moderator().uid, chat.getStringExtra("id"));
        assertEquals("我是me，我对删除操作有所疑问，我有如下申诉理由：", chat.getStringExtra("oneMsg"));
        a.complainBtn.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertNull(shadowOf(a).getNextStartedActivity().getStringExtra("oneMsg"));
    }
}
