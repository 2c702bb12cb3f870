/*
 * Parent lock: moves the lock rows of the locked data from one holding bill to another.
 */
package kd.fi.fa.business.pclock.inter;

import kd.fi.fa.business.pclock.po.PcParentLockParameter;

public interface PcParentLock {

    void init(PcParentLockParameter parameter);

    void lock();

    void unlock();
}
