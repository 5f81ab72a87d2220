// Stands in for the host platform: the data store, in memory, one list of objects per entity name, no schema.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

/**
 * Loads give copies of the stored objects (references inside stay the stored objects); the
 * selected properties are not narrowed. Saving an object that is not stored yet stores that very
 * object, with a new id when it has none; saving a copy writes its values into the stored object.
 */
public class BusinessDataServiceHelper {

    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();
    private static final Map<String, EntityType> TYPES = new HashMap<>();
    private static final AtomicLong ID_SEQUENCE = new AtomicLong(1000000L);

    public static synchronized DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(TYPES.computeIfAbsent(entityName, EntityType::new));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static synchronized DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : STORE.getOrDefault(entityName, new ArrayList<>())) {
            if (QFilter.testAll(stored, filters)) {
                found.add(stored.copy());
            }
        }
        Comparator<DynamicObject> order = orderOf(orderBy);
        if (order != null) {
            found.sort(order);
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = load(entityName, "id", new QFilter[]{new QFilter("id", "=", pk)});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * No cache is kept in this stub, so this reads the store exactly as loadSingle does, unlike
     * the platform's method, which serves the object from a cache when it can.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static synchronized void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            List<DynamicObject> stored = STORE.computeIfAbsent(object.getDataEntityType().getName(), name -> new ArrayList<>());
            if (object.getLong("id") == 0L) {
                object.set("id", ID_SEQUENCE.incrementAndGet());
            }
            linkReferences(object);
            DynamicObject existing = find(stored, object.getPkValue());
            if (existing == null) {
                stored.add(object);
            } else if (existing != object) {
                existing.replaceValues(object);
            }
        }
    }

    /**
     * Empties the store.
     */
    public static synchronized void clear() {
        STORE.clear();
    }

    private static DynamicObject find(List<DynamicObject> stored, Object pk) {
        return stored.stream().filter(candidate -> Objects.equals(candidate.getPkValue(), pk)).findFirst().orElse(null);
    }

    /**
     * A reference to a copy of a stored object is pointed back at the stored object itself.
     */
    private static void linkReferences(DynamicObject object) {
        for (var property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObject) {
                DynamicObject reference = (DynamicObject) value;
                List<DynamicObject> stored = STORE.get(reference.getDataEntityType().getName());
                DynamicObject original = stored == null ? null : find(stored, reference.getPkValue());
                if (original != null && original != reference) {
                    object.set(property.getName(), original);
                }
            } else if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(BusinessDataServiceHelper::linkReferences);
            }
        }
    }

    private static Comparator<DynamicObject> orderOf(String orderBy) {
        Comparator<DynamicObject> order = null;
        if (orderBy == null || orderBy.isBlank()) {
            return null;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(object -> comparable(object.get(words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        return order;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable comparable(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Comparable ? (Comparable) value : value == null ? null : value.toString();
    }
}
