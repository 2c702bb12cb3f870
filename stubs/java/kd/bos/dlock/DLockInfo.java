// Stand-in for the host platform type kd.bos.dlock.DLockInfo (the host cannot be had here).
package kd.bos.dlock;

/** A held lock: its key and the thread that took it. */
public class DLockInfo {
    private final String key;
    private final String owner;

    public DLockInfo(String key, String owner) {
        this.key = key;
        this.owner = owner;
    }

    @Override
    public String toString() {
        return key + " held by " + owner;
    }
}
