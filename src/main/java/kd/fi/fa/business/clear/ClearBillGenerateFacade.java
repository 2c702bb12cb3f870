/*
 * Entry points other modules use to generate clear bills and to complete a built clear bill's rows.
 */
package kd.fi.fa.business.clear;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.clear.convertor.LeaseContract2ClearBillConvertor;
import kd.fi.fa.common.util.FaCurrencyUtil;

public class ClearBillGenerateFacade {

    /**
     * 租赁合同终止生成清理单（保存、提交、审核）
     */
    public void generateClearBillByLease(long contractId, long changeModeId, Date leaseTerminationDate) {
        new ClearBillHDGenerator(new LeaseContract2ClearBillConvertor(changeModeId, leaseTerminationDate))
                .generate(contractId, "fa_lease_contract");
    }

    /**
     * Completes each row of a built clear bill from its fin card before save: the cleared
     * accumulated depreciation is the card's (originalval - netamount - decval) times the row's
     * clearrate, and the cleared net amount is assetvalue - addupdepre - decval, both rounded to
     * the row's base currency. The row's assetvalue and decval must be set already.
     * resetCardValues is not read.
     */
    public void resetBeforeSave(DynamicObject clearBill, boolean resetCardValues) {
        for (DynamicObject row : clearBill.getDynamicObjectCollection("detail_entry")) {
            DynamicObject finCard = row.getDynamicObject("fincard");
            if (finCard == null) {
                continue;
            }
            DynamicObject currency = row.getDynamicObject("basecurrency");
            BigDecimal rate = row.getBigDecimal("clearrate");
            BigDecimal accumDepre = finCard.getBigDecimal("originalval").subtract(finCard.getBigDecimal("netamount"))
                    .subtract(finCard.getBigDecimal("decval"));
            BigDecimal addupDepre = FaCurrencyUtil.parseByCurAmtPrecision(currency, accumDepre.multiply(rate));
            row.set("addupdepre", addupDepre);
            row.set("netamount", row.getBigDecimal("assetvalue").subtract(addupDepre).subtract(row.getBigDecimal("decval")));
        }
    }
}
