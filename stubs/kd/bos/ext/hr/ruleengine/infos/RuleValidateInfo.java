// Stands in for the host platform: the result of a rule condition check.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

public class RuleValidateInfo {

    private final boolean success;
    private final List<String> msgList;

    public RuleValidateInfo(boolean success, List<String> msgList) {
        this.success = success;
        this.msgList = msgList;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The messages of a failed check, empty on success.
     */
    public List<String> getMsgList() {
        return msgList;
    }
}
