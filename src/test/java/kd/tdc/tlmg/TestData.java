package kd.tdc.tlmg;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Data for the job tests: an empty store, and the HR records of an employee.
 */
public final class TestData {

    public static final long USER_ID = 1L;

    private TestData() {
    }

    /**
     * Empties the store, the grants and the operation log.
     */
    public static void reset() {
        BusinessDataServiceHelper.clear();
        PermissionServiceHelper.revokeAll();
        LogServiceHelper.clear();
        RequestContext.get().setCurrUserId(USER_ID);
    }

    /**
     * Stores an object of the entity with the given name / value pairs.
     */
    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            object.set((String) nameValues[i], nameValues[i + 1]);
        }
        BusinessDataServiceHelper.save(object);
        return object;
    }

    /**
     * An admin org managed by a talent-management org.
     */
    public static DynamicObject adminOrg(String name, DynamicObject hrbu) {
        return save("haos_adminorghr", "name", name, "number", name, "hrbu", hrbu);
    }

    /**
     * A current employee in work (person with a pid, employment relation, primary post in the
     * admin org).
     */
    public static DynamicObject employee(String number, String name, DynamicObject adminOrg) {
        DynamicObject person = save("hrpi_person", "name", name, "number", number, "headsculpture", "/p/" + number + ".png",
                "pid", 9000L + Long.parseLong(number.replaceAll("\\D", "0")));
        DynamicObject employee = save("hrpi_employee", "number", number, "empnumber", number, "person", person,
                "iscurrentversion", Boolean.TRUE, "datastatus", "1", "startdate", new Date());
        save("hrpi_empentrel", "employee", employee, "iscurrentversion", Boolean.TRUE,
                "labrelstatusprd", save("hbss_labrelstatusprd", "id", 1010L, "name", "在职"));
        save("hrpi_empposorgrel", "employee", employee, "person", person, "adminorg", adminOrg, "company", adminOrg,
                "isprimary", Boolean.TRUE, "iscurrentversion", Boolean.TRUE, "datastatus", "1", "businessstatus", "1",
                "apositiontype", "1", "startdate", new Date(), "createtime", new Date());
        return employee;
    }

    /**
     * A current talent file of the employee with the data status, and its roster row.
     */
    public static DynamicObject file(DynamicObject employee, String dataStatus, DynamicObject adminOrg) {
        DynamicObject file = save("tlmg_talentfile", "number", employee.getString("number"),
                "name", employee.getString("person.name"), "employee", employee, "person", employee.get("person"),
                "org", adminOrg.get("hrbu"), "affiliateadminorg", adminOrg, "adminorg", adminOrg, "datastatus", dataStatus,
                "iscurrentversion", Boolean.TRUE, "canrevokeinvalid", "2".equals(dataStatus), "createtime", new Date());
        save("tlmg_talentmanagelist", "employee", employee, "person", employee.get("person"),
                "managestatus", "1".equals(dataStatus) ? "1" : "2");
        return file;
    }

    /**
     * Grants the current user a permission item of an entity in every org.
     */
    public static void grant(String entity, String permItem) {
        PermissionServiceHelper.grant(USER_ID, entity, permItem, null);
    }

    /**
     * The start of a day given as "yyyy-MM-dd".
     */
    public static Date day(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Opens a record form of the talent file detail page as the detail page embeds it (the
     * employee id, the end date and any further name / value pairs), under the talent file list.
     */
    public static FormView openRecords(String formId, DynamicObject employee, Date endDate, Object... nameValues) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("employee", employee.getLong("id"));
        parameter.setCustomParam("enddate", endDate);
        for (int i = 0; i < nameValues.length; i += 2) {
            parameter.setCustomParam((String) nameValues[i], nameValues[i + 1]);
        }
        return FormView.open(parameter, ListView.openList("tlmg_talentfile"));
    }

    /**
     * The values of a field in the rows of a form's entry, as text.
     */
    public static List<String> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    /**
     * The text a label of the view shows.
     */
    public static String text(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /**
     * The employee's roster row.
     */
    public static DynamicObject roster(DynamicObject employee) {
        return BusinessDataServiceHelper.loadSingle("tlmg_talentmanagelist", "id,managestatus",
                new QFilter[]{new QFilter("employee", "=", employee.getPkValue())});
    }

    /**
     * Raises afterDoOperation of the operation on the view's plug-ins with the result: a run that
     * begins behind a check in beforeDoOperation (the licence).
     */
    public static void afterOperation(FormView view, String operateKey, OperationResult result) {
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(new AbstractOperate(operateKey, null) {
        }, result);
        view.getPlugins().forEach(plugin -> plugin.afterDoOperation(args));
    }

    /**
     * Sets the years the employee has served in the company on its current employment relation.
     */
    public static void serviceLength(DynamicObject employee, String years) {
        DynamicObject relation = BusinessDataServiceHelper.loadSingle("hrpi_empentrel", "servicelength",
                new QFilter[]{new QFilter("employee", "=", employee.getPkValue())});
        relation.set("servicelength", new BigDecimal(years));
        BusinessDataServiceHelper.save(relation);
    }
}
