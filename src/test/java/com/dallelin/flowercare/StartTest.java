/*
 * Builds the start and main screens under Robolectric against the local backend. launched sets up
 * a screen and returns the first intent it started, or null; main logs 'rose' in before building
 * MainlandMainActivity, so the screen has a session. Push payloads reach the main screen three
 * ways: as extras of the start intent, as a PUSH_MSG_MAINLAND broadcast, and through
 * parsePushIntent. Each opens the page class named in the JSON and copies its extras into the
 * intent.
 */
package com.dallelin.flowercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.view.View;

import com.dallelin.flowercare.activitys.common.WebViewActivity;
import com.dallelin.flowercare.activitys.login.MainlandLoginActivity;
import com.dallelin.flowercare.activitys.login.SplashActivity;
import com.dallelin.flowercare.activitys.login.WelcomeActivity;
import com.dallelin.flowercare.eventbus.RedPointEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    /**
     * The page is a class name relative to the app package, and the extras become intent extras,
     * as the url assertion shows.
     */
    private static final String PUSH = "{\"page\":\".activitys.common.WebViewActivity\",\"extras\":{\"url\":\"http://127.0.0.1/x\"}}";

    private <T extends Activity> Intent launched(Class<T> activity, Intent intent) {
        return shadowOf(Robolectric.buildActivity(activity, intent).setup().get()).getNextStartedActivity();
    }

    private MainlandMainActivity main(Intent intent) {
        login("rose");
        return Robolectric.buildActivity(MainlandMainActivity.class, intent).setup().get();
    }

    @Test
    public void withoutSessionTheAppReachesTheLoginScreen() {
        Intent next = launched(WelcomeActivity.class, new Intent());
        assertEquals(MainlandLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withSessionTheAppReachesTheMainScreenWithThreePages() {
        login("rose");
        // The push extras given to WelcomeActivity travel on to the main screen, which opens
        // WebViewActivity right after its setup.
        Intent next = launched(WelcomeActivity.class, new Intent().putExtra("PushMessage", PUSH).putExtra("description", "zh"));
        assertEquals(MainlandMainActivity.class.getName(), next.getComponent().getClassName());
        MainlandMainActivity main = Robolectric.buildActivity(MainlandMainActivity.class, next).setup().get();
        assertEquals(3, main.viewPager.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.tab_tv_community_layout).getVisibility());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1/x", opened.getStringExtra("url"));
    }

    @Test
    public void tabsAndSwipesSwitchPagesAndBackReturnsToTheFirst() {
        MainlandMainActivity main = main(new Intent());
        main.plantTabText.performClick();
        assertEquals(1, main.viewPager.getCurrentItem());
        main.userTabText.performClick();
        assertEquals(2, main.viewPager.getCurrentItem());
        assertTrue(main.userTabText.isSelected());
        // Swiping with setCurrentItem must also update the selected tab, just as tab clicks move
        // the pager.
        main.viewPager.setCurrentItem(0);
        assertTrue(main.deviceTabText.isSelected());
        main.viewPager.setCurrentItem(1);
        // Back from page 1 returns to page 0 instead of leaving the screen.
        main.onBackPressed();
        assertEquals(0, main.viewPager.getCurrentItem());
    }

    @Test
    public void thePushBroadcastOpensTheScreenItNames() {
        MainlandMainActivity main = main(new Intent());
        main.sendBroadcast(new Intent("com.dallelin.flowercare.PUSH_MSG_MAINLAND").putExtra("PushMessage", PUSH).putExtra("description", "social"));
        // The receiver runs on the main looper, so the looper must be idled before the started
        // intent exists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(WebViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A numeric JSON extra arrives as an int extra (41), while a string stays a string ("12").
        main.parsePushIntent(new Intent().putExtra("PushMessage", "{\"page\":\".activitys.community.PostDetailActivity\",\"extras\":{\"postId\":\"12\",\"growthTime\":41}}")
                .putExtra("description", "social"));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("12", opened.getStringExtra("postId"));
        assertEquals(41, opened.getIntExtra("growthTime", 0));
    }

    @Test
    public void redPointType3ShowsAndHidesTheUserDot() {
        MainlandMainActivity main = main(new Intent());
        // Type 3 drives the user dot: value 1 shows it and value 0 hides it.
        EventBus.getDefault().post(new RedPointEvent(3, 1));
        assertEquals(View.VISIBLE, main.userPointView.getVisibility());
        EventBus.getDefault().post(new RedPointEvent(3, 0));
        assertEquals(View.GONE, main.userPointView.getVisibility());
    }

    @Test
    public void returningFromTheBackgroundOpensTheSplashWhichWithoutAnAdFinishesAtOnce() throws Exception {
        // Robolectric creates no declared provider: start the manifest's one as the system does.
        ProviderInfo declared = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.dallelin.flowercare.lifecycle-trojan", 0);
        // The class name comes from the resolved manifest entry, and the provider is created
        // before any activity starts.
        Robolectric.setupContentProvider(Class.forName(declared.name).asSubclass(ContentProvider.class));
        login("rose");
        ActivityController<MainlandMainActivity> main = Robolectric.buildActivity(MainlandMainActivity.class).setup();
        // Pausing and stopping the only activity, then idling one second, lets the delayed
        // background callbacks run. start then counts as a return from the background and opens
        // SplashActivity.
        main.pause().stop();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        main.start();
        Intent hotStart = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), hotStart.getComponent().getClassName());
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // the same start by the observers that earlier tests' applications added to the one process lifecycle
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, hotStart).setup().get();
        // Without an ad, the splash finishes during setup and starts nothing else.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
