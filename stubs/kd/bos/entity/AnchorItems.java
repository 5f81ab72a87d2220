// Stands in for the host platform: one item of an anchor control, its target control and caption.
package kd.bos.entity;

import java.io.Serializable;

public class AnchorItems implements Serializable {

    private String target;
    private String caption;

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
