package app.dratelor;

import android.arch.lifecycle.LiveData;

/**
 * 自定义的 LiveData
 * 将 postValue 和 setValue 公开，以便外部更新数据
 */
public class SafeLiveData<T> extends LiveData<T> {

    /** 可在后台线程中进行数据更新 */
    @Override
    public void postValue(T value) {
        // If several values are posted before the main thread runs, only the last is delivered.
        super.postValue(value);
    }

    /** 在主线程中进行数据更新 */
    @Override
    public void setValue(T value) {
        // Must be called on the main thread.
        super.setValue(value);
    }

}
