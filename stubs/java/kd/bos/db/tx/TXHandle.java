// Stand-in for the host platform type kd.bos.db.tx.TXHandle (the host cannot be had here).
package kd.bos.db.tx;

/** A no-op transaction handle (the stand-in commits every statement at once). */
public class TXHandle implements AutoCloseable {
    public void close() {
    }

    public void commit() {
    }

    public void markRollback() {
    }
}
