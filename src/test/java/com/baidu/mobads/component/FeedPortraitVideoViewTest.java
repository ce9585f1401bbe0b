/*
 * Robolectric tests that drive two ad video views by calling the listeners stored on the shadow
 * VideoView, with no real playback. The feed test walks through prepare, completion, replay by
 * tapping the end frame, and error. At each step it checks the end frame's visibility, the
 * front-end flag, the video state, the AdLogUtils log lines carrying the ad id, and the order of
 * the listener callbacks. The native test checks that a click on an idle view starts the given
 * path and that a click on a playing view pauses it, reporting the position.
 */
package com.baidu.mobads.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedPortraitVideoViewTest {
    /**
     * JUnit makes a new test instance for each method, so each test gets its own activity and an
     * empty event list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    @Test
    public void endFrameAfterPlaybackReplaysOnClick() {
        FeedPortraitVideoView view = new FeedPortraitVideoView(activity,
                new FeedPortraitVideoView.AdResponse("http://localhost/video.mp4", "ad-7"));
        view.mFeedVideoListener = new FeedPortraitVideoView.FeedVideoListener() {
            @Override
            public void playCompletion() {
                events.add("completion");
            }

            @Override
            public void playError() {
                events.add("error");
            }
        };
        ShadowVideoView video = shadowOf(view.mAdVideoView);
        // Child 1 of the view is used as the end frame that covers the video after playback.
        View endFrame = view.getChildAt(1);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Prepared fires twice but only one AdResponse log entry may appear, so a repeated prepare
        // callback must not log again.
        video.getOnPreparedListener().onPrepared(null);
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(1, ShadowLog.getLogsForTag("AdResponse").size());

        video.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, endFrame.getVisibility());
        assertFalse(view.mHandleFrontEnd);
        assertTrue(lastLog().startsWith("play_completion ad-7"));

        // Stopping first moves the shadow out of the START state, so the START check after the
        // click proves the click restarted playback.
        view.mAdVideoView.stopPlayback();
        endFrame.performClick();
        assertEquals(View.GONE, endFrame.getVisibility());
        assertTrue(view.mHandleFrontEnd);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(lastLog().startsWith("play_start ad-7"));

        // An error after the replay shows the end frame again and fires the second listener
        // callback, which gives the recorded order completion, then error.
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(View.VISIBLE, endFrame.getVisibility());
        assertTrue(lastLog().startsWith("play_error ad-7"));
        assertEquals("[completion, error]", events.toString());

        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 1, 1, 0);
        // The video view must consume a plain touch down and return true from dispatch.
        assertTrue(view.mAdVideoView.dispatchTouchEvent(down));
    }

    @Test
    public void nativeVideoClickPausesWhilePlayingAndPreparesOtherwise() {
        NativeVideoView view = new NativeVideoView(activity, "http://localhost/native.mp4");
        view.mVideoPlayCallback = new NativeVideoView.VideoPlayCallback() {
            @Override
            public void onClickAd() {
                events.add("click");
            }

            @Override
            public void onPause(int position) {
                events.add("pause " + position);
            }
        };
        ShadowVideoView video = shadowOf(view);

        view.performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("http://localhost/native.mp4", video.getVideoPath());

        // The first click left the video started, so this click takes the playing branch; onPause
        // reports the 1200 position set by seekTo.
        view.seekTo(1200);
        view.performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals("[click, pause 1200]", events.toString());
    }

    private static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AdLogUtils");
        return logs.get(logs.size() - 1).msg;
    }
}
