/*
 * Factory contract that makes a non-null Config from a Context and a PageConfig.
 */
package app.dratelor;

import android.content.Context;
import android.support.annotation.NonNull;

public interface ConfigProvider {
  @NonNull Config create(@NonNull Context context, @NonNull PageConfig pageConfig);
}
