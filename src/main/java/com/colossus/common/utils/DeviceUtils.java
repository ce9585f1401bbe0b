/*
 * Static getters for display metrics, battery charge, build, locale and time, and for the phone,
 * SIM, Wi-Fi and network facts. Most read through the Context in CommonLib.appContext, so that
 * field must be set before they run; the build, language and time getters and getBatteryLevel do
 * not need it. The telephony and Wi-Fi getters share the two private service lookups at the end
 * and turn a null result or any exception into "", so a caller always gets a String to send.
 * dipToPixel builds on getDensity.
 */
package com.colossus.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.colossus.common.CommonLib;

import java.util.Locale;

/**
 * Screen size, dp conversion, battery level and the device and app facts sent with ad requests.
 * A fact the device does not give (or the app may not read) is "".
 */
public class DeviceUtils {

    public static int getScreenWidth() {
        return CommonLib.appContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return CommonLib.appContext.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensity() {
        return CommonLib.appContext.getResources().getDisplayMetrics().density;
    }

    public static int dipToPixel(float dip) {
        // Adding 0.5 before the int cast rounds a non-negative result to the nearest pixel: 10 dip
        // at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28.
        return (int) (dip * getDensity() + 0.5f);
    }

    /**
     * Battery charge from 0 to 1, read from the sticky battery broadcast; 0 when there is none.
     */
    public static float getBatteryLevel(Context context) {
        // A null receiver registers nothing; the call just returns the last sticky battery intent,
        // or null if none has been sent.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return 0f;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // -1 is the default for a missing extra, and a scale above zero keeps the division below
        // from dividing by zero.
        if (level < 0 || scale <= 0) {
            return 0f;
        }
        // The float cast keeps the fraction: level 45 of scale 100 gives 0.45, where int division
        // would give 0.
        return (float) level / scale;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion() {
        return SystemUtils.getVersionName();
    }

    public static String getAndroidId() {
        String id = Settings.Secure.getString(CommonLib.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getImei() {
        try {
            // Without the phone-state permission getDeviceId throws a SecurityException, which the
            // catch turns into "".
            String imei = telephony().getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The IMSI's operator part (MCC and MNC).
     */
    public static String getImsi() {
        try {
            // getSimOperator gives the operator's MCC and MNC digits, not the subscriber's own
            // number.
            String operator = telephony().getSimOperator();
            return operator == null ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getFullImsi() {
        try {
            String imsi = telephony().getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMacAddress() {
        try {
            // A null connection info throws here as well and ends in the catch with "".
            String mac = wifi().getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getWifiSsid() {
        try {
            String ssid = wifi().getConnectionInfo().getSSID();
            // The platform reports an SSID wrapped in double quotes, or "<unknown ssid>" when it
            // cannot read it, so "\"Home\"" becomes Home and the unknown marker becomes "".
            return ssid == null || "<unknown ssid>".equals(ssid) ? "" : ssid.replace("\"", "");
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppName() {
        Context context = CommonLib.appContext;
        // loadLabel resolves the manifest label whether it is a string resource or plain text.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getPackageName() {
        return CommonLib.appContext.getPackageName();
    }

    /**
     * "wifi", "mobile", or "" when there is no active network.
     */
    public static String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) CommonLib.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network that exists but is not connected counts as no network.
            if (info == null || !info.isConnected()) {
                return "";
            }
            // Every connected type other than Wi-Fi, such as Ethernet, is reported as "mobile".
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        } catch (Exception e) {
            return "";
        }
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) CommonLib.appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * getApplicationContext keeps the Wi-Fi manager tied to the application even if appContext
     * held a shorter-lived Context.
     */
    private static WifiManager wifi() {
        return (WifiManager) CommonLib.appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
