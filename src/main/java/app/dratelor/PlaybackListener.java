/*
 * Callback pair that receives a non-null LifecycleListener on start and on stop.
 */
package app.dratelor;

import android.support.annotation.NonNull;

public interface PlaybackListener {
        void onStart(@NonNull LifecycleListener listener);
        void onStop(@NonNull LifecycleListener listener);
}
