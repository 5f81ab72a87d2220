// Stands in for the host platform: an entry shown as cards; controls of single cards can be hidden.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    private final Map<String, Boolean> childVisible = new HashMap<>();

    public void setChildVisible(boolean visible, int rowIndex, String... keys) {
        for (String key : keys) {
            childVisible.put(rowIndex + "." + key, visible);
        }
    }

    public boolean isChildVisible(int rowIndex, String key) {
        return childVisible.getOrDefault(rowIndex + "." + key, true);
    }
}
