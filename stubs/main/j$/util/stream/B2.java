// Stand-in for j$.util.stream.B2, the desugar runtime's renamed SliceTask, which no registry serves.
// Only the constructor and the member (invoke) that z2 calls; trivial body, as no job reaches it.
package j$.util.stream;

import java.util.function.IntFunction;

/**
 * invoke runs nothing and gives null.
 */
final class B2 {
    B2(A op, b helper, j$.util.T spliterator, IntFunction generator, long offset, long size) {
    }

    Object invoke() {
        return null;
    }
}
