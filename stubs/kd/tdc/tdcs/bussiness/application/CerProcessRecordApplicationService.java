// Stands in for the sibling application: its qualification certification results.
package kd.tdc.tdcs.bussiness.application;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads tdcs_cerresult from the store.
 */
public class CerProcessRecordApplicationService {

    /**
     * The employee's certification results submitted between start and end, newest first; the
     * standard and level are given by name.
     */
    public List<Map<String, Object>> queryCerApplyResultByEmpIdAndDate(long empId, Date start, Date end) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (DynamicObject cerResult : BusinessDataServiceHelper.load("tdcs_cerresult",
                "employee,cerstand,cerlevel,submittime,enabledate,disenabledate,effectdate,expiredate,cerresult,appealresult,endresult",
                new QFilter[]{new QFilter("employee", "=", empId), new QFilter("submittime", ">=", start),
                        new QFilter("submittime", "<=", end)}, "submittime desc")) {
            Map<String, Object> result = new HashMap<>(16);
            result.put("cerstandtxt", cerResult.getString("cerstand.name"));
            result.put("cerleveltxt", cerResult.getString("cerlevel.name"));
            result.put("submittime", cerResult.getDate("submittime"));
            result.put("enabledate", cerResult.getDate("enabledate"));
            result.put("disenabledate", cerResult.getDate("disenabledate"));
            result.put("effectDate", cerResult.getDate("effectdate"));
            result.put("expireDate", cerResult.getDate("expiredate"));
            result.put("cerresult", cerResult.getString("cerresult"));
            result.put("appealresult", cerResult.getString("appealresult"));
            result.put("endresult", cerResult.getString("endresult"));
            results.add(result);
        }
        return results;
    }
}
