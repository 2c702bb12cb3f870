/*
 * Upgrades DAP lease rent settlement data for every organization listed in t_fa_lease_init. A
 * first pass over all organizations removes whitelist entries for non-backup settlements that
 * already appear in t_ai_daptracker. A second pass collects, per organization, settlements under
 * backup contracts or dated after an unrevoked termination period. It skips those already
 * blacklisted and inserts the rest into the blacklist table in batches of 500, deleting their
 * whitelist rows in the same transaction. execute decides whether failures propagate or are only
 * logged, and doUpgrade requires both tables to exist before any query runs.
 */
package kd.fi.fa.business.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 租赁期末结算 DAP 黑名单升级服务实现
 * <p>1. 按组织从t_fa_lease_rent_settle_dapw白名单中删除非备份合同对应且已生成凭证的期末结算记录，并记录日志。
 * <p>2. 按组织查询租赁期末结算数据，如果为空，则跳过该组织。
 * <p>3. 遍历租赁期末结算数据
 * <p>    3.1 如果租赁期末结算中租赁合同为备份合同，则写入黑名单表中，fbilltype为fa_lease_rent_settle。
 * <p>    3.2 如果租赁期末结算中租赁合同存在未撤销的终止记录，并且摊销期间大于终止记录的摊销期间，则写入黑名单表中，fbilltype为fa_lease_rent_settle。
 * <p>    3.3 如果同一单据同时满足3.1及3.2，则只写一条数据到黑名单表中，fbilltype为fa_lease_rent_settle。
 * <p>4. 如果租赁期末结算数据在黑名单表中已经存在，则不记录。
 * <p>5. 单据写入黑名单表中后，如果白名单表中存在该数据，则删除。
 * <p>6. 如果系统异常且不要求抛出，则将异常记录到日志中，请人工检查。
 * </p>
 */
public class FaLeaseRentSettleDapBlacklistUpgradeServiceImpl {

    /** 日志记录器 */
    private static final Log logger = LogFactory.getLog(FaLeaseRentSettleDapBlacklistUpgradeServiceImpl.class);

    /** 资产数据库路由 */
    private static final DBRoute FA = DBRoute.of("fa");

    /** 批次大小 */
    private static final int BATCH_SIZE = 500;
    /** 黑名单表名 */
    private static final String TABLE_BLACKLIST = "t_fa_lease_rent_settle_dapn";
    /** 白名单表名 */
    private static final String TABLE_WHITELIST = "t_fa_lease_rent_settle_dapw";

    /** 白名单表描述资源键 */
    private static final String RES_WHITELIST_TABLE = "FaLeaseRentSettleDapBlacklistUpgSvc_0";
    /** 黑名单表描述资源键 */
    private static final String RES_BLACKLIST_TABLE = "FaLeaseRentSettleDapBlacklistUpgSvc_1";
    /** 表不存在提示资源键 */
    private static final String RES_TABLE_NOT_EXIST = "FaLeaseRentSettleDapBlacklistUpgSvc_2";

    /** 租赁期末结算实体编码 */
    private static final String ENTITY_KEY = "fa_lease_rent_settle";

    /** 租赁初始化组织查询 SQL */
    private static final String QUERY_LEASE_INIT_ORGS =
            "SELECT forgid FROM t_fa_lease_init";

    /** 备份合同对应期末结算查询 SQL，排除已在黑名单中的数据（按组织隔离） */
    private static final String QUERY_BACKUP_CONTRACT_BY_ORG =
            "SELECT s.fid, s.fbillno, s.forgid" +
            " FROM t_fa_lease_rent_settle s" +
            " INNER JOIN t_fa_lease_contract_new c ON s.fleasecontractid = c.fid AND c.fisbak = '1' AND c.forgid = ?" +
            " WHERE s.forgid = ?" +
            " AND NOT EXISTS (SELECT 1 FROM " + TABLE_BLACKLIST + " n WHERE n.fsourcebillid = s.fid AND n.fbilltype = '" + ENTITY_KEY + "' AND n.forgid = ?)";

    /** 已终止合同在终止期间之后的期末结算查询 SQL，排除已在黑名单中的数据（按组织隔离） */
    private static final String QUERY_TERMINATED_CONTRACT_BY_ORG =
            "SELECT s.fid, s.fbillno, s.forgid" +
            " FROM t_fa_lease_rent_settle s" +
            " INNER JOIN t_fa_lease_term_records t ON s.fleasecontractid = t.fleasecontractid AND t.fundotermination = '0'" +
            " WHERE s.forgid = ? AND s.famortizationperiodid > t.famortizationperiodid" +
            " AND NOT EXISTS (SELECT 1 FROM " + TABLE_BLACKLIST + " n WHERE n.fsourcebillid = s.fid AND n.fbilltype = '" + ENTITY_KEY + "' AND n.forgid = ?)";

    /** 白名单中非备份合同对应期末结算查询 SQL（按组织隔离） */
    private static final String QUERY_WHITELIST_BY_ORG =
            "SELECT w.fsourcebillid" +
            " FROM t_fa_lease_rent_settle_dapw w" +
            " INNER JOIN t_fa_lease_rent_settle s ON w.fsourcebillid = s.fid AND s.forgid = ?" +
            " INNER JOIN t_fa_lease_contract_new c ON s.fleasecontractid = c.fid AND c.fisbak = '0' AND c.forgid = ?" +
            " WHERE w.forgid = ?";

    /**
     * 执行升级
     *
     * @param throwOnError 是否在异常时抛出
     */
    public void execute(boolean throwOnError) {
        // Each batch commits in its own requiresNew transaction, so batches finished before a
        // failure stay written even when the exception is only logged here.
        try {
            doUpgrade(throwOnError);
        } catch (Exception e) {
            if (throwOnError) {
                // Rethrowing the caught Exception compiles without a throws clause because
                // doUpgrade declares no checked exceptions, so only unchecked exceptions reach
                // this point.
                throw e;
            }
            // When throwOnError is false the failure is swallowed and logged for manual checking,
            // and the caller sees a normal return.
            logger.error("FaLeaseRentSettleDapBlacklistUpgradeService: 升级失败，请人工检查", e);
        }
    }

    /**
     * 执行升级的核心方法
     * <p>先处理所有组织的白名单数据，再统一执行黑名单写入。</p>
     *
     * @param throwOnError 是否在异常时抛出
     */
    private void doUpgrade(boolean throwOnError) {

        // A missing whitelist ends the whole upgrade here, either by throwing or by returning, so
        // the blacklist table is then never checked.
        if (checkTableNotExists(TABLE_WHITELIST,
                ResManager.loadKDString("白名单表", RES_WHITELIST_TABLE, "fi-fa-business"), throwOnError)) {
            return;
        }

        // Both tables are required because step 1 deletes from the whitelist and each batch
        // inserts into the blacklist and deletes from the whitelist.
        if (checkTableNotExists(TABLE_BLACKLIST,
                ResManager.loadKDString("黑名单表", RES_BLACKLIST_TABLE, "fi-fa-business"), throwOnError)) {
            return;
        }

        // The query has no DISTINCT, so an organization listed twice is processed twice. The
        // second pass writes nothing new because both blacklist queries skip rows already
        // recorded.
        List<Long> orgIds = queryLeaseInitOrgIds();
        // With no organizations there is nothing to scope the queries by, so the run stops after
        // logging.
        if (orgIds.isEmpty()) {
            logger.info("FaLeaseRentSettleDapBlacklistUpgradeService: 未找到租赁初始化配置的组织，跳过。");
            return;
        }

        logger.info("FaLeaseRentSettleDapBlacklistUpgradeService: 共查询到 {} 个租赁初始化组织，开始逐组织处理。", orgIds.size());

        // 步骤 1：先完成所有组织白名单中已生成凭证记录的清理，再进行黑名单写入
        int totalRemovedFromWhitelist = 0;
        // Cleanup runs for every organization before any blacklist write starts, so the whitelist
        // deletes in processBatch only meet rows this pass left behind.
        for (Long orgId : orgIds) {
            totalRemovedFromWhitelist += removeVoucheredFromWhitelist(orgId);
        }
        logger.info("FaLeaseRentSettleDapBlacklistUpgradeService: 从白名单移除已生成凭证的记录，累计移除 {} 条。",
                totalRemovedFromWhitelist);

        // 步骤 2-5：遍历组织，执行黑名单数据写入
        int totalSuccess = 0;
        // The total sums the batch sizes returned by processBatch across all organizations.
        for (Long orgId : orgIds) {
            totalSuccess += processOrg(orgId);
        }

        logger.info("FaLeaseRentSettleDapBlacklistUpgradeService: 全部组织处理完毕，累计写入黑名单 {} 条。", totalSuccess);
    }

    /**
     * 从白名单中移除已生成凭证的记录
     * <p>先按组织查询白名单中非备份合同对应的单据 ID，
     * 再从 DAP 追踪表中找出已生成凭证的单据 ID，最后批量删除。</p>
     *
     * @param orgId 组织 ID
     * @return 实际移除记录数
     */
    private int removeVoucheredFromWhitelist(Long orgId) {
        // 查询白名单中非备份合同对应的单据ID
        Object[] params = new Object[]{orgId, orgId, orgId};
        // The three parameters fill the settlement, contract and whitelist organization
        // placeholders in that order, all with the same organization.
        List<Long> whitelistIds = (List<Long>) DB.query(FA, QUERY_WHITELIST_BY_ORG, params,
                rs -> {
                    List<Long> list = new ArrayList<>(16);
                    while (rs.next()) {
                        list.add(rs.getLong("fsourcebillid"));
                    }
                    return list;
                });

        // Returning on an empty list also avoids building an IN clause with no values below.
        if (whitelistIds == null || whitelistIds.isEmpty()) {
            return 0;
        }

        // 查询这些单据是否在 DAP 追踪表中存在，找出需要移除的记录
        SqlBuilder dapQuery = new SqlBuilder();
        dapQuery.append("SELECT fsourcebillid FROM t_ai_daptracker"
                + " WHERE fbilltype = 'fa_lease_rent_settle' AND ");
        // appendIn adds an IN condition over the whitelist ids, so only settlements that have a
        // tracker row come back.
        dapQuery.appendIn("fsourcebillid", whitelistIds.toArray());

        List<Long> voucheredIds = (List<Long>) DB.query(FA, dapQuery,
                rs -> {
                    List<Long> list = new ArrayList<>(16);
                    while (rs.next()) {
                        list.add(rs.getLong("fsourcebillid"));
                    }
                    return list;
                });

        // Whitelisted settlements without any tracker row stay in the whitelist.
        if (voucheredIds == null || voucheredIds.isEmpty()) {
            return 0;
        }

        logger.info("FaLeaseRentSettleDapBlacklistUpgradeService: 组织[{}] 查询到 {} 条需从白名单移除的已生成凭证记录。",
                orgId, voucheredIds.size());

        // 执行删除
        SqlBuilder deleteSql = new SqlBuilder();
        // The delete is keyed only by the tracker hits found for this organization's whitelist
        // ids.
        deleteSql.append("DELETE FROM " + TABLE_WHITELIST + " WHERE ");
        deleteSql.appendIn("fsourcebillid", voucheredIds.toArray());
        DB.execute(FA, deleteSql);

        // The count is the size of the tracker result, which doUpgrade only adds up for logging.
        return voucheredIds.size();
    }

    /**
     * 检查表是否存在
     *
     * @param tableName 表名
     * @param tableDesc 表描述
     * @param throwOnError 是否在不存在时抛出异常
     * @return true 表不存在
     */
    private boolean checkTableNotExists(String tableName, String tableDesc, boolean throwOnError) {
        // exitsTable is the platform's table-existence check on the fa route.
        if (DB.exitsTable(FA, tableName)) {
            return false;
        }
        if (throwOnError) {
            // The message joins the description, the table name and a localized hint that DAP must
            // be enabled.
            throw new KDBizException(tableDesc + " " + tableName + " "
                    + ResManager.loadKDString("不存在，请确认DAP功能已开启！", RES_TABLE_NOT_EXIST, "fi-fa-business"));
        }
        // Returning true tells doUpgrade to stop quietly instead of failing.
        logger.info("FaLeaseRentSettleDapBlacklistUpgradeService: {} {} 不存在，跳过。", tableDesc, tableName);
        return true;
    }

    /**
     * 查询租赁初始化的组织 ID 列表
     *
     * @return 组织 ID 列表
     */
    private List<Long> queryLeaseInitOrgIds() {
        // No parameters are passed because the query has no placeholders.
        return (List<Long>) DB.query(FA, QUERY_LEASE_INIT_ORGS, null,
                rs -> {
                    List<Long> list = new ArrayList<>(16);
                    while (rs.next()) {
                        list.add(rs.getLong("forgid"));
                    }
                    return list;
                });
    }

    /**
     * 处理指定组织的数据（不含白名单清理，白名单清理已在 doUpgrade 的全局步骤完成）
     *
     * @param orgId 组织 ID
     * @return 本次写入黑名单的行数
     */
    private int processOrg(Long orgId) {
        // 查询备份合同对应期末结算（已过滤已处理数据）
        List<Object[]> backupRecords = queryRecords(QUERY_BACKUP_CONTRACT_BY_ORG,
                new Object[]{orgId, orgId, orgId});

        // 查询已终止合同在终止期间之后的期末结算（已过滤已处理数据）
        List<Object[]> terminatedRecords = queryRecords(QUERY_TERMINATED_CONTRACT_BY_ORG,
                new Object[]{orgId, orgId});

        // 合并并去重，优先保留 backupRecords 的数据
        Map<Long, Object[]> deduplicatedMap = new LinkedHashMap<>(backupRecords.size() + terminatedRecords.size());
        // LinkedHashMap keeps backup records first in insertion order, and putIfAbsent keeps the
        // first array seen. For example, fid 101 found by both queries is written once, from the
        // backup list.
        for (Object[] record : backupRecords) {
            deduplicatedMap.putIfAbsent((Long) record[0], record);
        }
        // The termination join can return one settlement once per matching termination record, and
        // these duplicates collapse here as well.
        for (Object[] record : terminatedRecords) {
            deduplicatedMap.putIfAbsent((Long) record[0], record);
        }
        List<Object[]> records = new ArrayList<>(deduplicatedMap.values());

        // An organization with no new rows writes nothing and logs nothing.
        if (records.isEmpty()) {
            return 0;
        }

        logger.info("FaLeaseRentSettleDapBlacklistUpgradeService: 组织[{}] 查询到 {} 条需写入黑名单的数据。",
                orgId, records.size());

        // 批量处理
        int total = records.size();
        int successCount = 0;
        // Records are split into slices of BATCH_SIZE. For example, 1200 records give batches
        // 0–500, 500–1000 and 1000–1200, each in its own transaction.
        for (int offset = 0; offset < total; offset += BATCH_SIZE) {
            int end = Math.min(offset + BATCH_SIZE, total);
            // subList is a view of records, which stays unchanged while the batches run.
            successCount += processBatch(records.subList(offset, end));
        }

        return successCount;
    }

    /**
     * 执行查询 SQL 并将结果转换为记录列表
     *
     * @param sql  查询 SQL
     * @param params 参数数组
     * @return 记录列表，每条记录为 Object[]{long fid, String fbillno, long forgid}；查询结果为空时返回空列表
     */
    private List<Object[]> queryRecords(String sql, Object[] params) {
        // Each row becomes {fid, fbillno, forgid}, matching the order processBatch reads by index.
        List<Object[]> result = (List<Object[]>) DB.query(FA, sql, params,
                rs -> {
                    List<Object[]> list = new ArrayList<>(64);
                    while (rs.next()) {
                        list.add(new Object[]{
                                rs.getLong("fid"),
                                rs.getString("fbillno"),
                                rs.getLong("forgid")
                        });
                    }
                    return list;
                });
        // A null result is normalized to an empty list, so callers can read sizes without checks.
        return result != null ? result : new ArrayList<>(0);
    }

    /**
     * 处理一批黑名单记录：写入黑名单表，并从白名单表中删除对应数据
     * <p>在独立事务中执行，确保数据一致性。</p>
     *
     * @param batch 本批记录
     * @return 成功处理的行数
     */
    private int processBatch(List<Object[]> batch) {
        // Primary keys are pre-generated for exactly this many rows, one per record, matched by
        // index.
        int count = batch.size();
        // All rows in a batch share one creation timestamp.
        Timestamp now = new Timestamp(System.currentTimeMillis());

        // 预生成主键 ID
        long[] pkIds = DB.genLongIds(TABLE_BLACKLIST, count);

        // 构建黑名单插入参数及白名单删除 ID
        List<Object[]> insertParams = new ArrayList<>(count);
        List<Long> deleteIds = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Object[] record = batch.get(i);
            long id = (Long) record[0];
            // A null bill number is written as a single space instead of null.
            String billno = record[1] != null ? (String) record[1] : " ";
            // The organization comes from the settlement row itself, not from the loop in
            // processOrg.
            long orgId = (Long) record[2];
            // 构建黑名单插入参数
            insertParams.add(new Object[]{
                    pkIds[i],
                    id,
                    orgId,
                    now,
                    0L,
                    billno,
                    ENTITY_KEY
            });
            // The same source bill id is later removed from the whitelist, so a settlement never
            // stays in both tables once its batch commits.
            deleteIds.add(id);
        }
        // Column order matches the parameter arrays: pre-generated id, source bill id,
        // organization, timestamp, creator 0, bill number, bill type.
        String insertSql = "INSERT INTO t_fa_lease_rent_settle_dapn "
                + "(fid,fsourcebillid,forgid,fcreatetime,fcreatorid,fsourcebillno,fbilltype) "
                + "VALUES (?,?,?,?,?,?,?)";

        SqlBuilder deleteSqlBuilder = new SqlBuilder();
        deleteSqlBuilder.append("DELETE FROM " + TABLE_WHITELIST + " WHERE ");
        deleteSqlBuilder.appendIn("fsourcebillid", deleteIds.toArray());

        // requiresNew opens a transaction independent of any caller's, so the insert and the
        // whitelist delete commit or roll back together per batch.
        TXHandle txHandle = TX.requiresNew();
        try {
            DB.executeBatch(FA, insertSql, insertParams);
            DB.execute(FA, deleteSqlBuilder);
            txHandle.commit();
        } catch (Exception ex) {
            // The batch is rolled back and the exception is rethrown to execute. The finally block
            // closes the handle in both outcomes.
            txHandle.markRollback();
            throw ex;
        } finally {
            txHandle.close();
        }

        // The batch size is reported as written, because executeBatch's per-row results are not
        // inspected.
        return count;
    }
}
