package kd.tdc.tlmg.bussiness.application.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Talent files (tlmg_talentfile). A file is in effect while it is the current version with data
 * status "1"; data status "2" marks an expired file.
 */
public class TalentFileApplicationService {

    private static final String TALENT_FILE = "tlmg_talentfile";

    /**
     * Talent files that meet the filters.
     */
    public DynamicObject[] onlyQueryFieldsByFilter(String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(TALENT_FILE, fields, filters);
    }

    /**
     * The talent file with this id, whatever its version or status; null when there is none.
     */
    public DynamicObject queryOriginalOneById(String fields, long id) {
        return BusinessDataServiceHelper.loadSingle(TALENT_FILE, fields, new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * The talent file with this id; null when there is none.
     */
    public DynamicObject queryFilter(String fields, long id) {
        return BusinessDataServiceHelper.loadSingle(TALENT_FILE, fields, new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * The talent file with this id while it is the current version and active; empty otherwise.
     */
    public DynamicObject[] queryFilter(long id) {
        return BusinessDataServiceHelper.load(TALENT_FILE, "id,datastatus,org,affiliateadminorg,empgroup",
                new QFilter[]{new QFilter("id", "=", id), new QFilter("iscurrentversion", "=", Boolean.TRUE),
                        new QFilter("datastatus", "=", "1")});
    }

    /**
     * The current active talent files of these employees.
     */
    public DynamicObject[] queryTalentFileByEmployeeIds(List<Long> empIds) {
        return BusinessDataServiceHelper.load(TALENT_FILE, "id,employee,org,datastatus",
                new QFilter[]{new QFilter("employee", "in", empIds), new QFilter("iscurrentversion", "=", Boolean.TRUE),
                        new QFilter("datastatus", "=", "1")});
    }

    /**
     * Sets the talent-management org, the affiliated admin org and the person group of a file.
     */
    public void update(long fileId, long orgId, long adminOrgId, long empGroupId) {
        DynamicObject talentFile = BusinessDataServiceHelper.loadSingle(fileId, TALENT_FILE);
        talentFile.set("org", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
        talentFile.set("affiliateadminorg", BusinessDataServiceHelper.loadSingle(adminOrgId, "haos_adminorghr"));
        talentFile.set("empgroup", BusinessDataServiceHelper.loadSingle(empGroupId, "hbss_empgroup"));
        talentFile.set("modifytime", new Date());
        BusinessDataServiceHelper.save(talentFile);
    }

    /**
     * True when the employee has a current active talent file.
     */
    public boolean isExistEnableFile(long empId) {
        return BusinessDataServiceHelper.load(TALENT_FILE, "id",
                new QFilter[]{new QFilter("employee", "=", empId), new QFilter("iscurrentversion", "=", Boolean.TRUE),
                        new QFilter("datastatus", "=", "1")}).length > 0;
    }

    /**
     * Makes the employee's revocable expired files active again and marks the employee's roster
     * row as having an active file. The roster row is found by the employee.
     */
    public void updateRevokeTalentFile(long empId, long personId) {
        DynamicObject[] talentFiles = BusinessDataServiceHelper.load(TALENT_FILE, "id,datastatus,brled,canrevokeinvalid",
                new QFilter[]{new QFilter("employee", "=", empId), new QFilter("iscurrentversion", "=", Boolean.TRUE),
                        new QFilter("datastatus", "=", "2"), new QFilter("canrevokeinvalid", "=", Boolean.TRUE)});
        Date now = new Date();
        for (DynamicObject talentFile : talentFiles) {
            talentFile.set("datastatus", "1");
            talentFile.set("brled", null);
            talentFile.set("canrevokeinvalid", Boolean.FALSE);
            talentFile.set("modifytime", now);
        }
        BusinessDataServiceHelper.save(talentFiles);
        DynamicObject[] rosterRows = BusinessDataServiceHelper.load("tlmg_talentmanagelist", "id,managestatus",
                new QFilter[]{new QFilter("employee", "=", empId)});
        for (DynamicObject rosterRow : rosterRows) {
            rosterRow.set("managestatus", "1");
        }
        BusinessDataServiceHelper.save(rosterRows);
    }

    /**
     * The person's training records, newest start date first.
     */
    public DynamicObject[] getTrainInfo(long personId) {
        return BusinessDataServiceHelper.load("hrpi_trainrecord",
                "startdate,enddate,name,traintype,organizer,trainmode,trainlength,description",
                new QFilter[]{new QFilter("person", "=", personId)}, "startdate desc");
    }

    /**
     * The person's project experience, newest start date first.
     */
    public DynamicObject[] getProjectInfo(long personId) {
        return BusinessDataServiceHelper.load("hrpi_projectexp", "startdate,enddate,name,clientname,projecttype,role,duty",
                new QFilter[]{new QFilter("person", "=", personId)}, "startdate desc");
    }

    /**
     * The person's previous work experience, newest start date first.
     */
    public DynamicObject[] getPreWorkInfo(long personId) {
        return BusinessDataServiceHelper.load("hrpi_preworkexp",
                "startdate,enddate,unitname,department,duty,trade,businesstypeid,companyscale",
                new QFilter[]{new QFilter("person", "=", personId)}, "startdate desc");
    }

    /**
     * The employee's current post relations that started by the file's end date (all of them
     * while the file has none), newest first. Each row is a map of texts: dates as "yyyy-MM-dd",
     * references as their names, and "" for an absent value.
     */
    public List<Map<String, String>> getEmpPosOrgRelInfo(DynamicObject file) {
        QFilter filter = new QFilter("employee", "=", file.getLong("employee"));
        filter.and("iscurrentversion", "=", Boolean.TRUE);
        Date endDate = file.getDate("brled");
        if (endDate != null) {
            filter.and("startdate", "<=", endDate);
        }
        DynamicObject[] relations = BusinessDataServiceHelper.load("hrpi_empposorgrel",
                "startdate,enddate,company,adminorg,apositiontype,position,job,stdposition,workplace,postype,variationtype",
                new QFilter[]{filter}, "startdate desc");
        List<Map<String, String>> rows = new ArrayList<>(relations.length);
        for (DynamicObject relation : relations) {
            Map<String, String> row = new HashMap<>(16);
            row.put("empstartdate", formatDate(relation.getDate("startdate")));
            row.put("empenddate", formatDate(relation.getDate("enddate")));
            row.put("empcompany", text(relation.getString("company.name")));
            row.put("empadminorg", text(relation.getString("adminorg.name")));
            row.put("empposition", text(relation.getString(positionPath(relation.getString("apositiontype")))));
            row.put("empjob", text(relation.getString("job.name")));
            row.put("workplace", text(relation.getString("workplace.name")));
            row.put("postype", text(relation.getString("postype.name")));
            row.put("variationtype", text(relation.getString("variationtype")));
            rows.add(row);
        }
        return rows;
    }

    /**
     * The name path of the post that the position type names: "0" standard position, "2" job,
     * otherwise the position.
     */
    private String positionPath(String positionType) {
        if ("0".equals(positionType)) {
            return "stdposition.name";
        }
        if ("2".equals(positionType)) {
            return "job.name";
        }
        return "position.name";
    }

    private String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private String text(String value) {
        return value == null ? "" : value;
    }
}
