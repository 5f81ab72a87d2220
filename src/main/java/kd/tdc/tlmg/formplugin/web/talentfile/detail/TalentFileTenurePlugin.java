/*
 * Fills the tenure-record grid of a talent file for the employee and end date passed as custom
 * show parameters. All records from a fixed early start date up to that end date are loaded in one
 * batch. A summary label counts total and active tenures, and the parent view's default
 * placeholder is then hidden. A hyperlink in each row opens that tenure record using the id stored
 * in the hidden "tenure" column.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.base.BaseShowParameter;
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
import kd.bos.permission.cache.util.DateUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.TDCApplicationService;

/**
 * 人才档案中任职记录插件
 */
public class TalentFileTenurePlugin extends HRCoreBaseBillList implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(TalentFileTenurePlugin.class);
    /**
     * Tenure status codes that both count as "in office" for the summary label.
     */
    private static final String PROBATION = "10";
    private static final String IN_OFFICE = "30";
    private static final String REAL_START_DATE = "realstartdate";
    private static final String TENURE_STATUS = "tenurestatus";
    private static final TDCApplicationService tdcApplicationService = ServiceFactory.getService(TDCApplicationService.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取自定义参数 确定查询开始查询结束时间
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The "employee" parameter must be a boxed Long; unboxing a null or another number type
        // throws here.
        long employeeId = (long) customParams.get("employee");
        // 查询开始时间为 1900 年，以查询所有历史任职记录
        Date startDate = DateUtil.toDate(DateUtil.toLocalDate("1900-01-01"));
        // 结束时间
        LocalDateTime localDateTimeEnd = DateUtil.toLocalDateTime(customParams.get("enddate").toString());
        Date endDate = DateUtil.toDate(localDateTimeEnd);
        // 展示任职记录分录信息
        this.showEntryEntity(employeeId, startDate, endDate);
        this.getView().setStatus(OperationStatus.VIEW);
        // Clears the changed flag after the rows are loaded, so the filled grid does not count as
        // an edit of the view.
        this.getModel().setDataChanged(false);
    }

    private void showEntryEntity(long employeeId, Date startDate, Date endDate) {
        List<Map<String, Object>> maps = tdcApplicationService.listTenureRecord(employeeId, startDate, endDate);
        logger.info("TalentFileTenurePlugin.tdcApplicationService.listTenureRecord.map:{}", maps);
        AtomicInteger count = new AtomicInteger();
        // With no records the grid area "advconap" is hidden and the method returns before the
        // summary label is set, so the parent's "tenuredefault" placeholder stays visible.
        if (HRObjectUtils.isEmpty(maps) || maps.isEmpty()) {
            //预览模板默认显示
            this.getView().setVisible(Boolean.FALSE, "advconap");
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The rows are written between beginInit and endInit as a single batch.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("company");
        setter.addField("dep");
        setter.addField("posname");
        setter.addField("jobname");
        setter.addField("apostype");
        setter.addField("startdate");
        setter.addField("enddate");
        setter.addField(TENURE_STATUS);
        setter.addField("tenure");
        // Values in each addRow must follow the addField order above, so the record id lands in
        // the last field, "tenure", which hyperLinkClick reads back.
        maps.forEach(map -> {
            String posName = map.get("position_name") == null ? "" : map.get("position_name").toString();
            String positionType = map.get("apositiontype") == null ? "" : map.get("apositiontype").toString();
            // When apositiontype is "0", the standard post name replaces the position name.
            if ("0".equals(positionType)) {
                posName = map.get("standardpost_name") == null ? "" : map.get("standardpost_name").toString();
            }
            String jobName = map.get("job_name") == null ? "" : map.get("job_name").toString();
            // Statuses are compared as strings, so a status stored as a number is not counted.
            if (PROBATION.equals(map.get(TENURE_STATUS)) || IN_OFFICE.equals(map.get(TENURE_STATUS))) {
                count.getAndIncrement();
            }
            setter.addRow(new Object[]{map.get("company_name"), map.get("adminorg_name"), posName, jobName,
                    map.get("apostype_name"), map.get(REAL_START_DATE), map.get("realenddate"), map.get(TENURE_STATUS), map.get(
                    "id")});
        });
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        // 处理 任期段数 提示信息
        String briefLabelStr = ResManager.loadKDString("共{0}段任期，其中{1}段在任", "TalentFileTenurePlugin_0", "tdc-tlmg-formplugin", new Object[]{maps.size(), count.get()});
        Label briefLabel = this.getView().getControl("brieflabel");
        briefLabel.setText(briefLabelStr);
        //预览模板默认显示
        this.getView().getParentView().setVisible(Boolean.FALSE, "tenuredefault");
        // Pushes the visibility change made on the parent view to the parent's client, since this
        // plugin belongs to the child view.
        this.getView().sendFormAction(this.getView().getParentView());
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Registers this plugin for grid hyperlink clicks so hyperLinkClick below is called.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only the "hyperlink" column opens a record; clicks on other link fields are ignored.
        if ("hyperlink".equals(hyperLinkClickEvent.getFieldName())) {
            int index = hyperLinkClickEvent.getRowIndex();
            // Reads the tenure id stored in the hidden "tenure" column of the clicked row and
            // opens that record of form "cadm_tenure" in a new main tab.
            long tenureId = Long.parseLong(this.getView().getModel().getValue("tenure", index).toString());
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("cadm_tenure");
            baseShowParameter.setPkId(tenureId);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setAppId("1W6FQ9DP=KX3");
            this.getView().showForm(baseShowParameter);
        }
    }

}
