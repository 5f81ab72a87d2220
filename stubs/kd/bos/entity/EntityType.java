// Stands in for the host platform: an entity's name, its properties by ordinal and its child entities (entries).
package kd.bos.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;

public class EntityType implements Serializable {

    private final String name;
    private final List<IDataEntityProperty> properties = new ArrayList<>();
    private final Map<String, IDataEntityProperty> propertyByName = new LinkedHashMap<>();
    private final Map<String, EntityType> entries = new LinkedHashMap<>();

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized IDataEntityProperty getProperty(String propertyName) {
        return propertyByName.get(propertyName);
    }

    /**
     * Adds a field and gives it the next ordinal; a field of the same name is kept as it is.
     */
    public synchronized IDataEntityProperty addProperty(FieldProp property) {
        IDataEntityProperty existing = propertyByName.get(property.getName());
        if (existing != null) {
            return existing;
        }
        property.setOrdinal(properties.size());
        properties.add(property);
        propertyByName.put(property.getName(), property);
        return property;
    }

    /**
     * Data without a schema gets a plain field the first time a value is set under a new name.
     */
    public IDataEntityProperty findOrAddProperty(String propertyName) {
        IDataEntityProperty property = getProperty(propertyName);
        return property != null ? property : addProperty(new FieldProp(propertyName, "object"));
    }

    public synchronized IDataEntityProperty getPropertyByOrdinal(int ordinal) {
        return ordinal < properties.size() ? properties.get(ordinal) : null;
    }

    public synchronized List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties);
    }

    /**
     * The row type of an entry or of a multi-select field, created on first use.
     */
    public synchronized EntityType getOrAddEntry(String entryName) {
        return entries.computeIfAbsent(entryName, EntityType::new);
    }

    public synchronized boolean hasEntry(String entryName) {
        return entries.containsKey(entryName);
    }

    /**
     * This entity and every entry under it, by name; the entity itself comes first.
     */
    public synchronized Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(name, this);
        entries.values().forEach(entry -> all.putAll(entry.getAllEntities()));
        return all;
    }
}
