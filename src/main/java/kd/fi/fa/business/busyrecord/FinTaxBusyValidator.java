/*
 * Validator the busy-record plug-in adds to its operation for national-standard (tax) business
 * bills. It holds no rule of its own.
 */
package kd.fi.fa.business.busyrecord;

/**
 * 国标业务单据校验
 */
public class FinTaxBusyValidator {
}
