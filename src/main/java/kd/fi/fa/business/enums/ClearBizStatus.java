/*
 * Business status of a clear bill row (detail_entry.bizstatus), stored by name.
 */
package kd.fi.fa.business.enums;

/**
 * 清理单分录业务状态
 */
public enum ClearBizStatus {
    READY
}
