// Stands in for the host platform: text checks of the HR layer.
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {

    /**
     * Null and the empty text are empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * Two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
