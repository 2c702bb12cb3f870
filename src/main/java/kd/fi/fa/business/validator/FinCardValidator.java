/*
 * Checks on financial cards before their data changes. checkDepreSumHasVoucher4UnAudit refuses
 * the change when a depreciation summary of a card's book in the card's period, or a later one,
 * already has a voucher. With multi-voucher summaries enabled for the org (enable_sum_mutil_voucher)
 * the card's own period is skipped unless the validator was built to include it.
 */
package kd.fi.fa.business.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.validator.po.FinCardValidatorParam;

/**
 * 财务卡片校验
 */
public class FinCardValidator {

    private final List<FinCardValidatorParam> params;
    /** 启用汇总多凭证时，是否仍校验卡片所在期间 */
    private final boolean includeCurPeriod;

    public FinCardValidator(List<FinCardValidatorParam> params, boolean includeCurPeriod) {
        this.params = params;
        this.includeCurPeriod = includeCurPeriod;
    }

    /**
     * @param from 调用来源（如 asyn），写入提示信息
     */
    public void checkDepreSumHasVoucher4UnAudit(String from) {
        // 按 组织_折旧用途_期间 分组
        Map<String, List<FinCardValidatorParam>> groups = new HashMap<>(8);
        for (FinCardValidatorParam param : params) {
            groups.computeIfAbsent(param.getOrgId() + "_" + param.getDepreUseId() + "_" + param.getPeriodId(),
                    k -> new ArrayList<>(16)).add(param);
        }
        List<String> numbers = new ArrayList<>(16);
        for (List<FinCardValidatorParam> group : groups.values()) {
            FinCardValidatorParam first = group.get(0);
            boolean includeGiven = includeCurPeriod
                    || !SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", first.getOrgId(), false);
            if (FaDepreUtil.hasVoucher(first.getOrgId(), first.getDepreUseId(), first.getPeriodId(), includeGiven)) {
                group.forEach(param -> numbers.add(param.getNumber()));
            }
        }
        if (!numbers.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]卡片“%2$s”所在期间或后续期间的折旧汇总已生成凭证，操作失败。",
                    "FinCardValidator_0", "fi-fa-business"), from, String.join(",", numbers)));
        }
    }
}
