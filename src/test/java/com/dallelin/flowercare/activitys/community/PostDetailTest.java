package com.dallelin.flowercare.activitys.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.activitys.common.PhotoPagerActivity;
import com.dallelin.flowercare.eventbus.PostDetailEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.LocalBackend;
import backend.PostRoutes;

public class PostDetailTest extends AppTestBase {

    public static class Lists {
        public PostDetailEvent event;

        @Subscribe
        public void on(PostDetailEvent e) {
            event = e;
        }
    }

    LocalBackend.User me;
    LocalBackend.User alice;
    PostRoutes.State state;

    PostDetailActivity open(String postId) throws Exception {
        me = me != null ? me : login("me");
        PostDetailActivity a = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra("postId", postId)).setup().get();
        waitFor(() -> a.post != null || a.isFinishing() || a.emptyTipLayout.isShown());
        return a;
    }

    PostRoutes.Post post(String text) {
        state = PostRoutes.state(backend);
        alice = backend.createUser("alice");
        return state.addPost(alice, text);
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(int item) {
        MaterialDialog d = dialog();
        d.onItemSelected(d, null, item, d.getItems().get(item), false);
    }

    @Test
    public void opensPostWithImagesCommentsAndLoadsMore() throws Exception {
        PostRoutes.Post p = post("hello flowers");
        p.imgUrls.add("http://img/1.jpg");
        p.imgUrls.add("http://img/2.jpg");
        for (int i = 0; i < 55; i++) {
            state.addComment(p, alice, "c" + i);
        }
        PostDetailActivity a = open(p.id);
        waitFor(() -> a.comments.size() == 50);
        assertEquals("hello flowers", a.contentText.getText().toString());
        assertEquals("alice", a.userName.getText().toString());
        assertEquals("1/2", a.imageIndicator.getText().toString());
        assertEquals("55", a.commentCount.getText().toString());
        assertEquals("1", a.visitCount.getText().toString());
        a.imageViews.get(1).performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoPagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("photoIndex", 0));
        a.refreshLayout.beginLoadingMore();
        waitFor(() -> a.comments.size() == 55);
        assertEquals("c54", a.comments.get(54).getContent());
    }

    @Test
    public void deletedPostFinishesAndTellsTheLists() throws Exception {
        PostRoutes.Post p = post("gone");
        p.deleted = true;
        Lists lists = new Lists();
        EventBus.getDefault().register(lists);
        PostDetailActivity a = open(p.id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        EventBus.getDefault().unregister(lists);
        assertTrue(a.isFinishing());
        assertTrue(lists.event.deleted);
        assertEquals(p.id, lists.event.postId);
    }

    @Test
    public void likeAndUnlike() throws Exception {
        PostRoutes.Post p = post("like me");
        PostDetailActivity a = open(p.id);
        a.praiseLayout.performClick();
        assertEquals("1", a.praiseCount.getText().toString());
        waitFor(() -> p.likes.contains(me.uid));
        a.praiseLayout.performClick();
        assertEquals("0", a.praiseCount.getText().toString());
        waitFor(() -> p.likes.isEmpty());
    }

    @Test
    public void voteNeedsAChoiceThenShowsResults() throws Exception {
        PostRoutes.Post p = post("which?");
        PostRoutes.Vote vote = state.addVote(p, "pick one", "rose", "lily");
        PostDetailActivity a = open(p.id);
        a.voteButton.performClick();
        assertEquals("请选择投票项", ShadowToast.getTextOfLatestToast());
        a.voteAdapter.getView(1, null, a.voteListView).performClick();
        a.voteButton.performClick();
        waitFor(() -> a.voteResultListView.isShown());
        assertEquals(Integer.valueOf(1), vote.counts.get(a.voteResultItems.get(1).getVote_item_id()));
        assertEquals("您已投票", a.voteButton.getText().toString());
    }

    static android.view.View row(PostDetailActivity a, int comment) {
        a.commentRecycler.measure(1 << 30 | 480, 1 << 30 | 4000);
        a.commentRecycler.layout(0, 0, 480, 4000);
        return a.commentRecycler.findViewHolderForAdapterPosition(comment + 1).itemView;
    }

    @Test
    public void copyQuoteMessageReportAndDeleteComments() throws Exception {
        PostRoutes.Post p = post("talk");
        me = login("me");
        PostRoutes.Comment mine = state.addComment(p, me, "my words");
        PostRoutes.Comment hers = state.addComment(p, alice, "her words");
        PostDetailActivity a = open(p.id);
        waitFor(() -> a.comments.size() == 2);
        row(a, 1).performLongClick();
        pick(0);
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        row(a, 1).performLongClick();
        pick(1);
        Intent quote = shadowOf(a).getNextStartedActivity();
        assertEquals(hers.id, quote.getStringExtra("cmtid"));
        assertEquals("alice", quote.getStringExtra("cmtuname"));
        row(a, 1).performLongClick();
        pick(2);
        assertEquals(alice.uid, shadowOf(a).getNextStartedActivity().getStringExtra("id"));
        row(a, 1).performLongClick();
        pick(3);
        a.reportTagLayout.getChildAt(2).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(hers.id, state.complaints.get(0).getString("obj_id"));
        assertEquals("侵权投诉", state.complaints.get(0).getString("desc"));
        row(a, 0).performLongClick();
        pick(1);
        waitFor(() -> a.comments.size() == 1);
        assertTrue(mine.deleted);
        assertEquals("1", a.commentCount.getText().toString());
    }

    @Test
    public void reportPostTwiceGives304() throws Exception {
        PostRoutes.Post p = post("spam");
        PostDetailActivity a = open(p.id);
        for (String toast : new String[]{"举报成功", "您已举报过"}) {
            a.moreButton.performClick();
            a.morePopupView.findViewById(com.dallelin.flowercare.R.id.pop_tv_report).performClick();
            a.reportTagLayout.getChildAt(0).performClick();
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
            waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
        assertEquals("post", state.complaints.get(0).getString("type"));
    }

    @Test
    public void deleteOwnPost() throws Exception {
        me = login("me");
        PostRoutes.Post p = post("mine");
        p.by = me;
        Lists lists = new Lists();
        EventBus.getDefault().register(lists);
        PostDetailActivity a = open(p.id);
        a.deleteButton.performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(a::isFinishing);
        EventBus.getDefault().unregister(lists);
        assertTrue(p.deleted);
        assertTrue(lists.event.deleted);
    }

    @Test
    public void appealFlaggedPostOpensChatWithAdmin() throws Exception {
        me = login("me");
        PostRoutes.Post p = post("flagged");
        p.by = me;
        p.options = "illegal";
        p.mirrorContent = "违规内容";
        PostDetailActivity a = open(p.id);
        assertEquals("违规内容", a.illegalTip.getText().toString());
        a.appealButton.performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(state.moderator.uid, chat.getStringExtra("id"));
        assertTrue(chat.getStringExtra("oneMsg").startsWith("我是me"));
    }
}
