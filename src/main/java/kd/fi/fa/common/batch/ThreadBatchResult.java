/*
 * Outcome of one batch of a multi-threaded job: its index, size and the rows it processed, or the
 * exception it failed with. analyse sums the batches of a job and fails it when a batch failed.
 */
package kd.fi.fa.common.batch;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;

public class ThreadBatchResult {

    private final int batchIndex;
    private final int batchSize;
    private final int processCnt;
    private final Exception error;

    private ThreadBatchResult(int batchIndex, int batchSize, int processCnt, Exception error) {
        this.batchIndex = batchIndex;
        this.batchSize = batchSize;
        this.processCnt = processCnt;
        this.error = error;
    }

    public static ThreadBatchResult success(int batchIndex, int batchSize, int processCnt) {
        return new ThreadBatchResult(batchIndex, batchSize, processCnt, null);
    }

    public static ThreadBatchResult failure(int batchIndex, int batchSize, Exception e) {
        return new ThreadBatchResult(batchIndex, batchSize, 0, e);
    }

    /**
     * Logs the totals; throws when any batch failed, naming the failed batches and the first
     * error.
     */
    public static void analyse(List<ThreadBatchResult> results, Log logger) {
        int total = results.stream().mapToInt(r -> r.batchSize).sum();
        int processed = results.stream().mapToInt(r -> r.processCnt).sum();
        List<ThreadBatchResult> failed = results.stream().filter(r -> r.error != null).collect(Collectors.toList());
        logger.info("批次数{}，数据{}条，处理{}条，失败批次数{}", results.size(), total, processed, failed.size());
        if (!failed.isEmpty()) {
            String indexes = failed.stream().map(r -> String.valueOf(r.batchIndex)).collect(Collectors.joining(","));
            throw new KDBizException(String.format(ResManager.loadKDString("批次%1$s处理失败：%2$s", "ThreadBatchResult_0", "fi-fa-business"),
                    indexes, failed.get(0).error.getMessage()));
        }
    }
}
