/*
 * Stand-in for the WeChat and Xiaomi sign-in SDKs (sign-in services, not rebuilt): authorize()
 * answers on the main thread with the third-party identity set here (openid, nick, portrait), or
 * with a cancel when cancelNext is set. The backend logs that identity in.
 */
package signin;

import android.os.Handler;
import android.os.Looper;

public class ThirdPartySignIn {

    public interface Callback {
        void onIdentity(String openId, String nick, String portrait);

        void onCancel();
    }

    public static final ThirdPartySignIn WECHAT = new ThirdPartySignIn("wx-openid-1", "微信用户");
    public static final ThirdPartySignIn XIAOMI = new ThirdPartySignIn("mi-openid-1", "小米用户");

    public String openId;
    public String nick;
    public String portrait = "";
    public boolean cancelNext;

    private ThirdPartySignIn(String openId, String nick) {
        this.openId = openId;
        this.nick = nick;
    }

    public void authorize(final Callback callback) {
        final boolean cancel = cancelNext;
        cancelNext = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cancel) {
                    callback.onCancel();
                } else {
                    callback.onIdentity(openId, nick, portrait);
                }
            }
        });
    }
}
