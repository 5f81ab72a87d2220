/*
 * Fills a read-only grid with an employee's job and job-grade adjustment records, and opens the
 * linked apply bill when its number is clicked. beforeBindData reads the employee id and data
 * status from the form's custom params and fetches job relation records through HrpiService. It
 * filters them by start date and asks TDCApplicationService for apply info keyed by each record's
 * job, grade and start date. showEntryEntity writes one row per record, newest first, and sets a
 * summary label with the total and the matched count. hyperLinkClick works only after
 * registerListener has attached this plugin to the grid, and it reads the bill id stored in each
 * row.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.DateUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.tdcs.bussiness.ServiceFactory;
import kd.tdc.tdcs.bussiness.application.external.HrpiService;
import kd.tdc.tlmg.bussiness.application.external.TDCApplicationService;

/**
 * 人员档案--职级/职等调整记录 tab页
 */
public class TalentFileTjgaPlugin extends HRCoreBaseBillList implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(TalentFileTjgaPlugin.class);
    private static final HrpiService HRPI_SERVICE = ServiceFactory.getService(HrpiService.class);
    private static final TDCApplicationService tdcApplicationService = kd.tdc.tlmg.bussiness.application.ServiceFactory.getService(TDCApplicationService.class);
    /**
     * Change action id whose records are looked up in the apply results; rows with any other
     * action keep the raw action name as their source.
     */
    private static final Long TJGA_CHG_ACTION_ID = 1370L;

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The value is cast to Long and then unboxed, so a missing "employee" param throws
        // NullPointerException and a non-Long value throws ClassCastException.
        long employeeId = (long) customParams.get("employee");
        String datastatus = (String) customParams.get("datastatus");
        Map<String, Object> resultMap = HRPI_SERVICE.listEmpJobRel(Collections.singletonList(employeeId));
        List<Map<String, Object>> tjgaResult = new ArrayList<>();
        // The code goes on only when the map is non-empty and "success" is exactly Boolean.TRUE;
        // otherwise it logs the map and hides advconap.
        if (!CollectionUtils.isEmpty(resultMap) && Boolean.TRUE.equals(resultMap.get("success"))) {
            Date currentTime = new Date();
            @SuppressWarnings("unchecked")
            Map<Long, List<Map<String, Object>>> data = (Map<Long, List<Map<String, Object>>>) resultMap.get("data");
            List<Map<String, Object>> resultList = data.get(employeeId);
            if (!CollectionUtils.isEmpty(resultList)) {
                //当前信息
                if ("1".equals(datastatus)) {
                    // Status "1" keeps records whose start date is strictly before now, so
                    // future-dated and undated records are dropped; a status other than "1" or "2"
                    // leaves the list unfiltered.
                    resultList = resultList.stream().filter(p -> p.get("startdate") != null
                            && ((Date) p.get("startdate")).before(currentTime)).collect(Collectors.toList());
                }
                //历史信息
                if ("2".equals(datastatus)) {
                    // Status "2" uses the "enddate" param as the cutoff; a record starting exactly
                    // at that instant is excluded because before is strict, and a missing param
                    // throws on toString.
                    LocalDateTime localDateTimeEnd = DateUtil.toLocalDateTime(customParams.get("enddate").toString());
                    Date endDate = DateUtil.toDate(localDateTimeEnd);
                    resultList = resultList.stream().filter(p -> p.get("startdate") != null
                            && ((Date) p.get("startdate")).before(endDate)).collect(Collectors.toList());
                }
                // Each record becomes one query key (applyjob, applygrade, enabledate), which
                // showEntryEntity later matches back against the service's jobId, jobGradeId and
                // enableDate.
                List<Map<String, Object>> params = new ArrayList<>();
                resultList.forEach(p -> {
                    Map<String, Object> param = new HashMap<>(4);
                    param.put("applyjob", p.get("job_id"));
                    param.put("applygrade", p.get("jobgrade_id"));
                    param.put("enabledate", p.get("startdate"));
                    params.add(param);
                });
                // If this line is not reached, tjgaResult stays an empty list, so no row can be
                // matched to an apply bill.
                tjgaResult = tdcApplicationService.queryApplyInfoByEmployeeId(employeeId, params);
                logger.info("tjgaResult:{}", tjgaResult);
            }
            // This is checked after filtering, so a list that the date filters emptied also hides
            // the panel.
            if (CollectionUtils.isEmpty(resultList)) {
                getView().setVisible(false, "advconap");
            } else {
                // Sorts by start date with the latest first, so the grid reads from the newest
                // adjustment down.
                Collections.sort(resultList, Comparator.comparing(map -> (Date) map.get("startdate"), Comparator.reverseOrder()));
                showEntryEntity(resultList, tjgaResult);
                this.getView().getParentView().setVisible(false, "jobevaluatedefault");
                // Pushes the visibility change made on the parent view to the client, because this
                // plugin belongs to the child view.
                this.getView().sendFormAction(this.getView().getParentView());
            }
        } else {
            logger.info("listEmpJobRel###resultMap:{}", resultMap);
            getView().setVisible(false, "advconap");
        }
    }

    /**
     * Builds the grid rows in one batch and writes the summary label; an empty list only sets the
     * label to zero for both counts.
     */
    private void showEntryEntity(List<Map<String, Object>> list, List<Map<String, Object>> tjgaResult) {
        Label briefLabel = this.getView().getControl("brieflabel");
        // Counts the rows matched to an apply bill, which feed the label's second placeholder.
        AtomicInteger successCount = new AtomicInteger();
        if (HRObjectUtils.isEmpty(list) || list.isEmpty()) {
            String briefLabelStr = ResManager.loadKDString("已调整{0}次职级/职等，其中{1}次为职级晋升调整", "TalentFileTjgaPlugin_1",
                    "tdc-tlmg-formplugin", "0", "0");
            briefLabel.setText(briefLabelStr);
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The batch row creation runs between beginInit and endInit; the two calls must stay
        // paired around it.
        model.beginInit();
        // The field order here must match the argument order of addRow below.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("job");
        setter.addField("joblevel");
        setter.addField("jobgrade");
        setter.addField("bsed");
        setter.addField("adjustsource");
        setter.addField("applybillno");
        setter.addField("applybillid");
        for (Map<String, Object> map : list) {
            String link = "";
            String source = "-";
            Object applyBillId = null;
            Long jobId = (Long) map.get("job_id");
            Long jobGradeId = (Long) map.get("jobgrade_id");
            Date startDate = (Date) map.get("startdate");
            ArrayList<HashMap<String, Object>> chgInfos = (ArrayList<HashMap<String, Object>>) map.get("chgInfos");
            // Only the first change info with chgmode "0" sets the source; if there is none, the
            // source stays "-" and the link stays empty.
            Optional<HashMap<String, Object>> addChgMode = chgInfos.stream().filter(p -> "0".equals(
                    p.get("chgmode"))).findFirst();
            if (addChgMode.isPresent()) {
                HashMap<String, Object> chgMap = addChgMode.get();
                Object chgaction = chgMap.get("chgaction");
                source = chgaction == null ? "-" : String.valueOf(chgaction);
                Long chgActionId = (Long) chgMap.get("chgaction_id");
                if (TJGA_CHG_ACTION_ID.equals(chgActionId)) {
                    // Job and grade ids are compared as strings (job 1001 matches "1001"), and the
                    // start date is compared with Date.equals.
                    Optional<Map<String, Object>> tjgaData = tjgaResult.stream().filter(p -> p.get("jobId").equals(jobId + "")
                            && p.get("jobGradeId").equals(jobGradeId + "") && p.get("enableDate").equals(startDate)).findFirst();
                    if (tjgaData.isPresent()) {
                        Map<String, Object> tjgaMap = tjgaData.get();
                        source = ResManager.loadKDString("职级晋升-{0}", "TalentFileTjgaPlugin_0",
                                "tdc-tlmg-formplugin", tjgaMap.get("applyTypeName"));
                        // With plan "P" and job "J" the link is "P-J"; with no plan name it is
                        // just "J".
                        String planName = tjgaMap.get("planName") == null ? "" :
                                tjgaMap.get("planName") + "-";
                        link = planName + tjgaMap.get("jobName");
                        applyBillId = tjgaMap.get("applyBillId");
                        successCount.getAndIncrement();
                    }
                }
            }
            // The link text goes into applybillno and the bill id into applybillid; the id stays
            // null for unmatched rows.
            setter.addRow(jobId, map.get("joblevel_id"), jobGradeId, startDate, source, link, applyBillId);
        }
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        // For example, 5 records with 2 matched fill the placeholders with 5 and 2.
        String briefLabelStr = ResManager.loadKDString("已调整{0}次职级/职等，其中{1}次为职级晋升调整", "TalentFileTjgaPlugin_1",
                "tdc-tlmg-formplugin", list.size(), successCount.get());
        briefLabel.setText(briefLabelStr);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // Only clicks in the bill-number column open anything.
        if ("applybillno".equals(fieldName)) {
            DynamicObject entryRow = getModel().getEntryRowEntity("entryentity", evt.getRowIndex());
            BillShowParameter billShowParameter = new BillShowParameter();
            Long applyBillId = entryRow.getLong("applybillid");
            // The Long is unboxed against 0, so a zero id opens no form.
            if (applyBillId != 0) {
                billShowParameter.setFormId("tjga_cerapply");
                billShowParameter.setPkId(applyBillId);
                billShowParameter.setStatus(OperationStatus.VIEW);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The empty action id passed to the close callback lets the closing tab call back
                // into this plugin.
                billShowParameter.setCloseCallBack(new CloseCallBack(this, ""));
                getView().showForm(billShowParameter);
            }
        }
    }
}
