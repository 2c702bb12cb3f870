// Part of the stand-in for the host platform (the host cannot be had here): the one DataSet
// implementation, a materialised list of rows read once.
package kd.bos.algo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Rows in memory with named columns (names match case-insensitively). Iterating consumes the
 * rows; groupBy, leftJoin, orderBy and copy work on the rows not yet read and leave them unread.
 */
public class RowsDataSet implements DataSet {
    private final List<String> fields;
    private final Map<String, Integer> index = new HashMap<>();
    private final List<Object[]> rows;
    private int pos;

    public RowsDataSet(List<String> fieldNames, List<Object[]> rows) {
        this.fields = new ArrayList<>(fieldNames);
        for (int i = 0; i < fields.size(); i++) {
            index.putIfAbsent(fields.get(i).toLowerCase(Locale.ROOT), i);
        }
        this.rows = rows;
    }

    /** The rows of all parts one after another, under the first part's field names. */
    static DataSet concat(List<DataSet> parts) {
        if (parts.isEmpty()) {
            return new RowsDataSet(Collections.emptyList(), new ArrayList<>());
        }
        String[] names = parts.get(0).getRowMeta().getFieldNames();
        List<Object[]> all = new ArrayList<>();
        for (DataSet part : parts) {
            for (Row row : part) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = row.get(names[i]);
                }
                all.add(values);
            }
        }
        return new RowsDataSet(Arrays.asList(names), all);
    }

    private int col(String name) {
        Integer i = index.get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            throw new IllegalArgumentException("DataSet has no field " + name + ", fields: " + fields);
        }
        return i;
    }

    private boolean has(String name) {
        return index.containsKey(name.trim().toLowerCase(Locale.ROOT));
    }

    private List<Object[]> remaining() {
        return rows.subList(pos, rows.size());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(this, rows.get(pos++));
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public DataSet copy() {
        List<Object[]> copied = new ArrayList<>(rows.size() - pos);
        for (Object[] r : remaining()) {
            copied.add(r.clone());
        }
        return new RowsDataSet(fields, copied);
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta() {
            @Override
            public Field getField(String name) {
                int c = col(name);
                return t -> {
                    if (t == DataType.LongType) {
                        for (Object[] r : remaining()) {
                            r[c] = toLong(r[c]);
                        }
                    }
                };
            }

            @Override
            public String[] getFieldNames() {
                return fields.toArray(new String[0]);
            }
        };
    }

    @Override
    public DataSet orderBy(String[] orderFields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : orderFields) {
            String[] parts = item.trim().split("\\s+");
            int c = col(parts[0]);
            Comparator<Object[]> one = (a, b) -> compareNullsFirst(a[c], b[c]);
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                one = one.reversed();
            }
            cmp = cmp.thenComparing(one);
        }
        List<Object[]> sorted = new ArrayList<>(remaining());
        sorted.sort(cmp);
        return new RowsDataSet(fields, sorted);
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet() {
            private final List<String> aggNames = new ArrayList<>();
            private final List<Boolean> aggMax = new ArrayList<>();

            @Override
            public GroupbyDataSet max(String field) {
                aggNames.add(field);
                aggMax.add(true);
                return this;
            }

            @Override
            public GroupbyDataSet min(String field) {
                aggNames.add(field);
                aggMax.add(false);
                return this;
            }

            @Override
            public DataSet finish() {
                int[] keyCols = new int[groupFields.length];
                List<String> outNames = new ArrayList<>();
                for (int i = 0; i < groupFields.length; i++) {
                    keyCols[i] = col(groupFields[i]);
                    outNames.add(fields.get(keyCols[i]));
                }
                int[] aggCols = new int[aggNames.size()];
                for (int i = 0; i < aggCols.length; i++) {
                    aggCols[i] = col(aggNames.get(i));
                    outNames.add(fields.get(aggCols[i]));
                }
                Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
                for (Object[] r : remaining()) {
                    List<Object> key = new ArrayList<>(keyCols.length);
                    for (int c : keyCols) {
                        key.add(keyOf(r[c]));
                    }
                    Object[] out = groups.get(key);
                    if (out == null) {
                        out = new Object[outNames.size()];
                        for (int i = 0; i < keyCols.length; i++) {
                            out[i] = r[keyCols[i]];
                        }
                        groups.put(key, out);
                    }
                    for (int i = 0; i < aggCols.length; i++) {
                        Object v = r[aggCols[i]];
                        Object cur = out[keyCols.length + i];
                        if (v == null) {
                            continue;
                        }
                        int c = cur == null ? 1 : compareValues(v, cur);
                        if (cur == null || (aggMax.get(i) ? c > 0 : c < 0)) {
                            out[keyCols.length + i] = v;
                        }
                    }
                }
                return new RowsDataSet(outNames, new ArrayList<>(groups.values()));
            }
        };
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        RowsDataSet right = (RowsDataSet) other;
        RowsDataSet left = this;
        return new JoinDataSet() {
            private String leftKey;
            private String rightKey;
            private final List<SelectItem> items = new ArrayList<>();

            @Override
            public JoinDataSet on(String leftField, String rightField) {
                leftKey = leftField;
                rightKey = rightField;
                return this;
            }

            @Override
            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                for (String f : leftFields) {
                    items.add(SelectItem.parse(f, left, right, 0));
                }
                for (String f : rightFields) {
                    items.add(SelectItem.parse(f, left, right, 1));
                }
                return this;
            }

            @Override
            public JoinDataSet select(String[] selectFields) {
                for (String f : selectFields) {
                    items.add(SelectItem.parse(f, left, right, -1));
                }
                return this;
            }

            @Override
            public DataSet finish() {
                int lc = left.col(leftKey);
                int rc = right.col(rightKey);
                Map<Object, List<Object[]>> byKey = new HashMap<>();
                for (Object[] r : right.remaining()) {
                    byKey.computeIfAbsent(keyOf(r[rc]), k -> new ArrayList<>()).add(r);
                }
                List<String> outNames = new ArrayList<>(items.size());
                for (SelectItem item : items) {
                    outNames.add(item.name);
                }
                List<Object[]> out = new ArrayList<>();
                for (Object[] l : left.remaining()) {
                    List<Object[]> matches = l[lc] == null ? null : byKey.get(keyOf(l[lc]));
                    for (Object[] r : matches == null ? Collections.<Object[]>singletonList(null) : matches) {
                        Object[] values = new Object[items.size()];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = items.get(i).eval(l, r);
                        }
                        out.add(values);
                    }
                }
                return new RowsDataSet(outNames, out);
            }
        };
    }

    /** A join select item: one column, or a sum of columns (null as 0), with its output name. */
    private static final class SelectItem {
        private String name;
        private final List<int[]> terms = new ArrayList<>();

        static SelectItem parse(String text, RowsDataSet left, RowsDataSet right, int side) {
            String[] tokens = text.replace("+", " + ").trim().split("\\s+");
            SelectItem item = new SelectItem();
            List<String> names = new ArrayList<>();
            names.add(tokens[0]);
            int i = 1;
            while (i + 1 < tokens.length && "+".equals(tokens[i])) {
                names.add(tokens[i + 1]);
                i += 2;
            }
            if (i < tokens.length && "as".equalsIgnoreCase(tokens[i])) {
                i++;
            }
            for (String n : names) {
                int s = side >= 0 ? side : (left.has(n) ? 0 : 1);
                item.terms.add(new int[]{s, (s == 0 ? left : right).col(n)});
            }
            item.name = i < tokens.length ? tokens[i]
                    : (names.size() == 1 ? (item.terms.get(0)[0] == 0 ? left : right).fields.get(item.terms.get(0)[1]) : text.trim());
            return item;
        }

        Object eval(Object[] l, Object[] r) {
            if (terms.size() == 1) {
                Object[] src = terms.get(0)[0] == 0 ? l : r;
                return src == null ? null : src[terms.get(0)[1]];
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (int[] t : terms) {
                Object[] src = t[0] == 0 ? l : r;
                BigDecimal v = src == null ? null : toBigDecimal(src[t[1]]);
                if (v != null) {
                    sum = sum.add(v);
                }
            }
            return sum;
        }
    }

    private static final class ArrayRow implements Row {
        private final RowsDataSet ds;
        private final Object[] values;

        ArrayRow(RowsDataSet ds, Object[] values) {
            this.ds = ds;
            this.values = values;
        }

        @Override
        public Object get(String f) {
            return values[ds.col(f)];
        }

        @Override
        public BigDecimal getBigDecimal(String f) {
            return toBigDecimal(get(f));
        }

        @Override
        public Boolean getBoolean(String f) {
            Object v = get(f);
            if (v == null || v instanceof Boolean) {
                return (Boolean) v;
            }
            if (v instanceof Number) {
                return ((Number) v).intValue() != 0;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }

        @Override
        public Date getDate(String f) {
            Object v = get(f);
            if (v == null) {
                return null;
            }
            if (v instanceof Date) {
                return new Date(((Date) v).getTime());
            }
            if (v instanceof LocalDateTime) {
                return java.sql.Timestamp.valueOf((LocalDateTime) v);
            }
            if (v instanceof LocalDate) {
                return java.sql.Timestamp.valueOf(((LocalDate) v).atStartOfDay());
            }
            if (v instanceof OffsetDateTime) {
                return Date.from(((OffsetDateTime) v).toInstant());
            }
            throw new IllegalArgumentException("not a date: " + v);
        }

        @Override
        public Long getLong(String f) {
            return toLong(get(f));
        }

        @Override
        public String getString(String f) {
            Object v = get(f);
            if (v == null) {
                return null;
            }
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
    }

    static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    /** A value as a grouping/join key: numbers by value whatever their type or scale, dates by time. */
    private static Object keyOf(Object v) {
        if (v instanceof Number) {
            return toBigDecimal(v).stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compareValues(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
