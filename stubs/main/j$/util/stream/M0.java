// Stand-in for j$.util.stream.M0, the desugar runtime's renamed stream Node, which no registry serves.
// Only the member that z2 calls.
package j$.util.stream;

interface M0 {
    j$.util.T spliterator_2();
}
