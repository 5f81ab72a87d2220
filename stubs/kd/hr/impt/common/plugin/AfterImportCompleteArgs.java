// Stands in for the host platform: raised when an import is complete.
package kd.hr.impt.common.plugin;

public class AfterImportCompleteArgs {

    private final String extParams;

    public AfterImportCompleteArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }
}
