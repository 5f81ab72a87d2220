/*
 * Tests the nomination records form, which lists an employee's nominations up to an end date,
 * newest first. Each row shows its status, appointment type and nominator, and the brief label
 * counts how many nominations ended in an appointment.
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

class TalentFileNominatePluginTest {

    private DynamicObject employee;

    @BeforeEach
    void setUp() {
        TestData.reset();
        employee = TestData.save("hrpi_employee", "number", "E1");
    }

    /**
     * Saves one nomination for the shared employee. The position, standard position, appointment
     * type and nominator get names built from the position name, so each row can be traced back to
     * its nomination.
     */
    private void nomination(String date, String positionType, String position, String stdPosition, String status) {
        TestData.save("cadm_nominate", "employee", employee, "nominatedate", day(date), "positiontype", positionType,
                "aposition", TestData.save("hbpm_positionhr", "name", position),
                "astandardposition", TestData.save("hbpm_stposition", "name", stdPosition), "appointstatus", status,
                "appointtype", TestData.save("hbss_appointtype", "name", "任命" + position),
                "nominateper", TestData.save("hrpi_person", "name", "提名人" + position));
    }

    @Test
    void nominationsShowNewestFirstWithAppointmentsAndHideTheParentsPlaceholder() {
        // The 2021 nomination has position type "1" and status "2"; the 2022 one has type "0" and
        // status "3". The names expected below show that type "0" lists the standard position and
        // type "1" lists the position.
        nomination("2021-01-01", "1", "P1", "S1", "2");
        nomination("2022-01-01", "0", "P2", "S2", "3");

        FormView view = TestData.openRecords("tlmg_talentfilenominate", employee, day("2999-12-31"));

        assertEquals(List.of("S2", "P1"), column(view, "entryentity", "posname"));
        assertEquals(List.of("3", "2"), column(view, "entryentity", "status"));
        assertEquals(List.of("任命P2", "任命P1"), column(view, "entryentity", "type.name"));
        assertEquals(List.of("提名人P2", "提名人P1"), column(view, "entryentity", "nomineename.name"));
        // One of the two statuses counts as an appointment, giving one success out of two
        // nominations.
        assertEquals("已被提名2次，其中1次任命成功", view.<Label>getControl("brieflabel").getText());
        assertFalse(view.getParentView().isVisible("nominatedefault"));
    }

    @Test
    void noNominationUpToTheEndDateHidesTheListAndKeepsTheParentsPlaceholder() {
        // The only nomination falls in 2024, after the end date of 2023-12-31, so the list panel
        // is hidden and the parent keeps its placeholder.
        nomination("2024-01-01", "1", "P1", "S1", "2");

        FormView view = TestData.openRecords("tlmg_talentfilenominate", employee, day("2023-12-31"));

        assertFalse(view.isVisible("advconap"));
        assertTrue(view.getParentView().isVisible("nominatedefault"));
    }
}
