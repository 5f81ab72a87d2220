/*
 * Drives the import start form for talent-pool employees. When its data is created, it stores a
 * JSON string in the extparam field holding this page's ID as the batch ID and the parent form's
 * custom "type" parameter as opType, under the keys EmployeeImportPlugin reads. When it closes, it
 * uses the same page ID to find the rows imported in this batch, maps their numbers to
 * current-version HR employees, and writes those employee IDs into the parent form's addemployeef7
 * field. Both steps do nothing when the form has no parent view.
 */
package kd.tdc.tlmg.formplugin.web.roster.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService;

/**
 * 人才库员工 导入启动表单
 * 作用： 1、记录导入批次ID和调起方式到导入扩展参数中
 *       2、关闭时将本批次导入的员工加载到调起方的人才库员工F7控件中
 */
public class EmployeeImportStartPlugin extends HRDynamicFormBasePlugin {
    private static final Log LOG = LogFactory.getLog(EmployeeImportStartPlugin.class);
    private static final HRApplicationService hrApplicationService = ServiceFactory.getService(HRApplicationService.class);
    private static final TalentManageApplicationService talentManageApplicationService = ServiceFactory.getService(TalentManageApplicationService.class);

    private static final String ADD_EMPLOYEEF7 = "addemployeef7";

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // 获取调起方的表单信息
        IFormView parentView = getView().getParentView();
        // Without a parent view no extended parameters are set, and beforeClosed also skips its
        // lookup.
        if ( Objects.nonNull(parentView) ) {

            FormShowParameter showParameter = parentView.getFormShowParameter();

            JSONObject jsonObject = new JSONObject();

            // 当前表单的页面ID，作为导入批次ID
            jsonObject.put(EmployeeImportPlugin.BATCH_ID, getView().getPageId());
            // 标记调起的方式
            jsonObject.put("opType", showParameter.getCustomParam("type"));
            // 设置导入扩展参数
            getModel().setValue("extparam", JSONObject.toJSONString(jsonObject));
            LOG.info("EmployeeImportStartPlugin.extparam:{}", JSONObject.toJSONString(jsonObject));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // 获取调起方的表单信息
        IFormView parentView = getView().getParentView();
        if ( Objects.nonNull(parentView) ) {
            // Reuses the page ID that afterCreateNewData stored as batchId, so the filter below
            // matches rows tagged with this form's batch.
            String batchId = getView().getPageId();

            //查询临时表
            DynamicObject[] dys = talentManageApplicationService.queryImportEmployee("number", new QFilter("batchid", "=", batchId));

            // No imported rows for this batch leaves the parent field untouched.
            if ( HRArrayUtils.isEmpty(dys) ) {
                return;
            }
            // Example: staging rows numbered E1 and E2 give empIds [E1, E2]; if only E1 has a
            // current-version employee, emps holds one row and the parent field receives one ID.
            List<String> empIds = Arrays.stream(dys).map(o -> o.getString("number")).collect(Collectors.toList());

            //获取HR侧员工
            QFilter qFilterId = new QFilter("empnumber", "in", empIds);

            // Limits the match to current-version employee records, so historical versions are
            // left out.
            QFilter isCurrentVersionStatus = new QFilter("iscurrentversion", "=","1");

            DynamicObjectCollection emps = hrApplicationService.employeeQueryByFilter("id", qFilterId,isCurrentVersionStatus);
            // Numbers with no current HR employee produce no IDs; if none match, the parent field
            // is left as it was.
            if ( CollectionUtils.isEmpty(emps) ) {
                return;
            }
            Object[] ids = emps.stream().map(o -> o.getLong("id")).toArray();

            // Sets the parent's field to the collected IDs, bracketed by beginInit and endInit on
            // the parent's model.
            IDataModel model = parentView.getModel();
            model.beginInit();
            model.setValue(ADD_EMPLOYEEF7, ids);
            model.endInit();
        }
    }
}
