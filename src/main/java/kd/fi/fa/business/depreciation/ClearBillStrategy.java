/*
 * Clear (disposal) bills: one type 3 record per detail row, dated on the clear date. isclearall
 * "1" is a full clear; any other value is a part clear that carries the cleared original value,
 * accumulated depreciation, impairment and residual value of the row.
 */
package kd.fi.fa.business.depreciation;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.fi.fa.common.util.Tuple;

public class ClearBillStrategy extends FaBizStrategy {

    @Override
    protected String getSelectFields() {
        return "cleardate, auditdate, billno, detail_entry.realcardmasterid realcard, detail_entry.isclearall isclearall,"
                + "detail_entry.assetvalue assetvalue, detail_entry.addupdepre addupdepre, detail_entry.decval decval,"
                + "detail_entry.preresidualval preresidualval";
    }

    @Override
    protected String getBizDateFieldName() {
        return "cleardate";
    }

    @Override
    protected String getDepreUseFieldName() {
        return "detail_entry.depreuse";
    }

    @Override
    protected String getRealCardMasterIdFieldName() {
        return "detail_entry.realcardmasterid";
    }

    @Override
    public List<FaBizInfo> build(FaBizInfoPool pool, DataSet bizBillDataSet, Set<Object> realcardMasterIdSet) {
        return buildRows(bizBillDataSet, realcardMasterIdSet, "cleardate", 3, (bizInfo, row) -> {
            if ("1".equals(row.getString("isclearall"))) {
                bizInfo.setAllClear();
            } else {
                bizInfo.setPartClear(row.getBigDecimal("addupdepre"), row.getBigDecimal("assetvalue"),
                        row.getBigDecimal("decval"), row.getBigDecimal("preresidualval"));
            }
        });
    }

    @Override
    public String getEntityName() {
        return "fa_clearbill";
    }

    @Override
    public Tuple<Boolean, String> getBillDateTuple() {
        return new Tuple<>(true, "cleardate");
    }
}
