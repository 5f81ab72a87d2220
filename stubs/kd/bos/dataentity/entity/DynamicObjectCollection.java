// Stands in for the host platform: the rows of an entry or of a multi-select field.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final EntityType rowType;
    private final DynamicObject parent;

    public DynamicObjectCollection(EntityType rowType, DynamicObject parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public EntityType getDynamicObjectType() {
        return rowType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    /**
     * Creates a row of this collection's type and appends it.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
