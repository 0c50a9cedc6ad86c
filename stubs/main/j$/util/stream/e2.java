// Stand-in for j$.util.stream.e2, the desugar runtime's renamed lambda holder, which no registry serves.
// Only what z2 uses: its constructor, as an IntFunction; trivial body, as no job reaches it.
package j$.util.stream;

import java.util.function.IntFunction;

final class e2 implements IntFunction {
    e2(int kind) {
    }

    @Override
    public Object apply(int value) {
        return null;
    }
}
