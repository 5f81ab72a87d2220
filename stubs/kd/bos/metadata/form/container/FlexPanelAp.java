// Stands in for the host platform: the metadata of a flex panel built at runtime.
package kd.bos.metadata.form.container;

import java.util.Map;

/**
 * Keeps a flex panel's layout settings and hands each, under its own key, to put on the map
 * ContainerAp builds.
 */
public class FlexPanelAp extends ContainerAp {

    private String direction;
    private String justifyContent;
    private String alignItems;
    private String alignContent;
    private String overflow;
    private Boolean wrap;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setAlignContent(String alignContent) {
        this.alignContent = alignContent;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        put(control, "direction", direction);
        put(control, "justifyContent", justifyContent);
        put(control, "alignItems", alignItems);
        put(control, "alignContent", alignContent);
        put(control, "overflow", overflow);
        put(control, "wrap", wrap);
        return control;
    }
}
