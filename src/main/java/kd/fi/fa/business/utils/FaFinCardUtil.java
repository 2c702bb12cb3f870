/*
 * Helper queries on financial asset cards in fa_card_fin. They check whether workload-method cards
 * lack a workload unit, read the workload-unit mandatory flag from bill parameters, and look up a
 * card by number under the default depreciation use.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaFinCardUtil {

    /**
     * 查询工作量折旧且单位为空的卡片是否存在
     */
    public static boolean isHaveWorkLoadNoUnitCard(List<Long> orgIdList, Long depreUseId) {
        // A null or empty org list returns false without querying.
        if (orgIdList == null || orgIdList.size() == 0) {
            return Boolean.FALSE;
        }
        List<QFilter> qFilterList = new ArrayList<>(5);
        // 过滤条件：折旧方法为工作量法，单位为空
        Set<Object> depreMethodIds = FaUtils.getDepreMethodByType("5");
        QFilter qDepremethId = new QFilter("depremethod", QCP.in, depreMethodIds);
        qFilterList.add(qDepremethId);
        // A workloadunit of 0 is how an unset unit is matched.
        QFilter qUnit = new QFilter("workloadunit", QCP.equals, 0L);
        qFilterList.add(qUnit);
        QFilter qOrg = new QFilter("org", QCP.in, orgIdList);
        qFilterList.add(qOrg);
        // Without a depreciation use, cards of every depreciation use in the orgs are checked.
        if (Objects.nonNull(depreUseId)) {
            QFilter qDepreUse = new QFilter("depreuse", QCP.equals, depreUseId);
            qFilterList.add(qDepreUse);
        }
        // endperiod is matched against the same fixed value used in getLatestFinCard.
        QFilter qendperiod = new QFilter("endperiod", QCP.equals, 99999999999L);
        qFilterList.add(qendperiod);
        return QueryServiceHelper.exists("fa_card_fin", qFilterList.toArray(new QFilter[]{}));
    }

    /**
     * 工作量单位是否必录
     */
    public static boolean isMustInputWorkLoadUnit() {
        // All dimensions null means the system-level row (org 0, depreuse 0, entity " "). A
        // missing or non-true value makes the unit mandatory.
        boolean workLoadUnitNotMustInput = FaBillParamUtils.getBooleanValue(null, null, null, "workLoadUnitNotMustInput");
        // true表示单位可以不录入
        if (workLoadUnitNotMustInput) {
            return Boolean.FALSE;
        }
        // false表示单位必录
        return Boolean.TRUE;

    }

    /**
     * 是否为初始化财务卡片
     */
    public static boolean isInitFinCard(long finCardPeriodId) {
        // A period id of 0 identifies an initial card.
        return finCardPeriodId == 0;
    }

    /**
     * 查询最新的财务卡片
     */
    public static DynamicObject getLatestFinCard(long orgId,String number,String selectFields) {
        // Always filters on the default depreciation use, whatever use the caller works with.
        Long depreUseId = FaBizUtils.getDefaultDepreUse().getLong("id");
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter depreUseFilter = new QFilter("depreuse", QCP.equals, depreUseId);
        QFilter endPeriodFilter = new QFilter("endperiod", QCP.equals, 99999999999L);
        QFilter numberFilter = new QFilter("number", QCP.equals, number);
        return QueryServiceHelper.queryOne("fa_card_fin", selectFields, new QFilter[] {orgFilter, depreUseFilter, endPeriodFilter, numberFilter});
    }
}
