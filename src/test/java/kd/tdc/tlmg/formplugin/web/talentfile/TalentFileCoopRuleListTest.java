/*
 * Tests the coop rule list's history view. Opening tlmg_talentfilecooprule with option
 * "showhisversion" drops the listoperatecol column and hides insertdatabtn and
 * versionchangecomparebtn. With no option, the list keeps all three columns and shows both
 * buttons.
 */
package kd.tdc.tlmg.formplugin.web.talentfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListView;
import kd.tdc.tlmg.TestData;

class TalentFileCoopRuleListTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void historyViewDropsTheOperateColumnAndTwoButtonsOtherwiseAllStay() {
        ListView history = open("showhisversion");
        assertEquals(List.of("number", "name"), columns(history));
        assertFalse(history.isVisible("insertdatabtn") || history.isVisible("versionchangecomparebtn"));

        // A null option is the current-version case.
        ListView current = open(null);
        assertEquals(List.of("number", "name", "listoperatecol"), columns(current));
        assertTrue(current.isVisible("insertdatabtn") && current.isVisible("versionchangecomparebtn"));
    }

    private static ListView open(String option) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tlmg_talentfilecooprule");
        parameter.setCustomParam("option", option);
        return ListView.openList(parameter);
    }

    private static List<String> columns(ListView list) {
        // Keys are collected in display order, so the assertions also check column order.
        return list.getListColumns().stream().map(ListColumn::getListFieldKey).collect(Collectors.toList());
    }
}
