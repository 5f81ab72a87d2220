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
     * Opens the wizard of a batch type, and the import start form from it.
     */
    static FormView openImportFromWizard(String type) {
        FormShowParameter wizardParameter = new FormShowParameter();
        wizardParameter.setFormId("tlmg_batchopguide");
        wizardParameter.setCustomParam("type", type);
        wizardParameter.setCustomParam("batchId", "B1");
        FormView wizard = FormView.open(wizardParameter);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tlmg_importstart");
        wizard.showForm(parameter);
        return wizard.getChild("tlmg_importstart");
    }

    @Test
    void theStartFormCarriesTheBatchAndClosingPutsTheImportedEmployeesIntoTheWizard() {
        DynamicObject imported = TestData.employee("E1", "A", org);
        TestData.save("hrpi_employee", "number", "E1", "empnumber", "E1", "iscurrentversion", Boolean.FALSE);
        TestData.employee("E2", "B", org);
        FormView start = openImportFromWizard("1");
        assertEquals(Map.of("batchId", start.getPageId(), "opType", "1"),
                JSON.parseObject((String) start.getModel().getValue("extparam")));

        ImportEngine.importRows(start, List.of(Map.of("number", "E1", "name", "A"), Map.of("number", "E9", "name", "X")));
        start.close();

        assertTrue(start.isClosed());
        assertEquals(List.of(imported.getString("id")), TestData.column(start.getParentView(), "addemployeef7", "fbasedataid"));
    }
}
