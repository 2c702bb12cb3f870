// Stand-in for the host platform type kd.bos.dlock.DLock (the host cannot be had here).
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/**
 * A named lock held in this process: while one DLock holds a key, any other DLock of that key is
 * refused until the holder closes or the key is force-unlocked.
 */
public interface DLock extends AutoCloseable {
    static DLock create(String key) {
        return new Local(key);
    }

    /** Info on the lock when the key is held, null when it is free. */
    static DLockInfo getLockInfo(String key) {
        synchronized (Local.HOLDERS) {
            Local holder = Local.HOLDERS.get(key);
            return holder == null ? null : new DLockInfo();
        }
    }

    static void forceUnlock(String key) {
        synchronized (Local.HOLDERS) {
            Local.HOLDERS.remove(key);
            Local.HOLDERS.notifyAll();
        }
    }

    DLock fastMode();

    /** Takes the key when it is free (or already held by this lock); never waits. */
    boolean tryLock();

    /** Like {@link #tryLock()}, waiting up to waitMillis for the holder to let go. */
    boolean tryLock(long waitMillis);

    /** Lets go of the key if this lock holds it. */
    void close();

    final class Local implements DLock {
        private static final Map<String, Local> HOLDERS = new HashMap<>();
        private final String key;

        private Local(String key) {
            this.key = key;
        }

        @Override
        public DLock fastMode() {
            return this;
        }

        @Override
        public boolean tryLock() {
            return tryLock(0);
        }

        @Override
        public boolean tryLock(long waitMillis) {
            long deadline = System.currentTimeMillis() + waitMillis;
            synchronized (HOLDERS) {
                while (true) {
                    Local holder = HOLDERS.get(key);
                    if (holder == null || holder == this) {
                        HOLDERS.put(key, this);
                        return true;
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return false;
                    }
                    try {
                        HOLDERS.wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
        }

        @Override
        public void close() {
            synchronized (HOLDERS) {
                if (HOLDERS.get(key) == this) {
                    HOLDERS.remove(key);
                    HOLDERS.notifyAll();
                }
            }
        }
    }
}
