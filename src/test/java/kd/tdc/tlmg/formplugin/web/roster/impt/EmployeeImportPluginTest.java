/*
 * Checks the import plug-in on the start form that is reached through the batch wizard with type
 * "0". Each imported row is stored in tlmg_importemployee with the start form's page id as its
 * batchid. A per-page flag in the tlmg app cache is set to "1" by the first import and stays "1"
 * after later ones.
 */
package kd.tdc.tlmg.formplugin.web.roster.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.impt.core.ImportEngine;
import kd.tdc.tlmg.TestData;

class EmployeeImportPluginTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void importedRowsAreSavedWithTheBatchIdAndTheFirstImportFlagIsSetOnce() {
        FormView start = EmployeeImportStartPluginTest.openImportFromWizard("0");
        // The key ends with the page id, so the flag belongs to this start form alone and is null
        // before any import.
        String flagKey = "cache_tlmg_personimpt_firstflag_key_" + start.getPageId();
        assertNull(HRAppCache.get("tlmg").get(flagKey, String.class));

        ImportEngine.importRows(start, List.of(Map.of("number", "E1", "name", "A")));
        assertEquals("1", HRAppCache.get("tlmg").get(flagKey, String.class));
        ImportEngine.importRows(start, List.of(Map.of("number", "E2", "name", "B")));

        assertEquals("1", HRAppCache.get("tlmg").get(flagKey, String.class));
        // Both batches share one batchid, the page id, and load back in import order: E1 first,
        // then E2.
        assertEquals(List.of("E1|A|" + start.getPageId(), "E2|B|" + start.getPageId()),
                Arrays.stream(BusinessDataServiceHelper.load("tlmg_importemployee", "number,name,batchid", null))
                        .map(row -> row.getString("number") + "|" + row.getString("name") + "|" + row.getString("batchid"))
                        .collect(Collectors.toList()));
    }
}
