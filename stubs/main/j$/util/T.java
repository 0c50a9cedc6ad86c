// Stand-in for j$.util.T, the desugar runtime's renamed java.util.Spliterator, which no registry serves.
// Only the members that j$.util.stream.z2 and z3 call or override.
package j$.util;

import java.util.Comparator;

public interface T {
    long estimateSize();

    long getExactSizeIfKnown();

    boolean hasCharacteristics(int characteristics);

    Comparator getComparator();
}
