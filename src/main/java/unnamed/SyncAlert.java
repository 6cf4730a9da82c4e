package unnamed;

/**
 * Message type 100: a command that is accepted and ignored.
 */
public class SyncAlert extends SyncCommand {
    public SyncAlert() {
        super((byte) 100);
    }
}
