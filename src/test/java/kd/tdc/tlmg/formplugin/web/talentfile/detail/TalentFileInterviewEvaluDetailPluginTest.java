/*
 * Tests the interview-evaluation form. The form reads a Base64-serialized list of interview
 * details from its custom parameters and lists them newest first. It sets a pass or unpass mark
 * from one row's result and opens an evaluation bill from a row's detail link. Each test uses one
 * application of one employee, and the form is opened under the application records form, as it
 * would be in use.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import static kd.tdc.tlmg.TestData.column;
import static kd.tdc.tlmg.TestData.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tdc.tlmg.TestData;
import kd.tdc.tlmg.bussiness.application.external.TDCApplicationService;

class TalentFileInterviewEvaluDetailPluginTest {

    private DynamicObject employee;
    private DynamicObject application;

    @BeforeEach
    void setUp() {
        TestData.reset();
        employee = TestData.save("hrpi_employee", "number", "E1");
        application = TestData.save("tsirm_appfile", "employee", employee);
    }

    /**
     * Saves one evaluation of the shared application by a newly saved interviewer; every
     * evaluation carries the same evaluation table id 77, which the detail link passes on.
     */
    private DynamicObject evaluation(String interviewer, String date, String result) {
        return TestData.save("tsirm_intvevl", "appfile", application, "interviewer", TestData.save("hrpi_person", "name", interviewer),
                "evaluatedate", day(date), "intvresult", result, "evltableid", 77L);
    }

    /**
     * Opens the evaluations of the application as the application records form does, under that form.
     */
    private FormView open() {
        // The details come from the same application service the records form uses, keyed by the
        // application id. They are serialized to Base64 under interviewInfoList, the parameter the
        // form decodes.
        List<Map<String, Object>> details = new TDCApplicationService().listInterviewDetail(application.getLong("id"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tlmg_talentfileevalu");
        parameter.setCustomParam("interviewInfoList", SerializationUtils.serializeToBase64(details));
        // The records form opened here becomes the parent, so links that open forms on a page
        // further up reach a real parent view.
        return FormView.open(parameter, TestData.openRecords("tlmg_talentfileinnerinter", employee, day("2999-12-31")));
    }

    @Test
    void evaluationsShowNewestFirstAndTheDetailLinkOpensTheEvaluationOnTheDetailPage() {
        evaluation("甲", "2021-01-10", "A");
        DynamicObject newest = evaluation("乙", "2021-01-12", "B");

        FormView view = open();

        // The 2021-01-12 evaluation is listed first, and its date is shown with a midnight time
        // part.
        assertEquals(List.of("乙", "甲"), column(view, "entryentity", "evaluperson"));
        assertEquals("2021-01-12 00:00:00", column(view, "entryentity", "evaluatedate").get(0));
        // The last row is the older evaluation, whose result "A" turns on pass; the newest row's
        // "B" does not decide the mark.
        assertTrue(view.isVisible("pass"));
        assertFalse(view.isVisible("unpass"));
        view.clickHyperLink("entryentity", "evaludetail", 0);
        // The detail link opens the bill two views up, on the page that holds the records form,
        // not on this form or on its direct parent.
        BillShowParameter shown = (BillShowParameter) view.getParentView().getParentView().getShownForms().get(0);
        assertEquals("tsirm_intvevl", shown.getFormId());
        assertEquals(newest.getPkValue(), shown.getPkId());
        // The bill gets the evaluation's primary key both as its pkId and as evlId, and the table
        // id 77 as evlFormId.
        assertEquals(newest.getPkValue(), shown.getCustomParam("evlId"));
        assertEquals(77L, (Long) shown.getCustomParam("evlFormId"));
    }

    @Test
    void theLastRowsResultMarksUnpassOrNeither() {
        // A single row with result "B" turns on unpass only.
        evaluation("甲", "2021-01-10", "B");
        FormView view = open();
        assertFalse(view.isVisible("pass"));
        assertTrue(view.isVisible("unpass"));

        // Calling setUp again empties the store and saves a new application, so the second case
        // does not see the first evaluation.
        setUp();
        // A single row with result "C" sets neither mark.
        evaluation("甲", "2021-01-10", "C");
        view = open();
        assertFalse(view.isVisible("pass"));
        assertFalse(view.isVisible("unpass"));
    }
}
