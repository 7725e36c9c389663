// Stand-in for the simulation engine (host): array helpers.
package com.miremex.engine;

import java.util.Arrays;
import java.util.Objects;

public class UtilitiesArray {
    /** A new array holding the elements of {@code a}, then those of {@code b}. */
    @SafeVarargs
    public static <T> T[] concatenateArrays(T[] a, T... b) {
        T[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static boolean arrayContains(Object[] array, Object o) {
        if (array != null) {
            for (Object e : array) {
                if (Objects.equals(e, o)) {
                    return true;
                }
            }
        }
        return false;
    }
}
