// Stand-in for the host platform type kd.bos.threads.ThreadPools (the host cannot be had here).
package kd.bos.threads;

/** Runs each task at once on the calling thread. */
public class ThreadPools {
    public static void executeOnce(String name, Runnable r) {
        r.run();
    }
}
