/*
 * Tests the coop rule edit form on rules saved by rule with a status and a sub-event. Opening
 * shows the left tree, whose nodes refill ruleinfoentry, and fills the activity entry from the
 * event's coop configs. It also loads the rule condition control in EDIT or VIEW by status. A save
 * is refused when useorg differs from createorg or when a condition lacks a value. Otherwise it
 * stores the condition and a policy number built from the org and the event. Choosing the 离职 event
 * hides the range panel and empties the condition.
 */
package kd.tdc.tlmg.formplugin.web.talentfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tdc.tlmg.TestData;

class TalentFileCoopRulePluginTest {

    private static final String ENTITY = "tlmg_talentfilecooprule";
    /**
     * This holds one complete condition (param, operator and value). Each rule stores it, and the
     * control shows it unchanged on open.
     */
    private static final String RULE = "{\"conditions\":[{\"param\":\"age\",\"operator\":\">\",\"value\":\"30\"}]}";

    private DynamicObject org;
    private DynamicObject event;
    private DynamicObject dismissal;
    private DynamicObject first;
    private DynamicObject second;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = TestData.save("bos_org", "name", "O1");
        event = TestData.save("hbss_orgevent", "number", "TS001", "name", "入职");
        dismissal = TestData.save("hbss_orgevent", "number", "TS2023032900005", "name", "离职");
        first = TestData.save("tlmg_coopactivity", "number", "A1", "name", "建档");
        second = TestData.save("tlmg_coopactivity", "number", "A2", "name", "分组");
        // The seq 2 config is saved before seq 1, so the entry must be ordered by executeseq. Its
        // precondition is the first activity.
        TestData.save("tlmg_coopconfig", "event", event, "coopactivity", second, "executeseq", 2, "ismust", false, "precondition", first);
        TestData.save("tlmg_coopconfig", "event", event, "coopactivity", first, "executeseq", 1, "ismust", true);
        // The 离职 event has a single config, which is why the entry shrinks to one row after
        // switching to it.
        TestData.save("tlmg_coopconfig", "event", dismissal, "coopactivity", second, "executeseq", 1, "ismust", true);
    }

    @Test
    void openShowsTheRuleTreeItsRowsTheEventsConfigsAndTheCondition() {
        // A status "A" rule opens with the condition editable and the range panel visible for the
        // 入职 event.
        FormView view = open(rule("A", event));

        TreeView tree = view.getControl("lefttree");
        assertEquals(List.of("001", "002", "org", "affiliateadminorg", "empgroup"),
                tree.getNodes().stream().map(TreeNode::getId).collect(Collectors.toList()));
        // The focus starts on the org node, so its rows are the ones shown first.
        assertEquals("org", tree.getFocusNode().getId());
        assertEquals(List.of("任职经历.行政组织 所对应的 人才管理组织（员工管理关系策略）等于 【创建组织名称】|人才档案.人才管理组织 等于 【创建组织名称】"), ruleRows(view));
        view.clickTreeNode("lefttree", "affiliateadminorg");
        assertEquals(List.of("任职经历.行政组织 不为空|人才档案.人才管理组织 等于 任职经历.行政组织（优先取是否主任职=是）"), ruleRows(view));
        view.clickTreeNode("lefttree", "empgroup");
        // The empgroup row has an empty condition, so only the result follows the separator.
        assertEquals(List.of("|人才档案.人员组 等于 人才管理人员组"), ruleRows(view));
        view.clickTreeNode("lefttree", "002");
        // Node 002 has no rule rows.
        assertEquals(List.of(), ruleRows(view));

        // Rows follow executeseq, and precondition.number reads as null when a config has none.
        assertEquals(List.of("A1 true null", "A2 false A1"), view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("coopactivity.number") + " " + row.getBoolean("ismust") + " "
                        + row.getString("precondition.number")).collect(Collectors.toList()));
        RuleCondition condition = view.getControl("ruleconditionap");
        // The control is bound to this fixed scene id whatever the rule.
        assertEquals("1949336783489654784", condition.getScene());
        assertEquals("EDIT", condition.getPageState());
        assertEquals(RULE, condition.getValue());
        assertTrue(view.isVisible("rangepanel"));

        // Nothing was changed, so closing asks no confirmation.
        view.close();
        assertTrue(view.isClosed());
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void outsideDraftTheConditionIsViewOnlyAndADismissalRuleHidesTheRange() {
        FormView view = open(rule("C", dismissal));
        // Status "C" makes the condition view-only.
        assertEquals("VIEW", ((RuleCondition) view.getControl("ruleconditionap")).getPageState());
        assertFalse(view.isVisible("rangepanel"));
    }

    @Test
    void saveNeedsEqualOrgsAndAValidConditionThenStoresItWithThePolicyNumber() {
        DynamicObject rule = rule("A", event);
        FormView view = open(rule);
        // A useorg other than createorg makes the save fail, and nothing is stored.
        view.setValue("useorg", TestData.save("bos_org", "name", "O2").getPkValue());
        assertFalse(view.invokeOperation("save").isSuccess());
        assertNull(stored(rule).get("policyNumber"));

        view.setValue("useorg", org.getPkValue());
        RuleCondition condition = view.getControl("ruleconditionap");
        // A condition without a value fails with the tip "第1个条件未填写值。", numbered from 1.
        condition.setValueAndUpdateControl("{\"conditions\":[{\"param\":\"age\",\"operator\":\">\"}]}");
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(List.of(new FormView.Notification("tip", "第1个条件未填写值。")), view.getNotifications());
        assertNull(stored(rule).get("policyNumber"));

        String newRule = "{\"conditions\":[{\"param\":\"age\",\"operator\":\"<\",\"value\":\"50\"}]}";
        condition.setValueAndUpdateControl(newRule);
        // The policy number is "TLMG-", the useorg pk, "-" and the event number, e.g. "TLMG-<org
        // pk>-TS001"; ruleNumber gets the same value.
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject saved = stored(rule);
        assertEquals(newRule, saved.getString("ruleconditions_tag"));
        assertEquals("TLMG-" + org.getPkValue() + "-TS001", saved.getString("policyNumber"));
        assertEquals(saved.getString("policyNumber"), saved.getString("ruleNumber"));
        // After a successful save, closing asks no confirmation.
        view.close();
        assertTrue(view.isClosed());
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void dismissalEventHidesTheRangeAndClearsTheStoredCondition() {
        DynamicObject rule = rule("A", event);
        FormView view = open(rule);
        // Switching to the 离职 event hides the range, clears the condition and reloads the entry
        // with that event's one config.
        view.setValue("subevent", dismissal.getPkValue());

        assertFalse(view.isVisible("rangepanel"));
        assertNull(((RuleCondition) view.getControl("ruleconditionap")).getValue());
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());
        assertTrue(view.invokeOperation("save").isSuccess());
        // The save persists the cleared condition as null.
        assertNull(stored(rule).get("ruleconditions_tag"));

        view.setValue("subevent", event.getPkValue());
        assertTrue(view.isVisible("rangepanel"));
        // Switching back shows the range again but does not restore the old condition.
        assertNull(((RuleCondition) view.getControl("ruleconditionap")).getValue());
    }

    private DynamicObject rule(String status, DynamicObject subEvent) {
        // createorg and useorg are the same org, so a save passes the org check unless the test
        // changes useorg.
        return TestData.save(ENTITY, "status", status, "createorg", org, "useorg", org, "subevent", subEvent,
                "ruleconditions_tag", RULE);
    }

    private static FormView open(DynamicObject rule) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(ENTITY);
        // Opening by primary key loads the saved rule into the bill form.
        parameter.setPkId(rule.getPkValue());
        return FormView.open(parameter);
    }

    private static DynamicObject stored(DynamicObject rule) {
        return BusinessDataServiceHelper.loadSingle(rule.getPkValue(), ENTITY);
    }

    private static List<String> ruleRows(FormView view) {
        // Each row is rendered as "condition|result" so one string checks both columns.
        return view.getModel().getEntryEntity("ruleinfoentry").stream()
                .map(row -> row.getString("condition") + "|" + row.getString("result")).collect(Collectors.toList());
    }
}
