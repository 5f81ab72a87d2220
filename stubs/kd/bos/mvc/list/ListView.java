// Stands in for the host platform: a list form, which lists the stored rows of an entity.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Besides the form's events, a list raises beforeCreateListColumns, filterContainerInit,
 * listColumnCompareTypesSet and setFilter, and loads its rows with the filters and the order that
 * setFilter left; the refresh operation loads them again.
 */
public class ListView extends FormView {

    private final List<ListColumn> listColumns = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private DynamicObject[] rows = new DynamicObject[0];

    private ListView(FormMetadata metadata, FormShowParameter showParameter) {
        super(metadata, showParameter, null);
    }

    /**
     * Opens the list of a form, by the form id.
     */
    public static ListView openList(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return openList(parameter);
    }

    public static ListView openList(FormShowParameter parameter) {
        RequestContext.get().beginRequest();
        ListView view = new ListView(FormMetadata.load(parameter.getFormId()), parameter);
        view.start(view.metadata.getListPlugins());
        return view;
    }

    @Override
    protected void beforeCreateNewData() {
        for (String key : metadata.getListColumns()) {
            ListColumn column = new ListColumn(key, key);
            column.setComboItems(comboItems(key));
            listColumns.add(column);
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        listPlugins().forEach(plugin -> plugin.beforeCreateListColumns(columnsArgs));
        for (String key : metadata.getFilterColumns()) {
            CommonFilterColumn column = new CommonFilterColumn(key);
            column.setComboItems(comboItems(key).stream().map(item -> new ComboItem(item.getName(), item.getValue()))
                    .collect(Collectors.toList()));
            filterColumns.add(column);
        }
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this, filterColumns);
        listPlugins().forEach(plugin -> plugin.filterContainerInit(filterArgs));
        for (ListColumn column : listColumns) {
            if (!column.getComboItems().isEmpty()) {
                ListColumnCompareTypesSetEvent event = new ListColumnCompareTypesSetEvent(this, column.getListFieldKey(),
                        new ArrayList<>(column.getComboItems()));
                listPlugins().forEach(plugin -> plugin.listColumnCompareTypesSet(event));
                column.setComboItems(event.getComboItems());
            }
        }
    }

    @Override
    protected void afterBindData() {
        loadRows();
    }

    @Override
    protected void runOperation(String operateKey) {
        // Only refresh reloads the rows in this stub, and any other operation key does nothing
        // here, whereas the platform's list carries out the operations its metadata defines.
        if ("refresh".equals(operateKey)) {
            loadRows();
        }
    }

    private void loadRows() {
        SetFilterEvent event = new SetFilterEvent(this);
        listPlugins().forEach(plugin -> plugin.setFilter(event));
        rows = BusinessDataServiceHelper.load(metadata.getListEntityName(), "id", event.getQFilters().toArray(new QFilter[0]),
                event.getOrderBy());
    }

    private List<ValueMapItem> comboItems(String key) {
        IDataEntityProperty property = getModel().getProperty(key);
        return property instanceof ComboProp ? ((ComboProp) property).getComboItems() : new ArrayList<>();
    }

    private List<AbstractListPlugin> listPlugins() {
        return getPlugins().stream().filter(AbstractListPlugin.class::isInstance).map(AbstractListPlugin.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * The user selects rows of the list by their primary keys.
     */
    public void selectRows(Object... pks) {
        selectedRows.clear();
        Arrays.stream(pks).forEach(pk -> selectedRows.add(new ListSelectedRow(pk)));
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public DynamicObject[] getRows() {
        return rows;
    }

    public List<ListColumn> getListColumns() {
        return listColumns;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }
}
