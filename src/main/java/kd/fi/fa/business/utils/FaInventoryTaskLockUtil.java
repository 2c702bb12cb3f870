/*
 * Acquires and releases mutexes on inventory task records through the platform DataMutex service.
 * lock and both unlock overloads build their requests through getParamItem, so every request
 * carries the same group, entity, operation and source values, and a release lines up with the
 * lock it undoes. The map returned by lock can be passed straight to unlock(Map), which releases
 * only the ids whose lock was granted. Each call opens a new DataMutex in try-with-resources and
 * returns an empty map for empty input or an IOException.
 */
package kd.fi.fa.business.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mutex.DataMutex;

public class FaInventoryTaskLockUtil {

    /**
     * 锁定盘点任务
     */
    public static Map<String, Boolean> lock(Set<Object> taskIds) {
        // Null or empty input returns an empty map without creating a mutex.
        if (taskIds == null || taskIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // The mutex is closed after the single batch call; an IOException also returns an empty
        // map, so callers cannot tell a failure apart from having no ids.
        try (DataMutex dataMutex = DataMutex.create()) {
            List<Map<String, Object>> mutexRequireList = createParamList(taskIds);
            return dataMutex.batchrequire(mutexRequireList);
        } catch (IOException e) {
            return new HashMap<>(0);
        }
    }

    /**
     * 解锁盘点任务
     *
     * @param taskIds 盘点任务id
     * @return 解锁结果。true：解锁成功；false：解锁失败
     */
    public static Map<String, Boolean> unlock(Set<?> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return new HashMap<>(0);
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            List<Map<String, Object>> mutexRequireList = createParamList(taskIds);
            return dataMutex.batchRelease(mutexRequireList);
        } catch (IOException exception) {
            return new HashMap<>(0);
        }
    }

    /**
     * 解锁盘点任务
     */
    public static Map<String, Boolean> unlock(Map<String, Boolean> lockMap) {
        // Unlike the Set overload there is no null check, so a null lockMap throws
        // NullPointerException.
        if (lockMap.isEmpty()) {
            return new HashMap<>(0);
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            List<Map<String, Object>> mutexRequireList = createParamList(lockMap);
            return dataMutex.batchRelease(mutexRequireList);
        } catch (IOException exception) {
            return new HashMap<>(0);
        }
    }

    /**
     * Null ids are skipped, so the list can be shorter than the set; the set size is only an upper
     * bound for capacity.
     */
    private static List<Map<String, Object>> createParamList(Set<?> taskIds) {
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(taskIds.size());
        Map<String, Object> param;
        for (Object taskId : taskIds) {
            if (taskId == null) {
                continue;
            }
            param = getParamItem(taskId.toString());
            mutexRequireList.add(param);
        }
        return mutexRequireList;
    }

    /**
     * Only entries with a non-empty key and a value of Boolean.TRUE become release requests, e.g.
     * {"1"=true, "2"=false} releases only "1", so ids whose lock failed are never released.
     */
    private static List<Map<String, Object>> createParamList(Map<String, Boolean> lockMap) {
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockMap.size());
        for (Map.Entry<String, Boolean> entry : lockMap.entrySet()) {
            String taskId = entry.getKey();
            if (StringUtils.isEmpty(taskId) || !Boolean.TRUE.equals(entry.getValue())) {
                continue;
            }
            Map<String, Object> param = getParamItem(taskId);
            mutexRequireList.add(param);
        }
        return mutexRequireList;
    }

    /**
     * The capacity of 6 matches the six keys put below.
     */
    private static Map<String, Object> getParamItem(String taskId) {
        Map<String, Object> param;
        param = new HashMap<>(6);
        param.put("dataObjId", taskId);
        param.put("groupId", "fa_invent");
        param.put("entityKey", "fa_inventory_task");
        param.put("operationKey", "confirm");
        param.put("isStrict", true);
        param.put("callSource", "fa_invent");
        return param;
    }
}
