// Stands in for the host platform: property reads of data objects in the HR layer.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {

    /**
     * The object's id.
     */
    public static Long getId(DynamicObject object) {
        return object.getLong("id");
    }
}
