package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Database;

/**
 * Inventory tasks are locked one by one; a held task is refused, and releasing by the lock
 * result frees only the tasks that were granted.
 */
class FaInventoryTaskLockUtilTest {

    @Test
    void heldTasksAreRefusedAndOnlyGrantedOnesAreReleased() {
        String t1 = String.valueOf(Database.newId());
        String t2 = String.valueOf(Database.newId());
        String t3 = String.valueOf(Database.newId());

        Map<String, Boolean> first = FaInventoryTaskLockUtil.lock(new HashSet<>(Arrays.asList(t1, t2)));
        assertEquals(Boolean.TRUE, first.get(t1));
        assertEquals(Boolean.TRUE, first.get(t2));

        Map<String, Boolean> second = FaInventoryTaskLockUtil.lock(new HashSet<>(Arrays.asList(t2, t3)));
        assertEquals(Boolean.FALSE, second.get(t2));
        assertEquals(Boolean.TRUE, second.get(t3));

        // t2 was refused in the second call, so releasing by that result leaves it held
        Map<String, Boolean> released = FaInventoryTaskLockUtil.unlock(second);
        assertEquals(new LinkedHashMap<>(Map.of(t3, true)), new LinkedHashMap<>(released));
        assertEquals(Boolean.FALSE, FaInventoryTaskLockUtil.lock(new HashSet<>(Arrays.asList(t2))).get(t2));

        Map<String, Boolean> unlocked = FaInventoryTaskLockUtil.unlock(new HashSet<>(Arrays.asList(t1, t2, t3)));
        assertEquals(Boolean.TRUE, unlocked.get(t1));
        assertEquals(Boolean.TRUE, unlocked.get(t2));
        assertEquals(Boolean.FALSE, unlocked.get(t3));
        assertEquals(0, FaInventoryTaskLockUtil.lock(new HashSet<>()).size());
    }
}
