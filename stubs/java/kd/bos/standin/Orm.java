// Part of the host stand-in (not a host type): the ORM engine behind the query, load, save and delete
// helpers. It reads whole tables (and entry tables) into DynamicObjects and evaluates QFilters in Java.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class Orm {
    private static final Pattern ALIAS = Pattern.compile("(?i)^(\\S+)\\s+(?:as\\s+)?(\\S+)$");

    /** A header object, with the entry rows chosen for one flat row (entry name -> row, null = none). */
    private static class Scope {
        final DynamicObject head;
        final Map<String, DynamicObject> rows;

        Scope(DynamicObject head, Map<String, DynamicObject> rows) {
            this.head = head;
            this.rows = rows;
        }

        List<Object> values(String path) {
            List<Object> out = new ArrayList<>();
            collect(head, path.trim().toLowerCase().split("\\."), 0, out);
            return out;
        }

        private void collect(DynamicObject o, String[] segs, int i, List<Object> out) {
            if (o == null) {
                out.add(null);
                return;
            }
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            DynamicProperty p = o.getDynamicObjectType().getProperty(seg);
            if ((p instanceof EntryProp || p instanceof MulBasedataProp) && !last && rows.containsKey(seg)) {
                collect(rows.get(seg), segs, i + 1, out);
            } else if (p instanceof BasedataProp && (last || (i + 2 == segs.length && "id".equals(segs[i + 1])))) {
                out.add(o.get(seg + "_id"));
            } else if (last) {
                out.add(o.get(seg));
            } else {
                Object v = o.get(seg);
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        collect(row, segs, i + 1, out);
                    }
                } else {
                    collect((DynamicObject) v, segs, i + 1, out);
                }
            }
        }

        boolean matches(QFilter[] filters) {
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null && !f.test(this::values)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /** Compares two values as the ORM does: numbers numerically, dates by time, booleans as "1"/"0"; null when either is null. */
    public static Integer compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object norm(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        } else if (v instanceof Character) {
            return v.toString();
        } else if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        } else if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        try {
            return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static MainEntityType main(DynamicObjectType type) {
        return type instanceof MainEntityType ? (MainEntityType) type : Metadata.get(type.getName());
    }

    private static String pk(DynamicObjectType t) {
        return t.getPrimaryKey().getAlias();
    }

    private static String marks(int n) {
        return n == 0 ? "NULL" : String.join(",", Collections.nCopies(n, "?"));
    }

    // ---------------------------------------------------------------- loading

    private static List<DynamicObject> rows(MainEntityType t, String where, Object... params) {
        List<DynamicObject> heads = new ArrayList<>();
        for (Map<String, Object> r : Database.query("SELECT * FROM " + t.getAlias() + where + " ORDER BY " + pk(t), params)) {
            heads.add(fill(t, r));
        }
        entries(t, heads, "fid");
        return heads;
    }

    private static DynamicObject fill(DynamicObjectType t, Map<String, Object> r) {
        DynamicObject o = new DynamicObject(t);
        for (IDataEntityProperty p : t.getProperties()) {
            if (!p.getAlias().isEmpty() && !(p instanceof EntryProp) && r.containsKey(p.getAlias())) {
                o.set(p.getName(), r.get(p.getAlias()));
            }
        }
        o.getDataEntityState().setFromDatabase(true);
        return o;
    }

    private static void entries(DynamicObjectType t, List<DynamicObject> owners, String link) {
        if (owners.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        owners.forEach(o -> byId.put(o.getPkValue(), o));
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType et = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                List<DynamicObject> all = new ArrayList<>();
                for (Map<String, Object> r : Database.query("SELECT * FROM " + et.getAlias() + " WHERE " + link + " IN (" + marks(byId.size())
                        + ") ORDER BY " + link + ", fseq", byId.keySet().toArray())) {
                    DynamicObject row = fill(et, r);
                    byId.get(r.get(link)).getDynamicObjectCollection(p.getName()).add(row);
                    all.add(row);
                }
                entries(et, all, "fentryid");
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectType mt = ((MulBasedataProp) p).getDynamicCollectionItemPropertyType();
                for (Map<String, Object> r : Database.query("SELECT * FROM " + mt.getAlias() + " WHERE fid IN (" + marks(byId.size())
                        + ") ORDER BY fid, fpkid", byId.keySet().toArray())) {
                    byId.get(r.get("fid")).getDynamicObjectCollection(p.getName()).add(fill(mt, r));
                }
            }
        }
    }

    /** The referenced object; a bare object holding only the id when no row has that id. */
    public static DynamicObject loadReference(String entity, Object id) {
        MainEntityType t = entity == null ? null : Metadata.find(entity);
        if (t == null) {
            t = new MainEntityType(String.valueOf(entity), "", null, null);
            t.getProperties().add(new LongProp().init("id", "fid", Long.class, 0L, "id", false));
        } else {
            List<DynamicObject> found = rows(t, " WHERE " + pk(t) + " = ?", id);
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        DynamicObject bare = new DynamicObject(t);
        bare.set("id", id);
        return bare;
    }

    /** Whole objects matching the filters (an entry path matches when any entry row does). */
    public static List<DynamicObject> load(DynamicObjectType type, QFilter[] filters, String orderBy, int top) {
        List<Scope> found = new ArrayList<>();
        for (DynamicObject o : rows(main(type), "")) {
            Scope s = new Scope(o, Collections.emptyMap());
            if (s.matches(filters)) {
                found.add(s);
            }
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Scope s : order(found, orderBy, Collections.emptyMap(), top)) {
            out.add(s.head);
        }
        return out;
    }

    /** Whole objects with these ids, in the order of the ids; missing ids are left out. */
    public static List<DynamicObject> load(DynamicObjectType type, Object[] pks) {
        MainEntityType t = main(type);
        List<DynamicObject> out = new ArrayList<>();
        if (pks == null || pks.length == 0) {
            return out;
        }
        Map<String, DynamicObject> byId = new HashMap<>();
        for (DynamicObject o : rows(t, " WHERE " + pk(t) + " IN (" + marks(pks.length) + ")", pks)) {
            byId.put(o.getPkValue().toString(), o);
        }
        for (Object pk : pks) {
            DynamicObject o = pk == null ? null : byId.remove(pk.toString());
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    private static List<Scope> order(List<Scope> scopes, String orderBy, Map<String, String> aliases, int top) {
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<Scope> cmp = null;
            for (String item : orderBy.split(",")) {
                String[] t = item.trim().split("\\s+");
                String path = aliases.getOrDefault(t[0].toLowerCase(), t[0]);
                Comparator<Scope> c = (x, y) -> {
                    Object a = first(x.values(path));
                    Object b = first(y.values(path));
                    if (a == null || b == null) {
                        return a == null ? (b == null ? 0 : -1) : 1;
                    }
                    Integer r = compare(a, b);
                    return r == null ? a.toString().compareTo(b.toString()) : r;
                };
                c = t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            scopes.sort(cmp);
        }
        return top > 0 && scopes.size() > top ? scopes.subList(0, top) : scopes;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Flat rows: one per header, or one per row of the deepest entry the select, filters or order
     * name. Keys are the select items as written or their aliases ("x AS y", "x y"); a reference
     * gives its id.
     */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = Metadata.get(entity);
        Map<String, String> items = new LinkedHashMap<>();
        for (String item : select.split(",")) {
            String s = item.trim();
            if (!s.isEmpty()) {
                Matcher m = ALIAS.matcher(s);
                items.put(m.matches() ? m.group(2) : s, m.matches() ? m.group(1) : s);
            }
        }
        Map<String, String> aliases = new HashMap<>();
        items.forEach((k, v) -> aliases.put(k.toLowerCase(), v));
        List<String> paths = new ArrayList<>(items.values());
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.paths());
                }
            }
        }
        if (orderBy != null) {
            for (String o : orderBy.split(",")) {
                paths.add(aliases.getOrDefault(o.trim().split("\\s+")[0].toLowerCase(), o.trim().split("\\s+")[0]));
            }
        }
        List<String> chain = new ArrayList<>();
        for (String path : paths) {
            List<String> c = chain(t, path);
            if (c.size() > chain.size()) {
                chain = c;
            }
        }
        List<Scope> found = new ArrayList<>();
        for (DynamicObject head : rows(t, "")) {
            for (Map<String, DynamicObject> rows : combinations(head, chain)) {
                Scope s = new Scope(head, rows);
                if (s.matches(filters)) {
                    found.add(s);
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(t.getName(), t.getAlias());
        items.keySet().forEach(k -> rowType.getProperties().add(new DynamicProperty().init(k, "", Object.class, null, k, false)));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Scope s : order(found, orderBy, aliases, top)) {
            DynamicObject row = new DynamicObject(rowType);
            items.forEach((k, path) -> row.set(k, first(s.values(path))));
            result.add(row);
        }
        return result;
    }

    private static List<String> chain(MainEntityType t, String path) {
        List<String> chain = new ArrayList<>();
        DynamicObjectType cur = t;
        for (String seg : path.trim().toLowerCase().split("\\.")) {
            DynamicProperty p = cur.getProperty(seg);
            if (!(p instanceof EntryProp || p instanceof MulBasedataProp)) {
                break;
            }
            chain.add(seg);
            cur = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType()
                    : ((MulBasedataProp) p).getDynamicCollectionItemPropertyType();
        }
        return chain;
    }

    private static List<Map<String, DynamicObject>> combinations(DynamicObject head, List<String> chain) {
        List<Map<String, DynamicObject>> all = new ArrayList<>();
        all.add(new HashMap<>());
        for (int level = 0; level < chain.size(); level++) {
            String name = chain.get(level);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> c : all) {
                DynamicObject owner = level == 0 ? head : c.get(chain.get(level - 1));
                List<DynamicObject> rows = owner == null ? List.of() : owner.getDynamicObjectCollection(name);
                for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                    Map<String, DynamicObject> n = new HashMap<>(c);
                    n.put(name, row);
                    next.add(n);
                }
            }
            all = next;
        }
        return all;
    }

    // ---------------------------------------------------------------- saving and deleting

    private static boolean isNew(DynamicObject o) {
        Object pk = o.getPkValue();
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    /**
     * Inserts (new objects) or updates (loaded ones) the header, writes its entry and multi-select
     * rows (a loaded object's replace the stored ones) and gives id 0 a new id; null elements are
     * skipped. Returns the saved objects.
     */
    public static DynamicObject[] save(DynamicObject[] objs) {
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject o : objs) {
            if (o == null) {
                continue;
            }
            DynamicObjectType t = o.getDataEntityType();
            boolean update = o.getDataEntityState().getFromDatabase() && !isNew(o);
            if (isNew(o)) {
                o.set("id", Database.newId());
            }
            write(t, o, null, null, update);
            if (update) { // a new object adds its rows to any that its id already has
                deleteEntries(t, "?", new Object[]{o.getPkValue()}, "fid");
            }
            insertEntries(t, o, "fid");
            o.getDataEntityState().setFromDatabase(true);
            saved.add(o);
        }
        return saved.toArray(new DynamicObject[0]);
    }

    private static void write(DynamicObjectType t, DynamicObject o, String link, Object linkValue, boolean update) {
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p.getAlias().isEmpty() || p instanceof EntryProp || p instanceof MulBasedataProp || p == t.getPrimaryKey()) {
                continue;
            }
            Object v = o.get(p instanceof BasedataProp ? p.getName() + "_id" : p.getName());
            if (v == null && (p instanceof LongProp || p instanceof IntegerProp || p instanceof DecimalProp || p instanceof BooleanProp)) {
                v = p instanceof BooleanProp ? (Object) false : (Object) 0;
            }
            cols.add(p.getAlias());
            values.add(v);
        }
        if (link != null) {
            cols.add(link);
            values.add(linkValue);
        }
        if (update) {
            List<Object> args = new ArrayList<>(values);
            args.add(o.getPkValue());
            // a loaded object whose row was deleted meanwhile is written anew
            if (Database.update("UPDATE " + t.getAlias() + " SET " + String.join(" = ?, ", cols) + " = ? WHERE " + pk(t) + " = ?", args.toArray()) > 0) {
                return;
            }
        }
        values.add(0, o.getPkValue());
        cols.add(0, pk(t));
        Database.update("INSERT INTO " + t.getAlias() + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")", values.toArray());
    }

    private static void insertEntries(DynamicObjectType t, DynamicObject owner, String link) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType et = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                int seq = 0;
                for (DynamicObject row : owner.getDynamicObjectCollection(p.getName())) {
                    seq++;
                    if (isNew(row)) {
                        row.set("id", Database.newId());
                    }
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    write(et, row, link, owner.getPkValue(), false);
                    row.getDataEntityState().setFromDatabase(true);
                    insertEntries(et, row, "fentryid");
                }
            } else if (p instanceof MulBasedataProp) {
                for (DynamicObject row : owner.getDynamicObjectCollection(p.getName())) {
                    if (isNew(row)) {
                        row.set("id", Database.newId());
                    }
                    write(((MulBasedataProp) p).getDynamicCollectionItemPropertyType(), row, "fid", owner.getPkValue(), false);
                }
            }
        }
    }

    /** Deletes the entry rows (and their sub-entry rows) whose link column is among parentIds (SQL: marks or a select). */
    private static void deleteEntries(DynamicObjectType t, String parentIds, Object[] params, String link) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType et = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                deleteEntries(et, "SELECT " + pk(et) + " FROM " + et.getAlias() + " WHERE " + link + " IN (" + parentIds + ")", params, "fentryid");
                Database.update("DELETE FROM " + et.getAlias() + " WHERE " + link + " IN (" + parentIds + ")", params);
            } else if (p instanceof MulBasedataProp) {
                Database.update("DELETE FROM " + ((MulBasedataProp) p).getDynamicCollectionItemPropertyType().getAlias() + " WHERE fid IN (" + parentIds + ")", params);
            }
        }
    }

    /** Deletes the objects with these ids, entries included; returns the number of headers deleted. */
    public static int delete(DynamicObjectType type, Collection<?> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        MainEntityType t = main(type);
        Object[] params = ids.toArray();
        deleteEntries(t, marks(params.length), params, "fid");
        return Database.update("DELETE FROM " + t.getAlias() + " WHERE " + pk(t) + " IN (" + marks(params.length) + ")", params);
    }
}
