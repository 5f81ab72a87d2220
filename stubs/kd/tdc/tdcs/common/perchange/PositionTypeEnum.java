// Stands in for the sibling application: the kinds of post a person holds.
package kd.tdc.tdcs.common.perchange;

/**
 * The numbers are the values of apositiontype.
 */
public enum PositionTypeEnum {

    STANDARD_POSITION("0"),
    POSITION("1"),
    JOB("2");

    private final String number;

    PositionTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
