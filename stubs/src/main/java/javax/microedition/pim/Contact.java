package javax.microedition.pim;

/**
 * Stand-in for JSR-75's Contact.
 */
public interface Contact extends PIMItem {
}
