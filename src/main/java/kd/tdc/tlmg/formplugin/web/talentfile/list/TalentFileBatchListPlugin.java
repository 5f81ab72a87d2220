/*
 * Checks and follows up the talent-file list operations. beforeDoOperation runs license checks: a
 * product-level check for batch create and revoke, and for change file a one-row check, a status
 * check and a per-person license check whose outcome getMsgByState turns into pass or fail. Every
 * failed check cancels the operation through args. afterDoOperation then opens the modal that
 * continues each operation: the batch guide for batch create or expire, the change form or the
 * revoke form. For a failed change or revoke, it writes the joined error messages to the operation
 * log instead.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.list;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService;
import kd.tdc.tlmg.formplugin.web.formservice.TalentManageService;

public class TalentFileBatchListPlugin extends HRDataBaseList {
    /**
     * Shared application service that both hooks use to load the master record for the selected
     * row's primary key.
     */
    private final static TalentManageApplicationService talentManageApplicationService = ServiceFactory.getService(TalentManageApplicationService.class);
    /**
     * Operation keys compared with each event's operate key; batch expire has no check before the
     * operation and is handled only afterwards.
     */
    private static final String OP_BATCH_NEW = "batchnew";
    private static final String OP_CHANGE_FILE = "changefile";
    private static final String OP_BATCH_EXPIRE = "batchexpire";
    private static final String OP_REVOKE_FILE = "revokefile";
    private static final Log LOG = LogFactory.getLog(TalentFileBatchListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Keys not listed here pass through with only the base class checks.
        switch (operateKey) {
            case OP_REVOKE_FILE:
            case OP_BATCH_NEW:
                // The returned flag is not read here; cancellation happens inside certValidate
                // through args.
                certValidate(args);
                break;
            case OP_CHANGE_FILE:

                ListSelectedRowCollection listSelectedData = this.getSelectedRows();
                // Exactly one row is required, since the master record and the license check use
                // only the first selected row; zero or several rows cancel the operation.
                if (listSelectedData.size() != 1) {//如果勾选的数量不对，提示
                    this.getView().showTipNotification(ResManager.loadKDString("操作失败。一次只能操作一行数据。", "TalentFileBatchListPlugin_0", "tdc-tlmg-formplugin",
                            listSelectedData.size()));
                    args.setCancel(true);
                } else {
                    // 获取选中行对应的主表信息
                    DynamicObject dy = TalentFileBatchListPlugin.talentManageApplicationService.queryPkId(listSelectedData.get(0).getPrimaryKeyValue());
                    // When no master record is found, the operation goes on without the status or
                    // license check.
                    if (dy != null){
                        //状态不为生效中则提示并阻止操作
                        if (!dy.getString("managestatus").equals("1")){
                            this.getView().showErrorNotification(ResManager.loadKDString("只可对人才管理状态为生效中的员工执行变更档案操作。", "TalentFileBatchListPlugin_1", "tdc-tlmg-formplugin"));
                            args.setCancel(true);
                            break;
                        }
                        // Checks the license for the single person on the master record against
                        // the tlmg_talentfile entity; STATE in the returned map, and on failure
                        // MSG and the id lists, decide the result.
                        Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId("250E313JJAPH", "tlmg_talentfile", Collections.singletonList(dy.getLong("person.id")));
                        String state = (String)certRstMap.get("STATE");
                        HRMServiceResult result = this.getMsgByState(state, certRstMap);
                        // Only a "fail" return code cancels; a success result leaves the operation
                        // to run.
                        if ("fail".equals(result.getReturnCode())) {
                            String errorMsg = result.getMessage();
                            LOG.error("TalentFileBatchListPlugin#verifyCertByPersonId FAIL, {}", errorMsg);
                            this.getView().showErrorNotification(errorMsg);
                            args.setCancel(true);
                        }
                    }
                }
        }
    }

    /**
     * Checks the product license for tlmg_talentfile by its infoType. WARNING or EXCEED only show
     * the detail message as a tip and let the operation run. FORBIDDEN shows it as an error and
     * cancels, and an exception thrown by the check also cancels, with the exception's message.
     * Returns true only when it cancelled.
     */
    private boolean certValidate(BeforeDoOperationEventArgs args) {
        boolean result = false;
        try {
            Map<String, Object> verifyCert = TDCSCertCommonHelper.verifyCert("250E313JJAPH", "tlmg_talentfile");
            //预警或超额时仅提示，禁用时阻止操作
            if (StringUtils.equals("WARNING", (String) verifyCert.get("infoType")) || StringUtils.equals("EXCEED", (String) verifyCert.get("infoType"))) {
                String message = (String) verifyCert.get("certDetailMessage");
                this.getView().showTipNotification(message);
            } else if (StringUtils.equals("FORBIDDEN", (String) verifyCert.get("infoType"))) {
                getView().showErrorNotification((String) verifyCert.get("certDetailMessage"));
                args.setCancel(true);///如果不成功,给提示信息!
                result = true;
            }
        } catch (Exception exp) {
            args.setCancel(true);///如果不成功,给提示信息!
            result = true;
            getView().showErrorNotification(exp.getMessage());
        }
        return result;
    }

    /**
     * Maps the per-person license result to a service result: state "FAIL" always fails with MSG,
     * or an empty message when MSG is absent; "FORBID" fails only when NEXISTID or EXCEPTID holds
     * at least one id and otherwise succeeds; any other state, including null, succeeds.
     */
    private HRMServiceResult getMsgByState(String state, Map<String, Object> certResultMap) {
        if ("FAIL".equals(state)) {
            return HRMServiceResult.fail(certResultMap.get("MSG") == null ? "" : certResultMap.get("MSG").toString());
        } else if ("FORBID".equals(state)) {
            List<Long> failPersonIdList = Lists.newArrayList();
            List exceptPersonIdList;
            if (null != certResultMap.get("NEXISTID")) {
                // The id lists are round-tripped through JSON to read them as ArrayLists whatever
                // form the map holds; only their combined size is used afterwards.
                List<Long> nExistPersonIdList = (List) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("NEXISTID")), ArrayList.class);
                failPersonIdList.addAll(nExistPersonIdList);
            }

            if (null != certResultMap.get("EXCEPTID")) {
                exceptPersonIdList = (List) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("EXCEPTID")), ArrayList.class);
                failPersonIdList.addAll(exceptPersonIdList);
            }

            if (failPersonIdList.size() > 0) {
                return HRMServiceResult.fail(certResultMap.get("MSG") == null ? "" : certResultMap.get("MSG").toString());
            }
        }

        return HRMServiceResult.success();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Batch create and expire open their guide without looking at the operation result, while
        // change and revoke open their forms only on success.
        switch (args.getOperateKey()) {
            case OP_BATCH_NEW:
                // "0" selects the batch create caption in showBatchOpView and "1" the batch expire
                // caption.
                showBatchOpView("0");
                break;
            case OP_BATCH_EXPIRE:
                showBatchOpView("1");
                break;
            case OP_CHANGE_FILE:
                if(!args.getOperationResult().isSuccess()) {
                    // Logs the failed change under its operation name, with all error and
                    // validation messages joined by commas, e.g. messages "a" and "b" give "a,b".
                    LogServiceHelper.addLog(this.getView(), TalentManageService.getOpName(),
                            args.getOperationResult().getAllErrorOrValidateInfo().stream()
                                    .map(IOperateInfo::getMessage)
                                    .collect(Collectors.joining(",")));
                    return;
                }
                // Requests the mutex for the selected row's primary key on the
                // tlmg_talentmanagelist entity under the changefile operation, before the change
                // form opens.
                MutexHelper.require("tlmg_talentmanagelist",
                        this.getSelectedRows().get(0).getPrimaryKeyValue(),
                        "changefile",
                        new StringBuilder());
                ListSelectedRowCollection listSelectedData = this.getSelectedRows();
                // The master record is loaded again here, because beforeDoOperation does not keep
                // its copy.
                DynamicObject dy = TalentFileBatchListPlugin.talentManageApplicationService.queryPkId(listSelectedData.get(0).getPrimaryKeyValue());
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("tlmg_changefile");
                // The change form gets the employee id from the master record (none when the
                // record is gone) and the selected row's primary key as "id".
                formShowParameter.setCustomParam("employee", dy == null ? null : dy.getLong("employee.id"));
                formShowParameter.setCustomParam("id", listSelectedData.get(0).getPrimaryKeyValue());
                this.getView().showForm(formShowParameter);
                break;
            case OP_REVOKE_FILE:
                if(!args.getOperationResult().isSuccess()) {
                    LogServiceHelper.addLog(this.getView(), TalentManageService.getRevokeOpName(),
                            args.getOperationResult().getAllErrorOrValidateInfo().stream()
                                    .map(IOperateInfo::getMessage)
                                    .collect(Collectors.joining(",")));
                    return;
                }
                // A successful revoke opens the revoke form as a modal with no custom parameters.
                showOneTalentFileCreate();
                break;
            default:
                break;
        }
    }

    private void showOneTalentFileCreate() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("tlmg_revoketalentfile");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the batch guide modal, passing the type and the current request's trace id as batchId.
     * Only "0" and "1" set a caption; any other type opens the guide without one.
     */
    private void showBatchOpView(String opType) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("tlmg_batchopguide");
        String batchId = RequestContext.get().getTraceId();
        formShowParameter.setCustomParam("type", opType);
        formShowParameter.setCustomParam("batchId", batchId);
        formShowParameter.setShowTitle(true);
        if (opType.equals("0")) {
            String caption = ResManager.loadKDString("批量创建", "TalentFileBatchListPlugin_2", "tdc-tlmg-formplugin");
            formShowParameter.setCaption(caption);
        } else if (opType.equals("1")) {
            String caption = ResManager.loadKDString("批量失效", "TalentFileBatchListPlugin_3", "tdc-tlmg-formplugin");
            formShowParameter.setCaption(caption);
        }
        this.getView().showForm(formShowParameter);
    }

}
