package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * Small common helpers: empty checks, map merging and operation results.
 */
public class FaCommonUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Merges two maps of real card id to (depreciation use id to fin card id). Inner maps of the
     * same key are merged, so a card ends with one fin card id per depreciation use; on a clash the
     * second map wins. Neither argument is changed.
     */
    public static Map<Long, Map<Long, Long>> mergeMap(Map<Long, Map<Long, Long>> first, Map<Long, Map<Long, Long>> second) {
        return merge(first, second);
    }

    /**
     * The same merge as mergeMap, for maps keyed by text (for example the card number).
     */
    public static Map<String, Map<Long, Long>> mergeMap2(Map<String, Map<Long, Long>> first, Map<String, Map<Long, Long>> second) {
        return merge(first, second);
    }

    private static <K> Map<K, Map<Long, Long>> merge(Map<K, Map<Long, Long>> first, Map<K, Map<Long, Long>> second) {
        Map<K, Map<Long, Long>> result = new HashMap<>(16);
        for (Map<K, Map<Long, Long>> map : new Map[]{first, second}) {
            if (map == null) {
                continue;
            }
            for (Map.Entry<K, Map<Long, Long>> entry : map.entrySet()) {
                Map<Long, Long> inner = result.computeIfAbsent(entry.getKey(), k -> new HashMap<>(4));
                if (entry.getValue() != null) {
                    inner.putAll(entry.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Throws a KDBizException carrying the error and validation messages when the operation did
     * not succeed; a successful result passes silently.
     */
    public static void handleOperationResult(OperationResult result) {
        if (result == null || result.isSuccess()) {
            return;
        }
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        String message = infos == null || infos.isEmpty() ? result.getMessage()
                : infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
        throw new KDBizException(message);
    }
}
