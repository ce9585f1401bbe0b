/*
 * Blocks touches on the view it is set on: because onTouch returns true, that view's own
 * onTouchEvent never runs, so no click or press handling happens.
 */
package com.baidu.mobads.component;

import android.view.MotionEvent;
import android.view.View;

class FeedPortraitTouchBlocker implements View.OnTouchListener {
   final FeedPortraitVideoView videoView;

   FeedPortraitTouchBlocker(FeedPortraitVideoView feedPortraitVideoView) {
      this.videoView = feedPortraitVideoView;
   }

   // Consumes every touch event
   @Override
   public boolean onTouch(View view, MotionEvent motionEvent) {
      return true;
   }
}
