/*
 * Tests the tenure records form, which lists an employee's tenures up to an end date, newest
 * first. The brief label counts how many are in office, and a row's link opens the tenure bill.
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

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.tdc.tlmg.TestData;

class TalentFileTenurePluginTest {

    private DynamicObject employee;

    @BeforeEach
    void setUp() {
        TestData.reset();
        employee = TestData.save("hrpi_employee", "number", "E1");
    }

    /**
     * Saves one tenure for the shared employee with a newly saved position and standard post, and
     * returns it so a test can check which record a link opens.
     */
    private DynamicObject tenure(String start, String positionType, String position, String standardPost, String status) {
        return TestData.save("cadm_tenure", "employee", employee, "realstartdate", day(start), "apositiontype", positionType,
                "position", TestData.save("hbpm_positionhr", "name", position),
                "standardpost", TestData.save("hbpm_stposition", "name", standardPost), "tenurestatus", status);
    }

    @Test
    void tenuresShowNewestFirstWithThoseInOfficeAndTheLinkOpensTheTenure() {
        // Three tenures with statuses "20", "30" and "10" are all listed, newest start first.
        // Position type "0" shows the standard post S2, and type "1" shows the position.
        tenure("2019-01-01", "1", "P1", "S1", "20");
        DynamicObject second = tenure("2021-01-01", "0", "P2", "S2", "30");
        tenure("2022-01-01", "1", "P3", "S3", "10");

        FormView view = TestData.openRecords("tlmg_talentfiletenure", employee, day("2999-12-31"));

        assertEquals(List.of("P3", "S2", "P1"), column(view, "entryentity", "posname"));
        // Two of the three statuses count as in office, which gives 2 of 3.
        assertEquals("共3段任期，其中2段在任", view.<Label>getControl("brieflabel").getText());
        assertFalse(view.getParentView().isVisible("tenuredefault"));
        // Row 1 is the second tenure, so the link opens cadm_tenure with that tenure's primary
        // key.
        view.clickHyperLink("entryentity", "hyperlink", 1);
        BaseShowParameter shown = (BaseShowParameter) view.getShownForms().get(0);
        assertEquals("cadm_tenure", shown.getFormId());
        assertEquals(second.getPkValue(), shown.getPkId());
    }

    @Test
    void noTenureUpToTheEndDateHidesTheListAndKeepsTheParentsPlaceholder() {
        // The only tenure starts in 2024, after the end date of 2023-12-31, so the list is hidden
        // and the parent keeps its placeholder.
        tenure("2024-01-01", "1", "P1", "S1", "30");

        FormView view = TestData.openRecords("tlmg_talentfiletenure", employee, day("2023-12-31"));

        assertFalse(view.isVisible("advconap"));
        assertTrue(view.getParentView().isVisible("tenuredefault"));
    }
}
