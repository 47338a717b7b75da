/*
 * Bounded cache that drops least-recently-used entries once the summed item sizes exceed maxSize.
 * The LinkedHashMap in access order keeps entries from least to most recently read or written, so
 * trimming removes from the front of its iteration. Subclasses may override sizeOf, where each
 * item counts 1 by default so maxSize is an entry count, and onEntryEvicted to react to removals.
 */
package app.dratelor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache2<T, Y> {
    /**
     * The third argument, true, selects access order, so get also moves its key to the most-recent
     * end.
     */
    private final Map<T, Y> map = new LinkedHashMap(100, 0.75F, true);
    private final long initialMaxSize;
    private long maxSize;
    private long size;

    public LruCache2(long size) {
        this.initialMaxSize = size;
        this.maxSize = size;
    }

    public synchronized long getMaxSize() {
        return this.maxSize;
    }

    @Nullable
    public synchronized Y get(@NonNull T key) {
        return this.map.get(key);
    }

    @Nullable
    public synchronized Y put(@NonNull T key, @Nullable Y item) {
        long itemSize = (long) this.sizeOf(item);
        // An item is stored only if its size is strictly below maxSize. Otherwise it goes straight
        // to onEntryEvicted, any existing entry for the key stays, and null is returned. With
        // default sizes and maxSize 1, every put takes this path.
        if (itemSize >= this.maxSize) {
            this.onEntryEvicted(key, item);
            return null;
        } else {
            if (item != null) {
                this.size += itemSize;
            }

            Y oldItem = this.map.put(key, item);
            if (oldItem != null) {
                this.size -= (long) this.sizeOf(oldItem);
                // Replacing a value with an equal one is not reported as an eviction.
                if (!oldItem.equals(item)) {
                    this.onEntryEvicted(key, oldItem);
                }
            }

            this.trimToMaxSize();
            return oldItem;
        }
    }

    @Nullable
    public synchronized Y remove(@NonNull T key) {
        Y value = this.map.remove(key);
        if (value != null) {
            this.size -= (long) this.sizeOf(value);
        }

        return value;
    }

    public void evictAll() {
        this.trimToSize(0L);
    }

    /**
     * Removes entries from the least-recently-used end until size is at most the target, reporting
     * each one. With maxSize 3 and default sizes, a fourth distinct put evicts the entry least
     * recently read or written.
     */
    protected synchronized void trimToSize(long size) {
        while (true) {
            if (this.size > size) {
                Iterator<Map.Entry<T, Y>> iterator = this.map.entrySet().iterator();
                Map.Entry<T, Y> toRemove = (Map.Entry) iterator.next();
                Y value = toRemove.getValue();
                this.size -= (long) this.sizeOf(value);
                T key = toRemove.getKey();
                iterator.remove();
                this.onEntryEvicted(key, value);
                continue;
            }

            return;
        }
    }

    private void trimToMaxSize() {
        this.trimToSize(this.maxSize);
    }

    protected int sizeOf(@Nullable Y item) {
        return 1;
    }

    protected void onEntryEvicted(@NonNull T key, @Nullable Y value) {
    }
}
