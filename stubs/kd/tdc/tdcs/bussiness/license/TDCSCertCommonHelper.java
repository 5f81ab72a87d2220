// Stands in for the sibling application: its licence check, which always refuses.
package kd.tdc.tdcs.bussiness.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * No licence can be had here, so every check answers FORBIDDEN, whatever it is given: no key,
 * setting or date lets a call pass.
 */
public class TDCSCertCommonHelper {

    private static String forbiddenMessage() {
        return ResManager.loadKDString("许可占用数量已超出购买数量上限，系统功能限制使用，请联系系统管理员补充许可购买数量。",
                "TDCSCertCommonHelper_0", "tdc-tdcs-business");
    }

    /**
     * The licence state of an application's entity: FORBIDDEN, with no licence bought or used.
     */
    public static Map<String, Object> verifyCert(String appNumber, String entityNumber) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("infoType", "FORBIDDEN");
        result.put("certDetailMessage", forbiddenMessage());
        result.put("totalCount", "0");
        result.put("usedCount", "0");
        return result;
    }

    /**
     * Every person given is excepted.
     */
    public static Map<String, Object> verifyCertByPersonId(String appNumber, String entityNumber, List<Long> personIds) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("STATE", "FAIL");
        result.put("EXCEPTID", new ArrayList<>(personIds));
        result.put("MSG", forbiddenMessage());
        return result;
    }

    /**
     * The use of a licence is refused.
     */
    public static Map<String, Object> updateUsedCertCount(String appNumber, String entityNumber, List<Long> pids) {
        Map<String, Object> data = new HashMap<>(4);
        data.put("infoType", "FORBIDDEN");
        Map<String, Object> result = new HashMap<>(4);
        result.put("STATE", "FALSE");
        result.put("DATA", data);
        return result;
    }

    /**
     * Each person's pid as its HR record (hrpi_person.pid) holds it; persons without one are left out.
     */
    public static Map<Long, Long> convertPidByIds(List<Long> personIds) {
        Map<Long, Long> pids = new HashMap<>(personIds.size());
        for (DynamicObject person : BusinessDataServiceHelper.load("hrpi_person", "id,pid",
                new QFilter[]{new QFilter("id", "in", personIds)})) {
            if (person.getLong("pid") != 0L) {
                pids.put(person.getLong("id"), person.getLong("pid"));
            }
        }
        return pids;
    }
}
