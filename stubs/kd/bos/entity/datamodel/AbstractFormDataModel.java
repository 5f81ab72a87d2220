// Stands in for the host platform: the data model of a form, over one data object with its entries.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A value set outside beginInit/endInit marks its property as changed by the user and, when it
 * differs, raises propertyChanged. Setting an id into a basedata field loads that object from the
 * store; a multi-select field holds rows whose fbasedataid is the object. getDataChanged is
 * computed from the changed flags of the data object and its entry rows.
 */
public abstract class AbstractFormDataModel implements IDataModel {

    private final EntityType type;
    private final DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> changeListener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(EntityType type, DynamicObject dataEntity, Consumer<PropertyChangedArgs> changeListener) {
        this.type = type;
        this.dataEntity = dataEntity;
        this.changeListener = changeListener;
        fillDefaults(type, dataEntity);
    }

    @Override
    public EntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored in this stub, which always returns the same object with
     * its entry rows inside, unlike the platform, where true asks for the entry rows to be loaded
     * into the returned data object.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null) {
            String entry = entryOf(name);
            property = entry == null ? null : type.getOrAddEntry(entry).getProperty(name);
        }
        return property;
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(stripId(name));
        return entry == null ? read(dataEntity, name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = entryOf(stripId(name));
        if (entry == null) {
            return read(dataEntity, name);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? read(rows.get(rowIndex), name) : null;
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOf(name);
        DynamicObject owner = entry == null ? dataEntity : getEntryEntity(entry).get(rowIndex);
        FieldProp property = (FieldProp) owner.getDataEntityType().getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("no field " + name + " in " + type.getName());
        }
        Object oldValue = owner.get(name);
        Object newValue = convert(property, value, owner);
        owner.set(name, newValue);
        if (initDepth == 0 && !sameValue(oldValue, newValue)) {
            owner.getDataEntityState().setBizChanged(property.getOrdinal(), true);
            changeListener.accept(new PropertyChangedArgs(this, property, entry == null ? -1 : rowIndex, oldValue, newValue));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    /**
     * The row the user focuses in an entry.
     */
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!rows.isEmpty() && initDepth == 0) {
            dataEntity.getDataEntityState().setRemovedItems(true);
        }
        rows.clear();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            fillDefaults(rows.getDynamicObjectType(), rows.addNew());
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = batchCreateNewEntryRow(entryKey, setter.getCount());
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.get(indexes[i]);
            Object[] values = setter.getRow(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                String field = setter.getFields().get(f);
                FieldProp property = (FieldProp) rows.getDynamicObjectType().getProperty(field);
                if (property == null) {
                    throw new IllegalArgumentException("no field " + field + " in entry " + entryKey);
                }
                row.set(field, convert(property, values[f], row));
            }
        }
        return indexes;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /**
     * False clears every changed flag; true marks the model changed.
     */
    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            clearFlags(dataEntity);
            dataEntity.getDataEntityState().setRemovedItems(false);
            type.getAllEntities().keySet().stream().filter(name -> !name.equals(type.getName()))
                    .forEach(entry -> entryRows(entry).forEach(AbstractFormDataModel::clearFlags));
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged || !changedNames().isEmpty() || dataEntity.getDataEntityState().getRemovedItems();
    }

    /**
     * The names of the changed fields.
     */
    @Override
    public String getChangeDesc() {
        return String.join(", ", changedNames());
    }

    /**
     * This stub leaves the body empty, unlike the platform, where this call writes the model's
     * current data to the page cache.
     */
    @Override
    public void updateCache() {
    }

    private List<String> changedNames() {
        List<String> names = dataEntity.getDataEntityState().getBizChangedProperties().stream()
                .map(IDataEntityProperty::getName).collect(Collectors.toList());
        type.getAllEntities().keySet().stream().filter(name -> !name.equals(type.getName()))
                .forEach(entry -> entryRows(entry).forEach(row -> row.getDataEntityState().getBizChangedProperties()
                        .forEach(property -> names.add(entry + "." + property.getName()))));
        return names;
    }

    private List<DynamicObject> entryRows(String entry) {
        Object rows = dataEntity.get(entry);
        return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new ArrayList<>();
    }

    private static void clearFlags(DynamicObject object) {
        object.getDataEntityState().getBizChangedProperties()
                .forEach(property -> object.getDataEntityState().setBizChanged(property.getOrdinal(), false));
    }

    /**
     * The entry that holds a field, or null for a field of the data object itself.
     */
    private String entryOf(String name) {
        if (type.getProperty(name) != null) {
            return null;
        }
        return type.getAllEntities().entrySet().stream()
                .filter(entity -> !entity.getKey().equals(type.getName()) && entity.getValue().getProperty(name) != null
                        && !(type.getProperty(entity.getKey()) instanceof MulBasedataProp))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    private static String stripId(String name) {
        return name.endsWith("_id") ? name.substring(0, name.length() - 3) : name;
    }

    private Object read(DynamicObject owner, String name) {
        if (name.endsWith("_id") && getProperty(stripId(name)) instanceof BasedataProp) {
            return owner.getLong(stripId(name));
        }
        return owner.get(name);
    }

    private static void fillDefaults(EntityType rowType, DynamicObject row) {
        for (IDataEntityProperty property : rowType.getProperties()) {
            if (property instanceof FieldProp && !row.containsProperty(property.getName())) {
                FieldProp field = (FieldProp) property;
                Object value = field.getDefaultValue();
                if (value == null && "boolean".equals(field.getType())) {
                    value = Boolean.FALSE;
                }
                row.set(field.getName(), convert(field, value, row));
            }
        }
    }

    private static Object convert(FieldProp property, Object value, DynamicObject owner) {
        if (property instanceof MulBasedataProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(owner.getDataEntityType().getOrAddEntry(property.getName()), owner);
            for (Object item : items(value)) {
                DynamicObject target = reference((BasedataProp) property, item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                        ? ((DynamicObject) item).get("fbasedataid") : item);
                if (target != null) {
                    rows.addNew().set("fbasedataid", target);
                }
            }
            return rows;
        }
        if (property instanceof BasedataProp) {
            return reference((BasedataProp) property, value);
        }
        if (value == null) {
            return null;
        }
        switch (property.getType()) {
            case "text":
            case "combo":
                return value.toString();
            case "integer":
                return value instanceof Number ? value : Long.valueOf(value.toString());
            case "decimal":
                return new BigDecimal(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equals(value.toString());
            case "date":
                return (Date) value;
            default:
                return value;
        }
    }

    private static Collection<?> items(Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
    }

    private static DynamicObject reference(BasedataProp property, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(value instanceof String ? Long.valueOf((String) value) : value, property.getBaseEntityId());
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return ids((DynamicObjectCollection) a).equals(ids((DynamicObjectCollection) b));
        }
        return Objects.equals(a, b);
    }

    private static List<Object> ids(DynamicObjectCollection rows) {
        return rows.stream().map(row -> row.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
    }
}
