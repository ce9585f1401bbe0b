// Stand-in for the GDT ad SDK (com.qq.e.*): a reward video. loadAD() reports onADLoad and
// onVideoCached (or onError when StubAdSource says no ad); showAD() reports onADShow and
// onADExpose, and after a three-second "video" onReward, onVideoComplete and onADClose.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;

import com.qq.e.comm.util.StubAdSource;

public class RewardVideoAD {
    private static final long VIDEO_MILLIS = 3000;
    private final RewardVideoADListener listener;

    public RewardVideoAD(Activity activity, String appId, String posId, RewardVideoADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        StubAdSource.post(new Runnable() {
            @Override
            public void run() {
                if (StubAdSource.isNoAd()) {
                    listener.onError(StubAdSource.noAdError());
                    return;
                }
                listener.onADLoad();
                listener.onVideoCached();
            }
        });
    }

    public void showAD() {
        StubAdSource.post(new Runnable() {
            @Override
            public void run() {
                listener.onADShow();
                listener.onADExpose();
            }
        });
        StubAdSource.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onReward();
                listener.onVideoComplete();
                listener.onADClose();
            }
        }, VIDEO_MILLIS);
    }
}
