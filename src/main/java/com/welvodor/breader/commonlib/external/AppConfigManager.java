/*
 * Holds the latest app configuration for the process. fetchAppConfig requests it from the server.
 * If the request fails, it falls back to JSON cached in preferences under key_app_config; nothing
 * in this class writes that key. Each getter returns a fallback value while no config is held.
 * applySwitches copies two numeric switches into boolean preferences, so those two flags can be
 * read even when no config is loaded.
 */
package com.welvodor.breader.commonlib.external;

import android.app.Activity;
import android.text.TextUtils;

import com.colossus.common.network.callback.RequestCallback;
import com.colossus.common.utils.GsonUtils;
import com.colossus.common.utils.PreferenceUtils;
import com.welvodor.breader.commonlib.data.ConfigUpdatedEvent;
import com.welvodor.breader.commonlib.model.AppConfigInfo;
import com.welvodor.breader.commonlib.request.config.AppConfigRequest;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * 应用Config信息
 */

public class AppConfigManager {
    private static AppConfigManager instance;
    /**
     * Null until a fetch succeeds or a cached copy is parsed.
     */
    private AppConfigInfo appConfig;

    private AppConfigManager() {}

    public static AppConfigManager getInstance() {
        if (instance == null) {
            synchronized (AppConfigManager.class) {
                if (instance == null) {
                    instance = new AppConfigManager();
                }
            }
        }
        return instance;
    }

    public void fetchAppConfig(Activity activity) {
        new AppConfigRequest(activity, new RequestCallback() {
            @Override
            public void success(Object object) {
                appConfig = (AppConfigInfo) object;
                // The event is posted before applySwitches runs. A subscriber delivered on the
                // posting thread would therefore still read the previous preference flags.
                EventBus.getDefault().post(new ConfigUpdatedEvent());
                applySwitches();
            }

            @Override
            public void fail(String errorMsg) {
                // A failed request keeps any config already held unless a non-empty cached JSON
                // string exists.
                loadCachedConfig();
                applySwitches();
            }
        });
    }

    private void loadCachedConfig() {
        String configJson = PreferenceUtils.getString("key_app_config");
        if (TextUtils.isEmpty(configJson)) {
            return;
        }
        // The cached JSON replaces any config already held in memory.
        appConfig = GsonUtils.fromJson(configJson, AppConfigInfo.class);
    }

    public boolean isHotfixEnabled() {
        // Reloads the cache on every call, so a cached copy replaces a config that was just
        // fetched. With no config at all, hotfix counts as enabled.
        loadCachedConfig();
        return appConfig == null || appConfig.isOpenHotfix();
    }

    public String getWechatService() {
        // Falls back to a fixed default both when there is no config and when the field is empty;
        // the next two getters work the same way.
        if (appConfig != null && !TextUtils.isEmpty(appConfig.getWechatServiceName())) {
            return appConfig.getWechatServiceName();
        }
        return "示例阅读服务号";
    }

    public String getQqNumber() {
        if (appConfig != null && !TextUtils.isEmpty(appConfig.getQQNumber())) {
            return appConfig.getQQNumber();
        }
        return "100000001";
    }

    public String getServicePhone() {
        if (appConfig != null && !TextUtils.isEmpty(appConfig.getServicePhone())) {
            return appConfig.getServicePhone();
        }
        return "13900000000";
    }

    public boolean isHideRank() {
        // Defaults to false when no config is held; isPaynow does the same.
        return appConfig != null && appConfig.isHideRank();
    }

    public String getRechargeCenter() {
        if (appConfig != null) {
            // Unlike the URL getters below, which return an empty string, this returns null when
            // there is no config.
            return appConfig.getRechargeCenter();
        }
        return null;
    }

    public boolean isPaynow() {
        return appConfig != null && appConfig.isPaynow();
    }

    public String getRechargeUrl() {
        if (appConfig != null) {
            return appConfig.getRechargeUrl();
        }
        return "";
    }

    public String getBbsUrl() {
        if (appConfig != null) {
            return appConfig.getBbsUrl();
        }
        return "";
    }

    public String getBbsCloseUrl() {
        if (appConfig != null) {
            return appConfig.getBbsCloseUrl();
        }
        return "";
    }

    public AppConfigInfo.VipBargainInfo getVipBargainInfo() {
        if (appConfig != null) {
            // These object getters read fields directly and return null when no config is held.
            return appConfig.vipBargainInfo;
        }
        return null;
    }

    public AppConfigInfo.ShelfEntryInfo getShelfEntryInfo() {
        if (appConfig != null) {
            return appConfig.shelfEntryInfo;
        }
        return null;
    }

    /**
     * 应用听书和音量键翻页开关
     */
    public void applySwitches() {
        // With no config, any flags stored earlier stay as they were, even from a previous launch.
        if (appConfig == null) {
            return;
        }
        // A flag is stored as true only when the value is exactly 1; 0, 2 or any other number
        // stores false.
        PreferenceUtils.put("vipListenBookKey", appConfig.listenSwitch == 1);
        PreferenceUtils.put("vipVolumeFlipKey", appConfig.volumeSwitch == 1);
    }

    public boolean isVipListenBookEnabled() {
        // Reads the stored preference rather than appConfig, so it reports the last applied value.
        // It is false if applySwitches has never stored one.
        return PreferenceUtils.getBoolean("vipListenBookKey", false);
    }

    public boolean isVipVolumeFlipEnabled() {
        return PreferenceUtils.getBoolean("vipVolumeFlipKey", false);
    }

    public List<AppConfigInfo.TTSResInfo> getTtsResources() {
        // Returns null when there is no config, not an empty list.
        if (appConfig == null) {
            return null;
        }
        return appConfig.tts;
    }
}
