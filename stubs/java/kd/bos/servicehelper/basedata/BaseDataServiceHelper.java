// Stand-in for the host platform type kd.bos.servicehelper.basedata.BaseDataServiceHelper (the host cannot be had here).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /** The base data an org may use: every org may use all base data here, so a filter that always holds. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.of("1 = 1");
    }

    /**
     * The rate converting srcCurrency into tgtCurrency in the exchange-rate table on the date: the
     * latest row of entity bd_exrate (exratetable, srccurrency, tgtcurrency, effectdate, excval)
     * effective on or before the date; null when there is none.
     */
    public static BigDecimal getExchangeRate(Long tableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        QFilter[] filters = {new QFilter("exratetable", "=", tableId), new QFilter("srccurrency", "=", srcCurrencyId),
                new QFilter("tgtcurrency", "=", tgtCurrencyId), new QFilter("effectdate", "<=", date)};
        DynamicObject rate = QueryServiceHelper.query("bd_exrate", "excval", filters, "effectdate desc", 1)
                .stream().findFirst().orElse(null);
        return rate == null ? null : rate.getBigDecimal("excval");
    }
}
