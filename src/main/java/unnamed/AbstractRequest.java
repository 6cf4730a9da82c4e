package unnamed;

import java.io.IOException;

/**
 * One exchange with the sync server over the phone's contact lists. The lists are open while it
 * runs; a parent request left attached runs after it. Progress shows on a text screen.
 */
public abstract class AbstractRequest {
    private Session session;
    private AbstractRequest parent;
    private TextScreen progress;

    protected AbstractRequest(Session session, AbstractRequest parent) {
        this.session = session;
        this.parent = parent;
    }

    public final Session getSession() {
        return session;
    }

    /**
     * A category name as both sides use it: trimmed, with no control characters.
     */
    public final String sanitize(String name) {
        StringBuffer clean = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) >= ' ') {
                clean.append(name.charAt(i));
            }
        }
        return clean.toString().trim();
    }

    public final void setParent(AbstractRequest parent) {
        this.parent = parent;
    }

    public abstract void openLists() throws IOException;

    public abstract void closeLists() throws IOException;

    public final void run(StateTracker connection) throws Exception {
        exchange(connection);
        if (parent != null) {
            parent.run(connection);
        }
    }

    protected abstract void exchange(StateTracker connection) throws Exception;

    protected final void showProgress(String text) {
        if (progress == null) {
            progress = new TextScreen(null, text, null, null);
            ((MessageCatalog) session).getDisplay().setCurrent(progress.getDisplayable());
        } else {
            progress.setText(text);
        }
    }
}
