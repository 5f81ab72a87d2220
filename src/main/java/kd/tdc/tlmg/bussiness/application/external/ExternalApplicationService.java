package kd.tdc.tlmg.bussiness.application.external;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Reads what the application needs from the host: permitted orgs, admin orgs and schools.
 */
public class ExternalApplicationService {

    /**
     * The admin orgs in which the current user holds the permission item of the entity; null when
     * the user holds it in every org. The field names the entity's org field that the item guards.
     */
    public Set<Long> getAdminOrgSetByPermItem(String app, String entity, String permItem, String field) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "11",
                app, entity, permItem);
        if (result.hasAllOrgPerm()) {
            return null;
        }
        return new HashSet<>(result.getHasPermOrgs());
    }

    /**
     * The talent-management org of each admin org that has one, as rows {adminOrgId, hrBuId}.
     */
    public List<Map<String, Long>> getHrBuByBusinessType(List<Long> adminOrgIds) {
        List<Map<String, Long>> hrBuList = new ArrayList<>();
        DynamicObject[] adminOrgs = BusinessDataServiceHelper.load("haos_adminorghr", "id,hrbu",
                new QFilter[]{new QFilter("id", "in", adminOrgIds)});
        for (DynamicObject adminOrg : adminOrgs) {
            if (adminOrg.getDynamicObject("hrbu") != null) {
                Map<String, Long> hrBu = new HashMap<>(2);
                hrBu.put("adminOrgId", adminOrg.getLong("id"));
                hrBu.put("hrBuId", adminOrg.getLong("hrbu"));
                hrBuList.add(hrBu);
            }
        }
        return hrBuList;
    }

    /**
     * The school with this id, null when there is none.
     */
    public DynamicObject queryCollege(String fields, Object id) {
        return BusinessDataServiceHelper.loadSingle("hbss_college", fields, new QFilter[]{new QFilter("id", "=", id)});
    }
}
