// Stand-in for the host platform's grouping step of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.ToIntFunction;

import kd.bos.algo.Expressions.Ev;

/**
 * groupBy(fields).sum/max/min/avg(field[, alias])...finish(). The group fields keep their names as written,
 * an aggregate is named by its alias or its field. Rows come out ordered by the group key (nulls first);
 * with no aggregate the result is the distinct rows. Nulls are skipped; all-null gives null.
 */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] fields;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, field);
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field, field);
    }

    public GroupbyDataSet min(String field) {
        return agg("min", field, field);
    }

    public GroupbyDataSet avg(String field, String alias) {
        return agg("avg", field, alias);
    }

    private GroupbyDataSet agg(String kind, String field, String alias) {
        aggs.add(new String[]{kind, field, alias});
        return this;
    }

    public DataSet finish() {
        RowMeta src = source.getRowMeta();
        ToIntFunction<String> resolver = src::getFieldIndex;
        List<Field> out = new ArrayList<>();
        List<Ev> keys = new ArrayList<>();
        DataSet.project(fields, resolver, src, out, keys);
        int k = keys.size();
        int m = aggs.size();
        String[] kinds = new String[m];
        Ev[] vals = new Ev[m];
        for (int j = 0; j < m; j++) {
            String[] a = aggs.get(j);
            kinds[j] = a[0];
            vals[j] = Expressions.compile(a[1], resolver);
            boolean extreme = a[0].equals("max") || a[0].equals("min");
            out.add(new Field(a[2], extreme ? DataSet.typeOf(a[1], resolver, src) : DataType.BigDecimalType));
        }
        return new DataSet(new RowMeta(out.toArray(new Field[0])), () -> {
            // per group: key values, then one accumulator and one count per aggregate
            TreeMap<Object[], Object[]> groups = new TreeMap<>(Expressions::orderKeys);
            for (Object[] r : source.rows()) {
                Object[] g = groups.computeIfAbsent(DataSet.eval(keys, r), key -> Arrays.copyOf(key, k + 2 * m));
                for (int j = 0; j < m; j++) {
                    Object v = vals[j].eval(r);
                    Object acc = g[k + j];
                    if (v == null) {
                        continue;
                    }
                    if (kinds[j].equals("max") || kinds[j].equals("min")) {
                        int c = acc == null ? 0 : Expressions.compare(v, acc);
                        if (acc == null || (kinds[j].equals("max") ? c > 0 : c < 0)) {
                            g[k + j] = v;
                        }
                    } else {
                        g[k + j] = acc == null ? Expressions.num(v) : ((BigDecimal) acc).add(Expressions.num(v));
                        g[k + m + j] = g[k + m + j] == null ? 1 : (Integer) g[k + m + j] + 1;
                    }
                }
            }
            List<Object[]> rows = new ArrayList<>();
            for (Object[] g : groups.values()) {
                Object[] row = Arrays.copyOf(g, k + m);
                for (int j = 0; j < m; j++) {
                    if (kinds[j].equals("avg") && row[k + j] != null) {
                        row[k + j] = ((BigDecimal) row[k + j]).divide(BigDecimal.valueOf((Integer) g[k + m + j]),
                                MathContext.DECIMAL128);
                    }
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
