// Stands in for the sibling application: what its list and edit forms share.
package kd.tdc.tdcs.bussiness.formservice;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListColumn;

public class FormCommonService {

    /**
     * Makes the number column of a list of versioned data a hyperlink, so a click opens the record.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args, String numberKey) {
        for (ListColumn column : args.getListColumns()) {
            if (numberKey.equals(column.getListFieldKey())) {
                column.setHyperlink(true);
            }
        }
    }

    /**
     * Clears the changed flags of the named fields in the header and in every entry row; for a
     * named entry, every flag of its rows and the removed-rows flag too.
     */
    public void setPropertyNotDataChanged(IDataModel model, String[] names) {
        List<String> nameList = Arrays.asList(names);
        Set<String> entryNames = model.getDataEntityType().getAllEntities().keySet();
        clearFlags(model.getDataEntity(true), nameList, entryNames);
    }

    /**
     * Clears the named fields of the object, then walks down its entry rows.
     */
    private void clearFlags(DynamicObject object, List<String> names, Set<String> entryNames) {
        for (String name : names) {
            IDataEntityProperty property = object.getDataEntityType().getProperty(name);
            if (property != null) {
                object.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            }
        }
        for (String entryName : entryNames) {
            if (!object.getDataEntityType().hasEntry(entryName)) {
                continue;
            }
            boolean named = names.contains(entryName);
            if (named) {
                object.getDataEntityState().setRemovedItems(false);
            }
            for (DynamicObject row : object.getDynamicObjectCollection(entryName)) {
                if (named) {
                    for (IDataEntityProperty property : row.getDataEntityState().getBizChangedProperties()) {
                        row.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                    }
                }
                clearFlags(row, names, entryNames);
            }
        }
    }
}
