/*
 * Tests the import start form opened from the batch operation wizard. The start form's extparam
 * carries the batch and operation type. Closing the start form after an import puts the matched
 * employees into the wizard's addemployeef7 field, which btnfilter then moves into the wizard's
 * entry. openImportFromWizard is shared with EmployeeImportPluginTest; setUp builds one admin org
 * for the employees created here.
 */
package kd.tdc.tlmg.formplugin.web.roster.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.impt.core.ImportEngine;
import kd.tdc.tlmg.TestData;

class EmployeeImportStartPluginTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = TestData.adminOrg("D1", TestData.save("bos_org", "name", "T1"));
    }

    /**
     * Opens the wizard of a batch type filtering by persons, and the import start form from its import button.
     */
    static FormView openImportFromWizard(String type) {
        // The wizard takes its type and a batch id from custom params. The start form still
        // reports its own page id as batchId, as the assertion below shows.
        FormShowParameter wizardParameter = new FormShowParameter();
        wizardParameter.setFormId("tlmg_batchopguide");
        wizardParameter.setCustomParam("type", type);
        wizardParameter.setCustomParam("batchId", "B1");
        FormView wizard = FormView.open(wizardParameter);
        // The filter type is set before the click so that the start form opens under it.
        wizard.setValue("filtertype", "2");
        wizard.click("btnimport");
        return wizard.getChild("tlmg_importstart");
    }

    @Test
    void theStartFormCarriesTheBatchAndClosingPutsTheImportedEmployeesIntoTheWizard() {
        // The permission is granted before any data is built so that the wizard's checks pass.
        TestData.grant("tlmg_talentfile", "47150e89000000ac");
        DynamicObject imported = TestData.employee("E1", "A", org);
        TestData.file(imported, "1", org);
        // This gives E1 a second, non-current employee record; the assertions expect only the
        // current employee's id, once.
        TestData.save("hrpi_employee", "number", "E1", "empnumber", "E1", "iscurrentversion", Boolean.FALSE);
        // E2 has a file but is not imported, so it must not reach the wizard.
        TestData.file(TestData.employee("E2", "B", org), "1", org);
        FormView start = openImportFromWizard("1");
        assertEquals(Map.of("batchId", start.getPageId(), "opType", "1"),
                JSON.parseObject((String) start.getModel().getValue("extparam")));

        // E9 matches no employee and is dropped, leaving only E1.
        ImportEngine.importRows(start, List.of(Map.of("number", "E1", "name", "A"), Map.of("number", "E9", "name", "X")));
        // The close is what hands the imported employees back to the wizard.
        start.close();

        assertTrue(start.isClosed());
        FormView wizard = start.getParentView();
        assertEquals(List.of(imported.getString("id")), TestData.column(wizard, "addemployeef7", "fbasedataid"));
        wizard.click("btnfilter");
        assertEquals(List.of(imported.getString("id")), TestData.column(wizard, "entryentity", "employee"));
        // With the one employee accepted, nothing lands in the non-executed entry.
        assertTrue(wizard.getModel().getEntryEntity("noexecuteentry").isEmpty());
    }
}
