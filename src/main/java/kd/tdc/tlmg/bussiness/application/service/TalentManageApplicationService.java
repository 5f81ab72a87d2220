package kd.tdc.tlmg.bussiness.application.service;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;
import kd.tdc.tlmg.bussiness.domain.file.enums.ExpireTalentFileErrorEnum;
import kd.tdc.tlmg.bussiness.domain.file.enums.InsertTalentFileErrorEnum;
import kd.tdc.tlmg.bussiness.domain.roster.entity.RosterProgressInfo;

/**
 * The talent roster: batch creation and expiry of talent files, their progress, and the employee
 * queries and level / grade ranges of the batch wizard.
 */
public class TalentManageApplicationService {

    private static final String ROSTER_ENTITY = "tlmg_talentmanagelist";
    private static final String TALENT_FILE_ENTITY = "tlmg_talentfile";
    private static final String EMP_POS_REL_ENTITY = "hrpi_empposorgrel";
    private static final String CERT_APP = "250E313JJAPH";
    private static final String EMP_POS_REL_FIELDS = "employee,person,company,adminorg,position,job,stdposition,"
            + "apositiontype,laborreltype,laborrelstatus,joblevel";
    private static final String OP_NEW = "0";
    private static final String OP_EXPIRE = "1";

    /**
     * Progress of each batch lives here, under key "rosterprogress_" + batch id + "_" + operation
     * ("0" create, "1" expire).
     */
    private static final HRAppCache APP_CACHE = HRAppCache.get("tlmg");

    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("tlmg-roster-batch", 2, "tlmg");

    /**
     * Creates talent files for the rows ({id, number, name} of employees) in the background. The
     * progress is readable at once under (batchId, "0") and is updated after each employee.
     */
    public void batchNewTalentFile(List<Map<String, Object>> rows, String batchId) {
        RosterProgressInfo progress = new RosterProgressInfo(rows.size());
        putProgress(batchId, OP_NEW, progress);
        THREAD_POOL.execute(() -> {
            try {
                for (Map<String, Object> row : rows) {
                    String errorNumber = newTalentFileOfEmployee(((Number) row.get("id")).longValue());
                    if (errorNumber == null) {
                        progress.addSuccess();
                    } else {
                        progress.addFail(errorNumber, failRow(row));
                    }
                    putProgress(batchId, OP_NEW, progress);
                }
            } finally {
                progress.finish();
                putProgress(batchId, OP_NEW, progress);
            }
        });
    }

    /**
     * Creates the file of one employee; the error number when it cannot, null when it did.
     */
    private String newTalentFileOfEmployee(long employeeId) {
        QFilter[] primaryPostFilters = new QFilter[]{
                new QFilter("employee", "=", employeeId),
                new QFilter("iscurrentversion", "=", Boolean.TRUE),
                new QFilter("isprimary", "=", Boolean.TRUE),
                new QFilter("businessstatus", "=", "1")};
        DynamicObject empPosRel = BusinessDataServiceHelper.loadSingle(EMP_POS_REL_ENTITY, EMP_POS_REL_FIELDS,
                primaryPostFilters);
        if (empPosRel == null) {
            return InsertTalentFileErrorEnum.EMPINFO_IS_NULL.getNumber();
        }
        if (queryCurrentFile(employeeId, "1") != null) {
            return InsertTalentFileErrorEnum.FILE_EXIST.getNumber();
        }
        long personId = empPosRel.getLong("employee.person");
        Long pid = TDCSCertCommonHelper.convertPidByIds(Collections.singletonList(personId)).get(personId);
        if (pid == null) {
            return InsertTalentFileErrorEnum.PID_NOTEXIST.getNumber();
        }
        Map<String, Object> useResult = TDCSCertCommonHelper.updateUsedCertCount(CERT_APP, TALENT_FILE_ENTITY,
                Collections.singletonList(pid));
        if ("FALSE".equals(useResult.get("STATE"))) {
            Map<?, ?> data = (Map<?, ?>) useResult.get("DATA");
            if ("FORBIDDEN".equals(data.get("infoType"))) {
                return InsertTalentFileErrorEnum.CERT_FORBIDDEN.getNumber();
            }
        }
        newTalentFile(empPosRel);
        return null;
    }

    /**
     * Creates a current, active talent file from an employee's primary post relation, takes any
     * expired current file of the employee out of the current version and marks the employee's
     * roster row active. Gives the new file.
     */
    public DynamicObject newTalentFile(DynamicObject empPosRel) {
        DynamicObject employee = empPosRel.getDynamicObject("employee");
        DynamicObject person = employee.getDynamicObject("person");
        DynamicObject adminOrg = empPosRel.getDynamicObject("adminorg");
        Date now = new Date();
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject(TALENT_FILE_ENTITY);
        file.set("number", employee.getString("number"));
        file.set("name", person.getString("name"));
        file.set("employee", employee);
        file.set("person", person);
        file.set("org", adminOrg == null ? null : adminOrg.getDynamicObject("hrbu"));
        file.set("affiliateadminorg", adminOrg);
        file.set("adminorg", adminOrg);
        file.set("company", empPosRel.getDynamicObject("company"));
        file.set("position", empPosRel.getDynamicObject("position"));
        file.set("job", empPosRel.getDynamicObject("job"));
        file.set("stdposition", empPosRel.getDynamicObject("stdposition"));
        file.set("apositiontype", empPosRel.getString("apositiontype"));
        file.set("empposrel", empPosRel);
        file.set("laborreltype", empPosRel.getDynamicObject("laborreltype"));
        file.set("laborrelstatus", empPosRel.getDynamicObject("laborrelstatus"));
        file.set("joblevel", empPosRel.getDynamicObject("joblevel"));
        file.set("datastatus", "1");
        file.set("iscurrentversion", Boolean.TRUE);
        file.set("bsed", today());
        file.set("createtime", now);
        DynamicObject expiredFile = queryCurrentFile(employee.getLong("id"), "2");
        if (expiredFile != null) {
            expiredFile.set("iscurrentversion", Boolean.FALSE);
            BusinessDataServiceHelper.save(expiredFile);
        }
        BusinessDataServiceHelper.save(file);
        saveRosterStatus(employee, person, "1");
        return file;
    }

    /**
     * Expires the talent files of the rows ({id, number, name} of employees) in the background.
     * The progress is readable at once under (batchId, "1") and is updated after each employee.
     */
    public void batchExpireTalentFile(List<Map<String, Object>> rows, String batchId) {
        RosterProgressInfo progress = new RosterProgressInfo(rows.size());
        putProgress(batchId, OP_EXPIRE, progress);
        THREAD_POOL.execute(() -> {
            try {
                for (Map<String, Object> row : rows) {
                    expireTalentFileOfEmployee(((Number) row.get("id")).longValue(), row, progress);
                    putProgress(batchId, OP_EXPIRE, progress);
                }
            } finally {
                progress.finish();
                putProgress(batchId, OP_EXPIRE, progress);
            }
        });
    }

    /**
     * Expires the active file of one employee, or counts why it cannot.
     */
    private void expireTalentFileOfEmployee(long employeeId, Map<String, Object> row, RosterProgressInfo progress) {
        DynamicObject file = queryCurrentFile(employeeId, "1");
        if (file == null) {
            progress.addFail(ExpireTalentFileErrorEnum.NO_EFFECT.getNumber(), failRow(row));
            return;
        }
        List<String> billNos = getInUnderWayData(Collections.singleton(employeeId)).get(employeeId);
        if (billNos != null) {
            Map<String, Object> failRow = failRow(row);
            failRow.put("underWayReason", getReasonToString(billNos));
            progress.addFail(ExpireTalentFileErrorEnum.UNDER_WAY.getNumber(), failRow);
            return;
        }
        file.set("datastatus", "2");
        file.set("brled", today());
        file.set("canrevokeinvalid", Boolean.TRUE);
        BusinessDataServiceHelper.save(file);
        saveRosterStatus(file.getDynamicObject("employee"), file.getDynamicObject("person"), "2");
        progress.addSuccess();
    }

    /**
     * The progress of a batch and operation ("0" create, "1" expire), null when there is none.
     */
    public RosterProgressInfo getProgressInfo(String batchId, String opName) {
        return APP_CACHE.get(progressKey(batchId, opName), RosterProgressInfo.class);
    }

    /**
     * The licences of talent files still left: bought less used.
     */
    public int getCertCount() {
        Map<String, Object> cert = TDCSCertCommonHelper.verifyCert(CERT_APP, TALENT_FILE_ENTITY);
        return Integer.parseInt((String) cert.get("totalCount")) - Integer.parseInt((String) cert.get("usedCount"));
    }

    /**
     * The roster row with this id, null when there is none.
     */
    public DynamicObject queryPkId(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, ROSTER_ENTITY);
    }

    /**
     * The current employees whose current post relations in effect (only primary ones when
     * onlyPrimary is true) match every filter: an id or a list of ids per field, the level and
     * grade bounds as a range of seq. Rows {employee: id}, one per employee.
     */
    public List<Map<String, Object>> getEmployeeByFilter(Map<String, Object> filters, Boolean onlyPrimary) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("employee.iscurrentversion", "=", Boolean.TRUE));
        qFilters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        qFilters.add(new QFilter("businessstatus", "=", "1"));
        if (Boolean.TRUE.equals(onlyPrimary)) {
            qFilters.add(new QFilter("isprimary", "=", Boolean.TRUE));
        }
        filters.forEach((field, value) -> qFilters.add(toQFilter(field, value)));
        return toEmployeeRows(BusinessDataServiceHelper.load(EMP_POS_REL_ENTITY, "employee",
                qFilters.toArray(new QFilter[0])));
    }

    /**
     * The condition on a post relation for one filter of the batch wizard.
     */
    private QFilter toQFilter(String field, Object value) {
        switch (field) {
            case "lowjoblevel":
                return new QFilter("joblevel.joblevelseq", ">=", value);
            case "highjoblevel":
                return new QFilter("joblevel.joblevelseq", "<=", value);
            case "lowjobgrade":
                return new QFilter("jobgrade.jobgradeseq", ">=", value);
            case "highjobgrade":
                return new QFilter("jobgrade.jobgradeseq", "<=", value);
            case "joblevelscm":
                return new QFilter("joblevel.joblevelscm", value instanceof List ? "in" : "=", value);
            case "jobgradescm":
                return new QFilter("jobgrade.jobgradescm", value instanceof List ? "in" : "=", value);
            default:
                return new QFilter(field, value instanceof List ? "in" : "=", value);
        }
    }

    /**
     * The current employees with a current primary post in effect in the given admin orgs (null
     * for all). Rows {employee: id}, one per employee.
     */
    public List<Map<String, Object>> queryEmployeeByAll(Set<Long> adminOrgIds) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("employee.iscurrentversion", "=", Boolean.TRUE));
        qFilters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        qFilters.add(new QFilter("businessstatus", "=", "1"));
        qFilters.add(new QFilter("isprimary", "=", Boolean.TRUE));
        if (adminOrgIds != null) {
            qFilters.add(new QFilter("adminorg", "in", adminOrgIds));
        }
        return toEmployeeRows(BusinessDataServiceHelper.load(EMP_POS_REL_ENTITY, "employee",
                qFilters.toArray(new QFilter[0])));
    }

    private List<Map<String, Object>> toEmployeeRows(DynamicObject[] empPosRels) {
        Set<Long> employeeIds = new LinkedHashSet<>();
        for (DynamicObject empPosRel : empPosRels) {
            employeeIds.add(empPosRel.getLong("employee"));
        }
        List<Map<String, Object>> rows = new ArrayList<>(employeeIds.size());
        for (Long employeeId : employeeIds) {
            Map<String, Object> row = new HashMap<>(1);
            row.put("employee", employeeId);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Employee to the bill numbers of its nominations still in process; employees without any
     * are left out.
     */
    public Map<Long, List<String>> getInUnderWayData(Set<Long> empIds) {
        Map<Long, List<String>> underWayMap = new HashMap<>();
        DynamicObject[] nominates = BusinessDataServiceHelper.load("cadm_nominate", "employee,billno", new QFilter[]{
                new QFilter("employee", "in", empIds),
                new QFilter("appointstatus", "=", "1")});
        for (DynamicObject nominate : nominates) {
            underWayMap.computeIfAbsent(nominate.getLong("employee"), id -> new ArrayList<>())
                    .add(nominate.getString("billno"));
        }
        return underWayMap;
    }

    /**
     * The user text naming the documents in process that keep a file from being expired.
     */
    public String getReasonToString(List<String> reasons) {
        return ResManager.loadKDString("存在处理中的提名单据：{0}，不可失效人才档案。", "TalentManageApplicationService_0",
                "tdc-tlmg-business", String.join("、", reasons));
    }

    /**
     * Sets lowjoblevel and highjoblevel to the lowest and highest level of the chosen level
     * scheme, or clears both when no scheme is chosen.
     */
    public void setLevelValue(IDataModel model) {
        setRangeValue(model, "joblevelscm", "hbjm_joblevelhr", "joblevelseq", "lowjoblevel", "highjoblevel");
    }

    /**
     * Sets lowjobgrade and highjobgrade to the lowest and highest grade of the chosen grade
     * scheme, or clears both when no scheme is chosen.
     */
    public void setGradeValue(IDataModel model) {
        setRangeValue(model, "jobgradescm", "hbjm_jobgradehr", "jobgradeseq", "lowjobgrade", "highjobgrade");
    }

    private void setRangeValue(IDataModel model, String schemeField, String entity, String seqField, String lowField,
                               String highField) {
        DynamicObject scheme = (DynamicObject) model.getValue(schemeField);
        DynamicObject[] items = scheme == null ? new DynamicObject[0] : BusinessDataServiceHelper.load(entity,
                "id," + seqField, new QFilter[]{new QFilter(schemeField, "=", scheme.getPkValue())}, seqField);
        if (items.length == 0) {
            model.setValue(lowField, null);
            model.setValue(highField, null);
            return;
        }
        model.setValue(lowField, items[0].getPkValue());
        model.setValue(highField, items[items.length - 1].getPkValue());
    }

    /**
     * Limits the F7 of a level or grade bound to the chosen scheme, and the high bound to seq not
     * below the low bound's. True when the field is one of the four bounds.
     */
    public boolean checkJobGradeAndLevel(BeforeF7SelectEvent evt, IDataModel model, String name) {
        switch (name) {
            case "lowjoblevel":
                addRangeFilter(evt, model, "joblevelscm", "joblevelseq", null);
                return true;
            case "highjoblevel":
                addRangeFilter(evt, model, "joblevelscm", "joblevelseq", "lowjoblevel");
                return true;
            case "lowjobgrade":
                addRangeFilter(evt, model, "jobgradescm", "jobgradeseq", null);
                return true;
            case "highjobgrade":
                addRangeFilter(evt, model, "jobgradescm", "jobgradeseq", "lowjobgrade");
                return true;
            default:
                return false;
        }
    }

    private void addRangeFilter(BeforeF7SelectEvent evt, IDataModel model, String schemeField, String seqField,
                                String lowField) {
        DynamicObject scheme = (DynamicObject) model.getValue(schemeField);
        if (scheme != null) {
            evt.addCustomQFilter(new QFilter(schemeField, "=", scheme.getPkValue()));
        }
        DynamicObject low = lowField == null ? null : (DynamicObject) model.getValue(lowField);
        if (low != null) {
            evt.addCustomQFilter(new QFilter(seqField, ">=", low.getInt(seqField)));
        }
    }

    /**
     * The imported employee rows that meet the filter.
     */
    public DynamicObject[] queryImportEmployee(String fields, QFilter filter) {
        return BusinessDataServiceHelper.load("tlmg_importemployee", fields, new QFilter[]{filter});
    }

    /**
     * The current file of an employee with the given data status, null when there is none.
     */
    private DynamicObject queryCurrentFile(long employeeId, String dataStatus) {
        return BusinessDataServiceHelper.loadSingle(TALENT_FILE_ENTITY,
                "employee,person,datastatus,iscurrentversion,brled,canrevokeinvalid", new QFilter[]{
                new QFilter("employee", "=", employeeId),
                new QFilter("iscurrentversion", "=", Boolean.TRUE),
                new QFilter("datastatus", "=", dataStatus)});
    }

    /**
     * Sets the employee's roster row to the status, creating the row when it is missing.
     */
    private void saveRosterStatus(DynamicObject employee, DynamicObject person, String manageStatus) {
        DynamicObject roster = BusinessDataServiceHelper.loadSingle(ROSTER_ENTITY, "employee,person,managestatus",
                new QFilter[]{new QFilter("employee", "=", employee.getLong("id"))});
        if (roster == null) {
            roster = BusinessDataServiceHelper.newDynamicObject(ROSTER_ENTITY);
            roster.set("employee", employee);
            roster.set("person", person);
        }
        roster.set("managestatus", manageStatus);
        BusinessDataServiceHelper.save(roster);
    }

    private Map<String, Object> failRow(Map<String, Object> row) {
        Map<String, Object> failRow = new HashMap<>(4);
        failRow.put("name", row.get("name"));
        failRow.put("number", row.get("number"));
        return failRow;
    }

    private void putProgress(String batchId, String opName, RosterProgressInfo progress) {
        APP_CACHE.put(progressKey(batchId, opName), progress);
    }

    private String progressKey(String batchId, String opName) {
        return "rosterprogress_" + batchId + "_" + opName;
    }

    private Date today() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
