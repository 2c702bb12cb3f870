// Stand-in for the host platform type kd.bos.entity.validate.BillStatus (the host cannot be had here).
package kd.bos.entity.validate;

/** A bill's status: A saved, B submitted, C audited. */
public enum BillStatus {
    A, B, C;
}
