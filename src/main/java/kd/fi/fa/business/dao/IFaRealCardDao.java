/*
 * Versions, business status and book locks of real cards (fa_card_real).
 */
package kd.fi.fa.business.dao;

import java.util.List;
import java.util.Map;

import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.po.FaCardBusCtrDetailPo;
import kd.fi.fa.business.po.FaCardVersionParameter;

public interface IFaRealCardDao {

    /**
     * Each card keeps its id and gets the handler's values; its earlier values go to a new backup
     * card (isbak).
     *
     * @return live card id to backup card id
     */
    Map<Object, Object> copyCards(Object[] realCardIds, IBizSetCardDataHandler handler, Long orgId, Object billPk,
                                  FaCardVersionParameter parameter);

    /**
     * Runs the handler on the live card of each backup-to-live pair that concerns the given cards,
     * sets the status when one is given, and deletes the backup.
     */
    void restoreCards(Object[] realCardIds, Map<Object, Object> backupIdToLiveId, BizStatusEnum bizStatus,
                      IBizSetCardDataHandler handler, Object billPk, FaCardVersionParameter parameter);

    void batchUpdateBizStatus(Object[] realCardIds, BizStatusEnum bizStatus);

    /**
     * Child-locks the live real cards (by master id) to the book of their detail and sets the
     * target status; fails naming the cards whose status is not in fromStatus.
     */
    void batchLockCard2Book(BizStatusEnum targetStatus, List<BizStatusEnum> fromStatus, Map<Long, FaCardBusCtrDetailPo> masterId2Detail,
                            Map<String, Object> extParameter);

    void batchUnLockCard2Book(Map<Long, FaCardBusCtrDetailPo> masterId2Detail);
}
