// Stands in for the host platform: object checks of the HR layer.
package kd.hr.hbp.common.util;

import java.util.Objects;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {

    /**
     * Null, an empty text, collection, map or array are empty.
     */
    public static boolean isEmpty(Object object) {
        return ObjectUtils.isEmpty(object);
    }

    /**
     * Two nulls are equal; otherwise the values' own equals decides.
     */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
