package j$.util.stream;

import java.util.function.IntFunction;

/*
 * Slice the elements from a stream, sequential or parallel, ordered or unordered.
 */
final class z2 extends A {

    // Elements to skip, and the number of elements to keep (negative for no limit)
    final long m, n;

    z2(B upstream, int flags, long skip, long limit) {
        super(upstream, flags, 0);
        this.m = skip;
        this.n = limit;
    }

    @Override
    final M0 O(b helper, j$.util.T spliterator, IntFunction generator) {
        // Only a positive known size together with SUBSIZED (16384) lets the slice be cut straight
        // from the source; otherwise size and ordering decide below.
        long sizeIfKnown = helper.G(spliterator);
        // 16384: SUBSIZED
        if (sizeIfKnown > 0L && spliterator.hasCharacteristics(16384)) {
            // Because the pipeline is SIZED the slice spliterator
            // can be created from the source
            return A0.F(helper, A0.C(helper.J(), spliterator, this.m, this.n), true);
        }
        else if (!g3.ORDERED.d(helper.K())) {
            j$.util.G source = (j$.util.G) helper.X(spliterator);
            long skip = this.m;
            long limit = this.n;
            // Unordered, so which elements are dropped does not matter and only the count is kept.
            // With size 100, skip 30, limit 50 this gives skip 0, limit 50; with no limit
            // (negative) it gives limit 70.
            if (skip <= sizeIfKnown) {
                limit = limit >= 0L ? Math.min(limit, sizeIfKnown - skip) : sizeIfKnown - skip;
                skip = 0L;
            }
            // When skip exceeds sizeIfKnown, the original skip and limit are passed on unchanged.
            return A0.F(this, new C3(source, skip, limit), true);
        }
        else {
            // Ordered and not SUBSIZED, so neither shortcut applies and the exact positions have
            // to be kept.
            return (M0) new B2(this, helper, spliterator, generator, this.m, this.n)
                    .invoke();
        }
    }

    @Override
    final j$.util.T P(b helper, j$.util.T spliterator) {
        long sizeIfKnown = helper.G(spliterator);
        long limit = this.n;
        if (sizeIfKnown > 0L && spliterator.hasCharacteristics(16384)) {
            // Because the pipeline is SIZED the slice spliterator
            // can be created from the source
            long start = this.m;
            return new w3((j$.util.G) helper.X(spliterator), start, A0.B(start, limit));
        }
        else if (!g3.ORDERED.d(helper.K())) {
            j$.util.G source = (j$.util.G) helper.X(spliterator);
            long start = this.m;
            // Same clamp as in O: with size 100, start 30 and no limit, this yields start 0, limit
            // 70.
            if (start <= sizeIfKnown) {
                long remaining = sizeIfKnown - start;
                limit = limit >= 0L ? Math.min(limit, remaining) : remaining;
                start = 0L;
            }
            return new C3(source, start, limit);
        }
        else {
            // Ordered case: the slice is computed first, then exposed as a spliterator over the
            // result.
            return ((M0) new B2(
                    this, helper, spliterator, new e2(3), this.m, this.n)
                    .invoke()).spliterator_2();
        }
    }

    @Override
    final r2 R(int flags, r2 sink) {
        return new y2(this, sink);
    }

}
