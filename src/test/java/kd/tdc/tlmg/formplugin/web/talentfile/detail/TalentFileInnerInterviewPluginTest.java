/*
 * Tests the internal-application records form, which lists an employee's applications up to an end
 * date and sums them up in the brief label. A row's link opens an evaluation form when its
 * application has interview evaluations, or shows a tip when it has none.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.tdc.tlmg.TestData;

class TalentFileInnerInterviewPluginTest {

    private DynamicObject employee;

    @BeforeEach
    void setUp() {
        TestData.reset();
        employee = TestData.save("hrpi_employee", "number", "E1");
    }

    /**
     * Saves one application for the shared employee under a newly saved position; the file status
     * decides whether the application counts as a success.
     */
    private DynamicObject application(String position, String applied, String operated, String status) {
        return TestData.save("tsirm_appfile", "employee", employee, "position", TestData.save("hbpm_positionhr", "name", position),
                "applytime", day(applied), "operatetime", day(operated), "filestatus", status);
    }

    @Test
    void applicationsShowNewestFirstWithSuccessesAndTheLinkOpensTheirEvaluations() {
        // P1 was applied for in 2021 with status "F" and has one evaluation; P2 was applied for in
        // 2022 with status "C". The list shows P2 first, ordered newest application first, and the
        // label counts one success out of two.
        DynamicObject first = application("P1", "2021-01-01", "2021-02-01", "F");
        application("P2", "2022-01-01", "2022-03-01", "C");
        TestData.save("tsirm_intvevl", "appfile", first, "interviewer", TestData.save("hrpi_person", "name", "王"),
                "evaluatedate", day("2021-01-10"), "intvresult", "A", "evltableid", 77L);

        FormView view = TestData.openRecords("tlmg_talentfileinnerinter", employee, day("2999-12-31"));

        assertEquals(List.of("P2", "P1"), column(view, "entryentity", "posname"));
        assertEquals("已参加2次内部应聘，其中1次应聘成功", view.<Label>getControl("brieflabel").getText());
        assertFalse(view.getParentView().isVisible("innerinterviewdefault"));
        // Row 1 is P1, so the child evaluation form lists that application's interviewer.
        view.clickHyperLink("entryentity", "evaluation", 1);
        assertEquals(List.of("王"), column(view.getChild("tlmg_talentfileevalu"), "entryentity", "evaluperson"));
    }

    @Test
    void theLinkOfAnApplicationWithoutEvaluationsGivesATipAndOpensNothing() {
        application("P1", "2021-01-01", "2021-02-01", "C");
        FormView view = TestData.openRecords("tlmg_talentfileinnerinter", employee, day("2999-12-31"));

        // This application has no evaluation, so the link raises a tip notification instead of
        // opening a form.
        view.clickHyperLink("entryentity", "evaluation", 0);

        assertEquals(List.of(new FormView.Notification("tip", "未参加面试或无面试结果。")), view.getNotifications());
        assertTrue(view.getShownForms().isEmpty());
    }
}
