/*
 * Exercises FaInventTask against rows seeded in the sys route's fail-message table. Each test
 * seeds rows, runs the task with a list of message ids and reads the task's custom data. The first
 * test checks the per-channel result maps built for rows that are no longer sending. The second
 * test checks that a row still in the sending state makes the task report failure once another
 * thread calls stop.
 */
package kd.fi.fa.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FaInventTaskTest {

    private static final DBRoute SYS = DBRoute.of("sys");

    /**
     * Every seeded row gets a freshly generated id and the fixed reason "timeout", which the third
     * row of the first test expects back as errorMsg.
     */
    private static void seedMessage(long messageId, String state, String userIds, String runtimeConfig, String channel) {
        DB.execute(SYS, "insert into t_wf_msg_failmessage (fid,fmessageid,fstate,freason,fruntimeconfig,fuserids,fchannel) values (?,?,?,?,?,?,?)",
                new Object[]{DB.genLongId("t_wf_msg_failmessage"), messageId, state, "timeout", runtimeConfig, userIds, channel});
    }

    /**
     * Passes the ids under the messageIds key with a null first argument, and reads getCustomData
     * only after execute has returned.
     */
    private static Map<String, Object> run(FaInventTask task, List<Long> messageIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("messageIds", messageIds);
        task.execute(null, params);
        return task.getCustomData();
    }

    @Test
    void finalRowsGiveTheChannelResultsPerMessage() {
        seedMessage(9001L, "success", "1,2,3", "{\"successSendUser\":[1,2]}", "email");
        seedMessage(9002L, "fail", "4", "{}", "sms");
        seedMessage(9004L, "fail", "", null, "sms");

        FaInventTask task = new FaInventTask();
        Map<String, Object> data = run(task, List.of(9001L, 9002L, 9004L));

        assertEquals("true", data.get("success"));
        assertEquals(100, task.getProgress());
        Map<Long, Object> resultMap = (Map<Long, Object>) data.get("resultMap");
        Map<String, Object> email = ((List<Map<String, Object>>) resultMap.get(9001L)).get(0);
        assertEquals("email", email.get("channel"));
        // Worked example: userIds "1,2,3" gives 3 users, the successSendUser list [1,2] gives 2
        // successes, and that leaves 3 - 2 = 1 failure.
        assertEquals(3, email.get("users"));
        assertEquals(2, email.get("success"));
        assertEquals(1, email.get("fail"));
        // no successSendUser list: every user counts as sent
        Map<String, Object> sms = ((List<Map<String, Object>>) resultMap.get(9002L)).get(0);
        assertEquals("fail", sms.get("status"));
        assertEquals(1, sms.get("success"));
        assertEquals(0, sms.get("fail"));
        // no recipients and no runtime config: the reason is still given
        Map<String, Object> unsent = ((List<Map<String, Object>>) resultMap.get(9004L)).get(0);
        assertEquals(0, unsent.get("users"));
        assertEquals("timeout", unsent.get("errorMsg"));
    }

    @Test
    void aPendingRowFailsOnceTheTaskIsStopped() throws Exception {
        seedMessage(9003L, "sending", "1", null, "email");
        FaInventTask task = new FaInventTask();
        // The stopper sleeps 700 ms so that stop arrives while execute is still running on the
        // test thread with the sending row. join ensures stop has been called before the assertion
        // runs.
        Thread stopper = new Thread(() -> {
            try {
                Thread.sleep(700);
            } catch (InterruptedException ignored) {
            }
            task.stop();
        });
        stopper.start();
        Map<String, Object> data = run(task, List.of(9003L));
        stopper.join();
        assertEquals("false", data.get("success"));
    }
}
