// Stand-in for the host platform type kd.bos.orm.query.QFilter (the host cannot be had here).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.Orm;

/**
 * One condition "property cp value" plus the conditions joined to it with and/or, evaluated left to
 * right. The stand-in ORM evaluates it in Java: a property path gives the candidate values (several
 * for an entry path) and the condition holds when any candidate satisfies it.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean isField;
    private final List<Object[]> nests = new ArrayList<>();

    /** With isField, value names a second property of the same object to compare with. */
    public QFilter(String property, String cp, Object value, boolean isField) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
        this.isField = isField;
    }

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    /** Only the plain form "operand cp operand" (e.g. "1 != 1") is understood. */
    public static QFilter of(String expr, Object... params) {
        String[] t = expr.trim().split("\\s+");
        if (t.length != 3) {
            throw new UnsupportedOperationException("QFilter.of: only 'a op b' is supported: " + expr);
        }
        return new QFilter(t[0], t[1], t[2].equals("?") ? params[0] : t[2]);
    }

    /** Joins f to this filter (this one changes) and returns this. */
    public QFilter and(QFilter f) {
        nests.add(new Object[]{"and", f});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        nests.add(new Object[]{"or", f});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value) + ")");
        for (Object[] n : nests) {
            s.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return s.toString();
    }

    /** Evaluates the filter; paths gives the candidate values of a property path. */
    public boolean test(Function<String, List<Object>> paths) {
        boolean result = testOwn(paths);
        for (Object[] n : nests) {
            result = "and".equals(n[0]) ? result && ((QFilter) n[1]).test(paths) : result || ((QFilter) n[1]).test(paths);
        }
        return result;
    }

    /** The property paths this filter and its joined filters read. */
    public List<String> paths() {
        List<String> paths = new ArrayList<>(List.of(property));
        if (isField) {
            paths.add(value.toString());
        }
        for (Object[] n : nests) {
            paths.addAll(((QFilter) n[1]).paths());
        }
        return paths;
    }

    private boolean testOwn(Function<String, List<Object>> paths) {
        List<Object> left = operand(property, paths);
        List<Object> right = isField ? operand(value.toString(), paths) : values(value);
        for (Object a : left) {
            if ("in".equals(cp) || "not in".equals(cp)) {
                boolean found = right.stream().anyMatch(b -> Integer.valueOf(0).equals(Orm.compare(a, b)));
                if (found == "in".equals(cp)) {
                    return true;
                }
                continue;
            }
            for (Object b : right) {
                Integer c = Orm.compare(a, b);
                if (c != null && holds(c)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean holds(int c) {
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private static List<Object> operand(String path, Function<String, List<Object>> paths) {
        return path.matches("-?\\d+") ? List.of(Long.valueOf(path)) : paths.apply(path);
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }
}
