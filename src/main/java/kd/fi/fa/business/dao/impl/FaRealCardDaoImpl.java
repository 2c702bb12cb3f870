/*
 * Real card DAO over the ORM and SQL. Versions are kept as backup cards (isbak) with new ids; the
 * live card keeps its id. A card is locked to a book as a child lock on its master id in the lock
 * table, held by the business entity and the book.
 */
package kd.fi.fa.business.dao.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.pclock.PcLockUtils;
import kd.fi.fa.business.pclock.enums.PcUsePurpose;
import kd.fi.fa.business.pclock.po.DetailHoldLockBill;
import kd.fi.fa.business.pclock.po.PcChildLockParameter;
import kd.fi.fa.business.po.FaCardBusCtrDetailPo;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.fi.fa.business.utils.FaConstants;

public class FaRealCardDaoImpl extends FaDaoOrmImpl implements IFaRealCardDao {

    public FaRealCardDaoImpl() {
        super("fa_card_real");
    }

    @Override
    public Map<Object, Object> copyCards(Object[] realCardIds, IBizSetCardDataHandler handler, Long orgId, Object billPk,
                                         FaCardVersionParameter parameter) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        // Whole cards are loaded; ids with no stored card are simply absent from the array.
        DynamicObject[] cards = BusinessDataServiceHelper.load(realCardIds, type);
        Map<Object, Object> liveToBackup = new HashMap<>(cards.length);
        if (cards.length == 0) {
            return liveToBackup;
        }
        // One new id is drawn per card before the loop, so backupIds[i] belongs to cards[i].
        long[] backupIds = DB.genLongIds(type.getAlias(), cards.length);
        CloneUtils cloneUtils = new CloneUtils(false, true);
        List<DynamicObject> toSave = new ArrayList<>(cards.length * 2);
        for (int i = 0; i < cards.length; i++) {
            DynamicObject card = cards[i];
            DynamicObject backup = (DynamicObject) cloneUtils.clone(card);
            backup.set("id", backupIds[i]);
            // isbak marks the copy as a backup, so batchLockCard2Book's isbak = false query skips
            // it. The live card keeps its isbak as loaded.
            backup.set("isbak", true);
            // The handler runs after cloning, so only the live card, which keeps its id, gets the
            // new values.
            handler.handle(card);
            toSave.add(backup);
            toSave.add(card);
            // Keys are live ids and values are backup ids. restoreCards treats keys as backups to
            // delete and values as live cards, so this map must be inverted before it is passed
            // there.
            liveToBackup.put(card.getPkValue(), backupIds[i]);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        return liveToBackup;
    }

    @Override
    public void restoreCards(Object[] realCardIds, Map<Object, Object> backupIdToLiveId, BizStatusEnum bizStatus,
                             IBizSetCardDataHandler handler, Object billPk, FaCardVersionParameter parameter) {
        Set<Object> concerned = new HashSet<>(Arrays.asList(realCardIds));
        Set<Object> liveIds = new HashSet<>(backupIdToLiveId.size());
        List<Object> backupIds = new ArrayList<>(backupIdToLiveId.size());
        for (Map.Entry<Object, Object> entry : backupIdToLiveId.entrySet()) {
            // A pair is used when its backup id or its live id is among realCardIds; all other
            // pairs are ignored.
            if (!concerned.contains(entry.getKey()) && !concerned.contains(entry.getValue())) {
                continue;
            }
            liveIds.add(entry.getValue());
            // A pair whose key equals its value has no separate backup, so its card is restored
            // but nothing is deleted. For example, {55->10, 10->10} with realCardIds [10] loads
            // card 10 and deletes only 55.
            if (!entry.getKey().equals(entry.getValue())) {
                backupIds.add(entry.getKey());
            }
        }
        if (liveIds.isEmpty()) {
            return;
        }
        DynamicObject[] cards = BusinessDataServiceHelper.load(liveIds.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        for (DynamicObject card : cards) {
            // No values are read from the backup; whatever the live card should hold must come
            // from the handler.
            handler.handle(card);
            if (bizStatus != null) {
                // The status is stored by enum name. A null bizStatus leaves the loaded status as
                // it is.
                card.set("bizstatus", bizStatus.name());
            }
        }
        SaveServiceHelper.save(cards);
        if (!backupIds.isEmpty()) {
            // Rows still pointing at a backup (fin card versions, split and depreciation details of
            // earlier periods) go back to the live card before the backup is deleted.
            List<Object[]> params = new ArrayList<>(backupIds.size());
            // Each parameter row is (live id, backup id), matching the order of set and where in
            // the statements below.
            backupIds.forEach(backupId -> params.add(new Object[]{backupIdToLiveId.get(backupId), backupId}));
            DB.executeBatch(FaConstants.faDBRoute, "update t_fa_card_fin set frealcardid = ? where frealcardid = ?", params);
            DB.executeBatch(FaConstants.faDBRoute, "update t_fa_depresplitdetail set frealcardid = ? where frealcardid = ?", params);
            DB.executeBatch(FaConstants.faDBRoute, "update t_fa_depredetailentry set frealcardid = ? where frealcardid = ?", params);
            // The backup is deleted only after the three tables no longer point at it.
            delete(backupIds.toArray());
        }
    }

    @Override
    public void batchUpdateBizStatus(Object[] realCardIds, BizStatusEnum bizStatus) {
        // With no ids, the method returns before any SQL is built or run.
        if (realCardIds.length == 0) {
            return;
        }
        SqlBuilder sb = new SqlBuilder();
        // Writes the enum name to all the given cards in one SQL statement, without loading them.
        sb.append("update t_fa_card_real set fbizstatus = ? where ", bizStatus.name());
        sb.appendIn("fid", realCardIds);
        DB.update(FaConstants.faDBRoute, sb);
    }

    @Override
    public void batchLockCard2Book(BizStatusEnum targetStatus, List<BizStatusEnum> fromStatus, Map<Long, FaCardBusCtrDetailPo> masterId2Detail,
                                   Map<String, Object> extParameter) {
        if (masterId2Detail.isEmpty()) {
            return;
        }
        Set<String> allowed = new HashSet<>(fromStatus.size());
        fromStatus.forEach(status -> allowed.add(status.name()));
        List<Object> ids = new ArrayList<>(masterId2Detail.size());
        List<String> refused = new ArrayList<>();
        // Only non-backup cards of the given masters are read. A master in the map with no such
        // card gets neither a status check nor a lock.
        List<DynamicObject> cards = QueryServiceHelper.query(entityName, "id,masterid,number,bizstatus", new QFilter[]{
                new QFilter("masterid", "in", masterId2Detail.keySet()), new QFilter("isbak", "=", Boolean.FALSE)});
        for (DynamicObject card : cards) {
            ids.add(card.get("id"));
            if (!allowed.contains(card.getString("bizstatus"))) {
                // All refused card numbers are collected so one message names them all. For
                // example, C001 and C002 appear in the %s as [C001, C002].
                refused.add(card.getString("number"));
            }
        }
        // Every card is checked before any lock is taken, so a refusal leaves no lock and no
        // status change.
        if (!refused.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("实物卡片%s的业务状态不允许执行此业务。",
                    "FaRealCardDaoImpl_0", "fi-fa-business"), refused));
        }
        for (DynamicObject card : cards) {
            // One child lock per card, on its master id, held by the book of that master's detail.
            // The status update below runs only after this loop has locked every card.
            PcLockUtils.createChildLock(getCardLockParameter(card.getLong("masterid"), card.getString("number"),
                    masterId2Detail.get(card.getLong("masterid")))).lock();
        }
        // ids holds card ids, not master ids, because batchUpdateBizStatus filters on fid.
        batchUpdateBizStatus(ids.toArray(), targetStatus);
    }

    @Override
    public void batchUnLockCard2Book(Map<Long, FaCardBusCtrDetailPo> masterId2Detail) {
        for (Map.Entry<Long, FaCardBusCtrDetailPo> entry : masterId2Detail.entrySet()) {
            // Unlocks every master in the map without reading the cards or checking status; the
            // parameter carries no card number.
            PcLockUtils.createChildLock(getCardLockParameter(entry.getKey(), null, entry.getValue())).unlock();
        }
    }

    /**
     * lock and unlock both build their parameter here, so the same master id and detail give the
     * same locked entity and holder.
     */
    private PcChildLockParameter getCardLockParameter(long masterId, String number, FaCardBusCtrDetailPo detail) {
        PcChildLockParameter parameter = new PcChildLockParameter();
        parameter.setLockedEntityName(entityName);
        parameter.setUsePurpose(PcUsePurpose.DEFAULT.getValue());
        parameter.setLockedDataMasterId(masterId);
        parameter.setLockedDataNum(number);
        parameter.setInitEntityName("fa_noentityname");
        parameter.setRequiresNew(Boolean.FALSE);
        DetailHoldLockBill holder = new DetailHoldLockBill();
        // The holder is the detail's source entity type and its asset book id, with the book id
        // repeated as text for the number.
        holder.setHoldLockEntityName(detail.getSourceEntityType());
        holder.setHoldLockDataId(detail.getAssetBookId());
        holder.setHoldLockDataNum(String.valueOf(detail.getAssetBookId()));
        parameter.getDetailHoldLockBillSet().add(holder);
        return parameter;
    }
}
