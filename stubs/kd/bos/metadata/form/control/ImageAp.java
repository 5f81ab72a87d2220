// Stands in for the host platform: the metadata of an image built at runtime.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {

    private String imageKey;
    private String radius;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        put(control, "imageKey", imageKey);
        put(control, "radius", radius);
        return control;
    }
}
