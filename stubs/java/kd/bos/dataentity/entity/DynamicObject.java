// Stand-in for the host platform type kd.bos.dataentity.entity.DynamicObject (the host cannot be had here).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.standin.Orm;

/**
 * Values by property name (case-insensitive). A reference holds its object, or only its id until it is
 * first read. "a.b" navigates references; "ref_id" reads and writes a reference's id.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(key(p.getName()), new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this));
            } else if (p instanceof MulBasedataProp) {
                values.put(key(p.getName()), new DynamicObjectCollection(((MulBasedataProp) p).getDynamicCollectionItemPropertyType(), this));
            }
        }
    }

    private static String key(String p) {
        return p.toLowerCase();
    }

    public Object get(String p) {
        String k = key(p);
        DynamicProperty prop = type.getProperty(k);
        if (values.containsKey(k)) {
            Object v = values.get(k);
            if (prop instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                v = Orm.loadReference(((BasedataProp) prop).getBaseEntityId(), v);
                values.put(k, v);
            }
            return v;
        }
        if (prop != null) {
            return prop.getDefaultValue();
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            String head = k.substring(0, dot);
            String rest = k.substring(dot + 1);
            if ("id".equals(rest) && type.getProperty(head) instanceof BasedataProp) {
                return get(head + "_id");
            }
            Object v = get(head);
            return v instanceof DynamicObject ? ((DynamicObject) v).get(rest) : null;
        }
        if (k.endsWith("_id") && type.getProperty(k.substring(0, k.length() - 3)) instanceof BasedataProp) {
            String ref = k.substring(0, k.length() - 3);
            Object v = values.get(ref);
            return v == null ? ((BasedataProp) type.getProperty(ref)).getEmptyId() : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        throw new IllegalArgumentException("property " + p + " is not in " + type.getName());
    }

    public Object get(int i) {
        return get(type.getProperties().get(i).getName());
    }

    public BigDecimal getBigDecimal(String p) {
        Object v = get(p);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String p) {
        return toBoolean(get(p));
    }

    public Date getDate(String p) {
        return (Date) get(p);
    }

    public DynamicObject getDynamicObject(String p) {
        return (DynamicObject) get(p);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String p) {
        return (DynamicObjectCollection) get(p);
    }

    public int getInt(String p) {
        return (int) getLong(p);
    }

    public long getLong(String p) {
        Object v = get(p);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        } else if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public String getString(String p) {
        Object v = get(p);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public ILocaleString getLocaleString(String p) {
        Object v = get(p);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk.getName());
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String p) {
        return type.getProperty(p) != null;
    }

    public void set(String p, Object v) {
        String k = key(p);
        DynamicProperty prop = type.getProperty(k);
        if (prop == null) {
            int dot = k.indexOf('.');
            if (dot > 0 && get(k.substring(0, dot)) instanceof DynamicObject) {
                getDynamicObject(k.substring(0, dot)).set(k.substring(dot + 1), v);
                return;
            }
            if (k.endsWith("_id") && type.getProperty(k.substring(0, k.length() - 3)) instanceof BasedataProp) {
                k = k.substring(0, k.length() - 3);
                prop = type.getProperty(k);
                v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            } else {
                throw new IllegalArgumentException("property " + p + " is not in " + type.getName());
            }
        }
        values.put(k, convert(prop, v));
    }

    public void set(IDataEntityProperty p, Object v) {
        set(p.getName(), v);
    }

    private static Object convert(DynamicProperty prop, Object v) {
        if (v == null) {
            return null;
        } else if (prop instanceof BasedataProp) {
            if (v instanceof DynamicObject) {
                return v;
            }
            Object empty = ((BasedataProp) prop).getEmptyId();
            if (empty instanceof String) {
                return v.toString().isBlank() ? null : v.toString();
            }
            long id = v instanceof Number ? ((Number) v).longValue() : v.toString().isBlank() ? 0L : Long.parseLong(v.toString().trim());
            return id == 0L ? null : (Object) id;
        } else if (prop instanceof LongProp) {
            return v instanceof Long ? v : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        } else if (prop instanceof IntegerProp) {
            return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
        } else if (prop instanceof DecimalProp) {
            return v instanceof BigDecimal ? v : v.toString().isBlank() ? null : new BigDecimal(v.toString().trim());
        } else if (prop instanceof BooleanProp) {
            return toBoolean(v);
        } else if (prop instanceof DateProp) {
            return v.getClass() == Date.class ? v : new Date(((Date) v).getTime());
        } else if (prop instanceof TextProp) {
            return v instanceof Enum ? ((Enum<?>) v).name() : v.toString();
        }
        return v;
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }
}
