/*
 * Builds the period-close check log for one fixed-asset book and decides whether that book may be
 * closed. createOrUpdateCloseLog first stops books whose organization still has financial cards
 * with a zero real card master id. generateObject then fills a new bd_closecheckitem object with
 * entryentity rows: getLogEntry runs each UnFinishedBizChecker check and turns its result into a
 * passing ("1") or failing ("0") row, and a separate depreciation check may add one more failing
 * row. Failing rows are also merged into one numbered error on the plugin's OperationResult. The
 * object may be serialized into the "gl" app cache, and closing is allowed only when no row is in
 * state "0".
 */
package kd.fi.fa.business.periodclose;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.busyrecord.utils.BusyChgRecordUtils;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.utils.FaFutureChgFinRelUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 关账校验日志生成类
 */
public class PeriodCloseCenterLogProcessor {

    /**
     * Entity of the log object; ENTITY_TYPE is resolved from the metadata cache once, when the
     * class is loaded, and every log object and its entry type come from it.
     */
    public static final String ENTITY_NAME = "bd_closecheckitem";
    public static final MainEntityType ENTITY_TYPE = EntityMetadataCache.getDataEntityType(ENTITY_NAME);

    /**
     * Passed as the algo name to DB.queryDataSet for the financial card scan in generateObject.
     */
    private static final String ALGO = PeriodCloseCenterLogProcessor.class.getName();
    /**
     * Passed as the formname of the lease-contract push check; getLogEntry compares formname with
     * it to pick dedicated pass and fail texts, so the marker itself never shows as a checkitem.
     */
    private static final String INIT_LEASE_CONTRACT_PUSH = "initLeaseContractPush"; // 租赁合同初始化下推检查项标识

    /**
     * Supplies the OperationResult that generateObject and addOperationMessage write messages and
     * the merged error into.
     */
    private final AbstractOperationServicePlugIn opPlugin;

    public PeriodCloseCenterLogProcessor(AbstractOperationServicePlugIn opPlugin) {
        this.opPlugin = opPlugin;
    }

    /**
     * 生成关账日志
     * @return 是否可以提交关账
     */
    public boolean createOrUpdateCloseLog(DynamicObject bookObj, String closeCacheKey) {
        // Throws before any log is built, so nothing is cached or returned for such a book.
        checkFinRealCardMasterId(bookObj);
        DynamicObject newObject = this.generateObject(bookObj);
        // With a null key the log is only evaluated; otherwise it is stored under "periodClose_"
        // plus the key in the "gl" app cache.
        if (closeCacheKey != null) {
            IAppCache cache = AppCache.get("gl");
            cache.put("periodClose_" + closeCacheKey, DataEntitySerializer.serializerToString(newObject));
        }
        // Every row gets checkstate set in getLogEntry or in the depreciation branch, so getString
        // never yields null here; for example 17 rows with one "0" gives false.
        return !newObject.getDynamicObjectCollection("entryentity")
                .stream().anyMatch(v -> v.getString("checkstate").equals("0"));
    }

    /**
     * 财务卡片是否有真实卡片主数据ID
     *
     * @param bookObj 账簿信息
     */
    private void checkFinRealCardMasterId(DynamicObject bookObj) {
        DynamicObject org = bookObj.getDynamicObject("org");
        long orgId = (Long) org.getPkValue();

        // A realcardmasterid of 0 on any financial card of the organization is taken as a
        // not-upgraded field, as the message below states; one such card is enough to block the
        // close.
        boolean exist = QueryServiceHelper.exists("fa_card_fin", new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("realcardmasterid", "=", 0)
        });
        if (exist) {
            final String msg = ResManager.loadKDString(
                    "财务卡片的“卡片主数据ID”字段未成功升级，请先升级。",
                    "PeriodCloseCenterLogProcessor_0", "fi-fa-business");
            throw new KDBizException(msg);
        }
    }

    /**
     * Returns the log object, and on the way writes messages and the merged error into opPlugin's
     * OperationResult and always calls FaFutureChgFinRelUtils and BusyChgRecordUtils, so each call
     * has side effects beyond the returned object.
     */
    private DynamicObject generateObject(DynamicObject bookObj) {
        DynamicObject org = bookObj.getDynamicObject("org");
        DynamicObject currentPeriod = bookObj.getDynamicObject("curperiod");
        DynamicObject depreuse = bookObj.getDynamicObject("depreuse");


        long orgID = (Long) org.getPkValue();
        long bookID = (Long) bookObj.getPkValue();
        long depreuseID = (Long) depreuse.getPkValue();
        long currentPeriodID = (Long) currentPeriod.getPkValue();

        Date beginDate = currentPeriod.getDate("begindate");
        Date endDate = currentPeriod.getDate("enddate");
        boolean isMainBook = bookObj.getBoolean("ismainbook");

        // Stays 0 when the book has no mxcloseperiod, which makes the later mxClosePeriodID <
        // currentPeriodID test hold for any positive period id.
        long mxClosePeriodID = 0;
        // 账簿里最近一次关账期间
        DynamicObject mxClosePeriod = bookObj.getDynamicObject("mxcloseperiod");
        if (mxClosePeriod != null) {
            mxClosePeriodID = (Long) mxClosePeriod.getPkValue();
        }

        // A fresh object that is never loaded from storage; the header gets the ids of the
        // organization, period and book.
        DynamicObject centerLogObject = new DynamicObject(ENTITY_TYPE);

        centerLogObject.set("company", orgID);
        centerLogObject.set("period", currentPeriodID);
        centerLogObject.set("subsysformnum", "fa_assetbook");
        centerLogObject.set("accountbooks", bookID);
        DynamicObjectCollection logEntityCollection = centerLogObject.getDynamicObjectCollection("entryentity");
        DynamicObjectType logEntityType = logEntityCollection.getDynamicObjectType();
        // Clearing leaves only the rows added below, in the order they are added.
        logEntityCollection.clear();

        // One checker is shared by all rows; each method reference runs at once inside
        // getLogEntry, so the checks run in the order of these lines.
        UnFinishedBizChecker checker = getUnFinishedBizChecker(orgID, bookID, depreuseID, currentPeriodID, beginDate, endDate, isMainBook);
        // Arguments are the row label, the form number used for drill-down and special texts, the
        // check to run, the menu id for the icon, and the entry type.
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("财务卡片", "PeriodCloseCenterLogProcessor_1", "fi-fa-business"), "fa_card_fin", checker::checkFCard, "KD9SZ32R7G=", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("变更单", "PeriodCloseCenterLogProcessor_2", "fi-fa-business"), "fa_change_dept", checker::checkChange, "/K31WHUXLW64", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("清理单", "PeriodCloseCenterLogProcessor_3", "fi-fa-business"), "fa_clearbill", checker::checkClear, "/K2K1Y39VWO8", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("减值单", "PeriodCloseCenterLogProcessor_4", "fi-fa-business"), "fa_asset_devalue", checker::checkDevalue, "KDA5CMOJ9KS", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("折旧调整单", "PeriodCloseCenterLogProcessor_5", "fi-fa-business"), "fa_depreadjustbill", checker::checkDepreAdjust, "KDA5CMOJ9KS", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("拆分单", "PeriodCloseCenterLogProcessor_6", "fi-fa-business"), "fa_assetsplitbill", checker::checkSplitCard, "KDA5CMOJ9KS", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("工作量维护", "PeriodCloseCenterLogProcessor_7", "fi-fa-business"), "fa_workload", checker::checkWorkLoad, "KDA5CMOJ9KS", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("租赁变更单", "PeriodCloseCenterLogProcessor_8", "fi-fa-business"), "fa_lease_change_bill", checker::checkLeaseChangeBill, "1277572757147797504", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("实物卡片", "PeriodCloseCenterLogProcessor_9", "fi-fa-business"), "fa_card_real", checker::checkInitLeaseToRealCard, "KD9RDJMA2L8", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("租赁合同初始化", "PeriodCloseCenterLogProcessor_10", "fi-fa-business"), "fa_lease_contract_init", checker::checkInitLease, "1254326329571181568", logEntityType));
        // formname here is the marker, so getLogEntry shows the push-specific texts instead of
        // "%s未审核".
        logEntityCollection.add(getLogEntry(INIT_LEASE_CONTRACT_PUSH, "fa_lease_contract_init", checker::checkInitLeaseContractPush, "1254326329571181568", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("资产卡片", "PeriodCloseCenterLogProcessor_11", "fi-fa-business"), "fa_asset_card", checker::checkAssetCard, "1+C0LKETPF=+", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("合并单", "PeriodCloseCenterLogProcessor_12", "fi-fa-business"), "fa_mergebill", checker::checkMergeBill, "KDA5CMOJ9KS", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("重启单", "PeriodCloseCenterLogProcessor_25", "fi-fa-business"), "fa_restartrealbill", checker::checkRestartBill, "KDA5CMOJ9KS", logEntityType));
        // The fa_depre_sum form number makes getLogEntry use the label as is on failure and
        // "分摊数据正常" on success.
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("分摊数据异常", "PeriodCloseCenterLogProcessor_27", "fi-fa-business"), "fa_depre_sum", checker::checkAsynRefresh, "W0//3C8A270", logEntityType));
        logEntityCollection.add(getLogEntry(ResManager.loadKDString("租赁部分终止单", "PeriodCloseCenterLogProcessor_29", "fi-fa-business"), "fa_lease_part_ter", checker::checkLeaseTermBill, "0YO4W+VJ89Q3", logEntityType));

        Boolean isAutoClose = bookObj.getBoolean("autoclose");
        // Added only for books that are not closed automatically and whose last closed period is
        // before the current one, e.g. mxClosePeriodID 5 and currentPeriodID 6 adds the row, while
        // 6 and 6 does not.
        if (!isAutoClose && mxClosePeriodID < currentPeriodID) {
            logEntityCollection.add(getLogEntry(ResManager.loadKDString("当期未关账", "PeriodCloseCenterLogProcessor_26", "fi-fa-business"), "fa_closeopenbooks", checker::checkCloseOpenBook, "2060846674741614592", logEntityType));
        }

        // check 折旧状态
        String errMsg = null;
        // In an adjusting period the whole depreciation-status block is skipped; errMsg stays null
        // and only unaudited allocation data can still add the "需提折旧" row.
        if (!bookObj.getBoolean("curperiod.isadjustperiod")) {
            // A depreciation summary with deprestatus "3" for this org, depreciation use and
            // period is treated as a failed run, as the message says.
            boolean exists = QueryServiceHelper.exists("fa_depre_sum", new QFilter[]{
                    new QFilter("org", "=", bookObj.getLong(Fa.id("org"))),
                    new QFilter("depreuse", "=", bookObj.getLong(Fa.id("depreuse"))),
                    new QFilter("period", "=", currentPeriodID),
                    new QFilter("deprestatus", "=", "3")
            });
            // A failed run takes priority: the card scan and the DailyDepreImpl check below are
            // not done.
            if (exists) {
                errMsg = ResManager.loadKDString("计提折旧未成功，需要修正错误并重新计提折旧。",
                        "PeriodCloseCenterLogProcessor_14", "fi-fa-business");
            } else {
                // 在用的卡片：
                // 单据状态为C；
                // 且结束期间大于当前期间；
                // 且业务期间为上一期间或空期间(0)，或业务期间为当前期间且需要计提折旧；
                // 且未清理或当期清理。
                // 上一期间或空期间的卡片：原值 - 累计折旧 - 减值准备 - 预计净残值为0时无需计提。
                Long periodtypeId = bookObj.getLong("periodtype.id");
                // The previous period is found through the book's period type and is bound in the
                // SQL below.
                Long previousPeriodid = FaPeriodUtils.getPreviousPeriodId(currentPeriodID, periodtypeId);
                // Parameters bind in order: bill status "C", org, depreciation use, end period
                // after the current one, business period equal to the previous period or 0,
                // business period equal to the current one with isneeddepre '1', and clear period
                // 0 or the current one.
                String sql = "SELECT fid id,fisneeddepre isneeddepre,fnumber number,foriginalval originalval,faccumdepre accumdepre, fdecval decval,fpreresidualval preresidualval,fbizperiodid bizperiodid FROM T_FA_CARD_FIN "
                        + "WHERE fbillstatus=? and forg = ? and fdepreuseid=? and fendperiodid > ? and (fbizperiodid in (?,0) or (fbizperiodid = ? and fisneeddepre='1')) and (fclearperiodid = 0 or fclearperiodid = ?)";
                // set gathers every qualifying financial card id for the later DailyDepreImpl
                // check; toDepreNumberSet holds at most 100 card numbers for the message.
                Set<Long> set = new HashSet<>();
                Set<String> toDepreNumberSet = new HashSet<>(100, 1);
                DataSet ds = DB.queryDataSet(ALGO, DBRoute.of("fa"), sql, new Object[]{
                        "C", orgID, depreuseID, currentPeriodID,
                        previousPeriodid, currentPeriodID, currentPeriodID
                });
                try {
                    for (Row row : ds) {
                        Long bizperiodid = row.getLong("bizperiodid");
                        // 上一期间或空期间的卡片，无剩余可折旧金额时跳过
                        if (bizperiodid.longValue() == previousPeriodid.longValue() || bizperiodid == 0L) {
                            BigDecimal originalval = row.getBigDecimal("originalval");
                            BigDecimal accumdepre = row.getBigDecimal("accumdepre");
                            BigDecimal decval = row.getBigDecimal("decval");
                            BigDecimal preresidualval = row.getBigDecimal("preresidualval");
                            BigDecimal leftValueToDepre = originalval.subtract(accumdepre).subtract(decval).subtract(preresidualval);
                            boolean noValueToDepre = leftValueToDepre.compareTo(BigDecimal.ZERO) == 0;
                            if (noValueToDepre) {
                                continue;
                            }
                        }
                        set.add(row.getLong("id"));
                        // The cap of 100 bounds only the number list in the message; set still
                        // receives all ids.
                        if (bizperiodid == currentPeriodID
                                && row.getString("isneeddepre").equals("1")
                                && toDepreNumberSet.size() < 100) {
                            toDepreNumberSet.add(row.getString("number"));
                        }
                    }
                } finally {
                    // Closing in finally releases the DataSet even when reading a row throws.
                    if (ds != null) {
                        ds.close();
                    }
                }

                // Any current-period card flagged to need depreciation gives this message and
                // skips the adjustment-bill filtering and the DailyDepreImpl check.
                if (toDepreNumberSet.size() > 0) {
                    String finIdStr = Fa.join(toDepreNumberSet, ",");
                    errMsg = String.format(ResManager.loadKDString("存在需要计提折旧的卡片编码“%s”，请先执行“计提折旧”操作。",
                            "PeriodCloseCenterLogProcessor_15", "fi-fa-business"), finIdStr);
                    // setMessage replaces any message already on the OperationResult.
                    addOperationMessage(errMsg);
                } else {
                    // selectFields is both the queried field and the key read back from each
                    // returned row.
                    String selectFields = Fa.dot("entryentity", "realcard");
                    QFilter[] filters = new QFilter[]{
                            new QFilter("org", "=", orgID),
                            new QFilter("depreuse", "=", depreuseID),
                            new QFilter("period", "=", currentPeriodID)
                    };

                    // 剔除当期折旧调整单涉及的卡片
                    DynamicObjectCollection depreAdjustBills = QueryServiceHelper.query("fa_depreadjustbill", selectFields, filters);
                    // Collects the real card values of the current period's depreciation
                    // adjustment bills; they match financial cards through realcardmasterid below.
                    Set<Object> realIdSet = depreAdjustBills.stream().map(v -> v.get(selectFields)).collect(Collectors.toSet());

                    filters = new QFilter[]{
                            new QFilter("org", "=", orgID),
                            new QFilter("depreuse", "=", depreuseID),
                            new QFilter("bizperiod", "<=", currentPeriodID),
                            new QFilter("endperiod", ">", currentPeriodID),
                            new QFilter("realcardmasterid", "in", realIdSet)
                    };
                    // Financial cards of those real cards that are valid in the current period are
                    // removed from set, so cards on a depreciation adjustment bill are not
                    // reported here.
                    DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", "id", filters);
                    Set<Object> _finIds = finCards.stream().map(v -> v.get("id")).collect(Collectors.toSet());
                    set.removeAll(_finIds);

                    // When every card was filtered out, nothing is checked and errMsg stays null.
                    if (!set.isEmpty()) {
                        DailyDepreImpl dailyDepreImpl = new DailyDepreImpl(Boolean.FALSE, "fa_periodclose");
                        // The returned strings are joined with commas into the message.
                        Set<String> needRedepre = dailyDepreImpl.isNeedDeprePeriodClose(bookID, set);
                        if (!needRedepre.isEmpty()) {
                            String finIdStr = Fa.join(needRedepre, ",");
                            // Keeps the message bounded: a joined list of 3000 characters becomes
                            // its first 2500 characters followed by "...".
                            if (finIdStr.length() > 2500) {
                                finIdStr = finIdStr.substring(0, 2500) + "...";
                            }
                            errMsg = String.format(ResManager.loadKDString("存在需要计提折旧的卡片编码如下：“%s”。",
                                    "PeriodCloseCenterLogProcessor_16", "fi-fa-business"), finIdStr);
                            addOperationMessage(errMsg);
                        }
                    }
                }
            }
        }
        // 当期存在未审核的折旧分摊数据
        boolean existsTempData = QueryServiceHelper.exists("fa_depre_sum",
                new QFilter[]{
                        new QFilter("org", "=", orgID),
                        new QFilter("depreuse", "=", depreuseID),
                        new QFilter("period", "=", currentPeriodID),
                        new QFilter("billstatus", "!=", "C")
                });
        // Only one row is added whichever condition holds; its message is errMsg, which stays null
        // when only unaudited allocation data was found.
        if (errMsg != null || existsTempData) {
            DynamicObject entry = new DynamicObject(logEntityType);
            // 未执行的折旧单
            entry = new DynamicObject(logEntityType);
            entry.set("checkitem", ResManager.loadKDString("需提折旧", "PeriodCloseCenterLogProcessor_17", "fi-fa-business"));
            entry.set("checkstate", "0");
            // setMenu falls back to the default icon when the menu id has no icon.
            setMenu(entry, "/MLGOUA1CG6J");
            entry.set("message", errMsg);
            entry.set("formquery", null);
            entry.set("formnumber", null);
            logEntityCollection.add(entry);
        }

        OperationResult operationResult = opPlugin.getOperationResult();
        List<String> errMsgLst = new ArrayList<>();
        int i = 1;
        // Only failing rows are numbered, so failures in rows 3 and 9 give "1. <label of row 3>;
        // 2. <label of row 9>".
        for (DynamicObject logEntry : logEntityCollection) {
            if ("0".equals(logEntry.getString("checkstate"))) {
                // 格式：1. XXX; 2. XXX
                errMsgLst.add((i++) + ". " + logEntry.getString("checkitem"));
            }
        }
        if (!errMsgLst.isEmpty()) {
            // Clearing first leaves this merged error as the only error or validation entry on the
            // result.
            operationResult.getAllErrorOrValidateInfo().clear();
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(Fa.join(errMsgLst, "; "));
            operateErrorInfo.setLevel(ErrorLevel.Error);
            // The book id is the pk value, which ties the error to the book that was checked.
            operateErrorInfo.setPkValue(bookID);
            operationResult.addErrorInfo(operateErrorInfo);
        }

        // 补充财务卡片信息
        FaFutureChgFinRelUtils.genCurPeriodFins4futurebus(bookID);

        // 删除业务变更记录
        BusyChgRecordUtils.deleteBusyChgRecord(bookObj);

        return centerLogObject;
    }

    /**
     * Overwrites any earlier message, so when several messages are set only the last one stays.
     */
    private void addOperationMessage(String msg) {
        OperationResult operationResult = opPlugin.getOperationResult();
        operationResult.setMessage(msg);
    }

    /**
     * Wraps the book and period values into the checker whose methods supply the Tuple results
     * used by getLogEntry.
     */
    private UnFinishedBizChecker getUnFinishedBizChecker(Object orgID, Object bookID, Object depreuseID, Object currentPeriodID,
                                                         Date beginDate, Date endDate, boolean isMainBook) {
        return new UnFinishedBizChecker(orgID, bookID, depreuseID, currentPeriodID,
                beginDate, endDate, isMainBook);
    }

    /**
     * item1 true means the check failed: the row gets state "0" and item2's serialized filter in
     * formquery for drill-down, so item2 must be non-null whenever item1 is true; false gives
     * state "1", an empty formquery and a fixed pass message.
     */
    private DynamicObject getLogEntry(String formname, String formnumber, Supplier<Tuple<Boolean, QFilter>> checkFn, String menu, DynamicObjectType logEntityType) {
        DynamicObject entry = new DynamicObject(logEntityType);
        entry.set("formnumber", formnumber);
        setMenu(entry, menu);
        Tuple<Boolean, QFilter> checkResult = checkFn.get();
        if (checkResult.item1) {
            if (INIT_LEASE_CONTRACT_PUSH.equals(formname)) {
                entry.set("checkitem", ResManager.loadKDString("租赁合同初始化未下推实物卡片", "PeriodCloseCenterLogProcessor_18", "fi-fa-business"));
            } else if ("fa_clearapplybill".equals(formnumber)) {
                entry.set("checkitem", String.format(ResManager.loadKDString("存在异常的“%s”，请先反审核再删除。", "PeriodCloseCenterLogProcessor_19", "fi-fa-business"), formname));
            } else if ("fa_closeopenbooks".equals(formnumber)) {
                // Used for the current-period-not-closed check, whose label is already a full
                // sentence and needs no "%s未审核" wrapping.
                entry.set("checkitem", formname); //当期未关账
            } else if ("fa_depre_sum".equals(formnumber)) {
                entry.set("checkitem", formname); //分摊数据异常
            } else {
                entry.set("checkitem", String.format(ResManager.loadKDString("%s未审核", "PeriodCloseCenterLogProcessor_20", "fi-fa-business"), formname));
            }
            entry.set("checkstate", "0");
            entry.set("formquery", checkResult.item2.toSerializedString());
        } else {
            // The pass texts mirror the fail branch, keyed on the same formname marker and form
            // numbers.
            if (INIT_LEASE_CONTRACT_PUSH.equals(formname)) {
                entry.set("checkitem", ResManager.loadKDString("租赁合同初始化已下推实物卡片。", "PeriodCloseCenterLogProcessor_21", "fi-fa-business"));
            } else if ("fa_clearapplybill".equals(formnumber)) {
                entry.set("checkitem", String.format(ResManager.loadKDString("“%s”生成清理单成功。", "PeriodCloseCenterLogProcessor_22", "fi-fa-business"), formname));
            } else if ("fa_depre_sum".equals(formnumber)) {
                entry.set("checkitem", ResManager.loadKDString("分摊数据正常", "PeriodCloseCenterLogProcessor_28", "fi-fa-business"));
            } else {
                entry.set("checkitem", String.format(ResManager.loadKDString("“%s”已审核。", "PeriodCloseCenterLogProcessor_23", "fi-fa-business"), formname));
            }
            entry.set("checkstate", "1");
            // An empty string rather than null marks that a passing row has no filter to open.
            entry.set("formquery", "");
            entry.set("message", ResManager.loadKDString("检查通过。", "PeriodCloseCenterLogProcessor_24", "fi-fa-business"));
        }
        return entry;
    }

    // 设置菜单id
    private void setMenu(DynamicObject entry, String menu) {
        // Looks the menu up in the "fa" app and uses its shortcut icon; an empty menu id, an
        // unknown menu or a menu without an icon all end with the default "KDEHKIRNBLG".
        if (StringUtils.isNotEmpty(menu)) {
            // 设置单据图标
            AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfo("fa", menu);
            String icon = null;
            if (appMenuInfo != null) {
                icon = appMenuInfo.getShortcutIcon();
            }
            entry.set("menuid", icon != null ? icon : "KDEHKIRNBLG");
        }
        // 未指定菜单时使用默认图标
        else {
            entry.set("menuid", "KDEHKIRNBLG");
        }
    }
}
