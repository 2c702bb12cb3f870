/*
 * Seeds t_fa_billparam rows for one key at the system level (org 0) and for two orgs. It then
 * reads them through several FaBillParamUtils query methods to show which row answers for each
 * org.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Database;

/**
 * Bill parameters of the fixed-asset app, scoped by org, depreciation use and entity.
 */
class FaBillParamUtilsTest {

    /**
     * Each row uses depreciation use 0 and a single-space entity id, so seeded rows differ only in
     * org, key, value and enable flag.
     */
    private static void param(long orgId, String key, String value, boolean enable) {
        Database.update("insert into t_fa_billparam (fid, fbizcloud, fbizapp, fparam, forgid, fdepreuseid, fentityid, fvalue, fenable)"
                + " values (?, ?, ?, ?, ?, 0, ' ', ?, ?)", Database.newId(), FaBillParamUtils.CLOUD_ID_FIN,
                FaBillParamUtils.APP_ID_FA, key, orgId, value, enable);
    }

    @Test
    void orgValueWinsOverSystemValueAndDisabledRowsAreIgnored() {
        long org = Database.newId();
        long otherOrg = Database.newId();
        // Appending the new org id keeps the key unique, so rows left by other tests cannot
        // answer.
        String key = "J48_" + org;
        param(0L, key, "true", true);
        param(org, key, "false", true);
        param(otherOrg, key, "false", false);

        assertFalse(FaBillParamUtils.getBooleanValueV2(org, null, null, key));
        // the other org's row is disabled, so the system row answers
        assertTrue(FaBillParamUtils.getBooleanValueV2(otherOrg, null, null, key));
        assertEquals("false", FaBillParamUtils.queryOne(org, 0L, null, key, "x"));
        assertEquals("x", FaBillParamUtils.queryOne(otherOrg, 0L, null, key, "x"));
        assertTrue(FaBillParamUtils.getBooleanValue(null, null, null, key));
        // Only org has an enabled row of its own. otherOrg, whose row is disabled, is left out of
        // the map instead of getting the system value.
        Map<Long, ?> byOrg = FaBillParamUtils.batchQueryParamMap(key, null, Arrays.asList(org, otherOrg));
        assertEquals(1, byOrg.size());
        assertTrue(byOrg.containsKey(org));
    }
}
