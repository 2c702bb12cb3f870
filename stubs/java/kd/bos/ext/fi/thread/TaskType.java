// Stand-in for the host platform type kd.bos.ext.fi.thread.TaskType (the host cannot be had here).
package kd.bos.ext.fi.thread;

public enum TaskType {
    FA_QUERY_UPGRADE
}
