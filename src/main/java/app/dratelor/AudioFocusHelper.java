package app.dratelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Asks for the app's audio focus once per playback and lets it go when playback ends or the
 * headphones are pulled out (AUDIO_BECOMING_NOISY). The player screen reacts to focus changes with
 * its own listener, so this one asks again only after release(): asking while the screen holds the
 * focus would take it from the screen.
 */
public class AudioFocusHelper {

    private final Context context;
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> { };
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) release();
        }
    };
    private boolean requested;
    private boolean registered;

    public AudioFocusHelper(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Asks for focus on the music stream, once until release(). */
    public void requestFocus() {
        if (requested) return;
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        requested = true;
    }

    public void release() {
        if (requested) audioManager.abandonAudioFocus(focusListener);
        requested = false;
    }

    public void register() {
        if (registered) return;
        context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        registered = true;
    }

    public void unregister() {
        if (!registered) return;
        context.unregisterReceiver(noisyReceiver);
        registered = false;
    }
}
