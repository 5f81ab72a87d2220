// Stands in for the host platform: permission checks, answered from grants kept in memory (none by default).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    /**
     * user|entity|permission item -> the orgs granted, null for all orgs.
     */
    private static final Map<String, Collection<Long>> GRANTS = new HashMap<>();

    public static synchronized boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return GRANTS.containsKey(key(userId, entityNum, permItemId));
    }

    public static synchronized HasPermOrgResult getAllPermOrgs(long userId, String viewSchemeNumber, String appId,
                                                               String entityNum, String permItemId) {
        String key = key(userId, entityNum, permItemId);
        if (!GRANTS.containsKey(key)) {
            return new HasPermOrgResult(false, new ArrayList<>());
        }
        Collection<Long> orgs = GRANTS.get(key);
        return orgs == null ? new HasPermOrgResult(true, new ArrayList<>()) : new HasPermOrgResult(false, new ArrayList<>(orgs));
    }

    /**
     * Grants a permission item of an entity in the given orgs; null orgs grant it in every org.
     */
    public static synchronized void grant(long userId, String entityNum, String permItemId, Collection<Long> orgIds) {
        GRANTS.put(key(userId, entityNum, permItemId), orgIds == null ? null : new ArrayList<>(orgIds));
    }

    public static synchronized void revokeAll() {
        GRANTS.clear();
    }

    private static String key(long userId, String entityNum, String permItemId) {
        return userId + "|" + entityNum + "|" + permItemId;
    }
}
