/*
 * Drives a dialog form for revoking talent files of one employee chosen in the employeef7 picker.
 * Before the picker opens, the employee list is narrowed to administrative organisations granted
 * by a permission item. After a pick, the form clears its entry grid and refills it with that
 * employee's revocable files, or rejects the pick. Before the talentrevoke operation, the same
 * file checks run again with permission and license checks, and any failure cancels the operation.
 * After a successful operation, the files are updated through the service, the parent view is
 * refreshed and the dialog closes.
 */
package kd.tdc.tlmg.formplugin.web.roster;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;
import kd.tdc.tlmg.bussiness.domain.file.enums.InsertTalentFileErrorEnum;
import kd.tdc.tlmg.formplugin.web.formservice.TalentManageService;

/**
 * Listens to both F7 events of the employeef7 field and reads the picked employee back from the
 * form model in every later step.
 */
public class TalentManageRevokePlugin extends HRDynamicFormBasePlugin implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Shared static service instance; it answers whether an enabled file exists, queries revocable
     * files and performs the final revoke update.
     */
    private static final TalentFileApplicationService talentFileApplicationService = ServiceFactory.getService(TalentFileApplicationService.class);

    /**
     * Supplies the administrative organisations allowed by a permission item, which limit the
     * employee picker.
     */
    private static final ExternalApplicationService EXTERNAL_APPLICATION_SERVICE = ServiceFactory.getService(ExternalApplicationService.class);

    private static final String EMPLOYEEF7 = "employeef7";

    private static final String REVOKE_OPERATE_KEY = "talentrevoke";

    private static final String TALENTFILE = "talentfile";

    /**
     * Property path that reads the picked employee's id from the form's data entity; it yields 0
     * when nothing is picked.
     */
    private static final String EMPLOYEEF7_ID = "employeef7.id";

    private static final Log LOG = LogFactory.getLog(TalentManageRevokePlugin.class);


    @Override
    public void registerListener(EventObject e){
        // 自定义F7的监听器
        BasedataEdit employee = this.getControl(EMPLOYEEF7);
        // Both listeners must be registered here, or the picker would neither be filtered nor fill
        // the grid.
        employee.addAfterF7SelectListener(this);
        employee.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The event fires for any F7 field on the form, so only the employee field is filtered.
        String name = beforeF7SelectEvent.getProperty().getName();
        if (EMPLOYEEF7.equals(name)) {
            // A null result means no restriction applies; a non-null set, even an empty one, is
            // turned into an "in" filter.
            Set<Long> adminOrgSet = EXTERNAL_APPLICATION_SERVICE.getAdminOrgSetByPermItem("tlmg", "tlmg_talentfile",
                    "47150e89000000ac", "affiliateadminorg");
            LOG.info("====================撤销HR人员行政组织:{}===================", SerializationUtils.toJsonString(adminOrgSet));
            //按权限取行政组织，为null时不限制。
            if (adminOrgSet != null) {
                // Filters employees through their position-organisation relation, so only
                // employees whose administrative organisation is in the permitted set can be
                // chosen.
                QFilter addemployeef7QFilter = new QFilter("hrpi_empposorgrel.adminorg", "in", adminOrgSet);
                beforeF7SelectEvent.addCustomQFilter(addemployeef7QFilter);
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        final Control source = (Control) evt.getSource();
        final String key = source.getKey();
        if (EMPLOYEEF7.equals(key)){
            // Rows from any earlier pick are removed first, so a rejected or cleared pick leaves
            // the grid empty.
            getModel().deleteEntryData("entryentity");
            long employeeId = getModel().getDataEntity().getLong(EMPLOYEEF7_ID);
            // A value of 0 means the field was cleared, so there is nothing to load.
            if (employeeId == 0) {
                return;
            }
            // 判断是否还有有效数据
            if (talentFileApplicationService.isExistEnableFile(employeeId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("操作失败。仅可撤销档案状态为“已失效”的数据。", "TalentManageRevokePlugin_0", "tdc-tlmg-formplugin"));
                // Clearing the field prevents the revoke operation from starting with an employee
                // that was just rejected.
                this.getModel().setValue(EMPLOYEEF7, null);
                return;
            }
            DynamicObject[] fileDys = getRevokeFileObjs(employeeId);
            if (HRArrayUtils.isEmpty(fileDys)) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "操作失败。该员工无可撤销的人才档案，如有需要，请为该员工手动创建人才档案。", "TalentManageRevokePlugin_1", "tdc-tlmg-formplugin"));
                this.getModel().setValue(EMPLOYEEF7, null);
                return;
            }
            // Reached only when no enabled file exists and at least one revocable file was found.
            updateEntry(fileDys);
        }
    }

    // 根据当前员工内码 获取可撤销的人才档案
    private DynamicObject[] getRevokeFileObjs(long employeeId) {
        // All four filters are passed together: files of this employee with datastatus "2",
        // current version "1" and the canrevokeinvalid flag set to true.
        QFilter qFilterId = new QFilter("employee", "=", employeeId);
        QFilter qFilterStatus = new QFilter("datastatus", "=", "2");
        QFilter isCurrentVersionStatus = new QFilter("iscurrentversion","=","1");
        QFilter qFilterFlag = new QFilter("canrevokeinvalid", "=", Boolean.TRUE);
        QFilter[] qFilters = new QFilter[]{qFilterId, qFilterStatus, isCurrentVersionStatus, qFilterFlag};
        // Only the listed fields are loaded; the grid uses just the id.
        return talentFileApplicationService.onlyQueryFieldsByFilter("id,datastatus,modifier,modifytime,employee,canrevokeinvalid", qFilters);
    }

    /**
     * Adds one grid row per file with its id in the talentfile column; for example, two files with
     * ids 101 and 102 produce two rows.
     */
    private void updateEntry(DynamicObject[] fileDys) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created in bulk between beginInit and endInit, and updateView then redraws the
        // grid so the new rows appear.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("talentfile");
        Arrays.stream(fileDys).forEach(dy -> setter.addRow(new Object[]{dy.getLong("id")}));
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every operation passes through here, but only talentrevoke is checked; any other key
        // returns at once.
        talentSingleRevoke(args);
    }


    private void talentSingleRevoke(BeforeDoOperationEventArgs args){
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (!REVOKE_OPERATE_KEY.equals(operateKey)) {
            return;
        }

        ThreeTuple<Boolean, String, String> result = checkTalenRevokeFile(formOperate);
        // item2 selects the style: "ERROR" shows an error notification, while any other value,
        // such as "TIP", shows a tip.
        if (!result.item1) {
            if ("ERROR".equals(result.item2)) {
                this.getView().showErrorNotification(result.item3);
            } else {
                this.getView().showTipNotification(result.item3);
            }
            // Cancelling stops the operation, so afterDoOperation gets no successful talentrevoke
            // result.
            args.setCancel(true);
        }
    }


    /**
     * Runs the checks in order and returns at the first failure as (false, style, message);
     * success is (true, "", ""). Most failures also write an operation log entry. Because the
     * license count is updated last, it is reached only when every earlier check passes.
     */
    private ThreeTuple<Boolean, String, String> checkTalenRevokeFile(FormOperate operate) {

        // 是否有撤销权限
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "tlmg", "tlmg_talentfile", "80513207000000ac");
        if (!hasPerm) {
            LOG.error("变更档案无操作权限");
            BosLogService.recordLocalStringOpLogWithOp(this.getView(), operate
                    , new MultiLangEnumBridge("你没有撤销的权限，请联系管理员。", "TalentManageRevokePlugin_4", "tdc-tlmg-formplugin"));
            return new ThreeTuple<>(Boolean.FALSE, "ERROR",
                    ResManager.loadKDString("你没有撤销的权限，请联系管理员。", "TalentManageRevokePlugin_4", "tdc-tlmg-formplugin"));
        }

        // 判断是否还有有效数据
        long employeeId = getModel().getDataEntity().getLong(EMPLOYEEF7_ID);
        // Repeats the checks done when the employee was picked, because file state can change
        // between the pick and the operation.
        if (talentFileApplicationService.isExistEnableFile(employeeId)) {
            BosLogService.recordLocalStringOpLogWithOp(this.getView(), operate
                    , new MultiLangEnumBridge("操作失败。仅可撤销档案状态为“已失效”的数据。", "TalentManageRevokePlugin_0", "tdc-tlmg-formplugin"));
            return new ThreeTuple<>(Boolean.FALSE, "TIP",
                    ResManager.loadKDString("操作失败。仅可撤销档案状态为“已失效”的数据。", "TalentManageRevokePlugin_0", "tdc-tlmg-formplugin"));
        }
        DynamicObject[] fileDys = getRevokeFileObjs(employeeId);
        if (HRArrayUtils.isEmpty(fileDys)) {
            BosLogService.recordLocalStringOpLogWithOp(this.getView(), operate
                    , new MultiLangEnumBridge("操作失败。该员工无可撤销的人才档案，如有需要，请为该员工手动创建人才档案。",
                            "TalentManageRevokePlugin_1", "tdc-tlmg-formplugin"));
            return new ThreeTuple<>(Boolean.FALSE, "ERROR",
                    ResManager.loadKDString("操作失败。该员工无可撤销的人才档案，如有需要，请为该员工手动创建人才档案。",
                            "TalentManageRevokePlugin_1", "tdc-tlmg-formplugin"));
        }

        // 需要个人信息id
        long personId = getModel().getDataEntity().getLong("employeef7.person.id");
        // 0 means the picked employee has no linked person, and the license checks below need a
        // person id.
        if (personId == 0) {
            BosLogService.recordLocalStringOpLogWithOp(this.getView(), operate
                    , new MultiLangEnumBridge("该员工无消费许可所必须的pid。", "TalentManageRevokePlugin_5", "tdc-tlmg-formplugin"));
            return new ThreeTuple<>(Boolean.FALSE, "ERROR", InsertTalentFileErrorEnum.PID_NOTEXIST.getDesc());
        }
        // 校验人员许可
        List<Long> listPersons = Collections.singletonList(personId);
        Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId("250E313JJAPH","tlmg_talentfile", listPersons);
        // A non-empty EXCEPTID list means the license check failed for the person; its MSG text,
        // or an empty string when absent, is logged and returned.
        List<Long> exceptPIdList = (List<Long>) certRstMap.get("EXCEPTID");
        if(!CollectionUtils.isEmpty(exceptPIdList)){
            String msg =  certRstMap.get("MSG") == null ? "" :  certRstMap.get("MSG").toString();
            LOG.error("TalentManageRevokePlugin#verifyCertByPersonId FAIL, {}",msg);
            LogServiceHelper.addLog(this.getView(), TalentManageService.getRevokeOpName(),msg);
            return new ThreeTuple<>(Boolean.FALSE, "ERROR", msg);
        }
        // The license count update works on pids, so the person id is first converted through this
        // map.
        Map<Long, Long> personIdPidMap = TDCSCertCommonHelper.convertPidByIds(listPersons);
        List<Long> pids = personIdPidMap.values().stream().collect(Collectors.toList());
        // 更新许可占用数量，超出上限时禁止
        Map<String, Object> verifyCert = TDCSCertCommonHelper.updateUsedCertCount("250E313JJAPH", "tlmg_talentfile", pids);
        String useState = (String) verifyCert.get("STATE");
        // Only a "FALSE" state whose data infoType is "FORBIDDEN" blocks the revoke; any other
        // state falls through to success.
        if ("FALSE".equals(useState)) {
            Map<String, Object> data = (Map<String, Object>) verifyCert.get("DATA");
            if (StringUtils.equals("FORBIDDEN", (String) data.get("infoType"))) {
                this.getView().showErrorNotification(InsertTalentFileErrorEnum.CERT_FORBIDDEN.getDesc());
                BosLogService.recordLocalStringOpLogWithOp(this.getView(), operate
                        , new MultiLangEnumBridge("许可占用数量已超出购买数量上限，系统功能限制使用，请联系系统管理员补充许可购买数量。",
                                "TalentManageRevokePlugin_6", "tdc-tlmg-formplugin"));
                return new ThreeTuple<>(Boolean.FALSE, "ERROR", InsertTalentFileErrorEnum.CERT_FORBIDDEN.getDesc());
            }
        }
        return new ThreeTuple<>(Boolean.TRUE, "", "");
    }


    /**
     * 操作以后执行的事件
     *
     * @param args 事件对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Acts only on talentrevoke results: on failure it reports the errors on the parent view,
        // and on success it updates the files and returns control to the parent.
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (REVOKE_OPERATE_KEY.equals(operateKey)) {
            // 操作没成功
            if (!args.getOperationResult().isSuccess()) {
                // All error and validation messages are joined with commas into one notification,
                // e.g. "A,B" for two messages.
                List<IOperateInfo> list = args.getOperationResult().getAllErrorOrValidateInfo();
                this.getView().getParentView().showErrorNotification(list.stream()
                        .map(IOperateInfo::getMessage).collect(Collectors.joining(",")));
                return;
            }

            // The employee and person ids are read again from the model, because the checks above
            // keep no state between calls.
            long employeeId = getModel().getDataEntity().getLong(EMPLOYEEF7_ID);
            long personId =  getModel().getDataEntity().getLong("employeef7.person.id");
            // The update runs only after a successful operation, so a cancelled or failed revoke
            // leaves the files unchanged.
            talentFileApplicationService.updateRevokeTalentFile(employeeId, personId);

            String createSuccessMsg = ResManager.loadKDString("撤销成功。", "TalentManageRevokePlugin_3",
                    "tdc-tlmg-formplugin");
            this.getView().getParentView().showSuccessNotification(createSuccessMsg);

            BosLogService.recordLocalStringOpLogWithOp(this.getView(), operate,
                    new MultiLangEnumBridge("撤销成功。", "TalentManageRevokePlugin_3", "tdc-tlmg-formplugin"));

            // Queues a refresh on the parent view, and sendFormAction delivers it before this
            // dialog closes.
            getView().getParentView().invokeOperation("refresh");
            getView().sendFormAction(getView().getParentView());
            this.getView().close();
        }
    }
}
