// Stands in for the sibling application: records operation logs of a form.
package kd.tdc.tdcs.bussiness.application.external;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * Each log goes to the host's LogServiceHelper with the form's view.
 */
public class BosLogService {

    /**
     * Logs the message under the operation's key.
     */
    public static void recordLocalStringOpLogWithOp(IFormView view, FormOperate operate, MultiLangEnumBridge message) {
        LogServiceHelper.addLog(view, operate.getOperateKey(), message.loadKDString());
    }

    /**
     * Logs the message under the operation name, for an action that is no form operation.
     */
    public static void recordLocalStringOpLogWithNoOp(IFormView view, String opKey, MultiLangEnumBridge opName,
                                                      MultiLangEnumBridge message) {
        LogServiceHelper.addLog(view, opName.loadKDString(), message.loadKDString());
    }

    /**
     * Logs the message, its {0}, {1} ... filled with the args, under the operation name.
     */
    public static void recordLocalStringOpLogWithNoOp(IFormView view, String entityNumber, String opKey,
                                                      MultiLangEnumBridge opName, MultiLangEnumBridge message,
                                                      Object x, Object y, String[] args) {
        LogServiceHelper.addLog(view, opName.loadKDString(),
                ResManager.loadKDString(message.loadKDString(), message.getResourceID(), entityNumber, (Object[]) args));
    }
}
