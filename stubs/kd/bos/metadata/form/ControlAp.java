// Stands in for the host platform: the metadata of a control built at runtime; createControl gives it as a map.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {

    private String id;
    private String key;
    private LocaleString name;
    private int index;
    private String parentId;
    private LocaleString width;
    private LocaleString height;
    private Integer grow;
    private Integer shrink;
    private Style style;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /**
     * The control as a map of its set properties, its type the class name less "Ap".
     */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", getClass().getSimpleName().replaceAll("Ap$", ""));
        put(control, "id", id);
        put(control, "key", key);
        put(control, "name", name == null ? null : name.getLocaleValue());
        control.put("index", index);
        put(control, "parentId", parentId);
        put(control, "width", width == null ? null : width.getLocaleValue());
        put(control, "height", height == null ? null : height.getLocaleValue());
        put(control, "grow", grow);
        put(control, "shrink", shrink);
        put(control, "style", style);
        return control;
    }

    protected static void put(Map<String, Object> control, String name, Object value) {
        if (value != null) {
            control.put(name, value);
        }
    }
}
