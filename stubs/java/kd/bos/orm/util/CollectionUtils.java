// Stand-in for the host platform type kd.bos.orm.util.CollectionUtils (the host cannot be had here).
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
