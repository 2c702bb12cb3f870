/*
 * Submit rules of a lease contract: the lease term is given and in order, a non-exempt contract
 * carries a discount rate, and it has pay rules, each with a known pay frequency and a term that
 * lies inside the lease term (free-rent start included). Each rule returns its own message,
 * ending with its own punctuation, because callers join the messages without a separator.
 */
package kd.fi.fa.business.validator.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.fa.business.enums.lease.PayFrequency;
import kd.fi.fa.common.util.DateUtil;

/**
 * 租赁合同提交校验
 */
public class LeaseContractValidator {

    /**
     * 合同提交校验
     *
     * @param contract 租赁合同
     * @return 错误信息，为空表示通过
     */
    public static List<String> validateContractForSubmit(DynamicObject contract) {
        List<String> errorInfo = new ArrayList<>(4);
        Date leaseStartDate = contract.getDate("leasestartdate");
        Date leaseEndDate = contract.getDate("leaseenddate");
        if (leaseStartDate == null || leaseEndDate == null) {
            errorInfo.add(ResManager.loadKDString("起租日和租赁结束日不能为空。", "LeaseContractValidator_0", "fi-fa-business"));
            return errorInfo;
        }
        if (DateUtil.compareDate(leaseEndDate, leaseStartDate) < 0) {
            errorInfo.add(ResManager.loadKDString("租赁结束日不能早于起租日。", "LeaseContractValidator_1", "fi-fa-business"));
        }
        BigDecimal discountRate = contract.getBigDecimal("discountrate");
        if (!contract.getBoolean("isexempt") && (discountRate == null || discountRate.signum() <= 0)) {
            errorInfo.add(ResManager.loadKDString("非豁免合同的折现率必须大于0。", "LeaseContractValidator_2", "fi-fa-business"));
        }
        DynamicObjectCollection ruleEntry = contract.getDynamicObjectCollection("payruleentryentity");
        if (ruleEntry.isEmpty()) {
            errorInfo.add(ResManager.loadKDString("付款规则不能为空。", "LeaseContractValidator_3", "fi-fa-business"));
            return errorInfo;
        }
        Date freeLeaseStartDate = contract.getDate("freeleasestartdate");
        Date termStartDate = freeLeaseStartDate == null ? leaseStartDate : freeLeaseStartDate;
        for (DynamicObject rule : ruleEntry) {
            int seq = rule.getInt("seq");
            String frequency = rule.getString("frequency");
            boolean knownFrequency = false;
            for (PayFrequency payFrequency : PayFrequency.values()) {
                knownFrequency |= payFrequency.name().equals(frequency);
            }
            if (!knownFrequency) {
                errorInfo.add(String.format(ResManager.loadKDString("付款规则第%s行：付款频率不正确。", "LeaseContractValidator_4", "fi-fa-business"), seq));
            }
            Date ruleStartDate = rule.getDate("rule_startdate");
            Date ruleEndDate = rule.getDate("rule_enddate");
            if (ruleStartDate == null || ruleEndDate == null || DateUtil.compareDate(ruleEndDate, ruleStartDate) < 0
                    || DateUtil.compareDate(ruleStartDate, termStartDate) < 0 || DateUtil.compareDate(ruleEndDate, leaseEndDate) > 0) {
                errorInfo.add(String.format(ResManager.loadKDString("付款规则第%s行：起止日期须在租赁期内且开始日不晚于结束日。", "LeaseContractValidator_5", "fi-fa-business"), seq));
            }
        }
        return errorInfo;
    }
}
