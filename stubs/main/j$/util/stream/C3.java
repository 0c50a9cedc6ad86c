// Stand-in for j$.util.stream.C3, the desugar runtime's renamed UnorderedSliceSpliterator for a primitive source,
// which no registry serves. Only what z2 uses: its constructor; trivial bodies, as no job reaches them.
package j$.util.stream;

import java.util.Comparator;

/**
 * Ignores its arguments and reports size 0, unknown exact size and no characteristics.
 */
final class C3 implements j$.util.T {
    C3(j$.util.G spliterator, long skip, long limit) {
    }

    @Override
    public long estimateSize() {
        return 0L;
    }

    @Override
    public long getExactSizeIfKnown() {
        return -1L;
    }

    @Override
    public boolean hasCharacteristics(int characteristics) {
        return false;
    }

    @Override
    public Comparator getComparator() {
        return null;
    }
}
