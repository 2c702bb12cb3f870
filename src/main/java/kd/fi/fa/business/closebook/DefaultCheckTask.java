/*
 * Runs the period-close checks for one asset book. Under a book lock, it evaluates each configured
 * check item and saves a close log with one entry row per item. When every item passes, it also
 * advances the book's maximum closed period. call drives the flow, doCheck builds and saves the
 * log, and validate routes each item by its business-object entity name to a BizChecker method.
 * All state comes from the constructor: assetBookObj supplies org, depreciation use and
 * current-period dates, while the book is reloaded from storage for locking, messages and the
 * period update.
 */
package kd.fi.fa.business.closebook;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.closebook.enums.FaOptStatusEnum;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.common.util.Tuple;

/**
 * 默认的关账检查，单账簿检查项
 */
public class DefaultCheckTask<T> implements ICheckTask {

    private static final Log logger = LogFactory.getLog(DefaultCheckTask.class);
    /**
     * Primary key of the book; used for reloading it and as the ID of the returned CheckResult.
     */
    private Long assetBookId;
    /**
     * Period written to the close log and, on success, stored as the book's mxcloseperiod.
     */
    private Long curPeriodId;
    /**
     * Book snapshot passed in; its org, depreuse, curperiod and ismainbook values feed the log
     * header and BizChecker, so it must carry those properties.
     */
    private DynamicObject assetBookObj;
    /**
     * Each item yields one log entry row, in list order; an empty list gives a log with no rows
     * and a passing result.
     */
    private List<DynamicObject> checkItems;

    public DefaultCheckTask(Long bookId, Long curPeriodId, DynamicObject assetBookObj, List<DynamicObject> checkItems) {
        this.assetBookId = bookId;
        this.curPeriodId = curPeriodId;
        this.assetBookObj = assetBookObj;
        this.checkItems = checkItems;
    }

    /**
     * Runs doCheck inside FunctionMutexHelper.lockWithBook for fa_assetbook and fills the
     * CheckResult from inside the lambda; the result is cast unchecked to T, so T must be
     * CheckResult or a supertype of it.
     */
    @Override
    public T call() throws Exception {
        CheckResult cr = new CheckResult();
        // This freshly loaded book, not assetBookObj, is what gets locked and what supplies names
        // for failure messages.
        DynamicObject bookObj = BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");
        // 加锁策略
        FunctionMutexHelper.lockWithBook("fa_assetbook",
                bookObj, true, () -> {
            try {
                // doCheck saves the close log whether or not the checks pass, so a log exists for
                // both outcomes.
                boolean checkSuccess = doCheck();
                //  检查通过，更新最大关账期间
                if (checkSuccess) {
                    cr.setSuccess(true);
                    // Reached only when every item passed; if updateMXPeriod fails, its exception
                    // reaches the catch below and the result is marked failed.
                    updateMXPeriod();
                } else {
                    String mMsg = geErrorMsg(bookObj);
                    cr.setDescription(mMsg);
                    cr.setSuccess(false);
                }
            } catch (Throwable e) {
                // The result is marked failed with the same message before the throwable is
                // rethrown out of the lambda.
                logger.error("关账检查时出现异常: " + e);
                String mMsg = geErrorMsg(bookObj);
                cr.setSuccess(false);
                cr.setDescription(mMsg);
                throw e;
            }
        });
        // Set after the lock block, so it applies to both the passing and the failing outcome.
        cr.setID(assetBookId);
        return (T) cr;
    }

    /**
     * Fills the localized template's %1$s, %2$s and %3$s with org name, depreciation-use name and
     * current-period name in that order; a null name is printed by String.format as null.
     */
    private String geErrorMsg(DynamicObject bookObj) {
        String msgTemplate = ResManager.loadKDString(
                "核算组织“%1$s”、折旧用途“%2$s”%3$s关账失败，请在关账结果查看失败原因。",
                "FCloseBookTask_0", "fi-fa-business");
        String orgName = bookObj.getString("org.name");
        String depreUseName = bookObj.getString("depreuse.name");
        String curPeriodName = bookObj.getString("curperiod.name");
        String mMsg = String.format(msgTemplate, orgName, depreUseName, curPeriodName);
        return mMsg;
    }

    /**
     * @return boolean 检查通过，反写检查状态
     */
    private boolean doCheck() {
        // Starts true and is cleared by any failed or errored item; later items are still checked,
        // so every item gets a row.
        boolean status = true;

        Object orgId = assetBookObj.get("org.id");
        Object depreUseId = assetBookObj.get("depreuse.id");
        // Header built in OPEN status for this book, period, org and depreciation use; rows are
        // created from its entry collection's type.
        DynamicObject newLogObj = CloseBookHelper.buildLogInfo(assetBookId, curPeriodId, orgId, depreUseId, FaOptStatusEnum.OPEN.getType());
        DynamicObjectCollection rows = newLogObj.getDynamicObjectCollection("entryentity");
        DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();

        for (DynamicObject checkItem : checkItems) {
            Object pk = checkItem.getPkValue();
            DynamicObject itemRow = new DynamicObject(dynamicObjectType);
            itemRow.set("checkitem", pk);
            // checkstatus 0 is the default and becomes 1 only when the item passes.
            itemRow.set("checkstatus", 0);
            Tuple<Boolean, QFilter> tuple = null;
            try {
                // An exception is logged and leaves tuple null, which counts as a failure but lets
                // the loop continue.
                tuple = validate(checkItem);
            } catch (Exception e) {
                logger.error("关账--检查出现异常" + e);
            }
            // validate also returns null when the entity name matches no case.
            if (tuple == null) {
                status = false;
            } else if (tuple.item1) {
                status = false;
                if (StringUtils.isNotBlank((Object) tuple.item2)) {
                    itemRow.set("bizfilterjson", tuple.item2.toSerializedString());
                }
            } else {
                itemRow.set("checkstatus", 1);
            }
            rows.add(itemRow);
        }
        // Only a fully passing run stamps optstatus, closingstatus, the current user and the time;
        // a failed run keeps what buildLogInfo set.
        if (status) {
            newLogObj.set("optstatus", '1');
            newLogObj.set("closingstatus", 'S');
            newLogObj.set("creator_id", RequestContext.get().getCurrUserId());
            newLogObj.set("createtime", new Date());
        }
        // Saved on both outcomes, while call still holds the book lock.
        SaveServiceHelper.save(new DynamicObject[]{newLogObj});
        return status;
    }

    /**
     * Reloads the book instead of reusing assetBookObj, sets mxcloseperiod to curPeriodId and
     * saves; any exception is logged and rethrown.
     */
    private void updateMXPeriod() {
        try {
            DynamicObject bookObj = BusinessDataServiceHelper.loadSingle(assetBookId, "fa_assetbook");
            bookObj.set("mxcloseperiod", curPeriodId);
            SaveServiceHelper.save(new DynamicObject[]{bookObj});
        } catch (Exception ex) {
            logger.error("关账--更新最大期间失败：" + ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * @param item -kd.fi.fa.share_data.checkitem
     * @return Tuple true 失败; false 成功 <br>
     * QFilter 过滤条件,此过滤条件为单据
     */
    private Tuple<Boolean, QFilter> validate(DynamicObject item) {
        // The entity type comes from the item's bizobject id, and its name selects the checker
        // below.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(item.getString("bizobject.id"));
        Object bookID = assetBookObj.getPkValue();
        Object orgID = assetBookObj.getLong("org.id"); // 核算组织
        Object depreuseID = assetBookObj.getLong("depreuse.id"); // 折旧用途
        Object currentPeriodID = assetBookObj.getLong("curperiod.id"); // 当前期间
        Date beginDate = assetBookObj.getDate("curperiod.begindate"), endDate = assetBookObj.getDate("curperiod.enddate");
        boolean isMainBook = assetBookObj.getBoolean("ismainbook"); // 是否主账簿

        // All checker methods share these book and period values; beginDate and endDate bound the
        // current period.
        BizChecker checker = new BizChecker(orgID, bookID, depreuseID, currentPeriodID, beginDate, endDate, isMainBook);
        Tuple<Boolean, QFilter> checkTuple = null;
        switch (entityType.getName()) {
            case "fa_card_fin":
                checkTuple = checker.checkFCard();
                break;
            case "fa_asset_card":
                checkTuple = checker.checkAssetCard();
                break;
            case "fa_change_dept":
                checkTuple = checker.checkChange();
                break;
            case "fa_clearbill":
                checkTuple = checker.checkClear();
                break;
            case "fa_asset_devalue":
                checkTuple = checker.checkDevalue();
                break;
            case "fa_depreadjustbill":
                checkTuple = checker.checkDepreAdjust();
                break;
            case "fa_lease_change_bill":
                checkTuple = checker.checkLeaseChangeBill();
                break;
            case "fa_mergebill":
                checkTuple = checker.checkMergeBill();
                break;
            case "fa_assetsplitbill":
                checkTuple = checker.checkSplitCard();
                break;

            case "fa_restartrealbill":
                checkTuple = checker.checkRestartBill();
                break;

            case "fa_workload":
                checkTuple = checker.checkWorkLoad();
                break;
            case "fa_lease_part_ter":
                checkTuple = checker.checkLeasePartTermination();
                break;
        }

        return checkTuple;
    }

    /**
     * Parses the item's condition_tag JSON into a CRCondition and builds a QFilter on entityType
     * from its filter condition; returns null when the tag is blank or holds no filter condition.
     */
    private QFilter getCustomFilter(MainEntityType entityType, DynamicObject checkItem) {
        QFilter qFilter = null;
        Object conditionJson = checkItem.get("condition_tag");
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition conditionObj = SerializationUtils.fromJsonString(conditionJson.toString(), CRCondition.class);
            FilterCondition filterCondition = conditionObj.getFilterCondition();
            if (filterCondition != null) {
                // 过滤条件
                FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
                filterBuilder.buildFilter(false);
                qFilter = filterBuilder.getQFilter();
            }
        }
        return qFilter;
    }
}
