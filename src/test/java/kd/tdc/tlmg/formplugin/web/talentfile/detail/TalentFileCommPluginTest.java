/*
 * Tests the committee-post records form, opened for one employee up to an end date. Each test
 * checks which posts the form lists and in what order, the summary it writes into the brief label,
 * and whether it hides the parent page's committee placeholder. Every test starts from an emptied
 * test store holding a single employee.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import static kd.tdc.tlmg.TestData.column;
import static kd.tdc.tlmg.TestData.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.tdc.tlmg.TestData;

class TalentFileCommPluginTest {

    private DynamicObject employee;

    @BeforeEach
    void setUp() {
        TestData.reset();
        employee = TestData.save("hrpi_employee", "number", "E1");
    }

    /**
     * Saves one post for the shared employee under a newly saved committee of the given name. The
     * effect date is parsed from text, while the expiry date is passed as a Date so that null can
     * mean open-ended.
     */
    private void post(String committee, String effect, Date expire, String status) {
        TestData.save("tdcs_commuser", "employee", employee, "commorg", TestData.save("tdcs_commorg", "name", committee),
                "effectdate", day(effect), "expiredate", expire, "userstatus", status);
    }

    @Test
    void postsInEffectShowNewestFirstWithTheirCountsAndHideTheParentsPlaceholder() {
        // C1 expired in 2020, C2 is open-ended, and C3 has status "10". The expected list and
        // label show that C3 is left out and both status "20" posts are counted. Only the
        // unexpired one counts as current, and the newer effect date comes first.
        post("C1", "2019-01-01", day("2020-01-01"), "20");
        post("C2", "2021-01-01", null, "20");
        post("C3", "2022-01-01", null, "10");

        FormView view = TestData.openRecords("tlmg_talentfilecomm", employee, new Date());

        assertEquals(List.of("C2", "C1"), column(view, "entryentity", "commorgname"));
        assertEquals("共2段专委会任职经历，其中1段在任", view.<Label>getControl("brieflabel").getText());
        assertFalse(view.getParentView().isVisible("committeedefault"));
    }

    @Test
    void noPostInEffectBeforeTheEndDateHidesTheListAndKeepsTheParentsPlaceholder() {
        post("C1", "2024-01-01", null, "20");

        // The only post takes effect in 2024, after the end date of 2023-12-31, so nothing is
        // listed: the list panel is hidden and the parent keeps its placeholder.
        FormView view = TestData.openRecords("tlmg_talentfilecomm", employee, day("2023-12-31"));

        assertFalse(view.isVisible("advconap"));
        assertTrue(view.getParentView().isVisible("committeedefault"));

        // A post inside the date range but with status "10" still leaves the list empty, so the
        // date range alone does not decide what is shown.
        post("C2", "2022-01-01", null, "10");
        view = TestData.openRecords("tlmg_talentfilecomm", employee, day("2023-12-31"));
        assertFalse(view.isVisible("advconap"));
        assertTrue(view.getParentView().isVisible("committeedefault"));
    }
}
