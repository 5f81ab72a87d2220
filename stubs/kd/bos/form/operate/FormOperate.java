// Stands in for the host platform: an operation of a form, known by its key.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class FormOperate {

    private final String operateKey;
    private final OperateOption option;

    protected FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
