/*
 * Streams the data for one city. readFrom reads the city id, then each Category in turn, and tags
 * each one with the city through assignCity. Because of that tag, findCategory and create match
 * against the combined city-and-category id, not the bare category id.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class CityData implements StreamLoader
{
    private int cityId;
    private Category[] categories;

    public final synchronized Category[] getCategories()
    {
        return categories;
    }

    public final synchronized void readFrom(DataInputStream in) throws IOException
    {
        cityId = in.readInt();
        ResourceManager.logMemory(new StringBuffer().append(" streaming city ").append(cityId).append(" ").toString());

        // Namespacing categories by city
        Category[] cats = new Category[in.readInt()];
        for (int i = 0; i < cats.length; i++)
        {
            cats[i] = ((Category) ObjectLoader.loadFromStream(Category.class, in));
            // After this call the category id carries the city in its upper bits. For example,
            // category 5 in city 3 becomes 773, and that is the id findCategory must be given.
            cats[i].assignCity(cityId);
            ResourceManager.logMemory(new StringBuffer().append(" streaming city").append(cityId).append(" cat index").append(i).append(" ").toString());
        }
        // The categories field is replaced only once every category has been read.
        categories = cats;
    }

    public final synchronized Category findCategory(int id)
    {
        Category cat;
        for (int i = 0; i < categories.length; i++)
        {
            if ((cat = categories[i]).getId() == id)
            {
                return cat;
            }
        }
        return null;
    }

    public final StreamLoader create(int objectType, int objectId)
    {
        Category cat;
        // Returns null for any other object type, for an unknown combined id, and for a category
        // that has no places.
        if (objectType != ResourceManager.DOC || (cat = findCategory(objectId)) == null || cat.getItems().length == 0)
        {
            return null;
        }
        return cat;
    }
}
