/*
 * Collects business-bill records (FaBizInfo) for a set of real-card master ids within one
 * depreciation book, using a fixed list of FaBizStrategy implementations shared by all instances.
 * getBizData first calls getMinAdjustDate, which asks every strategy for current-period bills and
 * works out the earliest date from which recalculation must start. It then resolves that date to a
 * period through the book's PeriodGroup and asks every strategy again for bills from that period.
 * Strategies receive the pool itself, so they reach the book through getBook.
 */
package kd.fi.fa.business.depreciation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaBizInfoPool {

    /**
     * Static and filled once at class load, so every pool runs the same strategies in this order,
     * and records keep this order within each card's list.
     */
    private static List<FaBizStrategy> strategies = new ArrayList<>();

    static {
        strategies.add(new ChangeBillStrategy());
        strategies.add(new ClearBillStrategy());
        strategies.add(new DecValStrategy());
        strategies.add(new SplitBillStrategy());
        strategies.add(new MergeBillStrategy());
    }
    private DepreBook book;

    private Map<Object, List<FaBizInfo>> bizInfoCache = new HashMap<Object, List<FaBizInfo>>();

    public FaBizInfoPool(DepreBook book) {
        this.book = book;
    }

    public Map<Object, List<FaBizInfo>> getBizData(Set<Object> realcardMasterISet) {

        Date minAdjustDate = getMinAdjustDate(realcardMasterISet);
        // Null means no strategy found a current-period bill to start from, so callers get null
        // rather than an empty map.
        if (minAdjustDate == null) {
            return null;
        }
        // With a null card number, PeriodGroup.getPeriod throws its card-less error if the date
        // lies outside every registered period.
        DynamicObject adjustPeriod = book.getPeriodGroup().getPeriod(minAdjustDate, null);

        List<FaBizInfo> bizInfoLst = new ArrayList<FaBizInfo>();

        strategies.forEach(stat -> {
            DataSet bizBillDataSet = stat.queryBizBill(this, adjustPeriod, realcardMasterISet);
            try {
                // A strategy returning null or an empty dataset adds nothing.
                if (bizBillDataSet == null || !bizBillDataSet.hasNext()) {
                    return;
                }
                bizInfoLst.addAll(stat.build(this, bizBillDataSet, realcardMasterISet));
            } finally {
                if (bizBillDataSet != null) {
                    bizBillDataSet.close();
                }
            }
        });

        // Keyed by realcardMasterId; cards with no bills have no key.
        Map<Object, List<FaBizInfo>> bizData = bizInfoLst.stream().collect(Collectors.groupingBy(v -> {
            return v.realcardMasterId;
        }));
        this.bizInfoCache.putAll(bizData);
        return bizData;

    }

    public Date getMinAdjustDate(Set<Object> realcardMasterISet) {

        List<FaBizInfo> bizInfoLst = new ArrayList<FaBizInfo>();

        strategies.forEach(stat -> {
            DataSet curPeriodBizBill = null;

            try {
                // Only ChangeBillStrategy is queried with the flag set to true.
                if (stat instanceof ChangeBillStrategy) {
                    curPeriodBizBill = stat.queryCurPeriodBizBill(this, true);
                } else {
                    curPeriodBizBill = stat.queryCurPeriodBizBill(this, false);
                }

                if (curPeriodBizBill == null || curPeriodBizBill.isEmpty()) {
                    return;
                }

                bizInfoLst.addAll(stat.build(this, curPeriodBizBill, realcardMasterISet));
            } finally {
                // The dataset is closed here on every path, including the early return for empty
                // data.
                if (curPeriodBizBill != null) {
                    curPeriodBizBill.close();
                }
            }

        });

        // Records whose type is not 2 count by their own bizDate.
        Map<Boolean, List<FaBizInfo>> parti = bizInfoLst.stream().collect(Collectors.partitioningBy(v -> { return v.type != 2; }));
        List<FaBizInfo> notTraceBizLst = parti.get(true);
        // Among type 2 records, a change to the capitdate field that is not a real-card field
        // counts by its new value; every other type 2 record counts by the capitdate already
        // stored on the card.
        parti = parti.get(false).stream().collect(Collectors.partitioningBy(v -> { return !v.isRealCardField() && v.getField().equalsIgnoreCase("capitdate"); }));
        List<FaBizInfo> realDateBizLst = parti.get(true);
        List<FaBizInfo> otherTraceBizLst = parti.get(false);

        Optional<Date> notTraceMinDate = notTraceBizLst.stream().map(v -> {
            return v.bizDate;
        }).min(Date::compareTo);

        Optional<Date> realDateMinDate = realDateBizLst.stream().map(v -> {
            return (Date) v.getNewValue();
        }).min(Date::compareTo);

        Set realIdSet = otherTraceBizLst.stream().map(v -> {
            return v.realcardMasterId;
        }).collect(Collectors.toSet());
        // Reads the stored capitdate of each remaining card from fa_card_fin, limited to this
        // book.
        DynamicObjectCollection finDates = QueryServiceHelper.query("fa_card_fin", "capitdate", new QFilter("realcardmasterid", "in", realIdSet).and(new QFilter("assetbook", "=", book.getBook().getPkValue())).toArray());
        Optional<Date> finMinDate = finDates.stream().map(v -> {
            return v.getDate("capitdate");
        }).min(Date::compareTo);

        // The result is whichever of the three minima is earliest; absent ones are ignored, and
        // null is returned only when all three are absent.
        Date minAdjustDate = null;
        if (notTraceMinDate.isPresent()) {
            minAdjustDate = notTraceMinDate.get();
        }
        if (realDateMinDate.isPresent()) {
            Date date = realDateMinDate.get();
            if (minAdjustDate == null || date.compareTo(minAdjustDate) < 0) {
                minAdjustDate = date;
            }
        }
        if (finMinDate.isPresent()) {
            Date date = finMinDate.get();
            if (minAdjustDate == null || date.compareTo(minAdjustDate) < 0) {
                minAdjustDate = date;
            }
        }

        return minAdjustDate;
    }

    public List<FaBizInfo> getBizInfos(DynamicObject finCard) {

        // Looked up by the card's realcard.masterid.
        return this.bizInfoCache.get(finCard.get("realcard.masterid"));
    }

    public DepreBook getBook() {

        return this.book;
    }

}
