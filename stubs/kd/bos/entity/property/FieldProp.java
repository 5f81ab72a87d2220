// Stands in for the host platform: a field of an entity (text, integer, decimal, date, boolean, ...).
package kd.bos.entity.property;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty, Serializable {

    private final String name;
    private final String type;
    private int ordinal;
    private Object defaultValue;

    public FieldProp(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * The field type as the form metadata names it: text, integer, decimal, date, boolean, combo,
     * basedata or mulbasedata.
     */
    public String getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
