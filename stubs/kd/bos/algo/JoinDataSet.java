// Stand-in for the host platform's join step of a data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.function.ToIntFunction;

import kd.bos.algo.Expressions.Ev;

/**
 * join/leftJoin(other).on(leftField, rightField)... .select(left[], right[]) or .select(all[]) .finish().
 * Select items may read fields of both sides: a left (or single) list item prefers the left side's field of
 * that name, a right list item the right side's. Output follows the left rows; unmatched left rows of a LEFT
 * join get nulls for the right side. A null key matches nothing. Without a select: all fields of both.
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
        select(left.getRowMeta().getFieldNames(), right.getRowMeta().getFieldNames());
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftItems = leftFields;
        rightItems = rightFields;
        return this;
    }

    public JoinDataSet select(String[] fields) {
        return select(fields, new String[0]);
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int ln = lm.getFieldCount();
        int rn = rm.getFieldCount();
        List<Field> both = new ArrayList<>(Arrays.asList(lm.getFields()));
        both.addAll(Arrays.asList(rm.getFields()));
        RowMeta bm = new RowMeta(both.toArray(new Field[0]));
        ToIntFunction<String> lres = n -> {
            int i = lm.getFieldIndex(n);
            int j = i < 0 ? rm.getFieldIndex(n) : -1;
            return i >= 0 ? i : j < 0 ? -1 : ln + j;
        };
        ToIntFunction<String> rres = n -> {
            int j = rm.getFieldIndex(n);
            return j >= 0 ? ln + j : lm.getFieldIndex(n);
        };
        List<Field> out = new ArrayList<>();
        List<Ev> evs = new ArrayList<>();
        DataSet.project(leftItems, lres, bm, out, evs);
        DataSet.project(rightItems, rres, bm, out, evs);
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int j = 0; j < lk.length; j++) {
            lk[j] = DataSet.index(lm, on.get(j)[0]);
            rk[j] = DataSet.index(rm, on.get(j)[1]);
        }
        return new DataSet(new RowMeta(out.toArray(new Field[0])), () -> {
            TreeMap<Object[], List<Object[]>> byKey = new TreeMap<>(Expressions::orderKeys);
            for (Object[] r : right.rows()) {
                Object[] key = key(r, rk);
                if (key != null) {
                    byKey.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
                }
            }
            List<Object[]> rows = new ArrayList<>();
            for (Object[] l : left.rows()) {
                Object[] key = key(l, lk);
                List<Object[]> matches = key == null ? null : byKey.get(key);
                if (matches == null) {
                    if (type != JoinType.LEFT) {
                        continue;
                    }
                    matches = Collections.singletonList(new Object[0]);
                }
                for (Object[] r : matches) {
                    Object[] c = new Object[ln + rn];
                    System.arraycopy(l, 0, c, 0, Math.min(l.length, ln));
                    System.arraycopy(r, 0, c, ln, Math.min(r.length, rn));
                    rows.add(DataSet.eval(evs, c));
                }
            }
            return rows;
        });
    }

    private static Object[] key(Object[] row, int[] idx) {
        Object[] key = new Object[idx.length];
        for (int j = 0; j < idx.length; j++) {
            key[j] = idx[j] < row.length ? row[idx[j]] : null;
            if (key[j] == null) {
                return null;
            }
        }
        return key;
    }
}
