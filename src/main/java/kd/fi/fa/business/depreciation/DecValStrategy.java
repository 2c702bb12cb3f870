/*
 * Impairment (devalue) bills: one dynamic (type 1) record per entry that adds the entry's decval
 * to the card's decval from the business date on.
 */
package kd.fi.fa.business.depreciation;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.fi.fa.common.util.Tuple;

/**
 * Reads audited impairment bills through the FaBizStrategy field hooks and turns each entry into a
 * difference record.
 */
public class DecValStrategy extends FaBizStrategy {

    @Override
    protected String getSelectFields() {
        // The entry fields are aliased to realcard and decval; the build lambda reads decval under
        // that alias.
        return "businessdate, auditdate, billno, changebillentry.realcardmasterid realcard, changebillentry.decval decval";
    }

    @Override
    protected String getBizDateFieldName() {
        return "businessdate";
    }

    @Override
    protected String getDepreUseFieldName() {
        // The depreciation use is read from the bill header, so all entries of one bill share a
        // single use.
        return "depreuse";
    }

    @Override
    protected String getRealCardMasterIdFieldName() {
        // The master id comes from the entry, so each entry yields its own record.
        return "changebillentry.realcardmasterid";
    }

    @Override
    public List<FaBizInfo> build(FaBizInfoPool pool, DataSet bizBillDataSet, Set<Object> realcardMasterIdSet) {
        // Each record adds the entry's decval to the card's decval. For example, a card decval of
        // 200 and an entry of 50 give 250 from the business date on.
        return buildRows(bizBillDataSet, realcardMasterIdSet, "businessdate", 1,
                (bizInfo, row) -> bizInfo.setDiffValue("decval", row.getBigDecimal("decval")));
    }

    @Override
    public String getEntityName() {
        return "fa_asset_devalue";
    }

    @Override
    public Tuple<Boolean, String> getBillDateTuple() {
        return new Tuple<>(true, "businessdate");
    }
}
