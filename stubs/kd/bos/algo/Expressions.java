// Stand-in for the host platform's data set expressions: a small parser shared by select, filter and join.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expressions over a row: names with dots, numbers, 'strings', null, + - * /, comparisons, and/or/not,
 * is [not] null, case when, Year(), Month(), DATEDIF(a,b,D), CONCAT(...). Numbers compute as BigDecimal.
 */
public final class Expressions {

    private static final Pattern TOKEN = Pattern.compile(
            "'(?:[^']|'')*'?|\\d+(?:\\.\\d+)?|\\.\\d+|[\\p{L}_][\\p{L}\\p{N}_.]*|[!<>]=|<>|\\S");
    private static final Set<String> RESERVED = Set.of("and", "or", "not", "is", "null", "case", "when", "then",
            "else", "end", "as", "true", "false");

    /** A compiled expression evaluated on the values of one row. */
    interface Ev {
        Object eval(Object[] row);
    }

    private Expressions() {
    }

    /** Splits at top-level commas (outside brackets and quotes); items trimmed, empty ones dropped. */
    public static List<String> splitTopLevel(String selectList) {
        List<String> items = new ArrayList<>();
        Parser p = new Parser(selectList + ",", n -> 0);
        for (int i = 0, depth = 0, start = 0; i < p.toks.size(); i++) {
            String t = p.toks.get(i);
            depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
            if (depth == 0 && t.equals(",")) {
                items.add(selectList.substring(start, Math.min(p.starts.get(i), selectList.length())).trim());
                start = p.starts.get(i) + 1;
            }
        }
        items.removeIf(String::isEmpty);
        return items;
    }

    /** {expr, alias}; alias is null when the item has none ("expr alias" or "expr as alias"). */
    public static String[] splitAlias(String item) {
        Parser p = new Parser(item, n -> 0);
        p.or();
        if (p.pos == p.toks.size()) {
            return new String[]{item.trim(), null};
        }
        String expr = item.substring(0, p.starts.get(p.pos)).trim();
        p.eat("as");
        if (p.pos == p.toks.size() - 1 && isName(p.toks.get(p.pos))) {
            return new String[]{expr, p.toks.get(p.pos)};
        }
        throw new IllegalArgumentException("Cannot read select item: " + item);
    }

    /** The field names an expression reads (a trailing alias is ignored). */
    public static Set<String> fieldNames(String expr) {
        Set<String> names = new LinkedHashSet<>();
        new Parser(expr, n -> {
            names.add(n);
            return 0;
        }).or();
        return names;
    }

    /** Compiles an expression; the resolver gives a field's index in the row (negative when unknown). */
    static Ev compile(String expr, ToIntFunction<String> resolver) {
        Parser p = new Parser(expr, resolver);
        Ev ev = p.or();
        if (p.pos < p.toks.size()) {
            throw p.error();
        }
        return ev;
    }

    static boolean isName(String tok) {
        return !tok.isEmpty() && (Character.isLetter(tok.charAt(0)) || tok.charAt(0) == '_')
                && !RESERVED.contains(tok.toLowerCase());
    }

    static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return num(v).signum() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    static BigDecimal num(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    static String str(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v == null ? null : v.toString();
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    static LocalDate localDate(Object v) {
        return Instant.ofEpochMilli(toDate(v).getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Compares two non-null values: numerically when either is a number, dates as dates, else as strings. */
    static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            try {
                return num(a).compareTo(num(b));
            } catch (RuntimeException e) {
                // not both numbers: compared below
            }
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return Long.compare(toDate(a).getTime(), toDate(b).getTime());
            } catch (RuntimeException e) {
                // not both dates: compared below
            }
        }
        return str(a).compareTo(str(b));
    }

    /** Sort order: nulls first, then {@link #compare}. */
    static int order(Object a, Object b) {
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b);
    }

    /** Lexicographic order of key arrays, used for grouping and join keys. */
    static int orderKeys(Object[] a, Object[] b) {
        for (int i = 0; i < a.length; i++) {
            int c = order(a[i], b[i]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    static Object arith(char op, Object a, Object b) {
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x == null || y == null) {
            return null;
        }
        return switch (op) {
            case '+' -> x.add(y);
            case '-' -> x.subtract(y);
            case '*' -> x.multiply(y);
            default -> y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
        };
    }

    /** Tokenizer and recursive-descent parser producing a tree of lambdas. */
    private static final class Parser {
        final String src;
        final ToIntFunction<String> resolver;
        final List<String> toks = new ArrayList<>();
        final List<Integer> starts = new ArrayList<>();
        int pos;

        Parser(String s, ToIntFunction<String> resolver) {
            this.src = s;
            this.resolver = resolver;
            Matcher m = TOKEN.matcher(s);
            while (m.find()) {
                String t = m.group();
                toks.add(t.startsWith("'") ? "'" + t.substring(1).replaceAll("'$", "").replace("''", "'") : t);
                starts.add(m.start());
            }
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("Cannot parse expression at "
                    + (pos < toks.size() ? "'" + toks.get(pos) + "'" : "end") + ": " + src);
        }

        boolean eat(String t) {
            if (pos < toks.size() && toks.get(pos).equalsIgnoreCase(t)) {
                pos++;
                return true;
            }
            return false;
        }

        void need(String t) {
            if (!eat(t)) {
                throw error();
            }
        }

        String next() {
            if (pos >= toks.size()) {
                throw error();
            }
            return toks.get(pos++);
        }

        Ev or() {
            Ev l = and();
            while (eat("or")) {
                Ev a = l, b = and();
                l = r -> truth(a.eval(r)) || truth(b.eval(r));
            }
            return l;
        }

        Ev and() {
            Ev l = not();
            while (eat("and")) {
                Ev a = l, b = not();
                l = r -> truth(a.eval(r)) && truth(b.eval(r));
            }
            return l;
        }

        Ev not() {
            if (eat("not")) {
                Ev a = not();
                return r -> {
                    Object v = a.eval(r);
                    return v == null ? null : !truth(v);
                };
            }
            return cmp();
        }

        Ev cmp() {
            Ev a = add();
            if (eat("is")) {
                boolean neg = eat("not");
                need("null");
                return r -> (a.eval(r) == null) != neg;
            }
            for (String op : new String[]{"=", "!=", "<>", "<=", ">=", "<", ">"}) {
                if (eat(op)) {
                    Ev b = add();
                    return r -> {
                        Object x = a.eval(r);
                        Object y = b.eval(r);
                        if (x == null || y == null) {
                            return null;
                        }
                        int c = compare(x, y);
                        return switch (op) {
                            case "=" -> c == 0;
                            case "<" -> c < 0;
                            case "<=" -> c <= 0;
                            case ">" -> c > 0;
                            case ">=" -> c >= 0;
                            default -> c != 0;
                        };
                    };
                }
            }
            return a;
        }

        Ev add() {
            Ev l = mul();
            for (char op; (op = eat("+") ? '+' : eat("-") ? '-' : 0) != 0; ) {
                l = arith(op, l, mul());
            }
            return l;
        }

        Ev mul() {
            Ev l = unary();
            for (char op; (op = eat("*") ? '*' : eat("/") ? '/' : 0) != 0; ) {
                l = arith(op, l, unary());
            }
            return l;
        }

        static Ev arith(char op, Ev a, Ev b) {
            return r -> Expressions.arith(op, a.eval(r), b.eval(r));
        }

        Ev unary() {
            return eat("-") ? arith('-', r -> 0L, unary()) : eat("+") ? unary() : primary();
        }

        Ev primary() {
            String t = next();
            if (t.equals("(")) {
                Ev e = or();
                need(")");
                return e;
            }
            if (t.startsWith("'")) {
                String v = t.substring(1);
                return r -> v;
            }
            if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
                Object v = t.contains(".") || t.length() > 18 ? new BigDecimal(t) : (Object) Long.valueOf(t);
                return r -> v;
            }
            String low = t.toLowerCase();
            if (low.equals("null") || low.equals("true") || low.equals("false")) {
                Object v = low.equals("null") ? null : Boolean.valueOf(low);
                return r -> v;
            }
            if (low.equals("case")) {
                return caseWhen();
            }
            if (!isName(t)) {
                pos--;
                throw error();
            }
            if (eat("(")) {
                return function(low);
            }
            int i = resolver.applyAsInt(t);
            if (i < 0) {
                throw new IllegalArgumentException("Unknown field '" + t + "' in expression: " + src);
            }
            return r -> i < r.length ? r[i] : null;
        }

        Ev caseWhen() {
            List<Ev> conds = new ArrayList<>();
            List<Ev> vals = new ArrayList<>();
            while (eat("when")) {
                conds.add(or());
                need("then");
                vals.add(or());
            }
            Ev other = eat("else") ? or() : r -> null;
            need("end");
            return r -> {
                for (int k = 0; k < conds.size(); k++) {
                    if (truth(conds.get(k).eval(r))) {
                        return vals.get(k).eval(r);
                    }
                }
                return other.eval(r);
            };
        }

        Ev function(String name) {
            if (name.equals("datedif")) {
                Ev a = or();
                need(",");
                Ev b = or();
                need(",");
                next(); // the unit: days
                need(")");
                return r -> {
                    Object x = a.eval(r);
                    Object y = b.eval(r);
                    return x == null || y == null ? null : ChronoUnit.DAYS.between(localDate(x), localDate(y));
                };
            }
            List<Ev> args = new ArrayList<>();
            if (!eat(")")) {
                do {
                    args.add(or());
                } while (eat(","));
                need(")");
            }
            switch (name) {
                case "year":
                case "month":
                    Ev a = args.get(0);
                    boolean year = name.equals("year");
                    return r -> {
                        Object v = a.eval(r);
                        return v == null ? null : year ? localDate(v).getYear() : localDate(v).getMonthValue();
                    };
                case "concat":
                    return r -> {
                        StringBuilder b = new StringBuilder();
                        for (Ev e : args) {
                            Object v = e.eval(r);
                            b.append(v == null ? "" : str(v));
                        }
                        return b.toString();
                    };
                default:
                    throw new IllegalArgumentException("Unknown function '" + name + "' in expression: " + src);
            }
        }
    }
}
