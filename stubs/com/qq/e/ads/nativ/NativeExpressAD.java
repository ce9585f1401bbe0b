// Stand-in for the GDT ad SDK (com.qq.e.*): loads template (SDK-rendered) ads. loadAD(n) delivers n
// plain template views on the main thread, or onNoAD when StubAdSource says so.
package com.qq.e.ads.nativ;

import android.app.Activity;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.StubAdSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the GDT SDK, which requests template ads from its servers, this stub builds every view
 * locally and never reports onRenderFail, onADLeftApplication or the overlay events.
 */
public class NativeExpressAD {
    private final Activity activity;
    private final ADSize adSize;
    private final String appId;
    private final String posId;
    private final NativeExpressADListener listener;

    public NativeExpressAD(Activity activity, ADSize adSize, String appId, String posId, NativeExpressADListener listener) {
        this.activity = activity;
        this.adSize = adSize;
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    /** Template ads here are images and text; the video option has nothing to play. */
    public void setVideoOption(VideoOption videoOption) {
    }

    public void loadAD(final int count) {
        StubAdSource.post(new Runnable() {
            @Override
            public void run() {
                if (StubAdSource.isNoAd()) {
                    listener.onNoAD(StubAdSource.noAdError());
                    return;
                }
                List<NativeExpressADView> views = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    views.add(new NativeExpressADView(activity, adSize, listener,
                            StubAdSource.title(posId, i) + "\n" + StubAdSource.desc(appId)));
                }
                listener.onADLoaded(views);
            }
        });
    }

    public interface NativeExpressADListener {
        void onADLoaded(List<NativeExpressADView> list);

        void onRenderFail(NativeExpressADView view);

        void onRenderSuccess(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);

        void onNoAD(AdError adError);

        void onADOpenOverlay(NativeExpressADView view);

        void onADCloseOverlay(NativeExpressADView view);
    }
}
