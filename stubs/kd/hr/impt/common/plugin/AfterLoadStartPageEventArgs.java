// Stands in for the host platform: raised when the import's start page is loaded; the plug-in names the form the rows are imported into.
package kd.hr.impt.common.plugin;

public class AfterLoadStartPageEventArgs {

    private String formId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
