// Stand-in for the host platform type kd.bos.schedule.form.sample.MyTask (the host cannot be had here).
package kd.bos.schedule.form.sample;

/** A sample task type; the code only names its class for a logger. */
public class MyTask {
}
