// Stand-in for j$.util.stream.r2, the desugar runtime's renamed stream Sink, which no registry serves.
// z2 only passes it on.
package j$.util.stream;

interface r2 {
}
