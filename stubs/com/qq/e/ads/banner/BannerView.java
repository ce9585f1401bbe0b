// Stand-in for the GDT ad SDK (com.qq.e.*): a banner. loadAD() shows one plain ad (onADReceiv,
// onADExposure; a tap reports onADClicked) or reports onNoAD when StubAdSource says so. It does not
// refresh on its own.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.comm.util.StubAdSource;

public class BannerView extends FrameLayout {
    private final String appId;
    private final String posId;
    private AbstractBannerADListener listener;

    public BannerView(Activity activity, ADSize adSize, String appId, String posId) {
        super(activity);
        this.appId = appId;
        this.posId = posId;
    }

    public void setRefresh(int seconds) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        StubAdSource.post(new Runnable() {
            @Override
            public void run() {
                if (StubAdSource.isNoAd()) {
                    listener.onNoAD(StubAdSource.noAdError());
                    return;
                }
                removeAllViews();
                View ad = StubAdSource.adView(getContext(), StubAdSource.title(posId, 0) + " " + StubAdSource.desc(appId));
                ad.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onADClicked();
                    }
                });
                addView(ad, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                listener.onADReceiv();
                listener.onADExposure();
            }
        });
    }
}
