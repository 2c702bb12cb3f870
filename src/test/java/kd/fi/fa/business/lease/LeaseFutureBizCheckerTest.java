/*
 * Checks LeaseFutureBizChecker's searches for change bills and partial terminations relative to a
 * date, and FaLeasePartTerUtil's lookup of terminations by push status. bill inserts a minimal
 * row, made of a bill number, a contract, an effective date and a push status, into whichever
 * table is named. One helper therefore seeds both change bills and part terminations. Contract ids
 * come from Database.newId(), so rows left by other tests do not match.
 */
package kd.fi.fa.business.lease;

import static kd.fi.fa.business.lease.support.LeaseFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Database;
import kd.fi.fa.business.utils.lease.FaLeasePartTerUtil;

/**
 * Later lease change bills and partial terminations of a contract.
 */
class LeaseFutureBizCheckerTest {

    private static long bill(String table, String billNo, long contractId, String effectiveDate, String pushStatus) {
        long id = Database.newId();
        // The table name is joined into the statement text, while the other values are bound as
        // parameters.
        Database.update("insert into " + table + " (fid, fbillno, fleasecontractid, feffectivedate, fpushstatus) values (?, ?, ?, ?, ?)",
                id, billNo, contractId, date(effectiveDate), pushStatus);
        return id;
    }

    @Test
    void laterBillsOfAContractAreFoundButNotTheBillItself() {
        long contract = Database.newId();
        long other = Database.newId();
        long self = bill("t_fa_lease_change_bill", "CB-1", contract, "2023-05-01", "C");
        bill("t_fa_lease_change_bill", "CB-2", contract, "2023-06-01", "C");
        bill("t_fa_lease_change_bill", "CB-0", contract, "2023-02-01", "C");
        bill("t_fa_lease_change_bill", "CB-9", other, "2023-07-01", "C");

        // From 05-01, CB-2 on 06-01 counts and the bill itself is left out. From 06-02 nothing
        // remains. CB-0 is earlier and never counts.
        assertTrue(LeaseFutureBizChecker.existFutureLeaseChangeBill(self, contract, date("2023-05-01")));
        assertFalse(LeaseFutureBizChecker.existFutureLeaseChangeBill(self, contract, date("2023-06-02")));
        Set<Object> ids = new HashSet<>(Arrays.asList(contract, other));
        // The result maps each contract to its bill numbers joined by " 、". The order is not
        // fixed, so both orders are accepted.
        Map<Long, String> billNos = LeaseFutureBizChecker.existFutureLeaseChangeBill(null, ids, date("2023-03-01"), null);
        assertEquals(2, billNos.size());
        assertTrue(billNos.get(contract).equals("CB-1 、CB-2") || billNos.get(contract).equals("CB-2 、CB-1"));
        assertEquals("CB-9", billNos.get(other));
    }

    @Test
    void onlyLaterBillsHoldingANamedChangeItemAreKept() {
        long contract = Database.newId();
        long item = Database.newId();
        // The change item numbered 'rent' is linked only to CB-R, so filtering on "rent" drops
        // CB-N even though both share a date.
        Database.update("insert into t_fa_change_item (fid, fnumber, ftopic) values (?, 'rent', 'fa_lease_contract')", item);
        long withItem = bill("t_fa_lease_change_bill", "CB-R", contract, "2023-06-01", "C");
        bill("t_fa_lease_change_bill", "CB-N", contract, "2023-06-01", "C");
        Database.update("insert into t_fa_lease_change_bill_changeitems (fpkid, fid, fbasedataid) values (?, ?, ?)", Database.newId(), withItem, item);

        assertEquals(Collections.singletonMap(contract, "CB-R"), LeaseFutureBizChecker.existFutureLeaseChangeBill(null,
                Collections.singleton(contract), date("2023-05-01"), Collections.singleton("rent")));
    }

    @Test
    void partTerminationsAndThoseWaitingToBePushed() {
        long contract = Database.newId();
        long partTer = bill("t_fa_lease_part_ter", "PT-1", contract, "2023-05-01", "C");
        // Any part termination marks the contract, while id 0 has none.
        assertTrue(LeaseFutureBizChecker.isPartTer(contract));
        assertFalse(LeaseFutureBizChecker.isPartTer(0L));
        // Excluding the bill itself leaves nothing. Without an exclusion, the bill dated 05-01
        // counts on 05-01, so that date is inclusive.
        assertFalse(LeaseFutureBizChecker.existFutureLeasePartTer(partTer, contract, date("2023-01-01")));
        assertTrue(LeaseFutureBizChecker.existFutureLeasePartTer(null, contract, date("2023-05-01")));
        // Only ids that have a termination come back, so 1L is dropped.
        assertEquals(Collections.singleton(contract), LeaseFutureBizChecker.getPartTerLeaseContractId(Arrays.asList(contract, 1L)));

        QFilter ofContract = new QFilter("leasecontract", "=", contract);
        // Nothing is found until fclrpushstatus is set to 'A'. After that, PT-1 is found both
        // directly and in the map by contract.
        assertEquals(null, FaLeasePartTerUtil.getLeasePartTer(ofContract));
        Database.update("update t_fa_lease_part_ter set fclrpushstatus = 'A' where fid = ?", partTer);
        assertEquals("PT-1", FaLeasePartTerUtil.getLeasePartTer(ofContract).getString("billno"));
        assertEquals(Collections.singletonMap(contract, "PT-1"),
                FaLeasePartTerUtil.getNotPushedLeaseContractIdFromPartTerByLeaseContractId(Collections.singleton(contract)));
    }
}
