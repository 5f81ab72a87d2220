/*
 * Tests the form that checks whether a stored portrait config's rule conditions repeat those of
 * another stored config. Each check saves configs through TestData and opens the config form as
 * the parent. The parent opens the check form with the serialized config as a custom parameter.
 * The tests then fire the check form's client callbacks until one of them shows a result. They
 * read panel and button visibility, the info label, the parent's notifications and the return
 * data. Two tests set the page cache keys "conditionIsRepeat" and "startTime" directly to steer
 * what the next poll does.
 */
package kd.tdc.tlmg.formplugin.web.portrait;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.tdc.tlmg.TestData;

class ConfigValidatePluginTest {

    /**
     * RULE and SAME_RULE_REORDERED hold the same two conditions in swapped order, and the tests
     * expect them to count as repeats, so the comparison does not depend on condition order.
     * OTHER_RULE differs in value and in count and is never a repeat of RULE.
     */
    private static final String RULE = "{\"conditions\":[{\"param\":\"age\",\"operator\":\">\",\"value\":\"30\"},"
            + "{\"param\":\"sex\",\"operator\":\"=\",\"value\":\"1010\"}]}";
    private static final String SAME_RULE_REORDERED = "{\"conditions\":[{\"param\":\"sex\",\"operator\":\"=\",\"value\":\"1010\"},"
            + "{\"param\":\"age\",\"operator\":\">\",\"value\":\"30\"}]}";
    private static final String OTHER_RULE = "{\"conditions\":[{\"param\":\"age\",\"operator\":\">\",\"value\":\"40\"}]}";

    /**
     * Set by check() or directly by a test; kept so tests can read the notifications the check
     * form puts on its parent.
     */
    private FormView parent;

    @BeforeEach
    void setUp() {
        // Clears stored configs so ones saved by an earlier test cannot show up as repeats.
        TestData.reset();
    }

    @Test
    void checkWithoutRepeatShowsPassAndConfirmReturnsThePassMarker() throws Exception {
        DynamicObject config = config("C1", "A", RULE);
        // C2 is saved only as something to compare against; its different rule keeps the result a
        // pass.
        config("C2", "B", OTHER_RULE);

        FormView view = check(config);
        // The checking panel is up before any poll has run.
        assertTrue(view.isVisible("flexchecking"));
        poll(view);

        assertTrue(view.isVisible("flexbeenchecked") && view.isVisible("btnok") && view.isVisible("btncancel"));
        assertFalse(view.isVisible("flexchecking") || view.isVisible("flexcheckerror") || view.isVisible("btnclose"));
        view.click("btnok");
        // OK returns the pass marker "1" under isConfigValidatePass and closes the form.
        assertEquals(Map.of("isConfigValidatePass", "1"), view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void repeatedConfigsShowTheConflictViewWithOneLineEach() throws Exception {
        DynamicObject config = config("C1", "A", RULE);
        // The reordered copy of RULE counts as a repeat; C3 with OTHER_RULE does not.
        config("C2", "B", SAME_RULE_REORDERED);
        config("C3", "C", OTHER_RULE);

        FormView view = check(config);
        poll(view);
        assertTrue(view.isVisible("flexcheckerror") && view.isVisible("imgwarn") && view.isVisible("btnclose"));
        assertFalse(view.isVisible("flexbeenchecked") || view.isVisible("btnok") || view.isVisible("btncancel"));
        // With one conflict the label holds a single sentence naming the other config as number
        // and name, with no "1、" prefix.
        assertEquals("当前配置中的适用对象与【C2】-【B】中的适用对象重复。", ((Label) view.getControl("lblcheckinfo")).getText());
        view.click("btnclose");
        assertTrue(view.isClosed());
        // Closing after a conflict leaves no return data, so the parent gets no pass marker.
        assertNull(view.getReturnData());

        // A second repeat of RULE gives two conflicts. The label then numbers each line and joins
        // them with the system line separator. The order of C2 and C4 is not pinned, so only their
        // presence is checked.
        config("C4", "D", RULE);
        view = check(config);
        poll(view);
        String[] lines = ((Label) view.getControl("lblcheckinfo")).getText().split(System.lineSeparator());
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("1、当前配置中的适用对象与【") && lines[1].startsWith("2、当前配置中的适用对象与【"));
        assertTrue(String.join("", lines).contains("【C2】-【B】") && String.join("", lines).contains("【C4】-【D】"));
    }

    @Test
    void failingCheckShowsTheErrorOnTheParentAndCloses() throws Exception {
        DynamicObject config = config("C1", "A", RULE);
        // Two other configs share the number C2. The check then ends in an error on the parent
        // that names C2, not in the conflict view.
        config("C2", "B", RULE);
        config("C2", "D", RULE);

        FormView view = check(config);
        poll(view);
        FormView.Notification error = parent.getNotifications().get(0);
        assertEquals("error", error.type());
        assertTrue(error.message().contains("C2"));
        assertTrue(view.isClosed());
        assertNull(view.getReturnData());

        // A repeated config without a name fails with no message: still an error, not a pass.
        config = config("C5", "E", OTHER_RULE);
        // C6 repeats C5's rule but has a null name.
        config("C6", null, OTHER_RULE);
        view = check(config);
        poll(view);
        assertEquals("error", parent.getNotifications().get(0).type());
        assertTrue(view.isClosed());
        assertNull(view.getReturnData());
    }

    @Test
    void withoutCustomParamsNothingIsScheduled() {
        // The parent is opened without a stored config, and the check form is opened without
        // "configobj".
        parent = FormView.open(parameter("tlmg_portraitconfig"));
        parent.showForm(parameter("tlmg_configvalidate"));
        FormView view = parent.getChild("tlmg_configvalidate");

        // With no config passed, no poll is scheduled, and the form stays in its checking state
        // with only cancel offered.
        assertTrue(view.getClientCallBacks().isEmpty());
        assertTrue(view.isVisible("flexchecking") && view.isVisible("btncancel"));
        assertFalse(view.isVisible("btnok") || view.isVisible("btnclose"));
    }

    @Test
    void pollGivesUpPastAMinute() throws Exception {
        // Waits up to 5 s for the background check to store its result under "conditionIsRepeat".
        FormView view = check(config("C1", "A", RULE));
        long deadline = System.currentTimeMillis() + 5000;
        while (view.getPageCache().get("conditionIsRepeat") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // The check is taken as still running.
        view.getPageCache().remove("conditionIsRepeat");

        // Setting startTime to 59 s ago is still under a minute, so the poll reschedules
        // "conditionValidate" and keeps the form open.
        view.getPageCache().put("startTime", String.valueOf(System.currentTimeMillis() - 59_000));
        view.fireClientCallBacks();
        assertEquals(List.of("conditionValidate"), view.getClientCallBacks());
        assertFalse(view.isClosed());

        // At 61 s the poll stops, shows the timeout error on the parent and closes the form.
        view.getPageCache().put("startTime", String.valueOf(System.currentTimeMillis() - 61_000));
        view.fireClientCallBacks();
        assertEquals(List.of(new FormView.Notification("error", "操作失败。检查配置是否有冲突的操作已超时。")), parent.getNotifications());
        assertTrue(view.isClosed());
    }

    private static DynamicObject config(String number, String name, String rule) {
        // Stores the rule JSON in ruleconditions_tag. The name may be null, as one test needs.
        return TestData.save("tlmg_portraitconfig", "number", number, "name", name, "ruleconditions_tag", rule);
    }

    /**
     * The user opens the stored config and checks it: the config form opens the check form with the config.
     */
    private FormView check(DynamicObject config) {
        BillShowParameter configParameter = new BillShowParameter();
        configParameter.setFormId("tlmg_portraitconfig");
        // The stored config's primary key makes the parent load that saved config and not a new
        // one.
        configParameter.setPkId(config.getPkValue());
        parent = FormView.open(configParameter);
        FormShowParameter parameter = parameter("tlmg_configvalidate");
        // The parent's data entity is passed Base64-serialized under "configobj", the parameter
        // whose absence leaves the check unscheduled.
        parameter.setCustomParam("configobj", SerializationUtils.serializeToBase64(parent.getModel().getDataEntity()));
        parent.showForm(parameter);
        return parent.getChild("tlmg_configvalidate");
    }

    private static FormShowParameter parameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    /**
     * Fires the polls until one shows a result, for at most 5 seconds.
     */
    private static void poll(FormView view) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // The loop stops once a fired callback schedules no further one, that is, once a result is
        // shown. The 10 ms sleep gives the background check time to finish.
        while (!view.getClientCallBacks().isEmpty() && System.currentTimeMillis() < deadline) {
            view.fireClientCallBacks();
            Thread.sleep(10);
        }
        // Fails the test if a poll is still pending after the 5 s deadline.
        assertTrue(view.getClientCallBacks().isEmpty());
    }
}
