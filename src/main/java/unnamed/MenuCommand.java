/*
 * Builds lcdui commands from numeric menu ids. The short label is the controller string at 100
 * plus the id, and the long label the one at 150 plus the id. Commands without a custom label are
 * kept in a static table per id and shared between callers, while custom-labelled ones are new
 * each time. The id also picks the command type and is kept for dispatch.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

public final class MenuCommand extends Command {

    private static Hashtable cache = new Hashtable();

    private int id;

    private MenuCommand(String shortLabel, String longLabel, int menuCommandId) {
        // A null short label becomes an empty string, and the priority is always 5.
        super(shortLabel == null ? "" : shortLabel, longLabel, toCommandType(menuCommandId), 5);
        this.id = menuCommandId;
    }

    public static MenuCommand create(MessageCatalog controller, int menuCommandId, String customLabel) {
        MenuCommand command = null;
        // Id -1 yields null, and that keeps an item out of a canvas focus list.
        if (menuCommandId != -1) {
            if (customLabel == null) {
                Integer id = new Integer(menuCommandId);
                // The cache key is the id alone, so the labels from the first controller to ask
                // stay in use for that id.
                command = (MenuCommand) cache.get(id);
                if (command == null) {
                    command = new MenuCommand(
                            controller.getString(100 + menuCommandId),
                            controller.getString(150 + menuCommandId),
                            menuCommandId);
                    cache.put(id, command);
                }
            }
            else {
                command = new MenuCommand(customLabel, customLabel, menuCommandId);
            }
        }
        return command;
    }

    /**
     * Any id not listed below becomes a SCREEN command.
     */
    private static int toCommandType(int menuCommandId) {
        int commandType;
        switch (menuCommandId) {
            case 0:
                commandType = Command.BACK;
                break;
            case 1:
            case 2:
            case 5:
                commandType = Command.OK;
                break;
            case 3:
            case 4:
            case 0xB:
                commandType = Command.EXIT;
                break;
            case 6:
                commandType = Command.CANCEL;
                break;
            case 44:
                commandType = Command.HELP;
                break;

            default:
                commandType = Command.SCREEN;
        }
        return commandType;
    }

    public final int getId() {
        return this.id;
    }
}
