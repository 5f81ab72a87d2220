/*
 * Checks that the tlmg_talentfile list shows only current-version files, sorted by number and then
 * by status, and offers statuses "1" and "2" in both its first filter column and its third list
 * column.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.tdc.tlmg.TestData;

class TalentFileListPluginTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void listShowsCurrentVersionsByNumberThenStatusWithStatusChoicesOneAndTwo() {
        TestData.save("tlmg_talentfile", "number", "B", "datastatus", "2", "iscurrentversion", Boolean.TRUE);
        TestData.save("tlmg_talentfile", "number", "A", "datastatus", "2", "iscurrentversion", Boolean.TRUE);
        TestData.save("tlmg_talentfile", "number", "A", "datastatus", "1", "iscurrentversion", Boolean.TRUE);
        // The only status "0" record is not a current version and is absent from the expected
        // rows; "0" is also absent from both sets of choices.
        TestData.save("tlmg_talentfile", "number", "A", "datastatus", "0", "iscurrentversion", Boolean.FALSE);

        ListView list = ListView.openList("tlmg_talentfile");

        // Saved as B2, A2, A1, the rows are expected back as A1, A2, B2, so the order comes from
        // number then datastatus rather than from save order.
        assertEquals(List.of("A1", "A2", "B2"), Arrays.stream(list.getRows())
                .map(row -> row.getString("number") + row.getString("datastatus")).collect(Collectors.toList()));
        List<ComboItem> filterChoices = ((CommonFilterColumn) list.getFilterColumns().get(0)).getComboItems();
        assertEquals(List.of("1", "2"), filterChoices.stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals(List.of("1", "2"), list.getListColumns().get(2).getComboItems().stream()
                .map(item -> item.getValue()).collect(Collectors.toList()));
    }
}
