/**
 * Growable list of non-null objects backed by an array that starts with 10 slots. When the array
 * is full, grow enlarges it by 75%, adding at least one slot, and copies the first count items
 * across; for example 10 becomes 17, then 29. add rejects null with IllegalArgumentException.
 * toArray copies count items into the caller's array, which must hold at least size() entries.
 */
public final class ObjectList
{
    private Object[] items;
    private int growPercent;
    private int count;


    public ObjectList()
    {
        this(10, 75);
    }

    private ObjectList(int capacity, int pct)
    {
        items = new Object[capacity];
        growPercent = pct;
    }

    public final int size()
    {
        return count;
    }

    public final void add(Object item)
    {
        if (item == null)
        {
            throw new IllegalArgumentException("ArrayList cannot contain null.");
        }
        if (count >= items.length)
        {
            grow();
        }
        items[count] = item;
        count++;
    }

    public final String toString()
    {
        StringBuffer str = new StringBuffer(count * 23);
        str.append(super.toString()).append("{\n");
        for (int i = 0; i < count; i++)
        {
            str.append(items[i]);
            str.append('\n');
        }
        str.append('}');
        return str.toString();
    }

    public final Object[] toArray(Object[] dest)
    {
        System.arraycopy(items, 0, dest, 0, count);
        return dest;
    }

    private void grow()
    {
        int oldLen = items.length;
        int newLen = oldLen + oldLen * growPercent / 100;
        if (newLen == oldLen)
        {
            newLen++;
        }
        Object[] newItems = new Object[newLen];
        System.arraycopy(items, 0, newItems, 0, count);
        items = newItems;
    }
}
