package app.dratelor;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Start hook of an image module.
 */
public interface LoadListener {
    void onStart(@NonNull Context context, @NonNull StartArgs startArgs);
}
