// Stands in for the host platform: the rule engine's check of a condition JSON.
package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.hr.hbp.common.util.HRObjectUtils;

public class RuleValidateUtil {

    private static final String PROJECT = "hr-hbp-ruleengine";

    /**
     * Passes a JSON {"conditions":[{"param","operator","value"}...]} with at least one condition
     * whose every condition names a parameter, an operator and a value. A failure lists what is
     * missing.
     */
    public static RuleValidateInfo validCondition(String json) {
        List<String> msgList = new ArrayList<>();
        JSONArray conditions = HRObjectUtils.isEmpty(json) ? null : JSONObject.parseObject(json).getJSONArray("conditions");
        if (HRObjectUtils.isEmpty(conditions)) {
            msgList.add(ResManager.loadKDString("请至少添加一个条件。", "RuleValidateUtil_0", PROJECT));
            return new RuleValidateInfo(false, msgList);
        }
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            int n = i + 1;
            if (HRObjectUtils.isEmpty(condition.get("param"))) {
                msgList.add(ResManager.loadKDString("第{0}个条件未选择参数。", "RuleValidateUtil_1", PROJECT, n));
            }
            if (HRObjectUtils.isEmpty(condition.get("operator"))) {
                msgList.add(ResManager.loadKDString("第{0}个条件未选择运算符。", "RuleValidateUtil_2", PROJECT, n));
            }
            if (HRObjectUtils.isEmpty(condition.get("value"))) {
                msgList.add(ResManager.loadKDString("第{0}个条件未填写值。", "RuleValidateUtil_3", PROJECT, n));
            }
        }
        return new RuleValidateInfo(msgList.isEmpty(), msgList);
    }
}
