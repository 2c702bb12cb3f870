/*
 * Reverses a clearing bill audit on financial asset cards; the caller passes each card to handle
 * in turn. A card that has a partial clear entry gets the cleared share of value, depreciation,
 * impairment, net amount and residual value added back, and can also have its lease liability
 * restored from saved JSON. Every other card must have a full clear entry: its clearing period is
 * reset to 0 and its month and year change fields get back what the audit subtracted. In both
 * cases the adjustment flag decides whether depreciation is switched back on.
 */
package kd.fi.fa.business.dao.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.model.FaClearAjustField;
import kd.fi.fa.business.model.FaPartClearValue;
import kd.fi.fa.common.util.Fa;

public class ClearBillUnAuditHandler implements IBizSetCardDataHandler {

    /**
     * key = 卡片ID ,value = 部分报废值
     */
    private Map<Long, FaPartClearValue> partClearObjs;
    /**
     * key = 卡片ID ,value = 全部报废调整值
     */
    private Map<Long, FaClearAjustField> clearAllObjs;

    private Long periodId;

    private boolean isPartTermination = false;

    public void setIsPartTermination(boolean isPartTermination) {
        this.isPartTermination = isPartTermination;
    }

    @Override
    public void handle(DynamicObject finCard) {

        Long finCardPk = (Long) finCard.getPkValue();
        // A null partClearObjs map sends every card to the full clear branch, which then needs
        // clearAllObjs to hold the card's id.
        if (partClearObjs != null && partClearObjs.containsKey(finCardPk) ) {
            FaPartClearValue fcv = partClearObjs.get(finCardPk);

            // Adds back what the audit subtracted: 700 plus a cleared orginval of 300 returns the
            // original value to 1000.
            finCard.set("originalval", finCard.getBigDecimal("originalval").add(fcv.getOrginval()));
            finCard.set("accumdepre", finCard.getBigDecimal("accumdepre").add(fcv.getDepreAmount()));
            finCard.set("addupyeardepre", finCard.getBigDecimal("addupyeardepre"));
            finCard.set("decval", finCard.getBigDecimal("decval").add(fcv.getDeval()));
            finCard.set("netamount", finCard.getBigDecimal("netamount").add(fcv.getNetAmount()));
            finCard.set("preresidualval", finCard.getBigDecimal("preresidualval").add(fcv.getPreresidualval()));

            // Runs after the additions above, so originalamount and networth are rebuilt from the
            // restored figures.
            finCard.set("originalamount", finCard.getBigDecimal("originalval"));
            finCard.set("networth", finCard.getBigDecimal("netamount").add(finCard.getBigDecimal("decval")));
            finCard.set("monthorigvalchg", finCard.getBigDecimal("monthorigvalchg").add(fcv.getOrginval()));
            finCard.set("yearorigvalchg", finCard.getBigDecimal("yearorigvalchg").add(fcv.getOrginval()));
            finCard.set("monthdeprechg", finCard.getBigDecimal("monthdeprechg").add(fcv.getDeval()));
            finCard.set("monthaccumdeprechg", finCard.getBigDecimal("monthaccumdeprechg").add(fcv.getDepreAmount()));
            // Restores the lease liability from saved values rather than by adding back: the keys
            // o, p and n hold the values from before the clear.
            if (isPartTermination){

                JSONObject leasePartJson = fcv.getLeasePartJson();
                BigDecimal originVal = leasePartJson.getBigDecimal("o");
                finCard.set("leasedebtorigin", originVal);

                BigDecimal presentVal = leasePartJson.getBigDecimal("p");
                finCard.set("leasedebtpresent", presentVal);

                BigDecimal noConfirmFincost = leasePartJson.getBigDecimal("n");
                finCard.set("noconfirmfincost",noConfirmFincost);

                // When o is missing, so originVal is null, the full-name keys are read instead and
                // overwrite all three fields.
                if (originVal == null){
                    originVal = leasePartJson.getBigDecimal("leasedebtorigin");
                    finCard.set("leasedebtorigin", originVal);

                    presentVal = leasePartJson.getBigDecimal("leasedebtpresent");
                    finCard.set("leasedebtpresent", presentVal);

                    noConfirmFincost = leasePartJson.getBigDecimal("noconfirmfincost");
                    finCard.set("noconfirmfincost",noConfirmFincost);
                }
            }
            // The flag must be non-null; when it is set the card stays out of depreciation,
            // otherwise depreciation is switched back on.
            Boolean isadjustdepre = fcv.getIsadjustdepre();
            if (isadjustdepre) {
                finCard.set("isneeddepre", Boolean.valueOf(false));
            } else {
                finCard.set("isneeddepre", Boolean.valueOf(true));
            }
        } else {
            //撤回

            FaClearAjustField fcv = clearAllObjs.get(finCardPk);
            // Clears the period reference that the audit stamped on the card.
            finCard.set(id("clearperiod"), 0);
            // 审核时已冲减，这里加回

            BigDecimal ov = finCard.getBigDecimal("originalval");
            BigDecimal curValChg = finCard.getBigDecimal("monthorigvalchg");
            BigDecimal yearValChg = finCard.getBigDecimal("yearorigvalchg");
            BigDecimal curDeChg = finCard.getBigDecimal("monthdeprechg");
            BigDecimal curDeReady = finCard.getBigDecimal("decval");
            BigDecimal monthaccumdeprechgFin = finCard.getBigDecimal("monthaccumdeprechg");
            BigDecimal addupdepre = fcv.getAddupdepre();


            // Adds back the card's current original value, which reverses the audit's subtraction
            // as long as the value has not changed since then. For example, -1000 plus 1000 gives
            // 0.
            finCard.set("monthorigvalchg", curValChg.add(ov));
            finCard.set("yearorigvalchg", yearValChg.add(ov));

            finCard.set("monthdeprechg", curDeChg.add(curDeReady));
            // Adds back the same addupdepre that the audit subtracted from the month's accumulated
            // depreciation change.
            finCard.set("monthaccumdeprechg", monthaccumdeprechgFin.add(addupdepre));

            Boolean isadjustdepre = fcv.getIsadjustdepre();
            if (isadjustdepre) {
                finCard.set("isneeddepre", Boolean.valueOf(false));
            } else {
                finCard.set("isneeddepre", Boolean.valueOf(true));
            }

        }
    }

    /**
     * Used when both maps are known, so cards without a partial entry can be looked up in
     * clearAllObjs.
     */
    public ClearBillUnAuditHandler(Map<Long, FaPartClearValue> partClearObjs, Map<Long, FaClearAjustField> clearAllObjs) {
        this.partClearObjs = partClearObjs;
        this.clearAllObjs = clearAllObjs;
    }

    /**
     * Sets only the period id and the partial map, which leaves clearAllObjs null, so every card
     * passed to handle must then have an entry in partClearObjs.
     */
    public ClearBillUnAuditHandler(Long periodId, Map<Long, FaPartClearValue> partClearObjs) {
        this.partClearObjs = partClearObjs;
        this.periodId = periodId;
    }

    private static String id(String str) {
        return Fa.join("_", str, "Id");
    }

    public Map<Long, FaPartClearValue> getPartClearObjs() {
        return partClearObjs;
    }

    public void setPartClearObjs(Map<Long, FaPartClearValue> partClearObjs) {
        this.partClearObjs = partClearObjs;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}
