/*
 * Links between source bill entries and the main book's fin cards that other books are synced
 * from (table t_fa_cardsyncentry). When depreciation moves a main book card into a new period,
 * the version that the bills produced is kept under the history copy's id, so the links follow it.
 */
package kd.fi.fa.business.booksync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BookSyncBizUtil {

    /**
     * 更新上一版本卡片与源单据的关系
     *
     * @param copyId2CurIdMap key 历史版本卡片id, value 当前卡片id
     */
    public static void updateCardSyncEntryRelation(Map<Object, Object> copyId2CurIdMap) {
        List<Object[]> params = new ArrayList<>(copyId2CurIdMap.size());
        for (Map.Entry<Object, Object> entry : copyId2CurIdMap.entrySet()) {
            params.add(new Object[] {entry.getKey(), entry.getValue()});
        }
        DB.executeBatch(DBRoute.of("fa"), "UPDATE t_fa_cardsyncentry SET ffincardid = ? WHERE ffincardid = ?", params);
    }
}
