// Stand-in for the host platform type kd.bos.exception.KDException (the host cannot be had here).
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String msg) {
        super(msg);
    }

    /** The message is the code's message, formatted with the arguments when there are any. */
    public KDException(ErrorCode code, Object... args) {
        super(args == null || args.length == 0 || code.getMessage() == null
                ? code.getMessage() : String.format(code.getMessage(), args));
    }
}
