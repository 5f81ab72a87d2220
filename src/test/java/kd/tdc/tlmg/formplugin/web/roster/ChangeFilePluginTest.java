/*
 * Tests the form that changes the talent file behind one roster list row. The form shows the file,
 * its affiliate admin org and its employee group, and holds a "changefile" mutex on the roster row
 * while open. Update checks permission, required fields and whether the row and file are still
 * current, then writes the change, notifies the list and closes. Update with nothing changed
 * closes without a write. Closing with unsaved edits asks for confirmation first.
 */
package kd.tdc.tlmg.formplugin.web.roster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notification;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tdc.tlmg.TestData;

class ChangeFilePluginTest {

    /**
     * The permission item on tlmg_talentmanagelist that allows changing a file.
     */
    private static final String CHANGE_ITEM = "3=N+5O4FCD/G";

    private DynamicObject org;
    private DynamicObject group;
    private DynamicObject file;
    /**
     * E1's roster row: the form is opened on it, and it is the key of the mutex.
     */
    private Object rosterId;
    private ListView list;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = TestData.adminOrg("D1", TestData.save("bos_org", "name", "T1"));
        group = TestData.save("hbss_empgroup", "name", "G1");
        DynamicObject employee = TestData.employee("E1", "A", org);
        file = TestData.file(employee, "1", org);
        // Gives the file group G1 so the form has a group value to show and to keep.
        file.set("empgroup", group);
        BusinessDataServiceHelper.save(file);
        // E2's file puts a second row in the list, so the selection must pick E1's row alone.
        TestData.file(TestData.employee("E2", "B", org), "1", org);
        rosterId = TestData.roster(employee).getPkValue();
        list = ListView.openList("tlmg_talentmanagelist");
    }

    /**
     * Opens the change form on the roster row as the list does behind the licence check.
     */
    private FormView openChangeForm() {
        list.selectRows(rosterId);
        TestData.afterOperation(list, "changefile", new OperationResult());
        return list.getChild("tlmg_changefile");
    }

    private DynamicObject storedFile() {
        // Reloads the file from the store, not from the in-memory object, to see what update
        // wrote.
        return BusinessDataServiceHelper.loadSingle(file.getPkValue(), "tlmg_talentfile");
    }

    @Test
    void aChangedRowIsWrittenTheListRefreshesAndClosingReleasesTheLock() {
        TestData.grant("tlmg_talentmanagelist", CHANGE_ITEM);
        FormView form = openChangeForm();
        assertEquals(List.of(file.getString("id")), TestData.column(form, "entryentity", "talentfile"));
        assertEquals(List.of(org.getString("id")), TestData.column(form, "entryentity", "affiliateadminorg"));
        assertEquals(List.of(group.getString("id")), TestData.column(form, "entryentity", "empgroup"));
        // While the form is open the lock is held, so a second require on the same row and
        // operation fails.
        assertFalse(MutexHelper.require("tlmg_talentmanagelist", rosterId, "changefile", new StringBuilder()));

        DynamicObject otherOrg = TestData.adminOrg("D2", org.getDynamicObject("hrbu"));
        form.setValue("affiliateadminorg", otherOrg.getPkValue());
        DynamicObject[] rowsBefore = list.getRows();
        form.invokeOperation("update");

        assertEquals(otherOrg.getPkValue(), storedFile().get("affiliateadminorg_id"));
        // The file's org_id still equals the hrbu of D1 after the admin org change.
        assertEquals(org.get("hrbu_id"), storedFile().get("org_id"));
        assertEquals(List.of(new Notification("success", "变更成功。")), list.getNotifications());
        // A new rows array shows the list reloaded after the write.
        assertNotSame(rowsBefore, list.getRows());
        assertTrue(form.isClosed());
        // Closing released the lock, so it can be taken again.
        assertTrue(MutexHelper.require("tlmg_talentmanagelist", rosterId, "changefile", new StringBuilder()));
    }

    @Test
    void updateIsStoppedWithoutThePermissionOnEmptyFieldsOrOnARowNoLongerActive() {
        FormView form = openChangeForm();
        // This first update runs before the grant and stops on the permission error. Each later
        // stop adds one notification in the asserted order.
        form.invokeOperation("update");
        TestData.grant("tlmg_talentmanagelist", CHANGE_ITEM);
        form.setValue("affiliateadminorg", null);
        form.invokeOperation("update");
        form.setValue("affiliateadminorg", org.getPkValue());
        form.setValue("empgroup", null);
        form.invokeOperation("update");
        form.setValue("empgroup", group.getPkValue());
        DynamicObject roster = TestData.roster(file.getDynamicObject("employee"));
        // Roster manage status "2" makes the open row no longer active, which gives the stale-page
        // error.
        roster.set("managestatus", "2");
        BusinessDataServiceHelper.save(roster);
        form.invokeOperation("update");

        String stale = "操作失败。该人才档案状态已发生变更，请重新打开页面。";
        assertEquals(List.of(new Notification("error", "无“人才管理名单”的“变更档案”权限，请联系管理员。"),
                new Notification("tip", "请填写“挂靠行政组织”。"), new Notification("tip", "请填写“人员组”。"),
                new Notification("error", stale)), form.getNotifications());
        assertFalse(form.isClosed());
        // A null modifytime shows the file was never written through any of the four stops.
        assertNull(storedFile().get("modifytime"));
    }

    @Test
    void updateIsStoppedWhenARowsFileIsNoLongerTheCurrentVersion() {
        TestData.grant("tlmg_talentmanagelist", CHANGE_ITEM);
        FormView form = openChangeForm();
        form.setValue("empgroup", TestData.save("hbss_empgroup", "name", "G2").getPkValue());
        // The file stops being the current version after the form opened, which gives the same
        // stale error.
        file.set("iscurrentversion", Boolean.FALSE);
        BusinessDataServiceHelper.save(file);
        form.invokeOperation("update");

        assertEquals(List.of(new Notification("error", "操作失败。该人才档案状态已发生变更，请重新打开页面。")), form.getNotifications());
        assertFalse(form.isClosed());
        assertNull(storedFile().get("modifytime"));
    }

    @Test
    void withNothingChangedUpdateClosesWithoutAWriteAndUnsavedEditsAskBeforeClosing() {
        TestData.grant("tlmg_talentmanagelist", CHANGE_ITEM);
        FormView form = openChangeForm();
        // With nothing changed, update closes at once without writing and without notifying the
        // list.
        form.invokeOperation("update");
        assertTrue(form.isClosed());
        assertNull(storedFile().get("modifytime"));
        assertTrue(list.getNotifications().isEmpty());

        form = openChangeForm();
        form.setValue("empgroup", TestData.save("hbss_empgroup", "name", "G2").getPkValue());
        // An unsaved edit turns close into a confirm prompt. Yes closes without saving, so the
        // group stays G1 and the lock is released.
        form.close();
        assertFalse(form.isClosed());
        assertEquals("检测到你有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", form.getConfirms().get(0).message());
        form.answerConfirm(MessageBoxResult.Yes);
        assertTrue(form.isClosed());
        assertEquals(group.getPkValue(), storedFile().get("empgroup_id"));
        assertTrue(MutexHelper.require("tlmg_talentmanagelist", rosterId, "changefile", new StringBuilder()));
    }
}
