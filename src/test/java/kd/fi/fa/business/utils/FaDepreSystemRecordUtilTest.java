/*
 * Seeds a depreciation method, a system and two policy rows with asset categories directly in
 * tables. Each step loads the system, edits rows in memory and calls FaDepreSystemRecordUtil, then
 * counts that system's rows in t_fa_depresystem_record. Edits are never saved, so the stored rows
 * keep their seeded values between steps.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;

/**
 * A saved depreciation system's policy rows are recorded in fa_depresystem_record, all of them
 * for a new system and only the changed ones for an existing one.
 */
class FaDepreSystemRecordUtilTest {

    /**
     * Number and long number are both "C" plus the id, which keeps each category distinct.
     */
    private static long category() {
        long id = Database.newId();
        Database.update("insert into t_fa_assetcategory (fid, fnumber, flongnumber) values (?, ?, ?)", id, "C" + id, "C" + id);
        return id;
    }

    private static void row(long systemId, int seq, long catId, long methodId, String rate) {
        Database.update("insert into t_fa_depresystemapentry (fentryid, fid, fseq, fassetcatid, fdepremethodid, fnetresidualvalrate,"
                + " fexpectuse) values (?, ?, ?, ?, ?, ?, 60)", Database.newId(), systemId, seq, catId, methodId, new BigDecimal(rate));
    }

    /**
     * Sorting by category id lets the assertions address records by position.
     */
    private static List<Map<String, Object>> records(long systemId) {
        return Database.query("select fassetcatid, fnetresidualvalrate, fdepremethodid from t_fa_depresystem_record"
                + " where fdepresystemid = ? order by fassetcatid", systemId);
    }

    @Test
    void onlyChangedRowsOfASavedSystemAreRecorded() {
        long method = Database.newId();
        Database.update("insert into t_fa_depremethod (fid, fnumber, ftype) values (?, ?, '1')", method, "M" + method);
        long systemId = Database.newId();
        Database.update("insert into t_fa_depresystem (fid, fnumber) values (?, ?)", systemId, "S" + systemId);
        long cat1 = category();
        long cat2 = category();
        row(systemId, 1, cat1, method, "5");
        row(systemId, 2, cat2, method, "3");

        DynamicObject system = BusinessDataServiceHelper.loadSingle(systemId, "fa_depresystem");
        // Only the second row changes (rate 3 to 4), so one record for cat2 results, carrying the
        // new rate 4 and the row's unchanged method.
        system.getDynamicObjectCollection("assetpolicy_entry").get(1).set("netresidualvalrate", new BigDecimal("4"));
        FaDepreSystemRecordUtil.recordBills(new DynamicObject[]{system});

        List<Map<String, Object>> records = records(systemId);
        assertEquals(1, records.size());
        assertEquals(cat2, ((Number) records.get(0).get("fassetcatid")).longValue());
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) records.get(0).get("fnetresidualvalrate")));
        assertEquals(method, ((Number) records.get(0).get("fdepremethodid")).longValue());

        // a change of a policy flag is recorded as well
        system = BusinessDataServiceHelper.loadSingle(systemId, "fa_depresystem");
        // The reload reads the stored rate 3 for cat2 again, so only the nodepre change on the
        // first row is new: 1 + 1 = 2 records.
        system.getDynamicObjectCollection("assetpolicy_entry").get(0).set("nodepre", true);
        FaDepreSystemRecordUtil.recordBills(new DynamicObject[]{system});
        assertEquals(2, records(systemId).size());

        // a new system has nothing stored to compare with, so every row is recorded
        FaDepreSystemRecordUtil.recordBill(system, new Date(), false);
        assertEquals(4, records(systemId).size());
    }
}
