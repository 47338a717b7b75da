/*
 * Runs a Runnable on a View's next animation frame on API 16 and up, and on older releases after a
 * delay of about one frame at 60 fps.
 */
package app.dratelor;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

class ViewPoster {
  public static void post(View view, Runnable runnable) {
    // 1000 / 60 is integer division, so the fallback delay is 16 ms.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      postOnFrame(view, runnable);
    } else {
      // best effort
      view.postDelayed(runnable, 1000 / 60);
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private static void postOnFrame(View view, Runnable runnable) {
    view.postOnAnimation(runnable);
  }
}
