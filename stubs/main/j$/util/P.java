// Stand-in for j$.util.P, the desugar runtime's renamed java.util.Spliterator.OfPrimitive, which no registry serves.
// Only the members that j$.util.stream.z3 calls or overrides.
package j$.util;

public interface P extends T {
    boolean tryAdvance(Object consumer);

    void forEachRemaining(Object consumer);
}
