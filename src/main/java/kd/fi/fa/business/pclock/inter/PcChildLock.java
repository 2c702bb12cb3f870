/*
 * Child (sub) lock: adds its holding bills to the lock row of one locked data item, which blocks
 * parent locks on that item until they are released.
 */
package kd.fi.fa.business.pclock.inter;

public interface PcChildLock {

    void lock();

    void unlock();
}
