// Stands in for the sibling application: its committee posts.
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
 * Reads tdcs_commuser from the store.
 */
public class CommUserApplicationService {

    /**
     * The employee's committee posts in effect at some time between start and end; a post without
     * an expiry date lasts on. The committee and role are given by name.
     */
    public List<Map<String, Object>> queryCommUserWorkExpByEmployeeIdAndEffectDate(long empId, Date start, Date end) {
        List<Map<String, Object>> posts = new ArrayList<>();
        for (DynamicObject commUser : BusinessDataServiceHelper.load("tdcs_commuser",
                "employee,commorg,role,effectdate,expiredate,userstatus",
                new QFilter[]{new QFilter("employee", "=", empId), new QFilter("effectdate", "<=", end),
                        new QFilter("expiredate", ">=", start).or("expiredate", "=", null)})) {
            Map<String, Object> post = new HashMap<>(8);
            post.put("commOrgName", commUser.getString("commorg.name"));
            post.put("roleName", commUser.getString("role.name"));
            post.put("effectDate", commUser.getDate("effectdate"));
            post.put("expireDate", commUser.getDate("expiredate"));
            post.put("userstatus", commUser.getString("userstatus"));
            posts.add(post);
        }
        return posts;
    }
}
