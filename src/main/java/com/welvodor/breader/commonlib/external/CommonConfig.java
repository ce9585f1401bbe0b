/*
 * Process-wide static settings: channel, API host, device and user identity strings, feature
 * toggles and login state. Most fields are plain setters and getters filled at startup. getApiHost
 * lets a preference override the host set in code. getAppId builds an id from the prefix, version
 * and channel. checkLogin sends the user to the login screen when there is no token.
 */
package com.welvodor.breader.commonlib.external;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.colossus.common.CommonLib;
import com.colossus.common.utils.PreferenceUtils;
import com.colossus.common.utils.SystemUtils;
import com.welvodor.breader.commonlib.R;
import com.welvodor.breader.commonlib.view.loginRegister.BKLoginActivity;

public class CommonConfig {
    /**
     * 全局聚合渠道名称
     */
    private static String channel = "10_ceshi";
    /**
     * 域名
     */
    private static String apiHost;

    /**
     * A non-empty value under KEY_FORCE_API_HOST wins. Otherwise the host from setApiHost is
     * returned, which is null until that setter is called.
     */
    public static String getApiHost() {
        String apiHostOverride = PreferenceUtils.getString("KEY_FORCE_API_HOST");
        if (!TextUtils.isEmpty(apiHostOverride)) {
            return apiHostOverride;
        }
        return apiHost;
    }


    private static String deviceToken;

    private static String userId = "";

    private static String deviceId = "";

    private static String appVersion = "";

    private static String channelName = "";

    private static String buildNumber = "";

    private static String brand = "";

    private static String model = "";
    private static String osVersion = "";

    /**
     * Kept separately from the token: isLoggedIn reads this flag while isTokenPresent reads the
     * token, so the two can disagree.
     */
    private static boolean loggedIn;
    /**
     * 默认是否第一次启动
     */
    private static Boolean firstLaunch = false;
    /**
     * 默认是否在线
     */
    private static Boolean online = true;

    /**
     * 签名
     */
    private static String signatureCache;

    public static final byte[] secretBytes = "YOUR_KEY_PART".getBytes();


    /**
     * 发布模式
     */
    public static boolean releaseBuild;

    /**
     * These toggles are boxed Booleans and their setters accept null. A caller unboxing a getter's
     * null result would get a NullPointerException.
     */
    private static Boolean enableCache = true;
    /**
     * 日志开关
     */
    private static Boolean enableLog = true;

    /**
     * Ads开关
     */
    private static Boolean enableAds = true;

    /**
     * Share开关
     */
    private static Boolean enableShare = true;
    /**
     * Test开关
     */
    private static Boolean enableTest = false;
    /**
     * Push开关
     */
    private static Boolean enablePush = false;

    /**
     * Splash 开关
     */
    private static Boolean enableSplash = false;

    /**
     * 调试面板和调试日志输出
     */
    public static boolean debugEnabled;

    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String channelID) {
        // Null or empty values are ignored, so the previous channel stays.
        if (TextUtils.isEmpty(channelID)) {
            return;
        }
        channel = channelID;
    }

    public static boolean checkLogin(Context context) {
        // With no token this opens BKLoginActivity and returns false, so the caller should stop
        // the action that needed a login.
        if (TextUtils.isEmpty(UserSession.getToken())) {
            Intent intent = new Intent(context, BKLoginActivity.class);
            context.startActivity(intent);
            return false;
        } else {
            return true;
        }
    }

    public static boolean isTokenPresent() {
        // Checks the token only and has no side effects, unlike checkLogin.
        return !TextUtils.isEmpty(UserSession.getToken());
    }

    /**
     * Clears the token and WebView cookies and leaves the user logged out; userId stays as it was.
     */
    public static void logout() {
        UserSession.setToken("");
        loggedIn = false;
        CookieManager cookieManager = CookieManager.getInstance();
        // Removes session cookies and then all cookies, so WebView pages lose both kinds.
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getAppId() {
        try {
            String versionName = SystemUtils.getVersionName();
            String channel = getChannel();
            // Keeps only the part before the first underscore: channel "10_ceshi" gives "10", so
            // prefix "app" and version "2.1" give "app.2.1.10". A channel without an underscore is
            // used whole.
            if (!TextUtils.isEmpty(channel) && channel.contains("_")) {
                channel = channel.substring(0, channel.indexOf("_"));
            }
            // If appPrefix was never set, Java string concatenation inserts the text "null" here.
            return appPrefix + "." + versionName + "." + channel;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception, such as a failure reading the version name, makes the id an empty
            // string.
            return "";
        }
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static void setAppVersion(String version) {
        appVersion = version;
    }

    public static String getChannelName() {
        return channelName;
    }

    public static void setChannelName(String channel) {
        channelName = channel;
    }

    public static String getBuildNumber() {
        return buildNumber;
    }

    public static void setBuildNumber(String build) {
        buildNumber = build;
    }

    public static String getBrand() {
        return brand;
    }

    public static void setBrand(String brandName) {
        brand = brandName;
    }

    /**
     * Built once from the key01 resource plus fixed parts, then cached for the process; later
     * resource changes are not picked up. CommonLib.appContext must be set before the first
     * call.
     */
    static String buildSignature() {
        // Null and empty both count as not yet built.
        if (TextUtils.isEmpty(signatureCache)) {
            StringBuilder builder = new StringBuilder();
            String sign1 = CommonLib.appContext.getResources().getString(R.string.key01);
            builder.append("YOUR_KEY_PREFIX");
            builder.append(sign1);
            builder.append(new String(secretBytes));
            builder.append("YOUR_KEY_SUFFIX");
            signatureCache = builder.toString();
        }
        return signatureCache;
    }

    /**
     * Only getAppId reads it here. It should be set before any app id is built.
     */
    private static String appPrefix;

    public static String getAppPrefix() {
        return appPrefix;
    }

    public static void setAppPrefix(String prefix) {
        appPrefix = prefix;
    }

    public static String getModel() {
        return model;
    }

    public static void setModel(String modelName) {
        model = modelName;
    }

    public static void setApiHost(String host) {
        apiHost = host;
    }

    @Deprecated
    public static String getLegacyApiHost() {
        return apiHost;
    }

    public static void setDeviceToken(String token) {
        deviceToken = token;
    }

    /**
     * Reflects only the flag set through setLoggedIn or cleared by logout, not whether a token
     * exists.
     */
    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean isLoggedIn) {
        loggedIn = isLoggedIn;
    }

    public static Boolean getFirstLaunch() {
        return firstLaunch;
    }

    public static void setFirstLaunch(Boolean firstLaunches) {
        firstLaunch = firstLaunches;
    }

    public static Boolean getEnableCache() {
        return enableCache;
    }

    public static void setEnableCache(Boolean enableCaches) {
        enableCache = enableCaches;
    }

    public static void setEnableLog(Boolean enableLogs) {
        enableLog = enableLogs;
    }

    public static Boolean getOnline() {
        return online;
    }

    public static void setOnline(Boolean isOnline) {
        online = isOnline;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static void setOsVersion(String osVersions) {
        osVersion = osVersions;
    }

    public static Boolean getEnableAds() {
        return enableAds;
    }

    public static void setEnableAds(Boolean enableAdss) {
        enableAds = enableAdss;
    }

    public static Boolean getEnableShare() {
        return enableShare;
    }

    public static void setEnableShare(Boolean enableShares) {
        enableShare = enableShares;
    }

    public static Boolean getEnableTest() {
        return enableTest;
    }

    public static void setEnableTest(Boolean enableTests) {
        enableTest = enableTests;
    }

    public static Boolean getEnablePush() {
        return enablePush;
    }

    public static void setEnablePush(Boolean enablePushes) {
        enablePush = enablePushes;
    }

    public static Boolean getEnableSplash() {
        return enableSplash;
    }

    public static void setEnableSplash(Boolean enableSplashes) {
        enableSplash = enableSplashes;
    }

    private static Boolean enableDebugPanel = false;

    public static Boolean getEnableDebugPanel() {
        return enableDebugPanel;
    }

    public static void setEnableDebugPanel(Boolean enableDebugPanels) {
        enableDebugPanel = enableDebugPanels;
    }

    public static String getPlatformCode() {
        return "2";
    }
}
