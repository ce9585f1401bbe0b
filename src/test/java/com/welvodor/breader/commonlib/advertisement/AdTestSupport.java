package com.welvodor.breader.commonlib.advertisement;

import com.welvodor.breader.commonlib.TestServer;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigManager;
import com.welvodor.breader.commonlib.advertisement.config.AdConfigModel;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Ad config requests for tests. A full request made while another one runs (the app's own, say)
 * is dropped, so the request is made again until one of this call's is answered.
 */
public final class AdTestSupport {

    private AdTestSupport() {
    }

    /**
     * Robolectric drops the main looper's pending messages between tests, and with them a
     * request's reply or AdCacheManager's end of a forced refresh; the static flags they would
     * clear are cleared here, and the ad queues emptied.
     */
    public static void reset() throws Exception {
        set(AdConfigManager.class, null, "sIsRequesting", false);
        ((Collection<?>) get(AdConfigManager.class, null, "requestingPosition")).clear();
        AdCacheManager cache = AdCacheManager.getInstance();
        set(AdCacheManager.class, cache, "isRefreshing", false);
        ((Collection<?>) get(AdCacheManager.class, cache, "mNativeAdQueue")).clear();
        ((Collection<?>) get(AdCacheManager.class, cache, "mTemplateAdQueue")).clear();
    }

    public static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Returns the model on success, or null once the request (and its retry) failed. */
    public static AdConfigModel requestConfig() throws Exception {
        final AdConfigModel[] loaded = new AdConfigModel[1];
        final boolean[] failed = new boolean[1];
        final AdConfigManager.RequestAdConfigListener listener = new AdConfigManager.RequestAdConfigListener() {
            @Override
            public void onSuccess(AdConfigModel model) {
                loaded[0] = model;
            }

            @Override
            public void onFailed() {
                failed[0] = true;
            }
        };
        TestServer.await(() -> {
            if (loaded[0] == null && !failed[0]) {
                AdConfigManager.requestAdConfig(listener);
            }
            return loaded[0] != null || failed[0];
        });
        return loaded[0];
    }
}
