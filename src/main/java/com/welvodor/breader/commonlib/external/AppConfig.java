package com.welvodor.breader.commonlib.external;

/**
 * App-level settings given by the Application at start.
 */
public class AppConfig {
    private static String wechatAppId;
    private static String qqAppId;

    /**
     * The host every request uses (CommonConfig's, with its override).
     */
    public static String getApiHost() {
        return CommonConfig.getApiHost();
    }

    public static String getWechatAppId() {
        return wechatAppId;
    }

    public static void setWechatAppId(String appId) {
        wechatAppId = appId;
    }

    public static String getQqAppId() {
        return qqAppId;
    }

    public static void setQqAppId(String appId) {
        qqAppId = appId;
    }
}
