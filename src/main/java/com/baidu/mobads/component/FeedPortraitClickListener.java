/*
 * Hides the end frame on click and, when both a player and an ad response exist, replays the ad
 * video and logs a play start event.
 */
package com.baidu.mobads.component;

import android.view.View;

import com.baidu.mobads.utils.AdLogUtils;

class FeedPortraitClickListener implements View.OnClickListener {
   final FeedPortraitVideoView videoView;

   FeedPortraitClickListener(FeedPortraitVideoView feedPortraitVideoView) {
      this.videoView = feedPortraitVideoView;
   }

   @Override
   public void onClick(View view) {
      this.videoView.hideEndFrame();
      // Replays the video from the end frame
      if (this.videoView.mAdVideoView != null && this.videoView.mAdResponse != null) {
         // The playback listener clears this flag again on completion or failure.
         this.videoView.mHandleFrontEnd = true;
         this.videoView.mAdVideoView.play(this.videoView.mAdResponse.getVideoUrl());
         AdLogUtils.sendEventLog(this.videoView.mContext, "play_start", this.videoView.mAdResponse.getAdLogInfo());
      }

   }
}
