// Stands in for the host platform: the HR import engine, which imports rows given to it through the start page's plug-ins.
package kd.hr.impt.core;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class ImportEngine {

    /**
     * Imports the rows from an open start page: raises afterLoadStartPage and beforeCallOperation
     * (with the page's extparam) on its import plug-ins, then opens the form they named for each
     * row, sets the row's values and the operate options' variables that name its fields, runs the
     * submit operation with those options, and raises afterImportComplete.
     */
    public static void importRows(FormView startPage, List<Map<String, Object>> rows) {
        List<HRImportPlugin> plugins = startPage.getPlugins().stream().filter(HRImportPlugin.class::isInstance)
                .map(HRImportPlugin.class::cast).collect(Collectors.toList());
        AfterLoadStartPageEventArgs loaded = new AfterLoadStartPageEventArgs();
        plugins.forEach(plugin -> plugin.afterLoadStartPage(loaded));
        String extParams = (String) startPage.getModel().getValue("extparam");
        BeforeCallOperationEventArgs beforeCall = new BeforeCallOperationEventArgs(extParams);
        plugins.forEach(plugin -> plugin.beforeCallOperation(beforeCall));
        String formId = loaded.getFormId();
        OperateOption option = beforeCall.getOperateOptions().get(formId);
        for (Map<String, Object> row : rows) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(formId);
            FormView form = FormView.open(parameter, startPage);
            row.forEach(form.getModel()::setValue);
            if (option != null) {
                option.getVariables().forEach((name, value) -> {
                    if (form.getModel().getProperty(name.toLowerCase()) != null) {
                        form.getModel().setValue(name.toLowerCase(), value);
                    }
                });
            }
            form.invokeOperation(beforeCall.getSubmitOPs().get(formId), option);
            form.close();
        }
        AfterImportCompleteArgs complete = new AfterImportCompleteArgs(extParams);
        plugins.forEach(plugin -> plugin.afterImportComplete(complete));
    }
}
