// Stands in for the host platform: which properties of a data object the user changed, and whether entry rows were removed.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState implements Serializable {

    private final DynamicObject owner;
    private final BitSet bizChanged = new BitSet();
    private boolean removedItems;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public synchronized List<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> changed = new ArrayList<>();
        for (int i = bizChanged.nextSetBit(0); i >= 0; i = bizChanged.nextSetBit(i + 1)) {
            IDataEntityProperty property = owner.getDataEntityType().getPropertyByOrdinal(i);
            if (property != null) {
                changed.add(property);
            }
        }
        return changed;
    }

    public synchronized void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean getRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }
}
