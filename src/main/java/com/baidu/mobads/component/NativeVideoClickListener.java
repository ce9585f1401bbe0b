/*
 * On click, a playing video is paused, with the ad click and pause position sent to the callback;
 * otherwise playback preparation is tried.
 */
package com.baidu.mobads.component;

import android.view.View;

class NativeVideoClickListener implements View.OnClickListener {
   final NativeVideoView videoView;

   NativeVideoClickListener(NativeVideoView nativeVideoView) {
      this.videoView = nativeVideoView;
   }

   @Override
   public void onClick(View view) {
      if (this.videoView.isPlaying()) {
         // Without a callback, a click during playback neither pauses nor reports anything.
         if (this.videoView.mVideoPlayCallback != null) {
            this.videoView.mVideoPlayCallback.onClickAd();
            this.videoView.pause();
            this.videoView.mVideoPlayCallback.onPause(this.videoView.getCurrentPosition());
         }
      } else {
         this.videoView.tryToPrepare();
      }

   }
}
