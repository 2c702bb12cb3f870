/*
 * Counts distinct added asset cards per organization for each pending indicator period and pushes
 * the counts to the indicator service. It reads the pending period ranges for two indicator codes,
 * then finds the default depreciation use. It reads every asset book with that use to group
 * organizations, and it collects their display data and period types into instance fields. Each
 * indicator and period then fans out one FinCardValueCallableTask per organization group, joins
 * their results and adds an ALL total. Ranges are cleaned only after a successful push, and the
 * schedule is disabled whenever the method reaches its end.
 */
package kd.fi.fa.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 按期间统计各组织新增资产卡片数并推送指标数据
 *
 */
public class FinCardValueAnalysisTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(FinCardValueAnalysisTask.class);

    /**
     * Filled while asset books are read, then passed by reference to every callable, so it must be
     * complete before the first submit.
     */
    private Map<Long, IndicatBizOrgArgs> orgIdMap = new HashMap<>();
    private Set<Long> periodType = new HashSet<>();
    private long defaultDepreUseId = 0L;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //获取指标待同步的期间范围
        String[] param = {"docs_add_assetcard_m", "docs_add_assetcard_y"};
        Map<String,String[]> indicatPeriodRange = IndicatBizServiceHelper.getIndicatPeriodRange(param);
        // With no pending ranges the method returns before any query and leaves the schedule
        // enabled.
        if (indicatPeriodRange.isEmpty()) {
            logger.info("indicatPeriodRange is empty");
            return;
        }
        List<IndicatBizArgs> indicatBizArgList = new ArrayList<>();
        long rootOrg = OrgUnitServiceHelper.getRootOrgId();
        DynamicObject depreUse = QueryServiceHelper.queryOne("fa_depreuse", "id", new QFilter[]{new QFilter("default", "=", "1")});
        defaultDepreUseId = depreUse.getLong("id");
        //按组织分组，每组最多10个组织
        List<Set<Long>> orgIdList = new ArrayList<>();
        QFilter[] bookFilter = {new QFilter("depreuse", "=", defaultDepreUseId)};
        try (DataSet assetbook = QueryServiceHelper.queryDataSet("FinCardValueAnalysisTask#queryassetbook", "fa_assetbook", "periodtype,org,org.number,org.name", bookFilter,null))
        {
            // i counts book rows, not distinct orgs, and a set is closed once 10 rows have gone
            // into it, so 23 books give sets of 10, 10 and 3. An org repeated across books takes a
            // slot each time but appears once in its set.
            int i = 1;
            Set<Long> orgIdSet = new HashSet<>();
            for (Row row : assetbook) {
                if (i > 10) {
                    orgIdList.add(orgIdSet);
                    orgIdSet = new HashSet<>();
                    i = 1;
                }
                orgIdSet.add(row.getLong("org"));
                i++;
                orgIdMap.put(row.getLong("org"), new IndicatBizOrgArgs(row.getString("org.number"), row.getString("org.name"), row.getLong("org") == rootOrg));
                periodType.add(row.getLong("periodtype"));
            }
            // Keeps the last partial group. With no books, orgIdList stays empty and each period
            // gets only the ALL record with value 0.
            if (orgIdSet.size() > 0) {
                orgIdList.add(orgIdSet);
            }
        }

        indicatPeriodRange.forEach((key,value)->{
            for (String period : value) {
                List<Future<List<IndicatBizArgs>>> futureList = new ArrayList<>(orgIdList.size());
                for (Set<Long> orgIds : orgIdList) {
                    // All groups for one indicator and period run concurrently and share the same
                    // orgIdMap and periodType instances.
                    Future<List<IndicatBizArgs>> future = ThreadService.submit(new FinCardValueCallableTask(key, period, orgIds, defaultDepreUseId, orgIdMap, periodType), TaskType.FA_QUERY_UPGRADE);
                    futureList.add(future);
                }
                // The ALL total is the sum of all org counts for this indicator and period, parsed
                // back from the string values the callables produced.
                Integer rootCount = 0;
                try {
                    // Futures are joined in submit order. A failed or interrupted worker is
                    // rethrown unchecked, which ends execute before the push and before the
                    // schedule is disabled.
                    for (Future<List<IndicatBizArgs>> future : futureList) {
                        List<IndicatBizArgs> indicatBizArgs = future.get();
                        for (IndicatBizArgs indicatBizArg : indicatBizArgs) {
                            rootCount += Integer.parseInt(indicatBizArg.getValue());
                        }
                        indicatBizArgList.addAll(indicatBizArgs);
                    }
                } catch (ExecutionException ex) {
                    throw new RuntimeException(ex);
                } catch (InterruptedException ie){
                    throw new RuntimeException(ie);
                }
                // The ALL record is appended after that period's org records and carries the root
                // flag true.
                indicatBizArgList.add(new IndicatBizArgs(key, period, new IndicatBizOrgArgs("ALL", "ALL", true), String.valueOf(rootCount)));
            }
        });

        //推送成功后再清理期间范围
        boolean isSuccess = IndicatBizServiceHelper.pushIndicatData(indicatBizArgList);
        if (isSuccess){
            IndicatBizServiceHelper.cleanIndicatPeriodRange(indicatPeriodRange);
        }
        IndicatBizServiceHelper.disableSchedule(param);
    }
}
