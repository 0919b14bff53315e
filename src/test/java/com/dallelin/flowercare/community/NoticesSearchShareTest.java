package com.dallelin.flowercare.community;

import static com.dallelin.flowercare.community.CommunityTest.confirm;
import static com.dallelin.flowercare.community.CommunityTest.opened;
import static com.dallelin.flowercare.community.CommunityTest.row;
import static com.dallelin.flowercare.community.CommunityTest.start;
import static com.dallelin.flowercare.community.CommunityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.ShareActivity;
import com.dallelin.flowercare.activitys.community.*;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.LocalBackend;
import backend.PostRoutes;
import backend.SocialRoutes;

/** Notices, messages, search and share. */
public class NoticesSearchShareTest extends AppTestBase {

    @Test
    public void adminNoticesAreListedAndMarkedRead() throws Exception {
        LocalBackend.User me = login("rose");
        SocialRoutes.of(backend).adminNotice(me, "rules changed");
        AdminNotificationActivity screen = start(AdminNotificationActivity.class, new Intent());
        waitFor(() -> screen.notifications.size() == 1 && SocialRoutes.of(backend).adminNotices.get(0).getBooleanValue("read"));
        assertEquals("rules changed", text(row(screen.recyclerView, 0), R.id.notify_item_tv_content));
    }

    @Test
    public void officialNoticesUseThePinnedImagesAndOpenPosts() throws Exception {
        login("rose");
        PostRoutes.State posts = PostRoutes.state(backend);
        PostRoutes.Post official = posts.addPost(posts.moderator(), "spring event");
        posts.addPost(backend.createUser("lily"), "not official");
        assertEquals(2131623983, R.mipmap.community_notice_luck);
        assertEquals(2131623992, R.mipmap.community_notice_role);
        CommunityNoticeActivitiy screen = start(CommunityNoticeActivitiy.class, new Intent());
        waitFor(() -> screen.posts.size() == 1);
        assertEquals("587ca6117ea7a656db9babcd", opened(screen.luckImage, screen).getStringExtra("postId"));
        assertEquals(official.id, opened(row(screen.listView, 1), screen).getStringExtra("postId"));
    }

    @Test
    public void remindersOpenThePostTopicOrComplaint() throws Exception {
        LocalBackend.User me = login("rose");
        LocalBackend.User lily = backend.createUser("lily");
        SocialRoutes social = SocialRoutes.of(backend);
        social.remind(me, lily, "warning", new JSONObject().fluentPut("id", "post9"), new JSONObject().fluentPut("id", "op1").fluentPut("crime_scene_type", "comment"));
        social.remind(me, lily, "like", new JSONObject().fluentPut("id", "post2").fluentPut("target_type", "column"), null);
        social.remind(me, lily, "comment", new JSONObject().fluentPut("id", "post1"), new JSONObject().fluentPut("id", "cmt5"));
        Fragment page = page(1);
        RecyclerView list = page.getView().findViewById(R.id.lv_list);
        waitFor(() -> list.getAdapter().getItemCount() == 3 && social.reminders.get(0).getBooleanValue("read"));
        Intent post = opened(row(list, 0), page.getActivity());
        assertEquals(PostDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("cmt5", post.getStringExtra("cmtId"));
        assertEquals(TopicDetailsActivity2.class.getName(), opened(row(list, 1), page.getActivity()).getComponent().getClassName());
        assertEquals("op1", opened(row(list, 2), page.getActivity()).getStringExtra("opId"));
    }

    @Test
    public void messagesOpenTheChatTakeItsLastTextAndDelete() throws Exception {
        LocalBackend.User me = login("rose");
        LocalBackend.User lily = backend.createUser("lily");
        SocialRoutes.of(backend).message(lily, me, "hello");
        Fragment page = page(0);
        RecyclerView list = page.getView().findViewById(R.id.lv_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        Intent chat = opened(row(list, 0), page.getActivity());
        assertEquals(lily.uid, chat.getStringExtra("id"));
        shadowOf(page.getActivity()).receiveResult(chat, Activity.RESULT_OK, new Intent().putExtra("last", "bye"));
        assertEquals("bye", text(row(list, 0), R.id.notify_item_tv_content));
        row(list, 0).findViewById(R.id.notify_item_tv_delete).performClick();
        confirm();
        waitFor(() -> SocialRoutes.of(backend).messages.isEmpty());
    }

    private Fragment page(int index) {
        return start(CommunityNotificationActivity2.class, new Intent()).getSupportFragmentManager().getFragments().get(index);
    }

    @Test
    public void searchShowsRecommendedThenUsersAndPostsAndPagesTheFullResult() throws Exception {
        login("rose");
        backend.createUser("rosemary");
        LocalBackend.User lily = backend.createUser("lily");
        for (int i = 1; i <= 12; i++) {
            PostRoutes.state(backend).addPost(lily, "rose bed " + i);
        }
        CommunitySearchActivity search = start(CommunitySearchActivity.class, new Intent());
        waitFor(() -> search.posts.size() == 10 && "首页帖子".equals(search.postTitleText.getText().toString()));
        search.searchEditText.setText("rose");
        waitFor(() -> search.users.size() == 2 && search.posts.size() == 3);
        assertEquals(View.VISIBLE, search.postMoreText.getVisibility());
        Intent more = opened(search.postMoreText, search);
        assertEquals("post", more.getStringExtra("type"));
        assertEquals("rose", more.getStringExtra("input"));
        CommunitySearchResultActivity result = start(CommunitySearchResultActivity.class, more);
        waitFor(() -> result.resultList.size() == 10);
        result.refreshLayout.beginLoadingMore();
        waitFor(() -> result.resultList.size() == 12);
    }

    @Test
    public void shareReportsEachPlatformsResultAndCopiesTheLink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareActivity share = start(ShareActivity.class, new Intent().putExtra("shareOrigin", "FlowerCareActivity")
                .putExtra("plantName", "Rose").putExtra("growthTime", 30).putExtra("photoUrl", "").putExtra("shareUrl", "http://x/s"));
        share.findViewById(R.id.share_tv_qq).performClick();
        waitFor(() -> "分享成功啦".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("我的Rose已经陪伴我30天了", ShareAction.lastShared.media.title);
        ShareAction.userCancels = true;
        share.findViewById(R.id.share_tv_wxcircle).performClick();
        waitFor(() -> "分享取消啦".equals(ShadowToast.getTextOfLatestToast()));
        ShareAction.userCancels = false;
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, ShareAction.lastShared.platform);
        UMShareAPI.installed.remove(SHARE_MEDIA.WEIXIN);
        share.findViewById(R.id.share_tv_weixin).performClick();
        UMShareAPI.installed.add(SHARE_MEDIA.WEIXIN);
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.share_tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("来看看我的植物 http://x/s", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
