// Stand-in for the host platform type kd.bos.cache.ThreadCache (the host cannot be had here).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** A per-thread memo: a value is computed once per key and thread. */
public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier) {
        Map<Object, Object> map = CACHE.get();
        if (map.containsKey(key)) {
            return (T) map.get(key);
        }
        T value = supplier.get();
        map.put(key, value);
        return value;
    }

    public static <T> T get(Object key, Supplier<T> supplier, boolean b) {
        return get(key, supplier);
    }

    public static void put(Object key, Object value) {
        CACHE.get().put(key, value);
    }
}
