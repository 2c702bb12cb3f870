/*
 * Asset split bills: one type 4 record per source card, not replayed; a card recomputed from a
 * version before the split keeps splitrate percent of its values (getSplitRate).
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.fi.fa.common.util.Tuple;

public class SplitBillStrategy extends FaBizStrategy {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    @Override
    protected String getSelectFields() {
        // splitrate is read by the filler in build; the master id keeps the alias "realcard" that
        // buildRows expects.
        return "splitdate, auditdate, billno, splitrate, assetsplitentry.realcardmasterid realcard";
    }

    @Override
    protected String getBizDateFieldName() {
        return "splitdate";
    }

    @Override
    protected String getDepreUseFieldName() {
        // The inherited getFilter matches this before-split depreciation use of the entry against
        // the book's use.
        return "assetsplitentry.bef_depreuse";
    }

    @Override
    protected String getRealCardMasterIdFieldName() {
        return "assetsplitentry.realcardmasterid";
    }

    @Override
    public List<FaBizInfo> build(FaBizInfoPool pool, DataSet bizBillDataSet, Set<Object> realcardMasterIdSet) {
        // The percent is kept exact as a fraction over 100, e.g. splitrate 40 becomes 40/100, and
        // it is rounded only when it is turned into a number.
        return buildRows(bizBillDataSet, realcardMasterIdSet, "splitdate", 4,
                (bizInfo, row) -> bizInfo.setSplitRate(new Fraction(row.getBigDecimal("splitrate"), HUNDRED)));
    }

    @Override
    public String getEntityName() {
        return "fa_assetsplitbill";
    }

    @Override
    public Tuple<Boolean, String> getBillDateTuple() {
        // splitdate serves as both bill date and business date, so no separate business date range
        // is queried.
        return new Tuple<>(true, "splitdate");
    }
}
