// Stands in for the host platform: an application's cache, one in memory per application.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface HRAppCache {

    Map<String, HRAppCache> CACHES = new ConcurrentHashMap<>();

    static HRAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, id -> new HRAppCacheImpl());
    }

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
