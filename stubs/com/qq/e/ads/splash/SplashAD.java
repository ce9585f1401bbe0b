// Stand-in for the GDT ad SDK (com.qq.e.*): a splash ad. Creating it fetches and shows a plain ad
// in the container, counts down three seconds (onADTick each second) and then reports
// onADDismissed; with StubAdSource.setNoAd(true) it reports onNoAD instead.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.StubAdSource;

public class SplashAD {
    private static final long SHOW_MILLIS = 3000;
    private long remaining = SHOW_MILLIS;

    /** fetchDelay is the longest wait for an ad; the stand-in answers at once. */
    public SplashAD(final Activity activity, final ViewGroup container, final String appId, final String posId,
                    final SplashADListener listener, int fetchDelay) {
        StubAdSource.post(new Runnable() {
            @Override
            public void run() {
                if (StubAdSource.isNoAd()) {
                    listener.onNoAD(StubAdSource.noAdError());
                    return;
                }
                View ad = StubAdSource.adView(activity, StubAdSource.title(posId, 0) + "\n" + StubAdSource.desc(appId));
                ad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onADClicked();
                    }
                });
                container.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                listener.onADPresent();
                listener.onADExposure();
                tick(listener);
            }
        });
    }

    private void tick(final SplashADListener listener) {
        StubAdSource.postDelayed(new Runnable() {
            @Override
            public void run() {
                remaining -= 1000;
                if (remaining > 0) {
                    listener.onADTick(remaining);
                    tick(listener);
                } else {
                    listener.onADDismissed();
                }
            }
        }, 1000);
    }
}
