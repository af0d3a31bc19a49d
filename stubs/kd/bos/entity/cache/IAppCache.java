/*
 * Stand-in for the platform's IAppCache: one region of the app cache.
 */
package kd.bos.entity.cache;

public interface IAppCache {

    /**
     * The value under the key, or null when there is none or it has timed out.
     */
    <T> T get(String key, Class<T> type);

    void put(String key, Object value, int timeoutSeconds);

    void remove(String key);
}
