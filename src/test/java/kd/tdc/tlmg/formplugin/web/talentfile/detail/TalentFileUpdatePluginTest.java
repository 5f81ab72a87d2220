/*
 * Drives the talent-file update dialog opened from the detail form and checks what its OK writes
 * to the store. setUp stores an employee in 研发部 under 华东人才组织, plus a status "1" file expected to
 * read org 华南人才组织, with dept as affiliated admin org and group 骨干. It also grants a permission
 * item on tlmg_talentfile. openUpdate opens the detail, clicks update and returns the child
 * dialog, while keeping the detail in a field. stored() reloads the file, so assertions see only
 * what was written.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.tlmg.TestData;

class TalentFileUpdatePluginTest {

    private DynamicObject partnerOrg;
    private DynamicObject otherOrg;
    private DynamicObject dept;
    private DynamicObject group;
    private DynamicObject employee;
    private DynamicObject file;
    private FormView detail;

    @BeforeEach
    void setUp() {
        TestData.reset();
        partnerOrg = TestData.save("bos_org", "name", "华东人才组织");
        otherOrg = TestData.save("bos_org", "name", "华南人才组织");
        dept = TestData.adminOrg("研发部", partnerOrg);
        group = TestData.save("hbss_empgroup", "name", "骨干");
        employee = TestData.employee("E001", "张三", dept);
        TestData.serviceLength(employee, "1.0");
        // The file is made under admin org 总部 of otherOrg, while the employee's department belongs
        // to partnerOrg; that mismatch is what makes the dialog show its tip.
        file = TestData.file(employee, "1", TestData.adminOrg("总部", otherOrg));
        file.set("affiliateadminorg", dept);
        file.set("empgroup", group);
        file.set("empposrel", BusinessDataServiceHelper.loadSingle("hrpi_empposorgrel", "id", null));
        // Saved again so that affiliateadminorg and empgroup, set after creation, are in the store
        // that stored() reads.
        BusinessDataServiceHelper.save(file);
        TestData.grant("tlmg_talentfile", "47150e89000000ac");
    }

    private FormView openUpdate() {
        // The detail is kept in a field because success and state-change messages are expected on
        // the detail form, not on the dialog.
        detail = TalentFileDetailPluginTest.openDetail(file);
        detail.click("update");
        return detail.getChild("tlmg_talentfileupdate");
    }

    private DynamicObject stored() {
        return BusinessDataServiceHelper.loadSingle(file.getPkValue(), "tlmg_talentfile");
    }

    @Test
    void updateLoadsTheFileTipsOnAnotherPartnerOrgAndWritesTheChange() {
        FormView view = openUpdate();

        // The dialog is expected to load the admin org from the file's affiliateadminorg, the
        // group 骨干 and the file's own org. The tip naming the employee's org 华东人才组织 shows until
        // that org is picked.
        assertEquals(dept.getPkValue(), view.getModel().getValue("adminorg_id"));
        assertEquals("骨干", ((DynamicObject) view.getModel().getValue("empgroup")).getString("name"));
        assertEquals(otherOrg.getPkValue(), view.getModel().getValue("org_id"));
        assertTrue(view.isVisible("tipsflex"));
        assertTrue(((Label) view.getControl("labelap")).getText().contains("【华东人才组织】"));
        view.pickF7("org", partnerOrg.getPkValue());
        assertFalse(view.isVisible("tipsflex"));

        view.click("btnok");

        // OK is expected to write the new org and leave affiliateadminorg as dept, with a success
        // notice on the detail.
        assertEquals(partnerOrg.getPkValue(), stored().getLong("org"));
        assertEquals(dept.getPkValue(), stored().getLong("affiliateadminorg"));
        assertEquals(List.of(new FormView.Notification("success", "修改成功。")), detail.getNotifications());
        assertTrue(view.isClosed());

        // The right is lost before OK: the parent's re-check refuses and nothing is written.
        view = openUpdate();
        view.pickF7("org", otherOrg.getPkValue());
        // Rights are revoked after the pick, so only the re-check at OK sees the loss. The stored
        // org is expected to stay partnerOrg from the first round, and the refusal is expected to
        // be logged as 修改 for the dialog form.
        PermissionServiceHelper.revokeAll();
        view.click("btnok");
        assertEquals(partnerOrg.getPkValue(), stored().getLong("org"));
        assertTrue(view.isClosed());
        assertTrue(LogServiceHelper.getLogs().contains(new LogServiceHelper.AppLog("tlmg_talentfileupdate", "修改",
                "无“donothing_changebusirelper”的操作权限，请联系管理员。")));
    }

    @Test
    void groupAndOrgPickersCarryTheirFilters() {
        FormView view = openUpdate();

        // The group picker is expected to carry exactly one filter on bussinessfield.id. The org
        // picker is expected to carry no filter while the grant lists no orgs, plus the custom
        // parameter orgViewSchemeNumber "34".
        BeforeF7SelectEvent groupPick = view.pickF7("empgroup", group.getPkValue());
        assertEquals("bussinessfield.id = 106010", groupPick.getCustomQFilters().get(0).toString());
        BeforeF7SelectEvent allOrgs = view.pickF7("org", partnerOrg.getPkValue());
        assertTrue(allOrgs.getCustomQFilters().isEmpty());
        assertEquals("34", allOrgs.getFormShowParameter().getCustomParam("orgViewSchemeNumber"));

        // After a grant limited to org id 7, the org picker is expected to filter to "id in [7]".
        PermissionServiceHelper.grant(TestData.USER_ID, "tlmg_talentfile", "47150e89000000ac", List.of(7L));
        BeforeF7SelectEvent someOrgs = view.pickF7("org", partnerOrg.getPkValue());
        assertEquals("id in [7]", someOrgs.getCustomQFilters().get(0).toString());
    }

    @Test
    void anotherActiveFileUnderTheChosenOrgCancelsTheUpdate() {
        // A second active, current-version file for the same employee under partnerOrg; choosing
        // that org is expected to fail with an error on the dialog, keep the stored org, and leave
        // the dialog open.
        TestData.save("tlmg_talentfile", "employee", employee, "org", partnerOrg, "datastatus", "1",
                "iscurrentversion", Boolean.TRUE);
        FormView view = openUpdate();

        view.pickF7("org", partnerOrg.getPkValue());
        view.click("btnok");

        assertEquals(List.of(new FormView.Notification("error", "修改失败，该人才管理组织下已存在一份生效中的人才档案。")),
                view.getNotifications());
        assertEquals(otherOrg.getPkValue(), stored().getLong("org"));
        assertFalse(view.isClosed());
    }

    @Test
    void noChangeClosesWithoutWritingAndAnExpiredFileGivesTheError() {
        // OK with nothing changed is expected to close the dialog without writing: modifytime
        // stays null and the detail gets no notice, yet a 修改成功 log entry is still the first log.
        FormView view = openUpdate();
        view.click("btnok");

        assertTrue(view.isClosed());
        assertNull(stored().getDate("modifytime"));
        assertTrue(detail.getNotifications().isEmpty());
        assertEquals("修改成功", LogServiceHelper.getLogs().get(0).message());

        view = openUpdate();
        // The file's status is set to "2" after the dialog opened, so OK is expected to report the
        // changed state on the detail, close the dialog and keep the stored org.
        file.set("datastatus", "2");
        view.pickF7("org", partnerOrg.getPkValue());
        view.click("btnok");

        assertEquals(List.of(new FormView.Notification("error", "操作失败。该人才档案状态已发生变更，请重新打开页面。")),
                detail.getNotifications());
        assertEquals(otherOrg.getPkValue(), stored().getLong("org"));
        assertTrue(view.isClosed());
    }
}
