// Stand-in for the host platform's form metadata: a report form's plug-ins, filter fields, columns and items.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Form metadata: classpath resource /forms/&lt;formId&gt;.json, one JSON object:
 * <pre>
 * { "formPlugin": "a.b.FormPlugin",            form plug-in class (an AbstractReportFormPlugin)
 *   "queryPlugin": "a.b.QueryPlugin",          query plug-in class (an AbstractReportListDataPlugin)
 *   "fields": { "filter_x": {"type": "basedata", "entity": "bd_currency", "caption": "币种", "default": 1} },
 *   "columns": ["company", "currency"],       list columns, in order
 *   "baseColumns": {"currency": "bd_currency"},  columns whose row value is the id of a record of that entity
 *   "hyperlinks": ["company"],                hyperlink columns
 *   "trees": ["reporttreeap"],                tree controls
 *   "toolbars": {"toolbarap": ["bar_print"]}, toolbar items
 *   "operations": ["details"],
 *   "print": {"plugin": "a.b.PrintPlugin", "item": "bar_print", "dataSources": ["ds1", "ds2"]} }
 * </pre>
 * Field types: text, combo (a String; a multi-choice combo is ",a,b,"), checkbox, date, basedata (one record
 * of "entity"), multi (several records of "entity"). "caption" and "default" are optional; every key but
 * formPlugin and fields is optional. Every report also has the controls reportlistap and reportfilterap.
 */
public class FormMeta {
    public record Field(String key, String type, String entity, String caption, Object dflt) {
    }

    public record Print(String plugin, String item, List<String> dataSources) {
    }

    public final String formId;
    public final String formPlugin;
    public final String queryPlugin;
    public final Map<String, Field> fields = new LinkedHashMap<>();
    public final List<String> columns;
    public final Map<String, String> baseColumns = new LinkedHashMap<>();
    public final List<String> hyperlinks;
    public final List<String> trees;
    public final List<String> toolbarItems = new ArrayList<>();
    public final List<String> operations;
    public final Print print;

    private FormMeta(String formId, JSONObject o) {
        this.formId = formId;
        formPlugin = o.getString("formPlugin");
        queryPlugin = o.getString("queryPlugin");
        JSONObject fs = o.getJSONObject("fields");
        for (String key : fs.keySet()) {
            JSONObject f = fs.getJSONObject(key);
            fields.put(key, new Field(key, f.getString("type"), f.getString("entity"), f.getString("caption"), f.get("default")));
        }
        columns = list(o, "columns");
        JSONObject bc = o.getJSONObject("baseColumns");
        if (bc != null) {
            bc.forEach((k, v) -> baseColumns.put(k, (String) v));
        }
        hyperlinks = list(o, "hyperlinks");
        trees = list(o, "trees");
        JSONObject tb = o.getJSONObject("toolbars");
        if (tb != null) {
            tb.keySet().forEach(k -> toolbarItems.addAll(list(tb, k)));
        }
        operations = list(o, "operations");
        JSONObject p = o.getJSONObject("print");
        print = p == null ? null : new Print(p.getString("plugin"), p.getString("item"), list(p, "dataSources"));
    }

    private static List<String> list(JSONObject o, String key) {
        return o.containsKey(key) ? o.getJSONArray(key).toJavaList(String.class) : List.of();
    }

    /** The metadata of the form, or null when this project has none. */
    public static FormMeta load(String formId) {
        try (InputStream in = FormMeta.class.getResourceAsStream("/forms/" + formId + ".json")) {
            return in == null ? null : new FormMeta(formId,
                    JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Field field(String key) {
        Field f = fields.get(key);
        if (f == null) {
            throw new IllegalArgumentException(formId + " has no field " + key);
        }
        return f;
    }

    /** A new instance of a plug-in class, loaded by name. */
    @SuppressWarnings("unchecked")
    public static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }
}
