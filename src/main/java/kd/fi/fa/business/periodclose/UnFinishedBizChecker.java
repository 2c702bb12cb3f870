/*
 * The checks of the period-close center: those of the close-book check (BizChecker) plus the
 * lease termination bills, the pending asynchronous split refresh and the book's own close record
 * of the current period. Each returns whether something unfinished exists and the filter to list it.
 */
package kd.fi.fa.business.periodclose;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.closebook.BizChecker;
import kd.fi.fa.business.closebook.enums.FaOptStatusEnum;
import kd.fi.fa.business.enums.AsynStatus;
import kd.fi.fa.common.util.Tuple;

/**
 * 关账中心：未完成业务检查
 */
public class UnFinishedBizChecker extends BizChecker {

    public UnFinishedBizChecker(Object orgID, Object bookID, Object depreuseID, Object currentPeriodID, Date beginDate, Date endDate,
                                boolean isMainBook) {
        super(orgID, bookID, depreuseID, currentPeriodID, beginDate, endDate, isMainBook);
    }

    /**
     * 租赁部分终止单
     */
    public Tuple<Boolean, QFilter> checkLeaseTermBill() {
        return checkLeasePartTermination();
    }

    /**
     * 分摊数据异常：当期存在未执行的异步刷新分摊记录（业务单据、卡片、拆分设置）
     */
    public Tuple<Boolean, QFilter> checkAsynRefresh() {
        QFilter undo = new QFilter("auditasynstatus", "=", AsynStatus.UNDO.getValue())
                .or(new QFilter("unauditasynstatus", "=", AsynStatus.UNDO.getValue()));
        QFilter bookPeriod = new QFilter("org", "=", orgID).and(new QFilter("depreuse", "=", depreuseID))
                .and(new QFilter("period", "=", currentPeriodID));
        boolean exists = QueryServiceHelper.exists("fa_busy_chg_record", new QFilter[]{bookPeriod, undo,
                new QFilter("billentityname", "in", AbstractBusyRecordServicePlugin.toRefreshDepreSplit)});
        if (!exists) {
            exists = QueryServiceHelper.exists("fa_card_chg_rds", new QFilter[]{bookPeriod, undo});
        }
        return new Tuple<>(exists, bookPeriod);
    }

    /**
     * 当期未关账：本账簿当前期间没有已关账的关账记录
     */
    public Tuple<Boolean, QFilter> checkCloseOpenBook() {
        QFilter filter = new QFilter("assetbook", "=", bookID).and(new QFilter("period", "=", currentPeriodID));
        boolean closed = QueryServiceHelper.exists("fa_closeopenbooks",
                new QFilter[]{filter, new QFilter("optstatus", "=", FaOptStatusEnum.CLOSE.getType())});
        return new Tuple<>(!closed, filter);
    }
}
