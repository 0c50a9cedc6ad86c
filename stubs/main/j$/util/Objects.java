// Stand-in for j$.util.Objects, the desugar runtime's copy of java.util.Objects, which no registry serves.
// Only the member that j$.util.stream.z3 calls.
package j$.util;

public final class Objects {
    public static <O> O requireNonNull(O obj) {
        return java.util.Objects.requireNonNull(obj);
    }
}
