/*
 * Keeps the BOTP links (t_botp_billtracker) of fin cards in step when an original-data fin card is
 * split into a live card on audit: links that led to the original card now lead to the new live
 * card, whose real card is the live real card the upstream bills already point at.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

public class FaCardBotpUtil {

    /**
     * @param oriFinId2FinId    原始财务卡片id -> 新的财务卡片id
     * @param oriRealId2OriFinId 原始实物卡片id -> 原始财务卡片id
     * @param finId2RealId      新的财务卡片id -> 实物卡片id
     */
    public static void oriFinCardBotpHandler4Audit(Map<Long, Long> oriFinId2FinId, Map<Long, Long> oriRealId2OriFinId,
                                                   Map<Long, Long> finId2RealId) {
        if (oriFinId2FinId.isEmpty()) {
            return;
        }
        Long finTableId = EntityMetadataCache.loadTableDefine("fa_card_fin", "fa_card_fin").getTableId();
        List<Object[]> params = new ArrayList<>(oriFinId2FinId.size());
        for (Map.Entry<Long, Long> entry : oriFinId2FinId.entrySet()) {
            params.add(new Object[]{entry.getValue(), entry.getKey(), finTableId});
        }
        DB.executeBatch(DBRoute.of("sys"), "update t_botp_billtracker set ftbillid = ? where ftbillid = ? and fttableid = ?", params);
    }
}
