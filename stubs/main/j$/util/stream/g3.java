// Stand-in for j$.util.stream.g3, the desugar runtime's renamed StreamOpFlag, which no registry serves.
// Only the constant and the member (isKnown) that z2 uses; trivial body, as no job reaches it.
package j$.util.stream;

/**
 * d answers false for any flags.
 */
enum g3 {
    ORDERED;

    boolean d(int flags) {
        return false;
    }
}
