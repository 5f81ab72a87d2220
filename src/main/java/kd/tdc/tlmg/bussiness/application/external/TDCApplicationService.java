/*
 * Reads an employee's records from the other talent applications and turns each row into a plain
 * map for callers. Each public method runs one filtered, ordered load per request, except the
 * promotion lookup, which runs one per parameter map. It then copies chosen fields into a new map
 * per row. The employee-and-date-range methods share `inRange`, so their bounds behave the same
 * way. The class keeps no state between calls.
 */
package kd.tdc.tlmg.bussiness.application.external;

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
 * Reads an employee's records kept by the other talent applications: internal applications and
 * their interviews, nominations, tenures and level promotion applications.
 */
public class TDCApplicationService {

    /**
     * The employee's internal applications made between start and end, as maps of id, position
     * name, apply time, operate time as "yyyy-MM-dd HH:mm:ss" text ("" when none) and file status.
     */
    public List<Map<String, Object>> listInterviewRecord(long empId, Date start, Date end) {
        // Both date bounds are inclusive, and rows come newest apply time first.
        DynamicObject[] appFiles = BusinessDataServiceHelper.load("tsirm_appfile", "id,position,applytime,operatetime,filestatus",
                inRange(empId, "applytime", start, end), "applytime desc");
        List<Map<String, Object>> result = new ArrayList<>(appFiles.length);
        for (DynamicObject appFile : appFiles) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("id", appFile.getPkValue());
            map.put("position", appFile.getString("position.name"));
            map.put("applytime", appFile.getDate("applytime"));
            Date operateTime = appFile.getDate("operatetime");
            // A fresh formatter per row avoids sharing `SimpleDateFormat`, which is not
            // thread-safe; a missing operate time becomes "" so the key always holds text.
            map.put("operatetime", operateTime == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(operateTime));
            map.put("filestatus", appFile.getString("filestatus"));
            result.add(map);
        }
        return result;
    }

    /**
     * The interview evaluations of an internal application. The list and its maps are an
     * ArrayList of HashMaps, since callers send them through Java serialization.
     */
    public List<Map<String, Object>> listInterviewDetail(long appFileId) {
        // Evaluations are matched only by the application id, not by employee, and come newest
        // evaluation date first.
        DynamicObject[] evaluations = BusinessDataServiceHelper.load("tsirm_intvevl",
                "id,interviewer,content,evaluatedate,intvresult,evltableid",
                new QFilter[]{new QFilter("appfile", "=", appFileId)}, "evaluatedate desc");
        List<Map<String, Object>> result = new ArrayList<>(evaluations.length);
        for (DynamicObject evaluation : evaluations) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("interviewerName", evaluation.getString("interviewer.name"));
            map.put("content", evaluation.getString("content"));
            map.put("evaluateDate", evaluation.getDate("evaluatedate"));
            map.put("intvResult", evaluation.getString("intvresult"));
            // The row's own id goes under "evlid", while "evltableid" keeps the raw stored value.
            map.put("evlid", evaluation.getPkValue());
            map.put("evltableid", evaluation.get("evltableid"));
            result.add(map);
        }
        return result;
    }

    /**
     * The employee's nominations dated between start and end, oldest first.
     */
    public List<Map<String, Object>> listNominateRecord(long empId, Date start, Date end) {
        DynamicObject[] nominations = BusinessDataServiceHelper.load("cadm_nominate",
                "acompany,aadminorg,aposition,astandardposition,ajob,positiontype,apostype,appointtype,nominateper,"
                        + "nominatedate,appointreason,appointstatus,terminationidea",
                inRange(empId, "nominatedate", start, end), "nominatedate");
        List<Map<String, Object>> result = new ArrayList<>(nominations.length);
        for (DynamicObject nomination : nominations) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("acompany_name", nomination.getString("acompany.name"));
            map.put("aadminorg_name", nomination.getString("aadminorg.name"));
            map.put("aposition_name", nomination.getString("aposition.name"));
            map.put("astandardposition_name", nomination.getString("astandardposition.name"));
            map.put("ajob_name", nomination.getString("ajob.name"));
            map.put("positiontype", nomination.getString("positiontype"));
            map.put("apostype_name", nomination.getString("apostype.name"));
            // These two keys carry the referenced ids, while the other references above are read
            // through to their names.
            map.put("appointtype_id", nomination.get("appointtype_id"));
            map.put("nominateper_id", nomination.get("nominateper_id"));
            map.put("nominatedate", nomination.getDate("nominatedate"));
            map.put("appointreason", nomination.getString("appointreason"));
            map.put("appointstatus", nomination.getString("appointstatus"));
            map.put("terminationidea", nomination.getString("terminationidea"));
            result.add(map);
        }
        return result;
    }

    /**
     * The employee's tenures that started between start and end, newest first.
     */
    public List<Map<String, Object>> listTenureRecord(long empId, Date start, Date end) {
        DynamicObject[] tenures = BusinessDataServiceHelper.load("cadm_tenure",
                "id,company,adminorg,position,standardpost,job,apostype,apositiontype,realstartdate,realenddate,tenurestatus",
                inRange(empId, "realstartdate", start, end), "realstartdate desc");
        List<Map<String, Object>> result = new ArrayList<>(tenures.length);
        for (DynamicObject tenure : tenures) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("id", tenure.getPkValue());
            map.put("company_name", tenure.getString("company.name"));
            map.put("adminorg_name", tenure.getString("adminorg.name"));
            map.put("position_name", tenure.getString("position.name"));
            map.put("standardpost_name", tenure.getString("standardpost.name"));
            map.put("job_name", tenure.getString("job.name"));
            map.put("apostype_name", tenure.getString("apostype.name"));
            map.put("apositiontype", tenure.getString("apositiontype"));
            map.put("realstartdate", tenure.getDate("realstartdate"));
            map.put("realenddate", tenure.getDate("realenddate"));
            map.put("tenurestatus", tenure.getString("tenurestatus"));
            result.add(map);
        }
        return result;
    }

    /**
     * For each {applyjob, applygrade, enabledate} the employee's level promotion applications
     * with that job, grade and enable date. Job and grade ids come back as text, since callers
     * compare them with text.
     */
    public List<Map<String, Object>> queryApplyInfoByEmployeeId(long empId, List<Map<String, Object>> params) {
        // Rows are appended in parameter order. An empty `params` gives an empty list with no
        // load, and a parameter map given twice adds its rows twice.
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> param : params) {
            DynamicObject[] applies = BusinessDataServiceHelper.load("tjga_cerapply", "id,applyjob,applygrade,enabledate,applytype,plan",
                    new QFilter[]{new QFilter("employee", "=", empId), new QFilter("applyjob", "=", param.get("applyjob")),
                            new QFilter("applygrade", "=", param.get("applygrade")),
                            new QFilter("enabledate", "=", param.get("enabledate"))});
            for (DynamicObject apply : applies) {
                Map<String, Object> map = new HashMap<>(8);
                // `String.valueOf` turns the long id into its decimal text, for example 42 becomes
                // "42".
                map.put("jobId", String.valueOf(apply.getLong("applyjob")));
                map.put("jobGradeId", String.valueOf(apply.getLong("applygrade")));
                map.put("enableDate", apply.getDate("enabledate"));
                map.put("applyTypeName", apply.getString("applytype.name"));
                map.put("planName", apply.getString("plan.name"));
                map.put("jobName", apply.getString("applyjob.name"));
                map.put("applyBillId", apply.getLong("id"));
                result.add(map);
            }
        }
        return result;
    }

    /**
     * The employee's rows whose date field lies between start and end.
     */
    private static QFilter[] inRange(long empId, String dateField, Date start, Date end) {
        // Each filter is applied together with the employee match, so a row must fall on or
        // between both bounds.
        return new QFilter[]{new QFilter("employee", "=", empId), new QFilter(dateField, ">=", start),
                new QFilter(dateField, "<=", end)};
    }
}
