/*
 * Asset merge bills: one type 4 record per merged-in card, not replayed. The bills are filtered
 * by the book's organization, not by depreciation use.
 */
package kd.fi.fa.business.depreciation;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.common.util.Tuple;

public class MergeBillStrategy extends FaBizStrategy {

    @Override
    protected String getSelectFields() {
        // The master id must keep the alias "realcard", because buildRows reads it under that
        // name.
        return "mergedate, auditdate, billno, inentryentity.realcardmasterid realcard";
    }

    @Override
    protected QFilter getFilter(DepreBook book) {
        // Replaces the base filter entirely, so the null depreciation use field name is never put
        // into a query.
        return new QFilter("billstatus", "=", BillStatus.C.name())
                .and(new QFilter("org", "=", book.getOrg().getPkValue()));
    }

    @Override
    protected String getBizDateFieldName() {
        return "mergedate";
    }

    /** 不按折旧用途过滤，getFilter 按组织过滤 */
    @Override
    protected String getDepreUseFieldName() {
        return null;
    }

    @Override
    protected String getRealCardMasterIdFieldName() {
        // queryBizBill uses this path for its "in" filter on the requested master ids.
        return "inentryentity.realcardmasterid";
    }

    @Override
    public List<FaBizInfo> build(FaBizInfoPool pool, DataSet bizBillDataSet, Set<Object> realcardMasterIdSet) {
        // The filler adds nothing: a merge record carries only its date, audit date and name.
        return buildRows(bizBillDataSet, realcardMasterIdSet, "mergedate", 4, (bizInfo, row) -> {
        });
    }

    @Override
    public String getEntityName() {
        return "fa_mergebill";
    }

    @Override
    public Tuple<Boolean, String> getBillDateTuple() {
        // mergedate is both the bill date and the business date of every row, so
        // queryCurPeriodBizBill adds no second date range.
        return new Tuple<>(true, "mergedate");
    }
}
