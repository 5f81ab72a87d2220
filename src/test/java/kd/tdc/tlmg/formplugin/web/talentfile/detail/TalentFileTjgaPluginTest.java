/*
 * Exercises the tlmg_talentfiletjga detail view against one employee's job-relation history. setUp
 * stores the employee, one job and grade G1. relation() adds a job-relation record with a single
 * change-info row, and application() adds a tjga_cerapply record for the same employee and job.
 * Each test opens the view through TestData.openRecords with an as-of date and a datastatus. It
 * then checks entry columns in row order, the brief label, hyperlink targets and placeholder
 * visibility on the parent view.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import static kd.tdc.tlmg.TestData.column;
import static kd.tdc.tlmg.TestData.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.tdc.tlmg.TestData;

class TalentFileTjgaPluginTest {

    private DynamicObject employee;
    private DynamicObject job;
    private DynamicObject grade;

    @BeforeEach
    void setUp() {
        // TestData.reset empties the shared store, so each test sees only the records created
        // after it; the fields are then rebuilt from fresh saves.
        TestData.reset();
        employee = TestData.save("hrpi_employee", "number", "E1");
        job = TestData.save("hbjm_jobhr", "name", "工程师");
        grade = TestData.save("hbjm_jobgradehr", "name", "G1");
    }

    /**
     * Saves one hrpi_empjobrel for the shared employee and job from the given start day, and gives
     * it exactly one chginfos row carrying the change mode and a newly saved hbss_chgaction with
     * the given id and name.
     */
    private void relation(String start, DynamicObject jobGrade, String chgMode, long actionId, String action) {
        DynamicObject rel = TestData.save("hrpi_empjobrel", "employee", employee, "job", job, "jobgrade", jobGrade, "startdate", day(start));
        DynamicObject chgInfo = rel.getDynamicObjectCollection("chginfos").addNew();
        chgInfo.set("chgmode", chgMode);
        chgInfo.set("chgaction", TestData.save("hbss_chgaction", "id", actionId, "name", action));
    }

    /**
     * The apply type 常规晋升 and the plan 2020计划 are fixed, so the expected texts "职级晋升-常规晋升" and
     * "2020计划-工程师" combine these names with the job name 工程师.
     */
    private DynamicObject application(DynamicObject applyGrade, String enabled) {
        return TestData.save("tjga_cerapply", "employee", employee, "applyjob", job, "applygrade", applyGrade,
                "enabledate", day(enabled), "applytype", TestData.save("tjga_applytype", "name", "常规晋升"),
                "plan", TestData.save("tjga_plan", "name", "2020计划"));
    }

    @Test
    void adjustmentsUpToTheEndDateShowNewestFirstAndTheMatchedApplicationOpens() {
        // Three grade changes; the 2023-06-01 one falls after the 2022-12-31 date passed below, so
        // only two rows are expected, newest first: G2 from 2021, then G1 from 2020.
        relation("2020-01-01", grade, "0", 1370L, "职级调整");
        relation("2021-01-01", TestData.save("hbjm_jobgradehr", "name", "G2"), "0", 1370L, "职级调整");
        relation("2023-06-01", grade, "0", 1370L, "职级调整");
        // Both applications are at grade G1, but only this one is enabled on 2020-01-01, the start
        // day of the G1 row, and the link on that row is expected to open it rather than the 2021
        // one.
        DynamicObject matched = application(grade, "2020-01-01");
        application(grade, "2021-01-01");

        FormView view = TestData.openRecords("tlmg_talentfiletjga", employee, day("2022-12-31"), "datastatus", "2");

        assertEquals(List.of("G2", "G1"), column(view, "entryentity", "jobgrade.name"));
        assertEquals(List.of("职级调整", "职级晋升-常规晋升"), column(view, "entryentity", "adjustsource"));
        assertEquals(List.of("", "2020计划-工程师"), column(view, "entryentity", "applybillno"));
        // The label counts both shown adjustments and the one of them that matched an application;
        // the later, out-of-range 2023 change is not counted.
        assertEquals("已调整2次职级/职等，其中1次为职级晋升调整", view.<Label>getControl("brieflabel").getText());
        assertFalse(view.getParentView().isVisible("jobevaluatedefault"));
        // Row 0 (G2) has an empty applybillno, so clicking it is expected to open no form.
        view.clickHyperLink("entryentity", "applybillno", 0);
        assertTrue(view.getShownForms().isEmpty());
        view.clickHyperLink("entryentity", "applybillno", 1);
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("tjga_cerapply", shown.getFormId());
        assertEquals(matched.getPkValue(), shown.getPkId());
    }

    @Test
    void currentInfoDropsFutureAdjustmentsAndOtherChangesShowTheirOwnSource() {
        // The 2021 row uses change mode "1" and is expected to show "-" as its source; the mode
        // "0" transfer rows show their action name 调动.
        relation("2020-01-01", grade, "0", 1010L, "调动");
        relation("2021-01-01", grade, "1", 1370L, "职级调整");
        relation("2999-01-01", grade, "0", 1010L, "调动");

        // With datastatus "1" the 2999-01-01 relation is expected to be absent although it lies
        // before the 2999-12-31 date passed here, so this cut-off does not come from that date.
        FormView view = TestData.openRecords("tlmg_talentfiletjga", employee, day("2999-12-31"), "datastatus", "1");

        assertEquals(List.of("-", "调动"), column(view, "entryentity", "adjustsource"));
    }

    @Test
    void noAdjustmentHidesTheListAndKeepsTheParentsPlaceholder() {
        // No relations are saved, so the entry panel is expected hidden and the parent's
        // jobevaluatedefault placeholder left visible; in the first test, with rows, that
        // placeholder is hidden.
        FormView view = TestData.openRecords("tlmg_talentfiletjga", employee, day("2999-12-31"), "datastatus", "1");

        assertFalse(view.isVisible("advconap"));
        assertTrue(view.getParentView().isVisible("jobevaluatedefault"));
    }
}
