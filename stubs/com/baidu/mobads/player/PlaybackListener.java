// Stand-in for the Baidu ad SDK (com.baidu.mobads.*): playback events of an ad video player.
package com.baidu.mobads.player;

public interface PlaybackListener {
    void onPlayCompletion();

    void onPlayFailure();

    void onRenderingStart();
}
