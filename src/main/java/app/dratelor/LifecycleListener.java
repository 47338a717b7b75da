/*
 * Declares three callbacks for start, stop and finish events.
 */
package app.dratelor;

public interface LifecycleListener
{
  void onStart();

  void onStop();

  void onFinish();
}
