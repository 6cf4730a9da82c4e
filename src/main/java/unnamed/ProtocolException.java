package unnamed;

/**
 * An error while reading, sending or applying contacts.
 */
public class ProtocolException extends AppException {
    public ProtocolException(int code, Throwable cause, Object[] args) {
        super(code, cause, args);
    }
}
