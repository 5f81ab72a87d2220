/*
 * Tests the talent-file detail page, opened by the primary key of a saved file. The page fills its
 * own fields and entries and opens one child form per record section into a named container. The
 * shown helper picks those child launches out of the view's record of opened forms by form id, and
 * the tests check each launch's target container, employee and end date. A file with data status
 * "2" passes its "brled" date to the record forms in place of the far-future date and hides the
 * update button. On a current file, clicking update opens the update form only after a permission
 * is granted.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AnchorItems;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.tdc.tlmg.TestData;

class TalentFileDetailPluginTest {

    private DynamicObject dept;
    private DynamicObject employee;
    private DynamicObject person;

    @BeforeEach
    void setUp() {
        // Each test gets an emptied store with one department that has no parent org, one employee
        // in it with a recorded service length, and the employee's person record, which the tests
        // edit before opening the page.
        TestData.reset();
        dept = TestData.adminOrg("研发部", null);
        employee = TestData.employee("E001", "张三", dept);
        TestData.serviceLength(employee, "1.0");
        person = employee.getDynamicObject("person");
    }

    /**
     * Opens the detail form the way a list would open a saved file, so the page loads its data
     * from the file's primary key.
     */
    static FormView openDetail(DynamicObject file) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("tlmg_talentfile");
        parameter.setPkId(file.getPkValue());
        return FormView.open(parameter);
    }

    /**
     * Returns, in opening order, the launch parameters of the child forms with the given form id;
     * an empty list means that form was never opened.
     */
    static List<FormShowParameter> shown(FormView view, String formId) {
        return view.getShownForms().stream().filter(p -> formId.equals(p.getFormId())).collect(Collectors.toList());
    }

    @Test
    void detailPageShowsBaseInfoEducationSectionsAndAnchors() {
        person.set("nationality", TestData.save("bd_country", "name", "中国"));
        person.set("nativeplace", "杭州");
        // The start of service lies 30 months back, which the page turns into the service length
        // of 2.5 years checked below (30 / 12 = 2.5).
        person.set("beginservicedate", TestData.day(LocalDate.now().minusMonths(30).toString()));
        // Two education records are saved. The 2014 one is both the newer record and the highest
        // degree, so the expected order cannot tell which of the two rules sorts them.
        TestData.save("hrpi_pereduexp", "person", person, "admissiondate", TestData.day("2010-09-01"),
                "collegedepartment", "计算机系", "ishighestdegree", "0", "isoverseas", Boolean.FALSE);
        TestData.save("hrpi_pereduexp", "person", person, "admissiondate", TestData.day("2014-09-01"),
                "collegedepartment", "软件学院", "ishighestdegree", "1", "isoverseas", Boolean.TRUE);
        TestData.save("hrpi_perrprecord", "person", person, "flag", "奖", "content", "优秀员工",
                "type", TestData.save("hbss_rewardpunishtype", "name", "表彰"));
        // Anchors are saved out of order and split over two anchor controls. Each control should
        // list only its own anchors, sorted by seq, so baseflex (1) comes before eduflex (2).
        TestData.save("tlmg_talentfileanchor", "anchornumber", "anchorcontrolap_baseinfo", "number", "eduflex", "name", "教育经历", "seq", 2);
        TestData.save("tlmg_talentfileanchor", "anchornumber", "anchorcontrolap_baseinfo", "number", "baseflex", "name", "基本信息", "seq", 1);
        TestData.save("tlmg_talentfileanchor", "anchornumber", "anchorcontrolap_manageinf", "number", "tenure", "name", "任职记录", "seq", 3);

        FormView view = openDetail(TestData.file(employee, "1", dept));

        assertEquals("人才档案-张三", view.getFormShowParameter().getCaption());
        assertEquals("中国", ((DynamicObject) view.getModel().getValue("nationality")).getString("name"));
        assertEquals("杭州", view.getModel().getValue("nativeplace"));
        assertEquals(0, new BigDecimal("2.5").compareTo((BigDecimal) view.getModel().getValue("servicelen")));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("companyage")));
        // Education cards open into containers numbered from zero. The first card gets the whole
        // record list as its data, and the second gets a currSize of 1.
        List<FormShowParameter> cards = shown(view, "tlmg_talentfileedu");
        assertEquals(List.of("educontentflex0", "educontentflex1"), cards.stream().map(p -> p.getOpenStyle().getTargetKey()).collect(Collectors.toList()));
        List<Map<String, Object>> data = cards.get(0).getCustomParam("data");
        assertEquals(List.of("软件学院", "计算机系"), data.stream().map(m -> m.get("collegedepartment")).collect(Collectors.toList()));
        assertEquals(1, (int) cards.get(1).getCustomParam("currSize"));
        assertFalse(view.isVisible("eduemptypanel"));
        assertEquals("优秀员工", view.getModel().getValue("perrpcontent", 0));
        assertEquals("表彰", ((DynamicObject) view.getModel().getValue("perrptype", 0)).getString("name"));
        assertFalse(view.isVisible("perrprecordemptypanel"));
        // No training record was saved, so the training entry is hidden and its empty panel is
        // shown.
        assertFalse(view.isVisible("trainentry"));
        assertTrue(view.isVisible("trainemptypanel"));
        AnchorControl baseAnchors = view.getControl("anchorcontrolap_baseinfo");
        assertEquals(List.of("baseflex", "eduflex"), baseAnchors.getItems().stream().map(AnchorItems::getTarget).collect(Collectors.toList()));
        AnchorControl manageAnchors = view.getControl("anchorcontrolap_manageinf");
        assertEquals(List.of("任职记录"), manageAnchors.getItems().stream().map(AnchorItems::getCaption).collect(Collectors.toList()));
        assertTrue(view.isVisible("update"));
    }

    @Test
    void postHistoryRowsCarryValuesAndShowLineFlagsAndHideEmptyFields() {
        // Saves one post relation of position type "1" that ended at the end of 2022; the page
        // lists it after a first row that has no end date.
        TestData.save("hrpi_empposorgrel", "employee", employee, "apositiontype", "1",
                "position", TestData.save("hbpm_positionhr", "name", "工程师"), "iscurrentversion", Boolean.TRUE,
                "startdate", TestData.day("2020-01-01"), "enddate", TestData.day("2022-12-31"));

        FormView view = openDetail(TestData.file(employee, "1", dept));

        assertEquals("研发部", view.getModel().getValue("empadminorg", 0));
        // Row 0 has no end date and row 1 holds the saved one; only row 0 carries the show-line
        // flag "1".
        assertEquals(List.of("", "2022-12-31"), TestData.column(view, "empentryentity", "empenddate"));
        assertEquals("工程师", view.getModel().getValue("empposition", 1));
        assertEquals(List.of("1", "0"), TestData.column(view, "empentryentity", "isempshowline"));
        CardEntry posts = view.getControl("empentryentity");
        // Row 0 has the department but no position, while row 1 has the position but no company or
        // department. Each card row hides the fields it lacks, and row 1 also hides labelap51.
        assertFalse(posts.isChildVisible(0, "empposition"));
        assertTrue(posts.isChildVisible(0, "empcompany"));
        assertFalse(posts.isChildVisible(1, "empcompany"));
        assertFalse(posts.isChildVisible(1, "labelap51"));
        assertFalse(posts.isChildVisible(1, "empadminorg"));
        assertTrue(view.isVisible("empentryentity"));
        assertFalse(view.isVisible("empemptypanel"));
    }

    @Test
    void recordFormsOpenInTheirContainersWithTheEmployeeAndEndDate() {
        FormView view = openDetail(TestData.file(employee, "1", dept));

        // With data status "1" and no "brled" date, every record form except the committee one
        // receives 2999-12-31 as its end date; the committee form receives today's date instead.
        Date farEnd = TestData.day("2999-12-31");
        Map<String, String> containers = Map.of("tlmg_talentfiletjga", "jobevaluate", "tlmg_talentfilecerrec", "qualicert",
                "tlmg_talentfilenominate", "nominate", "tlmg_talentfiletenure", "tenure",
                "tlmg_talentfileinventory", "inventory", "tlmg_talentfileinnerinter", "innerinterview");
        containers.forEach((formId, container) -> {
            FormShowParameter parameter = shown(view, formId).get(0);
            assertEquals(container, parameter.getOpenStyle().getTargetKey(), formId);
            assertEquals(employee.getPkValue(), parameter.getCustomParam("employee"), formId);
            assertEquals(farEnd, parameter.getCustomParam("enddate"), formId);
        });
        // The tjga form is also given the file's data status "1".
        assertEquals("1", shown(view, "tlmg_talentfiletjga").get(0).getCustomParam("datastatus"));
        FormShowParameter committee = shown(view, "tlmg_talentfilecomm").get(0);
        assertEquals("committee", committee.getOpenStyle().getTargetKey());
        // The date is compared as a local day, because the test cannot know the time of day at
        // which the page opened.
        assertEquals(LocalDate.now(), ((Date) committee.getCustomParam("enddate")).toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    @Test
    void expiredFileHidesUpdateAndGivesItsEndDateToEveryRecordForm() {
        // Data status "2" together with a "brled" date of 2023-06-30 marks the file as ended.
        DynamicObject file = TestData.file(employee, "2", dept);
        file.set("brled", TestData.day("2023-06-30"));

        FormView view = openDetail(file);

        assertFalse(view.isVisible("update"));
        // The committee form, which otherwise gets today's date, and the tenure form, which
        // otherwise gets the far-future date, both receive the file's own end date.
        assertEquals(TestData.day("2023-06-30"), shown(view, "tlmg_talentfilecomm").get(0).getCustomParam("enddate"));
        assertEquals(TestData.day("2023-06-30"), shown(view, "tlmg_talentfiletenure").get(0).getCustomParam("enddate"));
    }

    @Test
    void modifyRelationOpensTheUpdateFormOrLogsTheFailure() {
        // The file's department, named 总部, sits under a parent org; the update form should later
        // show that department as its admin org.
        DynamicObject file = TestData.file(employee, "1", TestData.adminOrg("总部", TestData.save("bos_org", "name", "人才组织")));
        FormView view = openDetail(file);

        // Without a granted permission, the click opens no form and instead writes an application
        // log entry under the operation name, with donothing_modifybusrel in the message.
        view.click("update");

        assertTrue(shown(view, "tlmg_talentfileupdate").isEmpty());
        LogServiceHelper.AppLog log = LogServiceHelper.getLogs().get(0);
        assertEquals("修改业务管理关系", log.opName());
        assertTrue(log.message().contains("donothing_modifybusrel"));

        // After the grant on tlmg_talentfile, the same click opens the update form with the file's
        // primary key as talentFileId, and that form's model shows the file's department.
        TestData.grant("tlmg_talentfile", "47150e89000000ac");
        view.click("update");

        FormShowParameter update = shown(view, "tlmg_talentfileupdate").get(0);
        assertEquals(file.getPkValue(), update.getCustomParam("talentFileId"));
        assertEquals("总部", ((DynamicObject) view.getChild("tlmg_talentfileupdate").getModel().getValue("adminorg")).getString("name"));
    }
}
