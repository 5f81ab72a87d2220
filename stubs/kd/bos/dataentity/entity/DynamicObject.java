// Stands in for the host platform: a data object of an entity, with its values by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;

/**
 * A reference to another object is held as that object. A path "a.b.c" walks references, and
 * "x_id" reads the id of reference x; getLong on a reference gives its id.
 */
public class DynamicObject implements Serializable {

    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState(this);

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public synchronized boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return getOwn(path);
        }
        Object head = getOwn(path.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
    }

    private synchronized Object getOwn(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            Object reference = values.get(name.substring(0, name.length() - 3));
            return reference instanceof DynamicObject ? ((DynamicObject) reference).getPkValue() : reference;
        }
        if (type.hasEntry(name)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(type.getOrAddEntry(name), this);
            values.put(name, rows);
            return rows;
        }
        // A name that is not a stored value, not the "_id" of a stored reference and not an entry
        // reads as null here, where the host platform throws for a property its entity does not
        // define.
        return null;
    }

    /**
     * Any name is accepted here: the property is added to the entity before the value is stored,
     * unlike the host platform, which throws when the entity defines no property of that name.
     */
    public synchronized void set(String name, Object value) {
        type.findOrAddProperty(name);
        values.put(name, value);
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            return Long.parseLong((String) value);
        }
        return 0L;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "1".equals(value) || "true".equals(value);
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    /**
     * As in the host, a decimal never set reads as zero.
     */
    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getOrAddEntry(name), this);
        set(name, rows);
        return rows;
    }

    /**
     * A copy of this object's values; entry rows are copied too, references stay shared.
     */
    public synchronized DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copiedRows = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                rows.forEach(row -> copiedRows.add(row.copy()));
                value = copiedRows;
            }
            copy.values.put(name, value);
        });
        return copy;
    }

    /**
     * Replaces this object's values by those of another object of the same entity.
     */
    public synchronized void replaceValues(DynamicObject other) {
        DynamicObject copy = other.copy();
        values.clear();
        copy.values.forEach(this::set);
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
