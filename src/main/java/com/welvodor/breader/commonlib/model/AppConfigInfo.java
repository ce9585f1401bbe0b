/*
 * Gson fills this holder by matching JSON keys to field names. Keys that are absent leave
 * defaults: null objects and lists, 0 for the int fields and false for the booleans. Private
 * fields are read through getters, and public fields are read directly.
 */
package com.welvodor.breader.commonlib.model;

import java.util.List;

/**
 * The app config from /api/config/appConfig, mapped from JSON by field name.
 */
public class AppConfigInfo {
    /**
     * Empty type, so any object under this key maps to a bare instance and its contents are
     * dropped.
     */
    public VipBargainInfo vipBargainInfo;
    public ShelfEntryInfo shelfEntryInfo;
    /**
     * Absent from the reply, it stays 0.
     */
    public int listenSwitch;
    public int volumeSwitch;
    /**
     * Null, not empty, when the reply has no "tts" key.
     */
    public List<TTSResInfo> tts;
    private boolean openHotfix;
    private String wechatServiceName;
    /**
     * Because the mapping goes by field name, the key must be spelled exactly "QQNumber".
     */
    private String QQNumber;
    private String servicePhone;
    private boolean hideRank;
    private String rechargeCenter;
    private boolean paynow;
    private String rechargeUrl;
    private String bbsUrl;
    private String bbsCloseUrl;

    public boolean isOpenHotfix() {
        return openHotfix;
    }

    public String getWechatServiceName() {
        return wechatServiceName;
    }

    public String getQQNumber() {
        return QQNumber;
    }

    public String getServicePhone() {
        return servicePhone;
    }

    public boolean isHideRank() {
        return hideRank;
    }

    public String getRechargeCenter() {
        return rechargeCenter;
    }

    public boolean isPaynow() {
        return paynow;
    }

    public String getRechargeUrl() {
        return rechargeUrl;
    }

    public String getBbsUrl() {
        return bbsUrl;
    }

    public String getBbsCloseUrl() {
        return bbsCloseUrl;
    }

    public static class VipBargainInfo {
    }

    /**
     * Also empty, so its JSON content is dropped as well.
     */
    public static class ShelfEntryInfo {
    }

    /**
     * One listening resource: its file name, download URL and expected MD5.
     */
    public static class TTSResInfo {
        public String fileName;
        public String url;
        public String md5;
    }
}
