// Stand-in for the host platform's data set row: getters convert between number, string and date forms.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(int index) {
        return index < values.length ? values[index] : null;
    }

    /** The value of a field (name matched case-insensitively); an unknown name throws. */
    public Object get(String field) {
        int i = rowMeta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("No field '" + field + "' in the row");
        }
        return get(i);
    }

    public String getString(String field) {
        return Expressions.str(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Expressions.num(get(field));
    }

    public Long getLong(String field) {
        BigDecimal v = getBigDecimal(field);
        return v == null ? null : v.longValue();
    }

    public Date getDate(String field) {
        return Expressions.toDate(get(field));
    }

}
