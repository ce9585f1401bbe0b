/*
 * Passes system memory callbacks on to Glide so its in-memory image cache shrinks under pressure.
 * onTrimMemory forwards the trim level, and onLowMemory clears the memory cache entirely.
 */
package com.welvodor.breader.commonlib.external;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.bumptech.glide.Glide;
import com.colossus.common.CommonLib;

public class MemoryTrimmer implements ComponentCallbacks2 {

    /**
     * Each call registers another instance, so call it once. CommonLib.appContext must already
     * be set.
     */
    public static void registerMemoryTrimmer() {
        CommonLib.appContext.registerComponentCallbacks(new MemoryTrimmer());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
        Glide.get(CommonLib.appContext).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {

        // The level is passed unchanged, and Glide decides how much to release for it.
        Glide.get(CommonLib.appContext).trimMemory(level);
    }
}
