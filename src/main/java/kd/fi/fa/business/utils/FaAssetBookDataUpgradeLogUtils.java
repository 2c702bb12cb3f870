/*
 * Records and reads per-organisation progress of asset book data upgrades in the upgrade log
 * table, and reads the organisation parameter that enables splitting of current-period asset
 * purchases. Log rows are written either through the entity layer (insertLog) or by direct SQL
 * against the "fa" route, and status is always stored as an UpgradeStatusEnum name, so readers
 * such as checkCapitDateUpgradeStatus compare against those names. Inserts and updates that open
 * TX.requiresNew commit on their own, so a log entry survives a rollback of the caller's work; the
 * delete and batch methods run in whatever transaction the caller holds.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.po.FaAssetBookDataUpgradeLogPo;
import kd.fi.fa.business.po.FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum;
import kd.fi.fa.business.po.FaDataUpgradeStatus;

/**
 * 资产账簿数据升级日志相关处理
 */
public class FaAssetBookDataUpgradeLogUtils {

    private static Log log = LogFactory.getLog(FaAssetBookDataUpgradeLogUtils.class);

    /**
     * Sets the short message, the full message and the status for one log row by its id.
     */
    private static final String UPDATE_SQL = "update t_fa_upgraded_assetbook set ferrormsg = ?, ferrormsg_tag = ?, fstatus = ? where fid = ?";

    /**
     * Maximum length of the short error message written to ferrormsg when the status is ERROR.
     */
    private static final int LIMIT_LENGTH = 50;

    /**
     * 根据财务参数：当期购置资产拆分单据(split.currentperiod.enable)判断组织是否启用当期购置拆分
     */
    public static boolean enableCurPeriodSplit(final Long orgId) {
        // Cached per thread under one key per organisation, so the parameter is read once per
        // thread and organisation; an empty or missing value counts as disabled.
        return (boolean) ThreadCache.get("curperiod.split." + orgId, () -> {
            String paramVal = FaBillParamUtils.getStringValue(orgId, null, null, "split.currentperiod.enable", false);
            if (StringUtils.isEmpty(paramVal)) {
                return false;
            }
            return Boolean.parseBoolean(paramVal);
        });
    }

    /**
     * True only when every given organisation has splitting enabled; an empty collection gives
     * false. For example {10: true, 11: false} returns false at the first false value.
     */
    public static boolean enableCurPeriodSplitByOrgId(Collection<Long> orgIds) {
        Map<Long, Boolean> enableCurPeriodSplitMap = enableCurPeriodSplit(orgIds);
        if (enableCurPeriodSplitMap.isEmpty()) {
            return Boolean.FALSE;
        }
        boolean enableCurPeriodSplit = Boolean.TRUE;
        Collection<Boolean> values = enableCurPeriodSplitMap.values();
        for (Boolean value : values) {
            if (!value) {
                enableCurPeriodSplit = Boolean.FALSE;
                break;
            }
        }
        return enableCurPeriodSplit;
    }


    /**
     * 批量查询组织上是否启用当期购置拆分
     */
    public static Map<Long, Boolean> enableCurPeriodSplit(Collection<Long> orgIds) {
        // Reads every organisation in one query; organisations with no parameter row are later
        // filled in as false, so the map always has a key for each requested id.
        List<QFilter> customFilters = new ArrayList<>(2);
        customFilters.add(new QFilter("org", QCP.in, orgIds));
        DynamicObjectCollection billParams = FaBillParamUtils.query("split.currentperiod.enable", customFilters);
        Map<Long, Boolean> orgBillParamMap = new HashMap<>(orgIds.size());
        if (billParams != null && !billParams.isEmpty()) {
            billParams.stream().forEach(t -> {
                // The org field may come back as a loaded object or as a bare id, so both forms
                // are turned into a Long key; if one organisation has several rows, the last one
                // read wins.
                Object org = t.get("org");
                Long orgId = null;
                if (org instanceof DynamicObject) {
                    orgId = ((DynamicObject) org).getLong("id");
                } else {
                    orgId = (Long) org;
                }
                orgBillParamMap.put(orgId, Boolean.parseBoolean(t.getString("value")));
            });
        }
        for (Long orgId : orgIds) {
            if (!orgBillParamMap.containsKey(orgId)) {
                orgBillParamMap.put(orgId, Boolean.FALSE);
            }
        }
        return orgBillParamMap;
    }


    /**
     * 判断所有组织是否都启用当期购置拆分
     */
    public static boolean allOrgEnableCurPeriodSplit() {
        // Only rows whose value is exactly "false" block the result, so organisations with no
        // parameter row at all still count as enabled.
        List<QFilter> customFilters = new ArrayList<>();
        customFilters.add(new QFilter("value", "=", "false"));
        return !FaBillParamUtils.exists("split.currentperiod.enable", customFilters);
    }

    /**
     * Builds a new log entity with a fresh id and an empty error message and saves it, returning
     * the id. With isNewTran the save commits in its own transaction; otherwise it joins the
     * caller's transaction and fails with it.
     */
    public static Long insertLog(FaAssetBookDataUpgradeLogPo insertPo, boolean isNewTran) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("fa_upgraded_assetbook");
        DynamicObject logDyObj = new DynamicObject(type);
        long logId = DB.genLongId("t_fa_upgraded_assetbook");
        logDyObj.set("id", logId);
        logDyObj.set("org", insertPo.getOrgId());
        logDyObj.set("depreuse", insertPo.getDepreuseId());
        logDyObj.set("purpose", insertPo.getPurpose());
        logDyObj.set("opdate", insertPo.getOpDate());
        logDyObj.set("errormsg", null);
        logDyObj.set("status", insertPo.getStatus());

        if (isNewTran) {
            //独立事务保存日志
            try (TXHandle h = TX.requiresNew("FaAssetBookDataUpgradeLogUtils_insertLog")) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{logDyObj});
                    return logId;
                } catch (Exception e) {
                    log.error("FaAssetBookDataUpgradeLogUtils.insertLog出现异常：", e);
                    // Marks the independent transaction for rollback before rethrowing, so a
                    // failed save leaves no partial log row.
                    h.markRollback();
                    throw e;
                }
            }
        } else {
            try {
                SaveServiceHelper.save(new DynamicObject[]{logDyObj});
                return logId;
            } catch (Exception e) {
                log.error("FaAssetBookDataUpgradeLogUtils.insertLog出现异常：", e);
                throw e;
            }
        }
    }

    /**
     * A blank message is replaced by a single space. For ERROR, ferrormsg gets at most the first
     * 50 characters and ferrormsg_tag the full text, so an 80-character error stores 50 and 80
     * characters; for other statuses both columns receive the same text. The update commits on its
     * own.
     */
    public static void updateLog(Long logId, UpgradeStatusEnum statusEnum, String errorMsg) {
        if (StringUtils.isEmpty(errorMsg)) {
            errorMsg = " ";
        }
        String errorMsgShort = errorMsg;
        if (statusEnum == UpgradeStatusEnum.ERROR) {
            if (errorMsg.length() > LIMIT_LENGTH) {
                errorMsgShort = errorMsg.substring(0, LIMIT_LENGTH);
            } else {
                errorMsgShort = errorMsg;
            }
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(UPDATE_SQL, new Object[]{errorMsgShort, errorMsg, statusEnum.name(), logId});
        //独立事务保存日志
        try (TXHandle h = TX.requiresNew("FaAssetBookDataUpgradeLogUtils_updateLog")) {
            try {
                DB.update(DBRoute.of("fa"), sqlBuilder);
            } catch (Exception e) {
                log.error("FaAssetBookDataUpgradeLogUtils.updateLog出现异常：", e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Same message handling as the single-row update, applied to every row of the given purpose
     * whose organisation is in orgIds; appendIn adds the "forgid in (...)" condition after the
     * trailing "and".
     */
    public static void updateLog(String purpose, Collection<Long> orgIds, UpgradeStatusEnum statusEnum, String errorMsg) {
        if (StringUtils.isEmpty(errorMsg)) {
            errorMsg = " ";
        }
        String errorMsgShort = errorMsg;
        if (statusEnum == UpgradeStatusEnum.ERROR) {
            if (errorMsg.length() > LIMIT_LENGTH) {
                errorMsgShort = errorMsg.substring(0, LIMIT_LENGTH);
            } else {
                errorMsgShort = errorMsg;
            }
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_fa_upgraded_assetbook set ferrormsg = ?, ferrormsg_tag = ?, fstatus = ? where fpurpose = ? and ", new Object[]{errorMsgShort, errorMsg, statusEnum.name(), purpose});
        sqlBuilder.appendIn("forgid", orgIds.toArray());
        //独立事务保存日志
        try (TXHandle h = TX.requiresNew("FaAssetBookDataUpgradeLogUtils_updateLog")) {
            try {
                DB.update(DBRoute.of("fa"), sqlBuilder);
            } catch (Exception e) {
                log.error("FaAssetBookDataUpgradeLogUtils.updateLog出现异常：", e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * The field names are joined with commas into the select list, and every row with the given
     * purpose is returned, whatever its organisation.
     */
    public static DynamicObjectCollection queryByPurpose(String purpose, List<String> queryFields) {
        return QueryServiceHelper.query("fa_upgraded_assetbook",
                queryFields.stream().collect(Collectors.joining(",")),
                new QFilter[]{new QFilter("purpose", QCP.equals, purpose)});
    }

    /**
     * 日志插入，使用独立事务
     */
    public static Long insertLogByDB(Long org, Long depreUse, String purpose, String status) {
        // 直接插入新的记录（无论存在与否都插入）
        long logId = DB.genLongId("t_fa_upgraded_assetbook");
        // Inserts a new row without checking for an existing one, so repeated calls for the same
        // organisation, depreciation use and purpose leave several rows; the operation date is the
        // current time and the error message is not set.
        String insertSql = "insert into t_fa_upgraded_assetbook"
                + "(fid,forgid,fdepreuseid,fpurpose,fstatus,fopdate) values(?,?,?,?,?,?)";
        //独立事务保存日志
        try (TXHandle h = TX.requiresNew("FaAssetBookDataUpgradeLogUtils_insertLog")) {
            try {
                DB.execute(DBRoute.of("fa"), insertSql,
                        new Object[]{logId, org, depreUse, purpose, status, new Date()});
            } catch (Exception e) {
                log.error("FaAssetBookDataUpgradeLogUtils.insertLogByDB出现异常：", e);
                h.markRollback();
                throw e;
            }
        }
        return logId;
    }

    /**
     * 删除指定组织、折旧用途和用途的日志记录
     */
    public static void deleteLogByDB(Long org, Long depreUse, String purpose) {
        // 删除指定条件下的所有记录
        String deleteSql = "delete from t_fa_upgraded_assetbook"
                + " where forgid = ? and fdepreuseid = ? and fpurpose = ?";
        // Runs in the caller's transaction, unlike insertLogByDB, and removes every row matching
        // all three keys.
        DB.execute(DBRoute.of("fa"), deleteSql,
                new Object[]{org, depreUse, purpose});
    }

    /**
     * 批量插入日志记录
     *
     * @param orgDepreUsePairs 要插入的组织-折旧用途组合列表，每个元素是包含两个元素的Object数组：[org, depreUse]
     * @param purpose          用途
     */
    public static void batchInsertLogByDB(List<Object[]> orgDepreUsePairs, String purpose) {
        // Null or empty input does nothing. Existing rows are loaded by purpose and organisation
        // only, then compared in memory on an "org_depreUse" key, so only pairs with no row are
        // inserted.
        if (orgDepreUsePairs == null || orgDepreUsePairs.isEmpty()) {
            return;
        }

        // 1. 构建查询条件：查询已存在的组织-折旧用途组合
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select forgid,fdepreuseid from t_fa_upgraded_assetbook"
                + " where fpurpose = ? and ", new Object[]{purpose});

        // 使用appendIn方法构建IN条件
        Object[] orgIds = orgDepreUsePairs.stream().map(p -> p[0]).toArray();
        querySql.appendIn("forgid", orgIds);

        // 2. 一次性查询所有已存在的记录
        Set<String> existKeys = new HashSet<>(orgDepreUsePairs.size());
        try (DataSet dataSet = DB.queryDataSet("batchInsertLogByDB",
                DBRoute.of("fa"), querySql)) {
            for (Row row : dataSet) {
                // Keys are built from Long values here and from pair[0] and pair[1] below by
                // string concatenation; a pair matches only if its elements print the same way,
                // e.g. org 100 and use 7 both give "100_7".
                existKeys.add(row.getLong("forgid") + "_" + row.getLong("fdepreuseid"));
            }
        }

        // 3. 过滤出需要插入的新记录
        List<Object[]> needInsertPairs = new ArrayList<>(orgDepreUsePairs.size());
        for (Object[] pair : orgDepreUsePairs) {
            String key = pair[0] + "_" + pair[1];
            if (!existKeys.contains(key)) {
                needInsertPairs.add(pair);
            }
        }

        // Stopping here avoids asking for zero ids and running an empty batch.
        if (needInsertPairs.isEmpty()) {
            return;
        }

        // 4. 批量插入新记录
        String insertSql = "insert into t_fa_upgraded_assetbook"
                + "(fid,forgid,fdepreuseid,fpurpose,fstatus,fopdate) values(?,?,?,?,?,?)";

        // 批量生成ID
        long[] ids = DB.genLongIds("t_fa_upgraded_assetbook", needInsertPairs.size());

        // 构建参数列表
        List<Object[]> params = new ArrayList<>(needInsertPairs.size());
        Date now = new Date();
        for (int i = 0; i < needInsertPairs.size(); i++) {
            Object[] pair = needInsertPairs.get(i);
            // Every new row is written as SUCCESS with the same timestamp, unlike insertLogByDB,
            // which takes the status from the caller.
            params.add(new Object[]{ids[i], pair[0], pair[1], purpose, UpgradeStatusEnum.SUCCESS.name(), now});
        }

        // 批量执行插入
        DB.executeBatch(DBRoute.of("fa"), insertSql, params);
    }

    /**
     * 批量删除日志记录
     *
     * @param orgDepreUsePairs 要删除的组织-折旧用途组合列表，每个元素是包含两个元素的Object数组：[org, depreUse]
     * @param purpose          用途
     */
    public static void batchDeleteLogByDB(List<Object[]> orgDepreUsePairs, String purpose) {
        // Null or empty input does nothing; otherwise one delete parameter set per pair is run as
        // a batch in the caller's transaction, and pairs with no matching row are simply skipped.
        if (orgDepreUsePairs == null || orgDepreUsePairs.isEmpty()) {
            return;
        }

        // 构建批量删除SQL
        String deleteSql = "delete from t_fa_upgraded_assetbook"
                + " where forgid = ? and fdepreuseid = ? and fpurpose = ?";

        // 构建参数列表
        List<Object[]> params = new ArrayList<>(orgDepreUsePairs.size());
        for (Object[] pair : orgDepreUsePairs) {
            params.add(new Object[]{pair[0], pair[1], purpose});
        }

        // 批量执行删除
        DB.executeBatch(DBRoute.of("fa"), deleteSql, params);
    }

    /**
     * 查询指定组织、折旧用途和用途的升级状态，无记录时返回null
     */
    public static FaDataUpgradeStatus queryByPurposeByDB(Long org, Long depreUse, String purpose) {
        // 直接查询
        String querySql = "select fid,fstatus from t_fa_upgraded_assetbook"
                + " where forgid = ? and fdepreuseid = ? and fpurpose = ?";

        // If several rows match, only the first one the query returns is used.
        try (DataSet dataSet = DB.queryDataSet("queryByPurposeByDB",
                DBRoute.of("fa"),
                querySql,
                new Object[]{org, depreUse, purpose})) {
            if (!dataSet.hasNext()) {
                return null;
            }

            Row row = dataSet.next();
            Long id = row.getLong("fid");
            String status = row.getString("fstatus");

            return new FaDataUpgradeStatus(id, status);
        }
    }

    /**
     * 检查所有组织是否有 "财务卡片资本化日期升级到财务卡片" 该操作，如果有：
     * 1.如果有组织为非成功状态，且在执行中，抛出不可做业务的提示：【财务卡片资本化日期等数据正在升级，请稍后重试。】
     * 2.该操作如果为成功状态，则不需要卡控，可正常做业务操作
     * 3.如果该操作没有，或者有组织不是成功状态，抛出对应提示：【请联系技术支持，先完成升级财务卡片资本化日期等数据后才能做业务。】
     *
     * @param orgIds 组织ID集合
     */
    public static void checkCapitDateUpgradeStatus(Set<Long> orgIds) {
        // Null, empty, or only null and zero organisation ids skip the check entirely.
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        // 过滤所有空值和零值
        Set<Long> validOrgIds = orgIds.stream()
                .filter(id -> id != null && id != 0L)
                .collect(Collectors.toSet());
        if (validOrgIds.isEmpty()) {
            return;
        }
        // 查询资本化日期升级日志
        DynamicObjectCollection logObjs = QueryServiceHelper.query(
                "fa_upgraded_assetbook",
                "org,status",
                new QFilter[]{
                        new QFilter("purpose", QCP.equals, "upgrad_fa_card_fin_capitdate"),
                        new QFilter("org", QCP.in, validOrgIds)
                }
        );
        // 没有升级日志则不允许做业务
        if (logObjs == null || logObjs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请联系技术支持，先完成升级财务卡片资本化日期等数据后才能做业务。", "FaAssetBookDataUpgradeLogUtils_1", "fi-fa-business"));
        }
        // 检查是否所有组织都升级成功
        Set<Long> successOrgIds = new java.util.HashSet<>();
        Set<Long> doingOrgIds = new java.util.HashSet<>();
        for (DynamicObject logObj : logObjs) {
            String status = logObj.getString("status");
            Long orgId = logObj.getLong("org");
            if (UpgradeStatusEnum.SUCCESS.name().equals(status)) {
                successOrgIds.add(orgId);
            } else if (UpgradeStatusEnum.DOING.name().equals(status)) {
                doingOrgIds.add(orgId);
            }
        }

        // The in-progress check runs first, so an organisation with both a DOING and a SUCCESS row
        // gets the retry message rather than the contact-support one.
        if (!doingOrgIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("财务卡片资本化日期等数据正在升级，请稍后重试。", "FaAssetBookDataUpgradeLogUtils_0", "fi-fa-business"));
        }
        // 存在非成功状态或没有记录的组织
        if (validOrgIds.size() != successOrgIds.size()) {
            throw new KDBizException(ResManager.loadKDString("请联系技术支持，先完成升级财务卡片资本化日期等数据后才能做业务。", "FaAssetBookDataUpgradeLogUtils_1", "fi-fa-business"));
        }
    }
}
