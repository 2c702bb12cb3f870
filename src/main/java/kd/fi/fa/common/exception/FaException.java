/*
 * Unchecked exception of the module, wrapping a checked cause.
 */
package kd.fi.fa.common.exception;

public class FaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FaException(Throwable cause) {
        super(cause);
    }
}
