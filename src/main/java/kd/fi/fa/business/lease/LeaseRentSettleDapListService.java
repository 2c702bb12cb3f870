/*
 * Moves rent settlement records whose amortization period comes after their contract's termination
 * period between an interception table and an AI check whitelist. Both public entry points run the
 * same query and in-memory filter. addToBlacklist removes the matching records from the whitelist
 * and then inserts them into the blacklist table. removeFromBlacklist does the reverse. Each call
 * is a silent no-op unless both tables exist on the fa route and at least one record matches, and
 * records pass to the helpers as Object[]{fid, billno, orgid}.
 */
package kd.fi.fa.business.lease;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.depretask.DepreSplitSumUtils;

public class LeaseRentSettleDapListService {

    private static final Log logger = LogFactory.getLog(LeaseRentSettleDapListService.class);

    /** 拦截执行情况表（黑名单） */
    private static final String TABLE_BLACKLIST = "t_fa_lease_rent_settle_dapn";
    /** AI校验白名单表 */
    private static final String TABLE_WHITELIST = "t_fa_lease_rent_settle_dapw";
    /** 实体标识 */
    private static final String ENTITY_KEY = "fa_lease_rent_settle";
    /**
     * Every query, delete and batch insert in this class runs against the route named "fa".
     */
    private static final DBRoute FA = DBRoute.of("fa");

    /**
     * 处理拦截黑名单表（fa_lease_rent_settle租金结算记录）
     * 将合同终止期间之后的租金结算记录添加至拦截执行情况表
     *
     * @param contractTermPeriodMap key：合同ID，value：终止期间ID
     */
    public void addToBlacklist(Map<Long, Long> contractTermPeriodMap) {
        // 1.验证表是否存在
        if (!checkTableExists()) {
            // If either table is missing, the whole call does nothing and raises no error, so the
            // whitelist is never changed without the blacklist also being updated.
            return;
        }

        // 2.查询满足（摊销期间>合同的终止期间）的租金结算数据
        List<Object[]> allRecords = queryRentSettleAfterTermPeriodBatch(contractTermPeriodMap);
        // A null or empty map, or no record past its contract's termination period, leaves both
        // tables untouched.
        if (allRecords.isEmpty()) {
            return;
        }

        // 3.主动删除AI校验白名单
        deleteFromWhitelist(allRecords);

        // 4.添加拦截黑名单
        insertToBlacklist(allRecords);
    }

    /**
     * 恢复拦截黑名单表（fa_lease_rent_settle租金结算记录）
     * 将合同终止期间之后的租金结算记录从拦截执行情况表中删除
     *
     * @param contractTermPeriodMap key：合同ID，value：终止期间ID
     */
    public void removeFromBlacklist(Map<Long, Long> contractTermPeriodMap) {
        // 1.验证表是否存在
        if (!checkTableExists()) {
            return;
        }

        // 2.查询满足（摊销期间>合同的终止期间）的租金结算数据
        List<Object[]> allRecords = queryRentSettleAfterTermPeriodBatch(contractTermPeriodMap);
        if (allRecords.isEmpty()) {
            return;
        }

        // 3.从拦截黑名单中删除
        deleteFromBlacklist(allRecords);
        // 4.恢复AI白名单
        insertToWhitelist(allRecords);
    }

    /**
     * 从拦截黑名单删除
     *
     * @param records Object[]{源单id, 源单编号, 业务单元id}
     */
    private void deleteFromBlacklist(List<Object[]> records) {
        List<Long> sourceIds = new ArrayList<>(records.size());
        for (Object[] record : records) {
            // The cast to Long works because the query builds index 0 with rs.getLong, which is
            // boxed into the Object array.
            sourceIds.add((Long) record[0]);
        }
        SqlBuilder deleteSql = new SqlBuilder();
        // Object[0] binds no parameters here; appendIn then adds the fsourcebillid IN condition
        // with the ids as bound values.
        deleteSql.append("DELETE FROM " + TABLE_BLACKLIST + " WHERE ", new Object[0]);
        deleteSql.appendIn("fsourcebillid", sourceIds.toArray());
        // Every blacklist row for these source bills is deleted, whatever its fbilltype.
        DB.execute(FA, deleteSql);
    }

    /**
     * 从AI校验白名单删除
     *
     * @param records Object[]{源单id, 源单编号, 业务单元id}
     */
    private void deleteFromWhitelist(List<Object[]> records) {
        Object[] entityIds = new Object[records.size()];
        for (int i = 0; i < records.size(); i++) {
            entityIds[i] = records.get(i)[0];
        }
        // Only each record's fid (index 0) is passed, together with ENTITY_KEY, to remove the
        // matching whitelist entries.
        DepreSplitSumUtils.deleteIntelliWhitelist(entityIds, ENTITY_KEY);
    }


    /**
     * 插入黑名单表（批量）
     *
     * @param records Object[]{源单id, 源单编号, 业务单元id}
     */
    private void insertToBlacklist(List<Object[]> records) {
        int count = records.size();
        // One primary key is generated per record up front, so pkIds[i] is paired with
        // records.get(i) in the loop below.
        long[] pkIds = DB.genLongIds(TABLE_BLACKLIST, count);
        // All rows inserted in one call share this creation time.
        Timestamp now = new Timestamp(System.currentTimeMillis());

        // 获取当前用户
        long creatorId = 0L;
        // A missing or non-numeric user id does not stop the insert; creatorId stays 0 and only a
        // warning is logged.
        try {
            String userId = RequestContext.get().getUserId();
            if (userId != null) {
                creatorId = Long.parseLong(userId);
            }
        } catch (Exception e) {
            logger.warn("获取当前用户ID失败，黑名单 fcreatorid 将使用0");
        }

        // The literal table name is the same as TABLE_BLACKLIST. Nothing here checks for existing
        // rows, so each call adds new rows with fresh ids.
        String insertSql = "INSERT INTO t_fa_lease_rent_settle_dapn "
                + "(fid,fsourcebillid,forgid,fcreatetime,fcreatorid,fsourcebillno,fbilltype) "
                + "VALUES (?,?,?,?,?,?,?)";

        List<Object[]> insertParams = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Object[] record = records.get(i);
            long id = (long) record[0];
            // A null bill number is stored as a single space, not as null.
            String billno = (record[1] != null) ? (String) record[1] : " ";
            long orgId = (long) record[2];
            // Parameter order must match the column list: fid, fsourcebillid, forgid, fcreatetime,
            // fcreatorid, fsourcebillno, fbilltype.
            insertParams.add(new Object[]{
                    pkIds[i], id, orgId, now, creatorId, billno, ENTITY_KEY});
        }
        DB.executeBatch(FA, insertSql, insertParams);
    }

    /**
     * 插入AI校验白名单
     *
     * @param records Object[]{源单id, 源单编号, 业务单元id}
     */
    private void insertToWhitelist(List<Object[]> records) {
        Object[] entityIds = new Object[records.size()];
        for (int i = 0; i < records.size(); i++) {
            entityIds[i] = records.get(i)[0];
        }
        // Restores whitelist entries for the same fids that addToBlacklist removed.
        DepreSplitSumUtils.saveIntelliWhitelist(entityIds, ENTITY_KEY);
    }

    /**
     * 检查黑名单表和白名单表是否存在
     *
     * @return true表示两张表都存在
     */
    private boolean checkTableExists() {
        // The blacklist table is checked first; if it is missing, the whitelist table is not
        // looked up at all.
        if (!DB.exitsTable(FA, TABLE_BLACKLIST)) {
            logger.info("LeaseRentSettleDapListService -> 黑名单表[{}]不存在，跳过黑白名单操作。", TABLE_BLACKLIST);
            return false;
        }

        if (!DB.exitsTable(FA, TABLE_WHITELIST)) {
            logger.info("LeaseRentSettleDapListService -> 白名单表[{}]不存在，跳过黑白名单操作。", TABLE_WHITELIST);
            return false;
        }
        return true;
    }

    /**
     * 批量查询：查询所有满足条件（摊销期间>合同的终止期间）的租金结算记录。
     *
     * @param contractTermPeriodMap key：合同ID，value：终止期间ID
     * @return 待处理的租金结算记录列表，每条含 fid、fbillno、forgid，不为 null（无数据时返回空列表）
     */
    private List<Object[]> queryRentSettleAfterTermPeriodBatch(Map<Long, Long> contractTermPeriodMap) {
        if ((contractTermPeriodMap == null) || (contractTermPeriodMap.isEmpty())) {
            // Returns a new mutable empty list rather than null, so callers can rely on isEmpty.
            return new ArrayList<>();
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        // The contract and amortization period ids are selected only for the Java-side filter
        // below; returned rows keep just fid, fbillno and forgid.
        sqlBuilder.append("SELECT s.fid, s.fbillno, s.forgid, s.fleasecontractid, s.famortizationperiodid");
        sqlBuilder.append(" FROM t_fa_lease_rent_settle s");
        sqlBuilder.append(" WHERE ", new Object[0]);
        // Only the contract filter goes into SQL, because each contract has its own termination
        // period, which is compared per row in the loop.
        sqlBuilder.appendIn("s.fleasecontractid", contractTermPeriodMap.keySet().toArray());

        return DB.query(FA, sqlBuilder, rs -> {
            List<Object[]> list = new ArrayList<>(16);
            while (rs.next()) {
                // 该记录对应的合同ID
                long cId = rs.getLong("fleasecontractid");
                // 租金结算的摊销期间ID
                long amortPeriodId = rs.getLong("famortizationperiodid");
                // 按合同ID取终止期间ID
                Long termPeriodId = contractTermPeriodMap.get(cId);
                // 判断拦截条件
                if ((termPeriodId != null) && (amortPeriodId > termPeriodId)) {
                    // The long contract id is boxed for the map lookup, and a contract missing
                    // from the map is skipped. Example: for termination period id 100, rows with
                    // amortization period ids 99, 100 and 101 yield only the 101 row, since the
                    // comparison is on the numeric ids themselves.
                    list.add(new Object[]{rs.getLong("fid"), rs.getString("fbillno"), rs.getLong("forgid")});
                }
            }
            return list;
        });
    }
}
