package com.dallelin.flowercare.community;

import static com.dallelin.flowercare.community.MyCommunityTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.R;
import com.dallelin.flowercare.activitys.common.ShareActivity;
import com.dallelin.flowercare.activitys.community.CommunitySearchActivity;
import com.dallelin.flowercare.activitys.community.CommunitySearchResultActivity;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.LocalBackend;
import backend.SocialRoutes;

public class SearchShareTest extends AppTestBase {

    @Test
    public void searchShowsRecommendedThenUsersAndPostsAndPagesTheFullResult() throws Exception {
        login("rose");
        backend.createUser("rosemary");
        LocalBackend.User lily = backend.createUser("lily");
        for (int i = 1; i <= 12; i++) {
            SocialRoutes.of(backend).addPost(lily, "rose bed " + i);
        }
        CommunitySearchActivity search = start(CommunitySearchActivity.class, new Intent());
        waitFor(() -> search.posts.size() == 10);
        assertEquals("首页帖子", search.postTitleText.getText().toString());
        search.searchEditText.setText("rose");
        waitFor(() -> search.users.size() == 2 && search.posts.size() == 3);
        assertEquals(View.VISIBLE, search.postMoreText.getVisibility());
        search.postMoreText.performClick();
        Intent more = shadowOf(search).getNextStartedActivity();
        assertEquals("post", more.getStringExtra("type"));
        assertEquals("rose", more.getStringExtra("input"));

        CommunitySearchResultActivity result = start(CommunitySearchResultActivity.class, more);
        waitFor(() -> result.resultList.size() == 10);
        result.refreshLayout.beginLoadingMore();
        waitFor(() -> result.resultList.size() == 12);
        assertEquals("GET /social/sns/post/search", backend.log.get(backend.log.size() - 1));
    }

    @Test
    public void shareReportsEachPlatformsResultAndCopiesTheLink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareActivity share = start(ShareActivity.class, new Intent().putExtra("shareOrigin", "FlowerCareActivity")
                .putExtra("plantName", "Rose").putExtra("growthTime", 30).putExtra("photoUrl", "")
                .putExtra("shareUrl", "http://127.0.0.1/share?id=1"));
        share.findViewById(R.id.share_tv_qq).performClick();
        waitFor(() -> "分享成功啦".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(SHARE_MEDIA.QQ, ShareAction.lastShared.platform);
        assertEquals("我的Rose已经陪伴我30天了", ShareAction.lastShared.media.title);

        ShareAction.userCancels = true;
        share.findViewById(R.id.share_tv_wxcircle).performClick();
        waitFor(() -> "分享取消啦".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, ShareAction.lastShared.platform);
        ShareAction.userCancels = false;

        UMShareAPI.installed.remove(SHARE_MEDIA.WEIXIN);
        share.findViewById(R.id.share_tv_weixin).performClick();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        UMShareAPI.installed.add(SHARE_MEDIA.WEIXIN);

        share.findViewById(R.id.share_tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("来看看我的植物 http://127.0.0.1/share?id=1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
