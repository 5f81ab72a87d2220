// Stands in for the host platform: the form runtime, which opens forms from their metadata and raises the plug-ins' events.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Opening a form builds its model from the metadata (a bill opened with a pk id loads that stored
 * object), creates its plug-ins and raises preOpenForm, loadCustomControlMetas, registerListener,
 * afterCreateNewData, beforeBindData and afterBindData; values set while it opens raise no
 * propertyChanged. What the plug-ins show (visibility, texts,
 * notifications, confirms, forms opened, client actions, data returned) is kept here for a run to
 * read; the public methods under "The user's part" play what a user does.
 */
public class FormView implements IFormView {

    /**
     * A notification shown to the user: its type (error, tip, success) and its message.
     */
    public record Notification(String type, String message) {
    }

    /**
     * A confirm waiting for the user's answer.
     */
    public record Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener,
                          Map<Integer, String> buttonNames) {
    }

    protected final FormMetadata metadata;
    private final FormShowParameter showParameter;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final List<Notification> notifications = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final Map<String, List<Object>> clientActions = new LinkedHashMap<>();
    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    private AbstractFormDataModel model;
    private OperationStatus status;
    private Object returnData;
    private boolean closed;
    private boolean opened;

    protected FormView(FormMetadata metadata, FormShowParameter showParameter, FormView parent) {
        this.metadata = metadata;
        this.showParameter = showParameter;
        this.parent = parent;
        this.status = showParameter.getStatus();
    }

    /**
     * Opens a form by the id in its show parameter, with no parent.
     */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /**
     * Opens a form as a child of a parent view; null when the form has no metadata here.
     */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormMetadata metadata = FormMetadata.load(parameter.getFormId());
        if (metadata == null) {
            return null;
        }
        RequestContext.get().beginRequest();
        FormView view = new FormView(metadata, parameter, parent);
        view.start(metadata.getPlugins());
        return view;
    }

    protected void start(List<String> pluginClasses) {
        for (String pluginClass : pluginClasses) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(showParameter);
        plugins.forEach(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            closed = true;
            return;
        }
        LoadCustomControlMetasArgs customMetas = new LoadCustomControlMetasArgs(showParameter);
        plugins.forEach(plugin -> plugin.loadCustomControlMetas(customMetas));
        customControlMetas.addAll(customMetas.getItems());
        model = createModel();
        EventObject event = new EventObject(this);
        plugins.forEach(plugin -> plugin.registerListener(event));
        beforeCreateNewData();
        if (pkId() == null) {
            plugins.forEach(plugin -> plugin.afterCreateNewData(new EventObject(model)));
        }
        plugins.forEach(plugin -> plugin.beforeBindData(event));
        plugins.forEach(plugin -> plugin.afterBindData(event));
        afterBindData();
        opened = true;
    }

    /**
     * Runs after the listeners are registered, before the data is created: the list's events.
     */
    protected void beforeCreateNewData() {
    }

    /**
     * Runs after the data is bound: a list loads its rows here.
     */
    protected void afterBindData() {
    }

    private Object pkId() {
        return showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
    }

    private AbstractFormDataModel createModel() {
        EntityType type = metadata.createEntityType();
        DynamicObject dataEntity = new DynamicObject(type);
        if (pkId() != null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(pkId(), type.getName());
            if (stored != null) {
                type.getProperties().forEach(property -> dataEntity.set(property.getName(), stored.get(property.getName())));
                type.getAllEntities().keySet().stream().filter(type::hasEntry)
                        .forEach(entry -> dataEntity.getDynamicObjectCollection(entry).addAll(stored.getDynamicObjectCollection(entry)));
                dataEntity.set("id", stored.getPkValue());
            }
        }
        Consumer<PropertyChangedArgs> listener = args -> {
            if (opened) {
                plugins.forEach(plugin -> plugin.propertyChanged(args));
            }
        };
        return new AbstractFormDataModel(type, dataEntity, listener) {
        };
    }

    /**
     * The plug-ins of this form, in the order of its metadata.
     */
    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        String type = metadata.getControl(key).getString("type");
        if (type == null) {
            type = model != null && model.getProperty(key) instanceof BasedataProp ? "BasedataEdit"
                    : model != null && model.getDataEntityType().hasEntry(key) ? "EntryGrid" : "Control";
        }
        try {
            Control control = (Control) Class.forName(type.contains(".") ? type : CONTROL_PACKAGES.get(type) + "." + type)
                    .getDeclaredConstructor().newInstance();
            control.setKey(key);
            control.setView(this);
            String current = metadata.getControl(key).getString("current");
            if (control instanceof Tab && current != null) {
                ((Tab) control).activeTab(current);
            }
            return control;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no control class " + type + " for " + key, e);
        }
    }

    private static final Map<String, String> CONTROL_PACKAGES = Map.ofEntries(
            Map.entry("Control", "kd.bos.form.control"), Map.entry("Button", "kd.bos.form.control"),
            Map.entry("Label", "kd.bos.form.control"), Map.entry("Image", "kd.bos.form.control"),
            Map.entry("ProgressBar", "kd.bos.form.control"), Map.entry("TreeView", "kd.bos.form.control"),
            Map.entry("EntryGrid", "kd.bos.form.control"), Map.entry("Tab", "kd.bos.form.container"),
            Map.entry("TabPage", "kd.bos.form.container"), Map.entry("CardEntry", "kd.bos.form.cardentry"),
            Map.entry("BasedataEdit", "kd.bos.form.field"), Map.entry("AnchorControl", "kd.bos.ext.form.control"),
            Map.entry("RuleCondition", "kd.bos.ext.hr.ruleengine.controls"));

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        if (serviceType != IClientViewProxy.class) {
            throw new IllegalArgumentException("no service " + serviceType);
        }
        IClientViewProxy proxy = (actionName, param) -> clientActions.computeIfAbsent(actionName, name -> new ArrayList<>()).add(param);
        return (T) proxy;
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> map) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(map);
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    /**
     * Opens the form as a child of this view where its metadata exists; the request is kept in
     * any case.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        FormView child = open(parameter, this);
        if (child != null) {
            children.add(child);
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /**
     * Raises beforeDoOperation; unless cancelled, checks the permission item the metadata names,
     * runs the built-in operation (save stores the data and leaves the model unchanged, close
     * closes the form, importdata opens the import start page the metadata names, refresh reloads
     * a list) and raises afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        AbstractOperate operate = new AbstractOperate(operateKey, option) {
        };
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        JSONObject spec = metadata.getOperation(operateKey);
        String permItem = spec == null ? null : spec.getString("permItem");
        String entity = spec == null || spec.getString("entity") == null ? metadata.getEntityName() : spec.getString("entity");
        if (permItem != null && !PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "tlmg", entity, permItem)) {
            result.addError(ResManager.loadKDString("无“{0}”的操作权限，请联系管理员。", "FormView_0", "bos-form-core", operateKey));
        } else {
            runOperation(operateKey);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    protected void runOperation(String operateKey) {
        if ("save".equals(operateKey)) {
            BusinessDataServiceHelper.save(model.getDataEntity());
            model.setDataChanged(false);
        } else if ("close".equals(operateKey)) {
            close();
        } else if ("importdata".equals(operateKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(metadata.getOperation(operateKey).getString("form"));
            showForm(parameter);
        }
    }

    /**
     * Raises beforeClosed; unless cancelled, a bill with changed data asks first, and otherwise the
     * page is released and closed.
     */
    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(plugin -> plugin.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        if (metadata.isBill() && event.isCheckDataChange() && status != OperationStatus.VIEW && model.getDataChanged()) {
            confirms.add(new Confirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "FormView_1", "bos-form-core"),
                    model.getChangeDesc(), MessageBoxOptions.YesNo, null, null));
            return;
        }
        EventObject release = new EventObject(this);
        plugins.forEach(plugin -> plugin.pageRelease(release));
        closed = true;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public synchronized void addClientCallBack(String name, int milliseconds) {
        clientCallBacks.add(name);
    }

    @Override
    public synchronized void showErrorNotification(String message) {
        notifications.add(new Notification("error", message));
    }

    @Override
    public synchronized void showTipNotification(String message) {
        notifications.add(new Notification("tip", message));
    }

    @Override
    public synchronized void showSuccessNotification(String message) {
        notifications.add(new Notification("success", message));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, null, options, listener, null));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        confirms.add(new Confirm(message, detail, options, listener, buttonNames));
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void cacheFormShowParameter() {
    }

    // The user's part: what a user does on the form.

    /**
     * Clicks a control: beforeClick, then click unless cancelled, then the operation the control is
     * bound to in the metadata.
     */
    public void click(String key) {
        RequestContext.get().beginRequest();
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        listeners.forEach(listener -> listener.beforeClick(before));
        if (before.isCancel()) {
            return;
        }
        listeners.forEach(listener -> listener.click(new EventObject(control)));
        String operateKey = metadata.getControl(key).getString("operation");
        if (operateKey != null) {
            invokeOperation(operateKey);
        }
    }

    /**
     * Sets a field's value as a user does (propertyChanged is raised).
     */
    public void setValue(String name, Object value) {
        RequestContext.get().beginRequest();
        model.setValue(name, value);
    }

    /**
     * Picks a value in a basedata field's F7: beforeF7Select with its custom filters, the value set,
     * then afterF7Select. Gives the beforeF7Select event, with the filters the plug-ins added.
     */
    public BeforeF7SelectEvent pickF7(String fieldKey, Object value) {
        RequestContext.get().beginRequest();
        BasedataEdit edit = getControl(fieldKey);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, model.getProperty(fieldKey), -1);
        new ArrayList<>(edit.getBeforeF7SelectListeners()).forEach(listener -> listener.beforeF7Select(before));
        if (!before.isCancel()) {
            model.setValue(fieldKey, value);
            AfterF7SelectEvent after = new AfterF7SelectEvent(edit);
            new ArrayList<>(edit.getAfterF7SelectListeners()).forEach(listener -> listener.afterF7Select(after));
        }
        return before;
    }

    /**
     * Selects a page of a tab control.
     */
    public void selectTab(String tabKey, String tabPageKey) {
        RequestContext.get().beginRequest();
        Tab tab = getControl(tabKey);
        tab.activeTab(tabPageKey);
    }

    /**
     * Clicks a node of a tree.
     */
    public void clickTreeNode(String treeKey, String nodeId) {
        RequestContext.get().beginRequest();
        TreeView tree = getControl(treeKey);
        TreeNodeEvent event = new TreeNodeEvent(tree, nodeId);
        new ArrayList<>(tree.getTreeNodeClickListeners()).forEach(listener -> listener.treeNodeClick(event));
    }

    /**
     * Clicks the hyperlink cell of a field in a row of an entry.
     */
    public void clickHyperLink(String entryKey, String fieldName, int rowIndex) {
        RequestContext.get().beginRequest();
        EntryGrid grid = getControl(entryKey);
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, fieldName, rowIndex);
        new ArrayList<>(grid.getHyperLinkClickListeners()).forEach(listener -> listener.hyperLinkClick(event));
    }

    /**
     * Focuses a row of an entry.
     */
    public void focusEntryRow(String entryKey, int rowIndex) {
        model.setEntryCurrentRowIndex(entryKey, rowIndex);
    }

    /**
     * Answers the last confirm shown; its callback goes to the plug-in that asked. A host confirm
     * (about closing) answered Yes closes the form.
     */
    public void answerConfirm(MessageBoxResult result) {
        RequestContext.get().beginRequest();
        Confirm confirm = confirms.remove(confirms.size() - 1);
        if (confirm.listener() == null) {
            if (result == MessageBoxResult.Yes) {
                EventObject release = new EventObject(this);
                plugins.forEach(plugin -> plugin.pageRelease(release));
                closed = true;
            }
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.listener().getCallBackId(), result);
        ((AbstractFormPlugin) confirm.listener().getPlugin()).confirmCallBack(event);
    }

    /**
     * Fires the client callbacks asked for so far, as if their time had come.
     */
    public void fireClientCallBacks() {
        List<String> due;
        synchronized (this) {
            due = new ArrayList<>(clientCallBacks);
            clientCallBacks.clear();
        }
        for (String name : due) {
            RequestContext.get().beginRequest();
            ClientCallBackEvent event = new ClientCallBackEvent(this, name);
            plugins.forEach(plugin -> plugin.clientCallBack(event));
        }
    }

    /**
     * One tick of a started progress bar: its listeners set the percentage.
     */
    public void tickProgress(String key) {
        RequestContext.get().beginRequest();
        ProgressBar bar = getControl(key);
        if (!bar.isStarted()) {
            return;
        }
        ProgressEvent event = new ProgressEvent(bar);
        new ArrayList<>(bar.getProgressListeners()).forEach(listener -> listener.onProgress(event));
        bar.setProgress(event.getProgress());
    }

    /**
     * Shows a control's tips; gives the parameter of the tips form the plug-ins set.
     */
    public FormShowParameter showTips(String key) {
        RequestContext.get().beginRequest();
        Control control = getControl(key);
        BeforeShowTipsEvent before = new BeforeShowTipsEvent(control);
        control.getTipsListeners().forEach(listener -> listener.beforeShowTips(before));
        AfterShowTipsEvent after = new AfterShowTipsEvent(control);
        control.getTipsListeners().forEach(listener -> listener.afterShowTips(after));
        return before.getFormshowParameter();
    }

    // What the view shows, for a run to read.

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, !metadata.isHidden(key));
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public synchronized List<Notification> getNotifications() {
        return new ArrayList<>(notifications);
    }

    public List<Confirm> getConfirms() {
        return new ArrayList<>(confirms);
    }

    public synchronized List<String> getClientCallBacks() {
        return new ArrayList<>(clientCallBacks);
    }

    public List<FormShowParameter> getShownForms() {
        return new ArrayList<>(shownForms);
    }

    /**
     * The last child form opened with that id, or null.
     */
    public FormView getChild(String formId) {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (formId.equals(children.get(i).getFormShowParameter().getFormId())) {
                return children.get(i);
            }
        }
        return null;
    }

    public Map<String, List<Object>> getClientActions() {
        return clientActions;
    }

    public List<Map<String, Object>> getCustomControlMetas() {
        return customControlMetas;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Whether the form has opened: its data is bound and the user's part has begun.
     */
    public boolean isOpened() {
        return opened;
    }

    /**
     * The plug-in of that class on this form.
     */
    public <T extends AbstractFormPlugin> T getPlugin(Class<T> pluginClass) {
        return plugins.stream().filter(pluginClass::isInstance).map(pluginClass::cast).findFirst().orElse(null);
    }
}
