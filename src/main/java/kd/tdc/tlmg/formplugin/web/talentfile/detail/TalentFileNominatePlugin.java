/*
 * Fills a read-only grid with one employee's nomination records and shows a summary of how many
 * nominations ended in a successful appointment. As in the interview plugin, it reads the employee
 * id and end date from custom parameters and queries the service from a fixed 1900 start date.
 * Records are added in reverse of the order the service returns them, and the position name falls
 * back to the standard position when the position type is "0". Once the rows are written, it sets
 * "brieflabel", hides the parent's "nominatedefault" panel and sends the parent's actions.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.DateUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.TDCApplicationService;

public class TalentFileNominatePlugin extends HRCoreBaseBillList {

    private static final Log logger = LogFactory.getLog(TalentFileNominatePlugin.class);
    /**
     * Resolved once per class and shared by all plugin instances.
     */
    private static final TDCApplicationService tdcApplicationService = ServiceFactory.getService(TDCApplicationService.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The "employee" parameter must be a boxed Long for this cast to succeed.
        long employeeId = (long) customParams.get("employee");
        Date startDate = DateUtil.toDate(DateUtil.toLocalDate("1900-01-01"));
        LocalDateTime localDateTimeEnd = DateUtil.toLocalDateTime(customParams.get("enddate").toString());
        Date endDate = DateUtil.toDate(localDateTimeEnd);
        showEntryEntity(employeeId, startDate, endDate);
        getView().setStatus(OperationStatus.VIEW);
        getModel().setDataChanged(false);
    }

    private void showEntryEntity(long employeeId, Date startDate, Date endDate) {
        List<Map<String, Object>> maps = tdcApplicationService.listNominateRecord(employeeId, startDate, endDate);
        logger.info("TalentFileNominatePlugin.tdcApplicationService.listNominateRecord.map:{}", maps);
        AtomicInteger successCount = new AtomicInteger();
        // With no records, "advconap" is hidden and the parent's default panel and summary label
        // are left as they are.
        if (HRObjectUtils.isEmpty(maps) || maps.isEmpty()) {
            getView().setVisible(Boolean.FALSE, "advconap");
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        // addField order fixes the column order that each addRow array below must follow.
        setter.addField("company", new Object[0]);
        setter.addField("dep", new Object[0]);
        setter.addField("posname", new Object[0]);
        setter.addField("jobname", new Object[0]);
        setter.addField("apostype", new Object[0]);
        setter.addField("type", new Object[0]);
        setter.addField("nomineename", new Object[0]);
        setter.addField("nominatetime", new Object[0]);
        setter.addField("recommendreason", new Object[0]);
        setter.addField("status", new Object[0]);
        setter.addField("remark", new Object[0]);

        // Iterates from the last map to the first, so the service's last record becomes the grid's
        // first row; with three records, rows come out as indexes 2, 1, 0.
        for (int i = maps.size() - 1; i >= 0; i--) {
            Map<String, Object> map = maps.get(i);
            String posName = map.get("aposition_name") == null ? "" : map.get("aposition_name").toString();
            String positionType = map.get("positiontype") == null ? "" : map.get("positiontype").toString();

            // Position type "0" shows the standard position name instead of the concrete position;
            // a missing name becomes "".
            if ("0".equals(positionType)) {
                posName = map.get("astandardposition_name") == null ? "" : map.get("astandardposition_name").toString();
            }

            String jobName = map.get("ajob_name") == null ? "" : map.get("ajob_name").toString();
            // Only appointment status "2" counts toward the success total in the summary.
            if ("2".equals(map.get("appointstatus"))) {
                successCount.getAndIncrement();
            }

            // Values follow the field order above, from "acompany_name" to company through
            // "terminationidea" to remark.
            setter.addRow(new Object[]{
                    map.get("acompany_name"),
                    map.get("aadminorg_name"),
                    posName,
                    jobName,
                    map.get("apostype_name"),
                    map.get("appointtype_id"),
                    map.get("nominateper_id"),
                    map.get("nominatedate"),
                    map.get("appointreason"),
                    map.get("appointstatus"),
                    map.get("terminationidea")
            });
        }
        // Inserted in one batch within init mode, so the rows count as loaded data.
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        //设置表头显示总数和成功数
        String briefLabelStr = ResManager.loadKDString("已被提名{0}次，其中{1}次任命成功", "TalentFileNominatePlugin_0", "tdc-tlmg-formplugin",
                new Object[]{maps.size(), successCount.get()});
        Label briefLabel = this.getView().getControl("brieflabel");
        briefLabel.setText(briefLabelStr);
        // The parent's placeholder panel is hidden only when there is at least one nomination.
        this.getView().getParentView().setVisible(Boolean.FALSE, "nominatedefault");
        // 核心逻辑，强制父模型赋值！！！
        this.getView().sendFormAction(this.getView().getParentView());
    }

}
