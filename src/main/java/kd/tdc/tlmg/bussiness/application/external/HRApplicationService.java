package kd.tdc.tlmg.bussiness.application.external;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the HR records: employees, post relations, employment relations and persons.
 */
public class HRApplicationService {

    /**
     * Post relations that meet the filters, in the given order.
     */
    public DynamicObject[] empPosOrgRelQueryByFilter(String fields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load("hrpi_empposorgrel", fields, filters, orderBy);
    }

    /**
     * Employees that meet every filter.
     */
    public DynamicObjectCollection employeeQueryByFilter(String fields, QFilter... filters) {
        DynamicObjectCollection employees = new DynamicObjectCollection(new EntityType("hrpi_employee"), null);
        employees.addAll(List.of(BusinessDataServiceHelper.load("hrpi_employee", fields, filters)));
        return employees;
    }

    /**
     * Each employee's current employment relation, which holds its labour relation status; an
     * employee without one is left out.
     */
    public Map<Long, DynamicObject> getEmployeeStatus(List<Long> empIds) {
        DynamicObject[] relations = BusinessDataServiceHelper.load("hrpi_empentrel", "employee,labrelstatusprd",
                new QFilter[]{new QFilter("employee", "in", empIds), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        Map<Long, DynamicObject> statusMap = new HashMap<>(16);
        for (DynamicObject relation : relations) {
            statusMap.put(relation.getLong("employee"), relation);
        }
        return statusMap;
    }

    /**
     * The person's rows of an attachment entity as maps: each field under its name, a reference
     * as its name under "x" and its id under "x_id", and the row id under "id".
     */
    public List<Map<String, Object>> listPersonAttachs(long personId, String entity) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id",
                new QFilter[]{new QFilter("person", "=", personId)});
        List<Map<String, Object>> result = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            Map<String, Object> map = new HashMap<>(16);
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                String name = property.getName();
                Object value = row.get(name);
                if (value instanceof DynamicObject) {
                    map.put(name, ((DynamicObject) value).getString("name"));
                    map.put(name + "_id", ((DynamicObject) value).getPkValue());
                } else {
                    map.put(name, value);
                }
            }
            map.put("id", row.getPkValue());
            result.add(map);
        }
        return result;
    }

    /**
     * The person's base information; an empty map when there is no such person.
     */
    public Map<String, Object> getPersonBaseInfo(long personId) {
        Map<String, Object> info = new HashMap<>(16);
        DynamicObject person = BusinessDataServiceHelper.loadSingle(personId, "hrpi_person");
        if (person == null) {
            return info;
        }
        info.put("name", text(person.getString("name")));
        info.put("number", text(person.getString("number")));
        info.put("headsculpture", text(person.getString("headsculpture")));
        info.put("gender_id", person.get("gender_id"));
        info.put("age", person.get("age"));
        info.put("nationality_id", person.get("nationality_id"));
        info.put("folk_id", person.get("folk_id"));
        info.put("beginservicedate", person.getDate("beginservicedate"));
        info.put("servicelen", person.getBigDecimal("servicelen"));
        return info;
    }

    /**
     * The person's native place, political status and party; an empty map when there is no such
     * person.
     */
    public Map<String, Object> getPersonRegion(long personId) {
        Map<String, Object> region = new HashMap<>(4);
        DynamicObject person = BusinessDataServiceHelper.loadSingle(personId, "hrpi_person");
        if (person == null) {
            return region;
        }
        region.put("nativeplace", person.getString("nativeplace"));
        region.put("politicalstatus_id", person.get("politicalstatus_id"));
        region.put("party_id", person.get("party_id"));
        return region;
    }

    /**
     * The employees' current employment relations, each as the employee id and the years of
     * service in the company.
     */
    public List<Map<String, Object>> listEmpEntRel(Collection<Long> empIds) {
        DynamicObject[] relations = BusinessDataServiceHelper.load("hrpi_empentrel", "employee,servicelength",
                new QFilter[]{new QFilter("employee", "in", empIds), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        List<Map<String, Object>> result = new ArrayList<>(relations.length);
        for (DynamicObject relation : relations) {
            Map<String, Object> map = new LinkedHashMap<>(4);
            map.put("employee", relation.getLong("employee"));
            map.put("servicelength", relation.getBigDecimal("servicelength"));
            result.add(map);
        }
        return result;
    }

    private String text(String value) {
        return value == null ? "" : value;
    }
}
