/*
 * Builds the renewal contract of an expiry termination. The renewal is a copy of the source
 * contract that starts the day after the source's lease end and ends on the renewal end date. It
 * points back at the source through srccontract. It starts as a new, saved (not submitted)
 * contract of source type A, and its termination results are cleared. Only the pay rules still
 * running at the source's lease end are carried over, moved onto the renewal term.
 */
package kd.fi.fa.business.lease.convert;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.BillStatus;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.enums.lease.LeaseContractRentSettleStatus;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.common.util.DateUtil;

/**
 * 租赁合同生成续租合同
 */
public class LeaseContract2LeaseContractConverter extends AbstractLeaseContractConverter {

    /**
     * 源合同ID -> 续租结束日期
     */
    private final Map<Object, Date> contractRenewalEndDateMap;

    public LeaseContract2LeaseContractConverter(Map<Object, Date> contractRenewalEndDateMap) {
        this.contractRenewalEndDateMap = contractRenewalEndDateMap;
    }

    @Override
    protected Object[] getSrcContractIds() {
        return contractRenewalEndDateMap.keySet().toArray();
    }

    @Override
    protected DynamicObject convert(DynamicObject srcContract) {
        Date srcEndDate = srcContract.getDate("leaseenddate");
        Date startDate = DateUtil.addDay(srcEndDate, 1);
        Date endDate = contractRenewalEndDateMap.get(srcContract.getPkValue());
        DynamicObject renewal = (DynamicObject) new CloneUtils(true, true).clone(srcContract);
        renewal.set("number", srcContract.getString("number") + "_R");
        renewal.set("billno", null);
        renewal.set("srccontract", srcContract);
        renewal.set("leasestartdate", startDate);
        renewal.set("leaseenddate", endDate);
        renewal.set("freeleasestartdate", null);
        renewal.set("initconfirmdate", null);
        renewal.set("billstatus", BillStatus.A.name());
        renewal.set("bizstatus", LeaseContractBizStatus.A.name());
        renewal.set("sourcetype", LeaseContractSourceType.A.name());
        renewal.set("rentsettlestatus", LeaseContractRentSettleStatus.A.name());
        renewal.set("transitionplan", null);
        renewal.set("leaseterminationdate", null);
        renewal.set("clearbill", null);
        renewal.set("leaseliaboribalance", null);
        renewal.set("leaseliabbalance", null);
        renewal.set("renewalcontractid", 0L);
        // 续租期沿用源合同到期时仍执行的付款规则
        DynamicObjectCollection ruleEntry = renewal.getDynamicObjectCollection("payruleentryentity");
        for (Iterator<DynamicObject> it = ruleEntry.iterator(); it.hasNext(); ) {
            DynamicObject rule = it.next();
            if (DateUtil.compareDate(rule.getDate("rule_enddate"), srcEndDate) < 0) {
                it.remove();
                continue;
            }
            rule.set("rule_startdate", startDate);
            rule.set("rule_enddate", endDate);
        }
        renewal.getDynamicObjectCollection("payplanentryentity").clear();
        return renewal;
    }
}
