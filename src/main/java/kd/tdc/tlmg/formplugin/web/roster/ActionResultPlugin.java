/*
 * Shows the progress and then the outcome of a batch create or batch invalidate run on talent
 * files, identified by the "batchId" and "type" parameters passed in when the form is opened.
 * beforeBindData either shows the result at once or switches to a waiting view and starts the
 * progress bar. Each bar tick calls onProgress, which polls the application service for counts and
 * status, updates the percentage, and hands off to refreshSuccessView when the run reaches status
 * 2. refreshSuccessView fills in the counts, writes an operation log, and asks the parent view to
 * refresh.
 */
package kd.tdc.tlmg.formplugin.web.roster;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService;
import kd.tdc.tlmg.bussiness.domain.roster.entity.RosterProgressInfo;
import kd.tdc.tlmg.formplugin.web.formservice.TalentManageService;

/**
 * 人才档案批量创建/失效结果页
 */
public class ActionResultPlugin extends AbstractFormPlugin implements ProgresssListener {
    /**
     * Shared by all instances; it supplies both the per-batch progress data and the remaining
     * certificate count.
     */
    private static final TalentManageApplicationService talentManageApplicationService = ServiceFactory.getService(TalentManageApplicationService.class);

    private static final String PROGRESS_BARAP = "progressbarap";
    private static final String BTN_BACKGROUND = "btnbackground";
    private static final String BTN_CLOSE = "btnclose";
    private static final String SUCCESS_FLEX = "successflex";
    private static final String FAIL_FLEX = "failflex";

    private static final String CERT_FLEX = "certresidueflex";
    private static final Log LOG = LogFactory.getLog(ActionResultPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Without these registrations the background button gets no click events and onProgress is
        // never called by the bar.
        Button btnBackground = this.getControl(BTN_BACKGROUND);
        btnBackground.addClickListener(this);

        ProgressBar progressbar = this.getControl(PROGRESS_BARAP);
        progressbar.addProgressListener(this);
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only "exportreason" has follow-up work here; every other operation key is ignored.
        switch (operateKey) {
            case "exportreason":
                if (args.getOperationResult().isSuccess()) {
                    // The export runs only when the operation itself succeeded, and it targets the
                    // same batch id and type that the progress polling uses.
                    TalentManageService.exportFailEmployee(this, getBatchId(), getOpName());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 绑定数据前，初始化视图
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Type "0" is batch create and "1" is batch invalidate, as the texts chosen for each value
        // below show; any other value leaves the labels empty.
        String opType = getOpName();
        //批量失效，隐藏证书剩余数量
        if (StringUtils.equals(opType, "1")) {
            this.getView().setVisible(false, CERT_FLEX);
        }
        // A "startProgress" value of "0" skips polling and shows the result view with zero counts.
        // Any other value, including an absent one, shows the waiting view and starts the bar,
        // which then drives onProgress.
        String startProgress = this.getView().getFormShowParameter().getCustomParam("startProgress");
        if (StringUtils.equals(startProgress, "0")) {
            refreshSuccessView(0, 0, opType);
        } else {
            initView(opType);
            startProgress();
        }
    }

    /**
     * 进度条刷新回调
     */
    public void onProgress(ProgressEvent progressEvent) {
        // Any other progress control that might fire into this listener is ignored by the key
        // check below.
        Control control = (Control)progressEvent.getSource();
        String progressKey = control.getKey();
        String opName = getOpName();
        if (!StringUtils.equals(progressKey, PROGRESS_BARAP)) {
            return;
        }

        // A null result stops polling but never builds the result view, so the waiting view stays
        // on screen.
        RosterProgressInfo progress = talentManageApplicationService.getProgressInfo(getBatchId(), opName);
        if (progress == null) {
            stopProgress(progressEvent);
            return;
        }
        int total = progress.getTotal();
        int successCount = progress.getSuccess();
        int failCount = progress.getFail();

        // The percentage is pushed on every tick before the status check, so the last tick also
        // shows the final value.
        setValueToProgressPage(progressEvent, total, successCount, failCount);
        int status = progress.getStatus();
        // Status 2 is the value that ends polling. The result view is then built from the counts
        // read on this same tick.
        if (status == 2) {
            stopProgress(progressEvent);
            refreshSuccessView(successCount, failCount, opName);
            LOG.info("==========ActionResultPlugintime========two:{}", System.currentTimeMillis());
        }
    }

    /**
     * 初始化页面
     */
    @SuppressWarnings("checkstyle:AvoidNestedBlocks")
    private void initView(String opType) {
        // Puts the form into its waiting state: the background button is shown, and the result
        // sections stay hidden until refreshSuccessView reverses this.
        this.getView().setVisible(true, new String[] {BTN_BACKGROUND, "adjusthandler"});
        this.getView().setVisible(false, new String[] {SUCCESS_FLEX, FAIL_FLEX, BTN_CLOSE, CERT_FLEX});
        Label labelTip = this.getControl("labeltip");
        Label matchtip = this.getControl("matchtip");

        String message = "";
        String tip = "";
        // The close tip tells the user that the task keeps running after the dialog closes, but
        // its details can no longer be viewed.
        if (StringUtils.equals(opType, "0")) {
            tip = ResManager.loadKDString("关闭弹窗，批量创建任务将在后台继续运行。运行完成后，无法查看运行结果明细。", "ActionResultPlugin_2",
                "tdc-tlmg-formplugin");
            message = ResManager.loadKDString("人才档案创建中，请稍候。", "ActionResultPlugin_0", "tdc-tlmg-formplugin");
        } else if (StringUtils.equals(opType, "1")) {
            tip = ResManager.loadKDString("关闭弹窗，批量失效任务将在后台继续运行。运行完成后，无法查看运行结果明细。", "ActionResultPlugin_9",
                "tdc-tlmg-formplugin");
            message = ResManager.loadKDString("人才档案失效中，请稍候。", "ActionResultPlugin_1", "tdc-tlmg-formplugin");
        }

        labelTip.setText(message);
        matchtip.setText(tip);
    }

    /**
     * 页面刷新完成结果
     *
     * @param successSize 成功条数
     * @param failSize    失败条数
     */
    @SuppressWarnings("checkstyle:AvoidNestedBlocks")
    private void refreshSuccessView(final int successSize, final int failSize, final String opType) {
        //展示关闭，隐藏背景运行
        this.getView().setVisible(true, BTN_CLOSE, SUCCESS_FLEX);
        // This reverses initView: the close button and success section appear, and the background
        // option disappears.
        this.getView().setVisible(false, BTN_BACKGROUND, "adjusthandler");

        // This image is the default outcome picture; it is replaced further down when any record
        // failed.
        Image statusImg = this.getControl("imageap");
        statusImg.setUrl("/images/pc/emotion/pt_xjcg_168_96.png");
        Label labelTip = this.getControl("labeltip");

        String message = "";
        // These bridges carry the multilingual operation name and log text passed to the operation
        // log. They stay null for a type other than "0" or "1".
        MultiLangEnumBridge opNameBridge = null;
        if (StringUtils.equals(opType, "0")) {
            message = ResManager.loadKDString("创建完成", "ActionResultPlugin_3", "tdc-tlmg-formplugin");
            opNameBridge = new MultiLangEnumBridge("批量创建", "TalentManageListPlugin_2", "tdc-tlmg-formplugin");
        } else if (StringUtils.equals(opType, "1")) {
            message = ResManager.loadKDString("失效完成", "ActionResultPlugin_4", "tdc-tlmg-formplugin");
            opNameBridge = new MultiLangEnumBridge("批量失效", "TalentManageListPlugin_3", "tdc-tlmg-formplugin");
        }
        labelTip.setText(message);

        //成功条数
        Label successCount = this.getControl("successcount");
        successCount.setText(String.valueOf(successSize));

        Label successTip = this.getControl("successtip");
        String successMessage = "";
        MultiLangEnumBridge successBridge = null;
        if (StringUtils.equals(opType, "0")) {
            successMessage = ResManager.loadKDString("人创建人才档案成功", "ActionResultPlugin_5", "tdc-tlmg-formplugin");
            successBridge = new MultiLangEnumBridge("{0}人创建人才档案成功", "ActionResultPlugin_10", "tdc-tlmg-formplugin");

        } else if (StringUtils.equals(opType, "1")) {
            successMessage = ResManager.loadKDString("人成功失效人才档案", "ActionResultPlugin_6", "tdc-tlmg-formplugin");
            successBridge = new MultiLangEnumBridge("{0}人成功失效人才档案", "ActionResultPlugin_11", "tdc-tlmg-formplugin");
        }
        successTip.setText(successMessage);

        String opKey = "actionresult";

        // With failures, the fail section and a different image are shown, and the log gets two
        // arguments for {0} and {1}. For example, 8 successes and 2 failures give {"8","2"}.
        // Without failures, the log gets only the success count, and the fail section is hidden.
        if (failSize > 0) {
            this.getView().setVisible(true, FAIL_FLEX);
            statusImg.setUrl("/images/pc/emotion/hr_inform_168_96.png");

            Label failCount = this.getControl("failcount");
            failCount.setText(String.valueOf(failSize));
            Label failTip = this.getControl("failtip");

            String failMessage = "";
            MultiLangEnumBridge failBridge = null;
            if (StringUtils.equals(opType, "0")) {
                failMessage = ResManager.loadKDString("人创建人才档案失败", "ActionResultPlugin_7", "tdc-tlmg-formplugin");
                failBridge = new MultiLangEnumBridge("{0}人创建人才档案成功,{1}人创建人才档案失败", "ActionResultPlugin_12", "tdc-tlmg-formplugin");

            } else if (StringUtils.equals(opType, "1")) {
                failMessage = ResManager.loadKDString("人失效人才档案失败", "ActionResultPlugin_8", "tdc-tlmg-formplugin");
                failBridge = new MultiLangEnumBridge("{0}人成功失效人才档案,{1}人失效人才档案失败", "ActionResultPlugin_13", "tdc-tlmg-formplugin");

            }
            failTip.setText(failMessage);
            //记录日志
            BosLogService.recordLocalStringOpLogWithNoOp(this.getView(),
                "tlmg_talentfile", opKey, opNameBridge, failBridge,
                null, null, new String[] {successSize + "", failSize + ""});
        } else {

            //记录日志
            BosLogService.recordLocalStringOpLogWithNoOp(this.getView(),
                "tlmg_talentfile", opKey, opNameBridge, successBridge,
                null, null, new String[] {successSize + ""});

            this.getView().setVisible(false, new String[] {FAIL_FLEX});
        }
        // The remaining certificate count is shown only after a create run; for an invalidate run,
        // beforeBindData already hid it.
        if (StringUtils.equals(opType, "0")) {
            //人才档案批量创建显示档案剩余数量
            Label certCount = this.getControl("certcount");
            certCount.setText(talentManageApplicationService.getCertCount() + "");
            this.getView().setVisible(Boolean.TRUE, CERT_FLEX);
        }
        // The "closeStatus" flag is stored before the parent check, so it is set even when there
        // is no parent view to refresh.
        this.getView().getPageCache().put("closeStatus", "1");
        if (this.getView().getParentView() == null) {
            return;
        }
        this.getView().getParentView().invokeOperation("refresh");
        // The refresh is queued on the parent view; sending the parent's form action pushes it to
        // the client so the parent updates now.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 设置进度等参数到进度条
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    private void setValueToProgressPage(ProgressEvent progressEvent, int total, int finishCount, int failCount) {
        // The percentage stays 0 when the total is 0 or negative. This avoids a division by zero
        // and keeps the bar at the start until the total is known.
        int percentage = 0;
        if (total > 0) {
            int finishTotal = finishCount + failCount;
            if (finishTotal == total) {
                percentage = 100;
            } else {
                // The ratio is truncated to two decimals before it is multiplied by 100. For
                // example, 2 done of 3 gives 0.66 and so 66, and 199 of 200 gives 99; 100 is
                // reached only through the equality branch.
                percentage = new BigDecimal(String.valueOf(finishTotal))
                    .divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN)
                    .multiply(new BigDecimal("100")).intValue();
            }
        }
        progressEvent.setProgress(percentage);
    }

    /**
     * 获取批次id
     *
     * @return
     */
    private String getBatchId() {
        // This is the batch key used both for progress polling and for exporting failed employees.
        return this.getView().getFormShowParameter().getCustomParam("batchId");
    }

    /**
     * 获取操作类型
     *
     * @return
     */
    private String getOpName() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // This returns the type parameter ("0" or "1") that selects every text and log variant in
        // this plugin.
        return formShowParameter.getCustomParam("type");
    }

    /**
     * 开始进度条
     */
    private void startProgress() {
        ProgressBar progressBar = this.getControl(PROGRESS_BARAP);
        // Starting the bar is what begins the periodic onProgress callbacks.
        progressBar.start();
    }

    /**
     * 停止进度条
     *
     * @param progressEvent 进度条事件
     */
    private void stopProgress(ProgressEvent progressEvent) {
        // The bar to stop is taken from the event source rather than looked up by key; onProgress
        // has already confirmed that the source is this bar.
        ProgressBar bar = (ProgressBar)progressEvent.getSource();
        bar.stop();
    }

}
