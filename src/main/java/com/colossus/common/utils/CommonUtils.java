package com.colossus.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.colossus.common.CommonLib;
import com.welvodor.breader.commonlib.utils.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Common helpers: logging, toasts, links, files, and the window's brightness and status bar.
 * Brightness values run from 0 to 255, as the system setting does.
 */
public class CommonUtils {

    private static final String TAG = "CommonUtils";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void showToast(String msg, boolean longDuration) {
        ToastUtils.showToast(msg, longDuration);
    }

    /**
     * A link for another app: any scheme other than http and https.
     */
    public static boolean isExternalLink(String url) {
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
    }

    /**
     * Opens a downloaded file with an app that views its type. The file must lie under a path of
     * the app's FileProvider (authority "<package>.fileprovider").
     */
    public static void openFile(Activity activity, String path) {
        try {
            File file = new File(path);
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type == null ? "*/*" : type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The app's external files folder, or its internal one when no external storage is mounted.
     */
    public static String getStoragePath() {
        Context context = CommonLib.appContext;
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Lower-case hex MD5 of the file's bytes, or "" when it cannot be read.
     */
    public static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getSystemBrightness() {
        return Settings.System.getInt(CommonLib.appContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 125);
    }

    /**
     * Lets the window follow the system brightness again.
     */
    public static void useSystemBrightness(Activity activity) {
        applyWindowBrightness(activity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    public static void changeBrightness(Activity activity, int value) {
        setBrightness(activity, value);
    }

    /**
     * Sets the window's own brightness; value 0 to 255, kept above 1 so the screen never goes dark.
     */
    public static void setBrightness(Activity activity, int value) {
        applyWindowBrightness(activity, Math.max(1, Math.min(value, 255)) / 255f);
    }

    public static void setStatusBarVisible(Activity activity, boolean visible) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (visible) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private static void applyWindowBrightness(Activity activity, float brightness) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }
}
