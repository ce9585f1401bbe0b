package com.welvodor.breader.commonlib.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import com.colossus.common.CommonLib;
import com.welvodor.breader.commonlib.external.AppConfig;

import org.json.JSONObject;

public class ClipboardHelper {
    public static String getSchemeFromClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) CommonLib.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            return null;
        }
        ClipData primaryClip = clipboardManager.getPrimaryClip();
        // Each check guards the call after it, so a clip with no items or a non-text first item
        // returns null before any text is read.
        if (primaryClip == null || primaryClip.getItemCount() == 0 || primaryClip.getItemAt(0) == null || primaryClip.getItemAt(0).getText() == null) {
            return null;
        }
        String text = primaryClip.getItemAt(0).getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            String scheme = new JSONObject(text).optString("scheme");
            if (!scheme.startsWith("breader://")) {
                return null;
            }
            return scheme;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getBargainLinkFromClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) CommonLib.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            return null;
        }
        ClipData primaryClip = clipboardManager.getPrimaryClip();
        if (primaryClip == null || primaryClip.getItemCount() == 0 || primaryClip.getItemAt(0) == null || primaryClip.getItemAt(0).getText() == null) {
            return null;
        }
        String text = primaryClip.getItemAt(0).getText().toString().trim();
        // Expected format: ##bk<type>_<invitationCode>_<activityId>##
        if (TextUtils.isEmpty(text) || !text.startsWith("##bk") || !text.endsWith("##")) {
            return null;
        }
        // Example: ##bk1_ABC_act42## becomes 1_ABC_act42 and splits into type 1, invitation code
        // ABC and activity id act42.
        String[] split = text.replace("##bk", "").replace("##", "").split("_");
        if (split.length < 3) {
            return null;
        }
        String type = split[0];
        if (!"1".equals(type)) {
            return null;
        }
        // On a test API host the activity id goes only into the query string, so the label check
        // below is skipped.
        if (AppConfig.getApiHost().contains("testapi")) {
            return String.format("https://test.activities.books.example/#/bargaining?activityId=%s&invitationCode=%s", split[2], split[1]);
        }
        if (!isHostLabel(split[2])) {
            return null;
        }
        return String.format("https://%s.share.books.example/vip_bargain/#/bargaining?activityId=%s&invitationCode=%s", split[2], split[2], split[1]);
    }

    private static boolean isHostLabel(String label) {
        // Accepts 1 to 63 letters, digits or hyphens that neither start nor end with a hyphen; a-b
        // passes, while -ab and a.b are rejected.
        return label != null && label.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?");
    }

    public static void clearClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) CommonLib.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            return;
        }
        ClipData primaryClip = clipboardManager.getPrimaryClip();
        // With no clip or an empty clip nothing is written.
        if (primaryClip == null || primaryClip.getItemCount() == 0) {
            return;
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText("data", ""));
    }
}
