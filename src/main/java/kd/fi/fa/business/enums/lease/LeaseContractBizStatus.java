/*
 * Business states of a lease-in contract, A to D, plus a lookup that turns a state into the
 * localized message refusing a partial termination.
 */
package kd.fi.fa.business.enums.lease;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 拆入合同业务状态
 */
@SdkDeprecated
public enum LeaseContractBizStatus {
    /**
     * 生效/待生效
     */
    A,
    /**
     * 已终止
     */
    B,
    /**
     * 已变更
     */
    C,
    /**
     * 部分终止
     */
    D;

    /**
     * Compares bizStatus with the constant names. B, C or D give a localized refusal. A, null or
     * any other text give an empty string.
     */
    public static String getPartTerErrorMsg(String bizStatus){
        if(B.name().equals(bizStatus)){
            return ResManager.loadKDString("合同业务状态为已终止，不允许做租赁部分终止。", "LeaseContractBizStatus_0",
                    "fi-fa-business");
        } else if(C.name().equals(bizStatus)){
            return ResManager.loadKDString("合同业务状态为变更，不允许做租赁部分终止。", "LeaseContractBizStatus_1",
                    "fi-fa-business");
        } else if(D.name().equals(bizStatus)){
            return ResManager.loadKDString("合同业务状态为部分终止，不允许做租赁部分终止。", "LeaseContractBizStatus_2",
                    "fi-fa-business");
        }
        return "";
    }
}
