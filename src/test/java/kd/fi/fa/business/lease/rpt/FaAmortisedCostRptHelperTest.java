/*
 * Drives FaAmortisedCostRptHelper step by step. checkParam turns a parameter map into a
 * FaAmortisedCostParam, queryLeaseContract and filterLeaseContract pick contracts into three id
 * sets, and queryCostListData fetches the cost data. dataSetToDynamicObjectCollection then turns
 * that data into rows, and processRowData fills in the derived values. Two smaller tests call
 * single steps on hand-made input: row conversion with an extra contract field, and overdue ranges
 * where one has no begin year.
 */
package kd.fi.fa.business.lease.rpt;

import static kd.fi.fa.business.lease.support.LeaseFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowsDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;
import kd.fi.fa.business.lease.support.LeaseFixture;

/**
 * The rows of the amortised-cost report, through the steps the report plug-in runs.
 */
class FaAmortisedCostRptHelperTest {

    @Test
    void contractRowCarriesThePeriodYearAndAccumulatedSettlements() {
        DepreFixture fx = new DepreFixture(202303);
        LeaseFixture lf = new LeaseFixture(fx, 202303);
        long contractId = lf.savedContract(fx, "2023-01-01", "2024-12-31");
        // Status C, a version and an account date at the lease start are set on the contract, and
        // the test expects it as the only row for March 2023.
        Database.update("update t_fa_lease_contract_new set fstatus = 'C', fversion = '20230101', faccountdate = ? where fid = ?",
                date("2023-01-01"), contractId);
        lf.settle(contractId, "2023-02-28", 202302, "100");
        lf.settle(contractId, "2023-03-31", 202303, "110");
        // Both settlements get an ending liability of 22,000, which the March row then shows.
        Database.update("update t_fa_lease_rent_settle set fendleaseliab = 22000 where fleasecontractid = ?", contractId);

        Map<String, Object> params = new HashMap<>();
        // Orgs and overdue ranges are passed as ArrayList values. The period type is the one read
        // from the book of fx, which matches fx.periods.
        params.put(FaAmortisedCostRptHelper.PARAM_ORG, new ArrayList<>(Collections.singletonList(fx.org)));
        params.put(FaAmortisedCostRptHelper.PARAM_PERIOD_ID, fx.periods.get(202303));
        params.put(FaAmortisedCostRptHelper.PARAM_PERIOD_TYPE, lf.periodType);
        params.put(FaAmortisedCostRptHelper.PARAM_OVERDUE_RANGE, new ArrayList<>(Collections.singletonList("0 - 1")));
        FaAmortisedCostParam param = FaAmortisedCostRptHelper.checkParam(params);
        DynamicObject period = param.getQueryPeriod();
        DataSet contracts = FaAmortisedCostRptHelper.queryLeaseContract(param.getOrgIds(), param.getCommFilter(), period.getDate("enddate"));
        // The three sets start empty and filterLeaseContract fills them. queryCostListData reads
        // the first two, and the row steps read the third.
        Set<Long> all = new HashSet<>();
        Set<Long> forLiab = new HashSet<>();
        Set<Long> masters = new HashSet<>();
        FaAmortisedCostRptHelper.filterLeaseContract(all, forLiab, masters, contracts, period.getLong("id"),
                param.isIncludeTermination(), period.getDate("enddate"), param.isIncludeExpiration());
        DataSet cost = FaAmortisedCostRptHelper.queryCostListData(param.getOtherContractFields(), all, forLiab, period, param.getOrgIds());
        DynamicObjectCollection rows = FaAmortisedCostRptHelper.dataSetToDynamicObjectCollection(cost, param, masters);
        List<Long> orgIds = Collections.singletonList(fx.org);
        FaAmortisedCostRptHelper.processRowData(rows, orgIds, masters, period, param.getOverdueRange());

        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(contractId, row.getLong("leasecontract.id"));
        // Rent 1,000 and interest 110 are March's own settlement. The year-to-date interest 210 is
        // February's 100 plus March's 110, and the accumulated rent 2,000 is 1,000 from each of
        // the two settlements.
        assertEquals(0, new BigDecimal("1000").compareTo(row.getBigDecimal("rent")));
        assertEquals(0, new BigDecimal("110").compareTo(row.getBigDecimal("interest")));
        assertEquals(0, new BigDecimal("210").compareTo(row.getBigDecimal("rptaddupyearinterest")));
        assertEquals(0, new BigDecimal("2000").compareTo(row.getBigDecimal("rptaccumrent")));
        assertEquals(0, new BigDecimal("22000").compareTo(row.getBigDecimal("endleaseliab")));
        // The expected change 890 equals March's rent 1,000 less its interest 110.
        assertEquals(0, new BigDecimal("890").compareTo(row.getBigDecimal("leaseamountchg")));
        assertEquals(false, row.getBoolean("istermination"));
    }
    @Test
    void everyRowOfAContractGetsTheExtraContractFields() {
        LeaseFixture lf = new LeaseFixture(202303);
        // Only a saved contract is needed here; no card, settlement or interest is seeded.
        DynamicObject contract = lf.contract("2023-01-01", "2024-12-31", "1000", "5");
        contract.set("assetname", "Office");
        SaveServiceHelper.save(new DynamicObject[]{contract});
        long id = contract.getLong("id");
        FaAmortisedCostParam param = new FaAmortisedCostParam();
        param.setQueryPeriod(BusinessDataServiceHelper.loadSingle(lf.periods.get(202303), "bd_period"));
        // assetname is requested as an extra contract field, and the test expects each row to
        // carry it.
        param.setOtherContractFields(new ArrayList<>(Collections.singletonList("assetname")));
        // two rows of one contract, as the join over the orgs of a shared settlement gives
        List<Object[]> data = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each array follows the 13 column names given to RowsDataSet below, in the same
            // order. Both rows carry the same contract and master id.
            data.add(new Object[]{id, id, lf.org, lf.currency, "Office", BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE, 1,
                    BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE});
        }
        DataSet dataSet = new RowsDataSet(Arrays.asList("leasecontract", "masterid", "org", "currency", "assetname", "rent", "interest",
                "endleaseliab", "finterestdays", "rptaddupyearrent", "rptaddupyearinterest", "rptaccumrent", "rptaccuminterest"), data);

        // An empty master set is passed.
        DynamicObjectCollection rows = FaAmortisedCostRptHelper.dataSetToDynamicObjectCollection(dataSet, param, new HashSet<>());

        assertEquals("Office", rows.get(0).get("assetname"));
        assertEquals("Office", rows.get(1).get("assetname"));
    }

    @Test
    void laterRangeWithoutBeginYearIsSkipped() {
        LeaseFixture lf = new LeaseFixture(202303);
        DynamicObject period = BusinessDataServiceHelper.loadSingle(lf.periods.get(202303), "bd_period");
        // The second range " - 2" has no begin year. With contract id 1 and the fixture's org, the
        // result holds no key for it.
        Map<String, BigDecimal> ranges = FaAmortisedCostRptHelper.getRangeData(Collections.singletonList(lf.org),
                new HashSet<>(Collections.singletonList(1L)), period, Arrays.asList("0 - 1", " - 2"));
        assertTrue(ranges.keySet().stream().noneMatch(key -> key.endsWith(" - 2")));
    }
}
