// Stand-in for j$.util.G, the desugar runtime's renamed primitive Spliterator (OfInt, OfLong or OfDouble), which no
// registry serves. j$.util.stream.z2 only casts to it and passes it on.
package j$.util;

public interface G extends P {
}
