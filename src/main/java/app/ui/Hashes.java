package app.ui;

import java.util.Objects;

public class Hashes {
    /**
     * Returns true if a and b are equal, handling possible nulls.
     */
    static public boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Equal arguments in the same order give the same hash.
     */
    static public int hashOf(Object... a) {
        return Objects.hash(a);
    }
}
