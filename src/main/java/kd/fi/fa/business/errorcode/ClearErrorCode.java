/*
 * Error codes raised while generating clear bills.
 */
package kd.fi.fa.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class ClearErrorCode {

    /**
     * The asset org has no usable asset book.
     */
    public static final ErrorCode NO_ASSETBOOK = new ErrorCode("NO_ASSETBOOK",
            ResManager.loadKDString("资产组织没有可用的资产账簿。", "ClearErrorCode_0", "fi-fa-business"));
}
