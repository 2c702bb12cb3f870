package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depreciation.DepreAlgoInter;
import kd.fi.fa.business.depreciation.DepreSegment;
import kd.fi.fa.common.util.Fa;

/**
 * Depreciation helpers: voucher checks, workload keys, retroactive changes, history figures and
 * the year-to-date depreciation of earlier periods.
 */
public class FaDepreUtil {

    /**
     * True when any of the bills of this entity already has a voucher, that is a row in the
     * voucher tracker ai_daptracker.
     */
    public static boolean hashVouncherV2(List<Object> ids, String entityName) {
        return QueryServiceHelper.exists("ai_daptracker",
            new QFilter[]{new QFilter("sourcebillid", "in", ids), new QFilter("billType", "=", entityName)});
    }

    /**
     * The ids among the given bill ids (as text) of this entity that already have a voucher.
     */
    public static Set<Long> getIds4HaveVouncher(List<String> ids, String entityName) {
        List<Long> billIds = ids.stream().map(Long::valueOf).collect(Collectors.toList());
        return QueryServiceHelper.query("ai_daptracker", "sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", billIds), new QFilter("billType", "=", entityName)})
            .stream().map(v -> v.getLong("sourcebillid")).collect(Collectors.toSet());
    }

    /**
     * True when a depreciation summary (fa_depre_sum) of the organisation and depreciation use in
     * a later period, or with includeGiven in the given period too, has a voucher.
     */
    public static boolean hasVoucher(Long orgId, Long depreUseId, Long periodId, boolean includeGiven) {
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
            new QFilter("period", includeGiven ? ">=" : ">", periodId)};
        List<Object> sumIds = QueryServiceHelper.query("fa_depre_sum", "id", filters).stream()
            .map(v -> v.get("id")).collect(Collectors.toList());
        return !sumIds.isEmpty() && hashVouncherV2(sumIds, "fa_depre_sum");
    }

    /**
     * Key of a fa_workload row: real card master id and period id, for example "1001_37".
     */
    public static String getWorkLoadKey(DynamicObject workload) {
        return workload.getDynamicObject("realcard").getLong("masterid") + "_" + workload.getDynamicObject("period").getLong("id");
    }

    /**
     * Workload key of a card in the period of a depreciation segment.
     */
    public static String getFinCardWorkLoadKey(DepreAlgoInter depreCard, DepreSegment segment) {
        return depreCard.getFinCard().getLong("realcardmasterid") + "_" + segment.getPeriodId();
    }

    /**
     * Workload key of a card in the given period.
     */
    public static String getFinCardWorkLoadKey4CurPeriod(DepreAlgoInter depreCard, DynamicObject period) {
        return depreCard.getFinCard().getLong("realcardmasterid") + "_" + period.getLong("id");
    }

    /**
     * Retroactive changes that the book's current depreciation has to take in: audited change
     * bills (fa_change_dept) of the book's organisation that were audited since the current period began,
     * are dated before it and adjust depreciation in the book's depreciation use.
     * "minAjustDate" is the earliest such change date (null when there is none) and
     * "realCardIdSet" the changed real cards.
     */
    public static Map<String, Object> getTraceChangeDeptInfo(DynamicObject book) {
        DynamicObject curPeriod = book.getDynamicObject("curperiod");
        Date beginDate = curPeriod.getDate("begindate");
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", book.getLong(Fa.id("org"))),
            new QFilter("billstatus", "=", BillStatus.C.name()), new QFilter("changedate", "<", beginDate),
            new QFilter("auditdate", ">=", beginDate),
            new QFilter("fieldentry.depreuse1", "=", book.getLong(Fa.id("depreuse"))),
            new QFilter("fieldentry.isadjustdepre1", "=", true)};
        DynamicObjectCollection rows = QueryServiceHelper.query("fa_change_dept",
            "changedate,fieldentry.realcard1 realcard,fieldentry.depreuse1 depreuse,fieldentry.isadjustdepre1 isadjustdepre", filters);
        Date minDate = null;
        Set<Long> realCardIds = new HashSet<>(16);
        for (DynamicObject row : rows) {
            if (!row.getBoolean("isadjustdepre") || row.getLong("depreuse") != book.getLong(Fa.id("depreuse"))) {
                continue;
            }
            realCardIds.add(row.getLong("realcard"));
            Date changeDate = row.getDate("changedate");
            if (minDate == null || changeDate.before(minDate)) {
                minDate = changeDate;
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("minAjustDate", minDate);
        result.put("realCardIdSet", realCardIds);
        return result;
    }

    /**
     * Depreciation figures of the given cards as they stood in a past period: the fin card
     * versions valid in that period (bizperiod <= period < endperiod), keyed by asset number, each
     * with number, netamount, monthdepre, addupyeardepre and accumdepre.
     */
    public static Map<String, Map<String, Object>> depreHisCardHandle(long orgId, long depreUseId, long periodId, Set<String> numbers) {
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
            new QFilter("number", "in", numbers), new QFilter("bizperiod", "<=", periodId), new QFilter("endperiod", ">", periodId)};
        DynamicObjectCollection fins = QueryServiceHelper.query("fa_card_fin",
            "number,netamount,monthdepre,addupyeardepre,accumdepre", filters);
        Map<String, Map<String, Object>> result = new HashMap<>(FaUtils.getInitialCapacity43(fins.size()));
        for (DynamicObject fin : fins) {
            Map<String, Object> values = new HashMap<>(8);
            for (String field : new String[]{"netamount", "monthdepre", "addupyeardepre", "accumdepre"}) {
                BigDecimal value = fin.getBigDecimal(field);
                values.put(field, value == null ? BigDecimal.ZERO : value);
            }
            values.put("number", fin.getString("number"));
            result.put(fin.getString("number"), values);
        }
        return result;
    }

    /**
     * Brings the year-to-date depreciation of the cards' versions in this year's earlier periods
     * (the given period ids, from the book's start period, before the current period) in line
     * with their monthly depreciation: each version takes the sum of the monthly depreciation of
     * the card's versions of this year up to its own business period.
     */
    public static void updateLessQualsCurPeriodYearDepre(Long orgId, long depreUseId, Long startPeriodId, long curPeriodId,
                                                         Set<String> numbers, List<Object> periodIds) {
        if (numbers == null || numbers.isEmpty() || periodIds == null || periodIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("UPDATE t_fa_card_fin SET faddupyeardepre = (SELECT SUM(d.fmonthdepre) FROM t_fa_card_fin d");
        sql.append("WHERE d.forg = t_fa_card_fin.forg AND d.fdepreuseid = t_fa_card_fin.fdepreuseid AND d.fnumber = t_fa_card_fin.fnumber");
        sql.append("AND d.fbizperiodid <= t_fa_card_fin.fbizperiodid AND");
        sql.appendIn("d.fbizperiodid", periodIds);
        sql.append(") WHERE forg = ? AND fdepreuseid = ? AND fbizperiodid >= ? AND fbizperiodid < ? AND",
            orgId, depreUseId, startPeriodId == null ? 0L : startPeriodId, curPeriodId);
        sql.appendIn("fnumber", numbers);
        sql.append("AND");
        sql.appendIn("fbizperiodid", periodIds);
        DB.update(FaConstants.faDBRoute, sql);
    }
}
