/*
 * Callback with one method that receives a Marker when an operation completes.
 */
package app.dratelor;

interface Callback2 {
  void onComplete(Marker marker);
}
