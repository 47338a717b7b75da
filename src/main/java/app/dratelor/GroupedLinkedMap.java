package app.dratelor;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores multiple values per key, keeping the keys in a linked list ordered by use.
 *
 * @param <K> The type of key used to group values.
 * @param <V> The type of value stored.
 */
class GroupedLinkedMap<K extends Task, V> {
    /**
     * Sentinel node: head.next is the entry nearest the head, head.prev the one nearest the tail.
     * The list is empty when head points to itself.
     */
    private final LinkedEntry<K, V> head = new LinkedEntry<>();
    private final Map<K, LinkedEntry<K, V>> keyToEntry = new HashMap<>();

    /**
     * Adds the given value under the given key. A new key is placed at the tail of the list.
     *
     * @param key   The key the value will be grouped under.
     * @param value The value to store.
     */
    public void put(K key, V value) {
        // A new key is linked at the tail. An existing key keeps its place but has execute()
        // called on it.
        LinkedEntry<K, V> entry = keyToEntry.get(key);
        if (entry == null) {
            entry = new LinkedEntry<>(key);
            makeTail(entry);
            keyToEntry.put(key, entry);
        } else {
            key.execute();
        }

        entry.add(value);
    }

    /**
     * Removes and returns the most recently added value for the given key, or null if
     * there is none.
     *
     * <p>Note: this method moves the given key to the head of the list.
     *
     * @param key The key to retrieve a value for.
     */
    @Nullable
    public V get(K key) {
        // An unknown key is still registered, and moved to the head, even though it has no values;
        // so this may return null yet grow the map.
        LinkedEntry<K, V> entry = keyToEntry.get(key);
        if (entry == null) {
            entry = new LinkedEntry<>(key);
            keyToEntry.put(key, entry);
        } else {
            key.execute();
        }
        makeHead(entry);

        // Values are taken last in, first out from the key's list.
        return entry.pop();
    }

    /**
     * Removes and returns a value of the key nearest to the tail of the list.
     */
    @Nullable
    public V removeLast() {
        // Walks from the tail toward the head. After unlink, last.prev still points to its old
        // neighbour, so the loop can continue.
        for (LinkedEntry<K, V> last = head.prev; !last.equals(head); last = last.prev) {
            V removed = last.pop();
            if (removed != null) {
                return removed;
            }
            // The key has no values left, so drop it from the list and the map.
            unlink(last);
            keyToEntry.remove(last.key);

            // Called only for keys dropped because they had no values left.
            last.key.execute();
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("GroupedLinkedMap( ");
        boolean hasAtLeastOneItem = false;
        for (LinkedEntry<K, V> current = head.next; !current.equals(head); current = current.next) {
            hasAtLeastOneItem = true;
            result.append('{').append(current.key).append(':').append(current.size()).append("}, ");
        }
        if (hasAtLeastOneItem) {
            // Removes the trailing ", " after the last item.
            result.delete(result.length() - 2, result.length());
        }
        return result.append(" )").toString();
    }

    private void makeHead(LinkedEntry<K, V> entry) {
        // For a new, self-linked entry unlink is a no-op, because prev and next are the entry
        // itself.
        unlink(entry);
        entry.prev = head;
        entry.next = head.next;
        link(entry);
    }

    private void makeTail(LinkedEntry<K, V> entry) {
        unlink(entry);
        entry.prev = head.prev;
        entry.next = head;
        link(entry);
    }

    /**
     * Expects entry.prev and entry.next to be set already; this splices the entry in between them.
     */
    private static <K, V> void link(LinkedEntry<K, V> entry) {
        entry.next.prev = entry;
        entry.prev.next = entry;
    }

    private static <K, V> void unlink(LinkedEntry<K, V> entry) {
        entry.prev.next = entry.next;
        entry.next.prev = entry.prev;
    }

    static class LinkedEntry<K, V> {
        final K key;
        LinkedEntry<K, V> next;
        LinkedEntry<K, V> prev;
        private List<V> values;

        /**
         * Builds the null-key sentinel.
         */
        LinkedEntry() {
            this(null);
        }

        LinkedEntry(K key) {
            // Self-linked, so unlink and link stay valid before the entry joins a list.
            prev = this;
            next = this;
            this.key = key;
        }

        @Nullable
        public V pop() {
            final int valueCount = size();
            return valueCount > 0 ? values.remove(valueCount - 1) : null;
        }

        public int size() {
            return values != null ? values.size() : 0;
        }

        public void add(V value) {
            if (values == null) {
                values = new ArrayList<>();
            }
            values.add(value);
        }
    }
}
