// Stands in for the host platform: a tab control, with its current tab page.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /**
     * Selects a page; once the form is open, the client selects it and its listeners get tabSelected.
     */
    public void activeTab(String tabPageKey) {
        currentTab = tabPageKey;
        if (getView() instanceof FormView && ((FormView) getView()).isOpened()) {
            TabSelectEvent event = new TabSelectEvent(this, tabPageKey);
            new ArrayList<>(tabSelectListeners).forEach(listener -> listener.tabSelected(event));
        }
    }
}
