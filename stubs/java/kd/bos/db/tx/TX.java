// Stand-in for the host platform type kd.bos.db.tx.TX (the host cannot be had here).
package kd.bos.db.tx;

/** The stand-in runs in auto-commit, so transactions are handles that do nothing. */
public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String key) {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String key) {
        return new TXHandle();
    }
}
