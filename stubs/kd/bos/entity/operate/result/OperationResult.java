// Stands in for the host platform: the result of an operation, with its error messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    /**
     * Adds an error message; the operation has then failed.
     */
    public void addError(String message) {
        allErrorOrValidateInfo.add(() -> message);
        success = false;
    }
}
