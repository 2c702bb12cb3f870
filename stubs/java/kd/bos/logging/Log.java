// Stand-in for the host platform type kd.bos.logging.Log (the host cannot be had here).
package kd.bos.logging;

/** A logger; "{}" in a message stands for the next argument. */
public interface Log {
    void info(String s, Object... args);
    void warn(String s, Object... args);
    void error(String s, Object... args);
    void error(Throwable t);
    void error(String s, Throwable t);
}
