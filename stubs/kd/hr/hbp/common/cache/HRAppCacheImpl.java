// Stands in for the host platform: an application's cache, kept in memory.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Holds values by copy, as the host's shared cache does: get gives what was put at that moment,
 * and later changes to the caller's object do not reach it.
 */
public class HRAppCacheImpl implements HRAppCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    @Override
    public <T> T get(String key, Class<T> type) {
        String value = values.get(key);
        return value == null ? null : type.cast(SerializationUtils.deSerializeFromBase64(value));
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, SerializationUtils.serializeToBase64(value));
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
