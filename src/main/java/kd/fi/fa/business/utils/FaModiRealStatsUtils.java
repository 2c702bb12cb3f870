/*
 * Sets the business status of the real cards on a bill's rows. Every method takes the target
 * status first and then the status (or statuses) it may replace; a card in any other status keeps
 * it. Only the database rows change, so the bill keeps the statuses it was loaded with.
 */
package kd.fi.fa.business.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.fa.business.BizStatusEnum;

public class FaModiRealStatsUtils {

    public static void update_oneBill_bizStatus(DynamicObject bill, String entryKey, String realCardKey,
                                                BizStatusEnum target, BizStatusEnum from) {
        update_oneBill_bizStatus(bill, entryKey, realCardKey, target, Collections.singletonList(from));
    }

    public static void update_oneBill_bizStatus(DynamicObject bill, String entryKey, String realCardKey,
                                                BizStatusEnum target, List<BizStatusEnum> from) {
        Set<Object> realIds = new HashSet<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            DynamicObject realCard = entry.getDynamicObject(realCardKey);
            if (realCard != null) {
                realIds.add(realCard.getPkValue());
            }
        }
        updateBizStatus(realIds, target, from);
    }

    /**
     * 部分清理：只处理清理单中非整卡清理（isclearall 不为 "1"）的分录
     */
    public static void update_clearBill_partBizStatus(DynamicObject clearBill, BizStatusEnum target, BizStatusEnum from) {
        Set<Object> realIds = new HashSet<>();
        for (DynamicObject entry : clearBill.getDynamicObjectCollection("detail_entry")) {
            DynamicObject realCard = entry.getDynamicObject("realcard");
            if (realCard != null && !"1".equals(entry.getString("isclearall"))) {
                realIds.add(realCard.getPkValue());
            }
        }
        updateBizStatus(realIds, target, Collections.singletonList(from));
    }

    private static void updateBizStatus(Set<Object> realIds, BizStatusEnum target, List<BizStatusEnum> from) {
        if (realIds.isEmpty() || from.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("update t_fa_card_real set fbizstatus = ? where", target.name());
        sql.appendIn(" fbizstatus ", from.stream().map(Enum::name).toArray());
        sql.append(" and", new Object[0]);
        sql.appendIn(" fid ", realIds.toArray());
        DB.execute(DBRoute.of("fa"), sql);
    }
}
