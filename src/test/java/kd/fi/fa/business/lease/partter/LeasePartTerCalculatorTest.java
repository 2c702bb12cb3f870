/*
 * Fills a partial-termination bill with LeasePartTerCalculator.checkTerInfo and checks the cleared
 * card amounts and lease liability amounts for a proportion of 0.25. A bill that already carries a
 * liability amount keeps it, with the present liability left at zero, while the card amounts are
 * still filled.
 */
package kd.fi.fa.business.lease.partter;

import static kd.fi.fa.business.lease.support.LeaseFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.depreciation.support.DepreFixture;
import kd.fi.fa.business.lease.support.LeaseFixture;

/**
 * The amounts of a partial-termination bill.
 */
class LeasePartTerCalculatorTest {

    /**
     * Seeds three interest rows for the contract and builds an unsaved bill on the loaded
     * contract, effective 2023-03-15 in the March period, with the proportion given as text.
     */
    private static DynamicObject bill(LeaseFixture lf, long contractId, String proportion) {
        lf.interest(contractId, new String[]{"2023-03-15", "30000", "50", "0"}, new String[]{"2023-03-31", "30050", "60", "1000"},
                new String[]{"2023-04-30", "29110", "100", "1000"});
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_lease_part_ter");
        bill.set("leasecontract", BusinessDataServiceHelper.loadSingle(contractId, "fa_lease_contract"));
        bill.set("proportion", new BigDecimal(proportion));
        bill.set("effectivedate", date("2023-03-15"));
        bill.set("amortizationperiod_id", lf.periods.get(202303));
        return bill;
    }

    /**
     * Compares with compareTo so that 52.5 and 52.50 count as equal, and passes the field name as
     * the failure message.
     */
    private static void assertAmount(String expected, DynamicObject bill, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(bill.getBigDecimal(field)), field);
    }

    @Test
    void quarterOfTheCardAndOfTheRemainingLiability() {
        DepreFixture fx = new DepreFixture(202303);
        LeaseFixture lf = new LeaseFixture(fx, 202303);
        DynamicObject bill = bill(lf, lf.savedContract(fx, "2023-01-01", "2024-12-31"), "0.25");

        LeasePartTerCalculator.checkTerInfo(bill);

        // card 24,000 with 2,000 depreciated
        assertAmount("6000", bill, "clrassetvalue");
        // Each cleared amount is the card amount times 0.25: 24,000 gives 6,000 and 2,000 gives
        // 500, so the net is 6,000 - 500 = 5,500.
        assertAmount("500", bill, "clraddupdepre");
        assertAmount("5500", bill, "clrnetamount");
        assertAmount("0", bill, "clrdecval");
        // from 2023-03-15 on: payments 2,000, interest 210, opening balance 30,000
        assertAmount("2000", bill, "leasedebtoriginbal");
        // Each liability amount is its balance times 0.25: 2,000 gives 500, 30,000 gives 7,500 and
        // 210 gives 52.50.
        assertAmount("500", bill, "leasedebtorigin");
        assertAmount("30000", bill, "leasedebtpresentbal");
        assertAmount("7500", bill, "leasedebtpresent");
        assertAmount("210", bill, "noconfirmfincostbal");
        assertAmount("52.50", bill, "noconfirmfincost");
    }

    @Test
    void liabilityAlreadyOnTheBillIsKept() {
        DepreFixture fx = new DepreFixture(202303);
        LeaseFixture lf = new LeaseFixture(fx, 202303);
        DynamicObject bill = bill(lf, lf.savedContract(fx, "2023-01-01", "2024-12-31"), "0.25");
        bill.set("leasedebtorigin", new BigDecimal("400"));

        LeasePartTerCalculator.checkTerInfo(bill);

        assertAmount("400", bill, "leasedebtorigin");
        assertAmount("0", bill, "leasedebtpresent");
        assertAmount("6000", bill, "clrassetvalue");
    }
}
