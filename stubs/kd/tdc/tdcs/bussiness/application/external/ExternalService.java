// Stands in for the sibling application: its reads of employees' service ages and post relations.
package kd.tdc.tdcs.bussiness.application.external;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads hrpi_employee (with its person) and hrpi_empposorgrel from the store.
 */
public class ExternalService {

    /**
     * Each employee's working life (from the person's beginservicedate) and time in the company
     * (from the employee's startdate) up to today, by employee id.
     */
    public static Map<String, Object> listPersonServiceAge(List<Long> empIds) {
        Map<Long, Map<String, Object>> data = new HashMap<>(empIds.size());
        for (DynamicObject employee : BusinessDataServiceHelper.load("hrpi_employee", "id,person,startdate",
                new QFilter[]{new QFilter("id", "in", empIds)})) {
            Map<String, Object> ages = new HashMap<>(4);
            ages.put("socialWorkAge", yearsUntilToday(employee.getDate("person.beginservicedate")));
            ages.put("companyWorkAge", yearsUntilToday(employee.getDate("startdate")));
            data.put(employee.getLong("id"), ages);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /**
     * Whole months from the date to today, in years with one decimal, rounded down; null without a date.
     */
    private static BigDecimal yearsUntilToday(Date from) {
        if (from == null) {
            return null;
        }
        LocalDate start = Instant.ofEpochMilli(from.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        long months = ChronoUnit.MONTHS.between(start, LocalDate.now());
        return BigDecimal.valueOf(months).divide(BigDecimal.valueOf(12), 1, RoundingMode.DOWN);
    }

    /**
     * The post relations of the given ids, by id.
     */
    public Map<Long, DynamicObject> getEmpPosOrgRel(String fields, List<Long> relIds) {
        Map<Long, DynamicObject> rels = new HashMap<>(relIds.size());
        for (DynamicObject rel : BusinessDataServiceHelper.load("hrpi_empposorgrel", fields,
                new QFilter[]{new QFilter("id", "in", relIds)})) {
            rels.put(rel.getLong("id"), rel);
        }
        return rels;
    }
}
