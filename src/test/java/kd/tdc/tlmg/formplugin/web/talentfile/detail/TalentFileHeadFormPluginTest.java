/*
 * Tests the header form that the detail page opens as its child tlmg_talentfilehead. The tests
 * check how the header turns the file, its employment relation, the superior and org-owner records
 * and the service lengths into texts, icons and visible blocks. setUp builds the file with a
 * department under a talent org, and each test adds fields to the file before opening, because the
 * header reads them when the detail page loads.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.mvc.form.FormView;
import kd.tdc.tlmg.TestData;

class TalentFileHeadFormPluginTest {

    private DynamicObject dept;
    private DynamicObject employee;
    private DynamicObject file;

    @BeforeEach
    void setUp() {
        TestData.reset();
        dept = TestData.adminOrg("研发部", TestData.save("bos_org", "name", "华东人才组织"));
        employee = TestData.employee("E001", "张三", dept);
        file = TestData.file(employee, "1", dept);
    }

    /**
     * Reaches the header through the detail page, so it is built the way a user sees it and its
     * parent view is the detail page.
     */
    private FormView openHead() {
        return TalentFileDetailPluginTest.openDetail(file).getChild("tlmg_talentfilehead");
    }

    @Test
    void headerShowsThePersonPostOrgsLeaderOwnerAndServiceLengths() {
        DynamicObject person = employee.getDynamicObject("person");
        // The gender record is named female, which selects iconwoman over iconman.
        person.set("gender", TestData.save("hbss_sex", "id", 1020L, "name", "女"));
        // The person service length of 12.96 and the employee service length of 3.87 are expected
        // below as 12.9 and 3.8 years. Both are therefore cut to one decimal rather than rounded,
        // since rounding would give 13.0 and 3.9.
        person.set("servicelen", new BigDecimal("12.96"));
        TestData.serviceLength(employee, "3.87");
        // The superior is linked through the employee's department relation, and the org owner
        // through an org-charge record on the same department.
        DynamicObject depEmp = TestData.save("hrpi_depemp", "employee", employee, "adminorg", dept);
        TestData.save("hrpi_empsuprel", "depemp", depEmp, "superior",
                TestData.save("hrpi_person", "name", "李四", "number", "P002", "headsculpture", "/p/P002.png"));
        TestData.save("hrpi_orgcharge", "adminorg", dept, "person", TestData.save("hrpi_person", "name", "王五", "number", "P003"));
        file.set("empposrel", TestData.save("hrpi_empposorgrel", "employee", employee, "depemp", depEmp,
                "workplace", TestData.save("hbss_workplace", "name", "杭州"), "postype", TestData.save("hbss_postype", "name", "全职"),
                "posstatus", TestData.save("hbss_posstatus", "name", "正式")));
        file.set("company", TestData.adminOrg("华东公司", null));
        // Position type "1" makes the header show the position with positionicon; the second test
        // uses "2" with a job instead.
        file.set("apositiontype", "1");
        file.set("position", TestData.save("hbpm_positionhr", "name", "工程师"));
        file.set("empgroup", TestData.save("hbss_empgroup", "name", "骨干"));
        file.set("createtime", TestData.day("2024-01-01"));

        FormView head = openHead();

        assertEquals("张三", TestData.text(head, "name"));
        assertEquals("E001", TestData.text(head, "number"));
        // The photo path ends in the employee number, while the leader's image path matches the
        // superior's saved headsculpture.
        assertTrue(((Image) head.getControl("personimg")).getUrl().endsWith("/p/E001.png"));
        assertTrue(head.isVisible("iconwoman"));
        assertFalse(head.isVisible("iconman"));
        assertEquals("华东公司", TestData.text(head, "company"));
        assertEquals("研发部", TestData.text(head, "org"));
        assertEquals("杭州", TestData.text(head, "workplace"));
        assertEquals("工程师", TestData.text(head, "position"));
        assertTrue(head.isVisible("positionicon"));
        assertFalse(head.isVisible("jobicon"));
        // The bu text is the name of the org the department was created under.
        assertEquals("华东人才组织", TestData.text(head, "bu"));
        assertEquals("研发部", TestData.text(head, "adminorg"));
        assertEquals("骨干", TestData.text(head, "empgroup"));
        assertEquals("2024-01-01", TestData.text(head, "effdate"));
        // With no "brled" date set, the expiry text falls back to a dash.
        assertEquals("-", TestData.text(head, "expdate"));
        assertEquals("李四", TestData.text(head, "leadername"));
        assertEquals("P002", TestData.text(head, "leadernumber"));
        assertTrue(((String) head.getModel().getValue("leaderimg")).endsWith("/p/P002.png"));
        assertEquals("王五", TestData.text(head, "orgownername"));
        // With a single superior, the moreflex block stays hidden.
        assertFalse(head.isVisible("moreflex"));
        assertEquals("全职", TestData.text(head, "postype"));
        assertEquals("正式", TestData.text(head, "posstatus"));
        assertEquals("司龄3.8年", TestData.text(head, "entservicelen"));
        assertEquals("工龄12.9年", TestData.text(head, "servicelen"));
        assertTrue(head.isVisible("effect"));
        assertFalse(head.isVisible("expire"));
        assertFalse(head.getParentView().isVisible("headdefault"));

        // The hover tips on the name pass the department relation's primary key unchanged, but
        // pass the department and file keys as strings.
        FormShowParameter tips = head.showTips("name");
        assertEquals(depEmp.getPkValue(), tips.getCustomParam("depemp"));
        assertEquals(dept.getPkValue().toString(), tips.getCustomParam("adminorg"));
        assertEquals(file.getPkValue().toString(), tips.getCustomParam("talentfile"));
    }

    @Test
    void expiredFileWithJobOwnerOnlyAndShortServiceHidesWhatItLacks() {
        // The employment relation holds no service length.
        employee.getDynamicObject("person").set("servicelen", new BigDecimal("0.09"));
        TestData.save("hrpi_orgcharge", "adminorg", dept, "person", TestData.save("hrpi_person", "name", "王五", "number", "P003"));
        // Data status "2" with a "brled" date swaps the effect mark for the expire mark and shows
        // that date as the expiry.
        file.set("datastatus", "2");
        file.set("brled", TestData.day("2023-06-30"));
        // Position type "2" puts the job name in the position text and shows jobicon instead of
        // positionicon.
        file.set("apositiontype", "2");
        file.set("job", TestData.save("hbjm_jobhr", "name", "架构师"));

        FormView head = openHead();

        assertTrue(head.isVisible("expire"));
        assertFalse(head.isVisible("effect"));
        assertEquals("2023-06-30", TestData.text(head, "expdate"));
        assertEquals("架构师", TestData.text(head, "position"));
        assertTrue(head.isVisible("jobicon"));
        assertFalse(head.isVisible("positionicon"));
        // No gender was set, so iconother is shown.
        assertTrue(head.isVisible("iconother"));
        // An org owner exists but no superior, so only the leader block is hidden; the two blocks
        // are shown or hidden separately.
        assertFalse(head.isVisible("leaderflex"));
        assertTrue(head.isVisible("orgflex"));
        assertEquals("王五", TestData.text(head, "orgownername"));
        // The person's service length of 0.09 would read 0.0 after the one-decimal cut. The test
        // expects that field hidden instead, and the empty employment length hidden as well.
        assertFalse(head.isVisible("entservicelen"));
        assertFalse(head.isVisible("servicelen"));
        // No company or workplace was set, so those texts and the company icon are hidden.
        assertFalse(head.isVisible("company"));
        assertFalse(head.isVisible("companyicon"));
        assertFalse(head.isVisible("workplace"));
    }

    @Test
    void noLeaderAndNoOwnerHidesTheirBlock() {
        // Only a service length is recorded. With neither a superior nor an org owner, the whole
        // block holding both is hidden rather than showing two empty halves.
        TestData.serviceLength(employee, "1.0");

        FormView head = openHead();

        assertFalse(head.isVisible("leaderandorgflex"));
    }
}
