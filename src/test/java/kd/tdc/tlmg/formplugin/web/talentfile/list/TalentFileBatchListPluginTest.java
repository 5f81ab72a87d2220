/*
 * Runs tlmg_talentmanagelist operations through their row, status, licence and permission checks.
 * Each test opens the list with ListView.openList over records made by TestData, selects rows by
 * roster id and invokes operations. It then compares the list's notifications, shown forms and
 * application logs with the expected ones. LICENCE_REFUSED is the message expected when batchnew,
 * changefile or revokefile reaches the licence check.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.FormView.Notification;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper.AppLog;
import kd.tdc.tlmg.TestData;

class TalentFileBatchListPluginTest {

    private static final String LICENCE_REFUSED = "许可占用数量已超出购买数量上限，系统功能限制使用，请联系系统管理员补充许可购买数量。";

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        TestData.reset();
        // One admin org D1 under org T1 serves as both the employees' department and the files'
        // org.
        org = TestData.adminOrg("D1", TestData.save("bos_org", "name", "T1"));
    }

    @Test
    void batchCreateIsRefusedByTheLicenceAndBatchExpireOpensTheWizard() {
        TestData.file(TestData.employee("E1", "Li", org), "1", org);
        ListView list = ListView.openList("tlmg_talentmanagelist");
        // The first list column is expected to show the employee number E1 of the single stored
        // file.
        assertEquals("E1", list.getRows()[0].getString(list.getListColumns().get(0).getListFieldKey()));

        // batchnew is expected to be refused by the licence without opening a form, whereas
        // batchexpire opens the tlmg_batchopguide wizard with type "1" and some batchId.
        list.invokeOperation("batchnew");
        assertEquals(List.of(new Notification("error", LICENCE_REFUSED)), list.getNotifications());
        assertTrue(list.getShownForms().isEmpty());

        list.invokeOperation("batchexpire");
        FormView wizard = list.getChild("tlmg_batchopguide");
        assertEquals("1", wizard.getFormShowParameter().getCustomParam("type"));
        assertNotNull(wizard.getFormShowParameter().getCustomParam("batchId"));
    }

    @Test
    void changeFileNeedsOneActiveRowAndMeetsTheLicence() {
        DynamicObject active = TestData.employee("E1", "Li", org);
        DynamicObject expired = TestData.employee("E2", "Wu", org);
        TestData.file(active, "1", org);
        TestData.file(expired, "2", org);
        ListView list = ListView.openList("tlmg_talentmanagelist");

        // The four calls map in order to the four expected notices: no selection and two rows each
        // give the one-row tip, the expired row gives the status error, and the single active row
        // reaches the licence refusal.
        list.invokeOperation("changefile");
        list.selectRows(TestData.roster(active).getPkValue(), TestData.roster(expired).getPkValue());
        list.invokeOperation("changefile");
        list.selectRows(TestData.roster(expired).getPkValue());
        list.invokeOperation("changefile");
        list.selectRows(TestData.roster(active).getPkValue());
        list.invokeOperation("changefile");

        String oneRow = "操作失败。一次只能操作一行数据。";
        assertEquals(List.of(new Notification("tip", oneRow), new Notification("tip", oneRow),
                new Notification("error", "只可对人才管理状态为生效中的员工执行变更档案操作。"),
                new Notification("error", LICENCE_REFUSED)), list.getNotifications());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void changeOnARowGoneSinceTheListLoadedOpensAnEmptyChangeFormWhoseUpdateIsStopped() {
        // Id 404 was never saved, standing for a row removed after the list loaded. With the
        // list's permission item granted, the change form opens with an empty entry, and its
        // update is expected to stop with the state-changed error while staying open.
        TestData.grant("tlmg_talentmanagelist", "3=N+5O4FCD/G");
        ListView list = ListView.openList("tlmg_talentmanagelist");
        list.selectRows(404L);
        list.invokeOperation("changefile");
        FormView form = list.getChild("tlmg_changefile");
        assertTrue(form.getModel().getEntryEntity("entryentity").isEmpty());

        form.invokeOperation("update");
        assertEquals(List.of(new Notification("error", "操作失败。该人才档案状态已发生变更，请重新打开页面。")), form.getNotifications());
        assertFalse(form.isClosed());
    }

    @Test
    void revokeMeetsTheLicenceAndFailedChangeOrRevokeIsLogged() {
        ListView list = ListView.openList("tlmg_talentmanagelist");
        // With no row selected, revokefile is expected to hit the licence refusal directly, unlike
        // changefile, which first asks for exactly one row.
        list.invokeOperation("revokefile");
        assertEquals(List.of(new Notification("error", LICENCE_REFUSED)), list.getNotifications());

        // A row gone since the list was loaded passes the plug-in's checks; the permission item fails.
        list.selectRows(404L);
        // No permission is granted in this test, so the operation result fails; its first error
        // message is what the change log entry must carry.
        OperationResult changeResult = list.invokeOperation("changefile");
        assertFalse(changeResult.isSuccess());
        // Behind the licence, the revoke's permission item fails the same way.
        OperationResult revokeResult = new OperationResult();
        revokeResult.addError("无“revokefile”的操作权限，请联系管理员。");
        // TestData.afterOperation feeds the hand-made failed result into the list's
        // after-operation handling. The logs are expected in call order: change first, then
        // revoke.
        TestData.afterOperation(list, "revokefile", revokeResult);

        assertEquals(List.of(
                new AppLog("tlmg_talentmanagelist", "变更", changeResult.getAllErrorOrValidateInfo().get(0).getMessage()),
                new AppLog("tlmg_talentmanagelist", "撤销", "无“revokefile”的操作权限，请联系管理员。")),
                LogServiceHelper.getLogs());
        assertTrue(list.getShownForms().isEmpty());
    }
}
