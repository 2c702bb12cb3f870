/*
 * Kind of a row in the lock table: P is a parent lock held by one bill, C a row that carries
 * child (sub) locks, whose holders are listed in its detail entries.
 */
package kd.fi.fa.business.pclock.enums;

public enum PcLockType {
    P,
    C
}
