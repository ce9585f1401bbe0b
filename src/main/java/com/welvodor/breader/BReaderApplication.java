package com.welvodor.breader;

import android.app.Application;

import com.colossus.common.CommonLib;
import com.colossus.common.utils.DeviceUtils;
import com.welvodor.breader.commonlib.advertisement.AdManager;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;
import com.welvodor.breader.commonlib.external.ActivityManager;
import com.welvodor.breader.commonlib.external.AppConfig;
import com.welvodor.breader.commonlib.external.CommonConfig;
import com.welvodor.breader.commonlib.external.MemoryTrimmer;

/**
 * The app's start: sets the application Context and the settings the common library reads,
 * then registers the activity and memory callbacks and requests the ad config.
 */
public class BReaderApplication extends Application {
    /**
     * GDT (8) is the only ad network whose adapter this app holds.
     */
    private static final int SUPPORTED_ADVERTISERS = 8;

    @Override
    public void onCreate() {
        super.onCreate();
        CommonLib.appContext = this;
        CommonConfig.setApiHost("https://api.bookapp.example");
        CommonConfig.setAppPrefix("breader");
        CommonConfig.setAppVersion(DeviceUtils.getAppVersion());
        CommonConfig.setDeviceId(DeviceUtils.getAndroidId());
        CommonConfig.setBrand(DeviceUtils.getManufacturer());
        CommonConfig.setModel(DeviceUtils.getModel());
        CommonConfig.setOsVersion(DeviceUtils.getOsVersion());
        CommonConfig.setLoggedIn(CommonConfig.isTokenPresent());
        // Placeholder ids: the real ones are issued by WeChat and QQ for a published app.
        AppConfig.setWechatAppId("wxbreader00000000");
        AppConfig.setQqAppId("1100000000");
        // Set before anything touches AdvertiserRegistry, whose static block reads them once.
        AdConfigManager.setSupportAdvertisers(SUPPORTED_ADVERTISERS);
        AdConfigManager.setGlobalAdAvailable(true);
        ActivityManager.registerCallbacks(this);
        MemoryTrimmer.registerMemoryTrimmer();
        AdManager.getInstance().requestAdConfig();
    }
}
