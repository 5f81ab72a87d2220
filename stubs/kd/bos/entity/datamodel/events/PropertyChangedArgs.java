// Stands in for the host platform: raised when a field's value changes.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends EventObject {

    private final IDataEntityProperty property;
    private final int rowIndex;
    private final Object oldValue;
    private final Object newValue;

    public PropertyChangedArgs(Object source, IDataEntityProperty property, int rowIndex, Object oldValue, Object newValue) {
        super(source);
        this.property = property;
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
