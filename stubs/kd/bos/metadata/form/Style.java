// Stands in for the host platform: the style of a control, its margins among it.
package kd.bos.metadata.form;

import java.io.Serializable;

public class Style implements Serializable {

    private Margin margin;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
