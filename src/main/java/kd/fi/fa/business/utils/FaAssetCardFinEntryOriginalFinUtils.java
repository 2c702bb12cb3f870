/*
 * Original fin card ids kept on the entries of asset entry bills (t_fa_asset_finentry.foriginalfincardid).
 * When an opening card (business period 0) is moved into a new period, its opening version is kept
 * under the history copy's id, so the entries' original id follows the copy.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FaAssetCardFinEntryOriginalFinUtils {

    /**
     * @param copyId2CurIdMap key 期初版本拷贝卡片id, value 当前卡片id
     */
    public static void updateOriginal4OriginalId(Map<Object, Object> copyId2CurIdMap) {
        List<Object[]> params = new ArrayList<>(copyId2CurIdMap.size());
        for (Map.Entry<Object, Object> entry : copyId2CurIdMap.entrySet()) {
            params.add(new Object[] {entry.getKey(), entry.getValue()});
        }
        DB.executeBatch(DBRoute.of("fa"),
                "UPDATE t_fa_asset_finentry SET foriginalfincardid = ? WHERE foriginalfincardid = ?", params);
    }
}
