/*
 * Checks that lease terminations produce audited clear bills. A full termination goes through
 * ClearBillGenerateFacade.generateClearBillByLease, and a partial one goes through
 * ClearBillHDGenerator with FaPartTermination2ClearBillConvertor. Each test builds a DepreFixture,
 * then ties one of its cards to a new lease contract through leaseCard. That seeding must come
 * before generation, because the generator reads the contract link and the card values it sets.
 * The tests then read the clear bill header, its detail rows and its book rows back by source bill
 * id and compare the amounts with the seeded card figures.
 */
package kd.fi.fa.business.clear;

import static kd.fi.fa.business.depreciation.support.DepreFixture.date;
import static kd.fi.fa.business.depreciation.support.DepreFixture.fin;
import static kd.fi.fa.business.operate.support.Amounts.amount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Database;
import kd.fi.fa.business.clear.convertor.FaPartTermination2ClearBillConvertor;
import kd.fi.fa.business.depreciation.support.DepreFixture;

/**
 * Terminating a lease contract generates, submits and audits a clear bill for its card.
 */
class ClearBillGenerateFacadeTest {

    /** A fixture card of a lease contract of the fixture's org; returns {contract, real card, fin card}. */
    private static long[] leaseCard(DepreFixture fx) {
        // The card carries an original value of 12000 and accumulated depreciation of 190 through
        // March. These are the figures the full-termination test expects on the detail row, with
        // 12000 - 190 = 11810 as the net amount.
        long finId = fx.card("LS" + fx.book, fx.method("7"), "2024-01-15", 202401, 202403, "12000", "600", "120", "190", "2", "95", "190");
        // card() returns only the fin card id, so the real card id is read back from that row to
        // link it to the contract and to assert against later.
        long realId = ((Number) fin(finId).get("frealcardid")).longValue();
        long contractId = Database.newId();
        // The new contract id becomes the source bill id that every test uses to find the
        // generated clear bill.
        Database.update("insert into t_fa_lease_contract_new (fid, fnumber, forgid, fisbak) values (?, ?, ?, '0')", contractId, "LC" + contractId, fx.org);
        // fsrcbillid is what ties the real card to the contract. The asset amount of 1 reappears
        // as the clear quantity of 1 on the detail row.
        Database.update("update t_fa_card_real set fsrcbillid = ?, fassetamount = 1 where fid = ?", contractId, realId);
        // Moves the book's begin date to 2023-01-01, before the card's 2024-01-15 start.
        Database.update("update t_fa_assetbook set fbegindate = ? where fid = ?", date("2023-01-01"), fx.book);
        Database.update("update t_fa_depreuse set ftaxdepre = '0' where fid = ?", fx.depreUse);
        return new long[]{contractId, realId, finId};
    }

    @Test
    void leaseTerminationGeneratesAnAuditedClearBillForTheContractCard() {
        DepreFixture fx = new DepreFixture(202403);
        long[] ids = leaseCard(fx);
        long contractId = ids[0];
        long realId = ids[1];
        long finId = ids[2];

        // The termination date 2024-03-20 falls in period 202403, so the bill's clear period and
        // clear date are asserted against March and this exact date.
        new ClearBillGenerateFacade().generateClearBillByLease(contractId, 0L, date("2024-03-20"));

        List<Map<String, Object>> bills = Database.query("select * from t_fa_clrbill where fsourcebillid = ?", contractId);
        assertEquals(1, bills.size());
        Map<String, Object> bill = bills.get(0);
        // Status "C" is the audited state, so a single call has generated, submitted and audited
        // the bill.
        assertEquals("C", bill.get("fbillstatus"));
        assertEquals("LEASE_TERMINATION", bill.get("fclearsource"));
        assertEquals(fx.periods.get(202403), bill.get("fclearperiodid"));
        assertEquals(date("2024-03-20").getTime(), ((java.util.Date) bill.get("fcleardate")).getTime());
        List<Map<String, Object>> rows = Database.query("select * from t_fa_clrbillentry_d where fid = ?", bill.get("fid"));
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        assertEquals(realId, row.get("frealcardid"));
        assertEquals(finId, row.get("ffincardid"));
        assertEquals("1", row.get("fisclearall"));
        // amount compares decimal values, so the expected figures are written as strings; 12000 -
        // 190 gives the 11810 net amount.
        amount("12000", row.get("fassetvalue"));
        amount("190", row.get("faddupdepre"));
        amount("11810", row.get("fnetamount"));
        amount("1", row.get("fclearqty"));
        List<Map<String, Object>> bookRows = Database.query("select * from t_fa_clrbillentry_b where fbillid = ?", bill.get("fid"));
        assertEquals(1, bookRows.size());
        // The detail row refers to its book row through fbookentryid, so the lone book row's id
        // must match it.
        assertEquals(bookRows.get(0).get("fid"), row.get("fbookentryid"));
    }

    @Test
    void aCardInTwoBooksGetsOneRowPerBook() {
        DepreFixture fx = new DepreFixture(202403);
        long[] ids = leaseCard(fx);
        // A second depreciation use and a second book, copied from the fixture's book as a
        // non-main book, give the same real card a fin card in two books.
        long otherUse = Database.newId();
        long otherBook = Database.newId();
        Database.update("insert into t_fa_depreuse (fid, fnumber, ftaxdepre) values (?, ?, '0')", otherUse, "U" + otherUse);
        Database.update("insert into t_fa_assetbook (fid, fnumber, forgid, fdepreuse, fcurperiodid, fismainbook, fbasecurrencyid, fstatus)"
                + " select ?, ?, forgid, ?, fcurperiodid, '0', fbasecurrencyid, 'C' from t_fa_assetbook where fid = ?", otherBook, "B" + otherBook, otherUse, fx.book);
        // This fin card belongs to the same real card (ids[1]) but sits in the other book with
        // accumulated depreciation 100. The contract's card therefore has two fin cards to clear.
        Database.update("insert into t_fa_card_fin (fid, fnumber, forg, frealcardid, frealcardmasterid, fassetbookid, fdepreuseid, fperiodid,"
                + " fbizperiodid, fendperiodid, foriginalval, faccumdepre, fdecval, fnetamount, fpreresidualval) values (?, ?, ?, ?, ?, ?, ?, ?, ?,"
                + " 99999999999, 12000, 100, 0, 11900, 0)", Database.newId(), "LS" + fx.book, fx.org, ids[1], ids[1], otherBook, otherUse,
                fx.periods.get(202401), fx.periods.get(202403));

        new ClearBillGenerateFacade().generateClearBillByLease(ids[0], 0L, date("2024-03-20"));

        Object billId = Database.query("select fid from t_fa_clrbill where fsourcebillid = ?", ids[0]).get(0).get("fid");
        // Each book's fin card yields its own detail row, so two books give two rows under one
        // bill.
        assertEquals(2, Database.query("select * from t_fa_clrbillentry_d where fid = ?", billId).size());
    }

    @Test
    void partialTerminationGeneratesAClearBillWithTheTerminatedShare() {
        DepreFixture fx = new DepreFixture(202403);
        long[] ids = leaseCard(fx);
        long partTer = Database.newId();
        // A partial termination of 0.4 of the card: 0.4 * 12000 = 4800, 0.4 * 190 = 76, 4800 - 76
        // = 4724, and 0.4 * 600 = 240 for the residual. The lease debt balance is 900.
        Database.update("insert into t_fa_lease_part_ter (fid, fbillno, forgid, facctorgid, fleasecontractid, feffectivedate, famortizationdate,"
                + " famortizationperiodid, fproportion, fclearqty, fclrassetvalue, fclraddupdepre, fclrdecval, fclrnetamount, fclrpreresidualval,"
                + " fleasedebtoriginbal) values (?, ?, ?, ?, ?, ?, ?, ?, 0.4, 0.4, 4800, 76, 0, 4724, 240, 900)", partTer, "PT" + partTer, fx.org, fx.org,
                ids[0], date("2024-03-20"), date("2024-03-20"), fx.periods.get(202403));
        long rule = Database.newId();
        // A field mapping rule numbered LC02 copies billno to billno. It is why the clear bill's
        // number is expected to equal the termination's "PT" number.
        Database.update("insert into t_fa_billfieldmapping (fid, fnumber) values (?, 'LC02')", rule);
        Database.update("insert into t_fa_billfieldmapping_col (fentryid, fid, fseq, fsourceobjcol, ftargetobjcol) values (?, ?, 1, 'billno', 'billno')",
                Database.newId(), rule);

        new ClearBillHDGenerator(new FaPartTermination2ClearBillConvertor()).generate(partTer, "fa_lease_part_ter");

        Map<String, Object> bill = Database.query("select * from t_fa_clrbill where fsourcebillid = ?", partTer).get(0);
        assertEquals("C", bill.get("fbillstatus"));
        assertEquals("LEASE_PARTTERMINATION", bill.get("fclearsource"));
        assertEquals("PT" + partTer, bill.get("fbillno"));
        Map<String, Object> row = Database.query("select * from t_fa_clrbillentry_d where fid = ?", bill.get("fid")).get(0);
        amount("4800", row.get("fassetvalue"));
        amount("76", row.get("faddupdepre"));
        amount("4724", row.get("fnetamount"));
        amount("0.4", row.get("fclearrate"));
        // The composite field JSON carries the lease debt balance 900 under the key o0.
        assertTrue(((String) row.get("fcompfieldsv")).contains("\"o0\":900"));
    }
}
