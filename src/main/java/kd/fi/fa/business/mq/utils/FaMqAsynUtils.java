/*
 * Finds pending depreciation-split change records for one org, depreciation use and period, and
 * replays them through GeneralAsynOp to refresh the split data. getBusyRecords reads business-bill
 * records and getCardRecords reads card or split-setup records. Both keep only rows changed in the
 * last three months whose audit or unaudit status is still UNDO. executeRefreshData first checks
 * the book's current period and existing vouchers, then groups the records with convertRecords and
 * runs the operation under a book-level lock. manualRefreshData chains these steps for all three
 * record kinds and writes one log row for the run.
 */
package kd.fi.fa.business.mq.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.enums.AsynStatus;
import kd.fi.fa.business.mq.AsynOpInter;
import kd.fi.fa.business.mq.FaMqAsynLogPo;
import kd.fi.fa.business.mq.FaMqBusyEnum;
import kd.fi.fa.business.mq.GeneralAsynOp;
import kd.fi.fa.business.mq.RecordsPo;
import kd.fi.fa.business.pclock.enums.PcUsePurpose;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.validator.FinCardValidator;
import kd.fi.fa.business.validator.po.FinCardValidatorParam;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

public class FaMqAsynUtils {
    /**
     * Select lists for the two change-record entities: the bill list pulls each entry's
     * realcardmasterid for convertRecords, and the card list adds realcardid and number, which the
     * CARD validator parameters read.
     */
    private static String chgRecordsProperties, cardChgRecordsProperties;
    /**
     * Card entity names that count as CARD records. getCardRecords uses this set itself for CARD
     * and copies it into a new set for the combined case.
     */
    public static Set<String> cardtype = new HashSet(5);

    static {
        chgRecordsProperties = Fa.comma("id", "billid", "billentityname", "org", "depreuse", "period",
                "auditasynstatus", "unauditasynstatus", Fa.dot("entryentity", "realcardmasterid"));
        cardChgRecordsProperties = Fa.comma("id", "billid", "billentityname", "org", "depreuse", "period",
                "auditasynstatus", "unauditasynstatus", "realcardid", "number");

        cardtype.add("fa_card_fin");
        cardtype.add("fa_initcard_fin");
        cardtype.add("fa_asset_card");
        cardtype.add("fa_asset_initcard");
    }

    /**
     * 根据组织和折旧方案从数据库取得业务卡片MQ消息
     */
    public static DynamicObject[] getBusyRecords(Long orgId, Long depreuseId, Long periodId) {
        // 只取近三个月内修改过的记录
        Calendar cal = Calendar.getInstance();
        // The cutoff is now minus three months; only records whose billmodifytime is after it are
        // read.
        cal.add(Calendar.MONTH, -3);
        // The filters are ANDed; only the last one ORs the two status checks, so a record matches
        // when either its audit or its unaudit status is still UNDO.
        QFilter[] chgRecordsFilters =
            {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId), new QFilter("period", "=", periodId),
                new QFilter("billentityname", "in", AbstractBusyRecordServicePlugin.toRefreshDepreSplit), new QFilter("billmodifytime", ">", cal.getTime()),
                new QFilter("auditasynstatus", "=", AsynStatus.UNDO.getValue()).or(new QFilter("unauditasynstatus", "=", AsynStatus.UNDO.getValue()))};
        // The last argument caps the load at 500 records per call, so a larger backlog is left for
        // later runs.
        DynamicObject[] chgRecords =
            BusinessDataServiceHelper.load("fa_busy_chg_record", chgRecordsProperties.toString(), chgRecordsFilters, null, 500);

        return chgRecords;
    }

    /**
     * 根据组织和折旧方案从数据库取得卡片MQ消息
     */
    public static DynamicObject[] getCardRecords(Long orgId, Long depreuseId, Long periodId, String type) {
        // 只取近三个月内修改过的记录
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -3);
        Set<String> billSet = null;
        // CARD selects only the card entities and SETUP only fa_depresplitsetup; any other type
        // selects both, giving five entity names.
        if (type.equals(FaMqBusyEnum.CARD.name())) {
            billSet = cardtype;
        } else if (type.equals(FaMqBusyEnum.SETUP.name())) {
            billSet = new HashSet(1, 1f);
            billSet.add("fa_depresplitsetup");
        } else {
            billSet = new HashSet(4, 1f);
            billSet.add("fa_depresplitsetup");
            billSet.addAll(cardtype);
        }
        QFilter[] chgRecordsFilters =
            {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId), new QFilter("period", "=", periodId),
                new QFilter("billentityname", "in", billSet), new QFilter("billmodifytime", ">", cal.getTime()),
                new QFilter("auditasynstatus", "=", AsynStatus.UNDO.getValue()).or(new QFilter("unauditasynstatus", "=", AsynStatus.UNDO.getValue()))};
        // The same three-month and UNDO rules as getBusyRecords apply here, but with a cap of 5999
        // records.
        DynamicObject[] chgRecords =
            BusinessDataServiceHelper.load("fa_card_chg_rds", cardChgRecordsProperties.toString(), chgRecordsFilters, null, 5999);

        return chgRecords;
    }

    /**
     * Groups records by record id into RecordsPo objects that hold the record's statuses, its
     * entity name and the set of real card ids it touches. For BILL, a record with entry rows
     * pointing at masters 10, 11 and 10 ends with the set {10, 11}. Other types add the record's
     * single realcardid.
     */
    private static Map<Long, RecordsPo> convertRecords(String type, DynamicObject[] chgRecords) {
        Map<Long, RecordsPo> rdsId2RecordsPo = new HashMap(2000);
        for (DynamicObject chgRecord : chgRecords) {
            Long rdsId = chgRecord.getLong("id");

            RecordsPo recordsPo = rdsId2RecordsPo.get(rdsId);
            if (recordsPo == null) {
                recordsPo = new RecordsPo(chgRecord.getString("auditasynstatus"), chgRecord.getString("unauditasynstatus"));
                recordsPo.setBillentityname(chgRecord.getString("billentityname"));
                rdsId2RecordsPo.put(rdsId, recordsPo);
            }

            if (type.equals(FaMqBusyEnum.BILL.name())) {
                DynamicObjectCollection entryCol = chgRecord.getDynamicObjectCollection("entryentity");
                Set<Long> realMasterIdSet = recordsPo.getRealMasterIdSet();
                for (DynamicObject entry : entryCol) {
                    realMasterIdSet.add(entry.getLong("realcardmasterid.id"));
                }

            } else {
                recordsPo.getRealMasterIdSet().add(chgRecord.getLong("realcardid"));
            }
        }
        return rdsId2RecordsPo;
    }

    public static void executeRefreshData(Long orgId, Long depreuseId, Long periodId, String type, DynamicObject[] chgRecords, Long splitLogId,
        DynamicObject assetBook) {
        // Callers may pass a book loaded earlier; if none is passed it is loaded from cache by org
        // and depreciation use.
        if (assetBook == null) {
            QFilter qfOrg = new QFilter("org", "=", orgId);
            QFilter qfDepreuse = new QFilter("depreuse", "=", depreuseId);
            assetBook =
                BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", "id,curperiod.id,basecurrency", new QFilter[] {qfOrg, qfDepreuse});
        }
        Long curPeriodId = (Long)assetBook.get("curperiod.id");
        // 重新分摊的期间不能小于当前账簿的期间
        if (periodId != 0 && periodId < curPeriodId) {
            throw new KDBizException(ResManager.loadKDString("重新分摊期间小于账簿当前期间，操作失败。", "FaMqAsynUtils_0", "fi-fa-business",
                new Object[0]));
        }
        boolean enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
        if (type.equals(FaMqBusyEnum.CARD.name())) {
            List<FinCardValidatorParam> params = new ArrayList(chgRecords.length);
            for (DynamicObject chgRecord : chgRecords) {
                String billentityname = chgRecord.getString("billentityname");
                String sourceFlag = "ADD";
                // Initial-card entities are marked INITIAL so the validator treats them apart from
                // newly added cards; every parameter is built with the "ADD" action.
                if (billentityname.equals("fa_initcard_fin") || billentityname.equals("fa_card_real") || billentityname.equals("fa_asset_initcard")) {
                    sourceFlag = "INITIAL";
                }
                params.add(new FinCardValidatorParam("ADD", chgRecord.getLong("realcardid"), chgRecord.getLong("period.id"), sourceFlag,
                    chgRecord.getLong("org.id"), chgRecord.getLong("depreuse.id"), chgRecord.getString("number")));
            }
            FinCardValidator validator = new FinCardValidator(params, false);
            validator.checkDepreSumHasVoucher4UnAudit("asyn");
        } else {
            // 校验后续期间的折旧汇总是否已生成凭证
            QFilter q1 = new QFilter("org.id", "=", orgId);
            // By default only periods after periodId are checked. When the multi-voucher parameter
            // is off, q2 is widened to include periodId itself, so for period 7 a voucher in
            // period 7 also blocks the refresh.
            QFilter q2 = new QFilter("period.id", ">", periodId);
            QFilter q3 = new QFilter("depreuse.id", "=", depreuseId);
            // 未启用汇总多凭证时，当前期间也一并校验
            if (!enableSumMutilVoucher) {
                q2 = new QFilter("period.id", ">=", periodId);
            }
            DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", "id", new QFilter[] {q1, q2, q3});
            List<Object> depreSumIdSet = new ArrayList<>();
            for (DynamicObject depreSum : depreSumList) {
                depreSumIdSet.add(depreSum.get("id"));
            }
            // The voucher lookup runs only when at least one summary was found. The error text
            // says which range was checked.
            if (depreSumIdSet.size() > 0 && FaDepreUtil.hashVouncherV2(depreSumIdSet, "fa_depre_sum")) {
                if (enableSumMutilVoucher) {
                    throw new KDBizException(String
                        .format(ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "FaMqAsynUtils_1", "fi-fa-business", new Object[0])));
                } else {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("当前期间或后续期间折旧汇总已生成凭证，操作失败。", "FaMqAsynUtils_2", "fi-fa-business", new Object[0])));
                }
            }
        }
        
        // 按账簿加锁后执行分摊刷新
        FunctionMutexHelper.lockWithBook("fa_new_depre", assetBook, PcUsePurpose.DEPRESPLIT,  () -> {
            // Grouping and the async operation run inside the book lock, so the two cannot run at
            // the same time on one book for the DEPRESPLIT purpose.
            Map<Long, RecordsPo> rdsId2RecordsPo = convertRecords(type, chgRecords);
            AsynOpInter opAsynInstance = new GeneralAsynOp(orgId, depreuseId, periodId, type, rdsId2RecordsPo);
            opAsynInstance.asynOp();
        });
        
    }

    public static void manualRefreshData(Long orgId, Long depreuseId, Long periodId) {
        DynamicObject[] chgRecords = FaMqAsynUtils.getBusyRecords(orgId, depreuseId, periodId);
        DynamicObject[] cardChgRecords = FaMqAsynUtils.getCardRecords(orgId, depreuseId, periodId, FaMqBusyEnum.CARD.name());
        DynamicObject[] setChgRecords = FaMqAsynUtils.getCardRecords(orgId, depreuseId, periodId, FaMqBusyEnum.SETUP.name());

        // With nothing pending, a log row is still written with status S and an explanatory
        // remark, and no refresh runs.
        if (chgRecords.length == 0 && cardChgRecords.length == 0 && setChgRecords.length == 0) {
            FaMqAsynLogPo logPo = new FaMqAsynLogPo(orgId, depreuseId, periodId, FaMqBusyEnum.ALL.name());
            logPo.setFromType("2");
            logPo.setEndtime(new Date());
            logPo.setStatus("S");
            String msgCaption = ResManager.loadKDString("不存在需要后台刷新的数据。", "FaDepreEditPlugin_7", "fi-fa-business", new Object[0]);
            logPo.setRemark(msgCaption);
            FaDepreSplitLogUtils.insertMqAsynLog(logPo);
            return;
        }

        FaMqAsynLogPo logPo = new FaMqAsynLogPo(orgId, depreuseId, periodId, FaMqBusyEnum.ALL.name());
        logPo.setFromType("2");
        logPo.setRemark(ResManager.loadKDString("刷新分摊-业务卡片", "FaDepreSplitUtils_3", "fi-fa-business", new Object[0]));
        // The log row is inserted before any work, so its id can be marked S or F afterwards.
        Long splitLogId = FaDepreSplitLogUtils.insertMqAsynLog(logPo);
        try {
            QFilter qfOrg = new QFilter("org", "=", orgId);
            QFilter qfDepreuse = new QFilter("depreuse", "=", depreuseId);
            // The book is loaded once and shared by all three calls, so executeRefreshData does
            // not reload it.
            DynamicObject assetBook =
                BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", "id,curperiod.id,basecurrency", new QFilter[] {qfOrg, qfDepreuse});
            // Record kinds run in a fixed order: BILL, then CARD, then SETUP. An exception in one
            // skips the later kinds.
            if (chgRecords.length > 0) {
                executeRefreshData(orgId, depreuseId, periodId, FaMqBusyEnum.BILL.name(), chgRecords, splitLogId, assetBook);
            }
            if (cardChgRecords.length > 0) {
                executeRefreshData(orgId, depreuseId, periodId, FaMqBusyEnum.CARD.name(), cardChgRecords, splitLogId, assetBook);
            }
            if (setChgRecords.length > 0) {
                executeRefreshData(orgId, depreuseId, periodId, FaMqBusyEnum.SETUP.name(), setChgRecords, splitLogId, assetBook);
            }
            FaMqAsynLogPo updatePo = new FaMqAsynLogPo(splitLogId, "S", null, null);
            FaDepreSplitLogUtils.updateMqAsynLog(updatePo, true);
        } catch (Exception e) {
            // Any failure, including a validation error from executeRefreshData, is caught here;
            // the stack text is stored in the log row, which is marked F, and nothing is rethrown
            // to the caller.
            String detailResult = "FaSplitonMessageError:" + ThrowableHelper.toString(e);
            FaMqAsynLogPo updatePo = new FaMqAsynLogPo(splitLogId, "F", null, detailResult);
            FaDepreSplitLogUtils.updateMqAsynLog(updatePo, true);
        }
    }
}
