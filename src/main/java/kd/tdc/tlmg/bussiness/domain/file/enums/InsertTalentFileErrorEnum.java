package kd.tdc.tlmg.bussiness.domain.file.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Why a talent file could not be created for an employee.
 */
public enum InsertTalentFileErrorEnum {

    /**
     * The employee has no post relation in effect.
     */
    EMPINFO_IS_NULL("3", "任职信息为空", "InsertTalentFileErrorEnum_0"),

    /**
     * The employee already has an active talent file.
     */
    FILE_EXIST("4", "已存在人才档案", "InsertTalentFileErrorEnum_1"),

    /**
     * The employee's person has no pid, which the use of a licence needs.
     */
    PID_NOTEXIST("5", "该员工无消费许可所必须的pid。", "InsertTalentFileErrorEnum_2"),

    /**
     * The use of a licence was refused.
     */
    CERT_FORBIDDEN("6", "许可占用数量已超出购买数量上限，系统功能限制使用，请联系系统管理员补充许可购买数量。", "InsertTalentFileErrorEnum_3");

    private final String number;
    private final String text;
    private final String key;

    InsertTalentFileErrorEnum(String number, String text, String key) {
        this.number = number;
        this.text = text;
        this.key = key;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The user text of this error.
     */
    public String getDesc() {
        return ResManager.loadKDString(text, key, "tdc-tlmg-business");
    }

    /**
     * The user text of the error with this number, null when there is none.
     */
    public static String getDescByNumber(String number) {
        for (InsertTalentFileErrorEnum error : values()) {
            if (error.number.equals(number)) {
                return error.getDesc();
            }
        }
        return null;
    }
}
