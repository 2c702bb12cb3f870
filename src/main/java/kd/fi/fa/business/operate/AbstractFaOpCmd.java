/*
 * Base of the bill audit/unaudit commands. It loads the bill by its pk and runs the subclass hooks
 * in a fixed order. Audit changes the real cards' business status before updateCard, because
 * updateCard repoints the bill's rows to backup cards. Unaudit runs restoreCard first, which points
 * the rows back to the live cards, and only then resets the status. The bill gets the status of
 * the bill-status pair and is saved before the hooks run, so the depreciation they re-run reads it
 * with its new status; it is saved again after them. When a hook throws, the bill gets its earlier
 * status back before the exception goes on to the caller.
 */
package kd.fi.fa.business.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;

public abstract class AbstractFaOpCmd implements IFaOpCmd {

    protected Object pk;

    protected DynamicObject bill;

    protected AbstractFaOpCmd(Object pk) {
        this.pk = pk;
    }

    protected abstract String getEntityName();

    /**
     * Real-card status after audit (getBefore) and after unaudit (getAfter).
     */
    protected abstract BizStatusEnumCombo getBizStatusEnumCombo();

    /**
     * Bill status after audit (getBefore) and after unaudit (getAfter).
     */
    protected abstract BillStatusCombo getBillStatusCombo();

    protected abstract void updateCard();

    protected abstract void restoreCard();

    protected abstract void auditUpdateRealBizStatus();

    protected abstract void unAuditUpdateRealBizStatus();

    @Override
    public void doAudit() {
        runHooks(getBillStatusCombo().getBefore(), () -> {
            auditUpdateRealBizStatus();
            updateCard();
        });
    }

    @Override
    public void doUnaudit() {
        runHooks(getBillStatusCombo().getAfter(), () -> {
            restoreCard();
            unAuditUpdateRealBizStatus();
        });
    }

    private void runHooks(BillStatus status, Runnable hooks) {
        this.bill = BusinessDataServiceHelper.loadSingle(pk, getEntityName());
        Object earlier = this.bill.get("billstatus");
        this.bill.set("billstatus", status.name());
        SaveServiceHelper.save(new DynamicObject[]{this.bill});
        try {
            hooks.run();
        } catch (RuntimeException e) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, getEntityName());
            stored.set("billstatus", earlier);
            SaveServiceHelper.save(new DynamicObject[]{stored});
            throw e;
        }
        SaveServiceHelper.save(new DynamicObject[]{this.bill});
    }

    /**
     * A pair of real-card business statuses: the one after audit and the one after unaudit.
     */
    public static class BizStatusEnumCombo {
        private final BizStatusEnum before;
        private final BizStatusEnum after;

        public BizStatusEnumCombo(BizStatusEnum before, BizStatusEnum after) {
            this.before = before;
            this.after = after;
        }

        public BizStatusEnum getBefore() {
            return before;
        }

        public BizStatusEnum getAfter() {
            return after;
        }
    }

    /**
     * A pair of bill statuses: the one after audit and the one after unaudit.
     */
    public static class BillStatusCombo {
        private final BillStatus before;
        private final BillStatus after;

        public BillStatusCombo(BillStatus before, BillStatus after) {
            this.before = before;
            this.after = after;
        }

        public BillStatus getBefore() {
            return before;
        }

        public BillStatus getAfter() {
            return after;
        }
    }
}
