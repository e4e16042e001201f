// Stand-in for the host platform's QFilter: a condition on a property path, combined with and/or, evaluated on
// the stand-in store's rows.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /** Filters combined with this one, left to right: {Boolean and, QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{true, filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{false, filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in extra: the property paths this filter and its combined filters read. */
    public Set<String> getProperties() {
        Set<String> names = new LinkedHashSet<>();
        names.add(property);
        nests.forEach(n -> names.addAll(((QFilter) n[1]).getProperties()));
        return names;
    }

    /**
     * Stand-in extra: whether a record passes. A path through a multi-select or entry collection passes when any
     * of its values does; a flat row holding the path as one property name is read by that name.
     */
    public boolean matches(DynamicObject obj) {
        boolean result = EntityStore.values(obj, property, Map.of()).stream().anyMatch(this::test);
        for (Object[] n : nests) {
            result = (Boolean) n[0] ? result && ((QFilter) n[1]).matches(obj) : result || ((QFilter) n[1]).matches(obj);
        }
        return result;
    }

    private boolean test(Object v) {
        switch (cp) {
            case "=": return eq(v, value);
            case "!=": case "<>": return !eq(v, value);
            case "in": return list(value).stream().anyMatch(x -> eq(v, x));
            case "not in": return list(value).stream().noneMatch(x -> eq(v, x));
            default:
        }
        Integer c = EntityStore.compare(v, value);
        switch (cp) {
            case ">": return c != null && c > 0;
            case ">=": return c != null && c >= 0;
            case "<": return c != null && c < 0;
            case "<=": return c != null && c <= 0;
            default: throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private static boolean eq(Object a, Object b) {
        Integer c = EntityStore.compare(a, b);
        return c != null && c == 0;
    }

    private static List<?> list(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            Object[] items = new Object[Array.getLength(v)];
            Arrays.setAll(items, i -> Array.get(v, i));
            return Arrays.asList(items);
        }
        return v == null ? List.of() : List.of(v);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + (value != null && value.getClass().isArray()
                ? list(value) : value));
        nests.forEach(n -> s.append((Boolean) n[0] ? " and (" : " or (").append(n[1]).append(')'));
        return s.toString();
    }
}
