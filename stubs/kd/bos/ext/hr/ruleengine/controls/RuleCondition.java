// Stands in for the host platform: the rule engine's condition control, holding its condition JSON.
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

public class RuleCondition extends Control {

    private String scene;
    private String pageState;
    private String value;

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    /**
     * "EDIT" or "VIEW".
     */
    public String getPageState() {
        return pageState;
    }

    public void setPageState(String pageState) {
        this.pageState = pageState;
    }

    /**
     * The condition JSON, null when there is none.
     */
    public String getValue() {
        return value;
    }

    /**
     * The same JSON as getValue().
     */
    public String getValue(Boolean flag) {
        return value;
    }

    /**
     * Sets the condition JSON; null clears it.
     */
    public void setValueAndUpdateControl(String value) {
        this.value = value;
    }
}
