/*
 * Each call opens the "session" store again through CacheUtil, so no state is held in memory.
 * Missing values read as "".
 */
package com.dallelin.flowercare.utils;

import com.dallelin.flowercare.application.MyApplication;
import com.litesuits.common.data.DataKeeper;

/** The logged-in user: id, token and nickname, kept in the "session" store. */
public class UserSession {

    private static DataKeeper keeper() {
        return CacheUtil.getDataKeeper(MyApplication.getAppContext(), "session");
    }

    public static String getHhccUid() {
        return keeper().get("uid", "");
    }

    public static String getToken() {
        return keeper().get("token", "");
    }

    public static String getNickName() {
        return keeper().get("nick", "");
    }

    public static void setNickName(String nick) {
        keeper().put("nick", nick);
    }

    /**
     * Depends on the token alone; a stored uid without a token counts as logged out.
     */
    public static boolean isLoggedIn() {
        return !getToken().isEmpty();
    }

    /**
     * Leaves the nickname as it is; logout removes all three values.
     */
    public static void login(String uid, String token) {
        keeper().put("uid", uid);
        keeper().put("token", token);
    }

    public static void logout() {
        keeper().remove("uid");
        keeper().remove("token");
        keeper().remove("nick");
    }
}
