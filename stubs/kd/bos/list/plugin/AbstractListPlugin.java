// Stands in for the host platform: the base of list plug-ins: the list's events, and the rows the user selected.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
    }

    public void filterContainerInit(FilterContainerInitArgs e) {
    }

    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent e) {
    }

    /**
     * The rows selected in the list; none on a form that is not a list.
     */
    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof ListView ? ((ListView) getView()).getSelectedRows() : new ListSelectedRowCollection();
    }
}
