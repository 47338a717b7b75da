/*
 * Caches the result of ArrayMap's hashCode in a field. Each overridden mutator resets that cache
 * to 0, so the next hashCode call recomputes it.
 */
package app.dratelor;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;

/**
 * 缓存 hashCode 的 ArrayMap，内容变化时清除缓存
 */
public final class HashCachedArrayMap<K, V> extends ArrayMap<K, V> {

	private int cachedHash;

	@Override
	public void clear() {
		cachedHash = 0;
		super.clear();
	}

	@Override
	public V setValueAt(int index, V value) {
		cachedHash = 0;
		return super.setValueAt(index, value);
	}

	@Override
	public V put(K key, V value) {
		cachedHash = 0;
		return super.put(key, value);
	}

	@Override
	public void putAll(SimpleArrayMap<? extends K, ? extends V> map) {
		cachedHash = 0;
		super.putAll(map);
	}

	@Override
	public V removeAt(int index) {
		cachedHash = 0;
		return super.removeAt(index);
	}

	@Override
	public int hashCode() {
		// 0 also means "not computed", so a map whose hash really is 0, such as an empty one,
		// recomputes on every call.
		if (cachedHash == 0) {
			cachedHash = super.hashCode();
		}
		return cachedHash;
	}

}
