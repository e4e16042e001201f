// Stand-in for the host platform's form data model: typed filter field values; a change fires propertyChanged.
package kd.bos.host;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;

public class FilterModel implements IDataModel {
    private final FormMeta meta;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Integer> entryRows = new HashMap<>();
    private AbstractReportFormPlugin plugin;

    /** The fields start with their metadata defaults, set without events. */
    public FilterModel(FormMeta meta) {
        this.meta = meta;
        this.type = new DynamicObjectType(meta.formId);
        meta.fields.values().forEach(f -> values.put(f.key(), convert(f, f.dflt())));
    }

    public void setPlugin(AbstractReportFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Object getValue(String key) {
        return values.get(meta.field(key).key());
    }

    /** Converts the value to the field's type; fires propertyChanged when it differs from the held one. */
    @Override
    public void setValue(String key, Object value) {
        FormMeta.Field f = meta.field(key);
        Object oldValue = values.get(key);
        Object newValue = convert(f, value);
        if (Objects.equals(ident(f, oldValue), ident(f, newValue))) {
            return;
        }
        values.put(key, newValue);
        plugin.propertyChanged(new PropertyChangedArgs(new FieldProp(key), new ChangeData[] {new ChangeData(oldValue, newValue)}));
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return entryRows.getOrDefault(entryKey, -1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        entryRows.put(entryKey, row);
    }

    private static Object ident(FormMeta.Field f, Object v) {
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).stream().map(r -> r.getDynamicObject("fbasedataid").getPkValue())
                    .collect(Collectors.toList());
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /**
     * text/combo: a String; checkbox: a Boolean (false for null); date: the day as a Date at 00:00 (from a Date,
     * millis or "yyyy-MM-dd[ HH:mm:ss]"); basedata: the record (from a record, an id of any number type or numeric text);
     * multi: rows holding the record in "fbasedataid" (from records, such rows, ids, an array or collection of
     * them, or comma-separated ids).
     */
    public static Object convert(FormMeta.Field f, Object v) {
        switch (f.type()) {
            case "checkbox":
                BigDecimal n = EntityStore.num(v);
                return n != null && n.signum() != 0;
            case "date":
                Date day = EntityStore.date(v);
                return day == null ? null
                        : Date.from(day.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
            case "basedata":
                return record(f.entity(), v);
            case "multi":
                Collection<?> items = v == null ? List.of() : v instanceof Collection ? (Collection<?>) v
                        : v instanceof Object[] ? Arrays.asList((Object[]) v)
                        : v instanceof String ? Arrays.asList(((String) v).split(",")) : List.of(v);
                DynamicObjectCollection rows = new DynamicObjectCollection();
                DynamicObjectType rowType = new DynamicObjectType(f.key());
                for (Object item : items) {
                    DynamicObject rec = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                            ? ((DynamicObject) item).getDynamicObject("fbasedataid") : record(f.entity(), item);
                    if (rec != null) {
                        DynamicObject row = new DynamicObject(rowType);
                        row.set("fbasedataid", rec);
                        row.set("fbasedataid_id", rec.getPkValue());
                        rows.add(row);
                    }
                }
                return rows;
            default:
                return v == null ? null : v.toString();
        }
    }

    /** The record itself, or the record of that id loaded from the entity; null for null, 0 or no number. */
    public static DynamicObject record(String entity, Object v) {
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        BigDecimal id = EntityStore.num(v);
        return id == null || id.signum() == 0 ? null : BusinessDataServiceHelper.loadSingle(id.longValue(), entity);
    }
}
