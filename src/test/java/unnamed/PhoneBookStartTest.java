/*
 * Checks that a MIDlet whose initialize throws stays on a Form whose command listener is the
 * MIDlet itself, and that sending it an EXIT command destroys the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import harness.Phone;

/** A start that fails leaves the splash with an Exit command, which ends the MIDlet. */
public class PhoneBookStartTest {
    public static class FailingStart extends com.tarsin.tarchive.phonebook.MIDlet {
        protected void initialize() throws Exception {
            throw new Exception("no start");
        }
    }

    @Test
    public void aFailedStartOffersExit() throws Exception {
        Phone phone = Phone.start("unnamed.PhoneBookStartTest$FailingStart");
        // Displayable's getCommandListener is not public, so reflection reads it to confirm that
        // the MIDlet handles the Form's commands.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        assertTrue(phone.waitFor(() -> {
            try {
                return phone.current() instanceof Form && listener.invoke(phone.current()) == phone.midlet();
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }, 10000));
        // The empty label is enough here: the MIDlet ends on a command of type EXIT.
        phone.command(new Command("", Command.EXIT, 1));
        assertTrue(phone.waitFor(phone::destroyed, 5000));
    }
}
