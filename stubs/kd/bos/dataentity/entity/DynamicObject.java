// Stand-in for the host platform's DynamicObject: named values of one record; references hold the referenced
// DynamicObject, multi-select and entry properties a DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.EntityStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        values.putAll(type.getDefaultValues());
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** The value of a property, or of a dotted path through nested objects ("org.id"); the exact name wins. */
    public Object get(String name) {
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            return values.get(name);
        }
        Object cur = this;
        for (String seg : name.split("\\.")) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            cur = ((DynamicObject) cur).get(seg);
        }
        return cur;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof Number ? (Object) ((Number) id).longValue() : id;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String name) {
        BigDecimal n = EntityStore.num(get(name));
        return n == null ? 0L : n.longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        BigDecimal n = EntityStore.num(get(name));
        return n != null && n.signum() != 0;
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal n = EntityStore.num(get(name));
        return n == null ? BigDecimal.ZERO : n;
    }

    public Date getDate(String name) {
        return EntityStore.date(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new LinkedHashMap<>();
        values.forEach((k, v) -> shown.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        return (type.getName() == null ? "" : type.getName()) + shown;
    }
}
