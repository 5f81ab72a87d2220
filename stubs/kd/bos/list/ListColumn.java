// Stands in for the host platform: a column of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ListColumn {

    private final String listFieldKey;
    private final String caption;
    private boolean hyperlink;
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ListColumn(String listFieldKey, String caption) {
        this.listFieldKey = listFieldKey;
        this.caption = caption;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    /**
     * The choices of the column's compare drop-down, for a drop-down field.
     */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
