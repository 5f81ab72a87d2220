/*
 * Sets up the talent-file list. Queries are limited to current-version rows and sorted by number,
 * then data status. Column creation is handed to a common form service keyed on number. Both the
 * common filter and the column compare options for datastatus are narrowed to the values "1" and
 * "2".
 */
package kd.tdc.tlmg.formplugin.web.talentfile.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.ValueMapItem;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

public class TalentFileListPlugin extends HRDataBaseList implements ItemClickListener {

    private static final FormCommonService formCommonService = new FormCommonService();

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        QFilter filter = this.getCustomFilter();
        // The current-version filter is added to the filters the base class already set, so it
        // narrows them rather than replacing them.
        setFilterEvent.getQFilters().add(filter);
        //按编码、数据状态排序
        setFilterEvent.setOrderBy("number asc,datastatus asc");
    }

    @Override
    /**
     * 创建人才档案列表列时，交由通用服务处理
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        //按“number”字段处理列表列
        formCommonService.beforeCreateListColumns(args,"number");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        int index = 0;
        CommonFilterColumn commonFilterColumn = new CommonFilterColumn();
        // When several columns are named datastatus, the last one wins; both index and the column
        // come from it.
        for (int i = 0; i < commonFilterColumns.size(); i++) {
            if ("datastatus".equals(commonFilterColumns.get(i).getFieldName())) {
                index = i;
                commonFilterColumn = (CommonFilterColumn) commonFilterColumns.get(i);
            }
        }
        List<ComboItem> comboItems = commonFilterColumn.getComboItems();
        // Matching items are kept in their original order.
        List<ComboItem> newComboItems = new ArrayList<>(2);

        // 仅保留值为1和2的数据状态选项
        comboItems.forEach(comboItem -> {
            if ("1".equals(comboItem.getValue()) || "2".equals(comboItem.getValue())) {
                newComboItems.add(comboItem);
            }
        });

        ((CommonFilterColumn) args.getCommonFilterColumns().get(index)).setComboItems(newComboItems);
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        if ("datastatus".equals(args.getListFieldKey())) {
            List<ValueMapItem> comboItems = args.getComboItems();
            // Same restriction to "1" and "2" as in the common filter, applied to the options for
            // the datastatus list column.
            List<ValueMapItem> collect = comboItems.stream().filter(comboItem -> "1".equals(comboItem.getValue()) || "2".equals(comboItem.getValue())).collect(Collectors.toList());
            args.setComboItems(collect);
        }
    }

    private QFilter getCustomFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

}
