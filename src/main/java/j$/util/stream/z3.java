/*
 * Restricts a primitive spliterator to the elements between a slice origin and fence, discarding
 * earlier elements through the consumer from b() and stopping at the fence. tryAdvance and
 * forEachRemaining share one Object-consumer path, and the int, long and double overloads all
 * funnel into it. Each element pulled from c advances d by one, and d is compared against the
 * origin and fence.
 */
package j$.util.stream;

import j$.util.Objects;

import java.util.Comparator;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

// Slice spliterator over a primitive spliterator
abstract class z3 extends B3 implements j$.util.P {
    @Override
    public final Comparator getComparator() {
        // Every call throws, so this spliterator never supplies a comparator.
        throw new IllegalStateException();
    }

    z3(j$.util.P spliterator, long sliceOrigin, long sliceFence) {
        // The last argument caps the fence at the source estimate: an estimate of 50 with a
        // sliceFence of 100 gives 50.
        super(spliterator, sliceOrigin, sliceFence, 0L, Math.min(spliterator.estimateSize(), sliceFence));
    }

    @Override
    public final boolean tryAdvance(Object consumer) {
        Objects.requireNonNull(consumer);

        long sliceFence = this.e_2;
        long sliceOrigin = this.a;
        if (sliceOrigin >= sliceFence)
            return false;

        // Skip the elements before the slice origin
        long index;
        // Example: with sliceOrigin 3 and d at 0, three elements are discarded and d reaches 3
        // before the loop exits.
        while (true) {
            index = this.d;
            if (sliceOrigin <= index)
                break;
            ((j$.util.P) c).tryAdvance(b());
            this.d += 1L;
        }
        // The fence is read again after skipping; if d is already at or past it, nothing is
        // emitted.
        if (index >= this.e_2)
            return false;

        // d is advanced before delegating, so the emitted element is counted even if the consumer
        // throws.
        this.d = index + 1L;
        return ((j$.util.P) c).tryAdvance(consumer);
    }

    @Override
    public final void forEachRemaining(Object consumer) {
        Objects.requireNonNull(consumer);

        // Do nothing if the slice is empty
        long sliceFence = this.e_2;
        long sliceOrigin = this.a;
        if (sliceOrigin >= sliceFence)
            return;

        long index = this.d;
        if (index >= sliceFence)
            return;

        // Fast-forward
        if (index >= sliceOrigin && ((j$.util.P) c).estimateSize() + index <= b) {
            // Spliterator covered by slice; no consumption has occurred
            // run the consumer on the whole spliterator
            ((j$.util.P) c).forEachRemaining(consumer);
            // Setting d to the fence makes any later call return at the index >= sliceFence check.
            this.d = this.e_2;
        }
        else {
            // Slow path: discard up to the origin, then pass elements on one at a time until d
            // reaches the fence.
            while (sliceOrigin > this.d) {
                ((j$.util.P) c).tryAdvance(b());
                this.d += 1L;
            }
            while (this.d < this.e_2) {
                ((j$.util.P) c).tryAdvance(consumer);
                this.d += 1L;
            }
        }
    }

    public void forEachRemaining(IntConsumer consumer) {
        // The cast to Object selects the shared implementation; without it the call would resolve
        // to this same overload and recurse.
        forEachRemaining((Object) consumer);
    }

    public boolean tryAdvance(IntConsumer consumer) {
        return tryAdvance((Object) consumer);
    }

    public void forEachRemaining(LongConsumer consumer) {
        forEachRemaining((Object) consumer);
    }

    public boolean tryAdvance(LongConsumer consumer) {
        return tryAdvance((Object) consumer);
    }

    public void forEachRemaining(DoubleConsumer consumer) {
        forEachRemaining((Object) consumer);
    }

    public boolean tryAdvance(DoubleConsumer consumer) {
        return tryAdvance((Object) consumer);
    }

    /**
     * @return a consumer that discards elements, used to skip over an element.
     */
    protected abstract Object b();

    @Override
    public final long getExactSizeIfKnown() {
        return j$.util.e.d(this);
    }

    @Override
    public final boolean hasCharacteristics(int characteristics) {
        return j$.util.e.e(this, characteristics);
    }

    public z3(j$.util.T spliterator, long sliceOrigin, long sliceFence, long origin, long fence) {
        super(spliterator, sliceOrigin, sliceFence, origin, fence);
    }
}
