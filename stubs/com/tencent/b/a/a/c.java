// Stand-in for the QQ wallet SDK (given obfuscated names): c.a(context, appId) makes the API object.
package com.tencent.b.a.a;

import android.content.Context;

public class c {

    public static a a(Context context, String appId) {
        return new a(context, appId);
    }
}
