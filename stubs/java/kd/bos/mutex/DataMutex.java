// Stand-in for the host platform type kd.bos.mutex.DataMutex (the host cannot be had here).
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data locks held in this process, one per (groupId, entityKey, dataObjId). A lock stays held
 * after the DataMutex that took it is closed, until it is released. Results are keyed by dataObjId.
 */
public interface DataMutex extends Closeable {
    /** Takes each lock that is free (true); one already held is refused (false). */
    Map<String, Boolean> batchrequire(List<Map<String, Object>> list);

    /** Releases each lock; true when it was held. */
    Map<String, Boolean> batchRelease(List<Map<String, Object>> list);

    void close() throws IOException;

    static DataMutex create() {
        return new Local();
    }

    final class Local implements DataMutex {
        private static final Set<String> HELD = new HashSet<>();

        private static String key(Map<String, Object> p) {
            return p.get("groupId") + "/" + p.get("entityKey") + "/" + p.get("dataObjId");
        }

        @Override
        public Map<String, Boolean> batchrequire(List<Map<String, Object>> list) {
            Map<String, Boolean> result = new LinkedHashMap<>();
            synchronized (HELD) {
                for (Map<String, Object> p : list) {
                    result.put(String.valueOf(p.get("dataObjId")), HELD.add(key(p)));
                }
            }
            return result;
        }

        @Override
        public Map<String, Boolean> batchRelease(List<Map<String, Object>> list) {
            Map<String, Boolean> result = new LinkedHashMap<>();
            synchronized (HELD) {
                for (Map<String, Object> p : list) {
                    result.put(String.valueOf(p.get("dataObjId")), HELD.remove(key(p)));
                }
            }
            return result;
        }

        @Override
        public void close() {
        }
    }
}
