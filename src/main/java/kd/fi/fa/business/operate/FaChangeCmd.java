/*
 * Applies an asset change bill to fixed-asset cards on audit and reverses it on unaudit. On audit,
 * updateCard makes new versions of the real cards whose real-card fields changed and snapshots
 * each linked financial card into fa_changebak_fin before the change. It then copies the financial
 * cards per asset book through a handler that writes the bill's field values, repoints the bill's
 * entries to the new ids and snapshots the changed cards again afterwards. For a change dated
 * inside the current period, it then flags and recalculates depreciation. On unaudit, restoreCard
 * walks the same data backwards with a handler that writes the before values, deletes the
 * snapshots and clears the bill's links. Both paths share this.bill, the pk written as each
 * snapshot's changebillid, and keys of org id and depreuse id joined with _ that group cards by
 * asset book.
 */
package kd.fi.fa.business.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.po.FaCardVersionParameter;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 变动命令
 */
public class FaChangeCmd extends AbstractFaOpCmd implements IFaOpCmd {

    private static final Log log = LogFactory.getLog(FaChangeCmd.class);

    private static final long changTypeID_originalValue = 733956066525898752L;

    private static final String originalFiled = "fa_card_fin.originalval";
    /**
     * Snapshot property that holds the source fin card id; both snapshot builders skip it while
     * copying properties and set it last.
     */
    private static final String CARD_ID = "cardid";
    /**
     * Suffixes of the card lookup keys; convert2CardChangeMap and updateCardHandler must build
     * identical keys or no field entry reaches its card.
     */
    private static final String REAL_CARD_TYPE_PREFIX = "real";
    private static final String FIN_CARD_TYPE_PREFIX = "fin";

    /**
     * Real-card DAO that copies a new card version on audit and restores versions on unaudit;
     * fCardDao does the same for financial cards per asset book.
     */
    IFaRealCardDao rCardDao = FaRealCardDaoFactory.getInstance();
    IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();

    /**
     * pk is kept by the base class; this command writes it as the changebillid of every snapshot
     * and passes it to the real-card DAO when copying or restoring versions.
     */
    public FaChangeCmd(Object pk) {
        super(pk);

    }

    /**
     * Entity name of the change bill; the same name is written as the source bill entity on card
     * versions and passed to the depreciation log.
     */
    @Override
    public String getEntityName() {
        return "fa_change_dept";
    }

    /**
     * Real cards move from CHG to READY on audit and back to CHG on unaudit; getAfter() is also
     * the status restoreCard gives to real cards that had no new version.
     */
    @Override
    protected BizStatusEnumCombo getBizStatusEnumCombo() {
        return new BizStatusEnumCombo(BizStatusEnum.READY, BizStatusEnum.CHG);
    }

    @Override
    protected BillStatusCombo getBillStatusCombo() {
        return new BillStatusCombo(BillStatus.C, BillStatus.A);
    }

    /**
     * 保存财务卡片的镜像数据
     *
     * @param finCards 财务卡片
     * @return 键值对(财务卡片ID, 镜像ID)
     */
    public Map<Long, Long> saveAftChangeBackFin(Set<DynamicObject> finCards) {
        // An empty set returns an empty map before the first element is read, because the next
        // line needs one card to get the property list.
        if (finCards.size() < 1) {
            return new HashMap<>();
        }

        // The first card's type stands for every card in the set; any fa_changebak_fin property
        // missing from it is skipped for all cards.
        DynamicObjectType objectType = finCards.iterator().next().getDynamicObjectType();
        DataEntityPropertyCollection cardProperties = objectType.getProperties();

        /**
         * 所有存在的财务卡片字段Set，如果需要保存的某个字段并不存在，排除字段后将其他字段保存
         */
        Set<String> exitPropertyNames = cardProperties.stream().map(prop -> prop.getName()).collect(Collectors.toSet());

        DynamicObject[] saveCards = new DynamicObject[finCards.size()];
        Iterator<DynamicObject> finItr = finCards.iterator();
        int i = 0;
        while (finItr.hasNext()) {
            DynamicObject sourceCard = finItr.next();
            DynamicObject saveCard = new DynamicObject(MetadataServiceHelper.getDataEntityType("fa_changebak_fin"));
            DataEntityPropertyCollection properties = saveCard.getDynamicObjectType().getProperties();
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                // id is skipped so the snapshot gets its own key when saved, not the source
                // card's.
                if ("id".equalsIgnoreCase(propertyName)) {
                    continue;
                }
                if (!exitPropertyNames.contains(propertyName)) {
                    continue;
                }
                saveCard.set(propertyName, sourceCard.get(propertyName));
            }
            // cardid links each snapshot back to its source card; the returned map is built from
            // it after the save has assigned the snapshot ids.
            saveCard.set(CARD_ID, sourceCard.getPkValue());
            saveCards[i++] = saveCard;
        }
        SaveServiceHelper.save(saveCards);
        // Collectors.toMap throws IllegalStateException when two cards in the set share a primary
        // key, so the set must hold one object per card.
        return Stream.of(saveCards).collect(Collectors.toMap(card -> card.getLong(CARD_ID), card -> (Long)card.getPkValue()));
    }


    /**
     * 判断财务卡片是否有字段发生了变动
     *
     * @return
     */
    private boolean checkIfHasFinChanged(Map<Object, List<DynamicObject>> changeFieldFinMap, Object fPK) {
        // Compares the string forms of beforevalue and aftervalue of the fin-card field entries
        // grouped under fPK, and one differing entry is enough. Both null counts as unchanged,
        // while null to a value or a value to null counts as changed. A card with no entries
        // counts as unchanged.
        if (changeFieldFinMap.isEmpty()) {
            return false;
        }
        List<DynamicObject> targetList = changeFieldFinMap.get(fPK);
        if (null == targetList) {
            return false;
        }
        for (DynamicObject target : targetList) {
            String beforeValue = target.getString("beforevalue");
            String afterValue = target.getString("aftervalue");
            if (beforeValue == null && afterValue != null) {
                return true;
            }
            if (beforeValue != null && !beforeValue.equals(afterValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Audit path, where the order of steps matters. Before-snapshots are built while fin entries
     * still point at the pre-change cards; new fin card versions are copied per book; entries are
     * repointed; and only then are after-snapshots read, so each pair holds both sides. All
     * snapshots are saved in one batch before the bill itself.
     */
    @Override
    protected void updateCard() {
        //传入已更新好的变动单
        DynamicObject bill = this.bill;
        //获取单据关联的实物卡片
        Object[] pks = getRealCardPKs(bill);
        // A bill with no real entries has nothing to change, so nothing is copied, snapshotted or
        // saved.
        if (FaCommonUtils.isEmpty(pks)) {
            return;
        }

        //获取资产账簿
        Long orgId = bill.getLong("org_id");
        // The main book's current period decides whether the change is dated in a later period: a
        // change date after that period's end date makes isFutureBus true, and then no fin cards
        // are copied or snapshotted.
        List<DynamicObject> assetBooks = FaBizUtils.loadAssetBookByOrgOrder(orgId);
        DynamicObject mainAssetBook = getMainAssetBook(assetBooks);
        // 【变动日期>当前期间结束日期】,进行非当前期间变动的预提折旧
        boolean isFutureBus = false;
        Date changedate = (Date)bill.getDate("changedate");
        Date curPeriodEndDate = mainAssetBook.getDate(Fa.dot("curperiod", "enddate"));
        if (changedate.after(curPeriodEndDate)) {
            isFutureBus = true;
        }
        //是否允许月累计折旧变动额和月折旧变动额变动为空
        Map<Long, Boolean> changeEmptyParam = SystemParamHelper.getChangeEmptyParam(Collections.singletonList(orgId));
        // Unboxes the org's flag; when true, the audit handler also writes field values that parse
        // to null.
        boolean changeNo = changeEmptyParam.get(orgId);
        //查询变动的业务数据，对照表 --> 实际卡片值
        IBizSetCardDataHandler handler = getChangeBillAuditCardHandler(bill, changeNo);

        Map<Object, Object> realCardIdMap = new HashMap<>();
        //实物卡片
        Set rCardIdChanged = getRealCardChanged(bill);
        //变动日期所在的期间
        Date changeDate = bill.getDate("changedate");
        // insetChgFinRel reads this map to find the change date's period, looking it up by each
        // book's period type id.
        Map<Long, Long> depUseId2PeriodId = FaPeriodUtils.getPeriod4AssetBooksAndDate(assetBooks, changeDate);

        if (!rCardIdChanged.isEmpty()) {
            FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
            cardVersionParameter.setAccountdate(changeDate);
            cardVersionParameter.setSrcbillid((Long)bill.getLong("id"));
            cardVersionParameter.setSrcbillentityname("fa_change_dept");
            //在当前期间，拷贝出新旧版本的实物卡片数据
            realCardIdMap = rCardDao.copyCards(rCardIdChanged.toArray(), handler, orgId, pk, cardVersionParameter);
        }

        DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry");
        //获取实物卡片关联的财务卡片数据
        Map<Object, DynamicObject> finCardSourceMap = getFinCardSourceMap(realEntries);
        //资产账簿信息
        Map<String, DynamicObject> assetBookSourceMap = getAssetBookSourceMap(assetBooks);

        //变动字段影响的财务卡片原始数据
        Map<Object, List<DynamicObject>> changeFieldFinMap = getChangeFieldFinMap(bill);
        /**
         * 存在统一快照生成的财务卡片snapshot集合，统一执行到数据库，方便回写ID时使用
         */
        List<DynamicObject> finCardSnapshots = new LinkedList<>();
        /**
         * 生成快照的元数据，方便复用，不用每次使用时再从缓存中获取
         */
        MainEntityType changeBakFinType = MetadataServiceHelper.getDataEntityType("fa_changebak_fin");

        // First pass over real entries records the after and before real card ids and, for
        // current-period changes, attaches the before-snapshots.
        for (DynamicObject realEntry : realEntries) {
            //变动后，build  变动后的 实物卡片ID
            realEntry.set("aftrealcard_id", realEntry.getDynamicObject("realcard").getPkValue());
            Object oldReal = realCardIdMap.get(realEntry.getDynamicObject("realcard").getPkValue());
            if (oldReal != null) {
                realEntry.set("realcard_id", oldReal);
            }
            if (!isFutureBus) {
                DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
                for (DynamicObject finEntry : finEntries) {
                    // The before-snapshot is built in memory with a preassigned id, so bf_fin_info
                    // can point at it now and it is saved with the others in one batch. An entry
                    // whose card has no changed field reuses that snapshot as its after side;
                    // otherwise af_fin_info stays null, which marks it for an after-snapshot
                    // later.
                    Object fCardId = finEntry.get("fincard_id");
                    //保存财务卡片镜像（变动前）
                    DynamicObject finCardSnapshot = createFinCardSnapshot(fCardId, finCardSourceMap, assetBookSourceMap,
                            changeBakFinType);

                    //后面需要进行一次统一存储，所以，此处添加集合
                    finCardSnapshots.add(finCardSnapshot);

                    //变动前卡片，财务分录关联变动前快照卡片ID
                    finEntry.set("bf_fin_info", finCardSnapshot);

                    //判断财务卡片是否有字段发生了变动
                    if (!checkIfHasFinChanged(changeFieldFinMap, fCardId)) {
                        //变动后卡片，默认关联变动前的财务快照卡片
                        finEntry.set("af_fin_info", finCardSnapshot);
                    }
                }
            }
        }
        // 变动类型明细不为2时，预写入变动和财务卡片关系
        if (!bill.getString("chtypedetail").equals("2")) {
            // Relation rows are written for every asset book and real entry, with isgenfin taken
            // from isFutureBus; bills whose chtypedetail is 2 write none.
            insetChgFinRel(bill, assetBooks, depUseId2PeriodId, isFutureBus);
        }
        //查询财务卡片
        Map<Long, Map<Long, Long>> mainRealID2FinID = new HashMap<>();
        // mainRealID2FinID on the current-period path and number2FinID on the later-period path
        // both end as key to depreuse id to fin card id, merged across all books; the first is
        // read by real card masterid, the second by real card number.
        Map<String, Map<Long, Long>> number2FinID = new HashMap<>();
        for (DynamicObject assetBook : assetBooks) {
            long periodId = assetBook.getLong(Fa.id("curperiod"));
            long depureId = assetBook.getLong(Fa.id("depreuse"));

            // masterIdList is filled as a side effect with the masterid of each matching real
            // card, for the later-period query.
            List<Long> masterIdList = new ArrayList<>(realEntries.size());
            Object[] curRealCardIdArr = getRealCardPKs(bill, depureId, masterIdList);

            //如果是单账簿变动单，则取卡片上的账簿
            if (!assetBook.getBoolean("ismainbook") && curRealCardIdArr.length == 0 && isHasRealCardField(bill)) {
                // A non-main book with no field entry of its own, on a bill that changes real-card
                // fields, falls back to the main book's cards, so its fin cards are still
                // processed for the real-card change.
                masterIdList = new ArrayList<>(realEntries.size());
                curRealCardIdArr = getRealCardPKs(bill, mainAssetBook.getLong(Fa.id("depreuse")), masterIdList);
            }

            //copy财务卡片快照，将旧版本的财务卡片拷贝至新版本，并将其更新字段按新版本的数据。
            Map<Long, Map<Long, Long>> curMainRealID2FinID = new HashMap<>();
            Map<String, Map<Long, Long>> number2FinIDTemp = new HashMap<>();
            if (isFutureBus) {
                // For a later-dated change no card is copied; instead the newest existing fin card
                // per real card number and book is looked up.
                number2FinIDTemp = getMaxNewFinId(depureId, masterIdList);
            } else {
                // Copies this book's fin cards of the listed real cards in the book's current
                // period, passing the handler, the field selector and realCardIdMap to the DAO.
                curMainRealID2FinID = fCardDao.copyFinCards(periodId, depureId, curRealCardIdArr, handler,
                        getFinChangeSelector(bill), realCardIdMap);
            }
            // Merged book by book, so each real card ends with one fin card id per depreuse.
            mainRealID2FinID = FaCommonUtils.mergeMap(mainRealID2FinID, curMainRealID2FinID);
            number2FinID = FaCommonUtils.mergeMap2(number2FinID, number2FinIDTemp);
        }

        //将财务分录关联到变动后的财务卡片
        for (DynamicObject realEntry : realEntries) {
            DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
            for (DynamicObject finEntry : finEntries) {
                if (!isFutureBus) {
                    //更新变动卡片关联的财务卡片
                    Map<Long, Long> depreUse2FinID = mainRealID2FinID.get(realEntry
                        .getDynamicObject("realcard").getLong("masterid"));
                    // Entries of real cards with no copied fin card keep their old fincard_id.
                    if (depreUse2FinID == null || depreUse2FinID.isEmpty()) {
                        continue;
                    }

                    // The fin entry's book picks which copied card it now points at; with no copy
                    // for that book the old id stays.
                    Long finID = depreUse2FinID.get((Long)finEntry.getLong("depreuse_id"));
                    if (finID != null) {
                        //按原来财务卡片的关联，切换到当前期间对应的财务卡片的ID
                        finEntry.set("fincard_id", finID);
                    }
                } else {
                    Map<Long, Long> depreUse2FinID = number2FinID.get(realEntry
                            .getDynamicObject("realcard").getString("number"));
                    // The later-dated path looks up by real card number instead of masterid,
                    // matching the keys built by getMaxNewFinId.
                    if (depreUse2FinID == null) {
                        continue;
                    }
                    Long finID = depreUse2FinID.get((Long)finEntry.getLong("depreuse_id"));
                    if (finID != null) {
                        //按原来财务卡片的关联，切换到当前期间对应的财务卡片的ID
                        finEntry.set("fincard_id", finID);
                    }
                }
            }
        }

        // Loaded lazily and only once, after the entries were repointed, so after-snapshots read
        // the new fin card versions; a bill with no changed fin fields never loads it.
        Map<Object, DynamicObject> finCardSourceMapAft = null;
        //变动后快照处理
        for (DynamicObject realEntry : realEntries) {
            DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
            for (DynamicObject finEntry : finEntries) {
                //财务卡片字段发生变动的分录，生成变动后快照
                if (!isFutureBus && finEntry.get("af_fin_info") == null) {
                    if (finCardSourceMapAft == null) {
                        finCardSourceMapAft = getFinCardSourceMap(realEntries);
                    }

                    // fincard_id now holds the id from the copy step, so this snapshot captures
                    // the after values.
                    Object curFinID = finEntry.get("fincard_id");
                    DynamicObject finCardSnapshot = createFinCardSnapshot(curFinID, finCardSourceMapAft, assetBookSourceMap,
                            changeBakFinType);

                    //后面需要进行一次统一存储，所以，此处添加集合
                    finCardSnapshots.add(finCardSnapshot);

                    finEntry.set("af_fin_info", finCardSnapshot);
                }
            }
        }

        //统一执行保存
        if (!CollectionUtils.isEmpty(finCardSnapshots)) {
            // One save covers all before and after snapshots; their ids were already set in
            // createFinCardSnapshot, so the bill references saved below match them.
            SaveServiceHelper.save(finCardSnapshots.toArray(new DynamicObject[finCardSnapshots.size()]));
        }


        //对指定某条财务卡片做变动的
        DynamicObjectCollection fieldentries = bill.getDynamicObjectCollection("fieldentry");
        // Field entries point fincard1 at the copied card per real card and book, the same way fin
        // entries were repointed.
        for (DynamicObject fieldEntryEntity : fieldentries) {
            //更新对应的财务卡片ID（单卡片操作）
            if (!isFutureBus) {
                Long realIdInBill = (Long)(fieldEntryEntity.getDynamicObject("realcard1").getPkValue());
                Long finIdInBill = (Long)(fieldEntryEntity.getDynamicObject("fincard1").getPkValue());
                Long depreUseIdInBill = (Long)(fieldEntryEntity.getDynamicObject("depreuse1").getPkValue());

                Map<Long, Long> depreUse2FinID = mainRealID2FinID.get(realIdInBill);
                Long finID = null;
                if (depreUse2FinID != null) {
                    finID = depreUse2FinID.get(depreUseIdInBill);
                }
                // Only rewrites when a copy exists and its id differs from the one already on the
                // entry.
                if (finID != null && finID.longValue() != finIdInBill.longValue()) {
                    fieldEntryEntity.set("fincard1_id", finID);
                }
            } else {
                // The later-dated path keys by real card number, as getMaxNewFinId does.
                String number = fieldEntryEntity.getDynamicObject("realcard1").getString("number");
                Long finIdInBill = (Long)(fieldEntryEntity.getDynamicObject("fincard1").getPkValue());
                Long depreUseIdInBill = (Long)(fieldEntryEntity.getDynamicObject("depreuse1").getPkValue());
                Map<Long, Long> depreUse2FinID = number2FinID.get(number);
                Long finID = null;
                if (depreUse2FinID != null) {
                    finID = depreUse2FinID.get(depreUseIdInBill);
                }
                if (finID != null && finID.longValue() != finIdInBill.longValue()) {
                    fieldEntryEntity.set("fincard1_id", finID);
                }
            }
        }

        // The bill is saved only after every entry was repointed and the snapshots exist, so its
        // references resolve.
        bill.set("auditdate", new Date());
        SaveServiceHelper.save(new DynamicObject[] { bill });

        // 未来期间变动时，将变动期间之前的数据改回变动前的实物卡片ID
        if (!realCardIdMap.isEmpty() && isFutureBus) {
            // Runs only for later-dated changes that created real card versions; rows in periods
            // before the change period get the value-side id of realCardIdMap back.
            updateDepreDetails4Future(mainAssetBook, realCardIdMap, changedate);
        }

        // A later-dated change stops here, so no depreciation is flagged or recalculated.
        if (isFutureBus) {
            return;
        }

        //获取影响折旧范围的财务卡片，用作后续需要进行重新计算折旧
        Map<String, Set<Long>> affectMap = getAffectFin4OrgAndDepreUse(bill);
        Set<Long> workloadChgFinIds = updateFinCardNeedDepre4WorkloadChg(bill);

        if (!affectMap.isEmpty() || !workloadChgFinIds.isEmpty()) {
            Set<Long> finCardIds = new HashSet<>(fieldentries.size());
            for (Map.Entry<String, Set<Long>> map : affectMap.entrySet()) {
                finCardIds.addAll(map.getValue());
            }
            finCardIds.addAll(workloadChgFinIds);
            updateNeedDepre(finCardIds);
        }

        // The simplification parameter selects the predicted path, which recalculates only for the
        // value moves accepted by getNeedPredictDepreCards. Otherwise every affected card is
        // recalculated and, when closeMQdepre2syn is on, the split is redone per book.
        if (needPredictDepre()) {
            doPredictDepre(bill);
        } else {
            doDepreForAffectDepre(bill, affectMap);
            if (FaBillParamUtils.getBooleanValueV2(orgId, null, null, "closeMQdepre2syn")) {
                reSplit(bill);
            }
        }
    }

    /**
     * Keeps field entries whose table part is fa_card_fin and groups them by fincard1_id, so
     * several changed fields of one card land in one list in bill order.
     */
    private Map<Object, List<DynamicObject>> getChangeFieldFinMap(DynamicObject bill) {

        DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
        Map<Object, List<DynamicObject>> resultMap = new HashMap<>(fieldEntries.size());
        for (DynamicObject fieldEntry : fieldEntries) {
            // field holds table.property, and only the part before the first dot decides whether
            // the entry is kept.
            String[] split = fieldEntry.getString("field").split("\\.");
            if (split[0].equals("fa_card_fin")) {
                Object key = fieldEntry.get("fincard1_id");
                List<DynamicObject> fieldValues = resultMap.get(key);
                if (fieldValues == null) {
                    fieldValues = new ArrayList<>();
                    resultMap.put(key, fieldValues);
                }
                fieldValues.add(fieldEntry);
            }
        }
        return resultMap;

    }

    /**
     * Keys each book by org id and depreuse id joined with _, the same key createFinCardSnapshot
     * builds from a card; a later book with the same pair replaces an earlier one.
     */
    private Map<String, DynamicObject> getAssetBookSourceMap(List<DynamicObject> assetBooks) {
        Map<String, DynamicObject> result = new HashMap<>(FaUtils.getInitialCapacity43(assetBooks.size()));
        for (DynamicObject record : assetBooks) {
            String key = record.getString(Fa.id("org")).concat("_").concat(record.getString(Fa.id("depreuse")));
            result.put(key, record);
        }
        return result;
    }

    private Map<Object, DynamicObject> getFinCardSourceMap(DynamicObjectCollection realEntries) {
        // Collects every fincard_id of every fin entry and loads all the cards in one call, keyed
        // by id; with no fin entries it returns an empty map without loading anything.
        Map<Object, DynamicObject> resultMap = new HashMap<Object, DynamicObject>(1);
        List<Long> finCardIds = new LinkedList<Long>();
        for (DynamicObject realEntry : realEntries) {
            DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
            if (CollectionUtils.isEmpty(finEntries)) {
                continue;
            }
            for (DynamicObject finEntry : finEntries) {
                Long fCardId = finEntry.getLong("fincard_id");
                finCardIds.add(fCardId);
            }
        }

        if (CollectionUtils.isEmpty(finCardIds)) {
            return resultMap;
        }

        DynamicObject[] finArr = BusinessDataServiceHelper.load(finCardIds.stream().toArray(),
                EntityMetadataCache.getDataEntityType("fa_card_fin"));
        for (DynamicObject fin : finArr) {
            resultMap.put(fin.get("id"), fin);
        }

        return resultMap;
    }

    /**
     * 查询指定账簿下，指定实物卡片最新的财务卡片
     *
     * @param depperuseId
     * @param masterIdList
     * @return
     */
    private Map<String, Map<Long, Long>> getMaxNewFinId(long depperuseId, List<Long> masterIdList) {
        // A null or empty master id list returns an empty map without querying.
        if (masterIdList == null || masterIdList.size() == 0) {
            return new HashMap<String, Map<Long, Long>>();
        }

        // Limits the query to rows whose endperiod equals the fixed value used here; when
        // depperuseId is positive it also limits to that book, while 0 or less searches all books.
        QFilter filter = new QFilter("realcardmasterid", "in", masterIdList)
                .and(new QFilter("endperiod", "=", Long.valueOf(99999999999L)));
        if (depperuseId > 0) {
            filter = filter.and(new QFilter("depreuse", "=", Long.valueOf(depperuseId)));
        }
        DataSet finCards =
                QueryServiceHelper.queryDataSet("FaChangeCmd.getMaxNewFinCard", "fa_card_fin",
                        Fa.comma("id", "realcard", "depreuse", "number"), filter.toArray(), "bizperiod asc");

        Map<String, Map<Long, Long>> mainRealID2FinID = new HashMap<String, Map<Long, Long>>();
        // Rows arrive in ascending bizperiod, so a later row overwrites an earlier one for the
        // same number and depreuse; fin ids 11 in an earlier period and 12 in a later one leave
        // 12.
        try {
            while (finCards.hasNext()) {
                Row finCard = finCards.next();
                //按期间升序，保证是最新期间的新版本值
                String number = finCard.getString("number");
                Map<Long, Long> depreUse2FinID;
                if (mainRealID2FinID.get(number) == null) {
                    depreUse2FinID = new HashMap<>();
                    mainRealID2FinID.put(number, depreUse2FinID);
                } else {
                    depreUse2FinID = mainRealID2FinID.get(number);
                }

                depreUse2FinID.put(finCard.getLong("depreuse"), finCard.getLong("id"));
            }
        } finally {
            finCards.close();
        }
        return mainRealID2FinID;
    }

    /**
     * 将变动与财务卡片的关系预写入关系表中
     *
     * @param bill            变动单
     * @param assetBooks      资产账簿
     * @param depUseId2PeriodId 账簿对应的期间
     */
    private void insetChgFinRel(DynamicObject bill, List<DynamicObject> assetBooks, Map<Long, Long> depUseId2PeriodId, boolean isFutureBus) {
        // One row is written per asset book and real entry, so 2 books and 3 real entries give 6
        // rows, all saved in one call; restoreCard later flags them deleted by bill id.
        DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry");
        List<DynamicObject> chgFinRelList = new ArrayList<>(realEntries.size() * 3);
        for (DynamicObject assetBook : assetBooks) {
            Long orgId = assetBook.getLong(Fa.id("org"));
            Long depUseId = assetBook.getLong(Fa.id("depreuse"));
            Long bizPeriodId = assetBook.getLong(Fa.id("curperiod"));
            Long periodTypeId = assetBook.getLong(Fa.id("periodtype"));
            // The change date's period is found by the book's period type id; a missing key leaves
            // chgdateperiod_id null.
            Long periodId = depUseId2PeriodId.get(periodTypeId);
            for (DynamicObject realEntry : realEntries) {
                DynamicObject realDy = realEntry.getDynamicObject("realcard");
                String number = realDy.getString("number");
                Long masterId = realDy.getLong("masterid");
                DynamicObject cheFinRel = (DynamicObject)EntityMetadataCache.getDataEntityType("fa_future_chg_fin_rel").createInstance();
                cheFinRel.set("org_id", orgId);
                cheFinRel.set("depreuse_id", depUseId);
                cheFinRel.set("bizperiod_id", bizPeriodId);
                cheFinRel.set("chgdateperiod_id", periodId);
                cheFinRel.set("number", number);
                cheFinRel.set("masterid", masterId);
                // isgenfin records whether fin cards were copied at audit, which happens only for
                // current-period changes.
                if (isFutureBus) {
                    cheFinRel.set("isgenfin", "0");
                } else {
                    cheFinRel.set("isgenfin", "1");
                }
                cheFinRel.set("changebillid", bill.getLong("id"));
                cheFinRel.set("createtime", new Date());
                cheFinRel.set("modifytime", new Date());
                chgFinRelList.add(cheFinRel);
            }
        }
        SaveServiceHelper.save(chgFinRelList.toArray(new DynamicObject[chgFinRelList.size()]));
    }

    /**
     * 将变动期间之前的财务卡片、折旧分摊明细和折旧明细改回变动前的实物卡片ID
     *
     * @param mainAssetBook
     * @param realCardIdMap
     * @param changedate
     */
    private void updateDepreDetails4Future(DynamicObject mainAssetBook, Map<Object, Object> realCardIdMap, Date changedate) {
        // Nothing to do when no real card got a new version.
        if (realCardIdMap.size() < 1) {
            return;
        }
        Long periodTypeId = mainAssetBook.getLong(Fa.id("periodtype"));
        DynamicObject changePeriod = PeriodUtil.getPeriodByDate(changedate, "id", periodTypeId);
        // Each parameter row is value, change period id, key, in the order of the three
        // placeholders; a pair 101 to 100 turns rows of card 101 in periods before the change
        // period into card 100.
        List<Object[]> params = new ArrayList<>(realCardIdMap.size());
        for (Map.Entry<Object, Object> realCardIds : realCardIdMap.entrySet()) {
            params.add(new Object[] { realCardIds.getValue(), changePeriod.getLong("id"), realCardIds.getKey() });
        }

        // The same rows are applied to fin cards, depreciation split details and depreciation
        // details, each limited to periods before the change period, so those periods keep the
        // pre-change real card.
        DB.executeBatch(DBRoute.of("fa"), "update t_fa_card_fin set FREALCARDID =?  where fbizperiodid<? and FREALCARDID = ?",
                params);
        DB.executeBatch(DBRoute.of("fa"), "update t_fa_depresplitdetail set FREALCARDID =?  where fperiodid <? and FREALCARDID = ? ",
                params);
        DB.executeBatch(DBRoute.of("fa"),
                "update t_fa_depredetailentry set frealcardid =?  where fperiodid <? and FREALCARDID = ?", params);

    }

    /**
     * 按组织和折旧用途重新拆分变动卡片的折旧
     *
     * @param bill
     */
    private void reSplit(DynamicObject bill) {

        // Groups the real card id of every field entry by org id and depreuse id joined with _,
        // then calls DepreSplitSum once per group with that group's card set.
        Map<String, Set<Long>> needDepreSplit = new HashMap<>();
        String org = bill.getString("org.id");
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("fieldentry");
        for (DynamicObject entry : entrys) {
            Long depre = entry.getLong("depreuse1.id");
            Long realCardId = entry.getLong("realcard1.id");
            String ckey = org + "_" + depre.toString();
            Set<Long> cardIds = needDepreSplit.get(ckey);
            if (cardIds == null) {
                cardIds = new HashSet<>();
                needDepreSplit.put(ckey, cardIds);
            }
            cardIds.add(realCardId);
        }
        Iterator<Map.Entry<String, Set<Long>>> iterator = needDepreSplit.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<Long>> next = iterator.next();
            String key = next.getKey();
            Set<Long> value = next.getValue();
            // The key is split back into its two ids; 100_5 gives org 100 and depreuse 5.
            String[] split = key.split("_");
            new DepreSplitSum().updateDepreSplit4ChangeBill(Long.parseLong(split[0]), Long.parseLong(split[1]), value);
        }
    }

    /**
     * 走预测折旧的变动单处理
     *
     * @param bill
     */
    private void doPredictDepre(DynamicObject bill) {
        DynamicObjectCollection fieldentries = bill.getDynamicObjectCollection("changeitem");
        Map<String, Set<Long>> map = new HashMap<>();
        //取出影响折旧的财务卡片
        boolean hasFinDepre = getNeedPredictDepreCards(bill, map);
        if (!hasFinDepre) {
            return;
        }

        for (Map.Entry<String, Set<Long>> entry : map.entrySet()) {
            String orgId_depreuseId = entry.getKey();
            Set<Long> depreFinIdSet = entry.getValue();
            if (depreFinIdSet.isEmpty()) {
                continue;
            }
            String[] array = orgId_depreuseId.split("_");
            // Finds the book's id for the org and depreuse in the key, then loads the full book
            // because DepreBook is built from the whole object.
            DynamicObject bookObj = QueryServiceHelper.queryOne("fa_assetbook", "id",
                    new QFilter[] {new QFilter("org", "=", Long.parseLong(array[0])),
                            new QFilter("depreuse", "=", Long.parseLong(array[1]))});
            bookObj = BusinessDataServiceHelper.loadSingle(bookObj.get("id"), "fa_assetbook");
            DepreBook bookBox = new DepreBook(bookObj);
            // Same call as doDepreForAffectDepre except that the third argument is false here.
            bookBox.depreFinCardsAndRecordLog("fa_change_dept", depreFinIdSet, false, false, false);
        }

    }

    /**
     * 批量取出需要进行重新计算折旧的财务卡片
     *
     * @param bill
     * @param depreFinSet 返回结果
     * @return
     */
    private boolean getNeedPredictDepreCards(DynamicObject bill, Map<String, Set<Long>> depreFinSet) {
        // Checks only five fin-card fields. A card qualifies when originalval or preusingamount
        // went down, or when preresidualval, accumdepre or depredamount went up; originalval 1000
        // to 800 qualifies, 800 to 1000 does not. Qualifying fincard1 ids go into depreFinSet
        // under org_depreuse, and the return value tells whether any was added.
        boolean hasFinDepre = false;
        Long orgId = bill.getLong("org.id");
        DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
        String originalFiled = Fa.dot("fa_card_fin", "originalval");
        String preresidualvalFiled = Fa.dot("fa_card_fin", "preresidualval");
        String preusingamountFiled = Fa.dot("fa_card_fin", "preusingamount");
        String depAmountFiled = Fa.dot("fa_card_fin", "depredamount");
        String accumDepFiled = Fa.dot("fa_card_fin", "accumdepre");

        Set<String> filedSet = new HashSet<>(8);
        filedSet.add(originalFiled);
        filedSet.add(preresidualvalFiled);
        filedSet.add(preusingamountFiled);
        filedSet.add(depAmountFiled);
        filedSet.add(accumDepFiled);

        for (DynamicObject fieldEntry : fieldEntries) {
            String filedValue = fieldEntry.getString("field");
            if (!filedSet.contains(filedValue)) {
                continue;
            }
            BigDecimal beforeValue = (BigDecimal)fieldEntry.getBigDecimal("beforevalue");
            BigDecimal afterValue = (BigDecimal)fieldEntry.getBigDecimal("aftervalue");
            // 1.原值、预计使用工作量的值变小
            if ((filedValue.equals(originalFiled) || filedValue.equals(preusingamountFiled))
                    && beforeValue.compareTo(afterValue) > 0) {

            }
            // 2.预计残值、累计折旧、已计提折旧额的值变大
            else if ((filedValue.equals(preresidualvalFiled) || filedValue.equals(accumDepFiled) || filedValue.equals(depAmountFiled))
                    && beforeValue.compareTo(afterValue) < 0) {
            } else {
                // Any other direction, or an unchanged value, skips the entry; the two empty
                // branches above only let a qualifying entry fall through to the collection below.
                continue;
            }
            Long depreuseId = fieldEntry.getLong("depreuse1.id");
            Long cardfinId = fieldEntry.getLong("fincard1.id");
            // The key is org id and depreuse id joined with _, and doPredictDepre parses it back.
            Set<Long> depreFinIdSet = depreFinSet.get(orgId + "_" + depreuseId);
            if (CollectionUtils.isEmpty(depreFinIdSet)) {
                depreFinIdSet = new HashSet<>(8);
                depreFinSet.put(orgId + "_" + depreuseId, depreFinIdSet);
            }
            depreFinIdSet.add(cardfinId);
            hasFinDepre = true;
        }
        return hasFinDepre;
    }

    /**
     * 根据账簿，批量进行计算当前期间未提的折旧
     *
     * @param bill      变动单
     * @param affectMap 受影响的财务卡片集合
     */
    private void doDepreForAffectDepre(DynamicObject bill, Map<String, Set<Long>> affectMap) {
        // A null or empty map means no depreciation-relevant field changed, so no book is loaded.
        if (affectMap == null || affectMap.size() == 0) {
            return;
        }
        for (Map.Entry<String, Set<Long>> entry : affectMap.entrySet()) {
            String orgId_depreuseId = entry.getKey();
            Set<Long> depreFinIdSet = entry.getValue();
            if (depreFinIdSet.isEmpty()) {
                continue;
            }
            String[] array = orgId_depreuseId.split("_");
            DynamicObject bookObj = QueryServiceHelper.queryOne("fa_assetbook", "id",
                    new QFilter[] {new QFilter("org", "=", Long.parseLong(array[0])),
                            new QFilter("depreuse", "=", Long.parseLong(array[1]))});
            bookObj = BusinessDataServiceHelper.loadSingle(bookObj.get("id"), "fa_assetbook");
            DepreBook bookBox = new DepreBook(bookObj);
            // The third argument is true here and false on the predicted path; both log under
            // fa_change_dept.
            bookBox.depreFinCardsAndRecordLog("fa_change_dept", depreFinIdSet, true, false, false);
        }
    }

    /**
     * 得到字段值发生修改的实物卡片集合
     */
    private Set getRealCardChanged(DynamicObject bill) {

        // Collects realcard1_id of each fa_card_real field entry whose beforevalue and aftervalue
        // differ, so a real-card field left unchanged does not force a new card version.
        DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");

        Set rCardIds = new HashSet();
        for (DynamicObject fieldEntry : fieldEntries) {
            String[] split = fieldEntry.getString("field").split("\\.");
            //找出实物卡片
            if ("fa_card_real".equalsIgnoreCase(split[0])
                    && !fieldEntry.get("beforevalue").equals(fieldEntry.get("aftervalue"))) {
                rCardIds.add(fieldEntry.get("realcard1_id"));
            }
        }
        return rCardIds;
    }

    /**
     * 找出一个组织和折旧类型下，变动影响折旧的财务卡片
     *
     * @param bill
     * @return
     */
    private Map<String, Set<Long>> getAffectFin4OrgAndDepreUse(DynamicObject bill) {
        // Uses the bill's org for every key, and the set per key removes duplicates, so a fin card
        // changing several qualifying fields is counted once per org_depreuse.
        DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
        Map<String, Set<Long>> affectCardIdAndDepreUseId = new HashMap<>();
        Long orgId = bill.getDynamicObject("org").getLong("id");
        for (DynamicObject fieldEntry : fieldEntries) {
            String field = fieldEntry.getString("field");
            //影响折旧额和折旧率的字段
            boolean affectDepre = ChangeBillUtils.canAdjustDepre(field);
            if (affectDepre) {
                Long finCardId = fieldEntry.getLong(Fa.id("fincard1"));
                Long depreUseId = fieldEntry.getLong(Fa.id("depreuse1"));
                String key = orgId + "_" + depreUseId;
                // The initial capacity is the field entry count, an upper bound on the cards under
                // any one key.
                Set<Long> finCardIdSet = affectCardIdAndDepreUseId.computeIfAbsent(key, (k) -> new HashSet(fieldEntries.size()));
                finCardIdSet.add(finCardId);
            }
        }
        return affectCardIdAndDepreUseId;
    }

    /**
     * 创建财务卡片镜像并保存
     *
     * @param fCardId 财务卡片ID
     * @return 财务卡片镜像
     */
    public DynamicObject createFinCardSnapshot(Object fCardId) {

        // Single-card variant: it loads the card itself, reads the book's current period through a
        // per-thread cache keyed by org and depreuse so repeated calls in one thread query once,
        // and saves the snapshot at once, unlike the four-argument variant.
        DynamicObject fCard = BusinessDataServiceHelper.loadSingle(fCardId, "fa_card_fin");
        DynamicObject fCardSnapshot = new DynamicObject(MetadataServiceHelper.getDataEntityType("fa_changebak_fin"));

        //获取需要保存的属性并保存，不需要保存的属性过滤掉
        DataEntityPropertyCollection properties = fCardSnapshot.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            if ("id".equalsIgnoreCase(propertyName) || "changebillid".equalsIgnoreCase(propertyName)
                    || CARD_ID.equalsIgnoreCase(propertyName)) {
                continue;
            }
            // accumdepre is stored net of monthdepre when the card belongs to the book's current
            // period, so accumdepre 1200 with monthdepre 100 is stored as 1100; cards from another
            // period are copied as they are.
            if ("accumdepre".equalsIgnoreCase(propertyName)) {
                long orgId = fCard.getLong(Fa.id("org"));
                long depUseId = fCard.getLong(Fa.id("depreuse"));
                DynamicObject assetBook = (DynamicObject)ThreadCache.get("createFinCardSnapshot_" + orgId + "_" + depUseId, () -> {
                    QFilter[] filter = { new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("depreuse", "=", Long.valueOf(depUseId)) };
                    return BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", "curperiod.id", filter);
                });
                Object nowPeriod = assetBook.get("curperiod.id");
                if (fCard.get("bizperiod") == null || fCard.get("bizperiod") == "0"
                        || !nowPeriod.equals(((DynamicObject)fCard.get("bizperiod")).getPkValue())) {
                    fCardSnapshot.set(propertyName, fCard.get(propertyName));
                } else {
                    BigDecimal nowdepre = (BigDecimal)fCard.get("monthdepre");
                    BigDecimal newdepre = ((BigDecimal)fCard.get(propertyName)).subtract(nowdepre);
                    fCardSnapshot.set(propertyName, newdepre);
                }
                continue;
            }
            // Every other fa_changebak_fin property is copied from the card by name.
            fCardSnapshot.set(propertyName, fCard.get(propertyName));
        }
        //保存变动表id
        fCardSnapshot.set("changebillid", this.pk);
        //保存财务卡片id
        fCardSnapshot.set(CARD_ID, fCardId);
        // Saved immediately, so the returned snapshot already carries its stored id.
        SaveServiceHelper.save(new DynamicObject[] { fCardSnapshot });
        return fCardSnapshot;
    }

    /**
     * 创建财务卡片镜像<br>
     * PS：存在缓存的情况下，不会进行数据库保存，需要考虑回写ID的情况，如果是要同时写的时候
     *
     * @param fCardId 财务卡片ID
     * @return 财务卡片镜像
     */
    public DynamicObject createFinCardSnapshot(Object fCardId, Map<Object, DynamicObject> finCardSourceMap,
            Map<String, DynamicObject> assetBookSourceMap, DynamicObjectType changeBakFinType) {

        // Uses the preloaded card when present; a miss, or a null or empty map, falls back to a
        // single load, and a card no longer in the database stops the operation with
        // KDBizException.
        DynamicObject fCard = null != finCardSourceMap && !finCardSourceMap.isEmpty() ? finCardSourceMap.get(fCardId) : null;

        //如果非正常情况下，还存在没有加载到财务卡片的情况，需要再去取值一次
        if (null == fCard) {
            fCard = BusinessDataServiceHelper.loadSingle(fCardId, "fa_card_fin");
            if (null == fCard) {
                throw new KDBizException(String.format(ResManager.loadKDString("id[%s]对应的财务卡片数据已不存在。", "FaChangeCmd_0",
                        "fi-fa-business", new Object[0]), fCardId));
            }
        }
        // The caller passes the snapshot type once, so metadata is not looked up again for each
        // card.
        DynamicObject fCardSnapshot = new DynamicObject(changeBakFinType);

        //获取需要保存的属性并保存，不需要保存的属性过滤掉
        DataEntityPropertyCollection properties = fCardSnapshot.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            if ("id".equalsIgnoreCase(propertyName) || "changebillid".equalsIgnoreCase(propertyName)
                    || CARD_ID.equalsIgnoreCase(propertyName)) {
                continue;
            }
            if ("accumdepre".equalsIgnoreCase(propertyName)) {
                // The book key has the same form as in getAssetBookSourceMap: org id then depreuse
                // id, joined with _.
                String assetBookKey = String.valueOf(((DynamicObject)fCard.get("org")).getPkValue()).concat("_")
                        .concat(String.valueOf(((DynamicObject)fCard.get("depreuse")).getPkValue()));
                DynamicObject assetBook = (null != assetBookSourceMap && !assetBookSourceMap.isEmpty()) ?
                        assetBookSourceMap.get(assetBookKey) : null;
                Long nowPeriodId = null;
                if (null != assetBook) {
                    nowPeriodId = assetBook.getLong(Fa.id("curperiod"));
                }
                DynamicObject bizPeriod = fCard.getDynamicObject("bizperiod");
                // With no matching book or no bizperiod, accumdepre is copied unchanged; only a
                // card in the book's current period has this month's monthdepre subtracted, so
                // 1200 - 100 = 1100.
                if (bizPeriod == null || nowPeriodId == null || !nowPeriodId.equals(bizPeriod.getLong("id"))) {
                    fCardSnapshot.set(propertyName, fCard.get(propertyName));
                } else {
                    BigDecimal nowdepre = (BigDecimal)fCard.get("monthdepre");
                    BigDecimal newdepre = ((BigDecimal)fCard.get(propertyName)).subtract(nowdepre);
                    fCardSnapshot.set(propertyName, newdepre);
                }
                continue;
            }
            fCardSnapshot.set(propertyName, fCard.get(propertyName));
        }
        //保存变动表id
        fCardSnapshot.set("changebillid", this.pk);
        //保存财务卡片id
        fCardSnapshot.set(CARD_ID, fCardId);

        // The id comes from the snapshot table's sequence; setting it before any save lets fin
        // entries reference the snapshot and be saved in the same batch.
        String tableName = changeBakFinType.getAlias();
        /**
         * 注意：无法直接调用fCardSnapshot.getPkId()，因为主键ID不是自增类型。
         */
        Long snapshotId = DB.genLongId(tableName);
        fCardSnapshot.set("id", snapshotId);
        return fCardSnapshot;
    }

    /**
     * 将指定的财务卡片状态改为需要折旧的
     *
     * @param fCardIdSet
     */
    private void updateNeedDepre(Set fCardIdSet) {
        // One parameter row per card id, so the batch runs the update once per card.
        List<Object[]> params = (List)fCardIdSet.stream().map(id -> new Object[] { id }).collect(Collectors.toList());
        DB.executeBatch(DBRoute.of("fa"), "update t_fa_card_fin set fisneeddepre = '1' where fid in (?)", params);
    }

    /**
     * cardMap is built once from the field entries and captured by the handler, which the DAOs
     * call on each card they copy; isAudit true makes it write the after values.
     */
    private IBizSetCardDataHandler getChangeBillAuditCardHandler(DynamicObject changeBill, boolean changeNo) {
        Map<String, List<DynamicObject>> cardMap = convert2CardChangeMap(changeBill.getDynamicObjectCollection("fieldentry"));
        boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeBill.getDynamicObject("changetype"));
        return card -> updateCardHandler(card, cardMap, true, isSysPreDepreMethod4Workload, changeNo);
    }

    /**
     * Unaudit variant with the same cardMap and isAudit false, so each card gets its before values
     * back.
     */
    private IBizSetCardDataHandler getChangeBillUnAuditCardHandler(DynamicObject changeBill, boolean changeNo) {
        Map<String, List<DynamicObject>> cardMap = convert2CardChangeMap(changeBill.getDynamicObjectCollection("fieldentry"));
        boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeBill.getDynamicObject("changetype"));
        return card -> updateCardHandler(card, cardMap, false, isSysPreDepreMethod4Workload, changeNo);
    }

    /**
     * 更新卡片属性Handler
     *
     * @param card
     * @param cardMap
     * @param isAudit
     * @param changeNo            是否允许变动值为空
     */
    private void updateCardHandler(DynamicObject card, Map<String, List<DynamicObject>> cardMap, boolean isAudit,
            boolean isSysPreDepreMethod4Workload, boolean changeNo) {
        // Finds the bill's field entries for this card by a key built like
        // convert2CardChangeMap's: masterid plus _real for a real card, or the real card's
        // masterid plus _fin_ plus the depreuse id for a fin card, such as 1001_fin_5. A key with
        // no entries leaves the card unchanged.
        DynamicObjectType type = card.getDynamicObjectType();
        String cardTypeName = type.getName();
        boolean isRealCard = "fa_card_real".equalsIgnoreCase(cardTypeName);
        //原值是否有变化
        boolean isOriginalChg = false;
        BigDecimal originalValChg = BigDecimal.ZERO;

        //累计折旧是否有变化
        boolean isAccumDepChg = false;
        BigDecimal accumDepValChg = BigDecimal.ZERO;

        //当前期间计提折旧额是否变化
        boolean isDepAmountChg = false;
        BigDecimal depAmountValChg = BigDecimal.ZERO;

        String targetKey;
        if (isRealCard) {
            targetKey = card.getLong("masterid") + "_" + REAL_CARD_TYPE_PREFIX;
        } else {
            targetKey = card.getLong("realcard.masterid") + "_" + FIN_CARD_TYPE_PREFIX + "_" + card.getLong(Fa.id("depreuse"));
        }
        List<DynamicObject> targetRealCardList = cardMap.get(targetKey);
        boolean match = !CollectionUtils.isEmpty(targetRealCardList);
        if (match) {
            for (DynamicObject targetRealCard : targetRealCardList) {
                String[] split = targetRealCard.getString("field").split("\\.");
                // Only entries whose table part equals the card's type name are applied, so a fin
                // card ignores the real-card fields stored under the same real card.
                if (split[0].equalsIgnoreCase(cardTypeName)) {
                    String propName = split[1];
                    // Audit writes aftervalue and unaudit writes beforevalue; the other side is
                    // read below as the old value, so each delta is the new value minus the old
                    // one in the direction being applied.
                    Object parsedValue =
                            FaChangeBillUtil.parseValue(type, propName, targetRealCard.getString(isAudit ? "aftervalue" : "beforevalue"));
                    // 反审核时总是还原；审核时值不为空或允许变动为空才更新
                    if (!isAudit || parsedValue != null || changeNo) {
                        card.set(propName, parsedValue);
                    }

                    // Auditing originalval 1000 to 1200 gives a delta of +200; unauditing the same
                    // entry gives -200, which undoes the monthly and yearly totals.
                    if ("originalval".equals(propName) && parsedValue != null) {
                        isOriginalChg = true;
                        BigDecimal aftVal = (BigDecimal)parsedValue;
                        BigDecimal bfrVal =
                                (BigDecimal)FaChangeBillUtil.parseValue(type, propName, targetRealCard.getString(isAudit ? "beforevalue" : "aftervalue"));
                        originalValChg = aftVal.subtract(bfrVal);
                    }

                    if ("accumdepre".equals(propName) && parsedValue != null) {
                        isAccumDepChg = true;
                        BigDecimal aftVal = (BigDecimal)parsedValue;
                        BigDecimal bfrVal =
                                (BigDecimal)FaChangeBillUtil.parseValue(type, propName, targetRealCard.getString(isAudit ? "beforevalue" : "aftervalue"));
                        accumDepValChg = aftVal.subtract(bfrVal);
                    }

                    if ("depredamount".equals(propName) && parsedValue != null) {
                        isDepAmountChg = true;
                        BigDecimal aftVal = (BigDecimal)parsedValue;
                        BigDecimal bfrVal =
                                (BigDecimal)FaChangeBillUtil.parseValue(type, propName, targetRealCard.getString(isAudit ? "beforevalue" : "aftervalue"));
                        depAmountValChg = aftVal.subtract(bfrVal);
                    }
                }
            }
        }

        // Net worth and net amount are recomputed from values already written above, and then the
        // running monthly and yearly original-value changes take the delta.
        if (isOriginalChg) {
            calculationNetWorthAndAmount(card);
            card.set("monthorigvalchg", card.getBigDecimal("monthorigvalchg").add(originalValChg));
            card.set("yearorigvalchg", card.getBigDecimal("yearorigvalchg").add(originalValChg));
        }

        if (isAccumDepChg) {
            calculationNetWorthAndAmount(card);
            card.set("monthaccumdeprechg", card.getBigDecimal("monthaccumdeprechg").add(accumDepValChg));
            // addupyeardepre drops this month's monthdepre and takes the delta, and then
            // monthdepre is cleared; addupyeardepre 600, monthdepre 100 and delta 50 give 550 and
            // a monthdepre of 0.
            card.set("addupyeardepre", card.getBigDecimal("addupyeardepre").subtract(card.getBigDecimal("monthdepre")).add(accumDepValChg));
            card.set("monthdepre", BigDecimal.ZERO);
        }

        // 系统预设工作量法变动或计提折旧额变动时，清零追加折旧额，并累计月计提折旧额变动
        if (isSysPreDepreMethod4Workload || isDepAmountChg) {
            card.set("addidepreamount", BigDecimal.ZERO);
            if (isDepAmountChg) {
                card.set("monthdepamtchg", card.getBigDecimal("monthdepamtchg").add(depAmountValChg));
            }
        }
    }

    private void calculationNetWorthAndAmount(DynamicObject card) {
        BigDecimal originalVal = card.getBigDecimal("originalval");
        BigDecimal accumDepre = card.getBigDecimal("accumdepre");
        BigDecimal decVal = card.getBigDecimal("decval");
        // networth is originalval minus accumdepre, and netamount is networth minus decval; 1200,
        // 300 and 100 give 900 and 800.
        BigDecimal netWorth = originalVal.subtract(accumDepre);
        card.set("networth", netWorth);
        card.set("netamount", netWorth.subtract(decVal));
    }

    /**
     * 将变动字段分录按卡片分组
     */
    private Map<String, List<DynamicObject>> convert2CardChangeMap(DynamicObjectCollection fieldEntries) {
        // With no field entries the method returns null rather than an empty map.
        if (CollectionUtils.isEmpty(fieldEntries)) {
            return null;
        }
        Map<String, List<DynamicObject>> resultMap = new HashMap<>();
        for (DynamicObject fieldObj : fieldEntries) {
            String[] changeField = fieldObj.getString("field").split("\\.");
            String cardTypeName = changeField[0];
            boolean isRealCard = "fa_card_real".equalsIgnoreCase(cardTypeName);
            String key;
            // Real-card entries share one key per real card, while fin-card entries are split
            // further by book, matching the lookup in updateCardHandler.
            if (isRealCard) {
                key = String.valueOf(fieldObj.getLong("realcard1.masterid")) + "_" + REAL_CARD_TYPE_PREFIX;
            } else {
                key = String.valueOf(fieldObj.getLong("realcard1.masterid")) + "_" + FIN_CARD_TYPE_PREFIX + "_"
                    + String.valueOf(fieldObj.getLong("depreuse1_id"));
            }

            // Entries for the same card and book accumulate in one list in bill order.
            List<DynamicObject> valueList = resultMap.get(key);
            if (CollectionUtils.isEmpty(valueList)) {
                valueList = new ArrayList<>();
            }
            valueList.add(fieldObj);
            resultMap.put(key, valueList);
        }

        return resultMap;
    }

    /**
     * Unaudit path. It first restores real card versions and statuses and marks the pre-written
     * relation rows deleted. Then it restores fin cards book by book, clears the bill's snapshot
     * links and deletes the snapshots. For a current-period change, it finally flags and
     * recalculates depreciation for the same cards as updateCard.
     */
    @Override
    protected void restoreCard() {
        //传入已更新好的变动单
        DynamicObject bill = this.bill;

        //获取变动单变动前实物卡片到变动后的实物卡片ID
        Map<Object, Object> befAndAftChange = getBefAndAftRealCardIdMap(bill);

        //获取对应的实物卡片及财务ID
        Map<Object, Object> idMap = getFinAndRealCardIdMap(bill);
        // A bill whose real entries have no fin entries returns here, before any real card status
        // or relation row is touched.
        if (idMap.isEmpty()) {
            return;
        }

        // changeNo is passed as true, and on unaudit the handler writes every parsed before value
        // in any case.
        IBizSetCardDataHandler changeBillUnAuditCardHandler = getChangeBillUnAuditCardHandler(bill, true);

        // Only bills that created real card versions at audit have versions to restore.
        if (!befAndAftChange.isEmpty()) {
            FaCardVersionParameter cardVersionParameter = new FaCardVersionParameter();
            cardVersionParameter.setSrcbillid((Long)bill.getLong("id"));
            cardVersionParameter.setSrcbillentityname("fa_change_dept");
            rCardDao.restoreCards(idMap.values().toArray(), befAndAftChange, getBizStatusEnumCombo().getAfter(),
                changeBillUnAuditCardHandler, pk, cardVersionParameter);
        }

        //更新未产生新版本的实物卡片业务状态
        Set<Long> rCardIds =
            bill.getDynamicObjectCollection("realentry").stream().map(entry -> entry.getLong("aftrealcard_id")).collect(Collectors.toSet());
        // Real cards without a new version are found by removing the versioned after ids, and
        // their status is set directly and saved.
        rCardIds.removeAll(befAndAftChange.values());
        DynamicObject[] rCards =
            BusinessDataServiceHelper.load("fa_card_real", "bizstatus", new QFilter("id", "in", rCardIds).toArray());
        for (DynamicObject rCard : rCards) {
            rCard.set("bizstatus", getBizStatusEnumCombo().getAfter());
        }
        SaveServiceHelper.save(rCards);

        // 清除预写入的变动和卡片关系
        Object[] params2 = { bill.getLong("id") };
        // Flags every relation row of this bill as deleted instead of removing it.
        DB.execute(DBRoute.of("fa"), "update t_fa_future_chg_fin_rel set fisgenfin ='0',fisdeleted='1'  where fchangebillid = ? ", params2);

        //恢复财务卡片
        Long orgId = bill.getLong("org_id");
        // Unlike updateCard, the books here are all normal books of the org, keyed by depreuse id.
        Map<Long, DynamicObject> depUseId2AssetBooks = FaBizUtils.loadAllNormalAssetBooksByOrgId(orgId);

        DynamicObject mainAssetBook = getMainAssetBook(depUseId2AssetBooks.values());
        // 【变动日期>当前期间结束日期】,进行非当前期间变动的预提折旧
        boolean isFutureBus = false;
        Date changedate = (Date)bill.getDate("changedate");
        DynamicObject curPeriod = mainAssetBook.getDynamicObject("curperiod");
        Date curPeriodEndDate = curPeriod.getDate("enddate");
        // Decided from the main book's current period at unaudit time, with the same rule as on
        // audit.
        if (changedate.after(curPeriodEndDate)) {
            isFutureBus = true;
        }

        //查询财务卡片
        for (DynamicObject assetBook : depUseId2AssetBooks.values()) {
            long periodId = assetBook.getLong(Fa.id("curperiod"));
            long depureId = assetBook.getLong(Fa.id("depreuse"));

            // No master id list is needed here, so null is passed; the fallback to the main book's
            // cards mirrors updateCard.
            Object[] curRealCardIdArr = getRealCardPKs(bill, depureId, null);
            if (!assetBook.getBoolean("ismainbook") && curRealCardIdArr.length == 0 && isHasRealCardField(bill)) {
                curRealCardIdArr = getRealCardPKs(bill, mainAssetBook.getLong(Fa.id("depreuse")), null);
            }

            //还原到变动前的数据
            fCardDao.restoreCard(periodId, depureId, curRealCardIdArr, changeBillUnAuditCardHandler,
                getFinChangeSelector(bill));
            // The entry cleanup runs inside the book loop, so the bill is saved once per book;
            // after the first pass the snapshot ids are already null and nothing more is
            // collected.
            DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry");
            List<Long> changeBackCards = new ArrayList<>(realEntries.size() * 2);
            for (DynamicObject realEntry : realEntries) {
                realEntry.set("aftrealcard_id", null);
                // aftrealcard is cleared, and realcard goes back to the id mapped from the entry's
                // current real card.
                Object aftRealID = befAndAftChange.get(realEntry.getDynamicObject("realcard").getPkValue());
                if (aftRealID != null) {
                    realEntry.set("realcard_id", aftRealID);
                }

                //清除财务分录关联的快照卡片
                for (DynamicObject finEntry : realEntry.getDynamicObjectCollection("finentry")) {
                    //变动前快照卡片，收集起来，后续统一删除
                    Long bfFinInfoId = finEntry.getLong("bf_fin_info_id");
                    // Null and zero both mean no snapshot was linked, as with a later-dated
                    // change.
                    if (null != bfFinInfoId && bfFinInfoId != 0L) {
                        changeBackCards.add(bfFinInfoId);
                    }

                    //变动后快照卡片，收集起来，后续统一删除
                    Long aftFinInfoId = finEntry.getLong("af_fin_info_id");
                    if (null != aftFinInfoId && aftFinInfoId != 0L) {
                        changeBackCards.add(aftFinInfoId);
                    }

                    finEntry.set("bf_fin_info_id", null);
                    finEntry.set("af_fin_info_id", null);
                }
            }
            SaveServiceHelper.save(new DynamicObject[] { bill });

            //批量删除所有的财务卡片快照
            if (changeBackCards.size() > 0) {
                // Snapshots are deleted only after the saved bill no longer references them.
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("fa_changebak_fin"),
                    changeBackCards.toArray());
            }
        }

        // A later-dated change had no depreciation recalculated at audit, so none is redone here.
        if (isFutureBus) {
            return;
        }
        //获取影响折旧范围的财务卡片，用作后续需要进行重新计算折旧
        Map<String, Set<Long>> affectMap = getAffectFin4OrgAndDepreUse(bill);
        Set<Long> workloadChgFinIds = updateFinCardNeedDepre4WorkloadChg(bill);

        if (!affectMap.isEmpty() || !workloadChgFinIds.isEmpty()) {
            Set<Long> finCardIds = new HashSet<>(bill.getDynamicObjectCollection("fieldentry").size());
            for (Map.Entry<String, Set<Long>> map : affectMap.entrySet()) {
                finCardIds.addAll(map.getValue());
            }
            finCardIds.addAll(workloadChgFinIds);
            updateNeedDepre(finCardIds);
        }

        if (needPredictDepre()) {
            doPredictDepre(bill);
        } else {
            doDepreForAffectDepre(bill, affectMap);

            if (FaBillParamUtils.getBooleanValueV2(orgId, null, null, "closeMQdepre2syn")) {
                reSplit(bill);
            }
        }

    }

    //系统预设工作量法变动时，收集需要重新折旧的财务卡片
    private Set<Long> updateFinCardNeedDepre4WorkloadChg(DynamicObject changeBill) {
        // Only a system-preset workload method change type collects ids, and then it takes every
        // fin card of every fin entry whether or not its fields changed; other change types return
        // an empty set.
        Set<Long> workloadChgFinIds = new HashSet<>(16);
        DynamicObject changeType = changeBill.getDynamicObject("changetype");
        boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
        if (isSysPreDepreMethod4Workload) {
            DynamicObjectCollection realEntries = changeBill.getDynamicObjectCollection("realentry");
            for (DynamicObject realEntry : realEntries) {
                DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
                for (DynamicObject finEntry : finEntries) {
                    DynamicObject finCard = finEntry.getDynamicObject("fincard");
                    if (finCard != null) {
                        workloadChgFinIds.add(finCard.getLong("id"));
                    }
                }
            }
        }
        return workloadChgFinIds;
    }

    /**
     * 取出单据参数，判断是否走预测折旧处理
     *
     * @return
     */
    private boolean needPredictDepre() {
        // Reads the enabled changebill.depresplit.simplification parameter of fa_change_dept from
        // cache; a missing row means false.
        DynamicObject depreSplitConfigObj = BusinessDataServiceHelper.loadSingleFromCache("fa_billparam", "value",
            new QFilter[] {new QFilter("entity", "=", "fa_change_dept"),
                new QFilter("param", "=", "changebill.depresplit.simplification"),
                new QFilter("enable", "=", true)});
        if (depreSplitConfigObj != null) {
            return depreSplitConfigObj.getBoolean("value");
        }
        return false;
    }

    /**
     * 获取指定账簿下的实物卡片
     *
     * @param bill         变动单
     * @param depreuseId   指定的账簿
     * @param masterIdList 实物卡片ID
     * @return
     */
    private Object[] getRealCardPKs(DynamicObject bill, Long depreuseId, List<Long> masterIdList) {
        // Field entries without depreuse1 change real-card fields and are always taken; entries
        // with one are taken only for the given book, or for any book when depreuseId is 0 or
        // less. A real card that changes several fields appears once per entry.
        List<Object> realCardPKList = new ArrayList<>();

        for (DynamicObject entry : bill.getDynamicObjectCollection("fieldentry")) {
            DynamicObject depreuse = entry.getDynamicObject("depreuse1");
            // 实物
            if (depreuse == null) {
                realCardPKList.add(entry.getDynamicObject("realcard1").getPkValue());
                if (masterIdList != null) {
                    masterIdList.add(entry.getDynamicObject("realcard1").getLong("masterid"));
                }
            } else {
                long curDepreuseId = entry.getDynamicObject("depreuse1").getLong("id");
                if (depreuseId > 0 && curDepreuseId != depreuseId)
                    continue;
                realCardPKList.add(entry.getDynamicObject("realcard1").getPkValue());
                if (masterIdList != null) {
                    masterIdList.add(entry.getDynamicObject("realcard1").getLong("masterid"));
                }
            }
        }

        // Returns an empty array rather than null, so callers can test its length.
        if (realCardPKList.isEmpty()) {
            return new Object[0];
        }

        return realCardPKList.toArray();
    }

    /**
     * 变动信息实物卡片变更字段
     *
     * @param bill
     * @return
     */
    private boolean isHasRealCardField(DynamicObject bill) {
        // Matches fa_card_real anywhere in the field path and skips null fields.
        for (DynamicObject entry : bill.getDynamicObjectCollection("fieldentry")) {
            String field = entry.getString("field");
            if (field != null && field.contains("fa_card_real")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取主账簿
     *
     * @param assetBooks
     * @return
     */
    private DynamicObject getMainAssetBook(Collection<DynamicObject> assetBooks) {
        // Returns the first book flagged ismainbook; with none, the operation stops with
        // KDBizException.
        for (DynamicObject assetBook : assetBooks) {
            if (assetBook.getBoolean("ismainbook")) {
                return assetBook;
            }
        }
        throw new KDBizException(ResManager.loadKDString("程序异常，找不到主账簿", "FaChangeCmd_1", "fi-fa-business", new Object[0]));
    }

    /**
     * 获取单据关联的实物卡片
     *
     * @param bill
     * @return
     */
    protected Object[] getRealCardPKs(DynamicObject bill) {

        // One id per real entry in bill order, so an empty bill gives an empty array.
        List<Object> realCardPKList = new ArrayList<Object>();

        for (DynamicObject entry : bill.getDynamicObjectCollection("realentry")) {
            realCardPKList.add(entry.getDynamicObject("realcard").getPkValue());
        }

        if (realCardPKList.isEmpty()) {
            return new Object[0];
        }

        return realCardPKList.toArray();

    }

    /**
     * 获取单据关联的实物与财务卡片
     *
     * @param bill
     * @return 键值对(fincard, realcard)
     */
    protected Map<Object, Object> getFinAndRealCardIdMap(DynamicObject bill) {

        // Keyed by fin card id, so a fin card listed under two real entries keeps the last real
        // card.
        Map<Object, Object> finAndRealCardIdMap = new HashMap<>();

        for (DynamicObject realEntry : bill.getDynamicObjectCollection("realentry")) {
            Object rCardPk = realEntry.getDynamicObject("realcard").getPkValue();
            for (DynamicObject finEntry : realEntry.getDynamicObjectCollection("finentry")) {
                Object fCardPk = finEntry.getDynamicObject("fincard").getPkValue();
                finAndRealCardIdMap.put(fCardPk, rCardPk);
            }
        }

        return finAndRealCardIdMap;
    }

    /**
     * 获取关联的变动后实物卡片ID map
     *
     * @param bill
     * @return 键值对(realcard, aftrealcard)
     */
    protected Map<Object, Object> getBefAndAftRealCardIdMap(DynamicObject bill) {

        // Entries whose before and after ids are equal had no new version and are left out, so an
        // empty map means no real card was versioned.
        Map<Object, Object> befAndAftRealCardids = new HashMap<>();

        for (DynamicObject entry : bill.getDynamicObjectCollection("realentry")) {
            Object rPk = entry.getDynamicObject("realcard").getPkValue();
            Object rAfterPk = entry.getDynamicObject("aftrealcard").getPkValue();
            if (!rPk.equals(rAfterPk)) {
                befAndAftRealCardids.put(rPk, rAfterPk);
            }
        }

        return befAndAftRealCardids;
    }

    /**
     * 获取变动变化的字段<br>
     * 在调用getFinChangeSelector方法时，需要注意实物卡片变动的几种情况：<br>
     *
     * <pre>
     * 1.各种字段的变动，包括部门
     * </pre>
     *
     * @param bill
     * @return
     */
    private String[] getFinChangeSelector(DynamicObject bill) {
        // Builds the set of fin card properties passed to the DAOs. realcard is always included,
        // and depredept is added when the real card's headusedept changed. Each changed fin-card
        // property is added by name, and originalval also brings the derived fields that
        // updateCardHandler and calculationNetWorthAndAmount rewrite. Other real-card fields add
        // nothing.
        DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
        Set<String> ret = new HashSet<>();
        //实物卡片关系
        ret.add("realcard");
        for (DynamicObject fieldEntry : fieldEntries) {
            String[] split = fieldEntry.getString("field").split("\\.");
            // 部门
            if ("fa_card_real".equalsIgnoreCase(split[0])) {
                if (split[1].equalsIgnoreCase("headusedept")) {
                    ret.add("depredept");
                }
            } else {
                // For a fin-card path the part after the first dot is the property name;
                // fa_card_fin.originalval adds originalval plus the seven fields below.
                ret.add(split[1]);
                if (split[1].equalsIgnoreCase("originalval")) {
                    ret.add("networth");
                    ret.add("netamount");
                    ret.add("decval");
                    ret.add("accumdepre");
                    ret.add("monthdepre");
                    ret.add("monthorigvalchg");
                    ret.add("yearorigvalchg");
                }

            }
        }
        return ret.toArray(new String[0]);
    }

    @Override
    protected void auditUpdateRealBizStatus() {
        // Audit moves the bill's real cards from the combo's after status to its before status
        // (target first, then the status it replaces).
        FaModiRealStatsUtils.update_oneBill_bizStatus(this.bill, "realentry", "realcard", getBizStatusEnumCombo().getBefore(),
            getBizStatusEnumCombo().getAfter());
    }

    @Override
    protected void unAuditUpdateRealBizStatus() {
        // Unaudit moves them back from the before status to the after status.
        FaModiRealStatsUtils.update_oneBill_bizStatus(this.bill, "realentry", "realcard", getBizStatusEnumCombo().getAfter(),
            getBizStatusEnumCombo().getBefore());
    }
}
