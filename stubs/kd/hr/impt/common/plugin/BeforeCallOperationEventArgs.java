// Stands in for the host platform: raised before the imported rows are saved; the plug-in sets the operation and its options per form.
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

public class BeforeCallOperationEventArgs {

    private final String extParams;
    private Map<String, OperateOption> operateOptions = new HashMap<>();
    private Map<String, String> submitOPs = new HashMap<>();

    public BeforeCallOperationEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public Map<String, OperateOption> getOperateOptions() {
        return operateOptions;
    }

    public void setOperateOptions(Map<String, OperateOption> operateOptions) {
        this.operateOptions = operateOptions;
    }

    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }

    public void setSubmitOPs(Map<String, String> submitOPs) {
        this.submitOPs = submitOPs;
    }
}
