/*
 * Static helpers for the talent management list pages, covering three jobs: checking whether a
 * talent-file change may go ahead, deciding whether closing a form should warn about unsaved
 * edits, and exporting a batch's per-employee failure reasons to an Excel download. validateEntry
 * runs its checks in order (permission, data-rule flag, record status) and then hands the entry
 * rows to validNewTalent. closeChange first clears change flags on bookkeeping fields through
 * changeProperty, then asks checkDataChanged whether a confirm box is needed. exportFailEmployee
 * builds a header list and row maps and passes both to ExportDataHelper. The class keeps no
 * per-instance state; the two application services are fetched once at class load and shared by
 * every method.
 */
package kd.tdc.tlmg.formplugin.web.formservice;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService;
import kd.tdc.tlmg.bussiness.domain.file.enums.ExpireTalentFileErrorEnum;
import kd.tdc.tlmg.bussiness.domain.file.enums.InsertTalentFileErrorEnum;
import kd.tdc.tlmg.bussiness.domain.roster.entity.RosterProgressInfo;
import kd.tdc.tlmg.formplugin.web.roster.ActionResultPlugin;
import kd.tdc.tlmg.formplugin.web.roster.impt.ExportDataHelper;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds only static helpers; callers pass in the form plugin whose view and model are read and
 * written.
 */
public class TalentManageService {

    private static final Log LOG = LogFactory.getLog(TalentManageService.class);

    /**
     * Resolved once when the class loads and shared across all calls; the talent-file service
     * supplies current file versions and the manage service supplies list records and batch
     * progress.
     */
    private static final TalentFileApplicationService talentFileApplicationService = ServiceFactory.getService(TalentFileApplicationService.class);
    private static final TalentManageApplicationService talentManageApplicationService = ServiceFactory.getService(TalentManageApplicationService.class);

    public TalentManageService() {
    }

    /**
     * Returns the localized label of the change operation, loaded from the tdc-tlmg-formplugin
     * resource bundle.
     */
    public static String getOpName() {
        return ResManager.loadKDString("变更", "TalentManageService_10", "tdc-tlmg-formplugin", new Object[0]);
    }

    /**
     * Returns the localized label of the revoke operation, loaded from the same resource bundle.
     */
    public static String getRevokeOpName() {
        return ResManager.loadKDString("撤销", "TalentManageService_21", "tdc-tlmg-formplugin", new Object[0]);
    }

    /**
     * Returns true when the change must be blocked and false when it may proceed; every blocking
     * path has already shown a notification, and most also write an operation log, so the caller
     * only needs to stop.
     */
    public static boolean validateEntry(AbstractFormPlugin plugin, FormOperate formOperate) {
        // The permission is checked against the tlmg_talentmanagelist form with a fixed permission
        // key; a failure here ends the method before any data is read.
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "tlmg", "tlmg_talentmanagelist", "3=N+5O4FCD/G");
        String errorMsg;
        if (!hasPerm) {
            errorMsg = ResManager.loadKDString("无“人才管理名单”的“变更档案”权限，请联系管理员。", "TalentManageService_9", "tdc-tlmg-formplugin", new Object[0]);
            plugin.getView().showErrorNotification(errorMsg);
            LOG.error("变更档案无操作权限");
            BosLogService.recordLocalStringOpLogWithOp(plugin.getView(), formOperate, new MultiLangEnumBridge("无“人才管理名单”的“变更档案”权限，请联系管理员。", "TalentManageService_9", "tdc-tlmg-formplugin"));
            return true;
        } else if (plugin.getView().getParentView().getFormShowParameter().isCancelDataRight()) {
            errorMsg = ResManager.loadKDString("很抱歉，您没有[变更档案][人才管理名单]的数据规则权限，请联系管理员。", "TalentManageService_11", "tdc-tlmg-formplugin", new Object[0]);
            plugin.getView().showErrorNotification(errorMsg);
            LOG.error("变更档案无数据规则权限");
            BosLogService.recordLocalStringOpLogWithOp(plugin.getView(), formOperate, new MultiLangEnumBridge("很抱歉，您没有[变更档案][人才管理名单]的数据规则权限，请联系管理员。", "TalentManageService_11", "tdc-tlmg-formplugin"));
            return true;
        } else {
            // Employee and record id come first from the custom parameters passed when the page
            // was opened, and fall back to the current data entity when those are absent.
            DynamicObjectCollection entryentity = plugin.getView().getModel().getEntryEntity("entryentity");
            FormShowParameter formShowParameter = plugin.getView().getFormShowParameter();
            Long employeeId = formShowParameter.getCustomParam("employee");
            if (employeeId == null) {
                employeeId = plugin.getView().getModel().getDataEntity().getLong("employee.id");
            }

            Long pkId = formShowParameter.getCustomParam("id");
            if (pkId == null) {
                pkId = plugin.getView().getModel().getDataEntity().getLong("id");
            }

            // The list record is re-read from storage rather than taken from the page model, so a
            // status change made by someone else after the page opened is caught here.
            DynamicObject talentManageObj = talentManageApplicationService.queryPkId(pkId);
            String message;
            // Only managestatus "1" lets the change go on; any other value, or a record gone,
            // means the record changed since the page opened.
            if (talentManageObj == null || !talentManageObj.getString("managestatus").equals("1")) {
                message = "";
                // Both branches show the same wording; only the resource key differs, depending on
                // whether the page is the tlmg_changefile form.
                if (plugin.getView().getModel().getDataEntity().getDataEntityType().getName().equals("tlmg_changefile")) {
                    message = ResManager.loadKDString("操作失败。该人才档案状态已发生变更，请重新打开页面。", "TalentManageService_7", "tdc-tlmg-formplugin", new Object[0]);
                    BosLogService.recordLocalStringOpLogWithOp(plugin.getView(), formOperate, new MultiLangEnumBridge("操作失败。该人才档案状态已发生变更，请重新打开页面。", "TalentManageService_7", "tdc-tlmg-formplugin"));
                } else {
                    message = ResManager.loadKDString("操作失败。该人才档案状态已发生变更，请重新打开页面。", "TalentManageService_8", "tdc-tlmg-formplugin", new Object[0]);
                    BosLogService.recordLocalStringOpLogWithOp(plugin.getView(), formOperate, new MultiLangEnumBridge("操作失败。该人才档案状态已发生变更，请重新打开页面。", "TalentManageService_8", "tdc-tlmg-formplugin"));
                }

                plugin.getView().showErrorNotification(message);
                return true;
            } else {
                // Only when the list record is still in status "1" are the entry rows checked one
                // by one.
                return validNewTalent(plugin, formOperate, entryentity, employeeId);
            }
        }
    }

    /**
     * Walks the entry rows in order and stops at the first row that fails, returning true; if
     * every row passes, or there are no rows, it returns false.
     */
    private static boolean validNewTalent(AbstractFormPlugin plugin, FormOperate formOperate, DynamicObjectCollection entryentity, Long employeeId) {
        // Loads only the current-version talent files of the employee, so a row pointing at a file
        // that has since been superseded finds nothing in the map.
        DynamicObject[] newTalentFileDOs = talentFileApplicationService.onlyQueryFieldsByFilter("id,org, affiliateadminorg,empgroup,datastatus,bsed", new QFilter[]{new QFilter("employee", "=", employeeId), new QFilter("iscurrentversion", "=", "1")});
        // Keyed by file id so each row can look up its file directly; two results sharing an id
        // would make toMap throw an IllegalStateException.
        Map<Long, DynamicObject> newMap = Arrays.stream(newTalentFileDOs).collect(Collectors.toMap((dy) -> {
            return dy.getLong("id");
        }, (dy) -> {
            return dy;
        }));
        Iterator<DynamicObject> entryIterator = entryentity.iterator();

        entryLoop:
        while (true) {
            DynamicObject obj;
            DynamicObject newDy;
            // rows whose current talent file is still valid are skipped; a row whose file is no
            // longer the current version falls through to the status-changed message
            do {
                if (!entryIterator.hasNext()) {
                    return false;
                }

                obj = entryIterator.next();
                newDy = newMap.get(obj.getLong("talentfile.id"));
                String affiliateadminorg = obj.getString("affiliateadminorg");
                // The two required fields are checked before any status check, so a row with an
                // empty organization shows a tip rather than the status error.
                if (HRStringUtils.isEmpty(affiliateadminorg)) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("请填写“挂靠行政组织”。", "TalentManageService_0", "tdc-tlmg-formplugin", new Object[0]));
                    return true;
                }

                String empgroup = obj.getString("empgroup");
                if (HRStringUtils.isEmpty(empgroup)) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("请填写“人员组”。", "TalentManageService_1", "tdc-tlmg-formplugin", new Object[0]));
                    return true;
                }

                // A row whose linked file is not in status "1" is accepted only when its
                // organization and person group still equal the file's own values; otherwise the
                // page is stale and the change is refused.
                if (!obj.getString("talentfile.datastatus").equals("1")) {
                    if (HRObjectUtils.equals(obj.getLong("affiliateadminorg.id"), obj.getLong("talentfile.affiliateadminorg.id")) && HRObjectUtils.equals(obj.getLong("empgroup.id"), obj.getLong("talentfile.empgroup.id"))) {
                        // The labelled continue starts the next row directly, skipping the
                        // current-version lookup for this row.
                        continue entryLoop;
                    }

                    String msg = ResManager.loadKDString("操作失败。该人才档案状态已发生变更，请重新打开页面。", "TalentManageService_6", "tdc-tlmg-formplugin", new Object[0]);
                    plugin.getView().showErrorNotification(msg);
                    BosLogService.recordLocalStringOpLogWithOp(plugin.getView(), formOperate, new MultiLangEnumBridge("操作失败。该人才档案状态已发生变更，请重新打开页面。", "TalentManageService_6", "tdc-tlmg-formplugin"));
                    return true;
                }
            } while (newDy != null && newDy.getString("datastatus").equals("1"));

            String mesg = "";
            // Reached when a row's file is missing from the current-version map or is no longer in
            // status "1"; the message key again depends on whether this is the tlmg_changefile
            // form.
            if (plugin.getView().getModel().getDataEntity().getDataEntityType().getName().equals("tlmg_changefile")) {
                mesg = ResManager.loadKDString("操作失败。该人才档案状态已发生变更，请重新打开页面。", "TalentManageService_2", "tdc-tlmg-formplugin", new Object[0]);
                BosLogService.recordLocalStringOpLogWithOp(plugin.getView(), formOperate, new MultiLangEnumBridge("操作失败。该人才档案状态已发生变更，请重新打开页面。", "TalentManageService_2", "tdc-tlmg-formplugin"));
            } else {
                mesg = ResManager.loadKDString("操作失败。该人才档案状态已发生变更，请重新打开页面。", "TalentManageService_6", "tdc-tlmg-formplugin", new Object[0]);
                BosLogService.recordLocalStringOpLogWithOp(plugin.getView(), formOperate, new MultiLangEnumBridge("操作失败。该人才档案状态已发生变更，请重新打开页面。", "TalentManageService_6", "tdc-tlmg-formplugin"));
            }

            plugin.getView().showErrorNotification(mesg);
            return true;
        }
    }

    /**
     * Decides whether closing should prompt about unsaved edits: it first strips change flags from
     * fields that do not count as user edits, then sets the model's changed flag to false where
     * nothing real is left to lose.
     */
    public static void closeChange(AbstractFormPlugin plugin, BeforeClosedEvent beforeClosedEvent) {
        IDataModel model = plugin.getView().getModel();
        List<String> uncheckField;
        // In view mode nothing can have been edited, so the model is marked unchanged and no
        // change flags are inspected.
        if (isView(plugin.getView())) {
            model.setDataChanged(false);
        } else {
            // The fields in this list are system-maintained, and a change to any of them alone
            // must not trigger the unsaved-changes prompt.
            uncheckField = getUnCheckField();
            List<IDataEntityProperty> changeProperty = Lists.newArrayListWithExpectedSize(16);
            DataEntityState dataEntityState = model.getDataEntity().getDataEntityState();
            // Flags are cleared on the header first, so the header properties collected next hold
            // only real edits.
            Iterator<IDataEntityProperty> propertyIterator = dataEntityState.getBizChangedProperties().iterator();

            while (propertyIterator.hasNext()) {
                IDataEntityProperty iDataEntityProperty = propertyIterator.next();
                String name = iDataEntityProperty.getName();
                if (uncheckField.contains(name)) {
                    dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
                }
            }

            // Collects what is still flagged on the header; the entry rows add theirs through
            // changeProperty.
            changeProperty.addAll(dataEntityState.getBizChangedProperties());
            // All entities of the form, header included, are visited; changeProperty skips the
            // header by comparing each key with the main entity name.
            Map<String, EntityType> allEntities = model.getDataEntityType().getAllEntities();
            Iterator<String> entryKeyIterator = allEntities.keySet().iterator();

            while (entryKeyIterator.hasNext()) {
                String entryKey = entryKeyIterator.next();
                changeProperty(model, uncheckField, changeProperty, dataEntityState, entryKey);
            }

            // Only when no property is flagged and no entry rows were removed is the form treated
            // as unchanged.
            if (!changeProperty.iterator().hasNext() && !dataEntityState.getRemovedItems()) {
                model.setDataChanged(false);
            }
        }

        // A page-cache value of "1" under closeStatus forces the unchanged state whatever the
        // checks above decided, which is why it is applied last.
        String closeStatus = plugin.getView().getPageCache().get("closeStatus");
        if (HRStringUtils.isNotEmpty(closeStatus) && closeStatus.equals("1")) {
            model.setDataChanged(false);
        }

        // The prompt only appears when the close event asks for a change check and the view is in
        // an editable state with changed data.
        if (beforeClosedEvent.isCheckDataChange() && checkDataChanged(plugin.getView())) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", plugin);
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "TalentManageService_3", "tdc-tlmg-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "TalentManageService_4", "tdc-tlmg-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到你有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "TalentManageService_5", "tdc-tlmg-formplugin", new Object[0]);
            // The user's answer comes back to the plugin under the callback id continue_close;
            // Cancel is labelled as returning to editing and Yes as leaving directly.
            plugin.getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            // The close is cancelled now, so the form stays open until the user answers the
            // confirm box.
            beforeClosedEvent.setCancel(true);
        }

    }

    /**
     * Combines the model's changed flag with the view's open status, so changes in a read-only
     * view never count.
     */
    private static boolean checkDataChanged(IFormView view) {
        // The list form ignores its open status and reports the raw flag.
        if (view.getModel().getDataEntity().getDataEntityType().getName().equals("tlmg_talentmanagelist")) {
            return view.getModel().getDataChanged();
        } else {
            FormShowParameter showParameter = view.getFormShowParameter();
            if (showParameter instanceof BillShowParameter) {
                BillShowParameter billShowParameter = (BillShowParameter) showParameter;
                // A bill view counts as editable only when neither its operation status nor its
                // bill status is VIEW.
                return billShowParameter.getStatus() != OperationStatus.VIEW && billShowParameter.getBillStatus() != BillOperationStatus.VIEW && view.getModel().getDataChanged();
            } else {
                return showParameter.getStatus() != OperationStatus.VIEW && view.getModel().getDataChanged();
            }
        }
    }

    /**
     * Builds a new list on each call, so callers may change it without affecting later calls.
     */
    private static List<String> getUnCheckField() {
        List<String> uncheckFieldList = new ArrayList<>();
        uncheckFieldList.add("status");
        uncheckFieldList.add("seq");
        uncheckFieldList.add("enable");
        uncheckFieldList.add("creator_id");
        uncheckFieldList.add("createtime");
        return uncheckFieldList;
    }

    /**
     * The list form is never treated as view mode; other forms follow the status they were opened
     * with.
     */
    public static boolean isView(IFormView formView) {
        if (formView.getModel().getDataEntity().getDataEntityType().getName().equals("tlmg_talentmanagelist")) {
            return false;
        } else {
            return OperationStatus.VIEW.equals(formView.getFormShowParameter().getStatus());
        }
    }

    /**
     * Clears change flags on one entry's rows and adds each row's remaining changed properties to
     * the shared changeProperty list, which closeChange then tests for emptiness.
     */
    private static void changeProperty(IDataModel model, List<String> uncheckField, List<IDataEntityProperty> changeProperty, DataEntityState dataEntityState, String entryKey) {
        // The header entity also appears among all entities and was handled already, so it is
        // skipped here.
        if (!model.getDataEntityType().getName().equals(entryKey)) {
            // When the entry key itself is in the unchecked list, removed rows from it no longer
            // count as a change.
            if (uncheckField.contains(entryKey)) {
                dataEntityState.setRemovedItems(false);
            }

            // A missing or empty entry collection adds nothing to the list.
            DynamicObjectCollection dys = model.getDataEntity(true).getDynamicObjectCollection(entryKey);
            if (Objects.nonNull(dys) && dys.size() > 0) {
                Iterator<DynamicObject> rowIterator = dys.iterator();

                while (rowIterator.hasNext()) {
                    DynamicObject row = rowIterator.next();
                    Iterator<IDataEntityProperty> propertyIterator = row.getDataEntityState().getBizChangedProperties().iterator();

                    while (propertyIterator.hasNext()) {
                        IDataEntityProperty iDataEntityProperty = propertyIterator.next();
                        String name = iDataEntityProperty.getName();
                        // Every flag on a row is cleared when its whole entry is unchecked;
                        // otherwise only the unchecked field names are cleared.
                        if (uncheckField.contains(name) || uncheckField.contains(entryKey)) {
                            row.getDataEntityState().setBizChanged(iDataEntityProperty.getOrdinal(), false);
                        }
                    }

                    // What is still flagged after clearing is what closeChange treats as real
                    // edits.
                    changeProperty.addAll(row.getDataEntityState().getBizChangedProperties());
                }
            }

        }
    }

    /**
     * Builds the failure report for a batch and, when a file URL is produced, asks the client to
     * download it.
     */
    public static void exportFailEmployee(ActionResultPlugin plugin, String batchId, String opName) {
        List<HRExportHeadObject> headDataList = createExcelHeadData();
        List<Map<String, Object>> exportDataList = createExcelExportData(batchId, opName);
        String exportUrl = null;

        // A write failure is only logged; the URL then stays null and no download is sent.
        try {
            XSSFWorkbook wb = new XSSFWorkbook();
            String fileName = ResManager.loadKDString("失败原因", "TalentManageService_19", "tdc-tlmg-formplugin", new Object[0]);
            ExportDataHelper.exportExcel(wb, fileName, 0, exportDataList, headDataList);
            exportUrl = ExportDataHelper.writeFiel(wb, fileName);
        } catch (IOException e) {
            LOG.error(e);
        }

        // An empty or null URL means nothing was written, so no action reaches the client.
        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = plugin.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", exportUrl);
        }

    }

    /**
     * Column keys here must match the map keys filled in createExcelExportData, since each cell is
     * looked up by key.
     */
    private static List<HRExportHeadObject> createExcelHeadData() {
        List<HRExportHeadObject> headDatalist = new ArrayList<>(10);
        headDatalist.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "TalentManageService_16", "tdc-tlmg-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "TalentManageService_15", "tdc-tlmg-formplugin", new Object[0])));
        headDatalist.add(new HRExportHeadObject("reason", ResManager.loadKDString("失败原因", "TalentManageService_20", "tdc-tlmg-formplugin", new Object[0])));
        return headDatalist;
    }

    /**
     * Flattens the batch's failure detail map, grouped by error code, into one row per failed
     * employee with number, name and reason.
     */
    private static List<Map<String, Object>> createExcelExportData(String batchId, String opName) {
        RosterProgressInfo progress = talentManageApplicationService.getProgressInfo(batchId, opName);
        Map<String, List<Map<String, Object>>> failDetailMap = progress.getFailDetailMap();
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        // With no failure details, an empty list is returned and the sheet gets only its header
        // row.
        if (CollectionUtils.isEmpty(failDetailMap)) {
            return exportData;
        } else {
            Iterator<Map.Entry<String, List<Map<String, Object>>>> entryIterator = failDetailMap.entrySet().iterator();

            // The outer loop runs only once: it drains every error group and then returns.
            while (true) {
                while (entryIterator.hasNext()) {
                    Map.Entry<String, List<Map<String, Object>>> listEntry = entryIterator.next();
                    List<Map<String, Object>> resonList = listEntry.getValue();
                    Iterator<Map<String, Object>> reasonIterator = resonList.iterator();

                    while (reasonIterator.hasNext()) {
                        Map<String, Object> reasonMap = reasonIterator.next();
                        Map<String, Object> excelRowData = new HashMap<>(16);
                        excelRowData.put("name", reasonMap.get("name"));
                        excelRowData.put("number", reasonMap.get("number"));
                        // The reason text depends on the operation type: "0" takes the description
                        // of the insert error code and "1" that of the expire error code; any
                        // other value leaves the reason cell empty.
                        if (StringUtils.equals(opName, "0")) {
                            excelRowData.put("reason", InsertTalentFileErrorEnum.getDescByNumber(listEntry.getKey()));
                        } else if (StringUtils.equals(opName, "1")) {
                            // For the in-progress expire code the reason is taken from each
                            // employee's own underWayReason value instead of the shared code
                            // description.
                            if (listEntry.getKey().equals(ExpireTalentFileErrorEnum.UNDER_WAY.getNumber())) {
                                excelRowData.put("reason", reasonMap.get("underWayReason"));
                            } else {
                                excelRowData.put("reason", ExpireTalentFileErrorEnum.getDescByNumber(listEntry.getKey()));
                            }
                        }

                        // Each employee in a group gives one row, so a group listing two employees
                        // adds two rows with the same reason unless that reason comes from
                        // underWayReason.
                        exportData.add(excelRowData);
                    }
                }

                return exportData;
            }
        }
    }
}
