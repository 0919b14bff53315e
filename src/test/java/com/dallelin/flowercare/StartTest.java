package com.dallelin.flowercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dallelin.flowercare.activitys.login.MainlandLoginActivity;
import com.dallelin.flowercare.activitys.login.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    private <T extends android.app.Activity> Intent launched(Class<T> activity, Intent intent) {
        return shadowOf(Robolectric.buildActivity(activity, intent).setup().get()).getNextStartedActivity();
    }

    @Test
    public void withoutSessionTheAppReachesTheLoginScreen() {
        Intent next = launched(WelcomeActivity.class, new Intent());
        assertEquals(MainlandLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withSessionTheAppReachesTheMainScreenWithThreePages() {
        login("rose");
        Intent next = launched(WelcomeActivity.class, new Intent().putExtra("PushMessage", "{}").putExtra("description", "zh"));
        assertEquals(MainlandMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("{}", next.getStringExtra("PushMessage"));
        MainlandMainActivity main = Robolectric.buildActivity(MainlandMainActivity.class, next).setup().get();
        assertEquals(3, main.viewPager.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.tab_tv_community_layout).getVisibility());
        assertTrue(main.deviceTabText.isSelected());
    }
}
