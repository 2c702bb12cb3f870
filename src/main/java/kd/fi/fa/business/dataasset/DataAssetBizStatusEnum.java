/*
 * Business statuses of a data asset (t_fa_data_asset.fbizstatus), stored by name.
 */
package kd.fi.fa.business.dataasset;

/**
 * 原始凭证业务状态
 */
public enum DataAssetBizStatusEnum {
    READY,
    DELETE
}
