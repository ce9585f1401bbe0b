/*
 * Handles player events for the portrait feed view: completion and failure both clear
 * mHandleFrontEnd, show the end frame, notify the optional feed listener and send an event log,
 * while rendering start hides the end frame and sends the third-party impression log once.
 */
package com.baidu.mobads.component;

import com.baidu.mobads.player.PlaybackListener;
import com.baidu.mobads.utils.AdLogUtils;

class FeedPortraitPlaybackListener implements PlaybackListener {
   final FeedPortraitVideoView videoView;

   FeedPortraitPlaybackListener(FeedPortraitVideoView feedPortraitVideoView) {
      this.videoView = feedPortraitVideoView;
   }

   @Override
   public void onPlayCompletion() {
      this.videoView.mHandleFrontEnd = false;
      this.videoView.mAdLogger.i("FeedPortraitVideoView", "playCompletion");
      this.videoView.showEndFrame();
      if (this.videoView.mFeedVideoListener != null) {
         this.videoView.mFeedVideoListener.playCompletion();
      }

      AdLogUtils.sendEventLog(this.videoView.mContext, "play_completion", this.videoView.mAdResponse.getAdLogInfo());
   }

   @Override
   public void onPlayFailure() {
      this.videoView.mHandleFrontEnd = false;
      this.videoView.showEndFrame();
      this.videoView.mAdLogger.i("FeedPortraitVideoView", "playFailure");
      if (this.videoView.mFeedVideoListener != null) {
         // Failure goes to playError rather than playCompletion, though the view shows the same
         // end frame.
         this.videoView.mFeedVideoListener.playError();
      }

      AdLogUtils.sendEventLog(this.videoView.mContext, "play_error", this.videoView.mAdResponse.getAdLogInfo());
   }

   @Override
   public void onRenderingStart() {
      this.videoView.hideEndFrame();
      // The third-party impression log is sent only once
      if (this.videoView.mAdResponse != null && !this.videoView.mSendShowLog) {
         // Set before sending, so later rendering starts, such as a replay from the end frame,
         // skip the log.
         this.videoView.mSendShowLog = true;
         this.videoView.mAdResponse.sendThirdImpressionLog();
      }

      this.videoView.mAdLogger.i("FeedPortraitVideoView", "renderingStart");
   }
}
