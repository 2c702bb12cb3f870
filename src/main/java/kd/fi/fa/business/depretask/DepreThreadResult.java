/*
 * Collects what several worker threads return while forecasting depreciation: exceptions, the
 * numbers that still need depreciation, prefin card objects by id, and result maps by key. The
 * merge methods lock on the collection they write to, so threads can each hand in a batch at the
 * same time. The getters return the live collections themselves, not copies.
 */
package kd.fi.fa.business.depretask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 *
 * 并发预测分配线程数据处理结果
 */
public class DepreThreadResult {
    // 执行时发生的异常
    private final List<Exception> exceptions = new ArrayList<>();
    private final Set<String> needDepreFinNums = new HashSet<>();
    // 预测结果缓存
    Map<Long, DynamicObject> predictPrefinCardMap = new HashMap<>();
    /**
     * The initial capacity of 1000 lets many result keys be added before the map has to resize.
     */
    Map<String, Map<String, Object>> predictResultMap = new HashMap<>(1000);


    public List<Exception> getExceptions() {
        return exceptions;
    }

    public void addException(Exception exception){
        synchronized (this.exceptions) {
            exceptions.add(exception);
        }
    }

    public Set<String> getNeedDepreFinNums() {
        return needDepreFinNums;
    }

    /**
     * Adds the input to the existing set rather than replacing it, so numbers handed in by earlier
     * batches are kept and duplicates collapse.
     */
    public void setNeedDepreFinNums(Set<String> needDepreFinNumsIn) {
        synchronized (this.needDepreFinNums) {
            this.needDepreFinNums.addAll(needDepreFinNumsIn);
        }
    }

    public Map<Long, DynamicObject> getPredictPrefinCardMap() {
        return predictPrefinCardMap;
    }

    /**
     * An incoming entry replaces any existing entry with the same id, and ids that are not in the
     * input are kept, so the net effect equals a putAll under the lock.
     */
    public void putPredictPrefinCardMap(Map<Long, DynamicObject> predictPrefinCardMapIn) {
        synchronized (this.predictPrefinCardMap) {
            Set<Long> unUsedDynamicObjectId = predictPrefinCardMapIn.keySet();
            for (Long keyId: unUsedDynamicObjectId) {
                DynamicObject unUsedDynamicObjectInCards = predictPrefinCardMap.remove(keyId);
                if (unUsedDynamicObjectInCards != null) {
                    unUsedDynamicObjectInCards = null;
                }
            }
            for (Map.Entry<Long, DynamicObject> entry : predictPrefinCardMapIn.entrySet()) {
                this.predictPrefinCardMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public Map<String, Map<String, Object>> getPredictResultMap() {
        return predictResultMap;
    }

    /**
     * Merges the maps at the outer level only: if a key is already present, the incoming inner map
     * replaces the old one instead of being combined with it.
     */
    public void setPredictResultMap(Map<String, Map<String, Object>> predictResultMapIn) {
        synchronized (this.predictResultMap) {
            for (Map.Entry<String, Map<String, Object>> entry : predictResultMapIn.entrySet()) {
                this.predictResultMap.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
