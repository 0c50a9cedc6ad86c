// Stand-in for j$.util.e, the desugar runtime's companion that holds java.util.Spliterator's default methods, which no
// registry serves. Only the members that j$.util.stream.z3 calls; trivial bodies, as no job reaches them.
package j$.util;

public final class e {
    public static long d(T spliterator) {
        return -1L;
    }

    public static boolean e(T spliterator, int characteristics) {
        return false;
    }
}
