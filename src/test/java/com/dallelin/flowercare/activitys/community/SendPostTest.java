package com.dallelin.flowercare.activitys.community;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dallelin.flowercare.AppTestBase;
import com.dallelin.flowercare.eventbus.SendPostEvent;
import com.dallelin.flowercare.view.photopicker.Photo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import backend.PostRoutes;

public class SendPostTest extends AppTestBase {

    public static class Lists {
        public SendPostEvent event;

        @Subscribe
        public void on(SendPostEvent e) {
            event = e;
        }
    }

    @Test
    public void writeAPostWithAPhotoThenItOpensAndTheListsRefresh() throws Exception {
        login("rose");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SendPostActivity a = Robolectric.buildActivity(SendPostActivity.class, new Intent()).setup().get();
        waitFor(() -> a.tabLayout.getTabCount() == 2);
        a.messageEdit.setText("my first rose");
        a.findViewById(com.dallelin.flowercare.R.id.title_bar_more).performClick();
        assertEquals("请选择发帖版块", ShadowToast.getTextOfLatestToast());

        a.tabLayout.getTabAt(1).select();
        a.addPhotoView.performClick();
        Intent picker = shadowOf(a).getNextStartedActivity();
        File photo = File.createTempFile("rose", ".jpg");
        Files.write(photo.toPath(), "rose-bytes".getBytes());
        ArrayList<Photo> picked = new ArrayList<>();
        picked.add(new Photo(photo.getPath(), true));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("SELECTED_PHOTOS", picked));
        a.findViewById(com.dallelin.flowercare.R.id.title_bar_more).performClick();

        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        PostRoutes.Post post = PostRoutes.state(backend).posts.get(detail.getStringExtra("postId"));
        assertEquals("my first rose", post.content);
        assertEquals("植物求助", post.cname);
        assertEquals(1, post.imgUrls.size());
        assertEquals("rose-bytes", new String(PostRoutes.state(backend).files.values().iterator().next()));

        Lists lists = new Lists();
        EventBus.getDefault().register(lists);
        shadowOf(a).receiveResult(detail, Activity.RESULT_OK, null);
        EventBus.getDefault().unregister(lists);
        assertEquals(SendPostEvent.Type.Create, lists.event.getType());
    }
}
