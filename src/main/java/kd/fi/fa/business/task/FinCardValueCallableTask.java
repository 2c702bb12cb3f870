/*
 * Counts, for one indicator code, one period and one group of organizations, how many distinct
 * real card masters each organization has in financial card records under the given depreciation
 * use. call turns the period text into bd_period filters and resolves the matching period ids. It
 * then runs a grouped SQL query over t_fa_card_fin and maps each organization's count to an
 * IndicatBizArgs built from the shared org map.
 */
package kd.fi.fa.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FinCardValueCallableTask implements Callable<List<IndicatBizArgs>> {
    private static final Log logger = LogFactory.getLog(FinCardValueCallableTask.class);

    private String indicatCode;

    private String period;

    private Set<Long> orgIds;

    private Set<Long> periodType;

    /**
     * The constructor replaces this with the caller's map; it is only read here, to look up each
     * org's number, name and root flag.
     */
    private Map<Long, IndicatBizOrgArgs> orgIdMap = new HashMap<>();

    private long defaultDepreUseId;

    public FinCardValueCallableTask(String indicatCode, String period, Set<Long> orgIds, long defaultDepreUseId, Map<Long, IndicatBizOrgArgs> orgIdMap, Set<Long> periodType) {
        this.indicatCode = indicatCode;
        this.period = period;
        this.orgIds = orgIds;
        this.defaultDepreUseId = defaultDepreUseId;
        this.orgIdMap = orgIdMap;
        this.periodType = periodType;
    }

    @Override
    public List<IndicatBizArgs> call() throws Exception {
        QFilter[] periodFilters = null;
        // Only docs_add_assetcard_m is matched on both year and period number. Any other code is
        // matched on the year alone, so it covers every period of that year among the collected
        // period types.
        if("docs_add_assetcard_m".equals(indicatCode)){
            //月度指标按期间查询
            periodFilters = getPeriodIdByPeriod(period);
        }else {
            periodFilters = getPeriodIdByYear(period);
        }
        Set<Long> periodIdList = new HashSet<>();

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryByYear", "bd_period", "id", periodFilters, null)) {
            for (Row row : dataSet) {
                periodIdList.add(row.getLong("id"));
            }
        }
        List<IndicatBizArgs> indicatBizArgList = new ArrayList<>(16);
        // No matching periods means no counts, and the empty list adds nothing to the caller's
        // total.
        if (periodIdList.isEmpty()){
            logger.info("periodIdList is empty");
            return indicatBizArgList;
        }
        //按业务期间取出卡片指标
        SqlBuilder builder = new SqlBuilder();
        builder.append("select forg,frealcardmasterid from t_fa_card_fin",new Object[0]);
        // Requiring fperiodid to equal fbizperiodid keeps only records whose period matches their
        // business period.
        builder.appendIn(" where fperiodid = fbizperiodid and fperiodid ",periodIdList.toArray());//筛选每次记录的物理期间
        builder.append(" and fdepreuseid = ? ",new Object[]{defaultDepreUseId});
        //根据组织切分任务
        builder.appendIn(" and forg ", orgIds.toArray());
        Map<Long, Integer> countMap = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("queryByYear", DBRoute.of("fi"), builder)) {
            // Grouping on org and real card master leaves one row per distinct pair, so org 1 with
            // rows A, A, B counts 2. Orgs with no rows get no entry.
            try (DataSet finish = dataSet.groupBy(new String[]{"forg","frealcardmasterid"}).finish()) {
                for (Row row : finish) {
                    Integer count = countMap.computeIfAbsent(row.getLong("forg"),k->0);
                    countMap.put(row.getLong("forg"),count+1);
                }
            }
        }

        for(Map.Entry<Long, Integer> entry : countMap.entrySet()){
            IndicatBizArgs indicatBizArgs = new IndicatBizArgs(indicatCode, period,orgIdMap.get(entry.getKey()) ,String.valueOf(entry.getValue()));
            indicatBizArgList.add(indicatBizArgs);
        }

        return indicatBizArgList;
    }

    public QFilter[] getPeriodIdByPeriod(String period) {
        // Expects year-number text split on the hyphen, and both parts must parse as integers.
        String[] periodArr = period.split("-");
        QFilter[] periodFilters = {new QFilter("periodyear", "=", Integer.valueOf(periodArr[0])), new QFilter("periodnumber", "=", Integer.valueOf(periodArr[1])),new QFilter("periodtype", "in", periodType)};
        return periodFilters;
    }

    public QFilter[] getPeriodIdByYear(String year) {
        QFilter[] periodFilter = {new QFilter("periodyear", "=", Integer.valueOf(year)),new QFilter("periodtype", "in", periodType)};
        return periodFilter;
    }


}
