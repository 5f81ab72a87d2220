/*
 * Tests the education card tlmg_talentfileedu. The card is opened either directly, from custom
 * params "data" (the list of record maps) and "currSize" (the index shown), or as a child of the
 * talent file detail built from stored education data. Checks cover copied values, tag labels
 * hidden when "0", hiding of the line, school and date separator, and collapsing surplus school
 * types into "+N" with the rest serialized for the tips.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tdc.tlmg.TestData;

class EducationPluginTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    private static Map<String, Object> record(String school, String department) {
        // Map.of accepts at most ten pairs, so the record is built from two maps. The copy into a
        // HashMap makes it mutable for putAll.
        Map<String, Object> record = new HashMap<>(Map.of("admissiondate", "2014-09-01", "gradutiondate", "2018-06-30",
                "graduateschool", school, "collegedepartment", department, "ishighestdegree", "最高学历", "isoverseas", "0",
                "iscollegecharact1", "985", "iscollegecharact2", "0", "iscollegecharact3", "0", "iscollegecharact4", "0"));
        // A tag value of "0" hides its label, as the first test shows for iscollegecharact2,
        // isoverseas and labelapn.
        record.putAll(Map.of("iscollegecharact5", "0", "labelapn", "0", "morelabel", "0", "major", "软件工程",
                "collegecountry", "中国", "edunature", "全日制", "education", "本科", "degree", "学士"));
        return record;
    }

    private static FormView openCard(List<Map<String, Object>> records, int index) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tlmg_talentfileedu");
        parameter.setCustomParam("data", records);
        // currSize selects which record the card shows from the data list.
        parameter.setCustomParam("currSize", index);
        return FormView.open(parameter);
    }

    @Test
    void cardShowsItsRecordAndHidesEmptyTags() {
        FormView card = openCard(List.of(record("浙江大学", "计算机系")), 0);

        assertEquals("浙江大学", card.getModel().getValue("graduateschool"));
        assertEquals("计算机系", card.getModel().getValue("collegedepartment"));
        assertEquals("2014-09-01", card.getModel().getValue("admissiondate"));
        assertEquals("本科", card.getModel().getValue("education"));
        // Tag fields are read as label text, not model values.
        assertEquals("最高学历", TestData.text(card, "ishighestdegree"));
        assertEquals("985", TestData.text(card, "iscollegecharact1"));
        assertTrue(card.isVisible("iscollegecharact1"));
        assertFalse(card.isVisible("iscollegecharact2"));
        assertFalse(card.isVisible("isoverseas"));
        assertFalse(card.isVisible("labelapn"));
        // A sole record at index 0 keeps the date separator and the line visible.
        assertTrue(card.isVisible("exploredatelabel1"));
        assertTrue(card.isVisible("line"));
    }

    @Test
    void lastOfSeveralCardsWithoutSchoolHidesItsLineSchoolAndSeparator() {
        // The second record's school is "-", which hides the school and the date separator. Being
        // the last card of two also hides the line.
        FormView card = openCard(List.of(record("浙江大学", "计算机系"), record("-", "数学系")), 1);

        assertFalse(card.isVisible("line"));
        assertFalse(card.isVisible("graduateschool"));
        assertFalse(card.isVisible("exploredatelabel1"));
        assertEquals("数学系", card.getModel().getValue("collegedepartment"));
        // The same two records at index 0 keep the line.
        assertTrue(openCard(List.of(record("浙江大学", "计算机系"), record("-", "数学系")), 0).isVisible("line"));
    }

    @Test
    void moreThanFiveSchoolTypesShowPlusTheRestAndCacheItForTheTips() {
        DynamicObject employee = TestData.employee("E001", "张三", TestData.adminOrg("研发部", null));
        // The detail view needs a service length for the employee before it can open.
        TestData.serviceLength(employee, "1.0");
        DynamicObject school = TestData.save("hbss_college", "name", "浙江大学");
        // Seven school types are attached in order, enough to overflow the visible tag slots.
        for (String type : List.of("985", "211", "双一流", "综合", "公立", "百年", "省属")) {
            school.getDynamicObjectCollection("collegecharact").addNew().set("fbasedataid", TestData.save("hbss_collegecharact", "name", type));
        }
        // The stored record has no department, so the card hides collegedepartment below.
        TestData.save("hrpi_pereduexp", "person", employee.get("person"), "graduateschool", school,
                "admissiondate", TestData.day("2014-09-01"), "isoverseas", Boolean.FALSE);

        FormView card = TalentFileDetailPluginTest.openDetail(TestData.file(employee, "1", TestData.adminOrg("总部", null)))
                .getChild("tlmg_talentfileedu");

        assertEquals("浙江大学", card.getModel().getValue("graduateschool"));
        assertFalse(card.isVisible("collegedepartment"));
        // Four types fill slots 1 to 4 and slot 5 stays hidden, so 7 − 4 = 3 gives "+3".
        assertEquals("综合", TestData.text(card, "iscollegecharact4"));
        assertFalse(card.isVisible("iscollegecharact5"));
        assertEquals("+3", TestData.text(card, "labelapn"));
        // The tips parameter carries the surplus types as a base64-serialized list under
        // morelabel, in their original order.
        List<String> rest = SerializationUtils.deSerializeFromBase64(card.showTips("labelapn").getCustomParam("morelabel"));
        assertEquals(List.of("公立", "百年", "省属"), rest);
    }
}
