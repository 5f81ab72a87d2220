/*
 * Edit plugin for a parameter form whose enableautoservice checkbox governs a set of employee
 * filter fields. Changes to joblevelscm or jobgradescm are handed to the talent-management
 * service, as are F7 selections on the four low/high job level and grade controls registered in
 * registerListener. Unticking enableautoservice while any filter field holds a value opens a
 * confirmation. Its callback either clears all filter fields or ticks the box again.
 * getPropertyValueMap decides whether any filter field counts as filled.
 */
package kd.tdc.tlmg.formplugin.web.system;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService;

public class AppParamsPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    private static final TalentManageApplicationService talentManageApplicationService = ServiceFactory.getService(TalentManageApplicationService.class);
    private static final String TURN_OFF_SWITCH = "turnOffSwitch";
    private static final String ENABLE_AUTO_SERVICE = "enableautoservice";
    /**
     * These fields are checked for values before the warning and cleared when auto entry is
     * switched off; their order matters only for the map built in getPropertyValueMap.
     */
    private static final String[] FILTER_FIELDS = {"laborreltype",
            "laborrelstatus",
            "adminorg",
            "position",
            "job",
            "jobseq",
            "jobfamily",
            "jobclass",
            "joblevelscm",
            "lowjoblevel",
            "highjoblevel",
            "jobgradescm",
            "lowjobgrade",
            "highjobgrade"
    };

    @Override
    public void registerListener(EventObject e) {
        // Only these four controls route their F7 selection through beforeF7Select.
        BasedataEdit lowJob = this.getControl("lowjoblevel");
        lowJob.addBeforeF7SelectListener(this);

        BasedataEdit highJob = this.getControl("highjoblevel");
        highJob.addBeforeF7SelectListener(this);

        BasedataEdit LowJobGrade = this.getControl("lowjobgrade");
        LowJobGrade.addBeforeF7SelectListener(this);

        BasedataEdit highJobGrade = this.getControl("highjobgrade");
        highJobGrade.addBeforeF7SelectListener(this);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // 条件过滤逻辑
        String propertyName = args.getProperty().getName();
        if ( "joblevelscm".equals(propertyName) ) {
            talentManageApplicationService.setLevelValue(this.getModel());
        }
        if ( "jobgradescm".equals(propertyName) ) {
            talentManageApplicationService.setGradeValue(this.getModel());
        }
        // 自动录入开关，当出现关闭/取消勾选状态时
        if ( ENABLE_AUTO_SERVICE.equals(propertyName) ) {
            // The model already holds the new value here, so this reads the state the user just
            // chose.
            Boolean isEnable = (Boolean) this.getModel().getValue(ENABLE_AUTO_SERVICE);
            if ( !isEnable ) {
                //判断过滤参数是否录入，如已录入则提示
                LinkedHashMap<IDataEntityProperty, Object> propertyValueMap = getPropertyValueMap();
                // With no filter value set there is nothing to lose, so the box stays unticked
                // without a prompt.
                if (CollectionUtils.isEmpty(propertyValueMap)) {
                    return;
                }
                // The callback ID TURN_OFF_SWITCH ties the user's answer back to confirmCallBack.
                this.getView().showConfirm(ResManager.loadKDString("去掉勾选，将会清空所有已选字段值，请谨慎操作。", "AppParamsPlugin_1", "tdc-tlmg-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(TURN_OFF_SWITCH, this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // 去除开关部分逻辑
        String callBackId = evt.getCallBackId();
        if ( TURN_OFF_SWITCH.equals(callBackId) ) {
            MessageBoxResult result = evt.getResult();
            // Yes sets each of the 14 filter fields to null. Cancel re-ticks enableautoservice,
            // which passes back through propertyChanged with a true value and so prompts no
            // further. Any other result changes nothing.
            if ( MessageBoxResult.Yes.equals(result) ) {
                Arrays.stream(FILTER_FIELDS).forEach(field -> this.getModel().setValue(field, null));
            } else if ( MessageBoxResult.Cancel.equals(result) ) {
                this.getModel().setValue(ENABLE_AUTO_SERVICE, true);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Passes the event, the model and the field name to the service, which handles the
        // selection for that field.
        if ( talentManageApplicationService.checkJobGradeAndLevel(beforeF7SelectEvent, this.getModel(), name) ) {
            return;
        }
    }

    /**
     * Collects the filter fields that hold a real value, in FILTER_FIELDS order. A null value is
     * skipped for every field. A multi-select base-data field also counts as empty when its
     * collection is empty, and a combo field when its string is blank, e.g. " ". Any other
     * non-null value is kept. propertyChanged only checks whether the map is empty.
     */
    private LinkedHashMap<IDataEntityProperty, Object> getPropertyValueMap() {
        LinkedHashMap<IDataEntityProperty, Object> propertyValueMap = Maps.newLinkedHashMap();
        for (String field : FILTER_FIELDS) {
            Object value = this.getModel().getValue(field);
            if ( value == null ) {
                continue;
            }
            DynamicObjectCollection collection;
            IDataEntityProperty property = this.getModel().getProperty(field);
            if ( property instanceof MulBasedataProp ) {
                collection = (DynamicObjectCollection) value;
                if ( CollectionUtils.isEmpty(collection) ) {
                    continue;
                }
            } else if ( property instanceof ComboProp ) {
                if ( StringUtils.isBlank((String) value) ) {
                    continue;
                }
            }
            propertyValueMap.put(property, value);
        }
        return propertyValueMap;
    }

}
