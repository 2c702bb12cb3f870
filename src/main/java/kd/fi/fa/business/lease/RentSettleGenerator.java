/*
 * Reverses (倒冲) the interest a lease contract has already settled for the days after its early
 * termination. For each contract the interest of the latest interest-detail rows dated after the
 * termination date, up to the last settled date, is summed. When that sum is not zero, the
 * reversal is booked on the termination date, in the period that holds it, twice: as a detail row
 * of source type B in the contract's interest detail and as a rent settlement of source type B with
 * the negated interest. Rows of source type B are skipped wherever balances are summed, so the
 * termination balances still come from the original rows.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.lease.InterestDetailSourceType;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaFindPeriodHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.po.GenInterestDetailParamPo;

/**
 * 租金结算生成器
 */
public class RentSettleGenerator {

    private final List<GenInterestDetailParamPo> params;

    public RentSettleGenerator(List<GenInterestDetailParamPo> params) {
        this.params = params;
    }

    /**
     * 倒冲终止日之后已结算的利息
     */
    public void reverse() {
        List<DynamicObject> reversalSettles = new ArrayList<>(params.size());
        List<DynamicObject> changedDetails = new ArrayList<>(params.size());
        for (GenInterestDetailParamPo param : params) {
            long contractId = param.getContractId();
            Date terminationDate = param.getTerminationDate();
            QFilter contractFilter = new QFilter("leasecontract", "=", contractId);
            // 最后结算日
            Date lastSettleDate = null;
            QFilter settleFilter = new QFilter("sourcetype", "=", InterestDetailSourceType.A.name());
            for (DynamicObject settle : QueryServiceHelper.query("fa_lease_rent_settle", "settledate",
                    new QFilter[]{contractFilter, settleFilter})) {
                Date settleDate = settle.getDate("settledate");
                if (lastSettleDate == null || DateUtil.compareDate(settleDate, lastSettleDate) > 0) {
                    lastSettleDate = settleDate;
                }
            }
            DynamicObject detail = BusinessDataServiceHelper.loadSingle("fa_interest_detail", contractFilter.toArray());
            if (lastSettleDate == null || detail == null) {
                continue;
            }
            DynamicObjectCollection detailEntry = detail.getDynamicObjectCollection("detailentry");
            BigDecimal settledInterest = BigDecimal.ZERO;
            for (DynamicObject row : detailEntry) {
                Date date = row.getDate("date");
                if (DateUtil.compareDate(date, terminationDate) <= 0 || DateUtil.compareDate(date, lastSettleDate) > 0
                        || InterestDetailSourceType.B.name().equals(row.getString("sourcetype"))
                        || !row.getBoolean("latestdata")) {
                    continue;
                }
                settledInterest = settledInterest.add(row.getBigDecimal("leaseliabint"));
            }
            if (settledInterest.signum() == 0) {
                continue;
            }
            BigDecimal reversalInterest = settledInterest.negate();
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, "fa_lease_contract", "org,number");
            long orgId = contract.getLong("org_id");
            DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init", "periodtype",
                    new QFilter("org", "=", orgId).toArray());
            long periodId = new FaFindPeriodHelper(leaseInit.getLong("periodtype")).findPeriodIdByDate(terminationDate);

            DynamicObject reversalRow = detailEntry.addNew();
            reversalRow.set("date", terminationDate);
            reversalRow.set("sourcetype", InterestDetailSourceType.B.name());
            reversalRow.set("leaseliabint", reversalInterest);
            reversalRow.set("latestdata", Boolean.TRUE);
            reversalRow.set("amortizationperiod_id", periodId);
            changedDetails.add(detail);

            DynamicObject settle = BusinessDataServiceHelper.newDynamicObject("fa_lease_rent_settle");
            settle.set("billno", contract.getString("number") + "-" + DateUtil.formatToString(terminationDate));
            settle.set("billstatus", BillStatus.C.name());
            settle.set("org_id", orgId);
            settle.set("leasecontract_id", contractId);
            settle.set("sourcetype", InterestDetailSourceType.B.name());
            settle.set("settledate", terminationDate);
            settle.set("amortizationperiod_id", periodId);
            settle.set("rent", BigDecimal.ZERO);
            settle.set("interest", reversalInterest);
            reversalSettles.add(settle);
        }
        if (!changedDetails.isEmpty()) {
            SaveServiceHelper.save(changedDetails.toArray(new DynamicObject[0]));
        }
        if (!reversalSettles.isEmpty()) {
            LeaseUtil.saveRentSettle(reversalSettles.toArray(new DynamicObject[0]), true);
        }
    }
}
