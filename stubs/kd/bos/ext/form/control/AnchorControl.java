// Stands in for the host platform: an anchor control, with its items.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {

    private final List<AnchorItems> items = new ArrayList<>();
    private boolean highlight;

    public void addItems(List<AnchorItems> anchorItems) {
        items.addAll(anchorItems);
    }

    public List<AnchorItems> getItems() {
        return items;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }
}
