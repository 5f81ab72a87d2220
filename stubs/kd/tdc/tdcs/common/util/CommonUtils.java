// Stands in for the sibling application: small helpers shared by its forms.
package kd.tdc.tdcs.common.util;

import java.util.Objects;
import java.util.Set;

public class CommonUtils {

    /**
     * True when both sets hold the same elements, or both are null.
     */
    public static boolean isSameElement(Set<Long> a, Set<Long> b) {
        return Objects.equals(a, b);
    }
}
