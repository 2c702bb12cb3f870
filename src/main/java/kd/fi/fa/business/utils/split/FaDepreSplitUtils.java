/*
 * Rebuilds depreciation split data for one organisation, depreciation use and period, either from
 * an asset book record or from explicit ids. The book overload reads the ids and display names and
 * passes them to the id overload. That overload first inserts an asynchronous log record and hands
 * its id to DepreSplitSum. On any exception it writes a failed operation log and updates that same
 * async record. Exceptions are never rethrown, so callers learn of a failure only through those
 * two logs.
 */
package kd.fi.fa.business.utils.split;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.mq.FaMqAsynLogPo;
import kd.fi.fa.business.mq.FaMqBusyEnum;
import kd.fi.fa.business.mq.utils.FaDepreSplitLogUtils;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;

/**
 * 刷新分摊工具类
 */
public class FaDepreSplitUtils {
    private static final Log logger = LogFactory.getLog(FaDepreSplitUtils.class);//日志

    /**
     * Reads names through dotted paths such as org.name, so the book object must carry those
     * referenced fields loaded.
     */
    public static void depreReSplit(DynamicObject assetBook, boolean isMulti) {
        Long depreUseId = assetBook.getLong("depreuse_id");
        Long orgId = assetBook.getLong("org_id");
        Long curperiodId = assetBook.getLong("curperiod_id");
        String orgName = assetBook.getString(Fa.dot(new String[]{"org", "name"}));
        String depreUseName = assetBook.getString(Fa.dot(new String[]{"depreuse", "name"}));
        String assetBookName = assetBook.getString("name");
        String periodName = assetBook.getString(Fa.dot(new String[]{"curperiod", "name"}));

        // The keys put here are exactly the ones the other overload reads on its failure path;
        // renaming one silently yields null in the logged text.
        Map<String, String> id2nameMap = new HashMap<>(3, 1);
        id2nameMap.put("orgName", orgName);
        id2nameMap.put("depreUseName", depreUseName);
        id2nameMap.put("periodName", periodName);
        id2nameMap.put("bookName", assetBookName);

        depreReSplit(orgId, depreUseId, curperiodId, id2nameMap, isMulti);
    }

    /**
     * 资产组织级别，重新分摊折旧
     *
     * @param orgId          组织id
     * @param depreUseId     折旧用途id
     * @param periodId       当前期间id
     * @param id2nameMap     参数集合map
     * @param isMulti        是否多次生成凭证
     */
    public static void depreReSplit(Long orgId, Long depreUseId, Long periodId, Map<String, String> id2nameMap, boolean isMulti) {
        FaMqAsynLogPo logPo = new FaMqAsynLogPo(orgId, depreUseId, periodId, FaMqBusyEnum.ALL.name());
        logPo.setFromType("2");
        String remark = "";
        if (isMulti) {
            remark = ResManager.loadKDString("刷新分摊-全部卡片-多次生成凭证", "FaDepreSplitUtils_2", "fi-fa-business", new Object[0]);
        } else {
            remark = ResManager.loadKDString("刷新分摊-全部卡片", "FaDepreSplitUtils_1", "fi-fa-business", new Object[0]);
        }
        logPo.setRemark(remark);
        // Inserted before the repair starts, so the returned id can be handed to the repair and
        // reused to update the same record if the repair throws.
        Long splitLogId = FaDepreSplitLogUtils.insertMqAsynLog(logPo);

        try {

            // isMulti selects repairDepreSplit4Multi instead of repairDepreSplit; the same flag
            // also picks the remark above and the log prefix below, so the three stay consistent.
            if (isMulti) {
                DepreSplitSum deprSplitSum = new DepreSplitSum();
                deprSplitSum.repairDepreSplit4Multi(orgId, depreUseId, periodId, splitLogId);
            } else {
                DepreSplitSum deprSplitSum = new DepreSplitSum();
                deprSplitSum.repairDepreSplit(orgId, depreUseId, periodId, splitLogId);
            }

        } catch (Exception e) {
            logger.error("重新分摊", e);

            //打印日志
            String alterStr = "FaDepreEditPlugin.reSplit -> ";
            if (isMulti) {
                alterStr = "FaDepreEditPlugin.reSplit4Multi -> ";
            }
            // The message names organisation, depreciation use and period only; the book name
            // reaches the operation log record separately as its own argument.
            String prams = alterStr + String.format(ResManager.loadKDString("组织“%1$s”，折旧用途“%2$s”，期间“%3$s”", "FaDepreSplitUtils_0", "fi-fa-business", new Object[0]), id2nameMap.get("orgName"), id2nameMap.get("depreUseName"), id2nameMap.get("periodName"));

            FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(id2nameMap.get("orgName"), id2nameMap.get("depreUseName"), id2nameMap.get("bookName"), id2nameMap.get("periodName"), Integer.valueOf(0), "fa_fetchdepredata", prams, FaOperationOpTypeEnum.RESPLIT);
            FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.FAILED, ThrowableHelper.toString(e));

            //更新日志
            String detailResult = "FaSplitonMessageError:" + ThrowableHelper.toString(e);
            // Updates the record created before the try with status F and the exception text,
            // prefixed with FaSplitonMessageError so the error source is recognisable in the
            // detail.
            FaMqAsynLogPo updatePo = new FaMqAsynLogPo(splitLogId, "F", null, detailResult);
            FaDepreSplitLogUtils.updateMqAsynLog(updatePo, true);
        }
    }
}
