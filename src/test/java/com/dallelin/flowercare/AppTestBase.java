package com.dallelin.flowercare;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dallelin.flowercare.config.AppConfig;
import com.dallelin.flowercare.utils.UserSession;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.Callable;

import backend.LocalBackend;

/** Runs a test against a fresh local backend, with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected LocalBackend backend;

    @Before
    public void startBackend() throws IOException {
        backend = new LocalBackend();
        backend.start();
        AppConfig.baseUrl = backend.baseUrl();
    }

    /** Stops the backend once the app's requests are answered, and hands their answers to the screens of this test. */
    @org.junit.After
    public void stopBackend() throws Exception {
        java.lang.reflect.Field client = com.dallelin.flowercare.api.ApiClient.class.getDeclaredField("client");
        client.setAccessible(true);
        final okhttp3.Dispatcher requests = ((okhttp3.OkHttpClient) client.get(null)).dispatcher();
        waitFor(() -> requests.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        backend.stop();
    }

    /** Logs a new backend user in on this device. */
    protected LocalBackend.User login(String nick) {
        LocalBackend.User user = backend.createUser(nick);
        UserSession.login(user.uid, user.token);
        return user;
    }

    /** Runs the main looper until the condition holds (the backend answers on other threads). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }
}
