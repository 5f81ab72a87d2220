/*
 * Tests the revoke form opened from the talent management list. Picking an employee either fills
 * the entry with that employee's revocable file or refuses the pick with a notification. The
 * revoke operation is stopped first by permission and then by licence. When its post-operation
 * step runs directly, it restores the stored file, updates the roster and the list, and closes the
 * form. Each test starts from setUp: one org, one employee whose file has status "2", the open
 * list and its revoke child form. Results are read back from storage through stored.
 */
package kd.tdc.tlmg.formplugin.web.roster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notification;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tdc.tlmg.TestData;

class TalentManageRevokePluginTest {

    private DynamicObject org;
    private DynamicObject employee;
    private DynamicObject file;
    private ListView list;
    private FormView form;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = TestData.adminOrg("D1", TestData.save("bos_org", "name", "T1"));
        employee = TestData.employee("E1", "A", org);
        file = TestData.file(employee, "2", org);
        list = ListView.openList("tlmg_talentmanagelist");
        // The list opens the revoke form behind its licence check.
        TestData.afterOperation(list, "revokefile", new OperationResult());
        // The revoke form exists only after the list's afterOperation call above, so this lookup
        // must come after it.
        form = list.getChild("tlmg_revoketalentfile");
    }

    private DynamicObject stored(DynamicObject object) {
        // Reloads by primary key and entity name so that assertions see what was persisted, not
        // the in-memory object the form may have changed.
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDataEntityType().getName());
    }

    @Test
    void pickingAnEmployeeListsTheRevocableFilesOrRefusesTheEmployee() {
        DynamicObject active = TestData.employee("E2", "B", org);
        TestData.file(active, "1", org);
        DynamicObject notRevocable = TestData.employee("E3", "C", org);
        DynamicObject notRevocableFile = TestData.file(notRevocable, "2", org);
        // The flag must be saved because the form reads stored data; E3 then has a status "2" file
        // that the form must still refuse.
        notRevocableFile.set("canrevokeinvalid", Boolean.FALSE);
        BusinessDataServiceHelper.save(notRevocableFile);

        // E2's file has status "1", so this pick produces the first notification (only files whose
        // status is "已失效" can be revoked) and leaves the field empty.
        form.pickF7("employeef7", active.getPkValue());
        assertNull(form.getModel().getValue("employeef7"));
        // E3 produces the second notification (the employee has no revocable talent file). Both
        // picks clear the field and leave the entry empty.
        form.pickF7("employeef7", notRevocable.getPkValue());
        assertNull(form.getModel().getValue("employeef7"));
        assertEquals(List.of(new Notification("tip", "操作失败。仅可撤销档案状态为“已失效”的数据。"),
                new Notification("error", "操作失败。该员工无可撤销的人才档案，如有需要，请为该员工手动创建人才档案。")),
                form.getNotifications());
        assertTrue(TestData.column(form, "entryentity", "talentfile").isEmpty());

        // Only the setUp employee's status "2" file qualifies, giving one row that holds its id.
        form.pickF7("employeef7", employee.getPkValue());
        assertEquals(List.of(file.getString("id")), TestData.column(form, "entryentity", "talentfile"));
    }

    @Test
    void revokeWithoutThePermissionOrMeetingTheLicenceIsStopped() {
        form.pickF7("employeef7", employee.getPkValue());
        // Without any grant this call stops at the permission error. After the grant, the second
        // call gets past permission and stops at the licence error, in that order.
        form.invokeOperation("talentrevoke");
        TestData.grant("tlmg_talentfile", "80513207000000ac");
        form.invokeOperation("talentrevoke");

        assertEquals(List.of(new Notification("error", "你没有撤销的权限，请联系管理员。"),
                new Notification("error", "许可占用数量已超出购买数量上限，系统功能限制使用，请联系系统管理员补充许可购买数量。")),
                form.getNotifications());
        // Neither failed call touches the stored status, and the form stays open.
        assertEquals("2", stored(file).getString("datastatus"));
        assertFalse(form.isClosed());
    }

    @Test
    void behindTheLicenceTheRevokeRestoresTheFile() {
        form.pickF7("employeef7", employee.getPkValue());
        // Passing an empty OperationResult to afterOperation runs only the plug-in's
        // post-operation step, bypassing the checks that stopped the previous test.
        TestData.afterOperation(form, "talentrevoke", new OperationResult());

        assertEquals("1", stored(file).getString("datastatus"));
        assertEquals("1", TestData.roster(employee).getString("managestatus"));
        assertEquals(List.of(new Notification("success", "撤销成功。")), list.getNotifications());
        // The list is refreshed in place, so its first row already shows the new roster status.
        assertEquals("1", list.getRows()[0].getString("managestatus"));
        assertTrue(form.isClosed());
    }
}
