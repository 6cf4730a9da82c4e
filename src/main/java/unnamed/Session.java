package unnamed;

import java.io.IOException;

/**
 * What a request keeps between runs: the sync table and the server's version and payload.
 */
public interface Session {
    public abstract void setTable(DualEntryTable table) throws IOException;

    /** Never null. */
    public abstract DualEntryTable getTable() throws IOException;

    public abstract void setVersion(String version);

    public abstract void setPayload(String payload);
}
