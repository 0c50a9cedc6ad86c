// Stand-in for j$.util.stream.w3, the desugar runtime's renamed SliceSpliterator for a primitive source (OfInt and
// the like, built on z3), which no registry serves. Only what z2 uses: its constructor.
package j$.util.stream;

final class w3 extends z3 {
    w3(j$.util.G spliterator, long sliceOrigin, long sliceFence) {
        super(spliterator, sliceOrigin, sliceFence);
    }

    @Override
    protected Object b() {
        return null;
    }
}
