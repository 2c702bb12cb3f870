/*
 * Runs FinCardValueAnalysisTask over fixed-asset rows in the fa route and checks the indicator
 * values it pushes through IndicatBizServiceHelper. The test builds two orgs whose asset books
 * share one default depreciation use, two periods of 2031 and six fin-card rows. It then sets the
 * monthly range 2031-01 and the yearly range 2031, runs the task and compares the pushed
 * code/period/org keys and values with the expected counts.
 */
package kd.fi.fa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FinCardValueAnalysisTaskTest {

    private static final DBRoute FA = DBRoute.of("fa");

    private static long id() {
        return DB.genLongId("t_test");
    }

    private static void sql(String sql, Object... params) {
        DB.execute(FA, sql, params);
    }

    @Test
    void pushesTheDistinctNewCardsPerOrgAndTheAllTotal() {
        long orgA = id(), orgB = id(), useId = id(), otherUse = id(), periodType = id();
        long jan = id(), feb = id();
        sql("insert into t_org_org (fid,fnumber,fname,fparentid) values (?,?,?,?)", orgA, "A01", "Org A", 0L);
        sql("insert into t_org_org (fid,fnumber,fname,fparentid) values (?,?,?,?)", orgB, "B01", "Org B", orgA);
        // Clearing every fdefault first leaves the inserted use as the only default one, so the
        // card under otherUse is not counted.
        sql("update t_fa_depreuse set fdefault = '0'");
        sql("insert into t_fa_depreuse (fid,fnumber,fdefault) values (?,?,?)", useId, "main", "1");
        sql("insert into t_fa_assetbook (fid,forgid,fdepreuse,fperiodtypeid) values (?,?,?,?)", id(), orgA, useId, periodType);
        sql("insert into t_fa_assetbook (fid,forgid,fdepreuse,fperiodtypeid) values (?,?,?,?)", id(), orgB, useId, periodType);
        sql("insert into t_bd_period (fid,fperiodyear,fperiodnumber,fperiodtypeid) values (?,?,?,?)", jan, 2031, 1, periodType);
        sql("insert into t_bd_period (fid,fperiodyear,fperiodnumber,fperiodtypeid) values (?,?,?,?)", feb, 2031, 2, periodType);
        String card = "insert into t_fa_card_fin (fid,forg,frealcardmasterid,fperiodid,fbizperiodid,fdepreuseid) values (?,?,?,?,?,?)";
        sql(card, id(), orgA, 1L, jan, jan, useId);
        sql(card, id(), orgA, 1L, jan, jan, useId);     // a second row of the same real card counts once
        sql(card, id(), orgA, 2L, jan, jan, useId);
        sql(card, id(), orgA, 3L, jan, feb, useId);     // recorded in another period than its business period
        sql(card, id(), orgA, 4L, jan, jan, otherUse);  // other depreciation use
        sql(card, id(), orgB, 5L, feb, feb, useId);

        // pushed() and periodRanges() keep state between calls. Clearing the pushed list keeps
        // values from other runs out of the comparison, and the two ranges set the periods the
        // expected values are for.
        IndicatBizServiceHelper.pushed().clear();
        IndicatBizServiceHelper.periodRanges().put("docs_add_assetcard_m", new String[]{"2031-01"});
        IndicatBizServiceHelper.periodRanges().put("docs_add_assetcard_y", new String[]{"2031"});
        new FinCardValueAnalysisTask().execute(null, new HashMap<>());

        Map<String, String> values = new HashMap<>();
        for (IndicatBizArgs args : IndicatBizServiceHelper.pushed()) {
            values.put(args.getIndicatCode() + "/" + args.getPeriod() + "/" + args.getOrg().getNumber(), args.getValue());
        }
        // Org A counts real cards 1 and 2 in both periods; the second row of card 1 adds nothing.
        // Card 3 (period differs from business period) and card 4 (other use) are left out. Org
        // B's card 5 is in February, so B01 appears only in the year, where ALL is 2 + 1 = 3.
        assertEquals(Map.of("docs_add_assetcard_m/2031-01/A01", "2", "docs_add_assetcard_m/2031-01/ALL", "2",
                "docs_add_assetcard_y/2031/A01", "2", "docs_add_assetcard_y/2031/B01", "1",
                "docs_add_assetcard_y/2031/ALL", "3"), values);
        assertTrue(IndicatBizServiceHelper.periodRanges().isEmpty());
        assertTrue(IndicatBizServiceHelper.disabledSchedules().containsAll(List.of("docs_add_assetcard_m", "docs_add_assetcard_y")));
    }
}
