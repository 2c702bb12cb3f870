// Stand-in for the host platform type kd.bos.exception.KDBizException (the host cannot be had here).
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String msg) {
        super(msg);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
