// Stands in for the host platform: the metadata of a label built at runtime.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    private String labelStyle;
    private Integer fontSize;

    public void setLabelStyle(String labelStyle) {
        this.labelStyle = labelStyle;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        put(control, "labelStyle", labelStyle);
        put(control, "fontSize", fontSize);
        return control;
    }
}
