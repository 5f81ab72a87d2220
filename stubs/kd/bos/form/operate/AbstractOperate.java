// Stands in for the host platform: an operation of a form, known by its key.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate extends FormOperate {

    protected AbstractOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
