/*
 * Base for loaders: onStart does nothing and isReady returns true unless a subclass overrides
 * them.
 */
package app.dratelor;

import android.content.Context;
import android.support.annotation.NonNull;

public abstract class BaseLoader extends AbstractGlideModule implements LoadListener {
  @Override
  public void onStart(@NonNull Context context, @NonNull StartArgs startArgs) {}
  
  public boolean isReady() {
    return true;
  }
}
