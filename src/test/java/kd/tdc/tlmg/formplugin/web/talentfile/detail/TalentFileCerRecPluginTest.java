/*
 * Tests the certification record view tlmg_talentfilecerrec, opened through TestData.openRecords
 * for one employee up to an end date. Records submitted after that date are dropped, and the rest
 * are listed newest submission first with an enable-to-disable range. A summary label counts the
 * attempts and passes. The list area and the parent's qualicertdefault placeholder are shown or
 * hidden depending on whether any record remains. cer saves one result per call, each with its own
 * new standard.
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

class TalentFileCerRecPluginTest {

    private DynamicObject employee;

    @BeforeEach
    void setUp() {
        TestData.reset();
        employee = TestData.save("hrpi_employee", "number", "E1");
    }

    private void cer(String stand, String submitted, Date enable, Date disable, Date effect, Date expire, String endResult) {
        // submittime drives both the end-date cut and the list order.
        TestData.save("tdcs_cerresult", "employee", employee, "cerstand", TestData.save("tdcs_cerstand", "name", stand),
                "submittime", day(submitted), "enabledate", enable, "disenabledate", disable, "effectdate", effect,
                "expiredate", expire, "endresult", endResult);
    }

    @Test
    void recordsUpToTheEndDateShowNewestFirstWithTheirCountsAndHideTheParentsPlaceholder() {
        cer("S1", "2021-03-01", day("2021-04-01"), day("2023-04-01"), day("2021-04-01"), day("2023-04-01"), "10");
        cer("S2", "2022-03-01", null, null, null, null, "20");
        // S3 is submitted after the 2023-12-31 end date, so it is dropped, leaving 3 attempts.
        cer("S3", "2024-01-01", null, null, null, null, "10");
        // In effect today and passed: one pass, not two.
        cer("S4", "2020-03-01", null, null, day("2020-04-01"), null, "10");

        FormView view = TestData.openRecords("tlmg_talentfilecerrec", employee, day("2023-12-31"));

        // Newest submission first: S2 (2022-03), S1 (2021-03), S4 (2020-03).
        assertEquals(List.of("S2", "S1", "S4"), column(view, "entryentity", "cerstandtxt"));
        assertEquals("2021-04-01 ~ 2023-04-01", column(view, "entryentity", "enabledate").get(1));
        // S1 and S4 have endresult "10" and make up the 2 passes. S2, with "20", counts only as an
        // attempt.
        assertEquals("已参加3次任职资格认证，其中2次认证通过", view.<Label>getControl("brieflabel").getText());
        // When rows exist the parent's placeholder is hidden and the list area shown.
        assertFalse(view.getParentView().isVisible("qualicertdefault"));
        assertTrue(view.isVisible("advconap"));
    }

    @Test
    void aRangeEndsLongTermAfter2099OrUpToNowWithoutADisableDate() {
        // A disable date after 2099 ends the range with "长期". A missing disable date ends it with
        // "至今".
        cer("S1", "2021-01-01", day("2020-01-01"), day("2100-01-01"), null, null, "20");
        cer("S2", "2020-01-01", day("2020-02-01"), null, null, null, "20");

        // A far end date keeps both records, listed S1 (2021) before S2 (2020).
        FormView view = TestData.openRecords("tlmg_talentfilecerrec", employee, day("2999-12-31"));

        assertEquals(List.of("2020-01-01 ~ 长期", "2020-02-01 ~ 至今"), column(view, "entryentity", "enabledate"));
    }

    @Test
    void noRecordUpToTheEndDateHidesTheListAndKeepsTheParentsPlaceholder() {
        // The only record falls after the end date, so no row remains.
        cer("S1", "2024-01-01", null, null, null, null, "10");

        FormView view = TestData.openRecords("tlmg_talentfilecerrec", employee, day("2023-12-31"));

        assertFalse(view.isVisible("advconap"));
        assertTrue(view.getParentView().isVisible("qualicertdefault"));
    }
}
