// Stand-in for the host platform type kd.bos.dlock.DLockInfo (the host cannot be had here).
package kd.bos.dlock;

/** Tells that a lock is held. */
public class DLockInfo {
}
