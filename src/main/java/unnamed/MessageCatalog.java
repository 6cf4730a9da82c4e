package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The application's texts and actions, as the screens and requests see them.
 */
public interface MessageCatalog extends CommandListener {
    public abstract Display getDisplay();

    /** args[0] is the screen that asked; it is set not busy when the action ends. */
    public abstract void executeAction(int actionId, Object[] args) throws Exception;

    public abstract void handleError(Throwable error, Displayable next);

    public abstract String getErrorMessage(AppException error);

    public abstract String getString(int id);

    public abstract String getMessage(int id);

    public abstract String getMessage(int id, Object[] args);

    /** An application property. */
    public abstract String getMessage(String key) throws IOException;
}
