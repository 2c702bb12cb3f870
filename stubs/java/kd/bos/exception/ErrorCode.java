// Stand-in for the host platform type kd.bos.exception.ErrorCode (the host cannot be had here).
package kd.bos.exception;

/** An error code and its message text (a format with %s placeholders for the exception's arguments). */
public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
