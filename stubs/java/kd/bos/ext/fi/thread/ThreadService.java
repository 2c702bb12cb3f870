// Stand-in for the host platform type kd.bos.ext.fi.thread.ThreadService (the host cannot be had here).
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/** Runs each task at once on the calling thread and returns its completed Future. */
public class ThreadService {
    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            future.complete(task.call());
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext ctx) {
        return submit(task, type);
    }
}
