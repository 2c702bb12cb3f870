/*
 * Runs a fixed set of existence checks that find unfinished bills for one organisation, book and
 * management finance usage within the current period before the period is closed. The caller
 * supplies the organisation, book, usage, current period and its inclusive begin and end dates
 * once at construction. It then calls any of the check methods in any order, since they share only
 * these final fields. Each check returns a Tuple of whether a matching record exists and the
 * filter it matched on, so the caller can both decide and reuse the filter to list the offending
 * bills.
 */
package kd.fi.fa.business.closebook;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 用途：用以检查where条件是否存在未完成业务
 */
public class BizChecker {

    public final Object orgID;//业务组织id

    public final Object bookID;//核算账簿id

    public final Object depreuseID;//管理财务

    public final Object currentPeriodID ;//当前期间

    public final Date beginDate ;//期初日期

    public final Date endDate ;//期末日期

    /**
     * Decides whether the lease-contract initialisation checks run; those checks return false at
     * once for any other book.
     */
    public final boolean isMainBook; //是否主账簿

    /**
     * Finds out whether the book is the main book with one fa_assetbook query, so constructing an
     * instance costs a database round trip.
     */
    public BizChecker(Object orgID, Object bookID, Object depreuseID, Object currentPeriodID, Date beginDate, Date endDate) {
        this.orgID = orgID;
        this.bookID = bookID;
        this.depreuseID = depreuseID;
        this.currentPeriodID = currentPeriodID;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.isMainBook =  QueryServiceHelper.exists("fa_assetbook", new QFilter[]{new QFilter("id","=",bookID), new QFilter("ismainbook", "=", true)});
    }

    /**
     * Takes the main-book flag from the caller and skips that query, so the caller must pass a
     * value that matches the book.
     */
    public BizChecker(Object orgID, Object bookID, Object depreuseID, Object currentPeriodID, Date beginDate, Date endDate,boolean isMainBook) {
        this.orgID = orgID;
        this.bookID = bookID;
        this.depreuseID = depreuseID;
        this.currentPeriodID = currentPeriodID;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.isMainBook = isMainBook;
    }

    public Tuple<Boolean,QFilter> checkFCard(){

        QFilter filter = new QFilter("org", "=", orgID);
        filter.and(new QFilter("depreuse", "=", depreuseID));
        // Both bounds are inclusive, so a record dated exactly on the begin or end date counts as
        // in the period.
        filter.and(new QFilter("finaccountdate", ">=", beginDate));
        filter.and(new QFilter("finaccountdate", "<=", endDate));
        filter.and(new QFilter("billstatus", "!=", "C"));

        return new Tuple<>(QueryServiceHelper.exists("fa_card_fin", filter.toArray()),filter);
    }

    /**
     * The existence flag comes from fa_card_fin restricted to the usage and to merged real cards.
     * The returned filter is a separate one on finentry.fincard.finaccountdate, with no usage or
     * merged-card condition, so it is not the filter that produced the flag.
     */
    public  Tuple<Boolean,QFilter>  checkAssetCard(){
        QFilter filter = new QFilter("org", "=", orgID);
        filter.and(new QFilter("depreuse", "=", depreuseID));
        filter.and(new QFilter("finaccountdate", ">=", beginDate));
        filter.and(new QFilter("finaccountdate", "<=", endDate));
        filter.and(new QFilter("billstatus", "!=", "C"));
        filter.and(new QFilter("realcard.mergedcard", "=", true));

        QFilter jumpFilter = new QFilter("org", "=", orgID);
        jumpFilter.and(new QFilter("billstatus", "!=", "C"));
        jumpFilter.and(new QFilter("finentry.fincard.finaccountdate", ">=", beginDate));
        jumpFilter.and(new QFilter("finentry.fincard.finaccountdate", "<=", endDate));


        return new Tuple<>(QueryServiceHelper.exists("fa_card_fin", filter.toArray()),jumpFilter);
    }

    /**
     * The change, split, clear and merge checks filter only by organisation and date range, not by
     * usage, so a pending bill counts for every book of the organisation.
     */
    public Tuple<Boolean,QFilter> checkChange(){
        QFilter filter = new QFilter("org", "=", orgID);
        filter.and(new QFilter("changedate", ">=", beginDate));
        filter.and(new QFilter("changedate", "<=", endDate));
        filter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));
        return new Tuple<>(QueryServiceHelper.exists("fa_change_dept", filter.toArray()),filter);
    }

    public Tuple<Boolean,QFilter> checkSplitCard(){
        QFilter filter = new QFilter("org", "=", orgID);
        filter.and(new QFilter("splitdate", ">=", beginDate));
        filter.and(new QFilter("splitdate", "<=", endDate));
        filter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));
        return new Tuple<>(QueryServiceHelper.exists("fa_assetsplitbill", filter.toArray()),filter);
    }

    public Tuple<Boolean,QFilter> checkClear(){
        QFilter filter = new QFilter("org", "=", orgID);
        filter.and(new QFilter("cleardate", ">=", beginDate));
        filter.and(new QFilter("cleardate", "<=", endDate));
        filter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));
        return new Tuple<>(QueryServiceHelper.exists("fa_clearbill", filter.toArray()),filter);
    }

    /**
     * 检查单据是否存在未完成
     * @param depreuseField    管理财务
     * @param periodField  当前期间
     * @param formnumber  表单号
     */
    private Tuple<Boolean,QFilter> checkByDepreuseAndPeriod(String depreuseField,String periodField,String formnumber){
        QFilter filter = new QFilter("org", "=", orgID);
        filter.and(new QFilter(depreuseField, "=", depreuseID));
        filter.and(new QFilter(periodField, "=", currentPeriodID));
        filter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));
        return new Tuple<>(QueryServiceHelper.exists(formnumber, filter.toArray()),filter);
    }

    public Tuple<Boolean,QFilter> checkDevalue(){
        return checkByDepreuseAndPeriod("depreuse","devalueperiod","fa_asset_devalue");
    }

    public Tuple<Boolean,QFilter> checkDepreAdjust(){
        return checkByDepreuseAndPeriod("depreuse","period","fa_depreadjustbill");
    }


    public Tuple<Boolean,QFilter> checkWorkLoad(){
        return checkByDepreuseAndPeriod("depreuse","period","fa_workload");
    }
    /**
     * Matches two groups: any bill of the organisation in status A whatever its date, or a bill
     * outside status A whose amortization date falls in the period and whose clrpushstatus or
     * pushstatus is "A".
     */
    public Tuple<Boolean,QFilter> checkLeasePartTermination(){
        QFilter orgFilter = new QFilter("acctorg", "=", orgID);
        QFilter tmpFilter = new QFilter("billstatus", "=", BillStatus.A.name());
        tmpFilter.and(orgFilter);

        QFilter beginDateFilter = new QFilter("amortizationdate", ">=", beginDate);
        QFilter endDateFilter = new QFilter("amortizationdate", "<=", endDate);
        QFilter billStatusFilter = new QFilter("billstatus", "!=", BillStatus.A.name());
        QFilter clrPushStatusFilter = new QFilter("clrpushstatus", "=", "A");
        QFilter pushStatusFilter = new QFilter("pushstatus", "=", "A");
        QFilter notTmpFilter = beginDateFilter.and(endDateFilter).and(orgFilter).and(billStatusFilter.and(clrPushStatusFilter.or(pushStatusFilter)));

        QFilter checkFilter = tmpFilter.or(notTmpFilter);
        return new Tuple<>(QueryServiceHelper.exists("fa_lease_part_ter", checkFilter.toArray()), checkFilter);
    }

    /**
     * 检查租赁变更是否存在未完成的单据
     */
    public Tuple<Boolean, QFilter> checkLeaseChangeBill() {
        // There is no lower date bound, so an unfinished change bill whose effective date falls
        // before the period still counts.
        QFilter filter = new QFilter("org", "=", orgID);
        filter.and(new QFilter("effectivedate", "<=", endDate));
        filter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));


        return new Tuple<>(QueryServiceHelper.exists("fa_lease_change_bill",
            filter.toArray()), filter);
    }

    /**
     * Gathers real card ids from two sources: cards whose source bill is a DISPATCH clearing bill
     * of the current period, and, on the main book only, cards created from initial lease
     * contracts. The HashSet removes ids found by both queries. The flag is true when at least one
     * id was found, and the filter selects exactly those ids.
     */
    public Tuple<Boolean, QFilter> checkInitLeaseToRealCard() {
        String dispatchConfirmCardSql =
            "select a.fid from t_fa_card_real a inner join t_fa_clrbill b on a.fsrcbillid = b.fsourcebillid and b.fclearperiodid = ? and b.fclearsource = 'DISPATCH' where a.forgid = ? and a.fbillstatus != 'C'";

        DataSet confirmCards = DB.queryDataSet("UnFinishedBizChecker#checkInitLeaseToRealCard#dispatch"
            , new DBRoute("fa"), dispatchConfirmCardSql, new Object[] {currentPeriodID, orgID});
        try {
            Set<Long> realCardIds = new HashSet<>(8);
            // 只有主账簿才需要判断
            if (isMainBook) {
                // Long.parseLong throws NumberFormatException if orgID does not print as a whole
                // number.
                DynamicObject leaseInit = FaUtils.loadLeaseInitByOrgId(Long.parseLong(orgID.toString()));
                Long startPeriodId = -1L;
                if (leaseInit != null) {
                    startPeriodId = leaseInit.getLong(Fa.id("startperiod"));
                }
                // Long.equals is true only when currentPeriodID is itself a Long of the same value.
                // With no lease init record, the -1 start never matches a real period, so the lease
                // query is skipped.
                if (startPeriodId.equals(currentPeriodID)) {
                    String initLeasePushCardSql =
                        "select fid from t_fa_card_real where forgid = ? and fbillstatus != 'C' and fsourceflag = 'INITLEASECONTRACT'";
                    DataSet leasePushCards = DB.queryDataSet("UnFinishedBizChecker#checkInitLeaseToRealCard#lease",
                        new DBRoute("fa"), initLeasePushCardSql, new Object[] {orgID});

                    try {
                        while (leasePushCards.hasNext()) {
                            realCardIds.add(leasePushCards.next().getLong("fid"));
                        }
                    } finally {
                        leasePushCards.close();
                    }
                }
            }

            while (confirmCards.hasNext()) {
                realCardIds.add(confirmCards.next().getLong("fid"));
            }
            return new Tuple<>(!realCardIds.isEmpty(), new QFilter("id", "in", realCardIds));
        } finally {
            confirmCards.close();
        }
    }

    /**
     * 检查存在未审核的初始化租赁合同
     */
    public Tuple<Boolean, QFilter> checkInitLease() {
        if (!isMainBook) { // 非主账簿不检查
            // The filter 1 != 1 never matches, so a caller that reuses it to list records gets an
            // empty result.
            return new Tuple<>(Boolean.FALSE, QFilter.of("1 != 1", new Object[0]));
        }

        QFilter filter = new QFilter("org", "=", orgID);
        filter.and(new QFilter("sysswitchdate", ">=", beginDate));
        filter.and(new QFilter("sysswitchdate", "<=", endDate));
        filter.and(new QFilter("status", "!=", BillStatus.C.name()));
        filter.and(new QFilter("isexempt", "=", Boolean.FALSE));
        filter.and(new QFilter("sourcetype", "=", "B"));

        // Counts only contracts of source type B that are not exempt, whose system switch date
        // lies in the period and whose status is not C.
        return new Tuple<>(QueryServiceHelper.exists("fa_lease_contract_init", filter.toArray()), filter);

    }

    /**
     * 检查存在未下推的初始化租赁合同
     */
    public Tuple<Boolean, QFilter> checkInitLeaseContractPush() {
        if (!isMainBook) { // 非主账簿不检查
            return new Tuple<>(Boolean.FALSE, QFilter.of("1 != 1", new Object[0]));
        }

        QFilter filter = new QFilter("org", "=", orgID);
        filter.and(new QFilter("sysswitchdate", ">=", beginDate));
        filter.and(new QFilter("sysswitchdate", "<=", endDate));
        filter.and(new QFilter("assetqtycreate", "=", 1));
        filter.and(new QFilter("isexempt", "=", Boolean.FALSE));
        filter.and(new QFilter("sourcetype", "=", "B"));

        // Same scope as checkInitLease, except that it tests assetqtycreate equal to 1 in place of
        // the status condition.
        return new Tuple<>(QueryServiceHelper.exists("fa_lease_contract_init", filter.toArray()), filter);

    }

    public Tuple<Boolean,QFilter> checkMergeBill(){
        QFilter filter = new QFilter("org", "=", orgID);
        filter.and(new QFilter("mergedate", ">=", beginDate));
        filter.and(new QFilter("mergedate", "<=", endDate));
        filter.and(new QFilter("billstatus", "!=", BillStatus.C.name()));
        return new Tuple<>(QueryServiceHelper.exists("fa_mergebill", filter.toArray()), filter);
    }

    /**
     * 未下推的退租申请单
     */
    public Tuple<Boolean, QFilter> checkExitApplyNotGenClear() {
        QFilter filter = new QFilter("org", "=", orgID);
        filter.and(new QFilter("auditdate", ">=", beginDate));
        filter.and(new QFilter("auditdate", "<=", endDate));
        // Unlike the other checks, this one selects bills that are in status C and have not
        // generated a clearing bill, audited within the period.
        filter.and(new QFilter("billstatus", "=", BillStatus.C));
        filter.and(new QFilter("isgenclearbill", "=", Boolean.FALSE));

        return new Tuple<>(QueryServiceHelper.exists("fa_clearapplybill", filter.toArray()), filter);
    }

    /**
     * 检查重启单是否存在未完成
     */
    public Tuple<Boolean,QFilter> checkRestartBill(){
        QFilter qFilter = new QFilter("org", "=", orgID);
        qFilter.and("billstatus","!=","C");
        qFilter.and("restartdate", ">=", beginDate);
        qFilter.and("restartdate", "<=", endDate);
        return new Tuple<>(QueryServiceHelper.exists("fa_restartrealbill", qFilter.toArray()), qFilter);
    }
}
