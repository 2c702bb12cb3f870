// Stand-in for the host platform type kd.bos.ext.fi.fa.business.util.FiBillParamUtil (the host cannot be had here).
package kd.bos.ext.fi.fa.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.standin.Orm;

/** Enabled bill parameters (entity fa_billparam) of one cloud, app and parameter key, as whole objects. */
public class FiBillParamUtil {
    public static DynamicObject queryOne(String cloudId, String appId, String paramKey, List<QFilter> filters) {
        DynamicObjectCollection found = query(cloudId, appId, paramKey, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObjectCollection query(String cloudId, String appId, String paramKey, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("bizcloud", "=", cloudId));
        all.add(new QFilter("bizapp", "=", appId));
        all.add(new QFilter("param", "=", paramKey));
        all.add(new QFilter("enable", "=", true));
        DynamicObjectCollection result = new DynamicObjectCollection(Metadata.get("fa_billparam"), null);
        result.addAll(Orm.load(Metadata.get("fa_billparam"), all.toArray(new QFilter[0]), null, -1));
        return result;
    }
}
