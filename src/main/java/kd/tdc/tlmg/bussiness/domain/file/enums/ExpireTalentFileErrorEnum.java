package kd.tdc.tlmg.bussiness.domain.file.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Why an employee's talent file could not be expired.
 */
public enum ExpireTalentFileErrorEnum {

    /**
     * The employee has no active talent file.
     */
    NO_EFFECT("1", "无生效中的人才档案", "ExpireTalentFileErrorEnum_0"),

    /**
     * The employee has documents still in process.
     */
    UNDER_WAY("2", "存在处理中的单据", "ExpireTalentFileErrorEnum_1");

    private final String number;
    private final String text;
    private final String key;

    ExpireTalentFileErrorEnum(String number, String text, String key) {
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
        for (ExpireTalentFileErrorEnum error : values()) {
            if (error.number.equals(number)) {
                return error.getDesc();
            }
        }
        return null;
    }
}
