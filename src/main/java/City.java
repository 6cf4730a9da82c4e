/**
 * Holds a city's id, name and map coordinates, each set once in the constructor and read back
 * through its getters.
 */
public final class City
{
    private int id;
    private double mapX, mapY;
    private String name;

    public City(int idVal, int lvlVal, double mapXVal, double mapYVal, String nameVal)
    {
        id = idVal;
        name = nameVal;
        mapX = mapXVal;
        mapY = mapYVal;
    }

    public final int getId()
    {
        return id;
    }

    public final double getMapX()
    {
        return mapX;
    }

    public final double getMapY()
    {
        return mapY;
    }

    public final String getName()
    {
        return name;
    }
}
