// Stand-in for the Baidu ad SDK (com.baidu.mobads.*): the portrait feed video view. It plays the
// ad's video in a VideoView and shows an end frame ("重播", replay) when playback ends or fails. It
// creates and wires the project's FeedPortraitPlaybackListener (player events),
// FeedPortraitClickListener (end frame replays), FeedPortraitTouchBlocker (on the video) and
// FeedPortraitTouchConsumer (on the whole view). Logs go to the Android log.
package com.baidu.mobads.component;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.mobads.player.PlaybackListener;

public class FeedPortraitVideoView extends FrameLayout {
    Context mContext;
    boolean mHandleFrontEnd;
    boolean mSendShowLog;
    final AdLogger mAdLogger = new AdLogger();
    FeedVideoListener mFeedVideoListener;
    AdResponse mAdResponse;
    AdVideoView mAdVideoView;
    private final TextView mEndFrame;

    public FeedPortraitVideoView(Context context, AdResponse adResponse) {
        super(context);
        mContext = context;
        mAdResponse = adResponse;

        mAdVideoView = new AdVideoView(context);
        mAdVideoView.setPlaybackListener(new FeedPortraitPlaybackListener(this));
        mAdVideoView.setOnTouchListener(new FeedPortraitTouchBlocker(this));
        addView(mAdVideoView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mEndFrame = new TextView(context);
        mEndFrame.setText("重播");
        mEndFrame.setGravity(Gravity.CENTER);
        mEndFrame.setTextColor(Color.WHITE);
        mEndFrame.setBackgroundColor(0xCC000000);
        mEndFrame.setVisibility(GONE);
        mEndFrame.setOnClickListener(new FeedPortraitClickListener(this));
        addView(mEndFrame, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        setOnTouchListener(new FeedPortraitTouchConsumer(this));

        if (adResponse != null) {
            mHandleFrontEnd = true;
            mAdVideoView.play(adResponse.getVideoUrl());
        }
    }

    void showEndFrame() {
        mEndFrame.setVisibility(VISIBLE);
    }

    void hideEndFrame() {
        mEndFrame.setVisibility(GONE);
    }

    public interface FeedVideoListener {
        void playCompletion();

        void playError();
    }

    /** The ad behind the video: its video URL and the info sent with each event log. */
    public static class AdResponse {
        private final String videoUrl;
        private final String adLogInfo;

        public AdResponse(String videoUrl, String adLogInfo) {
            this.videoUrl = videoUrl;
            this.adLogInfo = adLogInfo;
        }

        String getVideoUrl() {
            return videoUrl;
        }

        String getAdLogInfo() {
            return adLogInfo;
        }

        void sendThirdImpressionLog() {
            Log.i("AdResponse", "third_impression " + adLogInfo);
        }
    }

    static class AdLogger {
        void i(String tag, String msg) {
            Log.i(tag, msg);
        }
    }

    /** A VideoView reporting prepared (rendering starts), completion and error to one listener. */
    static class AdVideoView extends VideoView {
        AdVideoView(Context context) {
            super(context);
        }

        void setPlaybackListener(final PlaybackListener listener) {
            setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    listener.onRenderingStart();
                }
            });
            setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    listener.onPlayCompletion();
                }
            });
            setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    listener.onPlayFailure();
                    return true;
                }
            });
        }

        void play(String url) {
            setVideoPath(url);
            start();
        }
    }
}
