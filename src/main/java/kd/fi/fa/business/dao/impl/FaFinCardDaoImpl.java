/*
 * Fin card DAO over the ORM. The version valid in a period is the row with bizperiod <= period <
 * endperiod; a copy leaves the live row (same id, bizperiod moved to the period) to the handler
 * and saves its earlier values as a new row closed at the period; a restore puts that row's values
 * back on the live row and deletes it.
 */
package kd.fi.fa.business.dao.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.dao.IFaFinCardDao;

public class FaFinCardDaoImpl extends FaDaoOrmImpl implements IFaFinCardDao {

    /**
     * End period id of the live version. findOriIdFinIdMap finds live rows by this exact value,
     * and a live row passes loadCurrent's endperiod > periodId test for any period id below it.
     */
    private static final long OPEN_END_PERIOD = 99999999999L;

    public FaFinCardDaoImpl() {
        super("fa_card_fin");
    }

    @Override
    public Map<Long, Map<Long, Long>> copyFinCards(long periodId, long depreuseId, Object[] realCardIds, IBizSetCardDataHandler handler,
                                                   String[] selector, Map<Object, Object> realIdToBackupRealId) {
        Map<Long, Map<Long, Long>> result = new HashMap<>();
        // Only versions valid in the period take part. If there are none, the method returns an
        // empty map and saves nothing.
        DynamicObject[] cards = loadCurrent(periodId, depreuseId, realCardIds);
        if (cards.length == 0) {
            return result;
        }
        // One id is drawn from the table's id sequence for each card before the loop, so
        // backupIds[i] belongs to cards[i].
        long[] backupIds = DB.genLongIds(EntityMetadataCache.getDataEntityType(entityName).getAlias(), cards.length);
        CloneUtils cloneUtils = new CloneUtils(false, true);
        List<DynamicObject> toSave = new ArrayList<>(cards.length * 2);
        for (int i = 0; i < cards.length; i++) {
            DynamicObject card = cards[i];
            long realCardId = card.getLong("realcard_id");
            // The clone is taken before bizperiod or the handler touch the card, so the backup
            // keeps the earlier values.
            DynamicObject backup = (DynamicObject) cloneUtils.clone(card);
            backup.set("id", backupIds[i]);
            // The two rows split the timeline at the period. For example, a live row from period 5
            // copied in period 8 leaves the backup covering 5 to 7 (endperiod 8) and the live row
            // covering 8 onward.
            backup.set("endperiod_id", periodId);
            // When the real card was also copied, the fin backup moves to the backup real card.
            // With a null map or no entry for the card, it stays on the live real card.
            Object backupRealId = realIdToBackupRealId == null ? null : realIdToBackupRealId.get(realCardId);
            if (backupRealId != null) {
                backup.set("realcard_id", backupRealId);
            }
            card.set("bizperiod_id", periodId);
            // The handler runs last, so its values land only on the live row. The handler could
            // also overwrite bizperiod_id.
            handler.handle(card);
            toSave.add(backup);
            toSave.add(card);
            // The key is the real card id read before the handler ran. Each call adds only
            // depreuseId under that key, and the value is the live row's unchanged id.
            result.computeIfAbsent(realCardId, k -> new HashMap<>(2)).put(depreuseId, (Long) card.getPkValue());
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        return result;
    }

    @Override
    public void restoreCard(long periodId, long depreuseId, Object[] realCardIds, IBizSetCardDataHandler handler, String[] selector) {
        // After a copy in this period, the live row starts at periodId, so the loaded rows are the
        // live versions.
        DynamicObject[] cards = loadCurrent(periodId, depreuseId, realCardIds);
        if (cards.length == 0) {
            return;
        }
        Set<Long> masterIds = new HashSet<>(cards.length);
        for (DynamicObject card : cards) {
            // Versions are matched by master id, because the backup may point at a backup real
            // card id instead of the live one.
            masterIds.add(card.getLong("realcardmasterid"));
        }
        // The newest version closed at this period is the one the copy made.
        DynamicObjectCollection closed = QueryServiceHelper.query(entityName, "id,realcardmasterid", new QFilter[]{
                new QFilter("realcardmasterid", "in", masterIds), new QFilter("depreuse", "=", depreuseId),
                new QFilter("endperiod", "=", periodId)}, "id desc");
        Map<Long, Object> closedByMaster = new HashMap<>(closed.size());
        for (DynamicObject row : closed) {
            // The rows are sorted by id descending, so putIfAbsent keeps the highest id of each
            // master. For example, ids 40 and 55 closed at the period for one master give 55.
            closedByMaster.putIfAbsent(row.getLong("realcardmasterid"), row.get("id"));
        }
        Map<Object, DynamicObject> versions = new HashMap<>(closedByMaster.size());
        // cards is non-empty here because of the early return. The versions are loaded with the
        // same type as the live cards.
        for (DynamicObject version : BusinessDataServiceHelper.load(closedByMaster.values().toArray(), cards[0].getDynamicObjectType())) {
            versions.put(version.getPkValue(), version);
        }
        for (DynamicObject card : cards) {
            // The handler runs before the version's values are copied over. So when a version
            // exists, every field the handler set is overwritten except id and endperiod; a card
            // without a version keeps only the handler's changes.
            handler.handle(card);
            DynamicObject version = versions.get(closedByMaster.get(card.getLong("realcardmasterid")));
            if (version != null) {
                // The card keeps its id and open end period and takes every other value of the version.
                for (IDataEntityProperty property : card.getDynamicObjectType().getProperties()) {
                    if (!"id".equals(property.getName()) && !"endperiod".equals(property.getName())) {
                        // bizperiod also comes back from the version, so the live row again starts
                        // where it did before the copy.
                        card.set(property.getName(), version.get(property.getName()));
                    }
                }
            }
        }
        // The live rows are saved before the versions are deleted. Only versions that were found
        // and applied are removed.
        SaveServiceHelper.save(cards);
        if (!versions.isEmpty()) {
            delete(versions.keySet().toArray());
        }
    }

    @Override
    public Map<Long, Long> findOriIdFinIdMap(Set<Object> realCardMasterIds, Long depreuseId) {
        QFilter master = new QFilter("realcardmasterid", "in", realCardMasterIds);
        QFilter depreuse = new QFilter("depreuse", "=", depreuseId);
        Map<Long, Long> masterToLive = new HashMap<>(realCardMasterIds.size());
        // This query finds the live row of each master: not original data and open end period. If
        // a master has several such rows, the last one read wins.
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,realcardmasterid", new QFilter[]{master, depreuse,
                new QFilter("originaldata", "=", Boolean.FALSE), new QFilter("endperiod", "=", OPEN_END_PERIOD)})) {
            masterToLive.put(row.getLong("realcardmasterid"), row.getLong("id"));
        }
        Map<Long, Long> result = new HashMap<>(masterToLive.size());
        // Each original row (originaldata true) maps to its master's live row; originals whose
        // master has no live row are dropped. For example, master 7 with original 101 and live 130
        // yields 101 -> 130.
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,realcardmasterid", new QFilter[]{master, depreuse,
                new QFilter("originaldata", "=", Boolean.TRUE)})) {
            Long liveId = masterToLive.get(row.getLong("realcardmasterid"));
            if (liveId != null) {
                result.put(row.getLong("id"), liveId);
            }
        }
        return result;
    }

    /**
     * Whole fin cards of the real cards in the book of depreuseId that are valid in the period.
     */
    private DynamicObject[] loadCurrent(long periodId, long depreuseId, Object[] realCardIds) {
        // The query returns only ids, so whole objects are loaded afterwards. For period 8, a row
        // with bizperiod 8 and open end passes, but one with bizperiod 5 and endperiod 8 does not.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", new QFilter[]{
                new QFilter("realcard", "in", realCardIds), new QFilter("depreuse", "=", depreuseId),
                new QFilter("bizperiod", "<=", periodId), new QFilter("endperiod", ">", periodId)});
        Object[] ids = rows.stream().map(row -> row.get("id")).toArray();
        // With no matches, an empty array comes back without a load call; callers test its length.
        if (ids.length == 0) {
            return new DynamicObject[0];
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return BusinessDataServiceHelper.load(ids, type);
    }
}
