/*
 * Fills a read-only talent file detail form. Before data binding it loads the file by the form's
 * primary key and embeds a header form and several record forms in containers. It also fills card
 * entries and education cards from the person's resume records and builds two anchor navigation
 * lists. The person label and the management label each switch the page: they swap the visible
 * anchor control, activate a tab page and restyle both labels. The file's person id drives the
 * resume sections, while its employee id and end date bound the embedded talent records. After the
 * modify business relationship operation, success opens an update form as a modal and failure is
 * written to the operation log.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileAnchorApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;

/**
 * Form plugin that also listens for tab selection, so tabSelected runs when a page of the tab
 * control tabap is chosen.
 */
public class TalentFileDetailPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Service shared by all instances; it loads the talent file by id with a chosen field list,
     * plus the pre-work, project, training and position history used below.
     */
    private final static TalentFileApplicationService talentFileApplicationService = ServiceFactory.getService(TalentFileApplicationService.class);

    /**
     * Supplies the anchor configuration rows that getAnchorInfo splits into the two navigation
     * lists.
     */
    private static final TalentFileAnchorApplicationService ANCHOR_APPLICATION_SERVICE = ServiceFactory.getService(TalentFileAnchorApplicationService.class);

    private final static HRApplicationService hrApplicationService = ServiceFactory.getService(HRApplicationService.class);

    private final static ExternalApplicationService EXTERNAL_SERVICE = ServiceFactory.getService(ExternalApplicationService.class);

    private static final Log logger = LogFactory.getLog(TalentFileDetailPlugin.class);

    /**
     * Field keys of the card entry empentryentity, read from each history map under the same key.
     * For empcompany, empadminorg and empposition an empty value hides the field instead of
     * setting it.
     */
    private final static List<String> EMPPOSORGREL_LIST = Arrays.asList("empstartdate", "empenddate", "empcompany",
            "empadminorg", "empposition", "empjob", "workplace", "postype", "variationtype");

    /**
     * Column order for the pre-work TableValueSetter. Each addRow in showPreWorkInfo must give its
     * values in this same order, and the other field arrays below follow the same rule for their
     * own entries.
     */
    private final static String[] PREWORKFIELD_ARRAY = {"preworkstartdate", "preworkenddate", "unitname",
            "department", "duty", "trade", "businesstypeid", "companyscale"
    };

    private final static String[] PROJECTFIELD_ARRAY = {"projectstartdate", "projectenddate",
            "projectname", "clientname", "projecttype", "projectrole", "projectduty"
    };

    private final static String[] TRAINFIELD_ARRAY = {"trainstartdate", "trainenddate",
            "trainname", "traintype", "organizer", "trainmode", "trainlength", "traindescription"
    };

    private final static String[] PEROCPQUALFIELD_ARRAY = {"qualification", "qualevel", "registrationunit",
            "registratedate", "registenddate", "issuednation", "grantunit"
    };

    /**
     * Column keys of the practice qualification entry. The attachment maps are read with the same
     * keys as for the occupational qualification, and only the target columns differ.
     */
    private final static String[] PERPRACTQUAL_FIELDARRAY = {"perqualification", "perqualevel", "perregistunit",
            "perregistdate", "perregistenddate", "perissuednation", "pergrantunit"
    };

    private final static String[] PERPROTITLE_FIELDARRAY = {"professional", "ishigh",
            "prolevel", "awardtime", "firsttime", "secondtime", "perprotitleunit", "perprotitleoffice"
    };

    private final static String[] RSMPROSKL_FIELDARRAY = {"rsmprosklname", "rsmprosklduration", "familiarityid",
            "rsmproskdescription"
    };

    private final static String[] LANGUAGESKILLS_FIELDARRAY = {"language", "languagecert", "languagegrade", "certissuedate",
            "iswork", "listen", "speak", "read", "write"
    };

    private final static String[] RSMPATINV_FIELDARRAY = {"patentname", "patentcategoryid", "inventor", "ptstartdate", "ptendingdate",
            "ptcountry", "patentnumber", "patentstatusid"
    };

    private final static String[] PERRPRECORD_FIELDARRAY = {"perrpflag", "perrptype", "perrplevel", "rewarddate",
            "perrpcontent", "perrpunit"
    };

    /**
     * Key of the clickable label for personal information, used as a switch case in click and as a
     * style target in changeStyle.
     */
    private static final String PERSONLABELAP = "personlabelap";

    private static final String MANAGELABELAP = "managelabelap";

    /**
     * Keys of the two anchor controls. They are also the anchornumber values that decide which
     * list an anchor configuration row belongs to.
     */
    private static final String ANCHOR_BASEINFO = "anchorcontrolap_baseinfo";
    private static final String ANCHOR_MANAGEINF = "anchorcontrolap_manageinf";

    /**
     * Splits the configured anchor rows into two caller-owned maps, with number as the scroll
     * target and name as the caption. Rows whose anchornumber matches neither control key are
     * dropped, and a null or empty result leaves both maps untouched. The callers pass linked
     * maps, so query order becomes display order, and a repeated number keeps its first position
     * but takes the later caption.
     */
    private void getAnchorInfo(Map<String, String> ANCHOR_MAP, Map<String, String> ANCHOR_MAP_TDC_INFO) {
        DynamicObject[] anchorDyArr = ANCHOR_APPLICATION_SERVICE.query();
        if (anchorDyArr != null && anchorDyArr.length > 0) {
            Arrays.stream(anchorDyArr).forEach(anchorDy -> {
                String anchorNumber = anchorDy.getString("anchornumber");
                if (ANCHOR_BASEINFO.equals(anchorNumber)) {
                    ANCHOR_MAP.put(anchorDy.getString("number"), anchorDy.getString("name"));
                }
                if (ANCHOR_MANAGEINF.equals(anchorNumber)) {
                    ANCHOR_MAP_TDC_INFO.put(anchorDy.getString("number"), anchorDy.getString("name"));
                }
            });
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs preOpenFormEventArgs) {
        super.preOpenForm(preOpenFormEventArgs);
        preOpenFormEventArgs.getSource();
        BillShowParameter billShowParameter = (BillShowParameter) preOpenFormEventArgs.getSource();
        long talentFileId = (long) billShowParameter.getPkId();
        DynamicObject dynamicObject = talentFileApplicationService.queryOriginalOneById("name", talentFileId);
        String caption = ResManager.loadKDString("人才档案-{0}", "TalentFileDetailPlugin_24", "tdc-tlmg-formplugin", dynamicObject.getString("name"));
        billShowParameter.setCaption(caption);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("bar_close", "personlabelap", "managelabelap");
        addClickListeners("talentbusap");
        Tab tabSteps = this.getControl("tabap");
        tabSteps.addTabSelectListener(this);
        TabPage personFilterAp = this.getControl("tabpageap");
        TabPage confirmListAp = this.getControl("tabpageap1");
        personFilterAp.addItemClickListener(this);
        confirmListAp.addItemClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        Tab tab = this.getControl("tabap");

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The pk id goes through toString before parsing, so it works whether the id is held as a
        // number or as its decimal text.
        long talentFileId = Long.parseLong(((BaseShowParameter) formShowParameter).getPkId().toString());
        DynamicObject talentFile = talentFileApplicationService.queryOriginalOneById("employee,person,name,number,laborreltype,laborrelstatus,joblevel,empposrel,datastatus,bsled,brled", talentFileId);
        if (talentFile == null) {
            return;
        }
        switch (key) {
            // Personal view: shows the base info anchor, hides the management anchor, activates
            // tabpageap and underlines this label while resetting the other.
            case PERSONLABELAP: {
                this.getView().setVisible(true, "anchorcontrolap_baseinfo");
                this.getView().setVisible(false, "anchorcontrolap_manageinf");
                tab.activeTab("tabpageap");
                changeStyle(PERSONLABELAP, "managelabelap");
                break;
            }
            case MANAGELABELAP: {
                // Management view: the mirror image of the personal branch, with tabpageap1 and
                // the management anchor control.
                this.getView().setVisible(true, "anchorcontrolap_manageinf");
                this.getView().setVisible(false, "anchorcontrolap_baseinfo");
                tab.activeTab("tabpageap1");
                changeStyle(MANAGELABELAP, PERSONLABELAP);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Restyles both labels in one call, so exactly one of them looks selected. The active key gets
     * theme-coloured text and a 2px theme-coloured border. The inactive key gets dark text and a
     * 2px white border, which hides its underline against the background.
     */
    private void changeStyle(String activeKey, String inactiveKey) {
        Map<String, Object> customStyles = Maps.newHashMap();
        Map<String, Object> style = new HashMap<String, Object>(16);
        Map<String, Object> border = new HashMap<String, Object>(16);
        customStyles.put("fc", "themeColor");
        border.put("b", "2px_solid_themeColor");
        style.put("b", border);
        customStyles.put("s", style);
        this.getView().updateControlMetadata(activeKey, customStyles);
        Map<String, Object> customStyles1 = Maps.newHashMap();
        Map<String, Object> style1 = new HashMap<String, Object>(16);
        Map<String, Object> border1 = new HashMap<String, Object>(16);
        customStyles1.put("fc", "#212121");
        border1.put("b", "2px_solid_#ffffff");
        style1.put("b", border1);
        customStyles1.put("s", style1);
        this.getView().updateControlMetadata(inactiveKey, customStyles1);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        long talentFileId = Long.parseLong(((BaseShowParameter) formShowParameter).getPkId().toString());
        // Queries the same field list as click; employee, person, datastatus and brled feed the
        // steps below.
        DynamicObject talentFile = talentFileApplicationService.queryOriginalOneById("employee,person,name,number,laborreltype,laborrelstatus,joblevel,empposrel,datastatus,bsled,brled", talentFileId);
        if (talentFile == null) {
            return;
        }
        showHeadFlex(talentFileId);

        Tab tab = this.getControl("tabap");
        // Default view matches the MANAGELABELAP branch of click: tab page tabpageap1, management
        // label styled as active, management anchor shown.
        tab.activeTab("tabpageap1");
        changeStyle(MANAGELABELAP, PERSONLABELAP);
        this.getView().setVisible(true, "anchorcontrolap_manageinf");
        this.getView().setVisible(false, "anchorcontrolap_baseinfo");
        showBaseInfoTotal(talentFile);
        showTalentInfoTotal(talentFile);
        setAnchorItems();
        if ("2".equals(talentFile.getString("datastatus"))) {
            this.getView().setVisible(false, "update");
        }
        // Forces view status, so fields filled through setValue stay read-only.
        this.getView().setStatus(OperationStatus.VIEW);

        String source = formShowParameter.getCustomParam("source");
        if (HRStringUtils.isNotEmpty(source)) {
            this.getView().setVisible(false, "titleapanel");
        }
        // Runs last so that the many setValue and entry row calls above do not leave the model
        // marked as changed.
        this.getModel().setDataChanged(false);

    }

    /**
     * Embeds the talent record forms for the file's employee, each bounded by the file's brled
     * date. The committee form alone uses today's date when datastatus is 1. Example: with
     * datastatus 1 and no brled, the other forms get 2999-12-31 while the committee form gets the
     * current date.
     */
    private void showTalentInfoTotal(DynamicObject talentFile) {
        long employeeId = talentFile.getLong("employee");
        Date endDate = talentFile.getDate("brled");
        // 无结束日期时取默认的远期日期
        if (endDate == null) {
            // A null end date becomes 2999-12-31, so the embedded forms always receive a non-null
            // bound.
            endDate = DateUtil.toDate(DateUtil.toLocalDate("2999-12-31"));
        }
        showJobEvaluate(employeeId, endDate);
        showQualiCert(employeeId, endDate);
        showNominateRecode(employeeId, endDate);
        showTenureRecode(employeeId, endDate);
        showInventoryRecode(employeeId, endDate);
        showInnerInterview(employeeId, endDate);
        if ("1".equals(talentFile.getString("datastatus"))) {
            showCommittee(employeeId, new Date());
        } else {
            showCommittee(employeeId, endDate);
        }
    }

    /**
     * Opens tlmg_talentfileinventory in view status inside the container inventory, passing the
     * employee id and end date as custom parameters. The other show methods below follow this same
     * pattern with their own container and form id.
     */
    private void showInventoryRecode(long employeeId, Date endDate) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("inventory");
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setFormId("tlmg_talentfileinventory");
        Map<String, Object> map = new HashMap<>(1);
        map.put("employee", employeeId);
        map.put("enddate", endDate);
        fsp.setCustomParams(map);
        fsp.setSendToClient(true);
        this.getView().showForm(fsp);
    }

    /**
     * Same container pattern for job evaluation. It also passes datastatus, read from this form's
     * own model rather than from the queried talent file.
     */
    private void showJobEvaluate(long employeeId, Date endDate) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("jobevaluate");
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setFormId("tlmg_talentfiletjga");
        Map<String, Object> map = new HashMap<>(1);
        map.put("employee", employeeId);
        map.put("enddate", endDate);
        map.put("datastatus", this.getModel().getValue("datastatus"));
        fsp.setCustomParams(map);
        fsp.setSendToClient(true);
        this.getView().showForm(fsp);
    }

    /**
     * Embeds the committee form; the caller chooses whether endDate is today or the file's end
     * date.
     */
    private void showCommittee(long employeeId, Date endDate) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("committee");
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setFormId("tlmg_talentfilecomm");
        Map<String, Object> map = new HashMap<>(1);
        map.put("employee", employeeId);
        map.put("enddate", endDate);
        fsp.setCustomParams(map);
        fsp.setSendToClient(true);
        this.getView().showForm(fsp);
    }

    private void showInnerInterview(long employeeId, Date endDate) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("innerinterview");
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setFormId("tlmg_talentfileinnerinter");
        Map<String, Object> map = new HashMap<>(1);
        map.put("employee", employeeId);
        map.put("enddate", endDate);
        fsp.setCustomParams(map);
        fsp.setSendToClient(true);
        this.getView().showForm(fsp);
    }

    private void showQualiCert(long employeeId, Date endDate) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("qualicert");
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setFormId("tlmg_talentfilecerrec");
        Map<String, Object> map = new HashMap<>(1);
        map.put("employee", employeeId);
        map.put("enddate", endDate);
        fsp.setCustomParams(map);
        fsp.setSendToClient(true);
        this.getView().showForm(fsp);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // 设置锚点可见性
        setAnchorVisible(tabKey);
    }

    /**
     * Page tabpageap shows flexpanelap14 and hides flexpanelap5, and tabpageap1 does the reverse.
     * Any other key leaves both panels as they are.
     */
    private void setAnchorVisible(String tabKey) {
        switch (tabKey) {
            case "tabpageap":
                this.getView().setVisible(true, "flexpanelap14");
                this.getView().setVisible(false, "flexpanelap5");
                break;
            case "tabpageap1":
                this.getView().setVisible(false, "flexpanelap14");
                this.getView().setVisible(true, "flexpanelap5");
                break;
            default:
                break;
        }
    }

    /**
     * Fills both anchor controls from fresh configuration. Each map entry becomes one anchor item,
     * target from the key and caption from the value, in insertion order. An empty map still calls
     * addItems with an empty list. Highlighting is switched on for both controls.
     */
    private void setAnchorItems() {
        Map<String, String> ANCHOR_MAP = Maps.newLinkedHashMap();
        Map<String, String> ANCHOR_MAP_TDC_INFO = Maps.newLinkedHashMap();
        getAnchorInfo(ANCHOR_MAP, ANCHOR_MAP_TDC_INFO);

        List<AnchorItems> list = Lists.newArrayList();
        ANCHOR_MAP.forEach((target, caption) -> {
            AnchorItems anchorItems = new AnchorItems();
            anchorItems.setTarget(target);
            anchorItems.setCaption(caption);
            list.add(anchorItems);
        });
        AnchorControl anchorCtl = this.getView().getControl(ANCHOR_BASEINFO);
        anchorCtl.setHighlight(true);
        anchorCtl.addItems(list);

        List<AnchorItems> list1 = Lists.newArrayList();
        ANCHOR_MAP_TDC_INFO.forEach((target, caption) -> {
            AnchorItems anchorItems = new AnchorItems();
            anchorItems.setTarget(target);
            anchorItems.setCaption(caption);
            list1.add(anchorItems);
        });
        AnchorControl anchorCtl1 = this.getView().getControl(ANCHOR_MANAGEINF);
        anchorCtl1.setHighlight(true);
        anchorCtl1.addItems(list1);
    }

    /**
     * Fills the personal page. Base fields and position history come from the talent file itself,
     * and every other section is looked up by person id. Each section independently hides either
     * its entry or its empty-state panel.
     */
    private void showBaseInfoTotal(DynamicObject talentFile) {
        long personId = talentFile.getLong("person");
        showBaseInfoNew(talentFile);
        // 教育经历
        showEducationInfo(personId);
        // 任职经历
        showEmpPosorgrelInfo(talentFile);
        // 以往工作经历
        showPreWorkInfo(personId);
        // 项目经历
        showProjectInfo(personId);
        // 培训经历
        showTrainInfo(personId);
        // 职业资格
        showPerocpqualInfo(personId);
        // 执业资格
        showPerpractqualInfo(personId);
        // 专业技术职称
        showPerprotitleInfo(personId);
        // 职业技能
        showRsmprosklInfo(personId);
        // 语言技能
        showLanguageskillsInfo(personId);
        // 专利与发明
        showRsmpatinvInfo(personId);
        // 奖惩记录
        showPerrprecordInfo(personId);
    }

    /**
     * Reward and punishment records. With no records the entry is hidden and the empty panel
     * stays. Otherwise the empty panel is hidden and records are ordered by id descending as text,
     * so for example id 9 comes before id 10. Existing rows are cleared, then rows are created in
     * one batch inside the model's init block and the entry is refreshed. The sibling methods
     * below share this flow.
     */
    private void showPerrprecordInfo(long personId) {
        List<Map<String, Object>> result = hrApplicationService.listPersonAttachs(personId, "hrpi_perrprecord");
        if (CollectionUtils.isEmpty(result)) {
            this.getView().setVisible(false, "perrprecordentry");
            return;
        }
        this.getView().setVisible(false, "perrprecordemptypanel");
        List<Map<String, Object>> sortedList = result.stream().sorted((a, b) ->
                String.valueOf(b.get("id")).compareTo(String.valueOf(a.get("id")))).collect(Collectors.toList());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("perrprecordentry");
        TableValueSetter tableValueSetter = new TableValueSetter(TalentFileDetailPlugin.PERRPRECORD_FIELDARRAY);
        model.beginInit();
        for (Map<String, Object> dynamicObject : sortedList) {
            // Values follow PERRPRECORD_FIELDARRAY order; the _id keys are the ids of referenced
            // base data.
            tableValueSetter.addRow(new Object[]{dynamicObject.get("flag"), dynamicObject.get("type_id"), dynamicObject.get("level_id"),
                    dynamicObject.get("rewarddate"), dynamicObject.get("content"), dynamicObject.get("unit")});
        }
        model.batchCreateNewEntryRow("perrprecordentry", tableValueSetter);
        model.endInit();
        this.getView().updateView("perrprecordentry");
    }

    private void showRsmpatinvInfo(long personId) {
        List<Map<String, Object>> result = hrApplicationService.listPersonAttachs(personId, "hrpi_rsmpatinv");
        if (CollectionUtils.isEmpty(result)) {
            this.getView().setVisible(false, "rsmpatinventry");
            return;
        }
        this.getView().setVisible(false, "rsmpatinvemptypanel");
        List<Map<String, Object>> sortedList = result.stream().sorted((a, b) ->
                String.valueOf(b.get("id")).compareTo(String.valueOf(a.get("id")))).collect(Collectors.toList());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("rsmpatinventry");
        TableValueSetter tableValueSetter = new TableValueSetter(TalentFileDetailPlugin.RSMPATINV_FIELDARRAY);
        model.beginInit();
        for (Map<String, Object> dynamicObject : sortedList) {
            // Maps attachment keys to the patent columns, for example country_id to ptcountry and
            // patentcategoryid_id to patentcategoryid.
            tableValueSetter.addRow(new Object[]{dynamicObject.get("patentname"), dynamicObject.get("patentcategoryid_id"), dynamicObject.get("inventor"),
                    dynamicObject.get("ptstartdate"), dynamicObject.get("ptendingdate"), dynamicObject.get("country_id"),
                    dynamicObject.get("patentnumber"), dynamicObject.get("patentstatusid_id")});
        }
        model.batchCreateNewEntryRow("rsmpatinventry", tableValueSetter);
        model.endInit();
        this.getView().updateView("rsmpatinventry");
    }

    private void showLanguageskillsInfo(long personId) {
        List<Map<String, Object>> result = hrApplicationService.listPersonAttachs(personId, "hrpi_languageskills");
        if (CollectionUtils.isEmpty(result)) {
            this.getView().setVisible(false, "languageentry");
            return;
        }
        this.getView().setVisible(false, "languageemptypanel");
        List<Map<String, Object>> sortedList = result.stream().sorted((a, b) ->
                String.valueOf(b.get("id")).compareTo(String.valueOf(a.get("id")))).collect(Collectors.toList());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("languageentry");
        TableValueSetter tableValueSetter = new TableValueSetter(TalentFileDetailPlugin.LANGUAGESKILLS_FIELDARRAY);
        model.beginInit();
        for (Map<String, Object> dynamicObject : sortedList) {
            // iswork is unboxed as a boolean, so a missing value throws; true becomes 1 and false
            // becomes 2 for the column.
            tableValueSetter.addRow(new Object[]{dynamicObject.get("language_id"), dynamicObject.get("languagecert_id"), dynamicObject.get("grade"),
                    dynamicObject.get("certissuedate"), (boolean) dynamicObject.get("iswork") ? "1" : "2", dynamicObject.get("listen_id"),
                    dynamicObject.get("speak_id"), dynamicObject.get("read_id"), dynamicObject.get("write_id")});
        }
        model.batchCreateNewEntryRow("languageentry", tableValueSetter);
        model.endInit();
        this.getView().updateView("languageentry");
    }

    private void showRsmprosklInfo(long personId) {
        List<Map<String, Object>> result = hrApplicationService.listPersonAttachs(personId, "hrpi_rsmproskl");
        if (CollectionUtils.isEmpty(result)) {
            this.getView().setVisible(false, "rsmprosklentry");
            return;
        }
        this.getView().setVisible(false, "rsmprosklemptypanel");
        List<Map<String, Object>> sortedList = result.stream().sorted((a, b) ->
                String.valueOf(b.get("id")).compareTo(String.valueOf(a.get("id")))).collect(Collectors.toList());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("rsmprosklentry");
        TableValueSetter tableValueSetter = new TableValueSetter(TalentFileDetailPlugin.RSMPROSKL_FIELDARRAY);
        model.beginInit();
        for (Map<String, Object> dynamicObject : sortedList) {
            // Skill rows: name, duration, familiarity id and description fill the four rsmproskl
            // columns in order.
            tableValueSetter.addRow(new Object[]{dynamicObject.get("name"), dynamicObject.get("duration"), dynamicObject.get("familiarityid_id"),
                    dynamicObject.get("description")});
        }
        model.batchCreateNewEntryRow("rsmprosklentry", tableValueSetter);
        model.endInit();
        this.getView().updateView("rsmprosklentry");
    }

    private void showPerprotitleInfo(long personId) {
        List<Map<String, Object>> result = hrApplicationService.listPersonAttachs(personId, "hrpi_perprotitle");
        if (CollectionUtils.isEmpty(result)) {
            this.getView().setVisible(false, "perprotitleentry");
            return;
        }
        this.getView().setVisible(false, "perprotitleemptypanel");
        List<Map<String, Object>> sortedList = result.stream().sorted((a, b) ->
                String.valueOf(b.get("id")).compareTo(String.valueOf(a.get("id")))).collect(Collectors.toList());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("perprotitleentry");
        TableValueSetter tableValueSetter = new TableValueSetter(TalentFileDetailPlugin.PERPROTITLE_FIELDARRAY);
        model.beginInit();
        for (Map<String, Object> dynamicObject : sortedList) {
            // ishigh is converted the same way as iswork: true to 1, false to 2, and a null value
            // throws on unboxing.
            tableValueSetter.addRow(new Object[]{dynamicObject.get("professional_id"), (boolean) dynamicObject.get("ishigh") ? "1" : "2",
                    dynamicObject.get("prolevel_id"), dynamicObject.get("awardtime"), dynamicObject.get("firsttime"),
                    dynamicObject.get("secondtime"), dynamicObject.get("unit"), dynamicObject.get("office")});
        }
        model.batchCreateNewEntryRow("perprotitleentry", tableValueSetter);
        model.endInit();
        this.getView().updateView("perprotitleentry");
    }

    private void showPerpractqualInfo(long personId) {
        List<Map<String, Object>> result = hrApplicationService.listPersonAttachs(personId, "hrpi_perpractqual");
        if (CollectionUtils.isEmpty(result)) {
            this.getView().setVisible(false, "perpractqualentry");
            return;
        }
        this.getView().setVisible(false, "perpractqualemptypanel");
        List<Map<String, Object>> sortedList = result.stream().sorted((a, b) ->
                String.valueOf(b.get("id")).compareTo(String.valueOf(a.get("id")))).collect(Collectors.toList());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("perpractqualentry");
        TableValueSetter tableValueSetter = new TableValueSetter(TalentFileDetailPlugin.PERPRACTQUAL_FIELDARRAY);
        model.beginInit();
        for (Map<String, Object> dynamicObject : sortedList) {
            // Reads the same attachment keys as the occupational qualification method, with
            // enddate going to perregistenddate.
            tableValueSetter.addRow(new Object[]{dynamicObject.get("qualification_id"), dynamicObject.get("qualevel_id"),
                    dynamicObject.get("registrationunit"), dynamicObject.get("registratedate"), dynamicObject.get("enddate"),
                    dynamicObject.get("issuednation_id"), dynamicObject.get("grantunit")});
        }
        model.batchCreateNewEntryRow("perpractqualentry", tableValueSetter);
        model.endInit();
        this.getView().updateView("perpractqualentry");
    }

    private void showPerocpqualInfo(long personId) {
        List<Map<String, Object>> result = hrApplicationService.listPersonAttachs(personId, "hrpi_perocpqual");
        if (CollectionUtils.isEmpty(result)) {
            this.getView().setVisible(false, "perocpqualentry");
            return;
        }
        this.getView().setVisible(false, "perocpqualemptypanel");
        List<Map<String, Object>> sortedList = result.stream().sorted((a, b) ->
                String.valueOf(b.get("id")).compareTo(String.valueOf(a.get("id")))).collect(Collectors.toList());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("perocpqualentry");
        TableValueSetter tableValueSetter = new TableValueSetter(TalentFileDetailPlugin.PEROCPQUALFIELD_ARRAY);
        model.beginInit();
        for (Map<String, Object> dynamicObject : sortedList) {
            // Occupational qualification rows; enddate goes to the registenddate column.
            tableValueSetter.addRow(new Object[]{dynamicObject.get("qualification_id"), dynamicObject.get("qualevel_id"),
                    dynamicObject.get("registrationunit"), dynamicObject.get("registratedate"), dynamicObject.get("enddate"),
                    dynamicObject.get("issuednation_id"), dynamicObject.get("grantunit")});
        }
        model.batchCreateNewEntryRow("perocpqualentry", tableValueSetter);
        model.endInit();
        this.getView().updateView("perocpqualentry");
    }

    /**
     * Training history comes from the talent file service as an array and is used in the returned
     * order, with no sorting here. A null or empty array hides the entry. Project and pre-work
     * history below follow the same flow.
     */
    private void showTrainInfo(long personId) {
        DynamicObject[] sortedList = talentFileApplicationService.getTrainInfo(personId);
        if (sortedList == null || sortedList.length == 0) {
            this.getView().setVisible(false, "trainentry");
            return;
        }
        this.getView().setVisible(false, "trainemptypanel");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("trainentry");
        TableValueSetter tableValueSetter = new TableValueSetter(TalentFileDetailPlugin.TRAINFIELD_ARRAY);
        model.beginInit();
        for (DynamicObject dynamicObject : sortedList) {
            // The record's generic startdate, enddate, name and description fill the
            // train-prefixed columns.
            tableValueSetter.addRow(new Object[]{dynamicObject.get("startdate"), dynamicObject.get("enddate"),
                    dynamicObject.get("name"), dynamicObject.get("traintype"), dynamicObject.get("organizer"),
                    dynamicObject.get("trainmode"), dynamicObject.get("trainlength"), dynamicObject.get("description")});
        }
        model.batchCreateNewEntryRow("trainentry", tableValueSetter);
        model.endInit();
        this.getView().updateView("trainentry");
    }

    private void showProjectInfo(long personId) {
        DynamicObject[] sortedList = talentFileApplicationService.getProjectInfo(personId);
        if (sortedList == null || sortedList.length == 0) {
            this.getView().setVisible(false, "projectentry");
            return;
        }
        this.getView().setVisible(false, "projectemptypanel");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("projectentry");
        TableValueSetter tableValueSetter = new TableValueSetter(TalentFileDetailPlugin.PROJECTFIELD_ARRAY);
        model.beginInit();
        for (DynamicObject dynamicObject : sortedList) {
            // role and duty fill projectrole and projectduty; the other values keep their order
            // from PROJECTFIELD_ARRAY.
            tableValueSetter.addRow(new Object[]{dynamicObject.get("startdate"), dynamicObject.get("enddate"),
                    dynamicObject.get("name"), dynamicObject.get("clientname"), dynamicObject.get("projecttype"),
                    dynamicObject.get("role"), dynamicObject.get("duty")});
        }
        model.batchCreateNewEntryRow("projectentry", tableValueSetter);
        model.endInit();
        this.getView().updateView("projectentry");
    }

    private void showPreWorkInfo(long personId) {
        DynamicObject[] sortedList = talentFileApplicationService.getPreWorkInfo(personId);
        if (sortedList == null || sortedList.length == 0) {
            this.getView().setVisible(false, "preworkentry");
            return;
        }
        this.getView().setVisible(false, "preworkemptypanel");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("preworkentry");
        TableValueSetter tableValueSetter = new TableValueSetter(TalentFileDetailPlugin.PREWORKFIELD_ARRAY);
        model.beginInit();
        for (DynamicObject dynamicObject : sortedList) {
            tableValueSetter.addRow(new Object[]{dynamicObject.get("startdate"), dynamicObject.get("enddate"),
                    dynamicObject.get("unitname"), dynamicObject.get("department"), dynamicObject.get("duty"),
                    dynamicObject.get("trade"), dynamicObject.get("businesstypeid"), dynamicObject.get("companyscale")});
        }
        model.batchCreateNewEntryRow("preworkentry", tableValueSetter);
        model.endInit();
        this.getView().updateView("preworkentry");
    }

    /**
     * Position history for the file, as maps keyed like EMPPOSORGREL_LIST. One card row is created
     * per map. Values are then set field by field, except that an empty company, administrative
     * org or position hides that field and a label in that row instead.
     */
    private void showEmpPosorgrelInfo(DynamicObject talentFile) {
        List<Map<String, String>> sortedList =
                talentFileApplicationService.getEmpPosOrgRelInfo(talentFile);

        if (CollectionUtils.isEmpty(sortedList)) {
            this.getView().setVisible(false, "empentryentity");
            return;
        }
        this.getView().setVisible(false, "empemptypanel");

        this.getModel().deleteEntryData("empentryentity");
        // The returned indexes address the new rows; setValue and setChildVisible need them
        // because the rows were created in one batch.
        int[] rowIndex = this.getModel().batchCreateNewEntryRow("empentryentity", sortedList.size());
        CardEntry empentry = this.getControl("empentryentity");
        for (int i = 0; i < sortedList.size(); i++) {
            for (String s : EMPPOSORGREL_LIST) {
                if (s.equals("empcompany") && HRObjectUtils.isEmpty(sortedList.get(i).get(s))) {
                    empentry.setChildVisible(false, rowIndex[i], s);
                    empentry.setChildVisible(false, rowIndex[i], "labelap51");
                } else if (s.equals("empadminorg") && HRObjectUtils.isEmpty(sortedList.get(i).get(s))) {
                    empentry.setChildVisible(false, rowIndex[i], s);
                    empentry.setChildVisible(false, rowIndex[i], "labelap511");
                } else if (s.equals("empposition") && HRObjectUtils.isEmpty(sortedList.get(i).get(s))) {
                    empentry.setChildVisible(false, rowIndex[i], s);
                    empentry.setChildVisible(false, rowIndex[i], "labelap511");
                } else {
                    this.getModel().setValue(s, sortedList.get(i).get(s), rowIndex[i]);
                }
                // Row flag isempshowline counts down so the last row gets 0. Example: with 3 rows,
                // rows 0, 1 and 2 get 2, 1 and 0, and a single row gets 1. The value depends only
                // on the row, so setting it once per field gives the same result.
                int showLineInt = sortedList.size() == 1 ? 1 : sortedList.size() - 1 - i;
                this.getModel().setValue("isempshowline", showLineInt, rowIndex[i]);
            }
        }
        this.getView().updateView("empentryentity");
    }

    /**
     * Vertical, non-wrapping container used as the root that holds one child panel per education
     * record.
     */
    public FlexPanelAp createParentFlexPanelAp(String key) {
        FlexPanelAp containerAp = new FlexPanelAp();
        containerAp.setKey(key);
        containerAp.setDirection("column");
        containerAp.setJustifyContent("flex-start");
        containerAp.setAlignItems("stretch");
        containerAp.setWrap(false);
        return containerAp;
    }

    /**
     * Horizontal child panel with visible overflow; each holds one embedded education card.
     */
    public FlexPanelAp createFlexPanelAp(String key) {
        FlexPanelAp containerAp = new FlexPanelAp();
        containerAp.setKey(key);
        containerAp.setDirection("row");
        containerAp.setJustifyContent("flex-start");
        containerAp.setAlignItems("stretch");
        containerAp.setOverflow("visible");
        containerAp.setWrap(false);
        return containerAp;
    }

    /**
     * Builds one embedded card per education record. With no records it returns early and leaves
     * the empty panel as it is. Records are ordered by admission date text descending; yyyy-MM-dd
     * makes text order equal date order, and "-" sorts below digits, so undated records end up
     * last. The container metadata must be replaced before the cards are shown, because each card
     * targets a panel key educontentflex0, educontentflex1 and so on.
     */
    private void showEducationInfo(long personId) {
        List<Map<String, Object>> list = getEducationInfo(personId);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        List<Map<String, Object>> sortedList = list.stream().
                sorted(((a, b) -> b.get("admissiondate").toString().compareTo(a.get("admissiondate").toString()))).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(sortedList)) {
            this.getView().setVisible(false, "eduemptypanel");
            FlexPanelAp parentPanelAp = createParentFlexPanelAp("educontentflex");
            for (int i = 0; i < sortedList.size(); i++) {
                String targetKey = "educontentflex" + i;
                FlexPanelAp flexPanelAp = createFlexPanelAp(targetKey);
                parentPanelAp.getItems().add(flexPanelAp);
            }
            this.getView().updateControlMetadata("educontentflex", parentPanelAp.createControl());
            for (int i = 0; i < sortedList.size(); i++) {
                String targetKey = "educontentflex" + i;
                Map<String, Object> customMap = Maps.newHashMap();
                // Every card receives the full sorted list and its own index in currSize, and
                // picks its record by that index.
                customMap.put("data", sortedList);
                customMap.put("currSize", i);
                showInfoDetailCard(targetKey, customMap);
            }
        }
    }

    /**
     * Opens the education card form in view status inside the given panel key, with the caller's
     * parameters.
     */
    private void showInfoDetailCard(String targetKey, Map<String, Object> customMap) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey(targetKey);
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setFormId("tlmg_talentfileedu");
        fsp.setCustomParams(customMap);
        fsp.setSendToClient(true);
        this.getView().showForm(fsp);
    }

    /**
     * Turns each education attachment into display strings. Dates use yyyy-MM-dd, empty text
     * fields become "-", and flags become a localized label or the marker 0. ishighestdegree
     * matches only the text 1. isoverseas is unboxed as a boolean, so a missing value throws. A
     * null or empty result gives an empty list.
     */
    private List<Map<String, Object>> getEducationInfo(long personId) {
        List<Map<String, Object>> result = hrApplicationService.listPersonAttachs(personId, "hrpi_pereduexp");
        if (CollectionUtils.isEmpty(result)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> list = new ArrayList<>(result.size());
        for (Map<String, Object> resultMap : result) {
            Map<String, Object> map = new HashMap<>(16);
            Object graduateschoolId = resultMap.get("graduateschool_id");
            map.put("admissiondate", resultMap.get("admissiondate") == null ? "-" : HRDateTimeUtils.format((Date) resultMap.get("admissiondate"), "yyyy-MM-dd"));
            map.put("gradutiondate", resultMap.get("gradutiondate") == null ? "-" : HRDateTimeUtils.format((Date) resultMap.get("gradutiondate"), "yyyy-MM-dd"));
            map.put("graduateschool", HRObjectUtils.isEmpty(resultMap.get("graduateschool")) ? "-" : resultMap.get("graduateschool").toString());
            map.put("collegedepartment", HRObjectUtils.isEmpty(resultMap.get("collegedepartment")) ? "-" : resultMap.get("collegedepartment").toString());
            if ("1".equals(resultMap.get("ishighestdegree"))) {
                map.put("ishighestdegree", ResManager.loadKDString("最高学历", "TalentFileDetailPlugin_1", "tdc-tlmg-formplugin"));
            } else {
                map.put("ishighestdegree", "0");
            }
            if ((boolean) resultMap.get("isoverseas")) {
                map.put("isoverseas", ResManager.loadKDString("海外经历", "TalentFileDetailPlugin_2", "tdc-tlmg-formplugin"));
            } else {
                map.put("isoverseas", "0");
            }
            putcollegecharact(map, graduateschoolId);
            map.put("major", HRObjectUtils.isEmpty(resultMap.get("major")) ? "-" : resultMap.get("major").toString());
            map.put("collegecountry", HRObjectUtils.isEmpty(resultMap.get("collegecountry")) ? "-" : resultMap.get("collegecountry").toString());
            map.put("edunature", HRObjectUtils.isEmpty(resultMap.get("edunature")) ? "-" : resultMap.get("edunature").toString());
            map.put("education", HRObjectUtils.isEmpty(resultMap.get("education")) ? "-" : resultMap.get("education").toString());
            map.put("degree", HRObjectUtils.isEmpty(resultMap.get("degree")) ? "-" : resultMap.get("degree").toString());
            list.add(map);
        }
        return list;
    }

    /**
     * Adds up to five college characteristic slots plus overflow data. An empty school id, a
     * missing college or no named characteristic sets every slot to 0. Otherwise every name is
     * written to slot i+1, which can go past slot 5, and the unused slots up to 5 are set to 0.
     * Example with 7 names: slots 1 to 4 hold names, slot 5 becomes 0, labelapn is 3 and morelabel
     * holds names 5 to 7. With exactly 5 names all five slots are filled and labelapn is 0.
     */
    private void putcollegecharact(Map<String, Object> map, Object graduateschoolId) {
        if (HRObjectUtils.isEmpty(graduateschoolId)) {
            setZero(map);
        } else {
            DynamicObject dy = EXTERNAL_SERVICE.queryCollege("collegecharact", graduateschoolId);
            if (HRObjectUtils.isEmpty(dy)) {
                setZero(map);
            } else {
                DynamicObjectCollection schoolTypeColl = dy.getDynamicObjectCollection("collegecharact");
                String schoolTypeName;
                List<String> typeList = new ArrayList<>();
                for (DynamicObject schoolType : schoolTypeColl) {
                    // Entries without a referenced base data object are skipped, so they do not
                    // take a slot.
                    if (!Objects.isNull(schoolType.getDynamicObject("fbasedataid"))) {
                        schoolTypeName = schoolType.getDynamicObject("fbasedataid").getString("name");
                        typeList.add(schoolTypeName);
                    }
                }
                int numFour = 4;
                int numFive = 5;
                if (!CollectionUtils.isEmpty(typeList)) {
                    List<String> moreTypeList = new ArrayList<>();
                    for (int i = 0; i < typeList.size(); i++) {
                        if (i >= numFour) {
                            moreTypeList.add(typeList.get(i));
                        }
                        map.put("iscollegecharact" + (i + 1), typeList.get(i));
                    }
                    if (typeList.size() == 1) {
                        map.put("iscollegecharact2", "0");
                        map.put("iscollegecharact3", "0");
                        map.put("iscollegecharact4", "0");
                        map.put("iscollegecharact5", "0");
                    } else if (typeList.size() == 2) {
                        map.put("iscollegecharact3", "0");
                        map.put("iscollegecharact4", "0");
                        map.put("iscollegecharact5", "0");
                    } else if (typeList.size() == 3) {
                        map.put("iscollegecharact4", "0");
                        map.put("iscollegecharact5", "0");
                    } else if (typeList.size() == 4) {
                        map.put("iscollegecharact5", "0");
                    }
                    if (typeList.size() > numFive) {
                        map.put("iscollegecharact5", "0");
                        // Count of names after the fourth, stored as a number; when there is no
                        // overflow it is the text 0.
                        map.put("labelapn", typeList.size() - numFour);
                        map.put("morelabel", moreTypeList);
                    } else {
                        map.put("labelapn", "0");
                        map.put("morelabel", "0");
                    }
                } else {
                    setZero(map);
                }
            }
        }
    }

    /**
     * The marker 0 fills every slot, the overflow count and the overflow list.
     */
    private void setZero(Map<String, Object> map) {
        map.put("iscollegecharact1", "0");
        map.put("iscollegecharact2", "0");
        map.put("iscollegecharact3", "0");
        map.put("iscollegecharact4", "0");
        map.put("iscollegecharact5", "0");
        map.put("labelapn", "0");
        map.put("morelabel", "0");
    }

    /**
     * Sets labor and job level fields from the talent file, then fields from the person's base
     * info. A null base info returns before the service age and region lookups, so those stay
     * unset.
     */
    private void showBaseInfoNew(DynamicObject talentFile) {
        long personId = talentFile.getLong("person");
        long employeeId = talentFile.getLong("employee");

        // 在司劳动关系状态
        this.getModel().setValue("laborreltype", talentFile.get("laborreltype"));
        this.getModel().setValue("laborrelstatus", talentFile.get("laborrelstatus"));
        // 公司行政职级
        this.getModel().setValue("joblevel", talentFile.get("joblevel"));
        Map<String, Object> personBaseInfoMap = hrApplicationService.getPersonBaseInfo(personId);
        if (personBaseInfoMap == null) {
            return;
        }
        this.getModel().setValue("personage", personBaseInfoMap.get("age"));
        // 国家/国籍
        this.getModel().setValue("nationality", personBaseInfoMap.get("nationality_id"));
        // 民族
        this.getModel().setValue("folk", personBaseInfoMap.get("folk_id"));
        // 开始工作时间
        this.getModel().setValue("beginservicedate", personBaseInfoMap.get("beginservicedate"));
        // 社会工龄/集团司龄
        Map<String, Object> serviceAgeMap = ExternalService.listPersonServiceAge(Collections.singletonList(employeeId));
        // A missing success flag counts as false. The data map is read with the employee id boxed
        // to Long as key, and that entry supplies the social and group work age.
        Boolean success = (Boolean) Optional.ofNullable(serviceAgeMap.get("success")).orElse(Boolean.FALSE);
        if (success && serviceAgeMap.get("data") != null) {
            Map employeeData = (Map) ((Map) serviceAgeMap.get("data")).get(employeeId);
            this.getModel().setValue("servicelen", employeeData.get("socialWorkAge"));
            this.getModel().setValue("companyage", employeeData.get("companyWorkAge"));
        }
        // 籍贯/政治面貌/所属党派
        Map<String, Object> personRegionMap = hrApplicationService.getPersonRegion(personId);
        // Native place, political status and party are set only when the region map is not empty.
        if (!ObjectUtils.isEmpty(personRegionMap)) {
            this.getModel().setValue("nativeplace", personRegionMap.get("nativeplace"));
            this.getModel().setValue("politicalstatus", personRegionMap.get("politicalstatus_id"));
            this.getModel().setValue("party", personRegionMap.get("party_id"));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("donothing_modifybusrel".equals(args.getOperateKey())) {
            if (args.getOperationResult().isSuccess()) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("tlmg_talentfileupdate");
                formShowParameter.setCustomParam("talentFileId", getModel().getDataEntity().getPkValue());
                this.getView().showForm(formShowParameter);
            } else {
                String opName = ResManager.loadKDString("修改业务管理关系", "TalentFileDetailPlugin_0", "tdc-tlmg-formplugin");
                LogServiceHelper.addLog(this.getView(), opName,
                        args.getOperationResult().getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining(",")));
            }
        }
    }

    /**
     * Embeds the nomination records in container nominate, bounded by the end date chosen in
     * showTalentInfoTotal.
     */
    public void showNominateRecode(long employeeId, Date endDate) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("nominate");
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setFormId("tlmg_talentfilenominate");
        Map<String, Object> map = new HashMap<>(1);
        map.put("employee", employeeId);
        map.put("enddate", endDate);
        fsp.setCustomParams(map);
        fsp.setSendToClient(true);
        this.getView().showForm(fsp);
    }

    /**
     * Embeds the tenure records in container tenure with the same employee and end date
     * parameters.
     */
    public void showTenureRecode(long employeeId, Date endDate) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("tenure");
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setFormId("tlmg_talentfiletenure");
        Map<String, Object> map = new HashMap<>(1);
        map.put("employee", employeeId);
        map.put("enddate", endDate);
        fsp.setCustomParams(map);
        fsp.setSendToClient(true);
        this.getView().showForm(fsp);
    }

    /**
     * Embeds the header form in container head. Unlike the other embedded forms it receives the
     * talent file id, not the employee id, and is not sent to the client at once.
     */
    private void showHeadFlex(long talentFileId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("head");
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setFormId("tlmg_talentfilehead");
        Map<String, Object> map = new HashMap<>(1);
        map.put("talentfile", talentFileId);
        fsp.setCustomParams(map);
        fsp.setSendToClient(false);
        fsp.getPageId();
        this.getView().showForm(fsp);
    }
}
