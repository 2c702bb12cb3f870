/*
 * Builds lease partial-termination and change bills against a contract saved by the fixtures. Each
 * test checks the error list that LeaseChangeBillValidator returns on save, submit or push, where
 * an empty list means the bill passes. The fixture's current period is March 2023, and effective
 * dates are judged against it. Contract rows are edited in place before each check to meet or
 * break single rules.
 */
package kd.fi.fa.business.validator.lease;

import static kd.fi.fa.business.lease.support.LeaseFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.depreciation.support.DepreFixture;
import kd.fi.fa.business.lease.support.LeaseFixture;

/**
 * The rules a lease partial-termination bill must pass on save, submit and push.
 */
class LeaseChangeBillValidatorTest {

    /**
     * Builds an unsaved partial-termination bill in memory. Only the proportion and effective date
     * vary between tests; the clearing quantity is always one.
     */
    private static DynamicObject partTer(DepreFixture fx, long contractId, String proportion, String effectiveDate) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_lease_part_ter");
        bill.set("billno", "PT" + Database.newId());
        bill.set("acctorg", BusinessDataServiceHelper.loadSingle(fx.org, "bos_org"));
        bill.set("leasecontract", BusinessDataServiceHelper.loadSingle(contractId, "fa_lease_contract"));
        bill.set("proportion", new BigDecimal(proportion));
        bill.set("clearqty", BigDecimal.ONE);
        bill.set("effectivedate", date(effectiveDate));
        return bill;
    }

    @Test
    void partTerminationOfAHealthyContractPassesSaveSubmitAndPush() {
        DepreFixture fx = new DepreFixture(202303);
        LeaseFixture lf = new LeaseFixture(fx, 202303);
        long contractId = lf.savedContract(fx, "2023-01-01", "2024-12-31");
        // Gives the contract four assets and an accounting date at the contract start.
        Database.update("update t_fa_lease_contract_new set fassetamount = 4, faccountdate = ? where fid = ?", date("2023-01-01"), contractId);

        // Terminates a quarter of the contract, with an effective date inside March 2023.
        DynamicObject bill = partTer(fx, contractId, "0.25", "2023-03-15");
        assertEquals(Arrays.asList(), LeaseChangeBillValidator.validate4Save(bill));

        // Before submit, the lease init is enabled, the contract's fin card (numbered "LC" plus
        // the contract id) is set to status 'C', and the fixture's depre use becomes the only
        // default one.
        Database.update("update t_fa_lease_init set fenable = '1' where fid = ?", lf.leaseInit);
        Database.update("update t_fa_card_fin set fbillstatus = 'C' where fnumber = ?", "LC" + contractId);
        Database.update("update t_fa_depreuse set fdefault = case when fid = ? then '1' else '0' end", fx.depreUse);
        DynamicObject contract = bill.getDynamicObject("leasecontract");
        // The same loaded contract is passed as both contract arguments.
        assertEquals(Arrays.asList(), LeaseChangeBillValidator.validate4Submit(bill, contract, contract));
        // The push check reads these bill statuses and the after-change contract from the bill.
        bill.set("billstatus", "C");
        bill.set("pushstatus", "A");
        bill.set("clrpushstatus", "C");
        bill.set("aftcontract", contract);
        assertEquals(Arrays.asList(), LeaseChangeBillValidator.validate4Push(bill));
    }

    @Test
    void partTerminationSaveCollectsEveryBrokenRule() {
        DepreFixture fx = new DepreFixture(202303);
        LeaseFixture lf = new LeaseFixture(fx, 202303);
        long contractId = lf.savedContract(fx, "2023-01-01", "2024-12-31");
        // Breaks several rules at once: the contract has one asset, is exempt, has rent settle
        // status 'A' and business status 'C'. Each of these matches one message below.
        Database.update("update t_fa_lease_contract_new set fassetamount = 1, fisexempt = '1', frentsettlestatus = 'A', fbizstatus = 'C'"
                + " where fid = ?", contractId);
        // Adds change bill CB1, not yet pushed, and partial termination PT1, whose clearing is
        // still to push. Both are on the same contract.
        Database.update("insert into t_fa_lease_change_bill (fid, fbillno, fleasecontractid, fpushstatus) values (?, 'CB1', ?, 'A')",
                Database.newId(), contractId);
        Database.update("insert into t_fa_lease_part_ter (fid, fbillno, fleasecontractid, fpushstatus, fclrpushstatus) values (?, 'PT1', ?, 'C', 'A')",
                Database.newId(), contractId);

        // Sets a proportion of 1 on a one-asset contract and an effective date in April 2023,
        // after the current period.
        List<String> errors = LeaseChangeBillValidator.validate4Save(partTer(fx, contractId, "1", "2023-04-01"));

        // validate4Save collects every broken rule instead of stopping at the first. Only the
        // first six messages and the last are pinned, in this order.
        assertEquals(Arrays.asList(
                "“原合同”业务状态不是“正常”，不允许部分终止。",
                "请按要求填写“终止比例”。",
                "租赁部分终止单变更生效日不能大于租赁初始化当前期间。",
                "合同豁免为是，不允许做租赁部分终止。",
                "合同计息状态为待计息，不允许做租赁部分终止。",
                "租赁变更单“CB1”下推标识为待下推，请先下推。"), errors.subList(0, 6));
        // The message about PT1's pending clearing push comes last.
        assertEquals("租赁部分终止单“PT1”清理单下推标识为待下推，请先下推。", errors.get(errors.size() - 1));
    }

    @Test
    void aSavedChangeBillMayNotDropAChangeItem() {
        DepreFixture fx = new DepreFixture(202303);
        LeaseFixture lf = new LeaseFixture(fx, 202303);
        long contractId = lf.savedContract(fx, "2023-01-01", "2024-12-31");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_lease_change_bill");
        bill.set("billno", "CB" + Database.newId());
        bill.set("leasecontract", BusinessDataServiceHelper.loadSingle(contractId, "fa_lease_contract"));
        for (String name : Arrays.asList("I1", "I2")) {
            long itemId = Database.newId();
            Database.update("insert into t_fa_change_item (fid, fnumber, fname, ftopic) values (?, ?, ?, 'fa_lease_contract')", itemId, name, name);
            // Each new item is attached to the bill through the changeitems collection.
            bill.getDynamicObjectCollection("changeitems").addNew().set("fbasedataid", itemId);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});

        // The bill is reloaded after saving, so the removal below is compared with the items
        // already saved.
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "fa_lease_change_bill");
        bill.getDynamicObjectCollection("changeitems").remove(0);

        // The message names the dropped item, I1, by its name.
        assertTrue(LeaseChangeBillValidator.validate4Save(bill).contains("已保存的变更单不能删除变更项[I1]。"));
    }
}
