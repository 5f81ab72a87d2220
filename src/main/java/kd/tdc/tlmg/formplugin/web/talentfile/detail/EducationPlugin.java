/*
 * Fills one education-experience card in a read-only view from a list of maps passed as the "data"
 * custom parameter, using the entry at the zero-based index given by "currSize".
 * afterCreateNewData sends each key in LABEL_LIST to a model field, a label's text or the page
 * cache. The "morelabel" value is cached as a Base64 string, and when the "labelapn" tip is about
 * to open, beforeShowTips copies that string into the tip form's custom parameters. The tip
 * therefore gets a value only after afterCreateNewData has run.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 人员台账-教育经历插件
 */
public class EducationPlugin extends HRDynamicFormBasePlugin implements TipsListener {

    /**
     * Only afterShowTips writes to this logger.
     */
    private static final Log LOG = LogFactory.getLog(EducationPlugin.class);

    /**
     * 视图List
     */
    private static final List<String> LABEL_LIST = Arrays.asList("admissiondate", "gradutiondate", "graduateschool",
            "collegedepartment", "ishighestdegree", "isoverseas", "iscollegecharact1", "iscollegecharact2", "iscollegecharact3",
            "iscollegecharact4", "iscollegecharact5", "education", "degree", "collegecountry", "edunature", "major", "labelapn", "morelabel");

    /**
     * Serves two roles: the control key whose tip shows extra labels, and the data key whose value
     * becomes that label's "+" text.
     */
    private static final String LABELAPN = "labelapn";

    /**
     * Serves as both the data-map key and the page-cache key that carry the extra-label payload
     * from afterCreateNewData to the tip.
     */
    private static final String MORELABEL = "morelabel";

    /**
     * 注册监听
     *
     * @param evt
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // Without this listener, beforeShowTips never fires for the label, and the extra-label tip
        // gets no data.
        Label labelapn = this.getControl("labelapn");
        labelapn.addTipsListener(this);


    }


    /**
     * 弹出前事件
     *
     * @param evt
     */
    @Override
    public void beforeShowTips(BeforeShowTipsEvent evt) {
        //显示更多标签悬浮栏
        showMoreLabel(evt);
    }

    /**
     * Acts only for the labelapn control, and creates a show parameter when the event has none so
     * the custom parameter has somewhere to go.
     */
    private void showMoreLabel(BeforeShowTipsEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (LABELAPN.equals(key)) {
            FormShowParameter fsp = evt.getFormshowParameter();
            if (fsp == null) {
                fsp = new FormShowParameter();
                evt.setFormshowParameter(fsp);
            }
            // Passes the cached Base64 string unchanged, so the tip form receives the serialized
            // value; the value is null if afterCreateNewData has not cached it yet.
            fsp.setCustomParam("morelabel", this.getPageCache().get("morelabel"));
        }
    }

    /**
     * 弹出之后事件
     *
     * @param afterShowTipsEvent
     */
    @Override
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {
        // Only logs; nothing happens after the tip is shown.
        LOG.info("kd.tdc.tlmg.formplugin.web.talentfile.detail.EducationPlugin.afterShowTips()");
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // Forces view status before the form opens, so every field on the card is read-only.
        args.getFormShowParameter().setStatus(OperationStatus.VIEW);

    }

    /**
     * 界面插入
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Every key in LABEL_LIST must map to a non-null value in the chosen entry, because each
        // value is later compared with equals.
        List<Map<String, Object>> sortEduExpList = (List<Map<String, Object>>) fsp.getCustomParam("data");
        //页码
        int currSize = fsp.getCustomParam("currSize");

        // 如果当前存在多行教育经历，且当前为最后一行，则隐藏分割线
        if (sortEduExpList.size() > 1 && sortEduExpList.size() == currSize + 1) {
            // The separator is hidden only on the last card of a multi-card list. For example,
            // size 3 with currSize 2 hides it, while a single-entry list keeps it.
            this.getView().setVisible(Boolean.FALSE, "line");
        }
        //教育
        Map<String, Object> eduExpInfo = sortEduExpList.get(currSize);

        // Routes each key to one of four places: the school or department field, a flag label, the
        // page cache, or a plain model field. Any value equal to "0" is then hidden, even after it
        // was set.
        for (String s : LABEL_LIST) {
            //当毕业院校为-的时候隐藏掉
            if ("graduateschool".equals(s) || "collegedepartment".equals(s)) {
                // If either the school or the department is "-", the shared separator
                // exploredatelabel1 is hidden as well.
                if (eduExpInfo.get(s).equals("-")) {
                    this.getView().setVisible(false, s);
                    // 当毕业院校院系为-,隐藏掉中间分隔符
                    this.getView().setVisible(false, "exploredatelabel1");
                } else {
                    // 若院校院系有数据,则正常显示分隔符
                    this.getModel().setValue(s, eduExpInfo.get(s));
                }
            } else {
                if (LABELAPN.equals(s)) {
                    Label labelapn = this.getControl("labelapn");
                    labelapn.setText("+" + eduExpInfo.get(s));
                } else if (s.contains("iscollegecharact") || "ishighestdegree".equals(s) || "isoverseas".equals(s)) {
                    // Flag keys become label text through toString rather than model values.
                    Label labelapn = this.getControl(s);
                    String text = eduExpInfo.get(s).toString();
                    labelapn.setText(text);
                } else if (MORELABEL.equals(s)) {
                    // The value is serialized here so beforeShowTips can later pass it to the tip
                    // as a string.
                    this.getPageCache().put(MORELABEL, SerializationUtils.serializeToBase64(eduExpInfo.get(s)));
                } else {
                    this.getModel().setValue(s, eduExpInfo.get(s));
                }
            }
            // This check runs for every key, including the keys handled above. For example, a flag
            // whose value is "0" has its text set and is then hidden.
            if (eduExpInfo.get(s).equals("0")) {
                this.getView().setVisible(Boolean.FALSE, s);
            }
        }
        this.getModel().updateCache();
    }



}
