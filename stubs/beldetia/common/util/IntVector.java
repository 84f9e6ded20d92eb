// Stand-in for the chemistry toolkit's beldetia.common.util.IntVector: a growable list of ints.
package beldetia.common.util;

import java.util.Arrays;

public class IntVector {
    private int[] data = new int[8];
    private int size;

    public IntVector() {}

    public void add(int v) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = v;
    }

    /** A copy of the elements. */
    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    /** E.g. "[1, 2]"; shown to users as the hit positions. */
    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
