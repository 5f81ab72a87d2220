package kd.tdc.tlmg.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The anchors of the talent file detail page (tlmg_talentfileanchor).
 */
public class TalentFileAnchorApplicationService {

    /**
     * Every anchor row (anchor control key, target and caption) in seq order.
     */
    public DynamicObject[] query() {
        return BusinessDataServiceHelper.load("tlmg_talentfileanchor", "anchornumber,number,name,seq", null, "seq");
    }
}
