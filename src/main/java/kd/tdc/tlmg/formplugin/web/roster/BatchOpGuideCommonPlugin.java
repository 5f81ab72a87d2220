/*
 * Drives a two-tab wizard that batch-creates or batch-expires talent files, in the mode given by
 * the form's "type" custom parameter ("0" for create, "1" for expire, going by the captions set in
 * initLoadView). On the first tab the user narrows employees either by scope filters or by picking
 * people. The filter button then sorts the matching employees into an execute table (entryentity)
 * and a not-execute table (noexecuteentry), and the tab captions show the count of each. When the
 * batchnew or batchexpire operation succeeds, the execute rows go to the batch service under the
 * opener's batchId, and a result form opens. The set of admin orgs the user may use is cached in
 * the page cache when the form is created and checked again before each filter, create or expire
 * click. The same set also limits the org and employee pickers.
 */
package kd.tdc.tlmg.formplugin.web.roster;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;
import kd.tdc.tdcs.common.perchange.PositionTypeEnum;
import kd.tdc.tdcs.common.util.CommonUtils;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService;
import kd.tdc.tlmg.bussiness.domain.file.enums.ExpireTalentFileErrorEnum;
import kd.tdc.tlmg.bussiness.domain.file.enums.InsertTalentFileErrorEnum;

/**
 * 人才档案批量创建/失效向导
 *
 */
public class BatchOpGuideCommonPlugin extends HRDataBaseList implements TabSelectListener, BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(BatchOpGuideCommonPlugin.class);
    /**
     * Looked up once when the class loads and shared by every instance of this plugin.
     */
    private static final TalentManageApplicationService talentManageApplicationService = ServiceFactory.getService(TalentManageApplicationService.class);
    private static final TalentFileApplicationService talentFileApplicationService = ServiceFactory.getService(TalentFileApplicationService.class);
    private static final HRApplicationService hrApplicationService = ServiceFactory.getService(HRApplicationService.class);
    private static final ExternalApplicationService EXTERNAL_APPLICATION_SERVICE = ServiceFactory.getService(ExternalApplicationService.class);
    /**
     * Model fields that getPropertyValueMap reads to build the scope filter. Each non-null value
     * becomes one map entry. The low/high job level and grade fields are sent as sequence numbers;
     * the other fields are sent as ids.
     */
    private static final String[] FILTER_FIELDS = new String[]{"laborreltype", "laborrelstatus", "adminorg","position","job",
            "jobseq", "jobfamily", "jobclass", "joblevelscm","lowjoblevel",
            "highjoblevel", "jobgradescm","lowjobgrade", "highjobgrade"};
    /**
     * Keys of the step tab and its two pages: the filter page is step one and the confirm list is
     * step two. click and setBtnVisible switch on these keys.
     */
    private static final String TAB_AP = "tabap";
    private static final String PERSON_FILTER_AP = "personfilter";
    private static final String CONFIRM_LIST_AP = "confirmlist";
    /**
     * Holds "1" for filtering by scope (the byscope panel) or "2" for picking people (the byperson
     * panel). The same value selects the branch in batchNewSetEntry and batchExpireSetEntry.
     */
    private static final String SELECT_FILTER_TYPE = "filtertype";
    private static final String FLEX_BY_SCOPE = "byscope";
    private static final String FLEX_BY_PERSON = "byperson";
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_PRE = "btnpre";
    private static final String BTN_FILTER = "btnfilter";
    private static final String BTN_CREATE = "btncreate";
    private static final String BTN_EXPIRE = "btnexpire";
    private static final String BTN_CLOSE = "btnclose";
    private static final String ADD_EMPLOYEEF7 = "addemployeef7";
    private static final String CACHE_TLMG_BATCH_NEW_RESULT = "cache_tlmg_batch_new_result";
    /**
     * Page-cache key for the base64-serialized set of permitted admin org ids. afterCreateNewData
     * writes it and isSameOrgId reads it back through the literal "perm_org_list", so the two must
     * stay equal.
     */
    private static final String PERM_ORG_LIST = "perm_org_list";
    private static final HRAppCacheImpl IHR_APPCACHE = (HRAppCacheImpl)HRAppCache.get("tlmg");
    private static CompletableFuture<Map<String, Object>> BATCH_NEW_COMPLETABLE_TABLE_FUTURE;

    /**
     * Wires the tab's selection and the four registered buttons (cancel and close are not
     * registered) back into this plugin. The same is done for the seven base-data fields whose
     * pickers are filtered in beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        //初始化对象
        Tab tabSteps = this.getControl(TAB_AP);
        tabSteps.addTabSelectListener(this);
        TabPage personFilterAp = this.getControl(PERSON_FILTER_AP);
        TabPage confirmListAp = this.getControl(CONFIRM_LIST_AP);
        personFilterAp.addItemClickListener(this);
        confirmListAp.addItemClickListener(this);
        Button btnPre = this.getControl(BTN_PRE);
        Button btnFilter = this.getControl(BTN_FILTER);
        Button btnCreate = this.getControl(BTN_CREATE);
        Button btnExpire = this.getControl(BTN_EXPIRE);
        btnPre.addClickListener(this);
        btnCreate.addClickListener(this);
        btnExpire.addClickListener(this);
        btnFilter.addClickListener(this);
        //一些基础资料控件监听
        BasedataEdit lowJob = this.getControl("lowjoblevel");
        lowJob.addBeforeF7SelectListener(this);
        BasedataEdit highJob = this.getControl("highjoblevel");
        highJob.addBeforeF7SelectListener(this);
        BasedataEdit lowJobGrade = this.getControl("lowjobgrade");
        lowJobGrade.addBeforeF7SelectListener(this);
        BasedataEdit highJobGrade = this.getControl("highjobgrade");
        highJobGrade.addBeforeF7SelectListener(this);
        BasedataEdit adminorg = this.getControl("adminorg");
        adminorg.addBeforeF7SelectListener(this);
        BasedataEdit addemployeef7 = this.getControl(ADD_EMPLOYEEF7);
        addemployeef7.addBeforeF7SelectListener(this);
        BasedataEdit position = this.getControl("position");
        position.addBeforeF7SelectListener(this);
    }

    /**
     * Takes the snapshot of permitted admin orgs once, when the form is created. If the set is
     * null or empty, nothing is cached, and isSameOrgId then compares the current set against
     * null.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // 存入行政组织权限
        Set<Long> orgIdSet = getPermOrgList();
        if (!CollectionUtils.isEmpty(orgIdSet)) {
            this.getView().getPageCache().put(PERM_ORG_LIST, SerializationUtils.serializeToBase64(orgIdSet));
        }
    }

    /**
     * Sets the buttons and the filter panel from the current tab and filter type before the first
     * render. This makes the initial state match what tabSelected and propertyChanged produce
     * later.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //初始赋值
        Tab tab = this.getControl("tabap");
        setBtnVisible(tab.getCurrentTab());
        setFilterFlexVisible();
    }

    /**
     * Asks the external service for the admin orgs the user may use, for the tlmg talent-file
     * entity under one permission item, through the affiliateadminorg field. getAllEmpIds and
     * beforeF7Select repeat the same arguments, so a change here must be copied there to keep the
     * cached snapshot, the employee list and the pickers consistent.
     */
    private Set<Long> getPermOrgList() {
        return EXTERNAL_APPLICATION_SERVICE.getAdminOrgSetByPermItem("tlmg",
                "tlmg_talentfile",
                "47150e89000000ac", "affiliateadminorg");
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        setBtnVisible(tabKey);
    }

    /**
     * Switching the filter type flips which panel is visible. Changing the level or grade scheme
     * lets the service reset the dependent low/high values on the model.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        switch (propertyName) {
            case SELECT_FILTER_TYPE:
                setFilterFlexVisible();
                break;
            case "joblevelscm":
                //所有批量操作的最低、高职等在查询范围确认界面都是所选择的体系下
                talentManageApplicationService.setLevelValue(this.getModel());
                break;
            case "jobgradescm":
                //所有批量操作的最低、高职级在查询范围确认界面都是所选择的体系下
                talentManageApplicationService.setGradeValue(this.getModel());
                break;
            default:
                break;
        }
    }

    /**
     * Batch id passed in by the opener. It is forwarded both to the result form and to the batch
     * create/expire calls, so both work on the same batch.
     */
    private String getBatchId() {
        return this.getView().getFormShowParameter().getCustomParam("batchId");
    }

    /**
     * Guards the three buttons that start work. First it compares the cached admin org snapshot
     * with the current permissions; on a mismatch it notifies the user, writes an operation log
     * and cancels the click. In create mode only, it then checks the talent-management license. A
     * FORBIDDEN answer cancels the click and hides the filter, create and previous buttons, and an
     * exception cancels the click and returns at once.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String controlKey = ((Control)evt.getSource()).getKey();
        String opType = getOpName();
        switch (controlKey) {
            case "btnfilter":
            case "btncreate":
            case "btnexpire":
                if (!isSameOrgId()) {
                    LOG.error("无数据权限");
                    this.getView().showErrorNotification(ResManager.loadKDString("你的权限已发生变更，无法继续操作。", "BatchOpGuideCommonPlugin_6", "tdc-tlmg-formplugin", new Object[0]));
                    BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), controlKey, new MultiLangEnumBridge("批量", "BatchOpGuideCommonPlugin_7", "tdc-tlmg-formplugin"), new MultiLangEnumBridge("你的权限已发生变更，无法继续操作。", "BatchOpGuideCommonPlugin_6", "tdc-tlmg-formplugin"));
                    evt.setCancel(true);
                }

                // The license check below still runs after a permission mismatch has cancelled the
                // click, because the switch case does not return there.
                if (StringUtils.equals(opType, "0")) {
                    Map<String, Object> verifyCert;
                    int totalCount;
                    try {
                        verifyCert = TDCSCertCommonHelper.verifyCert("250E313JJAPH", "tlmg_talentfile");
                        if (StringUtils.equals("FORBIDDEN", (String)verifyCert.get("infoType"))) {
                            this.getView().showErrorNotification((String)verifyCert.get("certDetailMessage"));
                            evt.setCancel(true);
                            this.getView().setVisible(Boolean.FALSE, new String[]{"btnfilter", "btncreate", "btnpre"});
                        }
                    } catch (Exception exp) {
                        evt.setCancel(true);
                        this.getView().showErrorNotification(exp.getMessage());
                        return;
                    }

                    // Only the filter click refreshes the tip. It shows the remaining licenses as
                    // totalCount minus usedCount; for example, a total of 100 with 37 used gives
                    // 63.
                    if (StringUtils.equals(controlKey, "btnfilter")) {
                        // Both counts come back from the license check as strings and are parsed
                        // here.
                        totalCount = Integer.parseInt((String)verifyCert.get("totalCount"));
                        int usedCount = Integer.parseInt((String)verifyCert.get("usedCount"));
                        Label confirmTip = this.getControl("confirmtip");
                        confirmTip.setText(ResManager.loadKDString("根据步骤一过滤出来的人员明细如下，截至目前剩余人才管理许可数{0}个：", "BatchOpGuideCommonPlugin_0", "tdc-tlmg-formplugin", new Object[]{totalCount - usedCount}));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decides whether the user's admin org permissions changed since the form was created. A
     * missing cache entry and an empty cached set are both reduced to null before the comparison,
     * and the comparison itself is left to CommonUtils.isSameElement.
     */
    private boolean isSameOrgId() {
        Set<Long> currentOrgIdSets;
        String cacheOrgIdList = this.getView().getPageCache().get("perm_org_list");
        Set<Long> cacheOrgIdSets;
        if (HRStringUtils.isEmpty(cacheOrgIdList)) {
            cacheOrgIdSets = null;
        } else {
            cacheOrgIdSets = SerializationUtils.deSerializeFromBase64(cacheOrgIdList);
        }

        if (HRCollUtil.isEmpty(cacheOrgIdSets)) {
            cacheOrgIdSets = null;
        }
        currentOrgIdSets = this.getPermOrgList();
        return CommonUtils.isSameElement(currentOrgIdSets, cacheOrgIdSets);
    }

    /**
     * After a successful batchnew or batchexpire, the rows in entryentity are the employees to
     * process. The result form opens first. Each row is then turned into an id/number/name map and
     * handed to the matching batch service call with this form's batchId. showempposorg opens the
     * position dialog for the employee on the current row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        String opType = getOpName();
        switch (operateKey) {
            case "batchnew":
            case "batchexpire":
                //人才档案创建/失效
                if (args.getOperationResult().isSuccess()){
                    DynamicObjectCollection validEmps = this.getModel().getEntryEntity("entryentity");
                    // Runs before the empty check, so the result form still opens, with
                    // startProgress "0", when there is nothing to process.
                    initLoadView(opType, validEmps);
                    if (CollectionUtils.isEmpty(validEmps)){
                        return;
                    }
                    List<Map<String, Object>> validList = Lists.newArrayListWithExpectedSize(10);
                    validEmps.forEach(item -> {
                        Map<String, Object> itemMap = Maps.newHashMap();
                        itemMap.put("id", item.getLong("employee.id"));
                        itemMap.put("number", item.getString("employee.person.number"));
                        itemMap.put("name", item.getString("employee.person.name"));
                        validList.add(itemMap);
                    });
                    // The break keeps the expire call for batchexpire only.
                    if ("batchnew".equals(operateKey)) {
                        talentManageApplicationService.batchNewTalentFile(validList, this.getBatchId());
                        break;
                    }
                    talentManageApplicationService.batchExpireTalentFile(validList, this.getBatchId());
                }
                break;
            case "showempposorg":
                //显示员工岗位信息
                DynamicObject currentEntity = getCurrentEntryData();
                showEmpPosOrgForm(currentEntity.getLong("employee.id"));
                break;
            default:
                break;
        }

    }

    /**
     * Returns the row at the current row index of entryentity. The caller reads employee.id from
     * it.
     */
    private DynamicObject getCurrentEntryData() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        return entryEntity.get(currentRowIndex);
    }

    /**
     * The filter click empties both tables and resets the captions to zero, moves to the confirm
     * tab, and refills the tables for the current mode. The previous button only moves back to the
     * filter tab. These handlers run only if beforeClick did not cancel the click.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control)evt.getSource()).getKey();
        Tab tabSteps = this.getControl(TAB_AP);
        String currentTab = tabSteps.getCurrentTab();
        String opType = getOpName();
        switch (controlKey) {
            case "btnfilter":
                clearEntry();
                if (StringUtils.equals(currentTab, PERSON_FILTER_AP)){
                    tabSteps.activeTab(CONFIRM_LIST_AP);
                }
                String selectScope = (String)this.getModel().getValue(SELECT_FILTER_TYPE);
                if (StringUtils.equals(opType, "0")) {
                    batchNewSetEntry(selectScope);
                    break;
                }
                // Modes other than "0" and "1" leave both tables empty after clearEntry.
                if (StringUtils.equals(opType,"1")){
                    batchExpireSetEntry(selectScope);
                }
                break;
            case "btnpre":
                if (StringUtils.equals(currentTab, CONFIRM_LIST_AP)){
                    tabSteps.activeTab(PERSON_FILTER_AP);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces a control's caption through a client metadata update. It is used here only for the
     * two tab-page captions.
     */
    private void modifyName(String key, String value) {
        Map<String, Object> validMap = Maps.newHashMapWithExpectedSize(1);
        validMap.put("text", new LocaleString(value));
        this.getView().updateControlMetadata(key, validMap);
    }

    /**
     * Builds the modal tlmg_actionresult form carrying the mode and the batch id. Its caption is
     * set only for modes "0" and "1". If the parent view's isneedopenprogress is "0", the form
     * opens over this view. Otherwise this view closes, the parent shows the form, and
     * sendFormAction pushes that change to the parent's client. This relies on a parent view being
     * present.
     */
    private void initLoadView(String opType, DynamicObjectCollection validIds) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("tlmg_actionresult");
        formShowParameter.setCustomParam("type", opType);
        formShowParameter.setCustomParam("batchId", this.getBatchId());
        if (CollectionUtils.isEmpty(validIds)){
            formShowParameter.setCustomParam("startProgress", "0");
        }
        if (opType.equals("0")) {
            String caption = ResManager.loadKDString("批量创建档案", "BatchOpGuideCommonPlugin_1", "tdc-tlmg-formplugin", new Object[0]);
            formShowParameter.setCaption(caption);
        } else if (opType.equals("1")) {
            String caption = ResManager.loadKDString("批量失效档案", "BatchOpGuideCommonPlugin_2", "tdc-tlmg-formplugin", new Object[0]);
            formShowParameter.setCaption(caption);
        }
        String isneedopenprogress = (String)this.getView().getParentView().getFormShowParameter().getCustomParam("isneedopenprogress");
        if (StringUtils.equals(isneedopenprogress, "0")) {
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().close();
            this.getView().getParentView().showForm(formShowParameter);
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Collects the candidate employees. Scope "1" uses the filter fields, falling back to every
     * permitted employee when no field is set. Scope "2" uses the picked employees, with the same
     * fallback when none are picked. Any other scope leaves the set empty. The classification step
     * then removes unsuitable employees from this set in place before the tables are filled.
     */
    private void batchNewSetEntry(String selectScope) {
        //按过滤条件或者指定人员获取到人才档案的员工
        Set<Long> employeeIds = Sets.newHashSet();
        //不执行的人员列表
        Map<String, Set<Long>> errorEmpMap = Maps.newHashMap();
        //失效人员列表
        Set<Long> expireIds = Sets.newHashSet();
        if (StringUtils.equals("1", selectScope)) {
            HashMap<String, Object> propertyValueMap = getPropertyValueMap();
            if (CollectionUtils.isEmpty(propertyValueMap)) {
                //执行全组织人员
                employeeIds = getAllEmpIds();
            } else {
                //按过滤条件过滤出来的result
                List<Map<String, Object>> employeeInfoList = talentManageApplicationService.getEmployeeByFilter
                        (propertyValueMap, Boolean.TRUE);
                if (!CollectionUtils.isEmpty(employeeInfoList)) {
                    // Each filter result carries the employee id under the "employee" key, and the
                    // set drops duplicates.
                    employeeIds = employeeInfoList.stream().map(infoMap -> (Long) infoMap.get("employee")).collect(Collectors.toSet());
                }
            }
        } else if (StringUtils.equals("2", selectScope)) {
            DynamicObjectCollection employeeCollection = this.getModel().getDataEntity().getDynamicObjectCollection("addemployeef7");
            if (CollectionUtils.isEmpty(employeeCollection)) {
                //指定的人员无人,执行全组织人员
                employeeIds = getAllEmpIds();
            } else {
                employeeIds = employeeCollection.stream().map(value -> {
                    return HRDyObjectPropUtil.getId(value.getDynamicObject("fbasedataid"));
                }).collect(Collectors.toSet());
            }
        }
        //参数：执行人员的ids，不执行人员列表，待失效人员列表
        checkAndClassifyEmpIds(employeeIds, errorEmpMap, expireIds);
        //参数：待执行人员的ids，不执行人员列表，待失效人员列表
        setEntryBatchNew(employeeIds, errorEmpMap, expireIds);
    }

    /**
     * 待创建人员校验，是否离职或者已存在人才档案，分类出来
     * @param employeeIds 待执行人员的ids
     * @param errorEmpMap 不执行人员列表
     * @param expireIds  待失效人员列表
     */
    private void checkAndClassifyEmpIds(Set<Long> employeeIds, Map<String, Set<Long>> errorEmpMap, Set<Long> expireIds) {
        //离职人员的校验
        Set<Long> dimissionIds = checkDimissionIds(employeeIds);
        //不执行：3：任职信息为空
        errorEmpMap.put("3", dimissionIds);
        //已存在档案人员校验
        Set<Long> existFileIds = checkExistFileIds(employeeIds, expireIds);
        //不执行：4：已存在人才档案
        errorEmpMap.put("4", existFileIds);
    }

    /**
     * 设置列表值
     * @param employeeIds 待执行人员的ids
     * @param errorEmpMap 不执行人员列表
     * @param expireIds  待失效人员列表
     */
    private void setEntryBatchNew(Set<Long> employeeIds, Map<String, Set<Long>> errorEmpMap, Set<Long> expireIds) {
        // The counts shown in the tab captions. Both stay 0 if their table is not written.
        int toDo = 0;
        int notToDo = 0;
        // employeeIds has already been pruned by checkAndClassifyEmpIds. When it is empty,
        // entryentity keeps the empty state that clearEntry left.
        if (!CollectionUtils.isEmpty(employeeIds)) {
            // 执行人员
            toDo = employeeIds.size();
            // 定义表格模型
            AbstractFormDataModel model = ((AbstractFormDataModel)this.getModel());
            model.deleteEntryData("entryentity");
            model.beginInit();
            // 使用批量赋值的形式赋值
            TableValueSetter setter = new TableValueSetter(new String[0]);
            setter.addField("employee", new Object[0]);
            setter.addField("managestatus", new Object[0]);
            // An employee whose current file is expired gets managestatus "2"; one with no file
            // gets "3". For example, 10 candidates with 2 departed, 3 with an active file and 1
            // with an expired file give 5 rows here: 1 marked "2" and 4 marked "3".
            employeeIds.forEach(empId -> {
                //档案已失效的人员：2
                if (expireIds.contains(empId)) {
                    setter.addRow(new Object[]{empId, "2"});
                } else {
                    //无人才档案的人员：3
                    setter.addRow(new Object[]{empId, "3"});
                }
            });
            model.batchCreateNewEntryRow("entryentity", setter);
            model.endInit();
            this.getView().updateView("entryentity");
        }
        // checkAndClassifyEmpIds always stores both the "3" and "4" keys, so this block runs on
        // every filter and both get calls return a set.
        if (!CollectionUtils.isEmpty(errorEmpMap)) {
            // 展示不执行人员
            AbstractFormDataModel model = ((AbstractFormDataModel)this.getModel());
            model.deleteEntryData("noexecuteentry");
            model.beginInit();
            TableValueSetter setter1 = new TableValueSetter();
            setter1.addField("employee1");
            setter1.addField("managestatus1");
            setter1.addField("reason");
            setter1.addField("detailreason");
            // The reason code matches the map key. Departed employees get managestatus1 "2", and
            // employees with an active file get "1".
            errorEmpMap.get("3").forEach(empId -> {
                setter1.addRow(new Object[]{empId, "2", "3", InsertTalentFileErrorEnum.EMPINFO_IS_NULL.getDesc()});
            });
            errorEmpMap.get("4").forEach(empId -> {
                setter1.addRow(new Object[]{empId, "1", "4", InsertTalentFileErrorEnum.FILE_EXIST.getDesc()});
            });
            // Counts rows from both groups; in the example above it is 2 + 3 = 5, and the captions
            // read (5) and (5).
            notToDo = setter1.getCount();
            model.batchCreateNewEntryRow("noexecuteentry", setter1);
            model.endInit();
            this.getView().updateView("noexecuteentry");
        }

        modifyTabName(toDo, notToDo);
    }

    /**
     * Removes from employeeIds, in place, each employee whose labrelstatusprd id is anything other
     * than 1010, and returns the removed ids. Employees with no status record or no period stay in
     * the set. The service receives a list copy, so the set can be changed while iterating the
     * returned map.
     */
    private Set<Long> checkDimissionIds(Set<Long> employeeIds) {
        Map<Long, DynamicObject> empStatusMap = hrApplicationService.getEmployeeStatus(Lists.newArrayList(employeeIds));
        Set<Long> dimissionIds = Sets.newHashSet();
        empStatusMap.forEach((empId, value) -> {
            if (value != null && value.get("labrelstatusprd") != null) {
                long labRelPeriod = value.getLong("labrelstatusprd.id");
                if (labRelPeriod != 1010) {
                    employeeIds.remove(empId);
                    dimissionIds.add(empId);
                }
            }
        });
        return dimissionIds;
    }

    /**
     * Runs after the departure check, so only the remaining employees are queried. A current file
     * with datastatus "1" removes the employee and reports them as existing. A file with "2" keeps
     * the employee as a candidate and marks them in expireIds. Any other status leaves the
     * employee untouched.
     */
    private Set<Long> checkExistFileIds(Set<Long> employeeIds, Set<Long> expireIds) {
        Set<Long> existFileIds = Sets.newHashSet();
        DynamicObject[] talentFiles = getTalentFileByFilter(employeeIds);
        for(DynamicObject talentFile : talentFiles) {
            long empId = talentFile.getLong("employee");
            if (StringUtils.equals(talentFile.getString("datastatus"), "1")) {
                employeeIds.remove(empId);
                existFileIds.add(empId);
            } else if (StringUtils.equals(talentFile.getString("datastatus"), "2")) {
                //已失效档案的人员可重新创建
                expireIds.add(empId);
            }
        }
        return existFileIds;
    }

    /**
     * Picks candidates by the same scope rules as batchNewSetEntry, with an explicit empty set
     * when the filter matches nobody. The classification for expiry happens in
     * setEntryWithEmployee.
     */
    private void batchExpireSetEntry(String selectScope){
        Set<Long> employeeIds = new HashSet<>(16);
        if (StringUtils.equals("1", selectScope)) {
            HashMap<String, Object> propertyValueMap = getPropertyValueMap();
            if (CollectionUtils.isEmpty(propertyValueMap)){
                //全员员工
                employeeIds = getAllEmpIds();
            } else {
                List<Map<String, Object>> employeeInfoList = talentManageApplicationService.getEmployeeByFilter
                        (propertyValueMap, Boolean.TRUE);
                if (CollectionUtils.isEmpty(employeeInfoList)){
                    employeeIds = Sets.newHashSet();
                } else {
                    employeeIds = employeeInfoList.stream().map(infoMap -> (Long) infoMap.get("employee")).collect(Collectors.toSet());
                }
            }
        } else if (StringUtils.equals("2", selectScope)) {
            DynamicObjectCollection employeeCollection = this.getModel().getDataEntity().getDynamicObjectCollection("addemployeef7");
            if (CollectionUtils.isEmpty(employeeCollection)){
                //全员员工
                employeeIds = getAllEmpIds();
            } else {
                employeeIds = employeeCollection.stream().map(value -> HRDyObjectPropUtil.getId(value.getDynamicObject("fbasedataid"))).collect(Collectors.toSet());
            }
        }
        setEntryWithEmployee(employeeIds);
    }

    /**
     * Every employee in the permitted admin orgs; employees returned more than once collapse into
     * one id.
     */
    private Set<Long> getAllEmpIds() {
        Set<Long> adminOrgSet = EXTERNAL_APPLICATION_SERVICE.getAdminOrgSetByPermItem("tlmg",
                "tlmg_talentfile",
                "47150e89000000ac", "affiliateadminorg");
        List<Map<String, Object>> employeeInfoList = talentManageApplicationService.queryEmployeeByAll(adminOrgSet);
        return employeeInfoList.stream().map(infoMap -> (Long) infoMap.get("employee")).collect(Collectors.toSet());
    }

    /**
     * Reads only the current version of each file, for the given employee ids, fetching the
     * employee, datastatus and laborrelstatus fields.
     */
    private DynamicObject[] getTalentFileByFilter(Set<Long> employeeIds){
        //查询人才档案对象
        return talentFileApplicationService.onlyQueryFieldsByFilter
                ("employee,datastatus,laborrelstatus", new QFilter[]{
                        new QFilter("employee", "in", employeeIds),
                        new QFilter("iscurrentversion", "=", "1")});
    }

    /**
     * Clears both tables and zeroes both captions before each filter run, so that rows from an
     * earlier run do not remain when the new run finds nothing.
     */
    private void clearEntry(){
        AbstractFormDataModel model = ((AbstractFormDataModel)this.getModel());
        model.deleteEntryData("entryentity");
        model.deleteEntryData("noexecuteentry");
        modifyTabName(0, 0);
    }

    /**
     * Sorts candidates for expiry. Only employees with an active file (datastatus "1") and no
     * document in progress are executed. Others are listed with a reason: expired file, no file,
     * or a pending document. For example, 8 employees with 6 files, 4 of them active and 1 of
     * those pending, give 3 to execute, and 2 + 2 + 1 = 5 not to execute, with captions (3) and
     * (5).
     */
    private void setEntryWithEmployee(Set<Long> employeeIds) {
        // With no candidates, the method returns before touching the tables, which clearEntry has
        // already emptied.
        if (CollectionUtils.isEmpty(employeeIds)){
            return;
        }
        DynamicObject[] talentFileDOs = getTalentFileByFilter(employeeIds);
        //已存在人才档案的人员
        Set<Long> existFileIds = Arrays.stream(talentFileDOs).map(o->o.getLong("employee")).collect(Collectors.toSet());
        Set<Long> validIds = Arrays.stream(talentFileDOs)
                .filter(o-> o.getString("datastatus").equals("1"))
                .map(o->o.getLong("employee")).collect(Collectors.toSet());
        //已失效人才档案
        Set<Long> expireIds = new HashSet<>(existFileIds);
        expireIds.removeAll(validIds);
        //无人才档案的人员
        Set<Long> noFileIds = new HashSet<>(employeeIds);
        noFileIds.removeAll(existFileIds);
        // Only active-file employees are checked for documents in progress. The map keys are those
        // employees and the values hold the reasons used in the detail text.
        Map<Long, List<String>> inUnderWayMap = talentManageApplicationService.getInUnderWayData(validIds);
        //在执行单据的员工不能执行
        if (!CollectionUtils.isEmpty(inUnderWayMap)){
            Set<Long> inUnderWaySet = inUnderWayMap.keySet();
            validIds.removeAll(inUnderWaySet);
        }
        //更新tab名称
        this.modifyTabName(validIds.size(), employeeIds.size()-validIds.size());
        //赋值设置
        setValidEntry(validIds);
        //不执行的人员展示出来
        setExpireEntry(expireIds, noFileIds, inUnderWayMap);
    }

    //不执行的人员列表
    private void setExpireEntry(Set<Long> expireFileList, Set<Long> noFileList, Map<Long, List<String>> inUnderWayMap){
        // Rows for expired files get managestatus1 "2" and rows for missing files get "3", both
        // with reason "1" and the same description. Employees with a pending document get status
        // "1", reason "2", and a detail text built from their reason list.
        AbstractFormDataModel model = ((AbstractFormDataModel)this.getModel());
        model.deleteEntryData("noexecuteentry");
        model.beginInit();
        TableValueSetter setter1 = new TableValueSetter();
        setter1.addField("employee1");
        setter1.addField("managestatus1");
        setter1.addField("reason");
        setter1.addField("detailreason");
        expireFileList.forEach(dy-> setter1.addRow(new Object[]{dy,"2","1", ExpireTalentFileErrorEnum.NO_EFFECT.getDesc()}));
        noFileList.forEach(dy-> setter1.addRow(new Object[]{dy,"3","1", ExpireTalentFileErrorEnum.NO_EFFECT.getDesc()}));
        if (!CollectionUtils.isEmpty(inUnderWayMap)){
            inUnderWayMap.entrySet().forEach(dy-> setter1.addRow(new Object[]{dy.getKey(),"1","2",talentManageApplicationService.getReasonToString(dy.getValue())}));
        }
        model.batchCreateNewEntryRow("noexecuteentry", setter1);
        model.endInit();
        this.getView().updateView("noexecuteentry");
    }

    private void shownoFormEntry(List<Map<String, Object>> expireFileList){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("validIds", SerializationUtils.serializeToBase64(expireFileList));
        formShowParameter.setCustomParam("type", "2");
        formShowParameter.setFormId("tlmg_testentry2");
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setTargetKey("flexpanelap6");
        openStyle.setShowType(ShowType.InContainer);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Rewrites entryentity with one row per id, each with managestatus "1", which marks an active
     * file to expire.
     */
    private void setValidEntry(Set<Long> validFileList){
        AbstractFormDataModel model = ((AbstractFormDataModel)this.getModel());
        model.deleteEntryData("entryentity");
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("employee");
        setter.addField("managestatus");
        // 使用批量赋值的形式赋值
        validFileList.forEach(dy -> setter.addRow(new Object[]{dy,"1"}));
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * The to-do count goes into tabpageap2's caption and the not-to-do count into tabpageap3's,
     * each replacing the {0} placeholder.
     */
    private void modifyTabName(int validSize, int expireSize){
        String caption = ResManager.loadKDString("待执行人员名单（{0}）", "BatchOpGuideCommonPlugin_3", "tdc-tlmg-formplugin", new Object[]{validSize});
        String caption1 = ResManager.loadKDString("不满足条件人员名单（{0}）", "BatchOpGuideCommonPlugin_5", "tdc-tlmg-formplugin", new Object[]{expireSize});
        modifyName("tabpageap2", caption);
        modifyName("tabpageap3", caption1);
    }

    /**
     * A filter type other than "1" or "2", including null, leaves panel visibility unchanged.
     */
    private void setFilterFlexVisible() {
        String selectScope = (String)this.getModel().getValue("filtertype");
        if (StringUtils.equals("1", selectScope)) {
            this.getView().setVisible(true, new String[]{"byscope"});
            this.getView().setVisible(false, new String[]{"byperson"});
        } else if (StringUtils.equals("2", selectScope)) {
            this.getView().setVisible(true, new String[]{"byperson"});
            this.getView().setVisible(false, new String[]{"byscope"});
        }
    }

    /**
     * The filter tab shows cancel and filter. The confirm tab shows cancel and previous, plus
     * expire in mode "1" or create in any other mode. Close is hidden on both tabs.
     */
    private void setBtnVisible(String tabKey){
        String type = getOpName();
        switch (tabKey) {
            case PERSON_FILTER_AP:
                this.getView().setVisible(true, new String[]{BTN_CANCEL, BTN_FILTER});
                this.getView().setVisible(false, new String[]{BTN_PRE, BTN_CLOSE, BTN_CREATE, BTN_EXPIRE});
                break;
            case CONFIRM_LIST_AP:
                this.getView().setVisible(true, new String[]{BTN_CANCEL, BTN_PRE});
                this.getView().setVisible(false, new String[]{BTN_FILTER, BTN_CLOSE});
                if (type.equals("1")){
                    this.getView().setVisible(false, new String[]{BTN_CREATE});
                    this.getView().setVisible(true, new String[]{BTN_EXPIRE});
                }else {
                    this.getView().setVisible(false, new String[]{BTN_EXPIRE});
                    this.getView().setVisible(true, new String[]{BTN_CREATE});
                }
                break;
            default:
                break;
        }
    }

    /**
     * The "type" custom parameter set by the opener. Every mode branch in this plugin compares
     * against it.
     */
    private String getOpName(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return formShowParameter.getCustomParam("type");
    }

    /**
     * Level and grade pickers are handled by the service first, which returns true when it handled
     * the field. The admin org picker receives the HR permission parameters on the shared form
     * show parameter and is limited to permitted org ids. The position picker removes those same
     * three parameters again, so it is not limited by org permission. The employee picker is
     * limited to employees whose position-org relation lies in a permitted org. When the permitted
     * set is null, no filter is added.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        //设置岗级，岗位职务信息
        if (talentManageApplicationService.checkJobGradeAndLevel(beforeF7SelectEvent, this.getModel(), name)) {
            return;
        }
        if (name.equals("adminorg")) {
            Set<Long> adminOrgSet = EXTERNAL_APPLICATION_SERVICE.getAdminOrgSetByPermItem("tlmg",
                    "tlmg_talentfile",
                    "47150e89000000ac", "affiliateadminorg");
            LOG.info("====================范围选择行政组织:{}===================", SerializationUtils.toJsonString(adminOrgSet));
            if (adminOrgSet != null) {
                // The three custom parameters are set together, and cacheFormShowParameter stores
                // them so the picker opened next can read them.
                this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "tlmg_talentfile");
                // 设置当前人员使用的权限点
                this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
                // 父级字段的Key 与其权限点是一一对应的，是固定的
                this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop",
                        "affiliateadminorg");
                // 可以认为如果 上述三个参数为空，都代表了当前页面不进行过滤,未设置F7主动过滤的权限参数；为空代表就是仅业务组织权限卡控
                this.getView().cacheFormShowParameter();
                QFilter adminOrgQFilter = new QFilter("id", "in", adminOrgSet);
                beforeF7SelectEvent.addCustomQFilter(adminOrgQFilter);
            }
            return;
        } else
        if (name.equals("position")) {
            Set<Long> adminOrgSet = EXTERNAL_APPLICATION_SERVICE.getAdminOrgSetByPermItem("tlmg",
                    "tlmg_talentfile",
                    "47150e89000000ac", "affiliateadminorg");
            if (adminOrgSet != null) {
                // 清除行政组织F7设置的权限参数，岗位不做权限过滤
                this.getView().getFormShowParameter().getCustomParams().remove("customHREntityNumber");
                this.getView().getFormShowParameter().getCustomParams().remove("customHRPermItemId");
                this.getView().getFormShowParameter().getCustomParams().remove("custom_parent_f7_prop");
                this.getView().cacheFormShowParameter();
            }
            return;
        } else
        if (name.equals(ADD_EMPLOYEEF7)) {
            Set<Long> adminOrgSet = EXTERNAL_APPLICATION_SERVICE.getAdminOrgSetByPermItem("tlmg",
                    "tlmg_talentfile",
                    "47150e89000000ac", "affiliateadminorg");
            LOG.info("====================HR多选人员行政组织:{}===================", SerializationUtils.toJsonString(adminOrgSet));
            if (adminOrgSet != null) {
                // Filters employees through their position-org relation, not through the employee
                // record itself.
                QFilter addemployeef7QFilter = new QFilter("hrpi_empposorgrel.adminorg", "in", adminOrgSet);
                beforeF7SelectEvent.addCustomQFilter(addemployeef7QFilter);
            }
        }
    }

    /**
     * 查询员工的岗位信息
     * @param employeeId 员工id
     */
    private void showEmpPosOrgForm(long employeeId) {
        //查询条件
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        // Keeps only current-version records with datastatus and businessstatus "1", newest
        // created first.
        employeeFilter.and("iscurrentversion", "=", "1").and("datastatus", "=", "1").and("businessstatus", "=", "1");
        DynamicObject[] dynamicObjects = hrApplicationService.empPosOrgRelQueryByFilter("company,adminorg,startdate,isprimary,apositiontype,position,job,stdposition", new QFilter[]{employeeFilter}, "createtime desc");
        if (null != dynamicObjects && dynamicObjects.length != 0) {
            //查询员工的岗位信息
            List<Long> adminOrgIdList = Arrays.stream(dynamicObjects).map(dynamic -> dynamic.getLong("adminorg_id")).collect(Collectors.toList());
            //查询出业务组织对应的管控BU
            List<Map<String, Long>> hrBuList = EXTERNAL_APPLICATION_SERVICE.getHrBuByBusinessType(adminOrgIdList);
            //转成行政组织id为组map
            Map<Long, List<Map<String, Long>>> adminOrgIdMap = Maps.newHashMap();
            if (!CollectionUtils.isEmpty(hrBuList)) {
                adminOrgIdMap = hrBuList.stream().collect(Collectors.groupingBy(hrBu -> hrBu.get("adminOrgId")));
            }
            Map<Long, List<Map<String, Long>>> finalAdminOrgIdMap = adminOrgIdMap;
            List<Map<String, Object>> listEmpPosMap = com.google.common.collect.Lists.newArrayList();
            Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(8);
                long adminOrgId = dynamicObject.getLong("adminorg_id");
                List<Map<String, Long>> adminOrgMapList = finalAdminOrgIdMap.get(adminOrgId);
                // Positions whose org has no mapped unit, or a null unit id, get 0, so all of them
                // fall into one group.
                Long hrBuId = 0L;
                if (!CollectionUtils.isEmpty(adminOrgMapList)) {
                    Long mappedBuId = adminOrgMapList.get(0).get("hrBuId");
                    if (mappedBuId != null) {
                        hrBuId = mappedBuId;
                    }
                }
                map.put("id", dynamicObject.getLong("id"));
                map.put("adminOrg", adminOrgId);
                map.put("hrBuId", hrBuId);
                Date startDate = dynamicObject.getDate("startdate");
                map.put("startDate", startDate);
                boolean isPrimary = dynamicObject.getBoolean("isprimary");
                map.put("isPrimary", isPrimary);
                map.put("company", dynamicObject.getLong("company_id"));
                // The shown name comes from the position, the job or the standard position,
                // according to apositiontype. Any other type leaves the name empty.
                String positionType = dynamicObject.getString("apositiontype");
                String positionName = "";
                if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
                    positionName = dynamicObject.getString("position.name");
                } else if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
                    positionName = dynamicObject.getString("job.name");
                } else if (PositionTypeEnum.STANDARD_POSITION.getNumber().equals(positionType)) {
                    positionName = dynamicObject.getString("stdposition.name");
                }

                map.put("positionName", positionName);
                listEmpPosMap.add(map);
            });
            if (CollectionUtils.isEmpty(listEmpPosMap)) {
                showEntry(null);
                return;
            }
            //按管控BU分组
            Map<Object, List<Map<String, Object>>> adminOrgIdGroupMap = listEmpPosMap.stream().collect(Collectors.groupingBy((map) -> {
                return map.get("hrBuId");
            }));
            List<Map<String, Object>> showEmpPosList = Lists.newArrayList();
            List<Map<String, Object>> primaryEmpPosList = Lists.newArrayList();
            List<Map<String, Object>> finalShowEmpPosList = showEmpPosList;
            // Within each group, sorts by start date, latest first. Because reversed() is applied
            // to the nullsLast comparator, undated entries come first. The primary positions are
            // collected separately. finalShowEmpPosList is the same list object as showEmpPosList.
            adminOrgIdGroupMap.forEach((hrBuId, list) -> {
                List<Map<String, Object>> primaryList = list.stream().filter((map) -> {
                    return (Boolean)map.get("isPrimary");
                }).collect(Collectors.toList());
                List<Map<String, Object>> listMap = list.stream().sorted(Comparator.comparing((p) -> {
                    return (Date) p.get("startDate");
                }, Comparator.nullsLast(Date::compareTo).reversed())).collect(Collectors.toList());
                finalShowEmpPosList.addAll(listMap);
                primaryEmpPosList.addAll(primaryList);
            });
            // With more than one position and at least one primary, the first collected primary is
            // removed by map equality, the rest are re-sorted across all groups by the same rule,
            // and that primary is put at the front. For example, primary A (earlier date), B
            // (later date) and undated C end up as A, C, B.
            if (showEmpPosList.size() > 1 && !primaryEmpPosList.isEmpty()) {
                showEmpPosList.remove(primaryEmpPosList.get(0));
                showEmpPosList = showEmpPosList.stream().sorted(Comparator.comparing((p) -> {
                    return (Date) p.get("startDate");
                }, Comparator.nullsLast(Date::compareTo).reversed())).collect(Collectors.toList());
                showEmpPosList.add(0, primaryEmpPosList.get(0));
            }

            // Serialized to JSON for the dialog. showEntry(null) is used when the employee has no
            // matching positions.
            String result = SerializationUtils.toJsonString(showEmpPosList);
            this.showEntry(result);
        } else {
            this.showEntry(null);
        }

    }

    /**
     * 员工岗位信息展示列表以对话框弹出
     * @param result 岗位信息json
     */
    private void showEntry(String result) {
        // Opens tlmg_showpositioninfo as a modal dialog, passing the JSON string, or null, as its
        // "result" parameter.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("tlmg_showpositioninfo");
        formShowParameter.setCustomParam("result", result);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取过滤条件的key/value
     */
    private HashMap<String, Object> getPropertyValueMap() {
        // An empty result makes both callers fall back to every permitted employee.
        HashMap<String, Object> propertyMap = new HashMap<>(16);
        for (String field : FILTER_FIELDS) {
            Object value = this.getModel().getValue(field);
            // Unset fields are skipped.
            if (value != null) {
                IDataEntityProperty property = this.getModel().getProperty(field);
                // Multi-select fields give a list of the selected ids; an empty selection is
                // skipped.
                if (property instanceof MulBasedataProp) {
                    DynamicObjectCollection collection = (DynamicObjectCollection) value;
                    if (!CollectionUtils.isEmpty(collection)) {
                        List<Long> idList = collection.stream()
                                .map(p -> p.getLong("fbasedataid.id")).collect(Collectors.toList());
                        propertyMap.put(field, idList);
                    }
                    //特殊处理最高最低
                } else if (property instanceof BasedataProp) {
                    DynamicObject valueDy = (DynamicObject) value;
                    if ("lowjoblevel".equals(field) || "highjoblevel".equals(field)) {
                        int jobLevelSeq = valueDy.getInt("joblevelseq");
                        propertyMap.put(field, jobLevelSeq);
                    } else if ("lowjobgrade".equals(field) || "highjobgrade".equals(field)) {
                        int jobGradeSeq = valueDy.getInt("jobgradeseq");
                        propertyMap.put(field, jobGradeSeq);
                    } else {
                        Long id = valueDy.getLong("id");
                        propertyMap.put(field, id);
                    }
                }
            }
        }
        return propertyMap;
    }
}
