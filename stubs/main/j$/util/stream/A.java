// Stand-in for j$.util.stream.A, the desugar runtime's renamed primitive-stream StatefulOp, which no registry serves.
// Only the members that z2 calls or overrides; no job reaches them.
package j$.util.stream;

import java.util.function.IntFunction;

/**
 * The constructor keeps none of its arguments.
 */
abstract class A extends b {
    A(B upstream, int opFlags, int shape) {
    }

    abstract M0 O(b helper, j$.util.T spliterator, IntFunction generator);

    abstract j$.util.T P(b helper, j$.util.T spliterator);

    abstract r2 R(int flags, r2 sink);
}
