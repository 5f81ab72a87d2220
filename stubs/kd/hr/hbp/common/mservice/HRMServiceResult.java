// Stands in for the host platform: the result of an HR service call.
package kd.hr.hbp.common.mservice;

public class HRMServiceResult {

    private final String returnCode;
    private final String message;

    private HRMServiceResult(String returnCode, String message) {
        this.returnCode = returnCode;
        this.message = message;
    }

    public static HRMServiceResult success() {
        return new HRMServiceResult("success", "");
    }

    public static HRMServiceResult fail(String message) {
        return new HRMServiceResult("fail", message);
    }

    /**
     * "success" or "fail".
     */
    public String getReturnCode() {
        return returnCode;
    }

    public String getMessage() {
        return message;
    }
}
