package com.fenvevan.util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded cache that evicts the least recently used entries. Unlike the platform's, an
 * entry whose data changes in place can be re-counted with {@link #updateSize}.
 */
public class LruCache<K, V> {

    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(0, 0.75f, true);
    private int size;
    private int maxSize;

    public LruCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
    }

    /** The entry for key; on a miss, the value from {@link #create}, if any, is stored and returned. */
    public final V get(K key) {
        V created;
        synchronized (this) {
            V value = map.get(key);
            if (value != null) {
                return value;
            }
            created = create(key);
            if (created == null) {
                return null;
            }
            map.put(key, created);
            size += safeSizeOf(key, created);
        }
        trimToSize(maxSize);
        return created;
    }

    public final V put(K key, V value) {
        V previous;
        synchronized (this) {
            size += safeSizeOf(key, value);
            previous = map.put(key, value);
            if (previous != null) {
                size -= safeSizeOf(key, previous);
            }
        }
        trimToSize(maxSize);
        return previous;
    }

    public final V remove(K key) {
        synchronized (this) {
            V previous = map.remove(key);
            if (previous != null) {
                size -= safeSizeOf(key, previous);
            }
            return previous;
        }
    }

    /**
     * Re-counts an entry whose size changed by deltaBytes since it was counted, then evicts as
     * needed.
     */
    public final void updateSize(K key, V value, int deltaBytes) {
        synchronized (this) {
            if (map.get(key) != value) {
                return;
            }
            size += deltaBytes;
        }
        trimToSize(maxSize);
    }

    /** Evicts eldest entries until the total is at most maxSize (none left at -1). */
    public void trimToSize(int maxSize) {
        synchronized (this) {
            while (size > maxSize && !map.isEmpty()) {
                Map.Entry<K, V> eldest = map.entrySet().iterator().next();
                map.remove(eldest.getKey());
                size -= safeSizeOf(eldest.getKey(), eldest.getValue());
            }
            if (map.isEmpty()) {
                size = 0;
            }
        }
    }

    public final void evictAll() {
        trimToSize(-1);
    }

    public final synchronized int size() {
        return size;
    }

    public final synchronized int maxSize() {
        return maxSize;
    }

    private int safeSizeOf(K key, V value) {
        int result = sizeOf(key, value);
        if (result < 0) {
            throw new IllegalStateException("Negative size: " + key + "=" + value);
        }
        return result;
    }

    protected int sizeOf(K key, V value) {
        return 1;
    }

    protected V create(K key) {
        return null;
    }
}
