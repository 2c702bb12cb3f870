/*
 * Generates new lease contracts through a converter and returns them unsaved, with their ids set,
 * so the caller can link them and save them with its own operation options. With calAmount the
 * term fields are derived again (in the order LeaseContractCal asks for, keeping the discount rate
 * the converter copied), and the pay plan and the present values are rebuilt.
 */
package kd.fi.fa.business.lease;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.lease.convert.AbstractLeaseContractConverter;
import kd.fi.fa.business.lease.utils.LeaseUtil;

/**
 * 租赁合同生成器
 */
public class LeaseContractGenerator {

    private final AbstractLeaseContractConverter converter;

    public LeaseContractGenerator(AbstractLeaseContractConverter converter) {
        this.converter = converter;
    }

    /**
     * 生成合同
     *
     * @param calAmount 是否重算租期字段、付款计划及金额
     * @return 未保存的新合同
     */
    public List<DynamicObject> generate(boolean calAmount) {
        List<DynamicObject> contracts = converter.convert();
        if (calAmount) {
            for (DynamicObject contract : contracts) {
                IObjWrapper wrapper = new DynamicObjectWrapper(contract);
                LeaseContractCal.setLeaseMonths(wrapper);
                LeaseContractCal.setFreeLeaseMonths(wrapper);
                LeaseContractCal.setLeaseTermStartDate(wrapper);
                LeaseContractCal.setInitConfirmDate(wrapper);
                LeaseContractCal.setIsExempt(wrapper);
                LeaseContractCal.setTransitionPlan(wrapper);
                LeaseContractCal.setDepreMonths(wrapper);
                LeaseContractCal.setDailyDiscountRate(wrapper);
                LeaseUtil.generatePayPlan(contract);
                LeaseUtil.calLeaseContractAmount4Submit(contract);
            }
        }
        return contracts;
    }
}
