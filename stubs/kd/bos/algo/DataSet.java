// Stand-in for the host platform's data set: an in-memory, lazily evaluated table of rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.Expressions.Ev;

/**
 * Rows under a RowMeta. Every operation returns a new data set that is evaluated each time it is iterated,
 * from its sources as they are then, so a data set can be iterated any number of times and copy() is cheap.
 * Field names are matched case-insensitively.
 */
public class DataSet implements Iterable<Row> {
    private static final Pattern NAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_.]*");
    private static final Pattern ORDER = Pattern.compile("(?i)(.*?)\\s+(asc|desc)");

    private final RowMeta rowMeta;
    private final Supplier<List<Object[]>> source;

    DataSet(RowMeta rowMeta, Supplier<List<Object[]>> source) {
        this.rowMeta = rowMeta;
        this.source = source;
    }

    List<Object[]> rows() {
        return source.get();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows().stream().map(r -> new Row(rowMeta, r)).iterator();
    }

    /** True when the data set has at least one row (it does not consume anything). */
    public boolean hasNext() {
        return !rows().isEmpty();
    }

    public boolean isEmpty() {
        return rows().isEmpty();
    }

    public DataSet copy() {
        return new DataSet(rowMeta, source);
    }

    /** One comma-separated list of items ("expr", "expr alias", "expr as alias"). */
    public DataSet select(String selectList) {
        return select(Expressions.splitTopLevel(selectList).toArray(new String[0]));
    }

    public DataSet select(String[] items) {
        List<Field> fields = new ArrayList<>();
        List<Ev> evs = new ArrayList<>();
        project(items, rowMeta::getFieldIndex, rowMeta, fields, evs);
        return map(fields, r -> eval(evs, r));
    }

    public DataSet addField(String expr, String name) {
        Ev ev = Expressions.compile(expr, rowMeta::getFieldIndex);
        List<Field> fields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        fields.add(new Field(name, typeOf(expr, rowMeta::getFieldIndex, rowMeta)));
        int n = rowMeta.getFieldCount();
        return map(fields, r -> {
            Object[] c = Arrays.copyOf(r, n + 1);
            c[n] = ev.eval(r);
            return c;
        });
    }

    public DataSet updateField(String name, String expr) {
        return updateFields(new String[]{name}, new String[]{expr});
    }

    /** Replaces the values of the named fields; all expressions read the row as it was. An alias is ignored. */
    public DataSet updateFields(String[] names, String[] exprs) {
        int[] idx = new int[names.length];
        Ev[] evs = new Ev[names.length];
        for (int i = 0; i < names.length; i++) {
            idx[i] = index(rowMeta, names[i]);
            evs[i] = Expressions.compile(Expressions.splitAlias(exprs[i])[0], rowMeta::getFieldIndex);
        }
        int n = rowMeta.getFieldCount();
        return map(Arrays.asList(rowMeta.getFields()), r -> {
            Object[] c = Arrays.copyOf(r, n);
            for (int i = 0; i < idx.length; i++) {
                c[idx[i]] = evs[i].eval(r);
            }
            return c;
        });
    }

    public DataSet filter(String expr) {
        Ev ev = Expressions.compile(expr, rowMeta::getFieldIndex);
        return new DataSet(rowMeta, () -> rows().stream().filter(r -> Expressions.truth(ev.eval(r)))
                .collect(Collectors.toList()));
    }

    public DataSet where(String expr) {
        return filter(expr);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    /** This data set's rows, then the others' rows; fields are matched by position and keep this set's names. */
    public DataSet union(DataSet... others) {
        int n = rowMeta.getFieldCount();
        return new DataSet(rowMeta, () -> {
            List<Object[]> all = new ArrayList<>(rows());
            for (DataSet other : others) {
                for (Object[] r : other.rows()) {
                    all.add(Arrays.copyOf(r, n));
                }
            }
            return all;
        });
    }

    /** A stable sort, ascending with nulls first; an item may end in " desc". Blank items are skipped. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            if (f == null || f.isBlank()) {
                continue;
            }
            Matcher m = ORDER.matcher(f.trim());
            boolean sorted = m.matches();
            Ev ev = Expressions.compile(sorted ? m.group(1) : f, rowMeta::getFieldIndex);
            Comparator<Object[]> c = (a, b) -> Expressions.order(ev.eval(a), ev.eval(b));
            cmp = cmp.thenComparing(sorted && m.group(2).equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        Comparator<Object[]> order = cmp;
        return new DataSet(rowMeta, () -> {
            List<Object[]> sorted = new ArrayList<>(rows());
            sorted.sort(order);
            return sorted;
        });
    }

    private DataSet map(List<Field> fields, UnaryOperator<Object[]> f) {
        return new DataSet(new RowMeta(fields.toArray(new Field[0])),
                () -> rows().stream().map(f).collect(Collectors.toList()));
    }

    /** Compiles select items into output fields (alias, else the expression as written) and evaluators. */
    static void project(String[] items, ToIntFunction<String> resolver, RowMeta src, List<Field> fields, List<Ev> evs) {
        for (String item : items) {
            String[] ea = Expressions.splitAlias(item);
            evs.add(Expressions.compile(ea[0], resolver));
            fields.add(new Field(ea[1] != null ? ea[1] : ea[0], typeOf(ea[0], resolver, src)));
        }
    }

    /** A bare field keeps its type; anything computed is AnyType. */
    static DataType typeOf(String expr, ToIntFunction<String> resolver, RowMeta src) {
        int i = NAME.matcher(expr).matches() ? resolver.applyAsInt(expr) : -1;
        return i >= 0 ? src.getField(i).getDataType() : DataType.AnyType;
    }

    static Object[] eval(List<Ev> evs, Object[] row) {
        Object[] out = new Object[evs.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = evs.get(i).eval(row);
        }
        return out;
    }

    static int index(RowMeta meta, String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("No field '" + name + "' in " + Arrays.toString(meta.getFieldNames()));
        }
        return i;
    }
}
