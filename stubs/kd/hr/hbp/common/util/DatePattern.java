// Stands in for the host platform: date patterns of the HR layer.
package kd.hr.hbp.common.util;

public class DatePattern {

    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
}
