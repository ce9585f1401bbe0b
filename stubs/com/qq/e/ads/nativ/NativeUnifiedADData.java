// Stand-in for the GDT ad SDK (com.qq.e.*): one native image ad. Binding it to views makes the
// clickable views report onADClicked and reports onADExposed on the main thread.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.StubAdSource;

import java.util.Collections;
import java.util.List;

public class NativeUnifiedADData {
    private final String title;
    private final String desc;
    private final String imgUrl;
    private NativeADEventListener listener;

    NativeUnifiedADData(String title, String desc, String imgUrl) {
        this.title = title;
        this.desc = desc;
        this.imgUrl = imgUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public List<String> getImgList() {
        return Collections.singletonList(imgUrl);
    }

    public boolean isAppAd() {
        return false;
    }

    /** 1 = image ad; the stand-in serves no video ads (2). */
    public int getAdPatternType() {
        return 1;
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        this.listener = listener;
    }

    public void bindAdToView(Context context, NativeAdContainer container, ViewGroup.LayoutParams logoParams,
                             List<View> clickableViews) {
        for (View view : clickableViews) {
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onADClicked();
                        }
                    }
                });
            }
        }
        StubAdSource.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onADExposed();
                }
            }
        });
    }

    /** Image ads only: there is no video to bind. */
    public void bindMediaView(MediaView mediaView, VideoOption videoOption, Object mediaListener) {
    }

    public void resume() {
    }

    public void destroy() {
        listener = null;
    }
}
