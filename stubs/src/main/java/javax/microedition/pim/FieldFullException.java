package javax.microedition.pim;

/**
 * Stand-in for JSR-75's FieldFullException: a field holds no more values.
 */
public class FieldFullException extends RuntimeException {
    public FieldFullException(String message) {
        super(message);
    }
}
