/*
 * Holds one category's id and the places streamed in for it, and hands back one of those places on
 * request. readFrom fills both fields from a stream, assignCity folds a city id into the category
 * id, and getCategoryId strips the city bits off again. findItem and create look places up by id.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Category implements StreamLoader
{
    private int id;
    private Place[] items;

    public final int getId()
    {
        return id;
    }

    public final Place[] getItems()
    {
        return items;
    }

    public final synchronized Place findItem(int itemId)
    {
        for (int i = 0; i < items.length; i++)
        {
            if (items[i].getId() == itemId)
            {
                return items[i];
            }
        }
        return null;
    }

    public final synchronized void readFrom(DataInputStream in) throws IOException
    {
        // The whole place array is built before it is assigned, so a read that fails partway
        // leaves the earlier items in place.
        id = in.readInt();
        Place[] locs = new Place[in.readInt()];
        for (int i = 0; i < locs.length; i++)
        {
            locs[i] = (Place) ObjectLoader.loadFromStream(Place.class, in);
        }
        items = locs;
    }

    public final void assignCity(int cityId)
    {
        // city id goes above the low 8 bits that hold the category id
        id |= cityId << 8;
    }

    public static int getCategoryId(int globalId)
    {
        // Keeps only the low 8 bits. For example, assignCity(3) on id 5 gives 5 | 768 = 773, and
        // getCategoryId(773) returns 5.
        return globalId & 255;
    }


    public final StreamLoader create(int objectType, int objectId)
    {
        Place loc;
        // Returns null for any other object type, for an unknown id and for a place without
        // details.
        if (objectType != ResourceManager.PLACE || (loc = findItem(objectId)) == null || !loc.hasDetails())
        {
            return null;
        }
        return loc;
    }

}
