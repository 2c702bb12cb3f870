/*
 * Per-book cache of looked-up objects, kept by category and key. A miss calls the loader once and
 * keeps its result (a null result is not kept, so it is asked for again).
 */
package kd.fi.fa.business.depreciation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class ObjectPool<T> {

    private final Map<String, Map<Object, T>> pool = new HashMap<>();

    public T get(Object key, String category, Function<Object, ? extends T> loader) {
        Map<Object, T> objects = pool.computeIfAbsent(category, k -> new HashMap<>());
        T value = objects.get(key);
        if (value == null) {
            value = loader.apply(key);
            if (value != null) {
                objects.put(key, value);
            }
        }
        return value;
    }
}
