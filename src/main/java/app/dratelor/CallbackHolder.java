/*
 * Holds a single-method callback interface that receives one string result.
 */
package app.dratelor;

public class CallbackHolder {

    public interface ResultCallback {
        void onResult(String s);
    }
}
