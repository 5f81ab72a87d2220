/*
 * Builds a read-only grid of one employee's internal job applications in a talent-file detail
 * form, then shows a summary line with total and successful counts. The employee id and end date
 * come in as custom parameters, and the service is asked for records from a fixed 1900 start up to
 * that end. Records are sorted, written into "entryentity" in one batch, and the parent's default
 * panel is hidden. Clicking a row's "evaluation" link fetches that record's interview details and
 * opens them, Base64-serialized, in a modal "tlmg_talentfileevalu" form.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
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
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.TDCApplicationService;

public class TalentFileInnerInterviewPlugin extends HRCoreBaseBillList implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(TalentFileInnerInterviewPlugin.class);
    /**
     * Status code counted as a successful application when it appears in a record's "filestatus".
     */
    private static final String CHANGED = "F";
    private static final String APPLY_TIME = "applytime";
    private static final String OPERATE_TIME = "operatetime";
    private static final String FILE_STATUS = "filestatus";
    /**
     * One service instance is resolved when the class loads and shared by every instance of this
     * plugin.
     */
    private static final TDCApplicationService tdcApplicationService = ServiceFactory.getService(TDCApplicationService.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The "employee" parameter must arrive as a Long; any other boxed type fails this cast.
        long employeeId = (long) customParams.get("employee");
        // The lower bound is fixed, so in effect every record up to the end date is fetched.
        Date startDate = DateUtil.toDate(DateUtil.toLocalDate("1900-01-01"));
        // The end date is read through toString(), so it may be passed either as text or as an
        // object whose text form DateUtil can parse.
        LocalDateTime localDateTimeEnd = DateUtil.toLocalDateTime(customParams.get("enddate").toString());
        Date endDate = DateUtil.toDate(localDateTimeEnd);
        showEntryEntity(employeeId, startDate, endDate);
        getView().setStatus(OperationStatus.VIEW);
        // Clears the dirty flag that filling the grid would otherwise set, so the form is not
        // treated as edited when it closes.
        getModel().setDataChanged(false);
    }

    private void showEntryEntity(long employeeId, Date startDate, Date endDate) {
        List<Map<String, Object>> maps = tdcApplicationService.listInterviewRecord(employeeId, startDate, endDate);
        logger.info("tdcApplicationService.listInterviewRecord map:{}", maps);
        // With no records, "advconap" is hidden and the parent's default panel is left visible.
        if (CollectionUtils.isEmpty(maps) || maps.isEmpty()) {
            getView().setVisible(Boolean.FALSE, "advconap");
            return;
        }
        showCardEntry(maps);
        // The default panel lives on the parent form, so the parent view must be addressed here
        // rather than this one.
        getView().getParentView().setVisible(Boolean.FALSE, "innerinterviewdefault");
        // 核心逻辑，强制父模型赋值！！！
        getView().sendFormAction(getView().getParentView());
    }

    /**
     * Sorts by operate time, newest first. Because reversed() turns the whole null-aware
     * comparator around, entries whose time parses to null come first rather than last. The sort,
     * like the rows below, reads operate time as "yyyy-MM-dd HH:mm:ss" text or as a Date.
     */
    private void showCardEntry(List<Map<String, Object>> maps) {
        // 按处理时间倒序排列
        maps = maps.stream().sorted(Comparator.comparing(p -> p.get(OPERATE_TIME) instanceof String ?
                DateUtils.stringToDate((String) p.get(OPERATE_TIME), DatePattern.YYYY_MM_DD_HH_MM_SS) : (Date) p.get(OPERATE_TIME), Comparator.nullsLast(Date::compareTo).reversed())).collect(Collectors.toList());
        AtomicInteger successCount = new AtomicInteger();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit bracket the batch insert so the rows load as initial data rather
        // than as field edits.
        model.beginInit();
        // The order in which fields are added defines the column order of every addRow array
        // below.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("posname", new Object[0]);
        setter.addField("startdate", new Object[0]);
        setter.addField("applydate", new Object[0]);
        setter.addField("status", new Object[0]);
        setter.addField("id", new Object[0]);
        maps.forEach((map) -> {
            Date applyTime;
            if (map.get(APPLY_TIME) instanceof String) {
                applyTime = DateUtils.stringToDate(map.get(APPLY_TIME).toString(), DatePattern.YYYY_MM_DD_HH_MM_SS);
            } else {
                applyTime = (Date) map.get(APPLY_TIME);
            }

            //有任命的处理时间
            Date operateTime = new Date();
            if (map.get(OPERATE_TIME) instanceof String) {
                operateTime = DateUtils.stringToDate(map.get(OPERATE_TIME).toString(), DatePattern.YYYY_MM_DD_HH_MM_SS);
            } else {
                operateTime = (Date) map.get(OPERATE_TIME);
            }

            // Only an exact match of "F" counts; a null or other status leaves the count
            // unchanged.
            if (CHANGED.equals(map.get(FILE_STATUS))) {
                successCount.getAndIncrement();
            }

            // Columns map by position: "position" fills posname, apply time fills startdate,
            // operate time fills applydate, and "filestatus" fills status. For example, an "F"
            // record with id 7 becomes a row whose status is "F" and whose hidden id is 7.
            setter.addRow(new Object[]{map.get("position"), applyTime, operateTime, map.get(FILE_STATUS), map.get("id")});
        });

        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();

        //设置表头显示总数和成功数
        String briefLabelStr = ResManager.loadKDString("已参加{0}次内部应聘，其中{1}次应聘成功", "TalentFileInnerInterviewPlugin_1", "tdc-tlmg-formplugin", new Object[]{maps.size(), successCount.get()});
        Label briefLabel = this.getView().getControl("brieflabel");
        briefLabel.setText(briefLabelStr);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only the "evaluation" column reacts; clicks on other hyperlink columns are ignored.
        if ("evaluation".equals(hyperLinkClickEvent.getFieldName())) {
            int index = hyperLinkClickEvent.getRowIndex();
            // The row's id field holds the record id used for the detail lookup; the opened form
            // gets the details found.
            long id = Long.parseLong(getView().getModel().getValue("id", index).toString());
            String info = ResManager.loadKDString("未参加面试或无面试结果。", "TalentFileInnerInterviewPlugin_0", "tdc-tlmg-formplugin");

            List<Map<String, Object>> list = tdcApplicationService.listInterviewDetail(id);
            // With no details found, a tip is shown and no form is opened.
            if (CollectionUtils.isEmpty(list)) {
                getView().showTipNotification(info);
                return;
            }

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("tlmg_talentfileevalu");
            // The list is passed as Base64 text under "interviewInfoList", which the receiving
            // form decodes back into the same list of maps.
            formShowParameter.setCustomParam("interviewInfoList", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(list));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            //打开模态页面
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Registers this plugin for the grid's hyperlink clicks so that hyperLinkClick is called.
        entryGrid.addHyperClickListener(this);
    }
}
