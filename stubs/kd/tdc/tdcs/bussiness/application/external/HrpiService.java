// Stands in for the sibling application: its reads of HR records (superiors, org owners, job level / grade history).
package kd.tdc.tdcs.bussiness.application.external;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads hrpi_empsuprel, hrpi_orgcharge and hrpi_empjobrel from the store.
 */
public class HrpiService {

    /**
     * The direct superiors of a department employee, under its id; an empty map when there is none.
     */
    public Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(long depEmpId) {
        List<Map<String, Object>> superiors = new ArrayList<>();
        for (DynamicObject rel : BusinessDataServiceHelper.load("hrpi_empsuprel", "depemp,superior",
                new QFilter[]{new QFilter("depemp", "=", depEmpId)})) {
            Map<String, Object> superior = new HashMap<>(4);
            superior.put("superior.name", rel.getString("superior.name"));
            superior.put("superior.number", rel.getString("superior.number"));
            superior.put("superior.headsculpture", rel.getString("superior.headsculpture"));
            superiors.add(superior);
        }
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(2);
        if (!superiors.isEmpty()) {
            result.put(depEmpId, superiors);
        }
        return result;
    }

    /**
     * The owners of an admin org: name, number and headsculpture of each person.
     */
    public List<Map<String, Object>> getMainChargeInfoByOrg(long adminOrgId) {
        List<Map<String, Object>> owners = new ArrayList<>();
        for (DynamicObject charge : BusinessDataServiceHelper.load("hrpi_orgcharge", "adminorg,person",
                new QFilter[]{new QFilter("adminorg", "=", adminOrgId)})) {
            Map<String, Object> owner = new HashMap<>(4);
            owner.put("name", charge.getString("person.name"));
            owner.put("number", charge.getString("person.number"));
            owner.put("headsculpture", charge.getString("person.headsculpture"));
            owners.add(owner);
        }
        return owners;
    }

    /**
     * The job level / grade records of the employees, by employee id, with the changes that made each.
     */
    public Map<String, Object> listEmpJobRel(List<Long> empIds) {
        Map<Long, List<Map<String, Object>>> data = new HashMap<>(empIds.size());
        for (DynamicObject rel : BusinessDataServiceHelper.load("hrpi_empjobrel", "employee,job,jobgrade,joblevel,startdate,chginfos",
                new QFilter[]{new QFilter("employee", "in", empIds)})) {
            ArrayList<HashMap<String, Object>> chgInfos = new ArrayList<>();
            for (DynamicObject chgInfo : rel.getDynamicObjectCollection("chginfos")) {
                HashMap<String, Object> info = new HashMap<>(4);
                info.put("chgmode", chgInfo.getString("chgmode"));
                info.put("chgaction", chgInfo.getString("chgaction.name"));
                info.put("chgaction_id", chgInfo.get("chgaction_id"));
                chgInfos.add(info);
            }
            Map<String, Object> record = new HashMap<>(8);
            record.put("job_id", rel.get("job_id"));
            record.put("jobgrade_id", rel.get("jobgrade_id"));
            record.put("joblevel_id", rel.get("joblevel_id"));
            record.put("startdate", rel.getDate("startdate"));
            record.put("chgInfos", chgInfos);
            data.computeIfAbsent(rel.getLong("employee"), id -> new ArrayList<>()).add(record);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
