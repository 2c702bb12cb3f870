/*
 * Outcome recorded in the operation log.
 */
package kd.fi.fa.business.enums.depre;

public enum FaOperationStatusEnum {
    SUCCESS,
    FAILED
}
