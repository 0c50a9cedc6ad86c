/*
 * Shared empty arrays plus two static helpers: a binary search over the first size entries of a
 * sorted int array, and an equality test that accepts nulls.
 */
package app.ui;

public class ArrayUtils {
    public final static int[] EMPTY_INTS = new int[0];
    public final static long[] EMPTY_LONGS = new long[0];
    public final static Object[] EMPTY_OBJECTS = new Object[0];

    public static int binarySearchInt(int[] array, int size, int key) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midVal = array[mid];
            if (midVal < key) {
                low = mid + 1;
            } else if (midVal > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // A miss returns ~insertionPoint, which is always negative: searching 5 in {1,3,7} ends
        // with low=2 and returns -3.
        return ~low;
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }
}
