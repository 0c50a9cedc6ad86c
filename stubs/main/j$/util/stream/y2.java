// Stand-in for j$.util.stream.y2, the desugar runtime's renamed slice Sink, which no registry serves.
// Only what z2 uses: its constructor.
package j$.util.stream;

final class y2 implements r2 {
    y2(A op, r2 downstream) {
    }
}
