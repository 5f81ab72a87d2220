/*
 * Drives a popup that edits one talent file's talent-management org, administrative org and
 * employee group. beforeBindData loads the file named by the "talentFileId" custom parameter,
 * fills the three fields and puts the position-relation, employee and file ids into the page cache
 * for later events. Each time the org changes, checkEmpPosRelOrgAndTalentOrg shows a tip if the
 * org derived from the employee's post differs from the chosen one. Before "update" runs, the save
 * is cancelled when another file of the same employee already sits in the chosen org. After it
 * succeeds, a permission operation on the parent and a fresh read of the file decide whether
 * anything is written, and then the popup closes with an op log.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;

/**
 * @description: 人才档案-修改弹窗
 */
public class TalentFileUpdatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Static, so every instance of this plugin shares one service reference.
     */
    private final static TalentFileApplicationService talentFileApplicationService = ServiceFactory.getService(TalentFileApplicationService.class);

    private final ExternalService externalService = kd.tdc.tdcs.bussiness.ServiceFactory.getService(ExternalService.class);

    private final ExternalApplicationService externalApplicationService = ServiceFactory.getService(ExternalApplicationService.class);

    private static final Log logger = LogFactory.getLog(TalentFileDetailPlugin.class);


    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String propertyName = evt.getProperty().getName();
        // 人才管理组织变更的时候,  检查  人才管理组织和 人事业务伙伴信息是否一致
        if (propertyName.equals("org")) {
            // Depends on beforeBindData having cached "empposrel". Long.parseLong throws if that
            // entry is absent.
            long empPosRelId = Long.parseLong(getView().getPageCache().get("empposrel"));
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue("org");
            // A cleared org gives nothing to compare, so the check is skipped.
            if (dynamicObject != null) {
                checkEmpPosRelOrgAndTalentOrg(empPosRelId, dynamicObject.getLong("id"));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The opener must pass the file id as a Long under this key. The same key is read again in
        // afterDoOperation.
        Long talentFileId = formShowParameter.getCustomParam("talentFileId");
        // 查询选中的档案
        DynamicObject talentFileDO = talentFileApplicationService.queryOriginalOneById("org,affiliateadminorg,empgroup,empposrel,employee", talentFileId);

        // In this original-data query, the reference fields are read straight as their raw ids.
        long adminOrgId = talentFileDO.getLong("affiliateadminorg");
        long empPosRelId = talentFileDO.getLong("empposrel");
        long orgId = talentFileDO.getLong("org");
        long employeeId = talentFileDO.getLong("employee");
        long empGroupId = talentFileDO.getLong("empgroup");
        // propertyChanged of "org" reads this entry back, so it is cached before the org is set.
        getView().getPageCache().put("empposrel", empPosRelId + "");
        // Setting the org can raise propertyChanged. The explicit call further down makes sure the
        // check also runs with the stored org.
        getView().getModel().setValue("org", orgId);
        // 行政组织
        getView().getModel().setValue("adminorg", adminOrgId);
        getView().getModel().setValue("empgroup", empGroupId);
        // The popup opens in edit mode so the user can change the fields right away.
        getView().setStatus(OperationStatus.EDIT);
        // The employee and file ids are cached as strings. beforeDoOperation parses them back
        // before its duplicate check.
        getView().getPageCache().put("employee", employeeId + "");
        getView().getPageCache().put("talentfile", talentFileId + "");
        checkEmpPosRelOrgAndTalentOrg(empPosRelId, orgId);
        // Marks the model unchanged, so the values loaded above do not count as user edits.
        getModel().setDataChanged(false);
    }

    /**
     * 判断人才管理组织和 根据员工任职部门反查到的人事业务伙伴所属的人才管理组织是否一致
     * 如果不一致,  进行提示
     */
    private void checkEmpPosRelOrgAndTalentOrg(long empPosRelId, long orgId) {
        // 先确保提示信息隐藏
        getView().setVisible(false, new String[]{"tipsflex"});
        // The result is keyed by position-relation id. With no entry for this id, the method
        // returns and the tip stays hidden from the step above.
        Map<Long, DynamicObject> empPosRelMap = externalService.getEmpPosOrgRel("adminorg", Collections.singletonList(empPosRelId));
        if (empPosRelMap == null || empPosRelMap.get(empPosRelId) == null) {
            return;
        }
        long adminOrgId = empPosRelMap.get(empPosRelId).getLong("adminorg_id");
        // Each map in the list pairs an "adminOrgId" with the "hrBuId" that serves it.
        List<Map<String, Long>> hrBuByBusinessTypeList = externalApplicationService.getHrBuByBusinessType(Collections.singletonList(adminOrgId));
        if (CollectionUtils.isEmpty(hrBuByBusinessTypeList)) {
            logger.info("externalApplicationService.getHrBuByBusinessType result is null ,adminorgId:{}:", adminOrgId);
            return;
        }
        // The lambda cannot assign a local long, so an AtomicLong holds the result. If several
        // entries match, the last one wins, and 0 means no match.
        AtomicLong buId = new AtomicLong(0L);
        hrBuByBusinessTypeList.forEach(result -> {
            if (result.get("adminOrgId") == adminOrgId) {
                buId.set(result.get("hrBuId"));
            }
        });
        // Example: the post's admin org is 500, the list maps 500 to hrBuId 20, and the chosen org
        // is 30. The tip then shows org 20's name. With org 20 chosen, or with no match, the tip
        // stays hidden.
        if (buId.get() != 0L && buId.get() != orgId) {
            String buName = getBuName(buId.get());
            // 展示提示
            getView().setVisible(true, new String[]{"tipsflex"});
            // {0} is filled with buName, which is empty when getBuName finds no org.
            String tips = ResManager.loadKDString("通过员工任职部门查询到的人才管理组织为【{0}】，与当前已选的人才管理组织不一致，如有误请及时修改。",
                    "TalentFileUpdatePlugin_6", "tdc-tlmg-formplugin", new Object[]{buName});
            Label labelAp = getView().getControl("labelap");
            labelAp.setText(tips);
        }
    }

    /**
     * Looks up the org's display name in bos_org through the cache and returns "" when no row has
     * that id.
     */
    private String getBuName(long buId) {
        QFilter idFilter = new QFilter("id", "=", buId);
        QFilter[] filters = {idFilter};
        DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,name", filters);
        if (orgObj == null) {
            return "";
        }
        return orgObj.getString("name");
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // This plugin is also registered for clicks on the OK button.
        Button updateBtn = getView().getControl("btnok");
        updateBtn.addClickListener(this);

        BasedataEdit group = this.getControl("empgroup");
        group.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Both reference fields use this plugin for F7, so the field name decides which filters
        // apply.
        String name = beforeF7SelectEvent.getProperty().getName();
        if (name.equals("empgroup")) {
            // Limits the group picker to groups whose business field has this fixed id.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("bussinessfield.id", "=", 106010L));
        }
        if (name.equals("org")) {
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            // Passes a fixed org view scheme number to the org picker.
            formShowParameter.setCustomParam("orgViewSchemeNumber", "34");

            long currUserId = RequestContext.get().getCurrUserId();
            // Fetches the orgs where the current user holds the permission given by these fixed
            // app, entity and permission ids on tlmg_talentfile.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(currUserId, "11", "250E313JJAPH",
                    "tlmg_talentfile", "47150e89000000ac");
            logger.info("PermissionServiceHelper.getAllPermOrgs result:{}", result);
            // Users with all-org permission get no filter. Anyone else only sees the orgs they are
            // permitted.
            if (!result.hasAllOrgPerm()) {

                QFilter permFilter = new QFilter("id", "in", result.getHasPermOrgs());
                logger.info("PermissionServiceHelper.getAllPermOrgs getHasPermOrgs:{}", result.getHasPermOrgs());
                beforeF7SelectEvent.addCustomQFilter(permFilter);

            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (!"update".equals(operateKey)) {
            return;
        }
        // org_id is the raw id behind the org field. It is cast straight to long.
        long orgId = (long) getModel().getValue("org_id");
        long talentFileId = 0L;
        long employeeId = 0L;
        // If either cached id fails to parse, both keep their defaults of 0 and the check still
        // runs with those values.
        try {
            talentFileId = Long.parseLong(this.getPageCache().get("talentfile"));
            employeeId = Long.parseLong(this.getPageCache().get("employee"));
        } catch (Exception e) {
            logger.error("this.getPageCache().get failed",e);
        }

        boolean isPass = checkTalentOrgAndExistTalentOrg(employeeId, talentFileId, orgId);
        if (!isPass) {
            args.setCancel(true);
        }
    }

    /**
     * 修改人才档案的时候需要  判定一下  选择的  人才管理组织下是否已经 有一份档案,  有的话 不让修改
     */
    private boolean checkTalentOrgAndExistTalentOrg(long employeeId, long talentFileId, long orgId) {
        DynamicObject[] dynamicObjects = talentFileApplicationService.queryTalentFileByEmployeeIds(Collections.singletonList(employeeId));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return true;
        }
        // Drops the file being edited, so keeping its own org never counts as a clash.
        List<DynamicObject> collect = Arrays.stream(dynamicObjects).filter(dynamicObject -> dynamicObject.getLong("id") != talentFileId).collect(Collectors.toList());
        if (collect.isEmpty()) {
            return true;
        }

        List<DynamicObject> sameOrgCollect = collect.stream().filter(dy -> dy.getLong("org_id") == orgId).collect(Collectors.toList());
        //如果为空检查通过
        if (sameOrgCollect.isEmpty()) {
            return true;
        } else {
            String errorTips = ResManager.loadKDString("修改失败，该人才管理组织下已存在一份生效中的人才档案。", "TalentFileUpdatePlugin_7", "tdc-tlmg-formplugin");
            getView().showErrorNotification(errorTips);
            return false;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (!"update".equals(operateKey)) {
            return;
        }

        // On failure, all error and validation messages are joined with commas and shown on the
        // parent, and the popup stays open.
        if (!args.getOperationResult().isSuccess()) {
            List<IOperateInfo> list = args.getOperationResult().getAllErrorOrValidateInfo();
            getView().getParentView().showErrorNotification(list.stream().map(IOperateInfo::getMessage).collect(Collectors.joining(",")));
            return;
        }

        String opName = ResManager.loadKDString("修改", "TalentFileUpdatePlugin_0", "tdc-tlmg-formplugin");
        // 档案修改时还要进行判断员工对此人事业务伙伴是否具备操作权限
        OperationResult operationResult = getView().getParentView().invokeOperation("donothing_changebusirelper");
        if (!operationResult.isSuccess()) {
            logger.error("无操作权限");
            getView().sendFormAction(getView().getParentView());
            getView().close();
            LogServiceHelper.addLog(getView(), opName, operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                    .collect(Collectors.joining()));
            return;
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        long talentFileId = formShowParameter.getCustomParam("talentFileId");
        // Reads the file again so the decision uses its current stored state, not the values
        // loaded when the popup opened.
        DynamicObject[] dynamicObjects = talentFileApplicationService.queryFilter(talentFileId);
        // 校验档案状态是否被更改
        if (dynamicObjects.length != 1 || ObjectUtils.isEmpty(dynamicObjects[0].getString("datastatus"))) {
            String message = ResManager.loadKDString("操作失败。该人才档案状态已发生变更，请重新打开页面。","TalentFileUpdatePlugin_2","tdc-tlmg-formplugin");
            getView().getParentView().showErrorNotification(message);
            getView().sendFormAction(getView().getParentView());
            logger.error("档案已失效，请退出重试");
            getView().close();
            BosLogService.recordLocalStringOpLogWithOp(
                    this.getView(),
                    operate,
                    new MultiLangEnumBridge("操作失败。该人才档案状态已发生变更，请重新打开页面。","TalentFileUpdatePlugin_3","tdc-tlmg-formplugin")
            );
            return;
        }

        DynamicObject dataEntity = dynamicObjects[0];
        // When the admin org, org and group all equal the stored values, nothing is written. The
        // popup just closes and a success entry is logged.
        if (HRObjectUtils.equals(this.getModel().getDataEntity().getLong("adminorg.id"), dataEntity.getLong("affiliateadminorg_id"))
                && HRObjectUtils.equals(this.getModel().getDataEntity().getLong("org.id"), dataEntity.getLong("org.id"))
                && HRObjectUtils.equals(this.getModel().getDataEntity().getLong("empgroup.id"), dataEntity.getLong("empgroup_id"))) {
            this.getView().close();
            BosLogService.recordLocalStringOpLogWithOp(
                    this.getView(),
                    operate,
                    new MultiLangEnumBridge("修改成功","TalentFileUpdatePlugin_4","tdc-tlmg-formplugin")
            );
        } else {
            // 修改关联管理组织为新选择的管理组织
            talentFileApplicationService.update(talentFileId, this.getModel().getDataEntity().getLong("org.id"),
                    this.getModel().getDataEntity().getLong("adminorg.id"), this.getModel().getDataEntity().getLong("empgroup.id"));
            // After the write above, the parent shows success and is redrawn by updateView and
            // sendFormAction before the popup closes and the op log is recorded.
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("修改成功。", "TalentFileUpdatePlugin_5", "tdc-tlmg-formplugin"));
            getView().getParentView().updateView();
            getView().sendFormAction(getView().getParentView());
            getView().close();
            BosLogService.recordLocalStringOpLogWithOp(
                    this.getView(),
                    operate,
                    new MultiLangEnumBridge("修改成功","TalentFileUpdatePlugin_4","tdc-tlmg-formplugin")
            );
        }
    }
}
