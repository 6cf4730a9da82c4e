package unnamed;

/**
 * Message type 30: the header of every request and reply, also found inside a reply's body.
 * Code 7 starts over, 14 carries an error text, 20 asks to record the application version.
 * Status 0 marks the final reply.
 */
public class Message extends TypedMessage {
    public int code;
    public int status;
    public String sessionId;
    public String payload;
    public String errorText;

    public Message() {
        super((byte) 30);
    }

    public Message(int code, int status, String sessionId, String payload, String errorText) {
        this();
        this.code = code;
        this.status = status;
        this.sessionId = sessionId;
        this.payload = payload;
        this.errorText = errorText;
    }

    public final int getCode() {
        return code;
    }

    public final int getStatus() {
        return status;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final String getPayload() {
        return payload;
    }

    public final String getErrorText() {
        return errorText;
    }
}
