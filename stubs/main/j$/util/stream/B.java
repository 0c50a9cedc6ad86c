// Stand-in for j$.util.stream.B, the desugar runtime's renamed upstream pipeline type, which no registry serves.
// z2 only passes it on to A.
package j$.util.stream;

abstract class B {
}
