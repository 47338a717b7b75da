// Stand-in for NiceVideoPlayer (not served by any registry): what a controller may ask of the player.
package com.xiao.nicevideoplayer;

public interface INiceVideoPlayer {

    void start();

    void restart();

    void pause();

    void seekTo(long pos);

    void setVolume(int volume);

    boolean isIdle();

    boolean isPreparing();

    boolean isPrepared();

    boolean isBufferingPlaying();

    boolean isBufferingPaused();

    boolean isPlaying();

    boolean isPaused();

    boolean isError();

    boolean isCompleted();

    boolean isFullScreen();

    int getMaxVolume();

    int getVolume();

    long getDuration();

    long getCurrentPosition();

    void enterFullScreen();

    boolean exitFullScreen();

    void release();
}
