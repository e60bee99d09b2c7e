/*
 * Shared stateless comparator that answers a.compareTo(b); reversed returns ReverseOrder's shared
 * instance, which reverses back to this one, so no new comparators are created.
 */
package order;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

/** Orders comparables by their natural order. */
final class NaturalOrder implements Comparator {
    public static final NaturalOrder INSTANCE = new NaturalOrder();

    private NaturalOrder() {}

    public int compareComparables(Comparable a, Comparable b) {
        Intrinsics.checkNotNullParameter(a, "a");
        Intrinsics.checkNotNullParameter(b, "b");
        return a.compareTo(b);
    }

    @Override
    public int compare(Object first, Object second) {
        // Non-Comparable arguments fail the cast with ClassCastException; null arguments pass the
        // cast but then fail the parameter checks.
        return compareComparables((Comparable) first, (Comparable) second);
    }

    @Override
    public final Comparator reversed() {
        return ReverseOrder.INSTANCE;
    }
}
