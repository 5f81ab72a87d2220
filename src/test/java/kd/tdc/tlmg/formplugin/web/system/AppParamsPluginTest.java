/*
 * Tests the app parameter form. Picking a job level or grade scheme fills the low and high bounds,
 * and each bound's F7 is narrowed by the scheme and the other bound. Turning enableautoservice off
 * asks for confirmation only when filters are set: Yes clears every filter field, while Cancel
 * switches it back on and keeps the filters. item saves scheme entries, and listed reloads what an
 * F7 would show from the filters the plug-in added to the select event.
 */
package kd.tdc.tlmg.formplugin.web.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tdc.tlmg.TestData;

class AppParamsPluginTest {

    /**
     * These are the fields that must be empty after a confirmed switch-off. Multi-valued ones read
     * back as empty collections, others as null.
     */
    private static final String[] FILTER_FIELDS = {"laborreltype", "laborrelstatus", "adminorg", "position", "job", "jobseq",
            "jobfamily", "jobclass", "joblevelscm", "lowjoblevel", "highjoblevel", "jobgradescm", "lowjobgrade", "highjobgrade"};

    private FormView view;

    @BeforeEach
    void setUp() {
        TestData.reset();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tlmg_appparams");
        view = FormView.open(parameter);
    }

    @Test
    void schemesSetAndLimitTheBoundsAndTurningOffClearsTheFiltersAfterYes() {
        view.setValue("enableautoservice", true);
        // Runs the same checks for levels and grades, building entity and field names from the
        // kind, e.g. hbjm_joblevelhr and lowjoblevel.
        for (String kind : List.of("level", "grade")) {
            DynamicObject scheme = TestData.save("hbjm_job" + kind + "scmhr", "name", kind);
            String entity = "hbjm_job" + kind + "hr";
            // Items are saved in the order 3, 1, 2 so the bounds must follow seq rather than save
            // order. The seq 0 item in another scheme would be lowest if the scheme were not
            // applied.
            DynamicObject third = item(entity, kind, scheme, 3);
            DynamicObject first = item(entity, kind, scheme, 1);
            DynamicObject second = item(entity, kind, scheme, 2);
            item(entity, kind, TestData.save("hbjm_job" + kind + "scmhr", "name", "other"), 0);

            // Picking the scheme sets low to its seq 1 item and high to its seq 3 item, skipping
            // the other scheme's seq 0.
            view.pickF7("job" + kind + "scm", scheme.getPkValue());
            assertEquals(first.getPkValue(), value("lowjob" + kind).getPkValue());
            assertEquals(third.getPkValue(), value("highjob" + kind).getPkValue());

            // With high at seq 3, the low F7 lists seq 1, 2 and 3 of this scheme only.
            BeforeF7SelectEvent low = view.pickF7("lowjob" + kind, second.getPkValue());
            assertEquals(ids(first, second, third), listed(entity, low));
            // Low is now seq 2, so the high F7 drops seq 1 and lists seq 2 and 3.
            BeforeF7SelectEvent high = view.pickF7("highjob" + kind, third.getPkValue());
            assertEquals(ids(second, third), listed(entity, high));
        }

        view.setValue("enableautoservice", false);
        // Filters are set by this point, so switching off raises exactly one confirm before
        // anything is cleared.
        assertEquals(1, view.getConfirms().size());
        view.answerConfirm(MessageBoxResult.Yes);
        for (String field : FILTER_FIELDS) {
            Object value = view.getModel().getValue(field);
            assertTrue(value == null || ((DynamicObjectCollection) value).isEmpty(), field);
        }
        assertEquals(Boolean.FALSE, view.getModel().getValue("enableautoservice"));
    }

    @Test
    void withoutFiltersTheSwitchTurnsOffSilentlyAndCancelTurnsItBackOn() {
        view.setValue("enableautoservice", true);
        // With no filter set, switching off raises no confirm.
        view.setValue("enableautoservice", false);
        assertTrue(view.getConfirms().isEmpty());

        DynamicObject seq = TestData.save("hbss_jobseq", "name", "S");
        view.setValue("enableautoservice", true);
        view.setValue("jobseq", List.of(seq.getPkValue()));
        view.setValue("enableautoservice", false);
        // Cancel turns the switch back on, keeps the picked job sequence and leaves no pending
        // confirm.
        view.answerConfirm(MessageBoxResult.Cancel);

        assertEquals(Boolean.TRUE, view.getModel().getValue("enableautoservice"));
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(1, ((DynamicObjectCollection) view.getModel().getValue("jobseq")).size());
    }

    private static DynamicObject item(String entity, String kind, DynamicObject scheme, int seq) {
        // Field names follow the kind: kind "grade" with seq 2 saves name "grade2", jobgradeseq 2
        // and jobgradescm set to the scheme.
        return TestData.save(entity, "name", kind + seq, "job" + kind + "seq", seq, "job" + kind + "scm", scheme);
    }

    private DynamicObject value(String field) {
        return (DynamicObject) view.getModel().getValue(field);
    }

    private static List<Object> ids(DynamicObject... objects) {
        // Sorting makes the comparison ignore load order.
        return Arrays.stream(objects).map(DynamicObject::getPkValue).sorted().collect(Collectors.toList());
    }

    /**
     * The rows the F7 lists with the filters the plug-in added.
     */
    private static List<Object> listed(String entity, BeforeF7SelectEvent event) {
        // Only the event's custom filters are applied, so the result shows exactly what the
        // plug-in narrowed.
        return ids(BusinessDataServiceHelper.load(entity, "id", event.getCustomQFilters().toArray(new QFilter[0])));
    }
}
