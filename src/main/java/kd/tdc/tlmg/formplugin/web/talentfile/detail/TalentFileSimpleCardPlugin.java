/*
 * Builds a read-only summary card for one talent file record whose id arrives as the custom show
 * parameter "talentfile". After new data is created, the record is loaded and its person, company,
 * department, workplace, post and organisation labels are filled. Labels whose source value is
 * empty are hidden. Separately, while control metadata loads, the same record is queried again to
 * build avatar-and-name tiles for the direct superiors and the organisation's main chargers. The
 * data hook then hides the matching "empty" placeholders when such people exist. The static
 * factory methods produce every tile control with fixed sizes and index-suffixed ids and keys.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tdcs.bussiness.application.external.HrpiService;
import kd.tdc.tdcs.common.perchange.PositionTypeEnum;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;
import kd.tdc.tlmg.common.utils.StyleBuilder;

/**
 * Form plugin for the talent file card; the service fields are shared static lookups used by both
 * the data hook and the metadata hook.
 */
public class TalentFileSimpleCardPlugin extends HRDynamicFormBasePlugin {
    private static final Log LOGGER = LogFactory.getLog(TalentFileSimpleCardPlugin.class);
    private static final TalentFileApplicationService talentFileApplicationService = ServiceFactory.getService(TalentFileApplicationService.class);
    private static final HRApplicationService hrApplicationService = ServiceFactory.getService(HRApplicationService.class);
    private static final HrpiService hrpiService = kd.tdc.tdcs.bussiness.ServiceFactory.getService(HrpiService.class);
    // 人才档案id
    private static final String TALENTFILE = "talentfile";
    // 头像图片
    private static final String HEADSCULPTURE = "headsculpture";
    // 行政组织
    private static final String ADMIN_ORG = "adminorg";
    // 任职经历BU
    private static final String BU_TITLE = "butitle";
    // 任职经历行政组织
    private static final String ADMIN_ORG_TITLE = "adminorgtitle";
    // 任职经历人员组
    private static final String EMP_GROUP_TITLE = "empgrouptitle";
    // 任职开始时间
    private static final String EFF_DATE_TITLE = "effdatetitle";
    private static final String LABELAP = "labelap";
    private static final String ICONMAN = "iconman";
    private static final String ICONWOMAN = "iconwoman";
    private static final String ICONOTHER = "iconother";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The show parameter must be present and hold a long-parseable id, otherwise parsing fails
        // before anything is shown.
        Long talentFileId = Long.parseLong(fsp.getCustomParam(TalentFileSimpleCardPlugin.TALENTFILE).toString());
        // The same field list is repeated in loadCustomControlMetas, so both hooks see the same
        // columns of the record.
        String selectProperties = "employee,person,position,job,stdposition,org,adminorg,affiliateadminorg,empgroup,empposrel,empposrel.depemp,empposrel.workplace,empposrel.postype,empposrel.posstatus,company,apositiontype,createtime,datastatus,brled";
        DynamicObject talentFileDy = talentFileApplicationService.queryFilter(selectProperties, talentFileId);
        // 获取人员id
        long personId = talentFileDy.getDynamicObject("person") == null ? 0 : talentFileDy.getDynamicObject("person").getLong("id");
        // 任职经历职位
        DynamicObject position = talentFileDy.getDynamicObject("position");
        // 任职经历岗位
        DynamicObject job = talentFileDy.getDynamicObject("job");
        // 任职经历标准职位
        DynamicObject standardPosition = talentFileDy.getDynamicObject("stdposition");
        // 任职经历组织
        DynamicObject org = talentFileDy.getDynamicObject("org");
        // 任职经历行政组织
        DynamicObject adminOrg = talentFileDy.getDynamicObject("adminorg");
        // 0 stands for "no administrative organisation" and is passed on unchanged to the manager
        // lookup.
        long adminOrgId = adminOrg == null ? 0 : adminOrg.getLong("id");
        // 任职经历公司
        DynamicObject company = talentFileDy.getDynamicObject("company");
        // 任职经历工作地
        DynamicObject workPlace = talentFileDy.getDynamicObject("empposrel.workplace");
        // 任职经历    bu
        DynamicObject affOrg = talentFileDy.getDynamicObject("affiliateadminorg");
        // 任职经历人员组
        DynamicObject empGroup = talentFileDy.getDynamicObject("empgroup");
        // 任职经历岗位体系
        String positionType = talentFileDy.getString("apositiontype");
        // 任职经历任职开始时间
        Date createTime = talentFileDy.getDate("createtime") == null ? new Date() : talentFileDy.getDate("createtime");
        // 任职经历最后离职日期
        Date brled = talentFileDy.getDate("brled");
        // 获取 部门任职id dep emp id
        long depEmpId = talentFileDy.getDynamicObject("empposrel.depemp") == null ? 0 : talentFileDy.getDynamicObject("empposrel.depemp").getLong("id");
        // 展示人员信息
        Map<String, Object> map = hrApplicationService.getPersonBaseInfo(personId);
        // Must run before the icon call reads gender_id from the same map; showPersonInfo returns
        // early on an empty map and leaves the name and number labels untouched.
        this.showPersonInfo(map);
        // 展示人员图标信息
        this.showIconInfo(map.get("gender_id"), company, adminOrg, workPlace);
        // 展示岗位icon
        this.showPosIconInfo(position, job, standardPosition, positionType);
        // Arguments go in as bu = org, adminOrg = affOrg, with createTime already defaulted to
        // now, so the effective-date label here always receives a date.
        this.showOrgInfo(org, affOrg, empGroup, createTime, brled);
        this.showLeaderAndOrgManagerInfo(depEmpId, adminOrgId);
        // Switching to VIEW after all labels are set keeps the card read-only.
        this.getView().setStatus(OperationStatus.VIEW);

    }

    /**
     * Only toggles the "emptyleader" and "emptyorgowner" placeholders; the avatars themselves are
     * built in loadCustomControlMetas from the same two queries. A depEmpId or adminOrgId of 0 is
     * passed straight to the service, and the placeholders stay visible when nothing comes back.
     */
    private void showLeaderAndOrgManagerInfo(long depEmpId, long adminOrgId) {
        Map<Long, List<Map<String, Object>>> directSuperiorList = hrpiService.getDirectSuperiorByDepempId(depEmpId);
        int leaderCount = 0;
        if (!HRObjectUtils.isEmpty(directSuperiorList)) {
            // Counts the keys of the returned map, not the entries inside each list; any non-empty
            // map is enough to hide the placeholder.
            leaderCount = directSuperiorList.size();
        }
        // 获取组织负责人
        List<Map<String, Object>> mainChargeInfoByOrg = hrpiService.getMainChargeInfoByOrg(adminOrgId);
        int mainChargerCount = 0;
        if (!HRObjectUtils.isEmpty(mainChargeInfoByOrg)) {
            mainChargerCount = mainChargeInfoByOrg.size();
        }
        // 将界面提示消息隐藏掉
        if (leaderCount != 0) {
            this.getView().setVisible(Boolean.FALSE, "emptyleader");
        }
        if (mainChargerCount != 0) {
            this.getView().setVisible(Boolean.FALSE, "emptyorgowner");
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The event source is the show parameter, so the talent file id has to be read here rather
        // than from the view, which is not bound to data yet.
        FormShowParameter source = (FormShowParameter) args.getSource();
        Long talentFileId = Long.parseLong(source.getCustomParam(TalentFileSimpleCardPlugin.TALENTFILE).toString());
        String selectProperties = "employee,person,position,job,stdposition,org,adminorg,affiliateadminorg,empgroup,empposrel,empposrel.depemp,empposrel.workplace,empposrel.postype,empposrel.posstatus,company,apositiontype,createtime,datastatus,brled";
        DynamicObject talentFileDy = talentFileApplicationService.queryFilter(selectProperties, talentFileId);
        DynamicObject adminOrg = talentFileDy.getDynamicObject("adminorg");
        long adminOrgId = adminOrg == null ? 0 : adminOrg.getLong("id");

        // 获取 部门任职id dep emp id
        long depEmpId = talentFileDy.getDynamicObject("empposrel.depemp") == null ? 0 : talentFileDy.getDynamicObject("empposrel.depemp").getLong("id");
        Map<Long, List<Map<String, Object>>> directSuperiorList = hrpiService.getDirectSuperiorByDepempId(depEmpId);
        if (!CollectionUtils.isEmpty(directSuperiorList)) {
            // Only the list stored under this record's own depEmpId is drawn; superiors keyed
            // under other ids are ignored.
            List<Map<String, Object>> directList = directSuperiorList.get(depEmpId);
            // 组建 上级领导信息
            drawFlex(args, directList, "leaderflex");

        }
        // 获取组织负责人
        List<Map<String, Object>> mainChargeInfoByOrg = hrpiService.getMainChargeInfoByOrg(adminOrgId);
        if (!CollectionUtils.isEmpty(mainChargeInfoByOrg)) {
            // 组建    组织负责人图标
            drawFlex(args, mainChargeInfoByOrg, "orgownerflex");
        }

    }

    /**
     * Builds a temporary myflex container, turns it into control metadata and keeps just its
     * "items". These are registered as a custom-control entry whose id is flexKey, so the
     * generated tiles are placed into the existing panel with that key.
     */
    private void drawFlex(LoadCustomControlMetasArgs args, List<Map<String, Object>> infoList, String flexKey) {
        FlexPanelAp leadersFlexPanelAp = createLeadersFlexPanelAp(infoList, flexKey);
        // Initial capacity 16 is only a sizing hint; the map holds two entries.
        Map<String, Object> mapHeadMap = new HashMap<>(16);
        mapHeadMap.put("id", flexKey);
        mapHeadMap.put("items", leadersFlexPanelAp.createControl().get("items"));
        args.getItems().add(mapHeadMap);
    }

    /**
     * Walks the list from last to first, so the tiles appear in reverse list order. Each person
     * consumes four consecutive index values. Example: the first person gets personflex1,
     * personflex12, personname3 and headsculpture4; the second gets 5 to 8. This keeps every
     * generated id and key distinct within one container. An empty list yields an empty container.
     */
    public static FlexPanelAp createLeadersFlexPanelAp(List<Map<String, Object>> personList, String flexKey) {
        // 创建 myflex 容器
        FlexPanelAp myFlexFlexPanelAp = getMyFlexFlexPanelAp();
        // Shared counter for all four child controls of every person; it is incremented after each
        // use.
        int index = 1;
        // 使用传统 for 循环从后往前遍历
        for (int i = personList.size() - 1; i >= 0; i--) {
            // 获取人员信息
            Map<String, Object> map = personList.get(i);
            // 创建 personflex 组件
            FlexPanelAp personFlexPanelAp = getPersonFlexPanelAp(index++);
            // 创建 personflex1 组建
            FlexPanelAp personFlex1PanelAp = getPersonFlex1PanelAp(index++);
            // 创建 label 组件 展示 姓名
            LabelAp personNameLabelAp = getPersonNameLabelAp(index++);
            // 创建 image 头像
            ImageAp headSculptureImageAp = getHeadSculptureImageAp(index++);

            // 设置姓名
            personNameLabelAp.setName(new LocaleString("leaderflex".equals(flexKey) ? (String) map.getOrDefault("superior.name", "") : (String) map.getOrDefault("name", "")));
            // 设置头像
            String pic = "leaderflex".equals(flexKey) ? (String) map.getOrDefault("superior.headsculpture", "") : (String) map.getOrDefault("headsculpture", "");
            // An empty or missing picture path keeps the default avatar image set by
            // getHeadSculptureImageAp.
            if (HRStringUtils.isNotEmpty(pic)) {
                headSculptureImageAp.setImageKey(HRImageUrlUtil.getImageFullUrl(pic));
            }

            // 装配 flex 头像组件
            personFlexPanelAp.getItems().add(headSculptureImageAp);
            // 姓名标签装载
            personFlex1PanelAp.getItems().add(personNameLabelAp);
            // 主版到容器
            personFlexPanelAp.getItems().add(personFlex1PanelAp);

            // 容器到 myflex 中,注意顺序
            myFlexFlexPanelAp.getItems().add(personFlexPanelAp);
        }
        // 返回myflex 容器
        return myFlexFlexPanelAp;

    }

    /**
     * Builds the 24 by 24 avatar image. The 12px radius is half the side, which renders it as a
     * circle.
     */
    public static ImageAp getHeadSculptureImageAp(int index) {
        ImageAp ap = new ImageAp();
        ap.setImageKey("/images/pc/emotion/default_person_82_82.png");
        // The index suffix keeps the id unique when several avatars sit in one container.
        ap.setId("micCxIk7ib" + index);
        ap.setRadius("12px");
        ap.setKey("headsculpture" + index);
        ap.setHeight(new LocaleString("24px"));
        ap.setParentId("P6iQxj89uf");
        ap.setWidth(new LocaleString("24px"));
        // 禁止拉伸伸缩
        ap.setGrow(0);
        // 允许压缩
        ap.setShrink(1);
        ap.setStyle(StyleBuilder.createStyleBuilder().withMargin("0px", "0px", "0px", "0px").build());
        return ap;
    }

    /**
     * Builds the name label; its 90px width plus the 4px left and right margins gives 98px, which
     * fits inside the 100px column built by getPersonFlex1PanelAp.
     */
    public static LabelAp getPersonNameLabelAp(int index) {
        LabelAp ap = new LabelAp();
        ap.setLabelStyle("1");
        ap.setId("dB4fWptkAU" + index);
        ap.setKey("personname" + index);
        ap.setIndex(1);
        ap.setParentId("P6iQxj89uf");
        // Placeholder text only; createLeadersFlexPanelAp always overwrites the name with the
        // person's name or an empty string.
        ap.setName(new LocaleString("Labelll"));
        ap.setFontSize(14);
        ap.setWidth(new LocaleString("90px"));
        ap.setStyle(StyleBuilder.createStyleBuilder().withMargin("3px", "4px", "0px", "4px").build());
        ap.setGrow(0);
        ap.setShrink(1);
        return ap;
    }

    /**
     * Builds the outer container with a fixed id and key "myflex". It lays tiles out in one
     * non-wrapping row, so overflowing tiles shrink instead of moving to a new line.
     */
    public static FlexPanelAp getMyFlexFlexPanelAp() {
        FlexPanelAp ap = new FlexPanelAp();
        ap.setId("kVcGY4BJCq");
        ap.setDirection("row");
        ap.setAlignContent("flex-start");
        ap.setAlignItems("flex-start");
        ap.setJustifyContent("flex-start");
        ap.setIndex(6);
        ap.setKey("myflex");
        ap.setWrap(false);
        ap.setGrow(0);
        return ap;
    }

    /**
     * Builds one person tile: a fixed 133 by 50 row holding the 24px avatar and the 100px name
     * column. The column has a 2px left margin, so 24 + 2 + 100 = 126px fits inside 133px.
     */
    public static FlexPanelAp getPersonFlexPanelAp(int index) {
        FlexPanelAp ap = new FlexPanelAp();
        ap.setId("P6iQxj89uf" + index);
        ap.setDirection("row");
        ap.setAlignItems("flex-start");
        ap.setJustifyContent("flex-start");
        ap.setIndex(index);
        ap.setName(new LocaleString("Flex11"));
        ap.setKey("personflex" + index);
        ap.setParentId("kVcGY4BJCq");
        ap.setWrap(false);
        // 设置为0，那么此 Flex 容器的增长系数为0，即它不会随着其父容器的可用空间的增加而增加其大小。
        ap.setGrow(0);
        // 设置为1，那么此 Flex 容器在其父容器的可用空间不足时会缩小其大小。
        ap.setShrink(1);
        ap.setWidth(new LocaleString("133px"));
        ap.setHeight(new LocaleString("50px"));
        ap.setStyle(StyleBuilder.createStyleBuilder().withMargin("0px", "5px", "0px", "5px").build());
        return ap;

    }

    /**
     * Builds the column inside a tile that stacks the name label; it is fixed at 100px and never
     * grows, only shrinks.
     */
    public static FlexPanelAp getPersonFlex1PanelAp(int index) {

        FlexPanelAp ap = new FlexPanelAp();
        ap.setId("P6iQDUj89uf" + index);
        ap.setDirection("column");
        ap.setAlignItems("flex-start");
        ap.setJustifyContent("flex-start");
        ap.setIndex(index);
        ap.setName(new LocaleString("Flex111"));
        ap.setKey("personflex1" + index);
        ap.setParentId("P6iQxj89uf");
        ap.setWrap(false);
        // 设置为0，那么此 Flex 容器的增长系数为0，即它不会随着其父容器的可用空间的增加而增加其大小。
        ap.setGrow(0);
        ap.setShrink(1);
        ap.setWidth(new LocaleString("100px"));
        ap.setStyle(StyleBuilder.createStyleBuilder().withMargin("0px", "0px", "0px", "2px").build());
        return ap;
    }

    /**
     * An empty map leaves the name, number and photo unchanged. Otherwise the "name" and "number"
     * entries must be non-null, because toString is called on them directly.
     */
    private void showPersonInfo(Map<String, Object> map) {
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        // 姓名
        Label nameLabel = this.getView().getControl("name");
        nameLabel.setText(map.get("name").toString());
        // 工号
        Label numberLabel = this.getView().getControl("number");
        numberLabel.setText(map.get("number").toString());
        // 卡片照片
        this.getView().getModel().setValue("personimg", map.get("headsculpture"));
    }


    /**
     * Each of company, department and workplace is either written into its label or has its label
     * hidden. Department hides the shared "labelap" as well, and workplace is hidden when its name
     * is blank as well as when it is null.
     */
    private void showIconInfo(Object sex, DynamicObject company, DynamicObject org, DynamicObject workPlace) {

        // 任职经历公司
        Label companyLabel = this.getView().getControl("company");
        // 任职经历部门
        Label orgLabel = this.getView().getControl("org");
        // 设置性别图标是否显示
        this.setSexIcon(sex);
        // 公司
        if (HRObjectUtils.isEmpty(company)) {
            this.getView().setVisible(false, "company");
        } else {
            companyLabel.setText(company.getString("name"));
        }
        // 部门   任职经历行政组织
        if (org == null) {
            this.getView().setVisible(false, "org", LABELAP);
        } else {
            orgLabel.setText(org.getString("name"));
        }
        // 工作地
        Label workPlaceLabel = this.getView().getControl("workplace");
        if (workPlace == null || StringUtils.isEmpty(workPlace.getString("name"))) {
            this.getView().setVisible(false, "workplace");
        } else {
            String workplace = workPlace.getString("name");
            workPlaceLabel.setText(workplace);
        }

    }

    /**
     * Exactly one of the three gender icons ends up visible. The value is compared with Long
     * constants, so only a Long 1010 selects the man icon and a Long 1020 the woman icon; an empty
     * value or any other value, including an Integer of the same number, shows the other icon.
     */
    private void setSexIcon(Object sex) {
        if (HRObjectUtils.isEmpty(sex)) {
            this.getView().setVisible(true, ICONOTHER);
            this.getView().setVisible(false, ICONMAN, ICONWOMAN);
        } else if (sex.equals(1010L)) {
            this.getView().setVisible(true, ICONMAN);
            this.getView().setVisible(false, ICONWOMAN, ICONOTHER);
        } else if (sex.equals(1020L)) {
            this.getView().setVisible(true, ICONWOMAN);
            this.getView().setVisible(false, ICONMAN, ICONOTHER);
        } else {
            this.getView().setVisible(true, ICONOTHER);
            this.getView().setVisible(false, ICONMAN, ICONWOMAN);
        }
    }


    /**
     * The position-type code picks which of the three objects supplies the label text. A known
     * type with a missing object leaves the text empty and hides only "labelap". An unknown or
     * null type hides both the position label and "labelap".
     */
    private void showPosIconInfo(DynamicObject position, DynamicObject job, DynamicObject stdPosition, String positionType) {
        // 岗位or 职位名称
        Label positionLabel = this.getView().getControl("position");
        if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
            positionLabel.setText(position == null ? "" : position.getString("name"));
            if (position == null) {
                this.getView().setVisible(false, LABELAP);
            }
        } else if (PositionTypeEnum.JOB.getNumber().equals(positionType)) {
            positionLabel.setText(job == null ? "" : job.getString("name"));

            if (job == null) {
                this.getView().setVisible(false, LABELAP);
            }
        } else if (PositionTypeEnum.STANDARD_POSITION.getNumber().equals(positionType)) {
            positionLabel.setText(stdPosition == null ? "" : stdPosition.getString("name"));
            if (stdPosition == null) {
                this.getView().setVisible(false, LABELAP);
            }
        } else {
            this.getView().setVisible(false, "position", LABELAP);

        }

    }

    /**
     * Each organisation field hides both its title and its value label when empty, otherwise it
     * shows the object's name.
     */
    private void showOrgInfo(DynamicObject bu, DynamicObject adminOrg, DynamicObject empGroup,
                             Date effDate, Date expDate) {

        Label buLabel = this.getView().getControl("bu");
        Label adminLabel = this.getView().getControl("adminorg");
        Label empGroupLabel = this.getView().getControl("empgroup");
        Label effDateLabel = this.getView().getControl("effdate");
        Label expDateLabel = this.getView().getControl("expdate");

        if (HRObjectUtils.isEmpty(bu)) {
            this.getView().setVisible(false, BU_TITLE);
            this.getView().setVisible(false, "bu");
        } else {
            buLabel.setText(bu.getString("name"));
        }
        if (HRObjectUtils.isEmpty(adminOrg)) {
            this.getView().setVisible(false, ADMIN_ORG_TITLE);
            this.getView().setVisible(false, ADMIN_ORG);
        } else {
            adminLabel.setText(adminOrg.getString("name"));
        }
        if (HRObjectUtils.isEmpty(empGroup)) {
            this.getView().setVisible(false, EMP_GROUP_TITLE);
            this.getView().setVisible(false, "empgroup");
        } else {
            empGroupLabel.setText(empGroup.getString("name"));
        }
        if (HRObjectUtils.isEmpty(effDate)) {
            this.getView().setVisible(false, EFF_DATE_TITLE);
            this.getView().setVisible(false, "effdate");
            // The effective date is also cleared, so a previously shown date does not remain
            // behind the hidden label.
            effDateLabel.setText(null);
        } else {
            effDateLabel.setText(HRDateTimeUtils.format(effDate, "yyyy-MM-dd"));
        }
        // The expiry label is never hidden; with no date it shows "-", otherwise the date
        // formatted as yyyy-MM-dd.
        if (HRObjectUtils.isEmpty(expDate)) {
            expDateLabel.setText("-");
        } else {
            String exptime = HRDateTimeUtils.format(expDate, "yyyy-MM-dd");
            expDateLabel.setText(exptime);
        }
    }

}
