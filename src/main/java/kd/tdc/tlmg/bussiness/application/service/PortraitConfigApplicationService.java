/*
 * Finds portrait configs whose applicable-object conditions duplicate a given config's.
 * `validateRepeatRuleConditionConfig` loads every other config and compares condition sets. Each
 * set is produced by `conditionSet`, which parses the JSON tag into param, operator and value
 * triples. Because the triples sit in a set, the comparison ignores both the order and any repeats
 * of conditions.
 */
package kd.tdc.tlmg.bussiness.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Portrait configs (tlmg_portraitconfig).
 */
public class PortraitConfigApplicationService {

    /**
     * The other portrait configs whose applicable-object condition has the same set of
     * conditions as this config's, order aside. No condition counts as the empty set.
     */
    public List<DynamicObject> validateRepeatRuleConditionConfig(DynamicObject config) {
        // Example: conditions a=1, b=2 give the same set as b=2, a=1, and a tag listing a=1 twice
        // equals one listing it once.
        Set<List<String>> conditions = conditionSet(config.getString("ruleconditions_tag"));
        // Only the config's own id is excluded, so every other stored config is compared.
        DynamicObject[] others = BusinessDataServiceHelper.load("tlmg_portraitconfig", "number,name,ruleconditions_tag",
                new QFilter[]{new QFilter("id", "!=", config.getLong("id"))});
        List<DynamicObject> repeated = new ArrayList<>();
        for (DynamicObject other : others) {
            // Two configs that both have no conditions compare equal, so each counts as a repeat
            // of the other.
            if (conditions.equals(conditionSet(other.getString("ruleconditions_tag")))) {
                repeated.add(other);
            }
        }
        return repeated;
    }

    /**
     * Each condition of the JSON as its param, operator and value.
     */
    private Set<List<String>> conditionSet(String ruleConditions) {
        Set<List<String>> conditions = new HashSet<>();
        // A null or empty tag and a tag without a "conditions" array both give the empty set.
        if (ruleConditions == null || ruleConditions.isEmpty()) {
            return conditions;
        }
        JSONArray conditionArray = JSON.parseObject(ruleConditions).getJSONArray("conditions");
        if (conditionArray == null) {
            return conditions;
        }
        for (int i = 0; i < conditionArray.size(); i++) {
            JSONObject condition = conditionArray.getJSONObject(i);
            // A missing key becomes a null element, which `Arrays.asList` accepts, so such
            // conditions still compare by their other parts.
            conditions.add(Arrays.asList(condition.getString("param"), condition.getString("operator"),
                    condition.getString("value")));
        }
        return conditions;
    }
}
