/*
 * Checks FinCardValidator.checkDepreSumHasVoucher4UnAudit for a fin card added to a fixture book
 * whose current period is March 2024. A depreciation summary in a chosen period is tied to a
 * voucher by a tracker row. The org's enable_sum_mutil_voucher parameter and the validator's
 * second constructor argument decide whether that summary blocks the unaudit.
 */
package kd.fi.fa.business.validator;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.validator.po.FinCardValidatorParam;

/**
 * The voucher check before a fin card of March 2024 is unaudited, with parameters read from
 * the card.
 */
class FinCardValidatorTest {

    /** The card's parameters, and a summary of its book in the given period that has a voucher. */
    private static List<FinCardValidatorParam> cardWithVoucheredSum(DepreFixture fx, int sumPeriod) {
        // The card number takes a fresh id, so several cards on one fixture don't share a number.
        long finId = fx.card("VC" + Database.newId(), fx.method("7"), "2024-03-05", 202403, 202403, "12000");
        DynamicObject fin = BusinessDataServiceHelper.loadSingle(finId, "fa_card_fin");
        long sumId = Database.newId();
        // The summary belongs to the fixture's org and depre use, in the period passed in.
        Database.update("insert into t_fa_depre (fid, forgid, fdepreuseid, fperiodid) values (?, ?, ?, ?)", sumId, fx.org,
                fx.depreUse, fx.periods.get(sumPeriod));
        Database.update("insert into t_ai_daptracker (fid, fsourcebillid, fbilltype) values (?, ?, 'fa_depre_sum')", Database.newId(), sumId);
        // The parameter pairs the loaded fin card with its real card, which is read from the fin
        // card.
        return Collections.singletonList(new FinCardValidatorParam(fin.getDynamicObject("realcard"), fin));
    }

    @Test
    void voucherOfTheCardsPeriodRefusesTheUnaudit() {
        DepreFixture fx = new DepreFixture(202403);
        // The summary sits in March 2024, the same period as the card.
        List<FinCardValidatorParam> params = cardWithVoucheredSum(fx, 202403);

        KDBizException e = assertThrows(KDBizException.class,
                () -> new FinCardValidator(params, false).checkDepreSumHasVoucher4UnAudit("asyn"));
        // The refusal names the card by its number.
        assertTrue(e.getMessage().contains(params.get(0).getNumber()));
    }

    @Test
    void withMultiVoucherSummariesOnlyLaterPeriodsCountUnlessAskedFor() {
        DepreFixture fx = new DepreFixture(202403);
        // Turns on enable_sum_mutil_voucher for the fixture org as an enabled row with depre use 0
        // and a blank entity id.
        Database.update("insert into t_fa_billparam (fid, fbizcloud, fbizapp, fparam, forgid, fdepreuseid, fentityid, fvalue, fenable)"
                + " values (?, ?, ?, 'enable_sum_mutil_voucher', ?, 0, ' ', 'true', '1')", Database.newId(), FaBillParamUtils.CLOUD_ID_FIN,
                FaBillParamUtils.APP_ID_FA, fx.org);
        List<FinCardValidatorParam> params = cardWithVoucheredSum(fx, 202403);

        // With the parameter on, a voucher in the card's own period is not counted when false is
        // passed. Passing true makes the same summary refuse the unaudit.
        assertDoesNotThrow(() -> new FinCardValidator(params, false).checkDepreSumHasVoucher4UnAudit("asyn"));
        assertThrows(KDBizException.class, () -> new FinCardValidator(params, true).checkDepreSumHasVoucher4UnAudit("asyn"));
    }
}
