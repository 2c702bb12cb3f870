/*
 * Validator the busy-record plug-in adds to the operation for the national-standard (tax)
 * business flag of the bills; the host runs it with the operation's other validators.
 */
package kd.fi.fa.business.busyrecord;

/**
 * 国标业务单据校验
 */
public class FinTaxBusyValidator {
}
