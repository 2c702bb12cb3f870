/*
 * Seeds orgs, profit centres, cost centres, bill parameters and org relations as rows in the test
 * database, then checks FaProfitCenterUtils, FaAssetUnitAndUseDeptUnits and FaOrgUnitUtil against
 * them. The two helpers return the new ids, so each test links its own rows. Every row gets a
 * fresh id, so the tests don't see each other's data.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;

/**
 * Profit centres of accounting orgs, the departments an asset unit may use, and the asset
 * units related to an accounting org.
 */
class FaProfitCenterUtilsTest {

    /**
     * Inserts an org whose number and name are both "O" plus its id, under the given parent.
     * Passing 0 makes a top-level org, and passing a returned id as the parent builds a department
     * tree.
     */
    private static long org(long parent) {
        long id = Database.newId();
        Database.update("insert into t_org_org (fid, fnumber, fname, fparentid) values (?, ?, ?, ?)", id, "O" + id, "O" + id, parent);
        return id;
    }

    /**
     * Inserts a profit centre owned by the org. The enable flag decides whether the lookups below
     * treat the org as having an open centre.
     */
    private static long profitCenter(long org, boolean enable) {
        long id = Database.newId();
        Database.update("insert into t_bd_profitcenter (fid, fnumber, forgid, fenable) values (?, ?, ?, ?)", id, "P" + id, org, enable);
        return id;
    }

    @Test
    void profitCentresOfAccountingOrgs() {
        long withCenter = org(0L);
        long withDisabledCenter = org(0L);
        long center = profitCenter(withCenter, true);
        // The disabled centre's id is not kept, since this org only serves as the negative case.
        profitCenter(withDisabledCenter, false);
        Set<Long> orgs = new HashSet<>(Arrays.asList(withCenter, withDisabledCenter));

        // The org whose only centre is disabled maps to false rather than being left out of the
        // map.
        Map<Long, Boolean> open = FaProfitCenterUtils.batchCheckOrgOpenProfitCenter(orgs);
        assertTrue(open.get(withCenter));
        assertFalse(open.get(withDisabledCenter));
        assertTrue(FaProfitCenterUtils.checkOrgOpenProfitCenter4OrgId(withCenter));
        Map<Long, DynamicObject> centers = FaProfitCenterUtils.batchGetProfitCenterMapping4OrgIds(orgs);
        // Only the org with an enabled centre gets an entry, so the mapping holds one object, not
        // two.
        assertEquals(1, centers.size());
        assertEquals(center, centers.get(withCenter).getLong("id"));
        // The enabled-centre lookup gives a list of centre ids per org, here the single centre
        // made above.
        assertEquals(Arrays.asList(center), FaProfitCenterUtils.batchGetEnableProfitCenter4OrgIds(orgs).get(withCenter));
    }

    @Test
    void costCentresOfAnOrgAndTheirProfitCentres() {
        long org = org(0L);
        long center = profitCenter(org, true);
        long costCenter = Database.newId();
        // The cost centre belongs to the org through faccountorgid, is enabled with '1' and points
        // at the profit centre through fprofitcenterid. These links drive the three checks below.
        Database.update("insert into t_bd_costcenter (fid, fnumber, faccountorgid, fenable, fprofitcenterid) values (?, ?, ?, '1', ?)",
                costCenter, "CC" + costCenter, org, center);

        assertTrue(FaAssetUnitAndUseDeptUnits.checkCostCenterHasValidator4Org(org, costCenter));
        // A freshly made org that owns no cost centre fails the check for the same cost centre.
        assertFalse(FaAssetUnitAndUseDeptUnits.checkCostCenterHasValidator4Org(org(0L), costCenter));
        assertEquals(center, FaProfitCenterUtils.getProfitCenter4CostCenterIds(new HashSet<>(Arrays.asList(costCenter)))
                .get(costCenter).getLong("id"));
    }

    @Test
    void useDepartmentMustBelongToTheAssetUnitUnlessDepartmentsAreShared() {
        // Builds the chain unit -> dept -> subDept through the parent column, plus otherDept and
        // accountOrg, which have no parent link to the unit.
        long unit = org(0L);
        long dept = org(unit);
        long subDept = org(dept);
        long otherDept = org(0L);
        long accountOrg = org(0L);
        DynamicObject unitObj = BusinessDataServiceHelper.loadSingle(unit, "bos_org");
        DynamicObject accountOrgObj = BusinessDataServiceHelper.loadSingle(accountOrg, "bos_org");

        // subDept is two levels below the asset unit and still passes, so the check reaches below
        // direct children.
        assertTrue(FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(accountOrgObj, unitObj, subDept));
        assertFalse(FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(accountOrgObj, unitObj, otherDept));
        // A department id of 0 passes.
        assertTrue(FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(accountOrgObj, unitObj, 0L));

        long sharingOrg = org(0L);
        // Turns on depart_sharing for sharingOrg only, as an enabled row with depre use 0 and a
        // blank entity id. accountOrg has no such row, which is why otherDept failed for it above.
        Database.update("insert into t_fa_billparam (fid, fbizcloud, fbizapp, fparam, forgid, fdepreuseid, fentityid, fvalue, fenable)"
                + " values (?, ?, ?, 'depart_sharing', ?, 0, ' ', 'true', '1')", Database.newId(), FaBillParamUtils.CLOUD_ID_FIN,
                FaBillParamUtils.APP_ID_FA, sharingOrg);
        // With sharing on for the accounting org, otherDept passes even though it sits outside the
        // unit's tree.
        assertTrue(FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(BusinessDataServiceHelper.loadSingle(sharingOrg, "bos_org"),
                unitObj, otherDept));
    }

    @Test
    void assetUnitsOfAnAccountingOrg() {
        long accountOrg = org(0L);
        long unit1 = org(0L);
        long unit2 = org(0L);
        for (long unit : new long[]{unit1, unit2}) {
            // Relates both units to the accounting org. The lists expected below follow the order
            // in which the relations were inserted.
            Database.update("insert into t_org_relation (fid, ffromorgid, ftoorgid, ffromview, ftoview) values (?, ?, ?, '10', '09')",
                    Database.newId(), accountOrg, unit);
        }
        assertEquals(Arrays.asList(unit1, unit2), FaOrgUnitUtil.getAssetUnitIdsByAccouting(accountOrg, false));
        // With the flag true, the accounting org itself heads the list before its units.
        assertEquals(Arrays.asList(accountOrg, unit1, unit2), FaOrgUnitUtil.getAssetUnitIdsByAccouting(accountOrg, true));
    }
}
