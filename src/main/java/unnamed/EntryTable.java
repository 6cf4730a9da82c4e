package unnamed;

import java.util.Hashtable;

/**
 * The categories of one contact: ItemMappings keyed by their category id.
 */
public class EntryTable extends Hashtable {
}
