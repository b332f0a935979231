/*
 * Exposes set helpers through one class by delegating each call unchanged: emptySet goes to
 * SetsKt__SetsKt, setOf to SetsKt__SetsJVMKt, and minus and both plus overloads to
 * SetsKt___SetsKt, which this class also extends.
 */
package kotlin.collections;

import java.util.Set;

public final class SetsKt extends SetsKt___SetsKt {
    public static <T> Set<T> emptySet() {
        return SetsKt__SetsKt.emptySet();
    }

    public static <T> Set<T> minus(Set<? extends T> set, T element) {
        return SetsKt___SetsKt.minus(set, element);
    }

    public static <T> Set<T> plus(Set<? extends T> set, Iterable<? extends T> iterable) {
        return SetsKt___SetsKt.plus(set, iterable);
    }

    public static <T> Set<T> plus(Set<? extends T> set, T element) {
        return SetsKt___SetsKt.plus(set, element);
    }

    public static <T> Set<T> setOf(T element) {
        return SetsKt__SetsJVMKt.setOf(element);
    }
}
