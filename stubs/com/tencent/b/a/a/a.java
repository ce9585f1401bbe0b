// Stand-in for the QQ wallet SDK's API object (billing, given obfuscated names): "pay" is supported
// only when mobile QQ is installed; a pay request is handed to nothing, so it stays unpaid.
package com.tencent.b.a.a;

import android.content.Context;
import android.content.pm.PackageManager;

public class a {

    private final Context context;

    a(Context context, String appId) {
        this.context = context;
    }

    /** Whether mobile QQ supports the API; only "pay" is known. */
    public boolean a(String api) {
        if (!"pay".equals(api)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Nothing is sent, so it returns false. */
    public boolean a(com.tencent.b.a.b.b.a request) {
        return false;
    }
}
