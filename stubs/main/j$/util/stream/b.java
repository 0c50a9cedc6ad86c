// Stand-in for j$.util.stream.b, the desugar runtime's renamed PipelineHelper, which no registry serves.
// Only the members that z2 calls (exactOutputSizeIfKnown, getSourceShape, getStreamAndOpFlags, wrapSpliterator);
// trivial bodies, as no job reaches them.
package j$.util.stream;

/**
 * Fixed answers: size -1, flags 0, and the spliterator unwrapped.
 */
abstract class b {
    long G(j$.util.T spliterator) {
        return -1L;
    }

    int J() {
        return 0;
    }

    int K() {
        return 0;
    }

    j$.util.T X(j$.util.T spliterator) {
        return spliterator;
    }
}
