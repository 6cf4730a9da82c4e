package unnamed;

import java.io.IOException;

/**
 * An error with a code and arguments; the catalog turns them into the text of the error bundle.
 */
public class AppException extends IOException {
    private int code;
    private Throwable cause;
    private Object[] args;

    public AppException(int code, Throwable cause, Object[] args) {
        super("Error " + code + (cause == null ? "" : ": " + cause));
        this.code = code;
        this.cause = cause;
        this.args = args;
    }

    public final int getCode() {
        return code;
    }

    public final Throwable getCause() {
        return cause;
    }

    public final Object[] getArgs() {
        return args;
    }
}
