/*
 * Applies an audited clearing bill to financial asset cards. The caller builds two maps keyed by
 * card id and then calls handle once for each card. A card found in the partial clear map has its
 * cleared share of original value, depreciation, impairment, net amount and residual value
 * subtracted, and can also have its lease liability recomputed. Every other card is treated as
 * fully cleared: it is stamped with the clearing period, its month and year change fields are
 * offset, and the adjustment flag and clearing method then decide whether its depreciation figures
 * are rebuilt. setIsPartTermination must be called before handle for the lease step to run.
 */
package kd.fi.fa.business.dao.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.enums.ClearMethodAccumDepre;
import kd.fi.fa.business.model.FaClearAjustField;
import kd.fi.fa.business.model.FaPartClearValue;
import kd.fi.fa.common.util.Fa;

public class ClearBillAuditHandler implements IBizSetCardDataHandler {

    /**
     * key = 卡片ID ,value = 部分报废值
     */
    private Map<Long, FaPartClearValue> partClearObjs;
    /**
     * key = 卡片ID ,value = 全部报废调整值
     */
    private Map<Long, FaClearAjustField> clearAllObjs;

    /**
     * Written into the card's clearperiod id only in the full clear branch; the partial branch
     * resets that id to 0.
     */
    private Object periodPK;

    /**
     * When true, the partial clear branch also recomputes the three lease liability fields from
     * the value's lease JSON.
     */
    private boolean isPartTermination = false;

    public ClearBillAuditHandler(Object periodPK, Map<Long, FaPartClearValue> partClearObjs, Map<Long, FaClearAjustField> clearAllObjs) {
        this.periodPK = periodPK;
        this.partClearObjs = partClearObjs;
        this.clearAllObjs = clearAllObjs;
    }

    public void setIsPartTermination(boolean isPartTermination) {
        this.isPartTermination = isPartTermination;
    }

    @Override
    public void handle(DynamicObject finCard) {
        // The primary key is cast to Long, so it must be a Long in order to match the map keys.
        Long finCardPk = (Long) finCard.getPkValue();
        // A card with no partial clear entry falls into the full clear branch, where fcv is used
        // without a null check, so it must then have an entry in clearAllObjs.
        if (partClearObjs.get(finCardPk) != null) {
            FaPartClearValue fcv = partClearObjs.get(finCardPk);
            BigDecimal oldOriginalVal = finCard.getBigDecimal("originalval");
            // Subtracts the cleared share. For example, an original value of 1000 with a cleared
            // orginval of 300 leaves 700.
            finCard.set("originalval", oldOriginalVal.subtract(fcv.getOrginval()));
            finCard.set("accumdepre", finCard.getBigDecimal("accumdepre").subtract(fcv.getDepreAmount()));
            finCard.set("addupyeardepre", finCard.getBigDecimal("addupyeardepre"));
            finCard.set("decval", finCard.getBigDecimal("decval").subtract(fcv.getDeval()));
            finCard.set("netamount", finCard.getBigDecimal("netamount").subtract(fcv.getNetAmount()));
            finCard.set("preresidualval", finCard.getBigDecimal("preresidualval").subtract(fcv.getPreresidualval()));
            // Must run after the original value update, because it copies the already reduced
            // value: 700 in the example above.
            finCard.set("originalamount", finCard.getBigDecimal("originalval"));
            // Rebuilt from the updated netamount and decval. For example, a net amount of 400 and
            // a decval of 50 give a networth of 450.
            finCard.set("networth", finCard.getBigDecimal("netamount").add(finCard.getBigDecimal("decval")));
            finCard.set(id("clearperiod"), 0L);
            finCard.set("monthorigvalchg", finCard.getBigDecimal("monthorigvalchg").subtract(fcv.getOrginval()));
            finCard.set("yearorigvalchg", finCard.getBigDecimal("yearorigvalchg").subtract(fcv.getOrginval()));
            finCard.set("monthdeprechg", finCard.getBigDecimal("monthdeprechg").subtract(fcv.getDeval()));
            finCard.set("monthaccumdeprechg", finCard.getBigDecimal("monthaccumdeprechg").subtract(fcv.getDepreAmount()));

            // Unboxed by the if below, so a null flag would throw a NullPointerException.
            Boolean isadjustdepre = fcv.getIsadjustdepre();// 减值处置
            if (isPartTermination){
                JSONObject leasePartJson = fcv.getLeasePartJson();
                // The keys o0, p0 and n0 hold the remaining lease debt origin, lease debt present
                // and unconfirmed financing cost. The terminated share is subtracted from each of
                // them, and each must be present, or subtract would be called on null.
                BigDecimal originRest = leasePartJson.getBigDecimal("o0");
                BigDecimal leaseDebtOrigin = originRest.subtract(fcv.getLeasedebtorigin());
                finCard.set("leasedebtorigin", leaseDebtOrigin);

                BigDecimal presentRest = leasePartJson.getBigDecimal("p0");
                BigDecimal leaseDebtPresent = presentRest.subtract(fcv.getLeasedebtpresent());
                finCard.set("leasedebtpresent", leaseDebtPresent);

                BigDecimal noconfirmRest = leasePartJson.getBigDecimal("n0");
                BigDecimal noConfirmCost = noconfirmRest.subtract(fcv.getNoconfirmfincost());
                finCard.set("noconfirmfincost",noConfirmCost);
            }
            // With the adjustment flag set, the card takes this month's depreciation from the bill
            // and stops depreciating; otherwise depreciation stays on.
            if (isadjustdepre) {
                // 本月折旧
                finCard.set("monthdepre", fcv.getMonthadjustdepreforcur());
                // 不计提折旧
                finCard.set("isneeddepre", false);
            } else {
                // 计提折旧
                finCard.set("isneeddepre", true);
            }
        } else {
            FaClearAjustField fcv = clearAllObjs.get(finCardPk);
            // Periods and card totals below are taken before any changes, so each change field is
            // offset by the card's full value. For example, a monthorigvalchg of 0 with an
            // original value of 1000 becomes -1000.
            finCard.set(id("clearperiod"), periodPK);
            // 反审核时会加回，所以这里先冲减
            BigDecimal ov = finCard.getBigDecimal("originalval");
            BigDecimal curValChg = finCard.getBigDecimal("monthorigvalchg");
            BigDecimal yearValChg = finCard.getBigDecimal("yearorigvalchg");
            BigDecimal curDeChg = finCard.getBigDecimal("monthdeprechg");
            BigDecimal curDeReady = finCard.getBigDecimal("decval");
            BigDecimal monthaccumdeprechgFin = finCard.getBigDecimal("monthaccumdeprechg");
            // The accumulated depreciation up to the clearing period, as carried by the bill; it
            // offsets monthaccumdeprechg and becomes the new accumdepre for the FIN and PRE
            // methods.
            BigDecimal addupdepre = fcv.getAddupdepre();

            // 本月原值变化 = (本月原值变化 - 原值)
            finCard.set("monthorigvalchg", curValChg.subtract(ov));
            // 本年原值变化 = (本年原值变化 - 原值)
            finCard.set("yearorigvalchg", yearValChg.subtract(ov));
            // 本月减值变化 = (本月减值变化 - 减值准备)
            finCard.set("monthdeprechg", curDeChg.subtract(curDeReady));
            // 本月累计折旧变化 = (本月累计折旧变化 - 累计折旧(截止到当期))
            finCard.set("monthaccumdeprechg", monthaccumdeprechgFin.subtract(addupdepre));

            Boolean isadjustdepre = fcv.getIsadjustdepre();// 减值处置
            String clearMethod = fcv.getClearMethod();
            // This block reads the card's monthdepre as oldMonthdepre before writing the adjusted
            // month's depreciation, so the old month is taken out and the adjusted one put in.
            if (isadjustdepre) {
                // 不计提折旧
                finCard.set("isneeddepre", false);

                // 累计折旧 = (累计折旧 - 本月折旧 + 本月折旧(当前))
                BigDecimal oldAccumDepre = finCard.getBigDecimal("accumdepre");
                BigDecimal oldMonthdepre = finCard.getBigDecimal("monthdepre");
                // 本月折旧
                finCard.set("monthdepre", fcv.getMonthadjustdepreforcur());
                BigDecimal newAccumDepre = oldAccumDepre.subtract(oldMonthdepre).add(fcv.getMonthadjustdepreforcur());
                finCard.set("accumdepre", newAccumDepre);

                // 净值 = (原值 - 累计折旧)
                BigDecimal originalVal = finCard.getBigDecimal("originalval");
                BigDecimal newNetWorth = originalVal.subtract(newAccumDepre);
                finCard.set("networth", newNetWorth);

                // 账面净值金额 = (净值 - 待抵减值)
                BigDecimal decVal = finCard.getBigDecimal("decval");
                BigDecimal newNetAmount = newNetWorth.subtract(decVal);
                finCard.set("netamount", newNetAmount);

                // 报废期间为第一期时，本年折旧即本月折旧
                int periodnumber = fcv.getClearPeriodNumber();
                // In the first period of the year, the year-to-date depreciation is only this
                // month's.
                if (periodnumber == 1) {
                    // 本年折旧 = 本月折旧
                    finCard.set("addupyeardepre", fcv.getMonthadjustdepreforcur());
                } else {
                    // 本年折旧 = (本年折旧 - 本月折旧 + 本月折旧(减值处理中))
                    BigDecimal oldYearDepre = finCard.getBigDecimal("addupyeardepre");
                    finCard.set("addupyeardepre", oldYearDepre.subtract(oldMonthdepre).add(fcv.getMonthadjustdepreforcur()));
                }

                // 本月折旧率 = 本月折旧 / 原值
                BigDecimal monthDepreRate = originalVal.compareTo(new BigDecimal(0)) == 0 ? new BigDecimal(0) : fcv.getMonthadjustdepreforcur().divide(originalVal, 4, RoundingMode.HALF_UP);
                finCard.set("monthdeprerate", monthDepreRate);
            }
            // clearMethod must not be null. This check runs after the adjustment block, so when
            // both apply it overwrites accumdepre, networth, netamount and addupyeardepre, reading
            // the monthdepre that block left.
            if (clearMethod.equals(ClearMethodAccumDepre.FIN.name()) || clearMethod.equals(ClearMethodAccumDepre.PRE.name())) {
                finCard.set("isneeddepre", false);

                // 累计折旧 = 截止到当期的累计折旧
                BigDecimal oldAccumDepre = finCard.getBigDecimal("accumdepre");
                BigDecimal oldMonthdepre = finCard.getBigDecimal("monthdepre");
                finCard.set("accumdepre", addupdepre);

                // 本月折旧 = 新 - 旧
                BigDecimal monthdepre = addupdepre.subtract(oldAccumDepre.subtract(oldMonthdepre));
                finCard.set("monthdepre", monthdepre);

                // 净值 = (原值 - 累计折旧)
                BigDecimal originalVal = finCard.getBigDecimal("originalval");
                BigDecimal newNetWorth = originalVal.subtract(addupdepre);
                finCard.set("networth", newNetWorth);

                // 账面净值金额 = (净值 - 待抵减值)
                BigDecimal decVal = finCard.getBigDecimal("decval");
                BigDecimal newNetAmount = newNetWorth.subtract(decVal);
                finCard.set("netamount", newNetAmount);

                // 本年折旧 = (旧本年折旧 - 旧本月折旧 + 新本月折旧)
                BigDecimal oldYearDepre = finCard.getBigDecimal("addupyeardepre");
                int periodnumber = fcv.getClearPeriodNumber();
                if (periodnumber == 1) {
                    // 本年折旧 = 本月折旧
                    finCard.set("addupyeardepre", monthdepre);
                } else {
                    finCard.set("addupyeardepre", oldYearDepre.subtract(oldMonthdepre).add(monthdepre));
                }


                // 本月折旧率 = 本月折旧 / 原值
                BigDecimal monthDepreRate = originalVal.compareTo(new BigDecimal(0)) == 0 ? new BigDecimal(0) : monthdepre.divide(originalVal, 4, RoundingMode.HALF_UP);
                finCard.set("monthdeprerate", monthDepreRate);

                //工作量
                BigDecimal depredamount = fcv.getDepredamount();
                BigDecimal olddepredamount = finCard.getBigDecimal("depredamount");
                BigDecimal oldMonthDepredamount = finCard.getBigDecimal("addidepreamount");
                finCard.set("depredamount", depredamount);
                BigDecimal monthDepredamount = depredamount.subtract(olddepredamount.subtract(oldMonthDepredamount));
                finCard.set("addidepreamount", monthDepredamount);

            } else if (clearMethod.equals(ClearMethodAccumDepre.MERGE.name())) {
                // 不计提折旧
                finCard.set("isneeddepre", false);
            }
        }
    }

    /**
     * Builds the id key of a reference field by passing the name, "Id" and the separator "_" to
     * Fa.join; it is used for clearperiod.
     */
    private static String id(String str) {
        return Fa.join("_", str, "Id");
    }

    public Map<Long, FaPartClearValue> getPartClearObjs() {
        return partClearObjs;
    }

    public void setPartClearObjs(Map<Long, FaPartClearValue> partClearObjs) {
        this.partClearObjs = partClearObjs;
    }

    /**
     * Returns the same value that the constructor stored as periodPK.
     */
    public Object getPeriodId() {
        return periodPK;
    }

    public void setPeriodId(Object periodId) {
        this.periodPK = periodId;
    }
}
