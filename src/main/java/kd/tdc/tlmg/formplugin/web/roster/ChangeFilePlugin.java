/*
 * Lets a user change the affiliated admin org and employee group on each current, valid talent
 * file of one employee. On open, the employee's talent files are loaded into the "entryentity"
 * rows. The update operation is validated first, then saved row by row after it succeeds, calling
 * the service only for rows whose values differ from the stored file. The plugin also releases the
 * "changefile" mutex when the page is released. A confirmed close sets a flag so that the close
 * handling in beforeClosed is skipped on the second close.
 */
package kd.tdc.tlmg.formplugin.web.roster;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;
import kd.tdc.tlmg.formplugin.web.formservice.TalentManageService;

/**
 * 人才档案变更
 */
public class ChangeFilePlugin extends AbstractFormPlugin {

    private static final String OP_UPDATE = "update";
    private static final TalentFileApplicationService talentFileApplicationService = ServiceFactory.getService(
            TalentFileApplicationService.class);

    /**
     * Set only when the user confirms "continue_close"; it makes beforeClosed skip
     * TalentManageService.closeChange for the close that follows.
     */
    private boolean closeConfirmStatus = false;

    /**
     *  绑定数据前加载人员及其人才档案
     */
    @SuppressWarnings({"unchecked", "checkstyle:MagicNumber"})
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        // The employee id arrives as a Long custom parameter and is also written to the model's
        // "employee" field.
        Long employeeId = formShowParameter.getCustomParam("employee");
        getView().getModel().setValue("employee",employeeId);

        //加载人员当前有效的人才档案
        setEntryVal(employeeId);
        // Clears the changed flag raised by filling the model, so the loaded data is not treated
        // as a user edit.
        getModel().setDataChanged(false);
    }

    @SuppressWarnings({"checkstyle:MagicNumber", "unchecked"})
    private void setEntryVal(Long employeeId) {

        // Only files of this employee with datastatus "1" and iscurrentversion "1" are loaded; an
        // employee with none gets zero rows.
        DynamicObject[] talentFileDOs = talentFileApplicationService.onlyQueryFieldsByFilter(
            "id,org, affiliateadminorg,empgroup,datastatus,bsed", new QFilter[]{
                new QFilter("employee", "=",employeeId),
                new QFilter("datastatus", "=","1"),
                new QFilter("iscurrentversion", "=","1")});
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Existing rows are removed first so that loading again does not append duplicates.
        model.deleteEntryData("entryentity");

        // Init mode wraps the bulk fill so that value-change handling is not triggered row by row.
        model.beginInit();
        // The row values below must follow this field order: the talent file id, then the admin
        // org, then the employee group.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("talentfile");
        setter.addField("affiliateadminorg");
        setter.addField("empgroup");
        Arrays.stream(talentFileDOs).forEach(talentFileDO ->{
            setter.addRow(new Object[] {
                talentFileDO.getLong("id"),
                talentFileDO.getLong("affiliateadminorg"), talentFileDO.getLong("empgroup")});
        });

        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        getView().updateView("entryentity");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OP_UPDATE:
                // The update is cancelled when TalentManageService.validateEntry returns true.
                args.setCancel(TalentManageService.validateEntry(this, formOperate));
                break;
            default:
                break;
        }
    }

    @Override
    public void pageRelease(EventObject args) {
        super.pageRelease(args);
        // Releases the lock held under entity "tlmg_talentmanagelist", operation "changefile",
        // keyed by the "id" parameter; nothing is released when no id was passed.
        Long pkId = getView().getFormShowParameter().getCustomParam("id");
        if (pkId != null && HRStringUtils.isNotEmpty(pkId.toString())){
            MutexHelper.release("tlmg_talentmanagelist", "changefile", pkId.toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // A failed update shows all its error and validation messages, joined by commas, on the
        // parent view and skips saving.
        if (OP_UPDATE.equals(operateKey) && !args.getOperationResult().isSuccess()){
            List<IOperateInfo> list = args.getOperationResult().getAllErrorOrValidateInfo();
            getView().getParentView().showErrorNotification(
                list.stream().map(IOperateInfo::getMessage)
                    .collect(Collectors.joining(",")));
            return;
        }
        DynamicObjectCollection dys = getModel().getEntryEntity("entryentity");
        int i= 0;
        for(DynamicObject dy : dys) {
            // A row counts as unchanged when both its org and group ids equal those of the linked
            // talent file; any other row is written through the service with the file's own org
            // id.
            if (HRObjectUtils.equals(dy.getLong("affiliateadminorg.id"), dy.getLong("talentfile.affiliateadminorg.id"))
                    &&  HRObjectUtils.equals(dy.getLong("empgroup.id"), dy.getLong("talentfile.empgroup.id"))) {
                i++;
            }else {
                talentFileApplicationService.update(dy.getLong("talentfile.id"),
                        dy.getLong("talentfile.org.id"), dy.getLong("affiliateadminorg.id"),dy.getLong("empgroup.id"));
            }
        }
        // When no row changed, including when there are no rows at all (0 == 0), the form only
        // closes and logs, with no parent notification or refresh. For example, with 3 rows of
        // which 1 changed, i is 2 and the full success path below runs.
        if (i == dys.size()){
            getView().close();
            //日志
            BosLogService.recordLocalStringOpLogWithOp(getView(), operate,
                    new MultiLangEnumBridge("变更成功。", "ChangeFilePlugin_2", "tdc-tlmg-formplugin"));
            return;
        }
        getView().getParentView().showSuccessNotification(
            ResManager.loadKDString("变更成功。", "ChangeFilePlugin_2","tdc-tlmg-formplugin"));
        //日志
        BosLogService.recordLocalStringOpLogWithOp(getView(), operate,
                new MultiLangEnumBridge("变更成功。", "ChangeFilePlugin_2", "tdc-tlmg-formplugin"));
        // The "closeStatus" flag is cached and the parent list is refreshed before this form
        // closes.
        this.getView().getPageCache().put("closeStatus", "1");
        this.getView().getParentView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();
        // Only a Yes on the "continue_close" prompt proceeds. The status is set to VIEW and the
        // flag is raised before closing, so that beforeClosed lets this close through.
        if ("continue_close".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            this.closeConfirmStatus = true;
            FormShowParameter showParameter = getView().getFormShowParameter();
            showParameter.setStatus(OperationStatus.VIEW);
            getView().close();
        }
    }

    /**
     * 关闭时后台处理
     *
     * @param beforeClosedEvent
     */
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // The flag is true only after the user has confirmed closing.
        if (this.closeConfirmStatus) {
            return;
        }
        TalentManageService.closeChange(this, beforeClosedEvent);
    }
}
