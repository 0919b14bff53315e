package com.dallelin.flowercare.activitys.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.dallelin.flowercare.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.LocalBackend;
import backend.PostRoutes;

public class TopicDetailTest extends AppTestBase {

    @Test
    public void articleMetaRelatedCommentsLikeCommentAndReport() throws Exception {
        LocalBackend.User me = login("me");
        LocalBackend.User editor = backend.createUser("editor");
        PostRoutes.State state = PostRoutes.state(backend);
        PostRoutes.Post topic = state.addPost(editor, "how to water");
        topic.type = "column";
        topic.url = backend.baseUrl() + "/articles/" + topic.id;
        PostRoutes.Post related = state.addPost(editor, "more water");
        related.type = "column";
        related.title = "More";
        topic.related.add(related.id);
        PostRoutes.Comment c = state.addComment(topic, editor, "read this");

        TopicDetailsActivity2 a = Robolectric.buildActivity(TopicDetailsActivity2.class,
                new Intent().putExtra("postId", topic.id).putExtra("url", topic.url)).setup().get();
        assertEquals(topic.url, shadowOf(a.webView).getLastLoadedUrl());
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, topic.url);
        assertEquals(View.GONE, a.gifLayout.getVisibility());
        waitFor(() -> a.comments.size() == 2);
        assertEquals("1", a.viewCountView.getText().toString());
        assertEquals("1", a.commentCountView.getText().toString());
        assertEquals(View.VISIBLE, a.relatedView.getVisibility());

        a.recyclerView.measure(1 << 30 | 480, 1 << 30 | 8000);
        a.recyclerView.layout(0, 0, 480, 8000);
        a.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TopicDetailsActivity2.class.getName(), next.getComponent().getClassName());
        assertEquals(related.id, next.getStringExtra("postId"));

        a.praiseLayout.performClick();
        waitFor(() -> topic.likes.contains(me.uid));

        a.commentInput.performClick();
        Intent composer = shadowOf(a).getNextStartedActivity();
        CommTranCommentActivity cc = Robolectric.buildActivity(CommTranCommentActivity.class, composer).setup().get();
        cc.inputEditText.setText("thanks editor");
        cc.sendButton.performClick();
        waitFor(cc::isFinishing);
        shadowOf(a).receiveResult(composer, Activity.RESULT_OK, shadowOf(cc).getResultIntent());
        assertEquals(3, a.comments.size());
        assertEquals("2", a.commentCountView.getText().toString());

        a.recyclerView.measure(1 << 30 | 480, 1 << 30 | 8000);
        a.recyclerView.layout(0, 0, 480, 8000);
        a.recyclerView.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        PostDetailTest.pick(3);
        a.tagLayout.getChildAt(5).performClick();
        PostDetailTest.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(c.id, state.complaints.get(0).getString("obj_id"));
        assertTrue(state.complaints.get(0).getString("desc").startsWith("广告"));
    }
}
