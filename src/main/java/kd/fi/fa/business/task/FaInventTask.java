/*
 * Polls the message failure records for each given message id until every channel row for that
 * message has a final state, then hands the per-channel send results to the scheduler as custom
 * data. execute walks the ids in order and calls getMsgResult every 500 ms until it returns a
 * list, reporting progress after each id. One 300000 ms budget for the whole batch, together with
 * the task's stop flag, can end the run early with success false; otherwise the result holds
 * success true and a map from message id to its row list.
 */
package kd.fi.fa.business.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.sample.MyTask;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaInventTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(MyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 任务执行

        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "FaInventTask_1", "fi-fa-business", new Object[0]), null);
        List<Long> messageIds = (List<Long>)params.get("messageIds");
        Map<Long, Object> resultMap = new HashMap<>(messageIds.size());
        try {
            int progress = 0;
            long start = System.currentTimeMillis();
            int size = messageIds.size();
            for (int i = 0; i < size; i++) {
                // The time limit is measured from a single start for the whole batch, not per
                // message. When it is spent between ids, the task ends with success false, as it
                // does when time runs out during polling.
                if (System.currentTimeMillis() - start >= 300000) {
                    this.stop();
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("success", "false");
                    this.feedbackCustomdata(result);
                    return;
                }
                List<Map<String, Object>> resultList = null;
                // A null from getMsgResult means there are no rows yet or some row is still
                // pending, so the same id is queried again after a 500 ms pause. The else branch
                // ends the whole task with success false if time runs out or a stop is requested
                // during polling.
                while (resultList == null) {
                    if ((System.currentTimeMillis() - start < 300000) && !this.isStop()) {
                        resultList = getMsgResult(messageIds.get(i));
                        Thread.sleep(500);
                    } else {
                        this.stop();
                        HashMap<String, Object> result = new HashMap<>();
                        result.put("success", "false");
                        this.feedbackCustomdata(result);
                        return;
                    }
                }
                // Results are keyed by message id, so a duplicate id keeps only the list from its
                // last poll.
                resultMap.put(messageIds.get(i), resultList);
                String desc = String.format(ResManager.loadKDString("渠道消息发送中  %1$s / %2$s", "FaInventTask_0", "fi-fa-business", new Object[0]), i + 1, size);
                // Integer percentage of ids done: the third of four ids gives 100*3/4 = 75, and
                // the first of three gives 33.
                progress = (100 * (i + 1) / size);
                this.feedbackProgress(progress, desc, null);
                if (this.isStop()) {
                    this.stop();
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("success", "false");
                    this.feedbackCustomdata(result);
                    return;
                }
            }
        } catch (InterruptedException e) {
            log.error(e);
            Thread.currentThread().interrupt();
            HashMap<String, Object> result = new HashMap<>();
            result.put("success", "false");
            this.feedbackCustomdata(result);
            return;
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", "true");
        result.put("resultMap", resultMap);
        this.feedbackCustomdata(result);
    }

    /**
     * Returns one map per failure-record row for the message. It returns null unless rows exist
     * and every row's state is success or fail, ignoring case, and that null is what keeps execute
     * polling.
     */
    private List<Map<String, Object>> getMsgResult(Long msgId) {
        QFilter qFilter = new QFilter("messageid", "=", msgId);
        DynamicObjectCollection logs = QueryServiceHelper.query("wf_msg_failmessage", "messageid,state,reason,runtimeconfig,userids,channel", qFilter.toArray());

        if (!logs.isEmpty()) {
            List<Map<String, Object>> resultList = new ArrayList<>(logs.size());
            for (DynamicObject log : logs) {
                if (!"success".equalsIgnoreCase(log.getString("state")) && !"fail".equalsIgnoreCase(log.getString("state"))) {
                    // 存在未发送的情况
                    return null;
                }
                Map<String, Object> result = new HashMap<>(7);
                result.put("channel", log.getString("channel"));
                // The recipient count is the number of comma-separated ids, so 1,2,3 gives 3; a
                // null or empty userids gives 0.
                int users = log.getString("userids") == null || log.getString("userids").isEmpty() ? 0 : log.getString("userids").split(",").length;
                result.put("users", users);
                result.put("status", log.getString("state"));
                result.put("messageId", log.getLong("messageid"));
                // success and fail are set only when runtimeconfig is present. For example, 3
                // users with a successSendUser array of 2 gives success 2 and fail 1; without the
                // array, every user counts as a success.
                if (log.get("runtimeconfig") != null) {
                    JSONObject jsonObject = JSON.parseObject(log.getString("runtimeconfig"));
                    JSONArray successSendUsers = jsonObject.getJSONArray("successSendUser");
                    if (successSendUsers == null) {//没有成功用户记录时，赋默认值发送成功
                        result.put("success", users);
                        result.put("fail", 0);
                    } else {
                        int success = successSendUsers.size();
                        result.put("success", success);
                        result.put("fail", users - success);
                    }
                }
                if (log.get("reason") != null) {
                    result.put("errorMsg", log.getString("reason"));
                }
                resultList.add(result);
            }
            return resultList;
        }
        return null;

    }


}
