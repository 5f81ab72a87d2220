/*
 * Tests the simple card form, opened with a talent file's primary key as its talentfile parameter.
 * The card shows the person, post and orgs, and at runtime it builds one person block per superior
 * and per org owner inside containers. The names helper reads those blocks back from the view's
 * custom control metadata. The second test checks the hints and hidden fields when a file has
 * neither a department nor a position type.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tdc.tlmg.TestData;

class TalentFileSimpleCardPluginTest {

    private DynamicObject dept;
    private DynamicObject employee;
    private DynamicObject file;

    @BeforeEach
    void setUp() {
        TestData.reset();
        dept = TestData.adminOrg("研发部", TestData.save("bos_org", "name", "华东人才组织"));
        employee = TestData.employee("E001", "张三", dept);
        file = TestData.file(employee, "1", dept);
    }

    /**
     * Opens the card on its own, not through the detail page, with the file key as its only input.
     */
    private FormView openCard() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tlmg_talentfilesimplecard");
        parameter.setCustomParam("talentfile", file.getPkValue());
        return FormView.open(parameter);
    }

    /**
     * The names in the person blocks of a container built at runtime.
     */
    @SuppressWarnings("unchecked")
    private static List<String> names(FormView view, String container) {
        // Finds the metadata entry whose id is the container key and throws if that container was
        // never built; the entry's items are the person blocks.
        Map<String, Object> meta = view.getCustomControlMetas().stream().filter(m -> container.equals(m.get("id"))).findFirst().orElseThrow();
        // Treats each block's second item as the name column and reads the name from that column's
        // first item, so any change to the block layout breaks this helper.
        return ((List<Map<String, Object>>) meta.get("items")).stream().map(block -> {
            Map<String, Object> nameColumn = ((List<Map<String, Object>>) block.get("items")).get(1);
            return (String) ((List<Map<String, Object>>) nameColumn.get("items")).get(0).get("name");
        }).collect(Collectors.toList());
    }

    @Test
    void cardShowsThePersonPostOrgsAndOneBlockPerLeaderAndOwner() {
        // The gender record named male selects iconman.
        employee.getDynamicObject("person").set("gender", TestData.save("hbss_sex", "id", 1010L, "name", "男"));
        DynamicObject depEmp = TestData.save("hrpi_depemp", "employee", employee, "adminorg", dept);
        // Two superiors are saved, one after the other, and the expected list has them in the
        // opposite order to the saves.
        TestData.save("hrpi_empsuprel", "depemp", depEmp, "superior", TestData.save("hrpi_person", "name", "李四"));
        TestData.save("hrpi_empsuprel", "depemp", depEmp, "superior", TestData.save("hrpi_person", "name", "赵六"));
        // One org owner on the same department yields one block in orgownerflex.
        TestData.save("hrpi_orgcharge", "adminorg", dept, "person", TestData.save("hrpi_person", "name", "王五"));
        file.set("empposrel", TestData.save("hrpi_empposorgrel", "employee", employee, "depemp", depEmp,
                "workplace", TestData.save("hbss_workplace", "name", "杭州")));
        file.set("company", TestData.adminOrg("华东公司", null));
        file.set("apositiontype", "1");
        file.set("position", TestData.save("hbpm_positionhr", "name", "工程师"));
        file.set("empgroup", TestData.save("hbss_empgroup", "name", "骨干"));
        file.set("createtime", TestData.day("2024-01-01"));

        FormView card = openCard();

        assertEquals("张三", TestData.text(card, "name"));
        assertEquals("E001", TestData.text(card, "number"));
        // The card holds the photo path in its model, here exactly /p/E001.png.
        assertEquals("/p/E001.png", card.getModel().getValue("personimg"));
        assertTrue(card.isVisible("iconman"));
        assertFalse(card.isVisible("iconother"));
        assertEquals("华东公司", TestData.text(card, "company"));
        assertEquals("研发部", TestData.text(card, "org"));
        assertEquals("杭州", TestData.text(card, "workplace"));
        assertEquals("工程师", TestData.text(card, "position"));
        assertTrue(card.isVisible("labelap"));
        assertEquals("华东人才组织", TestData.text(card, "bu"));
        assertEquals("研发部", TestData.text(card, "adminorg"));
        assertEquals("骨干", TestData.text(card, "empgroup"));
        assertEquals("2024-01-01", TestData.text(card, "effdate"));
        assertEquals("-", TestData.text(card, "expdate"));
        // With both lists filled, the two empty hints are hidden.
        assertFalse(card.isVisible("emptyleader"));
        assertFalse(card.isVisible("emptyorgowner"));
        assertEquals(List.of("赵六", "李四"), names(card, "leaderflex"));
        assertEquals(List.of("王五"), names(card, "orgownerflex"));
    }

    @Test
    void cardWithoutLeadersOwnersOrPostKeepsTheHintsAndHidesThePost() {
        // With no department and no position type, the card has no leaders, owners or post to
        // show.
        file.set("adminorg", null);
        file.set("apositiontype", null);

        FormView card = openCard();

        assertTrue(card.isVisible("emptyleader"));
        assertTrue(card.isVisible("emptyorgowner"));
        // No container was built, so the custom control metadata list is empty.
        assertTrue(card.getCustomControlMetas().isEmpty());
        assertFalse(card.isVisible("position"));
        assertFalse(card.isVisible("labelap"));
        assertFalse(card.isVisible("org"));
    }
}
