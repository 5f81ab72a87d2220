/*
 * Checks, on a background thread, whether the applicable-object conditions of a configuration sent
 * in by the parent form repeat those of other rules, and shows a checking, pass, conflict or error
 * state. After binding, the controls are reset and, when custom params exist, a start time is
 * cached, a one-second client callback is registered and the check is submitted to a fixed pool.
 * The worker and the UI callback share only the page cache: the worker writes conflict info, an
 * error message and a "1"/"0" repeat flag. Each callback reads these and re-arms itself until the
 * flag appears or a minute passes.
 */
package kd.tdc.tlmg.formplugin.web.portrait;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;

public class ConfigValidatePlugin extends HRDynamicFormBasePlugin {

    private static final Log LOG = LogFactory.getLog(ConfigValidatePlugin.class);

    /**
     * Static, so one service instance serves every open instance of this form.
     */
    private static final PortraitConfigApplicationService configApplicationService = ServiceFactory.getService(PortraitConfigApplicationService.class);

    /**
     * Five threads shared by every open instance of this form; extra checks queue, and queue time
     * counts toward the one-minute timeout because the start time is cached before submission.
     */
    private static final ThreadPool CONFIG_THREAD_POOL = ThreadPools.newFixedThreadPool("tdc_tlmg_confvalidate", 5, "tlmg");
    /**
     * 按钮：取消
     */
    private static final String BTN_CANCEL = "btncancel";
    /**
     * 按钮：确认
     */
    private static final String BTN_OK = "btnok";

    /**
     * Shown only in the conflict state, where it replaces OK and Cancel.
     */
    private static final String BTN_CLOSE = "btnclose";

    private static final String IMG_INFO = "imginfo";

    private static final String IMG_WARN = "imgwarn";
    /**
     * 通过
     */
    private static final String FLEX_BEENCHECKED = "flexbeenchecked";
    /**
     * 校验中
     */
    private static final String FLEX_CHECKING = "flexchecking";
    /**
     * 错误
     */
    private static final String FLEX_CHECKERROR = "flexcheckerror";
    /**
     * 标签控件
     */
    private static final String LBL_CHECKINFO = "lblcheckinfo";
    /**
     * 客户端回调:校验适用对象
     */
    private static final String CALLBACK_NAME_CONDITION_VALIDATE = "conditionValidate";
    /**
     * 缓存:开始时间
     */
    private static final String CACHE_START_TIME = "startTime";
    /**
     * 缓存:适用对象是否重复
     */
    private static final String CACHE_CONDITION_IS_REPEAT = "conditionIsRepeat";
    /**
     * 缓存:适用对象冲突的其他规则
     */
    private static final String CACHE_CONFLICT_CONDITION_INFO = "conflictConditionInfo";
    /**
     * 操作：确认
     */
    private static final String OP_CONFIRM = "confirm";

    /**
     * Cache key for the worker's exception text; when present it outranks the repeat flag.
     */
    private static final String ERROR_MSG = "errorMsg";

    @Override
    public void afterBindData(EventObject e) {
        // The checking state is set up before the check starts, so it is what the user sees until
        // the first callback result.
        super.afterBindData(e);
        this.initView();
        this.startCheckingCondition();
    }

    @Override
    public void clientCallBack(ClientCallBackEvent clientCallBackEvent) {
        super.clientCallBack(clientCallBackEvent);
        String name = clientCallBackEvent.getName();
        if (CALLBACK_NAME_CONDITION_VALIDATE.equals(name)) {
            IPageCache pageCache = this.getPageCache();
            String conditionIsRepeat = pageCache.get(CACHE_CONDITION_IS_REPEAT);
            // An empty flag means the worker has not finished, so polling goes on rather than
            // showing a result.
            if (HRStringUtils.isEmpty(conditionIsRepeat)) {
                this.loopCheckingCondition(name);
                return;
            }
            IFormView view = this.getView();
            String errMsg = pageCache.get(ERROR_MSG);
            // On a worker failure the message is raised on the parent view, pushed to it with
            // sendFormAction, and this dialog closes without a result.
            if (HRStringUtils.isNotEmpty(errMsg)) {
                view.getParentView().showErrorNotification(errMsg);
                view.sendFormAction(view.getParentView());
                view.close();
            } else {
                // "1" is written only when the service returned a non-empty list, and the conflict
                // info is cached before it.
                if (HRStringUtils.equals(conditionIsRepeat, "1")) {
                    this.showConflictView();
                    this.showCheckConflictInfo();
                } else {
                    this.showCheckPassView();
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (OP_CONFIRM.equals(operateKey)) {
            Map<String,String> returnData = Maps.newHashMapWithExpectedSize(1);
            returnData.put("isConfigValidatePass", "1");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * With no custom params, neither callback nor worker is started, so the dialog stays in the
     * checking state with only Cancel visible.
     */
    private void startCheckingCondition() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (CollectionUtils.isEmpty(customParams)) {
            return;
        }
        // The first callback fires a second later, after the start time below is cached;
        // loopCheckingCondition parses that value and would fail on a missing one.
        this.getView().addClientCallBack(CALLBACK_NAME_CONDITION_VALIDATE, 1000);

        IPageCache pageCache = this.getPageCache();
        pageCache.put(CACHE_START_TIME, String.valueOf(System.currentTimeMillis()));
        this.executeValidator();
    }

    /**
     * 初始化页面加载状态
     */
    private void initView() {
        // Only Cancel is available while checking; OK and Close appear once a result is known.
        getView().setVisible(Boolean.TRUE, new String[]{BTN_CANCEL});
        getView().setVisible(Boolean.FALSE, new String[]{BTN_OK, BTN_CLOSE});
        this.getView().setVisible(Boolean.TRUE,new String[] {FLEX_CHECKING,IMG_INFO});
        this.getView().setVisible(Boolean.FALSE,new String[] {FLEX_BEENCHECKED,FLEX_CHECKERROR,IMG_WARN});
    }

    /**
     * Pass state: OK (which leads to confirm) and Cancel are shown with the success panel.
     */
    private void showCheckPassView() {
        getView().setVisible(Boolean.TRUE, new String[]{BTN_OK, BTN_CANCEL});
        getView().setVisible(Boolean.FALSE, new String[]{BTN_CLOSE});
        this.getView().setVisible(Boolean.FALSE,new String[] {FLEX_CHECKERROR,FLEX_CHECKING,IMG_WARN});
        this.getView().setVisible(Boolean.TRUE,new String[] {FLEX_BEENCHECKED,IMG_INFO});
    }

    /**
     * Reads the number-to-name map the worker cached and writes a readable conflict message into
     * the label.
     */
    private void showCheckConflictInfo() {
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        String conflictConditionInfoJsonString = pageCache.get(CACHE_CONFLICT_CONDITION_INFO);
        Map<String, String> conflictConditionInfo = SerializationUtils.fromJsonString(conflictConditionInfoJsonString, Map.class);
        String conflictTips = "";

        // One conflict gives a single sentence; with two, say numbers A and B, the text is
        // "1、…【A】…" and "2、…【B】…", each ending with a line separator.
        if (conflictConditionInfo.size() == 1) {
            for (Map.Entry<String, String> conditionInfo : conflictConditionInfo.entrySet()) {
                conflictTips = MessageFormat.format(ResManager.loadKDString("当前配置中的适用对象与【{0}】-【{1}】中的适用对象重复。", "ConfigValidatePlugin_0", "tdc-tlmg-formplugin", new Object[0]),//{0}:冲突的规则编号,{1}：冲突的规则名称
                        conditionInfo.getKey(), conditionInfo.getValue());
            }
        } else {
            StringBuilder builder = new StringBuilder();
            int i = 1;
            for (Map.Entry<String, String> conditionInfo : conflictConditionInfo.entrySet()) {
                builder.append(MessageFormat.format(ResManager.loadKDString("{0}、当前配置中的适用对象与【{1}】-【{2}】中的适用对象重复。", "ConfigValidatePlugin_1", "tdc-tlmg-formplugin", new Object[0]),//{0}:顺序，{1}:配置编号，{2}:配置名称
                        i, conditionInfo.getKey(), conditionInfo.getValue()));
                builder.append(System.lineSeparator());
                i++;
            }
            conflictTips = builder.toString();
        }
        Label lblCheckInfo = view.getControl(LBL_CHECKINFO);
        LOG.info("showCheckConflictInfo##lblCheckInfo:{}",lblCheckInfo);

        lblCheckInfo.setText(conflictTips);
    }

    /**
     * Conflict state: only Close remains, so a conflicting configuration cannot be confirmed from
     * here.
     */
    private void showConflictView() {
        getView().setVisible(Boolean.FALSE, new String[]{BTN_OK, BTN_CANCEL});
        getView().setVisible(Boolean.TRUE, new String[]{BTN_CLOSE});
        this.getView().setVisible(Boolean.FALSE,new String[] {FLEX_BEENCHECKED,FLEX_CHECKING,IMG_INFO});
        this.getView().setVisible(Boolean.TRUE,new String[] {FLEX_CHECKERROR,IMG_WARN});
    }

    /**
     * Timeout check: started at t, a callback at t+61000 gives 61000 > 60000 and fails; at exactly
     * t+60000 it polls once more. The worker is not cancelled by the close.
     */
    private void loopCheckingCondition(String name) {
        IPageCache pageCache = this.getPageCache();
        String startTimeStr = pageCache.get(CACHE_START_TIME);
        int oneMinute = 60 * 1000;
        if (System.currentTimeMillis() - Long.parseLong(startTimeStr) > oneMinute) {
            this.getView().getParentView().showErrorNotification(ResManager.loadKDString("操作失败。检查配置是否有冲突的操作已超时。", "ConfigValidatePlugin_2", "tdc-tlmg-formplugin", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
            return;
        }
        // Re-registers the same callback name so the cache is read again a second later.
        this.getView().addClientCallBack(name, 1000);
    }

    private void executeValidator() {
        // The page cache is taken on the calling thread and captured by the lambda, so the worker
        // writes to this form's cache.
        IPageCache pageCache = this.getPageCache();
        CONFIG_THREAD_POOL.execute(() -> {
            try {
                List<DynamicObject> conflictConditionConfigList = this.checkRuleConditionIsRepeat();
                boolean conditionIsRepeat = false;
                if (!CollectionUtils.isEmpty(conflictConditionConfigList)) {
                    conditionIsRepeat = true;
                    // Collectors.toMap throws IllegalStateException when two conflicting configs
                    // share a number; the catch below turns that into the error path.
                    Map<String, String> conflictConfigInfo = conflictConditionConfigList.stream().collect(Collectors.toMap(conflictConditionConfig -> conflictConditionConfig.getString("number")
                            , conflictConditionConfig -> conflictConditionConfig.getString("name")));
                    pageCache.put(CACHE_CONFLICT_CONDITION_INFO, SerializationUtils.toJsonString(conflictConfigInfo));
                }
                // The flag is written last, so a poller seeing "1" can rely on the conflict info
                // already being cached.
                pageCache.put(CACHE_CONDITION_IS_REPEAT, conditionIsRepeat ? "1" : "0");
            } catch (Exception exception) {
                // The error message is cached before the flag is set to "0", so the poller sees
                // the error and closes the form instead of showing the pass state. An exception
                // without a message is named by its class.
                pageCache.put(ERROR_MSG, exception.getMessage() == null ? exception.toString() : exception.getMessage());
                pageCache.put(CACHE_CONDITION_IS_REPEAT, "0");
            }
        });
    }

    /**
     * Runs on a pool thread: decodes the Base64-serialized "configobj" custom param into a
     * DynamicObject and asks the service for the rules whose conditions it repeats; each returned
     * object supplies "number" and "name".
     */
    private List<DynamicObject> checkRuleConditionIsRepeat() {
        String configObj = this.getView().getFormShowParameter().getCustomParam("configobj");
        DynamicObject configDynamicObj = SerializationUtils.deSerializeFromBase64(configObj);
        return configApplicationService.validateRepeatRuleConditionConfig(configDynamicObj);
    }

}
