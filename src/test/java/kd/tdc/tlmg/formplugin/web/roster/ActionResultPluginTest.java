/*
 * Tests the result page that follows a batch roster operation, either expiring or creating talent
 * files. The page reads the batch's progress from the "tlmg" app cache and ticks a progress bar.
 * When the batch ends, it shows the counts, an icon and a tip, writes an app log entry and offers
 * the failure reasons as an xlsx download. Most tests run a real batch from the roster list
 * through the wizard. One test puts a RosterProgressInfo in the cache itself to control each tick.
 */
package kd.tdc.tlmg.formplugin.web.roster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper.AppLog;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.tdc.tlmg.TestData;
import kd.tdc.tlmg.bussiness.domain.roster.entity.RosterProgressInfo;

class ActionResultPluginTest {

    /**
     * Admin org D1 under org T1; every employee and file in these tests belongs to it.
     */
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        TestData.reset();
        // Grants the permission item on tlmg_talentfile that the batch flows here run under.
        TestData.grant("tlmg_talentfile", "47150e89000000ac");
        org = TestData.adminOrg("D1", TestData.save("bos_org", "name", "T1"));
    }

    /**
     * Ticks the bar as the page polls until the batch has ended, for at most five seconds.
     */
    private static ProgressBar tickToEnd(FormView result) throws InterruptedException {
        ProgressBar bar = result.getControl("progressbarap");
        // Up to 500 ticks with 10 ms sleeps is about five seconds; the loop ends early once the
        // bar stops.
        for (int i = 0; i < 500 && bar.isStarted(); i++) {
            result.tickProgress("progressbarap");
            Thread.sleep(10);
        }
        assertFalse(bar.isStarted());
        return bar;
    }

    /**
     * Expires the files of everyone from the roster list's wizard; the wizard has closed.
     */
    private static FormView expireFromWizard(ListView list) {
        // batchexpire opens the wizard; filtering and then expiring closes it and leaves the
        // result page as the list's child.
        list.invokeOperation("batchexpire");
        FormView wizard = list.getChild("tlmg_batchopguide");
        wizard.click("btnfilter");
        wizard.click("btnexpire");
        assertTrue(wizard.isClosed());
        return list.getChild("tlmg_actionresult");
    }

    /**
     * The rows of the file offered for download after "exportreason", as texts.
     */
    private static List<List<String>> exportReasons(FormView result) throws Exception {
        result.invokeOperation("exportreason");
        // The first argument of the "download" client action is the file URL, which is read back
        // with POI.
        String url = (String) result.getClientActions().get("download").get(0);
        assertTrue(url.endsWith(".xlsx"));
        List<List<String>> rows = new ArrayList<>();
        try (InputStream in = URI.create(url).toURL().openStream(); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            // Reads the first three cells of each row; row 0 is the header row (job number, name,
            // reason).
            for (Row row : workbook.getSheetAt(0)) {
                rows.add(Arrays.asList(row.getCell(0).getStringCellValue(), row.getCell(1).getStringCellValue(),
                        row.getCell(2).getStringCellValue()));
            }
        }
        return rows;
    }

    @Test
    void batchExpireRunsInTheBackgroundThenShowsTheCountsAndRefreshesTheList() throws Exception {
        TestData.file(TestData.employee("E1", "A", org), "1", org);
        TestData.file(TestData.employee("E2", "B", org), "1", org);
        ListView list = ListView.openList("tlmg_talentmanagelist");

        FormView result = expireFromWizard(list);
        // Type "1" marks an expire batch. The batchId must match the one the list passed to the
        // wizard, its first shown form.
        assertEquals("1", result.getFormShowParameter().getCustomParam("type"));
        assertEquals((String) list.getShownForms().get(0).getCustomParam("batchId"), result.getFormShowParameter().getCustomParam("batchId"));
        assertEquals("人才档案失效中，请稍候。", TestData.text(result, "labeltip"));
        assertFalse(result.isVisible("successflex"));

        // Both files expire, so the bar ends at 100.
        assertEquals(100, tickToEnd(result).getProgress());
        assertEquals("失效完成", TestData.text(result, "labeltip"));
        assertEquals("2", TestData.text(result, "successcount"));
        assertEquals("人成功失效人才档案", TestData.text(result, "successtip"));
        assertTrue(result.isVisible("successflex") && result.isVisible("btnclose"));
        assertFalse(result.isVisible("failflex") || result.isVisible("certresidueflex") || result.isVisible("btnbackground"));
        assertEquals("/images/pc/emotion/pt_xjcg_168_96.png", ((Image) result.getControl("imageap")).getUrl());
        // The log entry pairs the operation name with the success count text, here "2".
        assertTrue(LogServiceHelper.getLogs().contains(new AppLog("tlmg_actionresult", "批量失效", "2人成功失效人才档案")));
        // The list rows are reloaded and show manage status "2" for both people, matching the
        // stored files' data status.
        assertEquals(List.of("2", "2"), Arrays.stream(list.getRows()).map(row -> row.getString("managestatus")).collect(Collectors.toList()));
        assertEquals(List.of("2", "2"), Arrays.stream(BusinessDataServiceHelper.load("tlmg_talentfile", "datastatus", null))
                .map(file -> file.getString("datastatus")).collect(Collectors.toList()));
    }

    @Test
    void ticksShowTheShareDoneRoundedDownUntilTheBatchEnds() {
        // Three to do and two done, stored under "rosterprogress_" plus the batchId "B7", "_" and
        // the type "1".
        RosterProgressInfo progress = new RosterProgressInfo(3);
        progress.addSuccess();
        progress.addSuccess();
        HRAppCache.get("tlmg").put("rosterprogress_B7_1", progress);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tlmg_actionresult");
        parameter.setCustomParam("type", "1");
        parameter.setCustomParam("batchId", "B7");
        FormView result = FormView.open(parameter);
        ProgressBar bar = result.getControl("progressbarap");

        result.tickProgress("progressbarap");
        // 2 of 3 is 66.7 percent, shown rounded down as 66, and the bar keeps running while the
        // batch is unfinished.
        assertEquals(66, bar.getProgress());
        assertTrue(bar.isStarted());
        assertFalse(result.isVisible("successflex"));

        progress.addSuccess();
        progress.finish();
        result.tickProgress("progressbarap");
        // A tick reads what the batch last put, not the batch's object as it changes.
        assertEquals(66, bar.getProgress());
        assertTrue(bar.isStarted());
        // Putting the object again lets the next tick see all 3 done and finished: the bar reaches
        // 100, stops and shows the count.
        HRAppCache.get("tlmg").put("rosterprogress_B7_1", progress);
        result.tickProgress("progressbarap");
        assertEquals(100, bar.getProgress());
        assertFalse(bar.isStarted());
        assertEquals("3", TestData.text(result, "successcount"));
    }

    @Test
    void batchCreateFailsEveryoneOnTheLicenceAndShowsTheLicencesLeft() throws Exception {
        TestData.employee("E1", "A", org);
        ListView list = ListView.openList("tlmg_talentmanagelist");
        // Behind the licence checks: the wizard opened by batchnew, the filter click, then btncreate's operation.
        TestData.afterOperation(list, "batchnew", new OperationResult());
        FormView wizard = list.getChild("tlmg_batchopguide");
        // Calling the plugin's click directly skips the licence check that a click through the
        // view runs.
        wizard.getPlugin(BatchOpGuideCommonPlugin.class).click(new EventObject(wizard.getControl("btnfilter")));
        // Invoking the operation on the wizard stands in for pressing btncreate.
        wizard.invokeOperation("batchnew");
        FormView result = list.getChild("tlmg_actionresult");

        tickToEnd(result);
        assertEquals("创建完成", TestData.text(result, "labeltip"));
        assertEquals("0", TestData.text(result, "successcount"));
        assertEquals("1", TestData.text(result, "failcount"));
        assertEquals("人创建人才档案失败", TestData.text(result, "failtip"));
        // Only the create batch shows the licences left, here 0, next to the fail count.
        assertEquals("0", TestData.text(result, "certcount"));
        assertTrue(result.isVisible("failflex") && result.isVisible("certresidueflex"));
        assertEquals("/images/pc/emotion/hr_inform_168_96.png", ((Image) result.getControl("imageap")).getUrl());
        assertTrue(LogServiceHelper.getLogs().contains(new AppLog("tlmg_actionresult", "批量创建", "0人创建人才档案成功,1人创建人才档案失败")));
        // The licence failure leaves no talent file created.
        assertEquals(0, BusinessDataServiceHelper.load("tlmg_talentfile", "id", null).length);
        // Row 1 is the first row after the header: job number, name and the licence reason.
        assertEquals(List.of("E1", "A", "许可占用数量已超出购买数量上限，系统功能限制使用，请联系系统管理员补充许可购买数量。"),
                exportReasons(result).get(1));
    }

    @Test
    void exportReasonListsEachFailedPersonWithTheReason() throws Exception {
        DynamicObject busy = TestData.employee("E1", "A", org);
        TestData.file(busy, "1", org);
        TestData.file(TestData.employee("E2", "B", org), "1", org);
        ListView list = ListView.openList("tlmg_talentmanagelist");
        list.invokeOperation("batchexpire");
        FormView wizard = list.getChild("tlmg_batchopguide");
        wizard.click("btnfilter");
        // A nomination begun after the filter keeps E1's file from expiring.
        TestData.save("cadm_nominate", "employee", busy, "billno", "N1", "appointstatus", "1");
        wizard.click("btnexpire");
        FormView result = list.getChild("tlmg_actionresult");
        tickToEnd(result);

        // Only E1 fails; E2's file expires and does not appear in the export.
        assertEquals(List.of(List.of("工号", "姓名", "失败原因"), List.of("E1", "A", "存在处理中的提名单据：N1，不可失效人才档案。")),
                exportReasons(result));
    }

    @Test
    void anEmptyToDoListOpensThePageFinishedWithZeroCounts() {
        TestData.employee("E1", "A", org);
        ListView list = ListView.openList("tlmg_talentmanagelist");

        FormView result = expireFromWizard(list);
        // No employee has a file to expire, so the to-do list is empty. The page opens with
        // startProgress "0", the bar never starts and the finished state shows at once.
        assertEquals("0", result.getFormShowParameter().getCustomParam("startProgress"));
        assertFalse(((ProgressBar) result.getControl("progressbarap")).isStarted());
        assertEquals("失效完成", TestData.text(result, "labeltip"));
        assertEquals("0", TestData.text(result, "successcount"));
        assertFalse(result.isVisible("failflex"));
    }
}
