/*
 * Reads one kind of audited business bill that changes depreciation and turns its rows into
 * FaBizInfo records. Subclasses name the entity, the selected fields and the fields that hold the
 * business date, the depreciation use and the real card master id; the queries are shared here.
 * getBillDateTuple: item1 tells whether the bill date also is the business date of every row,
 * item2 names the bill date field.
 */
package kd.fi.fa.business.depreciation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Tuple;

public abstract class FaBizStrategy {

    protected abstract String getSelectFields();

    /** 已审核且属于账簿折旧用途的单据 */
    protected QFilter getFilter(DepreBook book) {
        return new QFilter("billstatus", "=", BillStatus.C.name())
                .and(new QFilter(getDepreUseFieldName(), "=", book.getDepreUse().getPkValue()));
    }

    protected abstract String getBizDateFieldName();

    protected abstract String getDepreUseFieldName();

    protected abstract String getRealCardMasterIdFieldName();

    public abstract List<FaBizInfo> build(FaBizInfoPool pool, DataSet bizBillDataSet, Set<Object> realcardMasterIdSet);

    public abstract String getEntityName();

    public abstract Tuple<Boolean, String> getBillDateTuple();

    /**
     * 调整期间开始后业务日期的单据
     */
    public DataSet queryBizBill(FaBizInfoPool pool, DynamicObject adjustPeriod, Set<Object> realcardMasterIdSet) {
        QFilter filter = getFilter(pool.getBook())
                .and(new QFilter(getBizDateFieldName(), ">=", adjustPeriod.getDate("begindate")));
        if (realcardMasterIdSet != null) {
            filter = filter.and(new QFilter(getRealCardMasterIdFieldName(), "in", realcardMasterIdSet));
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), getEntityName(), getSelectFields(),
                filter.toArray(), null);
    }

    /**
     * 单据日期在账簿当前期间的单据；withBizDate 为 true 时也取业务日期在当前期间的单据
     */
    public DataSet queryCurPeriodBizBill(FaBizInfoPool pool, boolean withBizDate) {
        DynamicObject curPeriod = pool.getBook().getCurPeriod();
        Date begin = curPeriod.getDate("begindate");
        Date end = curPeriod.getDate("enddate");
        String billDateField = getBillDateTuple().item2;
        QFilter dateFilter = new QFilter(billDateField, ">=", begin).and(new QFilter(billDateField, "<=", end));
        if (withBizDate && !getBillDateTuple().item1) {
            dateFilter = dateFilter.or(new QFilter(getBizDateFieldName(), ">=", begin)
                    .and(new QFilter(getBizDateFieldName(), "<=", end)));
        }
        QFilter filter = getFilter(pool.getBook()).and(dateFilter);
        return QueryServiceHelper.queryDataSet(getClass().getName(), getEntityName(), getSelectFields(),
                filter.toArray(), null);
    }

    /** 单据显示名(单据编号) */
    protected String getBizName(String billno) {
        String typeName = EntityMetadataCache.getDataEntityType(getEntityName()).getDisplayName().getLocaleValue();
        return String.format("%s(%s)", typeName, billno);
    }

    /**
     * 每行一条业务记录（行的 realcard 为实物卡片 masterid，dateField 既是业务日期也是生效日期），
     * 跳过不在 realcardMasterIdSet 中的卡片；fill 补充该行的变动值
     */
    protected List<FaBizInfo> buildRows(DataSet bizBillDataSet, Set<Object> realcardMasterIdSet, String dateField,
                                        int type, BiConsumer<FaBizInfo, Row> fill) {
        List<FaBizInfo> lst = new ArrayList<>();
        for (Row row : bizBillDataSet) {
            Long realCardMasterId = row.getLong("realcard");
            if (realcardMasterIdSet != null && !realcardMasterIdSet.contains(realCardMasterId)) {
                continue;
            }
            Date date = row.getDate(dateField);
            FaBizInfo bizInfo = new FaBizInfo(getBizName(row.getString("billno")), realCardMasterId, date,
                    row.getDate("auditdate"), date, type);
            fill.accept(bizInfo, row);
            lst.add(bizInfo);
        }
        return lst;
    }
}
