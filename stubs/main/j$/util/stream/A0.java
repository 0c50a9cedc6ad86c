// Stand-in for j$.util.stream.A0, the desugar runtime's renamed holder of the static helpers collect, sliceSpliterator
// and calcSliceFence, which no registry serves. Only the members that z2 calls; trivial bodies, as no job reaches them.
package j$.util.stream;

/**
 * F gives null, C leaves the spliterator unsliced, and B returns limit as it is.
 */
final class A0 {
    static M0 F(b helper, j$.util.T spliterator, boolean flattenTree) {
        return null;
    }

    static j$.util.T C(int shape, j$.util.T spliterator, long skip, long limit) {
        return spliterator;
    }

    static long B(long skip, long limit) {
        return limit;
    }
}
