/*
 * Creates and activates a MediaSession whose callback turns system commands into calls on the
 * player activity. The activity pushes title, duration and play state in through updateMetadata
 * and updatePlaybackState. The playing flag stored by updatePlaybackState lets onPlay and onPause
 * toggle only when the requested state differs from the current one. registerReceiver and
 * unregisterReceiver pair up around the activity's lifecycle, and release ends the session, after
 * which updates are ignored.
 */
package app.dratelor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import com.android.video.VideoPlayActivity;

/**
 * The player's media session: shows title, place in the playlist, duration and play state to the
 * system (lock screen, notification, headset), and hands the system's play, pause, next,
 * previous and seek commands to the player screen. Media-button broadcasts go the same way.
 */
public class MediaSessionHelper {

    private final VideoPlayActivity player;
    private MediaSession session;
    private boolean playing;
    private final BroadcastReceiver buttonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Button broadcasts go through the session's own controller, so they reach the same
            // callback as system commands. After release they are dropped.
            if (event != null && session != null) session.getController().dispatchMediaButtonEvent(event);
        }
    };
    /**
     * Guards both directions, since unregistering a receiver that is not registered throws, and
     * registering twice would deliver each button event twice.
     */
    private boolean registered;

    public MediaSessionHelper(VideoPlayActivity activity) {
        player = activity;
        session = new MediaSession(activity, "VideoPlayActivity");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { if (!playing) player.togglePlayFromUi(); }
            @Override public void onPause() { if (playing) player.togglePlayFromUi(); }
            // Next and previous reuse the player's completion and error handlers rather than
            // dedicated methods.
            @Override public void onSkipToNext() { player.onPlayComplete(); }
            @Override public void onSkipToPrevious() { player.onPlayError(); }
            @Override public void onSeekTo(long pos) { player.seekToPosition(pos); }
            @Override public void onStop() { player.finish(); }
        });
        session.setActive(true);
    }

    public void registerReceiver(Activity activity) {
        if (registered) return;
        activity.registerReceiver(buttonReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        registered = true;
    }

    public void unregisterReceiver(Activity activity) {
        if (!registered) return;
        activity.unregisterReceiver(buttonReceiver);
        registered = false;
    }

    public void updateMetadata(String title, String subtitle, long durationMs) {
        if (session == null) return;
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
                .build());
    }

    public void updatePlaybackState(boolean playing, long positionMs, long durationMs) {
        // Stored before the null check, so the flag stays current even after release.
        this.playing = playing;
        if (session == null) return;
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_STOP)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, positionMs,
                        playing ? 1f : 0f)
                .build());
    }

    public void release() {
        if (session == null) return;
        session.setActive(false);
        session.release();
        // Nulling the session turns the update methods and the button receiver into no-ops and
        // makes a second release do nothing.
        session = null;
    }
}
