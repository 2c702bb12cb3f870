/*
 * How a whole-card clear treats accumulated depreciation (detail_entry.clearmethod), compared by
 * name: FIN and PRE take the clear row's accumulated depreciation, MERGE stops depreciation.
 */
package kd.fi.fa.business.enums;

/**
 * 清理折旧方式
 */
public enum ClearMethodAccumDepre {
    FIN,
    PRE,
    MERGE
}
