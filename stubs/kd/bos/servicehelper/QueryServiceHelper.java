// Stand-in for the host platform's QueryServiceHelper: queries on the stand-in store (EntityStore).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Expressions;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * One row per entity row, or per row of each multi-select / entry collection that the select, the filters or
     * the order read; the select items ("a.b", "a.b alias", "a.b as alias", expressions) over one field per path.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        List<String> items = new ArrayList<>();
        Set<String> selected = new LinkedHashSet<>();
        for (String item : Expressions.splitTopLevel(selectFields)) {
            if (!item.isBlank()) {
                items.add(item.trim());
                Expressions.fieldNames(Expressions.splitAlias(item.trim())[0]).forEach(f -> selected.add(f.trim()));
            }
        }
        List<QFilter> fs = filters == null ? List.of()
                : Arrays.stream(filters).filter(Objects::nonNull).collect(Collectors.toList());
        Set<String> paths = new LinkedHashSet<>(selected);
        fs.forEach(f -> paths.addAll(f.getProperties()));
        for (String o : orderBy == null ? new String[0] : orderBy.split(",")) {
            if (!o.isBlank()) {
                paths.add(o.trim().split("\\s+")[0]);
            }
        }
        List<DynamicObject> found = new ArrayList<>();
        // Unlike the platform's database query, filters here run in memory on one flattened row
        // per combination of collection rows that expand yields for each stored record.
        for (DynamicObject row : EntityStore.rows(entity)) {
            for (Map<String, DynamicObject> bound : EntityStore.expand(row, paths)) {
                DynamicObject flat = new DynamicObject();
                paths.forEach(p -> flat.set(p, EntityStore.values(row, p, bound).get(0)));
                if (fs.stream().allMatch(f -> f.matches(flat))) {
                    found.add(flat);
                }
            }
        }
        EntityStore.sort(found, orderBy);
        Field[] fields = selected.stream().map(p -> new Field(p, dataType(entity, p, found))).toArray(Field[]::new);
        List<Object[]> data = found.stream().map(r -> selected.stream().map(r::get).toArray())
                .collect(Collectors.toList());
        return Algo.create(algoKey).createDataSet(data, new RowMeta(fields)).select(items.toArray(new String[0]));
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DataSet ds = queryDataSet(QueryServiceHelper.class.getName(), entity, selectFields, filters, orderBy);
        String[] names = ds.getRowMeta().getFieldNames();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Row r : ds) {
            DynamicObject obj = new DynamicObject();
            for (String n : names) {
                obj.set(n, r.get(n));
            }
            rows.add(obj);
        }
        return rows;
    }

    /** The ids of the matching rows, sorted by orderBy when given; limit -1 gives all. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        List<DynamicObject> found = EntityStore.find(entity, filters);
        EntityStore.sort(found, orderBy);
        return found.stream().map(DynamicObject::getPkValue).limit(limit < 0 ? Long.MAX_VALUE : limit)
                .collect(Collectors.toList());
    }

    /**
     * Unlike the platform, which takes field types from entity metadata, this stub falls back to
     * the Java type of the first non-null value, and to string when every value is null.
     */
    private static DataType dataType(String entity, String path, List<DynamicObject> rows) {
        String t = EntityStore.typeOf(entity, path);
        for (int i = 0; t == null && i < rows.size(); i++) {
            Object v = rows.get(i).get(path);
            t = v == null ? null : v instanceof Long ? "long" : v instanceof Integer ? "int" : v instanceof Number
                    ? "decimal" : v instanceof java.util.Date ? "date" : v instanceof Boolean ? "bool" : "string";
        }
        switch (t == null ? "" : t) {
            case "long": return DataType.LongType;
            case "int": return DataType.IntegerType;
            case "decimal": return DataType.BigDecimalType;
            case "date": return DataType.DateType;
            case "bool": return DataType.BooleanType;
            default: return DataType.StringType;
        }
    }
}
