// Stand-in for the andbase task listener (com.thirdcodes.andbase.AbTaskListener): get() runs in the background, update() after it on the main thread (BaseUtils.doAbTask).
package com.thirdcodes.andbase;

public abstract class AbTaskListener {
    public abstract void get();

    public void update() {
    }
}
