/*
 * Tests mutual exclusion on asset books: each test seeds a book, takes or fails to take a lock
 * through FunctionMutexHelper, then reads the lock table to see which bill type holds the book.
 * The lock row stays after release with the holder "fa_noentityname", so holder() finds exactly
 * one row both while a lock is held and after it is freed. The three-argument lockWithBook
 * releases the lock when the task ends, while passing false keeps it until releaseLockWithBook.
 * Child locks on a card and org-level locks are checked against book locks as well.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Database;
import kd.fi.fa.business.pclock.inter.PcChildLock;

/**
 * Book locks through FunctionMutexHelper, on books seeded in the stand-in.
 */
class FunctionMutexHelperTest {

    /**
     * Default org for books made by book(), shared by every test in the class.
     * readLockRefusesWhileTheOrgIsLocked locks this org.
     */
    private static final long ORG = Database.newId();

    private static DynamicObject book() {
        return book(ORG);
    }

    private static DynamicObject book(long org) {
        long id = Database.newId();
        // The master id is set equal to the primary key because holder() looks the lock up by
        // master id using getPkValue().
        Database.update("insert into t_fa_assetbook (fid, fnumber, fmasterid, forgid) values (?, ?, ?, ?)", id, "B" + id, id, org);
        return BusinessDataServiceHelper.loadSingle(id, "fa_assetbook");
    }

    /**
     * Returns the bill type holding the book's default-purpose lock, and fails the test unless
     * exactly one lock row exists.
     */
    private static String holder(DynamicObject book) {
        List<Map<String, Object>> rows = Database.query("select fholdlockentityname from t_fa_pc_lock_n where flockeddatamasterid = ?"
                + " and flockedentityname = 'fa_assetbook' and fusepurpose = 'default'", book.getPkValue());
        assertEquals(1, rows.size());
        return (String) rows.get(0).get("fholdlockentityname");
    }

    @Test
    void lockWithBookRunsTheTaskUnderTheLockAndReleasesIt() {
        DynamicObject book = book();
        AtomicBoolean ran = new AtomicBoolean();

        FunctionMutexHelper.lockWithBook("fa_clearbill", book, () -> {
            // Inside the task, the lock is already held by the calling bill type.
            assertEquals("fa_clearbill", holder(book));
            ran.set(true);
        });

        assertTrue(ran.get());
        // After the task, the row remains but no longer names a holding bill.
        assertEquals("fa_noentityname", holder(book));
    }

    @Test
    void secondHolderIsRefusedWithTheHolderNamedUntilReleased() {
        DynamicObject book = book();
        // Passing false keeps the lock after the empty task, so fa_clearbill holds the book from
        // here on.
        FunctionMutexHelper.lockWithBook("fa_clearbill", book, false, () -> { });
        AtomicBoolean ran = new AtomicBoolean();

        KDBizException e = assertThrows(KDBizException.class,
                () -> FunctionMutexHelper.lockWithBook("fa_change_dept", book, () -> ran.set(true)));
        // The refusal message names the book by its id and the holding bill by its display name.
        assertTrue(e.getMessage().contains("[资产账簿:" + book.getPkValue() + "]清理单"), e.getMessage());
        assertFalse(ran.get());
        // The refused attempt leaves the original holder in place.
        assertEquals("fa_clearbill", holder(book));

        // Only after the holder releases the book can another bill type run under the lock.
        FunctionMutexHelper.releaseLockWithBook("fa_clearbill", book);
        FunctionMutexHelper.lockWithBook("fa_change_dept", book, () -> ran.set(true));
        assertTrue(ran.get());
    }

    @Test
    void aRefusedCallerOfTheSameBillTypeLeavesTheHoldersLock() {
        DynamicObject book = book();
        FunctionMutexHelper.lockWithBook("fa_clearbill", book, false, () -> { });

        // A second call with the same bill type as the holder is refused too.
        assertThrows(KDBizException.class, () -> FunctionMutexHelper.lockWithBook("fa_clearbill", book, () -> { }));

        // The refused call does not release the lock it failed to get, even though its bill type
        // matches the holder's.
        assertEquals("fa_clearbill", holder(book));
    }

    @Test
    void failedTaskReleasesTheLockEvenWhenAskedToKeepIt() {
        DynamicObject book = book();

        // The task's own exception comes back unchanged rather than wrapped in KDBizException.
        assertThrows(IllegalStateException.class, () -> FunctionMutexHelper.lockWithBook("fa_clearbill", book, false, () -> {
            throw new IllegalStateException("task failed");
        }));

        // The failure freed the lock even though false asked for it to be kept.
        assertEquals("fa_noentityname", holder(book));
    }

    @Test
    void childLockAndParentLockExcludeEachOther() {
        DynamicObject book = book();
        long cardId = Database.newId();
        Database.update("insert into t_fa_card_fin (fid, fnumber) values (?, ?)", cardId, "FC" + cardId);
        DynamicObject card = BusinessDataServiceHelper.loadSingle(cardId, "fa_card_fin");

        // A child lock on a fin card under the book blocks a parent lock on the book, and the
        // refusal names the card entity.
        PcChildLock childLock = FunctionMutexHelper.childLockWithBook(book, "fa_card_fin", card);
        KDBizException e = assertThrows(KDBizException.class, () -> FunctionMutexHelper.lockWithBook("fa_clearbill", book, () -> { }));
        assertTrue(e.getMessage().contains("财务卡片"), e.getMessage());

        childLock.unlock();
        // Once the child lock is unlocked the book can be locked, and while that parent lock is
        // held a new child lock is refused.
        FunctionMutexHelper.lockWithBook("fa_clearbill", book, false, () -> { });
        assertThrows(KDBizException.class, () -> FunctionMutexHelper.childLockWithBook(book, "fa_card_fin", card));
    }

    @Test
    void aBookRefusingTheOrgChildLockReleasesTheEarlierBooks() {
        // Two books are made in a fresh org, and only the second is held by fa_clearbill before
        // the org-wide child lock is tried.
        long org = Database.newId();
        DynamicObject first = book(org);
        DynamicObject second = book(org);
        long cardId = Database.newId();
        Database.update("insert into t_fa_card_fin (fid, fnumber) values (?, ?)", cardId, "FC" + cardId);
        DynamicObject card = BusinessDataServiceHelper.loadSingle(cardId, "fa_card_fin");
        FunctionMutexHelper.lockWithBook("fa_clearbill", second, false, () -> { });

        // The org-wide child lock fails because the second book is held.
        assertThrows(KDBizException.class, () -> FunctionMutexHelper.childLockWithOrg(org, "fa_card_fin", card));

        AtomicBoolean ran = new AtomicBoolean();
        // The first book can still be locked, so the failed call leaves no child lock behind on
        // it.
        FunctionMutexHelper.lockWithBook("fa_change_dept", first, () -> ran.set(true));
        assertTrue(ran.get());
    }

    @Test
    void readLockRefusesWhileTheOrgIsLocked() {
        DynamicObject book = book();

        // While the org lock's task runs, a read lock on a book of that org is refused.
        FunctionMutexHelper.lockWithOrg(ORG, () -> assertThrows(KDBizException.class, () -> FunctionMutexHelper.readLock(book.getPkValue())));

        // After lockWithOrg returns, the org read lock must go through without throwing.
        FunctionMutexHelper.readlockWithOrg(ORG);
    }
}
