// Part of the host stand-in (not a host type): the registry of entity declarations
// (classpath metadata/<number>.entity) and the table DDL made from them.
package kd.bos.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

public class Metadata {
    private static Map<String, MainEntityType> types;

    /** The declared entity, or null. */
    public static MainEntityType find(String number) {
        return types().get(number.toLowerCase());
    }

    public static MainEntityType get(String number) {
        MainEntityType t = find(number);
        if (t == null) {
            throw new IllegalArgumentException("entity " + number + " is not declared in metadata/" + number + ".entity");
        }
        return t;
    }

    private static synchronized Map<String, MainEntityType> types() {
        if (types == null) {
            Map<String, MainEntityType> map = new LinkedHashMap<>();
            List<BasedataProp> refs = new ArrayList<>();
            for (String text : resources(".entity")) {
                MainEntityType t = parse(text, refs);
                map.put(t.getName().toLowerCase(), t);
            }
            for (BasedataProp p : refs) {
                MainEntityType target = p.getBaseEntityId() == null ? null : map.get(p.getBaseEntityId().toLowerCase());
                if (target != null && target.getPrimaryKey() instanceof TextProp) {
                    p.refer(p.getBaseEntityId(), " ");
                }
            }
            types = map;
        }
        return types;
    }

    /** Contents of every classpath file metadata/*<suffix>, in file-name order. */
    static List<String> resources(String suffix) {
        List<Path> files = new ArrayList<>();
        try {
            for (URL root : Collections.list(Metadata.class.getClassLoader().getResources("metadata"))) {
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> s = Files.list(Paths.get(root.toURI()))) {
                        s.filter(f -> f.toString().endsWith(suffix)).forEach(files::add);
                    }
                }
            }
            files.sort((a, b) -> a.getFileName().compareTo(b.getFileName()));
            List<String> texts = new ArrayList<>();
            for (Path f : files) {
                texts.add(Files.readString(f, StandardCharsets.UTF_8));
            }
            return texts;
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType parse(String text, List<BasedataProp> refs) {
        MainEntityType main = null;
        Deque<Object[]> open = new ArrayDeque<>();
        for (String raw : text.split("\n")) {
            String line = raw.replaceAll("#.*", "").stripTrailing();
            if (line.isBlank()) {
                continue;
            }
            int indent = line.length() - line.stripLeading().length();
            String[] t = line.trim().split("\\s+");
            if ("entity".equals(t[0])) {
                String mainOrg = null;
                String name = null;
                for (int i = 3; i < t.length; i++) {
                    if (t[i].startsWith("mainorg=")) {
                        mainOrg = t[i].substring(8);
                    } else if (t[i].startsWith("name=")) {
                        name = line.substring(line.indexOf("name=") + 5).trim();
                        break;
                    }
                }
                main = new MainEntityType(t[1], t[2], mainOrg, name);
                main.getProperties().add(new LongProp().init("id", "fid", Long.class, 0L, "id", false));
                open.push(new Object[]{-1, main});
                continue;
            }
            while ((Integer) open.peek()[0] >= indent) {
                open.pop();
            }
            DynamicObjectType parent = (DynamicObjectType) open.peek()[1];
            if ("entry".equals(t[0]) || "subentry".equals(t[0])) {
                EntityType entry = new EntityType(t[1], t[2]);
                entry.getProperties().add(new LongProp().init("id", "entry".equals(t[0]) ? "fentryid" : "fdetailid", Long.class, 0L, "id", false));
                entry.getProperties().add(new IntegerProp().init("seq", "fseq", Integer.class, 0, "seq", false));
                parent.getProperties().add(new EntryProp(entry).init(t[1], "", DynamicObjectCollection.class, null, t[1], false));
                main.getAllEntities().put(t[1], entry);
                open.push(new Object[]{indent, entry});
                continue;
            }
            String column = null;
            String ref = null;
            boolean must = false;
            boolean on = false;
            for (int i = 2; i < t.length; i++) {
                if ("->".equals(t[i])) {
                    ref = t[++i];
                } else if ("must".equals(t[i])) {
                    must = true;
                } else if ("default=1".equals(t[i])) { // a boolean that new objects start with true
                    on = true;
                } else {
                    column = "-".equals(t[i]) ? "" : t[i];
                }
            }
            if ("mulbasedata".equals(t[0]) && column == null) {
                column = parent.getAlias() + "_" + t[1]; // the rows' table
            }
            DynamicProperty p = property(t[0], t[1], column, must, on);
            if (p instanceof BasedataProp) {
                // org and user fields refer to bos_org / bos_user unless the line names another entity
                String base = ref != null ? ref : "org".equals(t[0]) ? "bos_org" : "user".equals(t[0]) ? "bos_user" : null;
                refs.add(((BasedataProp) p).refer(base, 0L));
            } else if (p instanceof MulBasedataProp) {
                refs.add(((BasedataProp) ((MulBasedataProp) p).getDynamicCollectionItemPropertyType().getProperty("fbasedataid")).refer(ref, 0L));
            }
            IDataEntityProperty old = parent.getProperties().get(t[1]);
            if (old != null) {
                parent.getProperties().set(parent.getProperties().indexOf(old), p);
            } else {
                parent.getProperties().add(p);
            }
        }
        return main;
    }

    private static DynamicProperty property(String kind, String name, String column, boolean must, boolean on) {
        boolean ref = kind.equals("basedata") || kind.equals("org") || kind.equals("user") || kind.equals("assistant");
        String col = column != null ? column : "f" + name + (ref ? "id" : "");
        switch (kind) {
            case "text":
            case "localetext":
                return new TextProp().init(name, col, String.class, null, name, must);
            case "long":
                return new LongProp().init(name, col, Long.class, 0L, name, must);
            case "int":
                return new IntegerProp().init(name, col, Integer.class, 0, name, must);
            case "decimal":
                return new DecimalProp().init(name, col, BigDecimal.class, BigDecimal.ZERO, name, must);
            case "amount":
                return new AmountProp().init(name, col, BigDecimal.class, BigDecimal.ZERO, name, must);
            case "qty":
                return new QtyProp().init(name, col, BigDecimal.class, BigDecimal.ZERO, name, must);
            case "date":
                return new DateProp().init(name, col, Date.class, null, name, must);
            case "boolean":
                return new BooleanProp().init(name, col, Boolean.class, on, name, must);
            case "basedata":
                return new BasedataProp().init(name, col, DynamicObject.class, null, name, must);
            case "org":
                return new OrgProp().init(name, col, DynamicObject.class, null, name, must);
            case "user":
                return new UserProp().init(name, col, DynamicObject.class, null, name, must);
            case "assistant":
                return new AssistantProp().init(name, col, DynamicObject.class, null, name, must);
            case "mulbasedata":
                // rows in a table of their own (col): row id fpkid, owner's id fid, the referenced
                // object under fbasedataid
                DynamicObjectType row = new DynamicObjectType(name, col);
                row.getProperties().add(new LongProp().init("id", "fpkid", Long.class, 0L, "id", false));
                row.getProperties().add(new BasedataProp().init("fbasedataid", "fbasedataid", DynamicObject.class, null, "fbasedataid", false));
                return new MulBasedataProp(row).init(name, "", DynamicObjectCollection.class, null, name, must);
            default:
                throw new IllegalArgumentException("unknown field kind " + kind + " of " + name);
        }
    }

    /** CREATE TABLE / ADD COLUMN statements for every declared table. */
    static List<String> ddl() {
        List<String> ddl = new ArrayList<>();
        for (MainEntityType t : types().values()) {
            table(t, null, ddl);
        }
        return ddl;
    }

    private static void table(DynamicObjectType t, String link, List<String> ddl) {
        Map<String, String> cols = new LinkedHashMap<>();
        if (link != null) {
            cols.put(link, "BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                table(((EntryProp) p).getDynamicCollectionItemPropertyType(), link == null ? "fid" : "fentryid", ddl);
            } else if (p instanceof MulBasedataProp) {
                table(((MulBasedataProp) p).getDynamicCollectionItemPropertyType(), "fid", ddl);
            } else if (!p.getAlias().isEmpty() && p != t.getPrimaryKey()) {
                cols.put(p.getAlias().toLowerCase(), sqlType(p));
            }
        }
        IDataEntityProperty pk = t.getPrimaryKey();
        ddl.add("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + pk.getAlias() + " "
                + (pk instanceof TextProp ? "VARCHAR(255)" : "BIGINT") + " PRIMARY KEY)");
        cols.forEach((c, type) -> ddl.add("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + c + " " + type));
    }

    private static String sqlType(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getEmptyId() instanceof String ? "VARCHAR(255) DEFAULT ' '" : "BIGINT DEFAULT 0";
        } else if (p instanceof LongProp) {
            return "BIGINT DEFAULT 0";
        } else if (p instanceof IntegerProp) {
            return "INT DEFAULT 0";
        } else if (p instanceof DecimalProp) {
            return "DECIMAL(23,10) DEFAULT 0";
        } else if (p instanceof DateProp) {
            return "TIMESTAMP";
        } else if (p instanceof BooleanProp) {
            return "CHAR(1) DEFAULT '0'";
        }
        return "VARCHAR(255) DEFAULT ' '";
    }
}
