/*
 * Stand-in for the platform's AppCache: one in-memory cache per region, shared by every thread of
 * the JVM.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class AppCache {

    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, name -> new MemoryCache());
    }

    private static final class MemoryCache implements IAppCache {

        private final Map<String, Entry> entries = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            Entry entry = entries.get(key);
            if (entry == null) {
                return null;
            }
            if (System.nanoTime() - entry.expiresAt >= 0) {
                entries.remove(key, entry);
                return null;
            }
            return type.cast(entry.value);
        }

        @Override
        public void put(String key, Object value, int timeoutSeconds) {
            entries.put(key, new Entry(value, System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)));
        }

        @Override
        public void remove(String key) {
            entries.remove(key);
        }
    }

    private static final class Entry {

        private final Object value;

        private final long expiresAt;

        private Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
