/*
 * Factory contract that builds a non-null EnableListener from a context and page config.
 */
package app.dratelor;

import android.content.Context;
import android.support.annotation.NonNull;

public interface ViewCreator {
    @NonNull
    EnableListener create(@NonNull Context context, @NonNull PageConfig config);
}
