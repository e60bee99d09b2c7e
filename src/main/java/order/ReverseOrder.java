/*
 * Shared stateless comparator that answers b.compareTo(a). It swaps the operands rather than
 * negating the result, so a compareTo that returns Integer.MIN_VALUE still flips sign correctly.
 */
package order;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

/** Orders comparables by the reverse of their natural order. */
final class ReverseOrder implements Comparator {
    public static final ReverseOrder INSTANCE = new ReverseOrder();

    private ReverseOrder() {}

    public int compareComparables(Comparable a, Comparable b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        return b.compareTo(a);
    }

    @Override
    public int compare(Object first, Object second) {
        return compareComparables((Comparable) first, (Comparable) second);
    }

    @Override
    public final Comparator reversed() {
        // Returns NaturalOrder's instance, so each of the two classes is the other's reverse.
        return NaturalOrder.INSTANCE;
    }
}
