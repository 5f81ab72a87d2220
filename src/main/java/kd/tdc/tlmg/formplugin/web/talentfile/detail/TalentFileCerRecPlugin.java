/*
 * Lists an employee's qualification-certification records as read-only entry rows, with a summary
 * label above them. beforeBindData reads the employee id and end date from the custom parameters.
 * It then has showEntryEntity query records from a fixed start of 1900-01-01 up to that end date.
 * Each record becomes a row with a formatted enable-date range. A record counts as passed when it
 * is in effect today or its end result is PASS, and no record is counted twice. With no records,
 * "advconap" is hidden. Otherwise the summary text is set, and the parent's "qualicertdefault"
 * control is hidden and pushed to the parent view.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.DateUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.tdcs.bussiness.application.CerProcessRecordApplicationService;

/**
 * 人员台账-任职资格认证插件
 */
public class TalentFileCerRecPlugin extends HRCoreBaseBillList {

    private static final Log logger = LogFactory.getLog(TalentFileCerRecPlugin.class);
    /**
     * This end-result code counts a record as passed.
     */
    private static final String PASS = "10";
    /**
     * A disable date compared past this bound is shown as long-term instead of as a date.
     */
    private static final String MAX_DATE = "2099-01-01";
    /**
     * A single service instance is shared by all instances of this plugin.
     */
    private static final CerProcessRecordApplicationService cerProcessRecordApplicationService = new CerProcessRecordApplicationService();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取页面参数
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // "employee" must hold a Long, because the cast unboxes it. "enddate" must have a string
        // form that DateUtil.toLocalDateTime can parse.
        long employeeId = (long) customParams.get("employee");
        Date startDate = DateUtil.toDate(DateUtil.toLocalDate("1900-01-01"));
        LocalDateTime localDateTimeEnd = DateUtil.toLocalDateTime(customParams.get("enddate").toString());
        Date endDate = DateUtil.toDate(localDateTimeEnd);
        // 显示分录
        this.showEntryEntity(employeeId, startDate, endDate);
        this.getView().setStatus(OperationStatus.VIEW);
        // Clears the changed flag after showEntryEntity has written the rows, so the filled
        // entries are not treated as edits.
        this.getModel().setDataChanged(false);
    }


    /**
     * 根据日期区间显示分录信息表
     *
     * @param employeeId 人员id
     * @param startDate 起始日期
     * @param endDate 结束日期
     */
    private void showEntryEntity(long employeeId, Date startDate, Date endDate) {
        List<Map<String, Object>> maps = cerProcessRecordApplicationService.queryCerApplyResultByEmpIdAndDate(employeeId, startDate, endDate);
        logger.info("TalentFileCerRecPlugin.cerProcessRecordApplicationService.queryCerApplyResultByEmpIdAndDate.map:{}", maps);
        // An AtomicInteger is used because the count is incremented inside the forEach lambda.
        AtomicInteger successCount = new AtomicInteger(0);
        //若不存在认证流程信息 则隐藏控件
        if (CollectionUtils.isEmpty(maps) || maps.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, "advconap");
        } else {
            // 遍历得到数据
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // beginInit and endInit bracket the batch row creation that follows.
            model.beginInit();
            // The order of addField calls must match the order of values in each addRow array. The
            // computed enableRange goes into the "enabledate" column.
            TableValueSetter setter = new TableValueSetter();
            setter.addField("cerstandtxt");
            setter.addField("cerleveltxt");
            setter.addField("submittime");
            setter.addField("enabledate");
            setter.addField("cerresult");
            setter.addField("appealresult");
            // One "now" is captured, so every row is judged against the same instant.
            Date date = new Date();
            Date maxDateTime = null;
            try {
                maxDateTime = HRDateTimeUtils.parseDate(MAX_DATE);
            } catch (ParseException parseException) {
                // On a parse failure the error is only logged, and processing continues with
                // maxDateTime left null.
                logger.error("HRDateTimeUtils.parseDate(MAX_DATE) error", parseException);
            }
            // This copy exists because the lambda may only capture an effectively final variable,
            // and maxDateTime is assigned twice.
            Date finalMaxDateTime = maxDateTime;
            IntStream.range(0, maps.size()).forEach(i -> {
                Date effectDate = (Date) maps.get(i).get("effectDate");
                Date expireDate = (Date) maps.get(i).get("expireDate");
                Date enableDate = (Date) maps.get(i).get("enabledate");
                Date disEnableDate = (Date) maps.get(i).get("disenabledate");
                // 当前日期大于生效日期
                boolean flag = effectDate != null && effectDate.getTime() <= date.getTime() && (expireDate == null || date.getTime() <= expireDate.getTime());
                if (flag) {
                    successCount.incrementAndGet();
                }
                String enableRange = "";
                String enableDateStr = "";
                String disEnableDateStr = "";

                if (enableDate != null) {
                    enableDateStr = HRDateTimeUtils.format(enableDate, "yyyy-MM-dd");
                }
                if (null != disEnableDate) {
                    // When HRDateTimeUtils.dayBefore holds for MAX_DATE against the disable date,
                    // the range end becomes the localized "long-term" text.
                    if (HRDateTimeUtils.dayBefore(finalMaxDateTime, disEnableDate)) {
                        disEnableDateStr = ResManager.loadKDString("长期", "TalentFileCerRecPlugin_0", "tdc-tlmg-formplugin", new Object[0]);
                    } else {
                        disEnableDateStr = HRDateTimeUtils.format(disEnableDate, "yyyy-MM-dd");
                    }
                } else {
                    // A missing disable date makes the range end with the localized "to present"
                    // text.
                    disEnableDateStr = ResManager.loadKDString("至今", "TalentFileCerRecPlugin_1", "tdc-tlmg-formplugin", new Object[0]);
                }
                // Every branch above gives disEnableDateStr a value, so whether the range appears
                // depends on enableDate. With a null enableDate the column stays empty. With an
                // enable date and no disable date, it reads "yyyy-MM-dd ~ 至今".
                if (!HRStringUtils.isEmpty(enableDateStr) && !HRStringUtils.isEmpty(disEnableDateStr)) {
                    enableRange = enableDateStr + " ~ " + disEnableDateStr;
                }

                setter.addRow(new Object[]{maps.get(i).get("cerstandtxt"),
                        maps.get(i).get("cerleveltxt"), maps.get(i).get("submittime"), enableRange, maps.get(i).get("cerresult"), maps.get(i).get("appealresult")});
                // An end result of "10" counts a record not already counted as in effect.
                if (!flag && PASS.equals(maps.get(i).get("endresult"))) {
                    //通过申请计数+1
                    successCount.incrementAndGet();
                }
            });
            model.batchCreateNewEntryRow("entryentity", setter);
            model.endInit();

            // 界面的人员参加任职资格认证简要信息展示
            String briefLabelStr = ResManager.loadKDString("已参加{0}次任职资格认证，其中{1}次认证通过", "TalentFileCerRecPlugin_2", "tdc-tlmg-formplugin", maps.size(), successCount.get());
            // maps.size() counts all returned records and successCount counts passed ones. For
            // example, three records, one in effect and another with end result "10", read "3 …
            // 2".
            Label briefLabel = this.getView().getControl("brieflabel");
            briefLabel.setText(briefLabelStr);
            // The parent's default placeholder is hidden, and sendFormAction pushes that change to
            // the parent's client view.
            this.getView().getParentView().setVisible(Boolean.FALSE, "qualicertdefault");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }
}
