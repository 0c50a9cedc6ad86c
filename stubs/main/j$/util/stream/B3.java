// Stand-in for j$.util.stream.B3, the desugar runtime's renamed SliceSpliterator, which no registry serves.
// Only the fields and constructor that z3 uses (a, b, c, d, e_2 = sliceOrigin, sliceFence, s, index, fence), and the
// slice's estimateSize.
package j$.util.stream;

abstract class B3 {
    final long a;
    final long b;
    j$.util.T c;
    long d;
    long e_2;

    B3(j$.util.T spliterator, long sliceOrigin, long sliceFence, long origin, long fence) {
        this.c = spliterator;
        this.a = sliceOrigin;
        this.b = sliceFence;
        this.d = origin;
        this.e_2 = fence;
    }

    public long estimateSize() {
        return a < e_2 ? e_2 - Math.max(a, d) : 0L;
    }
}
