/*
 * Holds a fixed-size int array and Object array, each created only for a positive count and
 * otherwise left null. Accessors index straight into them, so an out-of-range index or an array
 * never created throws.
 */
package unnamed;

public class DataTable {
    private int[] ints;
    private Object[] objects;

    public DataTable(int intCount, int objectCount) {
        if (intCount > 0) {
            this.ints = new int[intCount];
        }

        if (objectCount > 0) {
            this.objects = new Object[objectCount];
        }

    }

    /**
     * Reports the int array's size only, and 0 when it was never created, whatever the object
     * count.
     */
    public final int length() {
        if (this.ints != null) {
            return this.ints.length;
        }
        return 0;
    }

    public final int getInt(int index) {
        return ints[index];
    }

    public final void setInt(int index, int value) {
        ints[index] = value;
    }

    public final void addInt(int index, int amount) {
        ints[index] += amount;
    }

    public final Object getObject(int index) {
        return objects[index];
    }

    public final void setObject(int index, Object value) {
        objects[index] = value;
    }
}
