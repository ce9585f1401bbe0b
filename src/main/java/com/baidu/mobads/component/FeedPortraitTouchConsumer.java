/*
 * Keeps touches from the view it is attached to; since onTouch returns true, Android never passes
 * them on to that view's onTouchEvent or click handling.
 */
package com.baidu.mobads.component;

import android.view.MotionEvent;
import android.view.View;

class FeedPortraitTouchConsumer implements View.OnTouchListener {
   final FeedPortraitVideoView videoView;

   FeedPortraitTouchConsumer(FeedPortraitVideoView feedPortraitVideoView) {
      this.videoView = feedPortraitVideoView;
   }

   // Consumes every touch event
   @Override
   public boolean onTouch(View view, MotionEvent motionEvent) {
      return true;
   }
}
