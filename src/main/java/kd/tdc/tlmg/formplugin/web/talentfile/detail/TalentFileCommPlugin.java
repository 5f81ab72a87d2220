/*
 * Lists an employee's committee-service records as read-only entry rows with a summary label.
 * Records whose status equals UN_EFFECT are dropped. The rest are sorted by effect date, with ties
 * ordered by expire date. They are then written newest first, and those in effect today are
 * counted. If there are no records, or every record is UN_EFFECT, "advconap" is hidden and nothing
 * is written. Otherwise the summary is set, and the parent's "committeedefault" control is hidden
 * and pushed to the parent view.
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
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.DateUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.tdcs.bussiness.application.CommUserApplicationService;

/**
 * 人员台账-附属信息/专委会任职经历信息
 */
public class TalentFileCommPlugin extends HRCoreBaseBillList {

    private static final Log logger = LogFactory.getLog(TalentFileCommPlugin.class);

    /**
     * A single service instance is shared by all instances of this plugin.
     */
    private static final CommUserApplicationService commUserApplicationService = new CommUserApplicationService();

    /**
     * 未生效状态
     */
    private static final String UN_EFFECT = "10";
    /**
     * Status key in each result map; records whose value equals UN_EFFECT are filtered out.
     */
    private static final String USER_STATUS = "userstatus";
    /**
     * Map keys read by the sort, which expects Date values. After filtering, every kept record
     * needs a non-null effect date, or Comparator.comparing fails.
     */
    private static final String EFFECT_DATE = "effectDate";
    private static final String EXPIRE_DATE = "expireDate";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取页面参数
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // As in the certification plugin, "employee" must be a Long, and "enddate" must be
        // parseable by DateUtil.toLocalDateTime.
        long employeeId = (long) customParams.get("employee");
        Date startDate = DateUtil.toDate(DateUtil.toLocalDate("1900-01-01"));
        LocalDateTime localDateTimeEnd = DateUtil.toLocalDateTime(customParams.get("enddate").toString());
        Date endDate = DateUtil.toDate(localDateTimeEnd);
        // 显示分录
        this.showEntryEntity(employeeId, startDate, endDate);
        this.getView().setStatus(OperationStatus.VIEW);
        this.getModel().setDataChanged(false);
    }


    /**
     * 根据日期区间显示分录信息表
     *
     * @param employeeId 人员id
     * @param startDate  起始日期
     * @param endDate    结束日期
     */
    private void showEntryEntity(long employeeId, Date startDate, Date endDate) {
        List<Map<String, Object>> maps = commUserApplicationService.queryCommUserWorkExpByEmployeeIdAndEffectDate(employeeId, startDate, endDate);
        logger.info("TalentFileCommPlugin.commUserApplicationService.queryCommUserWorkExpByEmployeeIdAndEffectDate.map:{}", maps);
        AtomicInteger successCount = new AtomicInteger(0);

        //若不存在生效的任职信息 则隐藏控件
        if (HRObjectUtils.isEmpty(maps) || maps.stream().allMatch(map -> UN_EFFECT.equals(map.get(USER_STATUS)))) {
            // Hides the section both when the query returns nothing and when every record is
            // UN_EFFECT.
            this.getView().setVisible(Boolean.FALSE, "advconap");
        } else {
            // 删除不生效的记录
            maps = maps.stream().filter(map -> !UN_EFFECT.equals(map.get(USER_STATUS))).sorted((o1, o2) -> {
                // The first sort orders records by expire date. The second, stable sort by effect
                // date keeps that order among equal effect dates, so ties end up ordered by expire
                // date with missing ones last.
                if (o2.get(EXPIRE_DATE) == null || o1.get(EXPIRE_DATE) == null) {
                    // no expire date sorts last
                    return Boolean.compare(o1.get(EXPIRE_DATE) == null, o2.get(EXPIRE_DATE) == null);
                } else {
                    // Both expire dates are present here, so they are compared ascending.
                    return ((Date) o1.get(EXPIRE_DATE)).compareTo((Date) o2.get(EXPIRE_DATE));
                }
            }).sorted(Comparator.comparing(e -> (Date) e.get(EFFECT_DATE))).collect(Collectors.toList());

            // 遍历得到数据
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            // Row values must follow this field order: commorgname, rolename, effectdate,
            // expiredate.
            TableValueSetter setter = new TableValueSetter();
            setter.addField("commorgname");
            setter.addField("rolename");
            setter.addField("effectdate");
            setter.addField("expiredate");
            Date date = new Date();
            // Walks the sorted list backwards, so rows appear with the latest effect date first.
            // For an equal effect date, a record without an expire date is written before one that
            // has one.
            for (int i = maps.size() - 1; i >= 0; i--) {
                Date effectDate = (Date) maps.get(i).get("effectDate");
                Date expireDate = (Date) maps.get(i).get("expireDate");
                // 当前日期大于生效日期
                boolean flag = effectDate != null && effectDate.getTime() <= date.getTime() && (expireDate == null || date.getTime() <= expireDate.getTime());
                if (flag) {
                    successCount.incrementAndGet();
                }
                // Values come from camel-case map keys, while the entry fields use lower-case
                // names.
                setter.addRow(new Object[]{maps.get(i).get("commOrgName"), maps.get(i).get("roleName"), maps.get(i).get("effectDate"), maps.get(i).get("expireDate")});
            }
            model.batchCreateNewEntryRow("entryentity", setter);
            model.endInit();

            // 界面的人员任职专委经历简要信息展示
            String briefLabelStr = ResManager.loadKDString("共{0}段专委会任职经历，其中{1}段在任", "TalentFileCommPlugin_0", "tdc-tlmg-formplugin", maps.size(), successCount.get());
            // For example, four kept records with two in effect today read "4 … 2".
            Label briefLabel = this.getView().getControl("brieflabel");
            briefLabel.setText(briefLabelStr);
            // The parent's default placeholder is hidden, and sendFormAction pushes that change to
            // the parent's client view.
            this.getView().getParentView().setVisible(false, "committeedefault");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }
}
