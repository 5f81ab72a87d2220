/*
 * Changes the bill list just before its columns are built. When the form is opened with the custom
 * parameter "option" set to "showhisversion", the list drops the operation column and hides the
 * insert-data and version-compare buttons. Any other value, or no parameter, keeps the base
 * class's columns and buttons.
 */
package kd.tdc.tlmg.formplugin.web.talentfile;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;

/**
 * 人才档案-协同规则设置 list
 */
public class TalentFileCoopRuleList extends HRCoreBaseBillList {

    /**
     * 显示历史版本时，需要移除的单据列表操作列的key
     */
    private final Set<String> REMOVE_COLS = Sets.newHashSet(
            "listoperatecol"
    );

    /**
     * 参数名-选项
     */
    private static final String OPTION = "option";

    /**
     * 参数名-是否显示历史版本
     */
    private static final String SHOW_HIS_VERSION = "showhisversion";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The base class fills the column list first, so the removal below has columns to filter.
        super.beforeCreateListColumns(args);
        String option = this.getView().getFormShowParameter().getCustomParam(OPTION);
        if (HRStringUtils.equals(option,SHOW_HIS_VERSION)) {
            // Columns are matched by list field key, so every column whose key is in REMOVE_COLS
            // is dropped.
            args.getListColumns().removeIf(column -> REMOVE_COLS.contains(column.getListFieldKey()));
            // 隐藏插入数据和版本变更对比按钮
            this.getView().setVisible(Boolean.FALSE,"insertdatabtn","versionchangecomparebtn");
        }
    }
}
