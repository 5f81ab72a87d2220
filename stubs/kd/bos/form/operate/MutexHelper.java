// Stands in for the host platform: locks on data for an operation, kept in memory.
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

public class MutexHelper {

    private static final Set<String> LOCKS = new HashSet<>();

    /**
     * Takes the lock; false when it is held already.
     */
    public static synchronized boolean require(String entityNumber, Object pk, String operationKey, StringBuilder message) {
        return LOCKS.add(entityNumber + "|" + operationKey + "|" + pk);
    }

    public static synchronized boolean release(String entityNumber, String operationKey, String pk) {
        return LOCKS.remove(entityNumber + "|" + operationKey + "|" + pk);
    }
}
