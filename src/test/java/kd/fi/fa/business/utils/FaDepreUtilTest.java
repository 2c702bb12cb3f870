package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Database;

/**
 * Rules under the depreciation and lease jobs: a voucher found in the voucher tracker, and the
 * n-th root of the lease's daily discount rate.
 */
class FaDepreUtilTest {

    @Test
    void voucherOfTheGivenOrALaterSummaryPeriod() {
        long org = Database.newId();
        long use = Database.newId();
        long sum = Database.newId();
        Database.update("insert into t_fa_depre (fid, forgid, fdepreuseid, fperiodid) values (?, ?, ?, 7)", sum, org, use);
        long other = Database.newId();
        Database.update("insert into t_fa_depre (fid, forgid, fdepreuseid, fperiodid) values (?, ?, ?, 6)", other, org, use);
        assertFalse(FaDepreUtil.hasVoucher(org, use, 7L, true));

        Database.update("insert into t_ai_daptracker (fid, fsourcebillid, fbilltype) values (?, ?, 'fa_depre_sum')", Database.newId(), sum);
        assertTrue(FaDepreUtil.hasVoucher(org, use, 7L, true));
        assertFalse(FaDepreUtil.hasVoucher(org, use, 7L, false));
        assertTrue(FaDepreUtil.hasVoucher(org, use, 6L, false));
        assertFalse(FaDepreUtil.hashVouncherV2(Collections.singletonList(sum), "fa_lease_rent_settle"));
        assertEquals(Collections.singleton(sum),
                FaDepreUtil.getIds4HaveVouncher(Arrays.asList(String.valueOf(sum), String.valueOf(other)), "fa_depre_sum"));
    }

    @Test
    void rootAtTheGivenScale() {
        assertEquals(new BigDecimal("1.0001336806"), FaBigDecimalUtil.rooting(new BigDecimal("1.05"), 365, 10, BigDecimal.ROUND_HALF_UP));
        assertEquals(new BigDecimal("3.00"), FaBigDecimalUtil.rooting(new BigDecimal("27"), 3, 2, BigDecimal.ROUND_HALF_UP));
    }
}
