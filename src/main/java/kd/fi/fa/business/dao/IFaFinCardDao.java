/*
 * Versions of financial cards (fa_card_fin). A card valid in a period has bizperiod <= period <
 * endperiod; the live version is open-ended. Copying keeps the live card's id, saves its earlier
 * values as a backup version closed at the period and lets the handler set the new values;
 * restoring runs the handler on the live card and drops that backup again.
 */
package kd.fi.fa.business.dao;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;

public interface IFaFinCardDao {

    /**
     * @param realIdToBackupRealId live real card id to its backup id; the fin backup is attached to
     *                             the backup real card
     * @return real card id (as passed) to depreciation use id to fin card id
     */
    Map<Long, Map<Long, Long>> copyFinCards(long periodId, long depreuseId, Object[] realCardIds, IBizSetCardDataHandler handler,
                                            String[] selector, Map<Object, Object> realIdToBackupRealId);

    void restoreCard(long periodId, long depreuseId, Object[] realCardIds, IBizSetCardDataHandler handler, String[] selector);

    DynamicObject[] query(String selectFields, QFilter... filters);

    /**
     * @return original card id to the live card made from it
     */
    Map<Long, Long> findOriIdFinIdMap(Set<Object> realCardMasterIds, Long depreuseId);

    void delete(Object[] pks);

    void save(DynamicObject[] cards);
}
