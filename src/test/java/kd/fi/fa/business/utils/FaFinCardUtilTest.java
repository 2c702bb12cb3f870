/*
 * Inserts fin cards and depreciation methods directly into tables and checks FaFinCardUtil
 * look-ups and the life checks of CheckFaFinCardDataUtil. The expectations treat method type 5 as
 * the workload method and type 1 as a method that needs whole lives. A card row whose fendperiodid
 * is LIVE is the current version, while 1234 marks an old version.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;

/**
 * Fin card look-ups (workload cards without a unit, the live card under the default
 * depreciation use) and the check of expected and depreciated life.
 */
class FaFinCardUtilTest {

    private static final long LIVE = 99999999999L;

    private static long method(String type) {
        long id = Database.newId();
        Database.update("insert into t_fa_depremethod (fid, fnumber, ftype, fenable) values (?, ?, ?, '1')", id, "M" + id, type);
        return id;
    }

    /**
     * Reuses the lowest-id default depreciation use when one exists, so the test never adds a
     * second default; a new one is created only when none is found.
     */
    private static long defaultDepreUse() {
        List<java.util.Map<String, Object>> rows = Database.query("select fid from t_fa_depreuse where fdefault = '1' order by fid");
        if (!rows.isEmpty()) {
            return ((Number) rows.get(0).get("fid")).longValue();
        }
        long id = Database.newId();
        Database.update("insert into t_fa_depreuse (fid, fnumber, fdefault) values (?, ?, '1')", id, "U" + id);
        return id;
    }

    private static long finCard(long org, long depreUse, String number, long methodId, long unitId, long endPeriod) {
        long id = Database.newId();
        Database.update("insert into t_fa_card_fin (fid, fnumber, forg, fdepreuseid, fdepremethodid, fworkloadunitid, fendperiodid)"
                + " values (?, ?, ?, ?, ?, ?, ?)", id, number, org, depreUse, methodId, unitId, endPeriod);
        return id;
    }

    @Test
    void workloadCardsWithoutUnitAndTheLatestCard() {
        long workload = method("5");
        long straight = method("1");
        long use = defaultDepreUse();
        long orgA = Database.newId();
        long orgB = Database.newId();
        long unit = Database.newId();
        // A1 in orgA uses the workload method, has no unit (0) and is current, which makes orgA
        // answer true.
        finCard(orgA, use, "A1", workload, 0L, LIVE);
        finCard(orgB, use, "B1", workload, unit, LIVE);
        finCard(orgB, use, "B2", straight, 0L, LIVE);
        finCard(orgB, use, "B3", workload, 0L, 1234L);
        finCard(orgB, use, "B4", straight, 0L, 1234L);
        long live = finCard(orgB, use, "B4", straight, 0L, LIVE);
        // A current B4 under another depreciation use; getLatestFinCard must still return the B4
        // under the default use.
        finCard(orgB, Database.newId(), "B4", straight, 0L, LIVE);

        assertTrue(FaFinCardUtil.isHaveWorkLoadNoUnitCard(Collections.singletonList(orgA), use));
        // B1 has a unit, B2 is not a workload card and B3 is an old version
        assertFalse(FaFinCardUtil.isHaveWorkLoadNoUnitCard(Collections.singletonList(orgB), null));
        assertFalse(FaFinCardUtil.isHaveWorkLoadNoUnitCard(Collections.emptyList(), use));

        DynamicObject latest = FaFinCardUtil.getLatestFinCard(orgB, "B4", "id,number");
        assertEquals(live, latest.getLong("id"));
        // Number B4 exists only in orgB, so orgA gets null.
        assertNull(FaFinCardUtil.getLatestFinCard(orgA, "B4", "id"));
    }

    @Test
    void workloadLifeMustFitTheUnitPrecision() {
        DynamicObject workload = BusinessDataServiceHelper.loadSingle(method("5"), "fa_depremethod");
        long unitId = Database.newId();
        Database.update("insert into t_bd_measureunits (fid, fnumber, fprecision) values (?, ?, 1)", unitId, "H" + unitId);
        DynamicObject unit = BusinessDataServiceHelper.loadSingle(unitId, "bd_measureunits");

        // With unit precision 1, life 120.5 and depreciated 10.0 both fit one decimal place, and
        // 120.5 is not below 10.0, so no error is returned.
        assertTrue(CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(workload, unit, new BigDecimal("120.5"),
                new BigDecimal("10.0"), "C1").isEmpty());
        // 3.25 has two decimals against unit precision 1, and 3.25 is below the depreciated 4,
        // which gives exactly two errors.
        Set<String> errors = CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(workload, unit, new BigDecimal("3.25"),
                new BigDecimal("4"), "C1");
        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.contains("“C1”预计寿命精度2不允许超出单位精度1。"));
        assertTrue(errors.contains("C1预计寿命不能小于已折旧寿命。"));
        // no unit: the unit is required unless the system parameter workLoadUnitNotMustInput is true
        assertTrue(CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(workload, null, BigDecimal.TEN, null, null)
                .contains("工作量法卡片需填写寿命单位。"));
    }

    @Test
    void otherMethodsNeedWholeLives() {
        DynamicObject straight = BusinessDataServiceHelper.loadSingle(method("1"), "fa_depremethod");
        // For method type 1, 60.5 is not a whole number and -1 is negative, so each life gets its
        // own error.
        Set<String> errors = CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(straight, null, new BigDecimal("60.5"),
                new BigDecimal("-1"), null);
        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.contains("预计寿命应为正整数或0。"));
        assertTrue(errors.contains("已折旧寿命需要录入正整数或0。"));
        // With no method at all, whole lives of 60 and 60 pass without errors.
        assertTrue(CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(null, null, new BigDecimal("60"), new BigDecimal("60"), null)
                .isEmpty());
    }
}
