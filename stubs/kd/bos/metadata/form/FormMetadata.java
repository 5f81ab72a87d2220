// Stands in for the host platform: the metadata of a form, read from the JSON file forms/<form id>.json on the class path.
package kd.bos.metadata.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * The file holds: "type" (form, bill or list), "entity" (the data entity, the form id by default),
 * "plugins" (class names), "fields" (name: type, or {type, entity, items, default}), "entries"
 * (entry: its fields), "controls" (key: control class, or {type, current tab, operation}),
 * "hidden" (controls hidden at first), "operations" (key: {permItem, entity, form}) and, for a list,
 * "list" ({entity, plugins, columns, filterColumns}).
 */
public class FormMetadata {

    private static final Map<String, FormMetadata> CACHE = new ConcurrentHashMap<>();
    private static final FormMetadata NONE = new FormMetadata(null, new JSONObject());

    private final String formId;
    private final JSONObject json;

    private FormMetadata(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
    }

    /**
     * The form's metadata, or null when the form has none here (a form of another application).
     */
    public static FormMetadata load(String formId) {
        FormMetadata metadata = CACHE.computeIfAbsent(String.valueOf(formId), id -> {
            try (InputStream in = FormMetadata.class.getResourceAsStream("/forms/" + id + ".json")) {
                return in == null ? NONE : new FormMetadata(id, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return metadata == NONE ? null : metadata;
    }

    public String getFormId() {
        return formId;
    }

    public boolean isBill() {
        return "bill".equals(json.getString("type"));
    }

    public String getEntityName() {
        return json.containsKey("entity") ? json.getString("entity") : formId;
    }

    public List<String> getPlugins() {
        return strings(json.getJSONArray("plugins"));
    }

    public JSONObject getList() {
        return json.containsKey("list") ? json.getJSONObject("list") : new JSONObject();
    }

    public List<String> getListPlugins() {
        return strings(getList().getJSONArray("plugins"));
    }

    public String getListEntityName() {
        return getList().containsKey("entity") ? getList().getString("entity") : getEntityName();
    }

    public List<String> getListColumns() {
        return strings(getList().getJSONArray("columns"));
    }

    public List<String> getFilterColumns() {
        return strings(getList().getJSONArray("filterColumns"));
    }

    public boolean isHidden(String key) {
        return strings(json.getJSONArray("hidden")).contains(key);
    }

    /**
     * A control's spec: its class name under "type", with its other settings.
     */
    public JSONObject getControl(String key) {
        Object spec = json.containsKey("controls") ? json.getJSONObject("controls").get(key) : null;
        if (spec instanceof String) {
            JSONObject control = new JSONObject();
            control.put("type", spec);
            return control;
        }
        return spec == null ? new JSONObject() : (JSONObject) spec;
    }

    public JSONObject getOperation(String operateKey) {
        JSONObject operations = json.getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(operateKey);
    }

    /**
     * The data entity of the form: its fields, and its entries with their fields.
     */
    public EntityType createEntityType() {
        EntityType type = new EntityType(getEntityName());
        addFields(type, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            entries.keySet().forEach(entry -> addFields(type.getOrAddEntry(entry), entries.getJSONObject(entry)));
        }
        return type;
    }

    private static void addFields(EntityType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        fields.forEach((name, spec) -> {
            JSONObject field = spec instanceof String ? new JSONObject(Map.of("type", spec)) : (JSONObject) spec;
            String fieldType = field.getString("type");
            FieldProp property;
            if ("basedata".equals(fieldType)) {
                property = new BasedataProp(name, field.getString("entity"));
            } else if ("mulbasedata".equals(fieldType)) {
                property = new MulBasedataProp(name, field.getString("entity"));
                type.getOrAddEntry(name);
            } else if ("combo".equals(fieldType)) {
                ComboProp combo = new ComboProp(name);
                JSONObject items = field.getJSONObject("items");
                if (items != null) {
                    items.forEach((value, caption) -> combo.getComboItems().add(new ValueMapItem(null, value, new LocaleString(String.valueOf(caption)))));
                }
                property = combo;
            } else {
                property = new FieldProp(name, fieldType);
            }
            property.setDefaultValue(field.get("default"));
            type.addProperty(property);
        });
    }

    private static List<String> strings(JSONArray array) {
        return array == null ? new ArrayList<>() : array.toJavaList(String.class);
    }
}
