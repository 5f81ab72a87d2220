/*
 * Tests the batch operation wizard opened from the roster list for type "1" (expire) or "0"
 * (create). The wizard filters employees by admin org scope or by picked persons. It splits them
 * into entryentity, the people to run, and noexecuteentry, the people who fail a condition, with a
 * manage status, a reason code and a detail text. The tab captions show the count of each list.
 * The tests also cover the permitted-org filters on the F7 pickers, refusing to filter after a
 * permission change, the licence check on create, and passing an employee's posts to the position
 * form.
 */
package kd.tdc.tlmg.formplugin.web.roster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notification;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.tlmg.TestData;

class BatchOpGuideCommonPluginTest {

    /**
     * Org T1, used as the hrbu of each admin org made here.
     */
    private DynamicObject hrbu;
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        TestData.reset();
        hrbu = TestData.save("bos_org", "name", "T1");
        org = TestData.adminOrg("D1", hrbu);
    }

    /**
     * Opens the wizard of a batch type as the roster list does.
     */
    private static FormView openWizard(String type) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tlmg_batchopguide");
        parameter.setCustomParam("type", type);
        // The batchId is "B-" plus the type, so each type gets its own batch.
        parameter.setCustomParam("batchId", "B-" + type);
        return FormView.open(parameter);
    }

    /**
     * The rows of an entry: the first field's id to the other fields' values joined by "|".
     */
    private static Map<Long, String> rows(FormView view, String entry, String... fields) {
        // Collectors.toMap throws on a duplicate key, so an employee listed twice in one entry
        // fails the test. For example, fields employee and managestatus give {id of E1 → "1"}.
        return view.getModel().getEntryEntity(entry).stream().collect(Collectors.toMap(row -> row.getLong(fields[0]),
                row -> Arrays.stream(fields).skip(1).map(row::getString).collect(Collectors.joining("|"))));
    }

    private static String caption(FormView view, String tabPage) {
        // The caption is read from the tab page's control metadata "text", where the wizard writes
        // the counts.
        return view.getControlMetadata(tabPage).get("text").toString();
    }

    @Test
    void expireSplitsEmployeesByScopeAndByPersonsWithReasonsAndCounts() {
        TestData.grant("tlmg_talentfile", "47150e89000000ac");
        DynamicObject active = TestData.employee("E1", "A", org);
        DynamicObject expired = TestData.employee("E2", "B", org);
        DynamicObject none = TestData.employee("E3", "C", org);
        DynamicObject busy = TestData.employee("E4", "D", org);
        TestData.file(active, "1", org);
        TestData.file(expired, "2", org);
        TestData.file(busy, "1", org);
        // An open nomination N1 (appointstatus "1") keeps E4's active file from being expired.
        TestData.save("cadm_nominate", "employee", busy, "billno", "N1", "appointstatus", "1");
        DynamicObject otherOrg = TestData.adminOrg("D2", hrbu);
        // E5 sits in another admin org, so a scope of D1 alone leaves it out of both lists.
        TestData.file(TestData.employee("E5", "E", otherOrg), "1", otherOrg);
        FormView wizard = openWizard("1");

        wizard.setValue("adminorg", List.of(org.getPkValue()));
        wizard.click("btnfilter");
        assertEquals("confirmlist", ((Tab) wizard.getControl("tabap")).getCurrentTab());
        assertTrue(wizard.isVisible("btnexpire") && wizard.isVisible("btnpre"));
        assertFalse(wizard.isVisible("btnfilter") || wizard.isVisible("btncreate"));
        // Only E1, whose file is active (status "1"), is left to expire.
        assertEquals(Map.of(active.getLong("id"), "1"), rows(wizard, "entryentity", "employee", "managestatus"));
        // The values are the manage status, reason code and detail. E2 (expired, "2") and E3 (no
        // file, "3") share reason 1. E4 is active but gets reason 2 with the nomination number.
        assertEquals(Map.of(expired.getLong("id"), "2|1|无生效中的人才档案", none.getLong("id"), "3|1|无生效中的人才档案",
                busy.getLong("id"), "1|2|存在处理中的提名单据：N1，不可失效人才档案。"),
                rows(wizard, "noexecuteentry", "employee1", "managestatus1", "reason", "detailreason"));
        assertEquals("待执行人员名单（1）", caption(wizard, "tabpageap2"));
        assertEquals("不满足条件人员名单（3）", caption(wizard, "tabpageap3"));

        // Going back shows the filter page again with only the filter button.
        wizard.click("btnpre");
        assertTrue(wizard.isVisible("btnfilter"));
        assertFalse(wizard.isVisible("btnexpire") || wizard.isVisible("btnpre"));
        // Filter type "2" switches from the scope panel to picking persons.
        wizard.setValue("filtertype", "2");
        assertTrue(wizard.isVisible("byperson") && !wizard.isVisible("byscope"));
        // Of the two picked people, E1 runs and E3 is rejected for having no active file.
        wizard.setValue("addemployeef7", List.of(none.getPkValue(), active.getPkValue()));
        wizard.click("btnfilter");
        assertEquals(Set.of(active.getLong("id")), rows(wizard, "entryentity", "employee").keySet());
        assertEquals(Set.of(none.getLong("id")), rows(wizard, "noexecuteentry", "employee1").keySet());
        assertEquals("不满足条件人员名单（1）", caption(wizard, "tabpageap3"));
    }

    @Test
    void theF7sCarryThePermittedOrgsAndAChangedPermissionStopsTheFilter() {
        DynamicObject otherOrg = TestData.adminOrg("D2", hrbu);
        // The user may see only org D1, so the org F7 admits D1 and rejects D2. The employee F7
        // filters on the post's admin org within the permitted set.
        PermissionServiceHelper.grant(TestData.USER_ID, "tlmg_talentfile", "47150e89000000ac", List.of(org.getLong("id")));
        TestData.file(TestData.employee("E1", "A", org), "1", org);
        FormView wizard = openWizard("1");

        QFilter orgFilter = wizard.pickF7("adminorg", null).getCustomQFilters().get(0);
        assertTrue(orgFilter.test(org));
        assertFalse(orgFilter.test(otherOrg));
        QFilter employeeFilter = wizard.pickF7("addemployeef7", null).getCustomQFilters().get(0);
        assertEquals("hrpi_empposorgrel.adminorg", employeeFilter.getProperty());
        assertEquals(Set.of(org.getLong("id")), employeeFilter.getValue());

        // Widening the permitted orgs after the wizard opened makes the filter refuse. The wizard
        // shows an error, stays on the person filter tab and fills no rows.
        PermissionServiceHelper.grant(TestData.USER_ID, "tlmg_talentfile", "47150e89000000ac",
                List.of(org.getLong("id"), otherOrg.getLong("id")));
        wizard.click("btnfilter");
        assertEquals(List.of(new Notification("error", "你的权限已发生变更，无法继续操作。")), wizard.getNotifications());
        assertEquals("personfilter", ((Tab) wizard.getControl("tabap")).getCurrentTab());
        assertTrue(wizard.getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void createMeetsTheLicenceOnFilterAndBehindItSortsOutWhoCannotGetAFile() {
        TestData.grant("tlmg_talentfile", "47150e89000000ac");
        DynamicObject departed = TestData.employee("E1", "A", org);
        DynamicObject relation = BusinessDataServiceHelper.loadSingle("hrpi_empentrel", "id",
                new QFilter[]{new QFilter("employee", "=", departed.getPkValue())});
        // A labour relation status named as departed is set on E1, who then has no usable post
        // data.
        relation.set("labrelstatusprd", TestData.save("hbss_labrelstatusprd", "id", 1020L, "name", "离职"));
        BusinessDataServiceHelper.save(relation);
        DynamicObject active = TestData.employee("E2", "B", org);
        DynamicObject expired = TestData.employee("E3", "C", org);
        DynamicObject none = TestData.employee("E4", "D", org);
        TestData.file(active, "1", org);
        TestData.file(expired, "2", org);
        FormView wizard = openWizard("0");

        // On create, a click through the view runs the licence check. Here the check fails, so the
        // wizard shows the error, hides all buttons and fills no rows.
        wizard.click("btnfilter");
        assertEquals(List.of(new Notification("error", "许可占用数量已超出购买数量上限，系统功能限制使用，请联系系统管理员补充许可购买数量。")),
                wizard.getNotifications());
        assertFalse(wizard.isVisible("btnfilter") || wizard.isVisible("btncreate") || wizard.isVisible("btnpre"));
        assertTrue(wizard.getModel().getEntryEntity("entryentity").isEmpty());

        // The plugin's own click skips the licence check and filters for create.
        wizard.getPlugin(BatchOpGuideCommonPlugin.class).click(new EventObject(wizard.getControl("btnfilter")));
        assertTrue(wizard.isVisible("btncreate") && wizard.isVisible("btnpre"));
        assertFalse(wizard.isVisible("btnexpire"));
        // Create takes people without an active file: E3 (expired, "2") and E4 (none, "3").
        assertEquals(Map.of(expired.getLong("id"), "2", none.getLong("id"), "3"),
                rows(wizard, "entryentity", "employee", "managestatus"));
        // E1 is rejected with reason 3 for missing post information, and E2 with reason 4 because
        // an active file exists.
        assertEquals(Map.of(departed.getLong("id"), "3|任职信息为空", active.getLong("id"), "4|已存在人才档案"),
                rows(wizard, "noexecuteentry", "employee1", "reason", "detailreason"));
        assertEquals("待执行人员名单（2）", caption(wizard, "tabpageap2"));
        assertEquals("不满足条件人员名单（2）", caption(wizard, "tabpageap3"));
    }

    @Test
    void showEmpPosOrgHandsThePostsToThePositionFormPrimaryFirst() {
        TestData.grant("tlmg_talentfile", "47150e89000000ac");
        DynamicObject employee = TestData.employee("E1", "A", org);
        TestData.file(employee, "1", org);
        // A second, non-primary post for the same employee, starting one day (86,400,000 ms) from
        // now.
        DynamicObject laterPost = TestData.save("hrpi_empposorgrel", "employee", employee, "adminorg", org, "company", org,
                "isprimary", Boolean.FALSE, "iscurrentversion", Boolean.TRUE, "datastatus", "1", "businessstatus", "1",
                "apositiontype", "1", "position", TestData.save("hbpm_positionhr", "name", "Engineer"),
                "startdate", new Date(System.currentTimeMillis() + 86_400_000L));
        FormView wizard = openWizard("1");
        wizard.click("btnpre");
        assertTrue(wizard.isVisible("btnfilter"));
        assertFalse(wizard.isVisible("btnexpire") || wizard.isVisible("btnpre"));
        wizard.setValue("filtertype", "2");
        wizard.setValue("addemployeef7", List.of(employee.getPkValue()));
        wizard.click("btnfilter");

        // showempposorg works on the focused to-do row, here the only one.
        wizard.focusEntryRow("entryentity", 0);
        wizard.invokeOperation("showempposorg");
        List<FormShowParameter> shown = wizard.getShownForms();
        assertEquals("tlmg_showpositioninfo", shown.get(shown.size() - 1).getFormId());
        // The posts reach tlmg_showpositioninfo as a JSON array in the "result" custom parameter.
        JSONArray posts = JSON.parseArray(shown.get(shown.size() - 1).getCustomParam("result"));
        assertEquals(2, posts.size());
        // The primary post comes first and the later non-primary post second, with its id and
        // position name.
        assertTrue(posts.getJSONObject(0).getBoolean("isPrimary"));
        assertEquals(laterPost.getLong("id"), posts.getJSONObject(1).getLongValue("id"));
        assertEquals("Engineer", posts.getJSONObject(1).getString("positionName"));
    }
}
