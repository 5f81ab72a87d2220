/*
 * Hooks into the HR employee import flow. It names the form the import start page opens, passes
 * the batch ID and operation type from the import's extended JSON parameters to a save operation,
 * and, once the import finishes, records a per-batch flag in the "tlmg" application cache. Each
 * hook parses the extended parameters afresh through getParams. The cache entry is written only
 * when it is absent, so repeated completions of one batch keep the first value.
 */
package kd.tdc.tlmg.formplugin.web.roster.impt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;

import kd.bos.dataentity.OperateOption;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * 人才库员工导入插件
 */
public class EmployeeImportPlugin extends HRDynamicFormBasePlugin implements HRImportPlugin {
    private static final Log LOG = LogFactory.getLog(EmployeeImportPlugin.class);

    /**
     * One cache instance is shared by all plugin instances; keys are built per batch from
     * CACHE_PERSONIMPT_FIRSTFLAG_KEY, so batches with different IDs use separate entries.
     */
    private static final HRAppCacheImpl IHR_APPCACHE = (HRAppCacheImpl) HRAppCache.get("tlmg");
    public static final String CACHE_PERSONIMPT_FIRSTFLAG_KEY = "cache_tlmg_personimpt_firstflag_key_{0}";
    public static final String BATCH_ID = "batchId";


    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        HRImportPlugin.super.afterLoadStartPage(args);
        args.setFormId("tlmg_importemployee");
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);

        // Each call builds a fresh option carrying batchId and opType as operation variables; both
        // maps are keyed by the same entity, so the save operation receives them together.
        OperateOption option = OperateOption.create();
        String batchId = getParams(args.getExtParams(), BATCH_ID);
        option.setVariableValue(BATCH_ID, batchId);
        option.setVariableValue("opType", getParams(args.getExtParams(), "opType"));

        args.setOperateOptions(ImmutableMap.of("tlmg_importemployee", option));
        args.setSubmitOPs(ImmutableMap.of("tlmg_importemployee", "save"));

    }

    /**
     * 导入完成后，在缓存中为该批次写入首次导入标识
     */
    @Override
    public void afterImportComplete(AfterImportCompleteArgs args) {
        HRImportPlugin.super.afterImportComplete(args);
        String batchId = getParams(args.getExtParams(), BATCH_ID);

        // The {0} placeholder is filled with the batch ID; a missing batchId (null from getParams)
        // is formatted as the text "null", so all such batches share one key.
        String key = MessageFormat.format(CACHE_PERSONIMPT_FIRSTFLAG_KEY, batchId);

        String keyValue = IHR_APPCACHE.get(key, String.class);
        LOG.info("========firstFlag==afterImportComplete old======:{},batchId:{}", keyValue, batchId);

        // Put-if-absent: an existing value, whatever it holds, is left unchanged.
        if (HRStringUtils.isEmpty(keyValue)) {
            IHR_APPCACHE.put(key, "1");
        }
        LOG.info("========firstFlag==afterImportComplete new======:{},batchId:{}", IHR_APPCACHE.get(key, String.class), batchId);
    }

    /**
     * Returns "" when the parameter string is empty, otherwise the named value from the parsed
     * JSON object, which is null when the key is missing.
     */
    private String getParams(String extParam,String param){
        if ( HRStringUtils.isEmpty(extParam) ) {
            return "";
        }
        JSONObject jsonObject = JSONObject.parseObject(extParam);
        return jsonObject.getString(param);
    }
}
