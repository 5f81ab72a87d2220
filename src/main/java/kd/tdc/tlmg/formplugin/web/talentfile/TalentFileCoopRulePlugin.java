/*
 * Edit form for talent file cooperation rules. On binding and after every operation it rebuilds a
 * fixed left tree of three rule nodes, fills the one-row rule description entry for the chosen
 * node, and reloads the cooperation activity entry for the selected sub event from the application
 * service. The trigger-range condition control loads its JSON from ruleconditions_tag and is
 * editable only in status "A". It is cleared and hidden when isDimissionSub is true. Save,
 * confirm-change and submit are cancelled when the create and use orgs differ or the condition
 * fails validation. Otherwise the condition JSON and a service-derived policy number are written
 * back to the model.
 */
package kd.tdc.tlmg.formplugin.web.talentfile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.TalentFileCoopRuleApplicationService;

/**
 * 人才档案-协同规则设置 edit
 */
public class TalentFileCoopRulePlugin extends HRDataBaseEdit implements TreeNodeClickListener {

    /**
     * One shared service serves two purposes: querying activity configs by event id and deriving
     * the policy number.
     */
    private static final TalentFileCoopRuleApplicationService coopRuleApplicationService = ServiceFactory.getService(TalentFileCoopRuleApplicationService.class);
    private final static FormCommonService FORM_COMMON_SERVICE = kd.tdc.tdcs.bussiness.ServiceFactory.getService(FormCommonService.class);

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("subevent");
        TreeView leftTreeView = this.getView().getControl("lefttree");
        // Registers this plugin so that treeNodeClick receives clicks on the left tree.
        leftTreeView.addTreeNodeClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Building the tree here also fills ruleinfoentry with the "org" rows, so the form opens
        // with the first node's rules shown.
        initRuleInfoTree(); // 初始化左树
        loadCoopConfig(); // 查询协同活动配置信息

        // The scene is set on every bind, before any stored condition is pushed into the control.
        this.getRuleCondition().setScene("1949336783489654784");
        String ruleConditions = (String) this.getModel().getValue("ruleconditions_tag");//触发范围规则集合json
        // An empty tag leaves the control untouched, so a new bill starts with no trigger range.
        if (!HRStringUtils.isEmpty(ruleConditions)) {
            this.getRuleCondition().setValueAndUpdateControl(ruleConditions);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // This runs after binding so that visibility follows the bound sub event. Editability is
        // then set from the status.
        if (isDimissionSub()) { // 离职情形下，隐藏触发范围
            this.getView().setVisible(Boolean.FALSE, "rangepanel");
        }
        this.setRuleConditionPageState();

    }

    /**
     * 操作按钮
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only these four operation keys get the org and condition checks. Every other operation
        // passes straight to the base handling.
        if ("save".equals(operateKey)
            || "confirmchangenoaudit".equals(operateKey)
            || "confirmchange".equals(operateKey)
            || "submit".equals(operateKey)) { // 保存/确认变更/提交
            DynamicObject useOrg = (DynamicObject) this.getModel().getValue("useorg"); // 适用组织
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg"); // 创建组织
            long useOrgId = useOrg.getLong("id");
            long createOrgId = createOrg.getLong("id");
            // For example, create org id 100 with use org id 200 cancels the operation without a
            // message. The rule is saved only when both ids are equal.
            if (createOrgId != useOrgId) { // 创建组织与适用组织不一致时取消操作
                args.setCancel(true);
                return;
            }
            // 保存协同规则
            this.saveCoopRuleConfig(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // This runs after every operation, whatever its key or outcome, so the tree, the activity
        // rows and the condition state follow any change of status or entries.
        initRuleInfoTree(); // 初始化左树
        loadCoopConfig(); // 查询协同活动配置信息
        this.setRuleConditionPageState();
    }

    /**
     * 根据单据状态设置触发范围编辑状态
     */
    private void setRuleConditionPageState() {
        // 单据状态
        String status = (String) this.getModel().getValue("status");
        // Any status other than exactly "A", including null, falls through to VIEW.
        if ("A".equals(status)) { // 起草时可编辑
            this.getRuleCondition().setPageState("EDIT");
        } else { // 其他状态不可编辑
            this.getRuleCondition().setPageState("VIEW");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // 触发事件
        if ("subevent".equals(propertyName)) {
            // The activity rows are reloaded first, so the entry always matches the newly selected
            // sub event.
            loadCoopConfig();
            if (this.isDimissionSub()) {
                this.getRuleCondition().setValueAndUpdateControl(null); // 离职清空触发范围
                this.getView().setVisible(false, "rangepanel");
            } else {
                // Switching back from the excluded event restores editability by status and shows
                // the panel again.
                this.setRuleConditionPageState();
                this.getView().setVisible(true, "rangepanel");
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("lefttree".equals(key)) {
            String nodeId = String.valueOf(evt.getNodeId());
            // The entry is cleared on every node click. Clicking "001" or "002" therefore leaves
            // it empty, because only the three leaf ids reload rows.
            this.getModel().deleteEntryData("ruleinfoentry");
            if ("org".equals(nodeId) || "affiliateadminorg".equals(nodeId) || "empgroup".equals(nodeId)) {
                // 只有这3个节点点击才加载
                this.loadEntryData(nodeId);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // These fields and entries are the ones this plugin fills itself: the rule description
        // rows and the activity rows. They are handed to the shared service before the form
        // closes.
        FORM_COMMON_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"condition", "result", "coopactivity", "executeseq", "ismust", "precondition", "ruleinfoentry", "entryentity"});
    }

    /**
     * 判断是否离职事件
     */
    private boolean isDimissionSub() {
        DynamicObject subEvent = (DynamicObject) this.getModel().getValue("subevent");
        // With no sub event chosen this returns false, so an empty sub event is treated like any
        // non-excluded event.
        if (!Objects.isNull(subEvent)) {
            String number = subEvent.getString("number");
            if ("TS2023032900005".equals(number)) { // 离职事件编码
                return true;
            }
        }
        return false;
    }

    /**
     * 保存协同规则
     *
     * @param args
     */
    private void saveCoopRuleConfig(BeforeDoOperationEventArgs args) {
        // 非离职事件的私有校验
        if (!this.isDimissionSub()) {
            // Validation uses the value fetched with TRUE, while the stored value below is fetched
            // without the flag. Only the first message in the list is shown.
            RuleValidateInfo ruleValidateInfo = RuleValidateUtil.validCondition(this.getRuleCondition().getValue(Boolean.TRUE));
            if (!ruleValidateInfo.isSuccess()) { // 规则校验报错
                this.getView().showTipNotification(ruleValidateInfo.getMsgList().get(0));
                args.setCancel(true);
                // 重新加载协同活动配置
                this.loadCoopConfig();
                return;
            }
        }
        // 离职事件强行清空触发范围
        if (this.isDimissionSub()) {
            // The excluded event always stores null, whatever the control holds.
            this.getModel().setValue("ruleconditions_tag", null);
        } else { // 非离职事件通用
            this.getModel().setValue("ruleconditions_tag", this.getRuleCondition().getValue());
        }
        // 设置策略编码
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
        DynamicObject subEvent = (DynamicObject) this.getModel().getValue("subevent");
        // If either the create org or the sub event is missing, policyNumber and ruleNumber keep
        // their previous values.
        if (null != createOrg && null != subEvent) {
            long createId = createOrg.getLong("id"); // 创建组织
            String subEventNumber = subEvent.getString("number"); // 组织事件
            // The service derives the number from the create org id and the sub event number. The
            // same value is then written to both policyNumber and ruleNumber.
            String policyNumber = coopRuleApplicationService.getPolicyNumber(createId, subEventNumber);
            this.getModel().setValue("policyNumber", policyNumber);
            this.getModel().setValue("ruleNumber", policyNumber);
        }
    }

    /**
     * 触发范围控件
     */
    private RuleCondition getRuleCondition() {
        return this.getControl("ruleconditionap");
    }

    /**
     * 查询协同活动配置信息
     */
    private void loadCoopConfig() {
        DynamicObject subEventDy = (DynamicObject) this.getModel().getValue("subevent");
        if (subEventDy != null) {
            long eventId = subEventDy.getLong("id");
            // Rows are cleared before the query, so a reload replaces them rather than appending.
            // An empty result leaves the entry empty.
            this.getModel().deleteEntryData("entryentity");
            DynamicObject[] configArr = coopRuleApplicationService.queryTalentFileCoopConfigByEventId(eventId);
            if (configArr.length > 0) {
                // The new row indexes are returned in order, and config i goes to row indexArr[i].
                // For example, three configs fill the three rows just created, one each.
                int[] indexArr = this.getModel().batchCreateNewEntryRow("entryentity", configArr.length);
                for (int i = 0; i < indexArr.length; i++) {
                    this.getModel().setValue("coopactivity", configArr[i].get("coopactivity"), indexArr[i]);
                    this.getModel().setValue("executeseq", configArr[i].get("executeseq"), indexArr[i]);
                    this.getModel().setValue("ismust", configArr[i].get("ismust"), indexArr[i]);
                    this.getModel().setValue("precondition", configArr[i].get("precondition"), indexArr[i]);
                }
            }
        } else {
            // With no sub event there are no activities to show, so the entry is only emptied.
            this.getModel().deleteEntryData("entryentity");
        }
    }

    /**
     * 初始化规则左树
     */
    private void initRuleInfoTree() {
        // The tree has root "001" above "002", which holds three leaves. The leaf ids are the same
        // keys that treeNodeClick and loadEntryData compare against.
        List<TreeNode> list = new ArrayList<>();
        // 根节点
        TreeNode rootNode = new TreeNode(null, "001", ResManager.loadKDString("新增/变更人才档案", "TalentFileCoopRulePlugin_0", "tdc-tlmg-formplugin", new Object[0]));
        rootNode.setIsOpened(true);
        // 人才档案节点
        TreeNode talentFileRootNode = new TreeNode("001", "002", ResManager.loadKDString("人才档案", "TalentFileCoopRulePlugin_1", "tdc-tlmg-formplugin", new Object[0]));
        talentFileRootNode.setIsOpened(true);
        list.add(rootNode);
        list.add(talentFileRootNode);

        // 人才档案下的规则 - 人才管理组织
        TreeNode firstNode = new TreeNode("002", "org", ResManager.loadKDString("人才管理组织", "TalentFileCoopRulePlugin_2", "tdc-tlmg-formplugin", new Object[0]));
        list.add(firstNode);
        // 人才档案下的规则 - 挂靠行政组织
        list.add(new TreeNode("002", "affiliateadminorg", ResManager.loadKDString("挂靠行政组织", "TalentFileCoopRulePlugin_3", "tdc-tlmg-formplugin", new Object[0])));
        // 人才档案下的规则 - 人员组
        list.add(new TreeNode("002", "empgroup", ResManager.loadKDString("人员组", "TalentFileCoopRulePlugin_4", "tdc-tlmg-formplugin", new Object[0])));

        TreeView treeView = this.getControl("lefttree");
        // The tree is rebuilt after every operation, so the nodes shown before are dropped first.
        treeView.deleteAllNodes();
        treeView.addNodes(list);
        // The first leaf is focused and its rows are loaded, so the entry matches the highlighted
        // node.
        treeView.focusNode(firstNode);
        this.loadEntryData("org");
        this.getView().updateView("lefttree");
    }

    /**
     * 初始化规则左树时-加载处理规则
     */
    private void loadEntryData(String key) {
        this.getModel().deleteEntryData("ruleinfoentry");
        // Exactly one row is created, so every setValue below targets index 0. An unknown key
        // leaves that row blank.
        this.getModel().batchCreateNewEntryRow("ruleinfoentry", 1);
        if ("org".equals(key)) {
            this.getModel().setValue("condition", ResManager.loadKDString("任职经历.行政组织 所对应的 人才管理组织（员工管理关系策略）等于 【创建组织名称】", "TalentFileCoopRulePlugin_5", "tdc-tlmg-formplugin", new Object[0]), 0);
            this.getModel().setValue("result", ResManager.loadKDString("人才档案.人才管理组织 等于 【创建组织名称】", "TalentFileCoopRulePlugin_6", "tdc-tlmg-formplugin", new Object[0]), 0);
        }
        if ("affiliateadminorg".equals(key)) {
            this.getModel().setValue("condition", ResManager.loadKDString("任职经历.行政组织 不为空", "TalentFileCoopRulePlugin_7", "tdc-tlmg-formplugin", new Object[0]), 0);
            this.getModel().setValue("result", ResManager.loadKDString("人才档案.人才管理组织 等于 任职经历.行政组织（优先取是否主任职=是）", "TalentFileCoopRulePlugin_8", "tdc-tlmg-formplugin", new Object[0]), 0);
        }
        if ("empgroup".equals(key)) {
            // The "empgroup" node has no condition, so an empty string is written to clear any
            // earlier text.
            this.getModel().setValue("condition", "", 0);
            this.getModel().setValue("result", ResManager.loadKDString("人才档案.人员组 等于 人才管理人员组", "TalentFileCoopRulePlugin_9", "tdc-tlmg-formplugin", new Object[0]), 0);
        }
    }
}
