// Stand-in for the host platform type kd.bos.schedule.executor.AbstractTask (the host cannot be had here).
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A scheduled task: keeps the last progress reported, the custom data fed back and the stop flag. */
public abstract class AbstractTask {
    private int progress;
    private final Map<String, Object> customData = new HashMap<>();
    private volatile boolean stopped;

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        this.progress = progress;
        if (customData != null) {
            this.customData.putAll(customData);
        }
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStop() {
        return stopped;
    }

    public int getProgress() {
        return progress;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;
}
