package kd.tdc.tlmg.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The coop rules of talent files: their policy numbers and the coop activity configs of an org
 * event (tlmg_coopconfig).
 */
public class TalentFileCoopRuleApplicationService {

    /**
     * The policy number of a create org and an org event; the same pair always gives the same
     * number.
     */
    public String getPolicyNumber(long createOrgId, String subEventNumber) {
        return "TLMG-" + createOrgId + "-" + subEventNumber;
    }

    /**
     * The coop activity configs of the org event in execute order.
     */
    public DynamicObject[] queryTalentFileCoopConfigByEventId(long eventId) {
        return BusinessDataServiceHelper.load("tlmg_coopconfig", "coopactivity,executeseq,ismust,precondition",
                new QFilter[]{new QFilter("event", "=", eventId)}, "executeseq");
    }
}
