// Stand-in for the Baidu ad SDK (com.baidu.mobads.*): the native ad's video view, a VideoView
// playing the ad's video. A tap goes to the project's NativeVideoClickListener, which it creates.
package com.baidu.mobads.component;

import android.content.Context;
import android.widget.VideoView;

public class NativeVideoView extends VideoView {
    VideoPlayCallback mVideoPlayCallback;
    private final String mVideoUrl;

    public NativeVideoView(Context context, String videoUrl) {
        super(context);
        mVideoUrl = videoUrl;
        setOnClickListener(new NativeVideoClickListener(this));
    }

    void tryToPrepare() {
        setVideoPath(mVideoUrl);
        start();
    }

    public interface VideoPlayCallback {
        void onClickAd();

        void onPause(int position);
    }
}
