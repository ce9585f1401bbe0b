package com.welvodor.breader.commonlib.external;

import com.colossus.common.utils.PreferenceUtils;

/**
 * The login token, kept in preferences; an empty token means logged out.
 */
public class UserSession {
    private static final String KEY_TOKEN = "key_user_token";

    public static String getToken() {
        return PreferenceUtils.getString(KEY_TOKEN);
    }

    public static void setToken(String token) {
        PreferenceUtils.put(KEY_TOKEN, token);
    }
}
