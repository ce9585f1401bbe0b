// Stand-in for the GDT ad SDK (com.qq.e.*): loads native (self-rendered) ads. loadData(n) delivers
// n plain image ads made from the request on the main thread, or onNoAD when StubAdSource says so.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.util.StubAdSource;

import java.util.ArrayList;
import java.util.List;

public class NativeUnifiedAD {
    private final String appId;
    private final String posId;
    private final NativeADUnifiedListener listener;

    public NativeUnifiedAD(Context context, String appId, String posId, NativeADUnifiedListener listener) {
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadData(final int count) {
        StubAdSource.post(new Runnable() {
            @Override
            public void run() {
                if (StubAdSource.isNoAd()) {
                    listener.onNoAD(StubAdSource.noAdError());
                    return;
                }
                List<NativeUnifiedADData> ads = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    ads.add(new NativeUnifiedADData(StubAdSource.title(posId, i), StubAdSource.desc(appId),
                            StubAdSource.imageUrl()));
                }
                listener.onADLoaded(ads);
            }
        });
    }
}
