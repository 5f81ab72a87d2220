/*
 * Fills the interview-evaluation grid of a modal form from a list of evaluation maps that its
 * opener passes in Base64 under "interviewInfoList". Rows are sorted by evaluation date, and each
 * gets the interviewer, content, formatted date, result, the evaluation ids and a fixed "view
 * details" link text. The result code also toggles two form-level controls, "pass" and "unpass".
 * Clicking a row's "evaludetail" link reads that row's stored ids and opens the "tsirm_intvevl"
 * bill in view mode, as a modal on the grandparent view.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;

/**
 * 人才档案内部应聘面试详情评估
 */
public class TalentFileInterviewEvaluDetailPlugin extends HRCoreBaseBillList implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(TalentFileInterviewEvaluDetailPlugin.class);
    /**
     * Result codes compared with "intvResult": "A" shows the "pass" control and "B" the "unpass"
     * control.
     */
    private static final String PASS_A = "A";
    private static final String UN_PASS_B = "B";
    private static final String PASS = "pass";
    private static final String UN_PASS = "unpass";
    /**
     * These keys serve both as map keys in the passed list and as field names in the grid.
     */
    private static final String EVL_ID = "evlid";
    private static final String EVL_TABLE_ID = "evltableid";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String interviewInfoListStr = formShowParameter.getCustomParam("interviewInfoList").toString();
        // The custom parameter must be present; otherwise toString() on it fails before
        // deserialization.
        List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(interviewInfoListStr);
        logger.info("interviewInfoListStr:{}", list);

        showEntryEntity(list);
        getModel().setDataChanged(false);
    }

    private void showEntryEntity(List<Map<String, Object>> list) {
        // An empty or null list leaves the grid with no rows and both result controls untouched.
        if (HRObjectUtils.isEmpty(list) || list.isEmpty()) {
            return;
        }
        // Newest evaluation first. Because the null-aware comparator is reversed as a whole, maps
        // with no "evaluateDate" sort ahead of dated ones.
        list = list.stream().sorted(Comparator.comparing(p -> (Date) p.get("evaluateDate"), Comparator.nullsLast(Date::compareTo).reversed())).collect(Collectors.toList());
        // Creates all rows at once; rowIndex[i] is the grid row for the i-th sorted map.
        int[] rowIndex = this.getModel().batchCreateNewEntryRow("entryentity", list.size());

        for (int i = 0; i < list.size(); i++) {
            this.getModel().setValue("evaluperson", list.get(i).get("interviewerName"), rowIndex[i]);
            this.getModel().setValue("evalucontent", list.get(i).get("content"), rowIndex[i]);

            Date evaluateDate = (Date) list.get(i).get("evaluateDate");
            // The date is stored as "yyyy-MM-dd HH:mm:ss" text; a missing date leaves the cell
            // empty.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (evaluateDate != null) {
                this.getModel().setValue("evaluatedate", simpleDateFormat.format(evaluateDate), rowIndex[i]);
            }

            this.getModel().setValue("evaluresult", list.get(i).get("intvResult"), rowIndex[i]);

            // A null "intvResult" throws here, after the raw value has already been written to the
            // row.
            String intvResult = list.get(i).get("intvResult").toString();
            // "pass" and "unpass" are form-level controls, so each row overwrites the previous
            // setting and the last row in sorted order decides what is shown.
            if (PASS_A.equals(intvResult)) {
                getView().setVisible(true, PASS);
                getView().setVisible(false, UN_PASS);
            } else if (UN_PASS_B.equals(intvResult)) {
                getView().setVisible(false, PASS);
                getView().setVisible(true, UN_PASS);
            } else {
                getView().setVisible(false, PASS);
                getView().setVisible(false, UN_PASS);
            }

            this.getModel().setValue("evlid", list.get(i).get(EVL_ID), rowIndex[i]);
            this.getModel().setValue("evltableid", list.get(i).get(EVL_TABLE_ID), rowIndex[i]);
            this.getModel().setValue("evaludetail", ResManager.loadKDString("查看面试详情", "TalentFileInterviewEvaluDetailPlugin_0",
                    "tdc-tlmg-formplugin"), rowIndex[i]);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        if ("evaludetail".equals(hyperLinkClickEvent.getFieldName())) {
            int index = hyperLinkClickEvent.getRowIndex();
            // Both ids are read back as text from hidden row fields and parsed to long when the
            // bill is opened.
            String evlId = getView().getModel().getValue(EVL_ID, index).toString();
            String evlTableId = getView().getModel().getValue(EVL_TABLE_ID, index).toString();
            showTsirmIntvEvlPage(evlId, evlTableId);
        }
    }

    public void showTsirmIntvEvlPage(String evlId, String evlTableId) {
        logger.info("showTsirmIntvEvlPage evlId:{},evltableId:{}", evlId, evlTableId);
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("tsirm_intvevl");
        // The same evaluation id serves as the bill's primary key and as the "evlId" parameter,
        // while the table id is passed as "evlFormId".
        showParameter.setPkId(Long.parseLong(evlId));
        showParameter.setCustomParam("evlId", Long.parseLong(evlId));
        showParameter.setCustomParam("evlFormId", Long.parseLong(evlTableId));
        showParameter.setCustomParam("sourceType", "view");
        showParameter.setCustomParam("previewData", null);
        showParameter.setBillStatus(kd.bos.bill.BillOperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //打开模态页面
        this.getView().getParentView().getParentView().showForm(showParameter);
        // Sends the grandparent's queued client actions, including the showForm above, so they
        // take effect from this form's request.
        getView().sendFormAction(this.getView().getParentView().getParentView());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }
}
