/*
 * Fills the read-only header of a talent file detail page. beforeBindData reads the talent file id
 * from the show parameters and loads one record with its employee, person, organisation, position
 * and post-relation references. It hands each part to a show helper, and each helper sets label
 * texts and hides any control whose data is absent. Person details and service lengths come from
 * HRApplicationService, while the direct superior and department head come from HrpiService. The
 * post-relation employee id, admin org id and talent file id are put in the page cache so that
 * beforeShowTips can pass them to the hover tips form later.
 */
package kd.tdc.tlmg.formplugin.web.talentfile.detail;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AfterShowTipsEvent;
import kd.bos.form.control.events.BeforeShowTipsEvent;
import kd.bos.form.control.events.TipsListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.tdcs.bussiness.application.external.HrpiService;
import kd.tdc.tdcs.common.perchange.PositionTypeEnum;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;

/**
 * description:人才档案-详情-表头插件
 */
public class TalentFileHeadFormPlugin  extends HRCoreBaseBillList implements TipsListener {
    /**
     * Used only by afterShowTips to log that a tip was shown.
     */
    private static final Log logger = LogFactory.getLog(TalentFileHeadFormPlugin.class);

    /**
     * 司龄
     */
    private static final String ENT_SERVICE_LEN = "entservicelen";
    /**
     * 工龄
     */
    private static final String SERVICE_LEN = "servicelen";
    private static final String BU_TITLE = "butitle";
    private static final String ADMIN_ORG_TITLE = "adminorgtitle";
    private static final String EMP_GROUP_TITLE = "empgrouptitle";
    private static final String EFF_DATE_TITLE = "effdatetitle";
    private static final String SEX_ICON = "sexicon";
    private static final String COMPANY_ICON = "companyicon";
    private static final String ORG_ICON = "orgicon";
    private static final String POSITION_ICON = "positionicon";
    private static final String JOB_ICON = "jobicon";
    private static final String STD_POSITION_ICON = "stdpositionicon";
    private static final String HEADSCULPTURE = "headsculpture";
    private static final String DEP_EMP = "depemp";
    private static final String ADMIN_ORG = "adminorg";
    /**
     * 在职状态
     */
    private static final String STATUS_EFFECT = "effect";
    /**
     * 离职状态
     */
    private static final String STATUS_EXPIRE = "expire";
    private static final String TALENTFILE = "talentfile";
    private static final String VECTORAP = "vectorap";
    private static final String ICONMAN = "iconman";
    private static final String ICONWOMAN = "iconwoman";
    private static final String ICONOTHER = "iconother";
    /**
     * The service handles are static, so they are looked up once when the class loads and are
     * shared by every plugin instance.
     */
    private static final TalentFileApplicationService talentFileApplicationService =
            ServiceFactory.getService(TalentFileApplicationService.class);
    private static final HRApplicationService hrApplicationService =
            ServiceFactory.getService(HRApplicationService.class);
    private static final HrpiService hrpiService = kd.tdc.tdcs.bussiness.ServiceFactory.getService(HrpiService.class);
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The talent file custom parameter must be present and numeric, or this throws before
        // anything is shown.
        Long talentFileId = Long.parseLong(formShowParameter.getCustomParam(TALENTFILE).toString());
        String selectProperties = "employee,person,position,job,stdposition,org,adminorg,affiliateadminorg"
                + ",empgroup,empposrel,empposrel.depemp,empposrel.workplace,empposrel.postype"
                + ",empposrel.posstatus,company,apositiontype,createtime,datastatus,brled";
        // The properties listed are the ones read below, including the dotted paths through
        // empposrel, so a field added to the header must also be added to this list.
        DynamicObject talentFileDy = talentFileApplicationService.queryFilter(selectProperties, talentFileId);
        // A missing employee, person, admin org or post-relation employee becomes id 0, and that 0
        // is still passed to the lookups below.
        long employeeId = talentFileDy.getDynamicObject("employee") == null ? 0 : talentFileDy.getDynamicObject("employee").getLong("id");
        long personId = talentFileDy.getDynamicObject("person") == null ? 0 :talentFileDy.getDynamicObject("person").getLong("id");
        DynamicObject position = talentFileDy.getDynamicObject("position");
        DynamicObject job = talentFileDy.getDynamicObject("job");
        DynamicObject standardPosition = talentFileDy.getDynamicObject("stdposition");
        DynamicObject org = talentFileDy.getDynamicObject("org");
        DynamicObject adminOrg = talentFileDy.getDynamicObject("adminorg");
        long adminOrgId = adminOrg == null ? 0 : adminOrg.getLong("id");
        DynamicObject company = talentFileDy.getDynamicObject("company");
        DynamicObject affOrg = talentFileDy.getDynamicObject("affiliateadminorg");
        DynamicObject empGroup = talentFileDy.getDynamicObject("empgroup");
        String positionType = talentFileDy.getString("apositiontype");
        // A missing creation time falls back to the current time, so the start date passed to
        // showOrgInfo is never null.
        Date createTime = talentFileDy.getDate("createtime") == null ? new Date():talentFileDy.getDate("createtime");
        Date brled = talentFileDy.getDate("brled");
        DynamicObject workPlace = talentFileDy.getDynamicObject("empposrel.workplace");
        long depEmpId = talentFileDy.getDynamicObject("empposrel.depemp") == null ? 0 :talentFileDy.getDynamicObject("empposrel.depemp").getLong("id");
        // The page cache holds only strings, so the ids are stored as text; beforeShowTips parses
        // the post-relation employee id back to a long.
        getPageCache().put(DEP_EMP, depEmpId+ "");
        getPageCache().put(ADMIN_ORG, adminOrgId+ "");
        getPageCache().put(TALENTFILE, formShowParameter.getCustomParam(TALENTFILE).toString());
        String talentFileStatus = talentFileDy.getString("datastatus");
        //获取人员基本信息
        Map<String, Object> map = hrApplicationService.getPersonBaseInfo(personId);
        //显示人员基本信息
        this.showPersonInfo(map);
        //人员图标信息
        this.showIconInfo(map.get("gender_id"), company, adminOrg, workPlace);
        //岗位、标准岗位类型图标
        this.showPosIconInfo(position, job, standardPosition, positionType);
        // The talent file's org is shown in the BU slot and its affiliate admin org in the admin
        // org slot. The creation time is shown as the start date and brled as the end date.
        this.showOrgInfo(org, affOrg, empGroup, createTime, brled);
        //表头领导及部门负责人
        this.showLeaderAndOrgManagerInfo(depEmpId, adminOrgId);
       //用工形式
        this.showPosInfo(talentFileDy);
        //显示司龄 和 工龄
        this.showLaborAgeInfo(employeeId, personId);
        this.showTalentFileStatus(talentFileStatus);
        //设置表单为查看态，不可编辑
        getView().setStatus(OperationStatus.VIEW);
        getModel().setDataChanged(false);
        // Hides the parent form's default header. sendFormAction is needed because that change is
        // made on a different view from this one.
        getView().getParentView().setVisible(false, "headdefault");
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 表头：显示岗位名称根据岗位类型
     * @param position
     * @param job
     * @param stdPosition
     * @param positionType
     */
    private void showPosIconInfo(DynamicObject position, DynamicObject job, DynamicObject stdPosition, String positionType) {
        // The label shows the name that matches positionType, and only the matching icon stays
        // visible. For example, if the type equals PositionTypeEnum.JOB's number, the job name is
        // shown with jobicon, and the standard-position and position icons are hidden. An unknown
        // or null type hides the label and all three icons.
        Label positionLabel = getView().getControl("position");
        if(PositionTypeEnum.POSITION.getNumber().equals(positionType)){
            positionLabel.setText(position == null ? "" : position.getString("name"));
            getView().setVisible(true, "positionicon");
            getView().setVisible(false, "stdpositionicon", "jobicon");
        }else if(PositionTypeEnum.JOB.getNumber().equals(positionType)){
            positionLabel.setText(job == null ? "" : job.getString("name"));
            getView().setVisible(true, "jobicon");
            getView().setVisible(false, "stdpositionicon", "positionicon");
        }else if(PositionTypeEnum.STANDARD_POSITION.getNumber().equals(positionType)){
            positionLabel.setText(stdPosition == null ? "" : stdPosition.getString("name"));
            getView().setVisible(true, "stdpositionicon");
            getView().setVisible(false, "jobicon", "positionicon");
        }else{
            getView().setVisible(false, "positionicon");
            getView().setVisible(false, "position", "stdpositionicon", "jobicon");
        }
    }
    //判断显示 在职还是离职
    private void showTalentFileStatus(String talentFileStatus) {
        // "1" shows the in-service mark and "2" shows the departed mark. Any other value leaves
        // both marks as the form defines them.
        if("1".equals(talentFileStatus)) {
            this.getView().setVisible(Boolean.TRUE,STATUS_EFFECT);
            this.getView().setVisible(Boolean.FALSE,STATUS_EXPIRE);
        }
        if("2".equals(talentFileStatus)){
            this.getView().setVisible(Boolean.TRUE,STATUS_EXPIRE);
            this.getView().setVisible(Boolean.FALSE,STATUS_EFFECT);
        }
    }
    //司龄 和 工龄
    private void showLaborAgeInfo(long employeeId,long personId) {
        //司龄
        List<Map<String, Object>> empEntRelList =hrApplicationService.listEmpEntRel(Collections.singleton(employeeId));
        // Only the first employment relation returned is used. An empty or null list hides the
        // company service-length label.
        Label entServiceLenLabel = this.getView().getControl(ENT_SERVICE_LEN);
        if(empEntRelList!=null && !empEntRelList.isEmpty()){
            Map<String, Object> empEntRel = empEntRelList.get(0);
            // setScale(1, 1) uses rounding mode 1, which is ROUND_DOWN, so the value is cut to one
            // decimal place: 3.78 becomes 3.7. A value such as 0.05 becomes 0.0 and the label is
            // hidden.
            double serviceLength = ((BigDecimal)empEntRel.get("servicelength")).setScale(1,1).doubleValue();
            if(Double.valueOf(0).equals(serviceLength)){
                this.getView().setVisible(Boolean.FALSE, ENT_SERVICE_LEN);
            }else{
                // The localized template fills {0} with the truncated years, so 3.7 yields the
                // text for "service length 3.7 years".
                String entServiceLenText= ResManager.loadKDString("司龄{0}年", "TalentFileHeadFormPlugin_0", "tdc-tlmg-formplugin", serviceLength);
                entServiceLenLabel.setText(entServiceLenText);
            }
        }else{
            this.getView().setVisible(false, ENT_SERVICE_LEN);
        }
        //工龄
        Map<String, Object> personBaseInfo = hrApplicationService.getPersonBaseInfo(personId);
        Label serviceLenLabel = this.getView().getControl(SERVICE_LEN);
        // A missing servicelen hides the label and returns. Otherwise the value must be a
        // BigDecimal for the cast below to succeed.
        if(personBaseInfo.get("servicelen")==null){
            this.getView().setVisible(false, SERVICE_LEN);
            return;
        }
        BigDecimal bigDecimal = (BigDecimal)personBaseInfo.get("servicelen");
        // Truncated the same way as company service length: 12.99 shows as 12.9, and anything
        // under 0.1 hides the label.
        Double age = bigDecimal.setScale(1,1).doubleValue();
        if(Double.valueOf(0).equals(age)){
            this.getView().setVisible(Boolean.FALSE,SERVICE_LEN);
        }else{
            String ageStr= ResManager.loadKDString("工龄{0}年", "TalentFileHeadFormPlugin_1", "tdc-tlmg-formplugin", age);
            serviceLenLabel.setText(ageStr);
        }
    }
    private void showPersonInfo(Map<String, Object> map) {
        // An empty map leaves the labels untouched. Otherwise name and number must be non-null,
        // because toString is called on each; a missing headsculpture shows no picture.
        if(CollectionUtils.isEmpty(map)){
            return;
        }
        Label nameLabel = this.getView().getControl("name");
        nameLabel.setText(map.get("name").toString());
        Label numberLabel = this.getView().getControl("number");
        numberLabel.setText(map.get("number").toString());
        Image image = getControl("personimg");
        image.setUrl(HRImageUrlUtil.getImageFullUrl(map.get(HEADSCULPTURE)==null?"":map.get(HEADSCULPTURE).toString()));
    }
    /**
     * Receives the talent file's admin org as org. Company and org each hide both their icon and
     * their label when empty. The workplace is hidden when it is null or its name is blank.
     */
    private void showIconInfo(Object sex,DynamicObject company , DynamicObject org , DynamicObject workPlace) {
        Label companyLabel = this.getView().getControl("company");
        Label orgLabel = this.getView().getControl("org");
        //sex:1010,男	1020，女性
        //性别展示
        setSexIcon(sex);
        //任职公司展示
        if (HRObjectUtils.isEmpty(company)) {
            this.getView().setVisible(false,COMPANY_ICON);
            this.getView().setVisible(false,"company");
        } else {
            companyLabel.setText(company.getString("name"));
        }
        //行政组织
        if (org == null) {
            this.getView().setVisible(false,ORG_ICON);
            this.getView().setVisible(false,"org");
        } else {
            orgLabel.setText(org.getString("name"));
        }
        Label workPlaceLabel = this.getView().getControl("workplace");
        if (workPlace != null && !StringUtils.isEmpty(workPlace.getString("name"))) {
            String workplace = workPlace.getString("name");
            workPlaceLabel.setText(workplace);
        } else {
            this.getView().setVisible(false,"workplaceicon");
            this.getView().setVisible(false,"workplace");
        }
    }
    /**
     * gender_id is compared with Long values through equals, so a code held as another numeric
     * type, such as an Integer 1010, falls through to the neutral icon. Exactly one of the three
     * icons is left visible.
     */
    private void setSexIcon(Object sex) {
        if(HRObjectUtils.isEmpty(sex)){
            this.getView().setVisible(true, ICONOTHER);
            this.getView().setVisible(false,ICONMAN,ICONWOMAN);
        }else if(sex.equals(1010L)){
            this.getView().setVisible(true, ICONMAN);
            this.getView().setVisible(false,ICONWOMAN,ICONOTHER);
        }else if(sex.equals(1020L)){
            this.getView().setVisible(true, ICONWOMAN);
            this.getView().setVisible(false,ICONMAN,ICONOTHER);
        }else{
            this.getView().setVisible(true, ICONOTHER);
            this.getView().setVisible(false,ICONMAN,ICONWOMAN);
        }
    }
    /**
     * Each of BU, admin org and employee group hides its title and label when empty; otherwise the
     * label shows the reference's name. Dates are formatted as year-month-day.
     */
    private void showOrgInfo(DynamicObject bu ,DynamicObject adminOrg , DynamicObject empGroup , Date effDate, Date expDate) {
        Label buLabel = this.getView().getControl("bu");
        Label adminLabel = this.getView().getControl(ADMIN_ORG);
        Label empGroupLabel = this.getView().getControl("empgroup");
        Label effDateLabel = this.getView().getControl("effdate");
        Label expDateLabel = this.getView().getControl("expdate");
        //BU展示
        if (HRObjectUtils.isEmpty(bu)) {
            this.getView().setVisible(false,BU_TITLE);
            this.getView().setVisible(false,"bu");
        } else {
            buLabel.setText(bu.getString("name"));
        }
        //行政组织展示
        if (HRObjectUtils.isEmpty(adminOrg)) {
            this.getView().setVisible(false,ADMIN_ORG_TITLE);
            this.getView().setVisible(false, ADMIN_ORG);
        } else {
            adminLabel.setText(adminOrg.getString("name"));
        }
        //员工内部组展示
        if (HRObjectUtils.isEmpty(empGroup)) {
            this.getView().setVisible(false,EMP_GROUP_TITLE);
            this.getView().setVisible(false,"empgroup");
        } else {
            empGroupLabel.setText(empGroup.getString("name"));
        }
        //显示起始日期
        if (HRObjectUtils.isEmpty(effDate)) {
            this.getView().setVisible(false, EFF_DATE_TITLE);
            this.getView().setVisible(false, "effdate");
            // The text is cleared as well as hidden, so no stale start date remains in the label.
            effDateLabel.setText(null);
        } else {
            effDateLabel.setText(HRDateTimeUtils.format(effDate, "yyyy-MM-dd"));
        }
        //显示截止日期
        if (HRObjectUtils.isEmpty(expDate)) {
            // Unlike the other fields, a missing end date is not hidden; it shows a dash, which
            // stands for an open-ended record.
            expDateLabel.setText("-");
        } else {
            expDateLabel.setText(HRDateTimeUtils.format(expDate, "yyyy-MM-dd"));
        }
    }
    /**
     * First gathers both counts. If both are zero, the whole leader and department-head container
     * is hidden; otherwise each side is hidden or filled on its own.
     */
    private void showLeaderAndOrgManagerInfo(long depEmpId , long adminOrgId) {


        //直接上级列表获取并显示头像信息、姓名、工号等;(当前code默认取一个上级，不考虑多人情况)
        Map<Long, List<Map<String, Object>>> directSuperiorList = hrpiService.getDirectSuperiorByDepempId(depEmpId);
        int leaderCount = 0;
        //直接上级列表为空返回0
        if(!HRObjectUtils.isEmpty(directSuperiorList)){
            leaderCount = directSuperiorList.size();
        }
        //部门负责人信息
        List<Map<String, Object>> mainChargeInfoByOrg = hrpiService.getMainChargeInfoByOrg(adminOrgId);
        int mainChargerCount = 0;
        if(!HRObjectUtils.isEmpty(mainChargeInfoByOrg)){
            mainChargerCount = mainChargeInfoByOrg.size();
        }
        if(leaderCount == 0 && mainChargerCount== 0){
            this.getView().setVisible(false,"leaderandorgflex");
            return;
        }
        if(leaderCount == 0){
            this.getView().setVisible(false,"leaderflex");
        }else{
            // Only the first superior listed under this depEmpId is shown, read through flattened
            // keys such as superior.name.
            String superiorName = (String)directSuperiorList.get(depEmpId).get(0).get("superior.name");
            String superiorNumber = (String)directSuperiorList.get(depEmpId).get(0).get("superior.number");
            String supHeadSculpture = (String)directSuperiorList.get(depEmpId).get(0).get("superior.headsculpture");
            // The superior block is hidden when name, number and picture are all empty, but the
            // labels and picture are still set below.
            if(HRStringUtils.isEmpty(superiorName) && HRStringUtils.isEmpty(superiorNumber) && HRStringUtils.isEmpty(supHeadSculpture)){
                this.getView().setVisible(false,"leaderflex");
            }
            Label leaderNameLabel = this.getView().getControl("leadername");
            Label leaderNumberLabel = this.getView().getControl("leadernumber");
            leaderNameLabel.setText(superiorName);
            leaderNumberLabel.setText(superiorNumber);
            //上级的头像信息展示
            this.getView().getModel().setValue("leaderimg", HRImageUrlUtil.getImageFullUrl(supHeadSculpture));
        }

        if(mainChargerCount == 0) {
            this.getView().setVisible(false,"orgflex");
        }else {
            // Only the first department head returned is shown.
            Map<String,Object> map = mainChargeInfoByOrg.get(0);
            //获取人员信息并显示负责人图片，姓名、工号
            showMainCharge(map);
        }

        // The "more" entry is hidden unless either count exceeds one. For example, one leader key
        // and two department heads keep it visible.
        if(mainChargerCount <= 1 && leaderCount <= 1){
            this.getView().setVisible(false,"moreflex");
        }
    }


    private void showMainCharge(Map<String, Object> map) {
        // Null values become empty strings, so the labels never receive null.
        String headSculpture = map.get(HEADSCULPTURE)==null?"":map.get(HEADSCULPTURE).toString();
        String name = map.get("name")==null?"":map.get("name").toString();
        String number = map.get("number")==null?"":map.get("number").toString();
        // orgflex is hidden only when both the picture and the name are empty; a number alone does
        // not keep it visible. The labels are filled either way.
        if(HRStringUtils.isEmpty(headSculpture) && HRStringUtils.isEmpty(name)){
            this.getView().setVisible(false,"orgflex");
        }
        Label nameLabel = this.getView().getControl("orgownername");
        Label numberLabel = this.getView().getControl("orgownernumber");
        nameLabel.setText(name);
        numberLabel.setText(number);
        //负责人的头像信息展示
        this.getView().getModel().setValue("orgownerheadimg", HRImageUrlUtil.getImageFullUrl(headSculpture));
    }

    /**
     * Makes this plugin the tips listener for the person's name label and picture, so hovering
     * either one calls beforeShowTips.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label vectorIcon = getControl("name");
        vectorIcon.addTipsListener(this);
        Image picture = getControl("personimg");
        picture.addTipsListener(this);
    }

    /**
     * 显示用工关系：用工类型和是否正式
     * @param talentFileDy
     */
    private void showPosInfo(DynamicObject talentFileDy) {
        //用工类型和是否正式,正式	实习
        DynamicObject posType = talentFileDy.getDynamicObject("empposrel.postype");
        // Both values are read through the empposrel path loaded in beforeBindData. Each label is
        // hidden when its reference is null.
        DynamicObject posStatus = talentFileDy.getDynamicObject("empposrel.posstatus");
        //用工类型
        Label laborTypeLabel = this.getView().getControl("postype");
        if(posType==null){
            this.getView().setVisible(false,"postype");
        }else{
            laborTypeLabel.setText(posType.getString("name"));
        }
        Label formalLabel = this.getView().getControl("posstatus");
        //是否正式
        if(posStatus==null){
            this.getView().setVisible(false,"posstatus");
        }else{
            formalLabel.setText(posStatus.getString("name"));
        }
    }

    /**
     * Builds a new show parameter from the page cache, so it depends on beforeBindData having
     * stored all three keys. Long.parseLong throws if the post-relation employee entry is missing.
     */
    public void beforeShowTips(BeforeShowTipsEvent beforeShowTipsEvent) {
        FormShowParameter formShowParameter = new FormShowParameter();
        long depEmpId = Long.parseLong(getPageCache().get(DEP_EMP));
        String orgIdStr = getPageCache().get(ADMIN_ORG);
        String talentFileId = getPageCache().get(TALENTFILE);
        // The post-relation employee id is passed as a long, while the admin org and talent file
        // ids stay as the cached strings.
        formShowParameter.setCustomParam(DEP_EMP,depEmpId);
        formShowParameter.setCustomParam(ADMIN_ORG,orgIdStr);
        formShowParameter.setCustomParam(TALENTFILE,talentFileId);
        beforeShowTipsEvent.setFormshowParameter(formShowParameter);
    }

    /**
     * Only logs the event; no state changes after a tip is shown.
     */
    public void afterShowTips(AfterShowTipsEvent afterShowTipsEvent) {
        logger.info("TalentFileHeadFormPlugin afterShowTips");
    }
}
