package javax.microedition.pim;

/**
 * Stand-in for JSR-75's PIMException, with the reasons the stand-in store raises.
 */
public class PIMException extends Exception {
    public static final int GENERAL_ERROR = 1;
    public static final int MAX_CATEGORIES_EXCEEDED = 4;

    private int reason;

    public PIMException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
