package com.baidu.mobads.component;

import android.view.View;

import com.bonree.agent.android.harvest.crash.CrashTrail;
import com.bonree.agent.android.instrumentation.Instrumented;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@Instrumented
@NBSInstrumented
class NativeVideoClickListener implements View.OnClickListener {
   final NativeVideoView videoView;

   NativeVideoClickListener(NativeVideoView nativeVideoView) {
      this.videoView = nativeVideoView;
   }

   @Override
   public void onClick(View view) {
      CrashTrail.getInstance().onClickEventEnter(view, NativeVideoClickListener.class);
      NBSActionInstrumentation.onClickEventEnter(view, this);
      // While playing, a click is reported and pauses only if a callback is set; otherwise it does
      // nothing.
      if (this.videoView.isPlaying()) {
         if (this.videoView.mVideoPlayCallback != null) {
            this.videoView.mVideoPlayCallback.onClickAd();
            this.videoView.pause();
            // Read after pause, so onPause gets the paused position.
            this.videoView.mVideoPlayCallback.onPause(this.videoView.getCurrentPosition());
         }
      } else {
         this.videoView.tryToPrepare();
      }

      NBSActionInstrumentation.onClickEventExit();
   }
}
