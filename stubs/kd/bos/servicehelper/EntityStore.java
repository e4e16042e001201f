// Stand-in for the host platform's database: an in-memory store of entity rows loaded from a JSON data file.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Data file: one JSON object, entity name -> array of rows; a row is an object of property -> value:
 * <pre>
 * { "bos_org": [ {"id": 1, "number": "HQ", "name": "Head office"} ],
 *   "bd_currency": [ {"id": 1, "name": "CNY"}, {"id": 2, "name": "USD"} ],
 *   "bd_accountbanks": [ {"id": 10, "company": 1, "currency": [1, 2], "opendate": "2024-01-01"} ],
 *   "ifm_currentintbill": [ {"id": 5, "interestday": "2024-03-21 00:00:00",
 *                            "entry": [ {"inttype": "normal", "instamount": 12.5} ]} ] }
 * </pre>
 * A reference is the referenced row's id, a multi-select an array of ids, an entry an array of row objects,
 * a date "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss" or relative to the day it is loaded ("today", "today-3",
 * "today+10"), an amount a number; ids are integers (read as Long).
 * Entity metadata (classpath /entities-bos.json and /entities-ifm.json): { entity: { property: type } }, type
 * one of "string", "long", "int", "decimal", "bool", "date", "ref:ENTITY", "multi:ENTITY", or a nested
 * { property: type } object for an entry; an entity whose value is a string ("am_accountbank": "bd_accountbanks")
 * is another name of that entity. Values are converted by their type; properties without metadata keep their
 * JSON value (integers as Long). Loaded references hold the referenced DynamicObject (null when the id is 0 or
 * null; only the id when the data has no such row); a multi-select holds rows with "fbasedataid" (the record)
 * and "fbasedataid_id"; missing multi-select and entry properties are empty collections, missing bools false.
 */
public class EntityStore {
    private static final String[] META_FILES = {"/entities-bos.json", "/entities-ifm.json"};
    private static Map<String, Object> meta;
    private static final Map<String, List<DynamicObject>> ROWS = new HashMap<>();
    private static final Map<String, Map<Long, DynamicObject>> BY_ID = new HashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    public static void load(Path dataFile) {
        try (InputStream in = Files.newInputStream(dataFile)) {
            load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Replaces the store's rows with those of the data file. */
    public static synchronized void load(InputStream in) {
        clear();
        JSONObject data;
        try {
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Runnable> links = new ArrayList<>();
        for (String name : data.keySet()) {
            String entity = entity(name);
            for (Object row : data.getJSONArray(name)) {
                DynamicObject obj = build((JSONObject) row, props(entity), type(entity), links);
                ROWS.computeIfAbsent(entity, k -> new ArrayList<>()).add(obj);
                if (obj.getPkValue() instanceof Long) {
                    BY_ID.computeIfAbsent(entity, k -> new HashMap<>()).put((Long) obj.getPkValue(), obj);
                }
            }
        }
        links.forEach(Runnable::run);
    }

    public static synchronized void clear() {
        ROWS.clear();
        BY_ID.clear();
    }

    public static List<DynamicObject> rows(String entity) {
        return ROWS.getOrDefault(entity(entity), List.of());
    }

    public static DynamicObject byId(String entity, Object id) {
        Long key = id instanceof String ? Long.valueOf(((String) id).trim()) : id == null ? null : num(id).longValue();
        return BY_ID.getOrDefault(entity(entity), Map.of()).get(key);
    }

    /** The rows of the entity that pass all the filters (null filters are skipped), in data order. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.matches(row))) {
                found.add(row);
            }
        }
        return found;
    }

    public static synchronized DynamicObjectType type(String entity) {
        return TYPES.computeIfAbsent(entity(entity), DynamicObjectType::new);
    }

    /** The metadata type at the end of a property path ("long" for ids and references), null when unknown. */
    public static String typeOf(String entity, String path) {
        Object m = props(entity);
        String[] segs = path.trim().split("\\.");
        for (int i = 0; i < segs.length; i++) {
            Object t = m instanceof JSONObject ? ((JSONObject) m).get(segs[i]) : null;
            if (t == null) {
                return "id".equals(segs[i]) || "fbasedataid_id".equals(segs[i]) ? "long" : null;
            }
            if (t instanceof JSONObject) {
                m = t;
                continue;
            }
            String s = t.toString();
            if (s.startsWith("multi:") && i + 1 < segs.length && "fbasedataid".equals(segs[i + 1])) {
                i++;
            }
            if (!s.startsWith("ref:") && !s.startsWith("multi:")) {
                return s;
            }
            if (i == segs.length - 1) {
                return "long";
            }
            m = props(s.substring(s.indexOf(':') + 1));
        }
        return null;
    }

    /**
     * The values at a path: references give their id, a collection on the way gives one value per row unless
     * its path prefix is bound to one row (query expansion), an empty one a null. The exact name wins (flat rows).
     */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        path = path.trim();
        if (obj.containsProperty(path)) {
            out.add(key(obj.get(path)));
        } else {
            walk(obj, path.split("\\."), 0, "", bound, out);
        }
        return out;
    }

    private static void walk(Object cur, String[] segs, int i, String prefix, Map<String, DynamicObject> bound,
            List<Object> out) {
        if (i == segs.length || !(cur instanceof DynamicObject)) {
            out.add(i == segs.length ? key(cur) : null);
            return;
        }
        String p = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
        Object v = ((DynamicObject) cur).get(segs[i]);
        if (v instanceof DynamicObjectCollection && !bound.containsKey(p) && !((Collection<?>) v).isEmpty()) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                walk(row, segs, i + 1, p, bound, out);
            }
        } else {
            walk(v instanceof DynamicObjectCollection ? bound.get(p) : v, segs, i + 1, p, bound, out);
        }
    }

    /** One binding (collection path prefix -> row, null for an empty collection) per combination of the rows
     * of the multi-select and entry collections the paths go through. */
    public static List<Map<String, DynamicObject>> expand(DynamicObject obj, Collection<String> paths) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        out.add(new HashMap<>());
        for (String path : paths) {
            String[] segs = path.trim().split("\\.");
            for (int n = 1; n <= segs.length; n++) {
                String p = String.join(".", Arrays.copyOf(segs, n));
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> b : out) {
                    Object v = b.containsKey(p) ? null : at(obj, segs, n, b);
                    if (!(v instanceof DynamicObjectCollection)) {
                        next.add(b);
                        continue;
                    }
                    List<DynamicObject> rows = ((DynamicObjectCollection) v).isEmpty()
                            ? Arrays.asList((DynamicObject) null) : (DynamicObjectCollection) v;
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> b2 = new HashMap<>(b);
                        b2.put(p, row);
                        next.add(b2);
                    }
                }
                out = next;
            }
        }
        return out;
    }

    private static Object at(Object cur, String[] segs, int n, Map<String, DynamicObject> bound) {
        String p = null;
        for (int i = 0; i < n; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            p = p == null ? segs[i] : p + "." + segs[i];
            cur = ((DynamicObject) cur).get(segs[i]);
            if (cur instanceof DynamicObjectCollection && i < n - 1) {
                cur = bound.get(p);
            }
        }
        return cur;
    }

    /** Sorts by "a asc, b desc" (nulls first). */
    public static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> all = (x, y) -> 0;
        for (String item : orderBy.split(",")) {
            String[] p = item.trim().split("\\s+");
            Comparator<DynamicObject> c = (x, y) -> {
                Object a = x.get(p[0]), b = y.get(p[0]);
                Integer r = a == null || b == null ? Boolean.compare(a != null, b != null) : compare(a, b);
                return r == null ? 0 : r;
            };
            all = all.thenComparing(p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c);
        }
        list.sort(all);
    }

    /**
     * Compares two values: records by id, numbers numerically, booleans as 1/0 (also against "1"/"0"), dates as
     * dates, else as text; a null equals 0, "" or false. Null when they cannot be compared.
     */
    public static Integer compare(Object a, Object b) {
        a = key(a);
        b = key(b);
        if (a == null || b == null) {
            Object o = a == null ? b : a;
            Object zero = o == null ? "" : o instanceof Number || o instanceof Boolean ? 0 : o instanceof String ? "" : null;
            return zero == null ? null : compare(a == null ? zero : a, b == null ? zero : b);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a), y = date(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        BigDecimal x = num(a), y = num(b);
        if (x != null && y != null && !(a instanceof String && b instanceof String)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    public static BigDecimal num(Object v) {
        v = key(v);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return v instanceof Double || v instanceof Float ? BigDecimal.valueOf(((Number) v).doubleValue())
                    : new BigDecimal(v.toString());
        }
        if (v instanceof Boolean || "true".equals(v) || "false".equals(v)) {
            return Boolean.parseBoolean(v.toString()) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return v instanceof String ? new BigDecimal(((String) v).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Date date(Object v) {
        if (v instanceof Date || v == null) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim().replace('T', ' ');
        if (s.startsWith("today")) {
            LocalDate day = LocalDate.now().plusDays(s.length() > 5 ? Integer.parseInt(s.substring(5).replace("+", "")) : 0);
            return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        try {
            return s.length() > 10 ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s)
                    : new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Object key(Object v) {
        if (!(v instanceof DynamicObject)) {
            return v;
        }
        DynamicObject o = (DynamicObject) v;
        return o.containsProperty("fbasedataid_id") && !o.containsProperty("id") ? o.get("fbasedataid_id") : o.getPkValue();
    }

    private static DynamicObject build(JSONObject row, JSONObject props, DynamicObjectType type, List<Runnable> links) {
        DynamicObject obj = new DynamicObject(type);
        props.forEach((k, t) -> {
            if (t instanceof JSONObject || t.toString().startsWith("multi:")) {
                obj.set(k, new DynamicObjectCollection());
            } else if ("bool".equals(t)) {
                obj.set(k, Boolean.FALSE);
            }
        });
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue(), t = props.get(k);
            String target = t instanceof String ? refEntity((String) t) : null;
            if (t instanceof JSONObject) {
                DynamicObjectType entryType = new DynamicObjectType(k);
                for (Object r : (JSONArray) v) {
                    obj.getDynamicObjectCollection(k).add(build((JSONObject) r, (JSONObject) t, entryType, links));
                }
            } else if (target != null && t.toString().startsWith("ref:")) {
                links.add(() -> obj.set(k, ref(target, v)));
            } else if (target != null) {
                for (Object id : v instanceof JSONArray ? (JSONArray) v : v == null ? List.of() : List.of(v)) {
                    DynamicObject m = new DynamicObject(new DynamicObjectType(k));
                    m.set("fbasedataid_id", num(id).longValue());
                    m.set("fbasedataid", null);
                    obj.getDynamicObjectCollection(k).add(m);
                    links.add(() -> m.set("fbasedataid", ref(target, id)));
                }
            } else {
                obj.set(k, convert(v, Objects.toString(t, "")));
            }
        }
        return obj;
    }

    /** The referenced row; one holding only the id when the data has no such row; null for a null or 0 id. */
    private static DynamicObject ref(String entity, Object id) {
        BigDecimal n = num(id);
        if (n == null || n.signum() == 0) {
            return null;
        }
        DynamicObject row = byId(entity, n);
        if (row == null) {
            row = new DynamicObject(type(entity));
            row.set("id", n.longValue());
        }
        return row;
    }

    private static String refEntity(String t) {
        return t.matches("(ref|multi):.+") ? t.substring(t.indexOf(':') + 1) : null;
    }

    private static Object convert(Object v, String t) {
        if (v == null) {
            return null;
        }
        switch (t) {
            case "date": return date(v);
            case "decimal": return num(v);
            case "bool": return num(v).signum() != 0;
            case "long": return num(v).longValue();
            case "int": return num(v).intValue();
            case "string": return v.toString();
            default: return v instanceof Integer ? (Object) ((Integer) v).longValue() : v;
        }
    }

    private static String entity(String name) {
        Object m = meta().get(name);
        return m instanceof String ? (String) m : name;
    }

    private static JSONObject props(String entity) {
        Object m = meta().get(entity(entity));
        return m instanceof JSONObject ? (JSONObject) m : new JSONObject();
    }

    private static synchronized Map<String, Object> meta() {
        if (meta == null) {
            meta = new HashMap<>();
            for (String file : META_FILES) {
                try (InputStream in = EntityStore.class.getResourceAsStream(file)) {
                    if (in != null) {
                        meta.putAll(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return meta;
    }
}
