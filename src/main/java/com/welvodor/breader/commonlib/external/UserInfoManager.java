package com.welvodor.breader.commonlib.external;

import android.text.TextUtils;

import com.colossus.common.utils.PreferenceUtils;

import java.util.UUID;

/**
 * Values the store pages receive as cookies: the session id (the login token) and the visitor
 * id, made once per install and kept in preferences.
 */
public class UserInfoManager {
    private static final String KEY_VID = "key_vid";

    public static String getSessionId() {
        return UserSession.getToken();
    }

    public static synchronized String getVid() {
        String vid = PreferenceUtils.getString(KEY_VID);
        if (TextUtils.isEmpty(vid)) {
            vid = UUID.randomUUID().toString();
            PreferenceUtils.put(KEY_VID, vid);
        }
        return vid;
    }
}
