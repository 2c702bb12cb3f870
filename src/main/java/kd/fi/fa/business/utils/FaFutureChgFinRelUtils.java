/*
 * Completes the fin cards of change bills dated in a later period. Such a bill versions the real
 * cards at audit but leaves the fin cards on the old real card version (fa_future_chg_fin_rel rows
 * with isgenfin false). Once the book's current period reaches the change date's period, the fin
 * cards get a version of that period that points at the live real card, and the rows are marked
 * generated.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;

/**
 * 未来期间变动：补充当期财务卡片
 */
public class FaFutureChgFinRelUtils {

    public static void genCurPeriodFins4futurebus(long bookId) {
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "org,depreuse,curperiod",
                new QFilter[]{new QFilter("id", "=", bookId)});
        long depreUseId = book.getLong("depreuse");
        long curPeriodId = book.getLong("curperiod");
        DynamicObject[] rels = BusinessDataServiceHelper.load("fa_future_chg_fin_rel", "masterid,isgenfin", new QFilter[]{
                new QFilter("org", "=", book.getLong("org")), new QFilter("depreuse", "=", depreUseId),
                new QFilter("chgdateperiod", "<=", curPeriodId), new QFilter("isgenfin", "=", false),
                new QFilter("isdeleted", "=", false)});
        if (rels.length == 0) {
            return;
        }
        Set<Long> masterIds = new HashSet<>(rels.length);
        for (DynamicObject rel : rels) {
            masterIds.add(rel.getLong("masterid"));
        }
        // 原卡主键 -> 最新实物卡片
        Map<Long, Long> master2LiveReal = new HashMap<>(masterIds.size());
        for (DynamicObject real : QueryServiceHelper.query("fa_card_real", "id,masterid",
                new QFilter[]{new QFilter("masterid", "in", masterIds), new QFilter("isbak", "=", false)})) {
            master2LiveReal.put(real.getLong("masterid"), real.getLong("id"));
        }
        // 当期有效、仍挂在变动前实物卡片上的财务卡片
        Set<Object> oldRealIds = new HashSet<>(masterIds.size());
        for (DynamicObject fin : QueryServiceHelper.query("fa_card_fin", "realcard,realcardmasterid", new QFilter[]{
                new QFilter("realcardmasterid", "in", masterIds), new QFilter("depreuse", "=", depreUseId),
                new QFilter("bizperiod", "<", curPeriodId), new QFilter("endperiod", ">", curPeriodId)})) {
            Long liveRealId = master2LiveReal.get(fin.getLong("realcardmasterid"));
            if (liveRealId != null && liveRealId != fin.getLong("realcard")) {
                oldRealIds.add(fin.getLong("realcard"));
            }
        }
        if (!oldRealIds.isEmpty()) {
            FaFinCardDaoFactory.getInstance().copyFinCards(curPeriodId, depreUseId, oldRealIds.toArray(),
                    card -> card.set("realcard_id", master2LiveReal.get(card.getLong("realcardmasterid"))), null, null);
        }
        for (DynamicObject rel : rels) {
            rel.set("isgenfin", true);
        }
        SaveServiceHelper.save(rels);
    }
}
