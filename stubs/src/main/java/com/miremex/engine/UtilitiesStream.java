// Stand-in for the simulation engine (host): stream helpers.
package com.miremex.engine;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Stream;

public class UtilitiesStream {
    /** One stream over the elements of all the given collections, in order. */
    @SafeVarargs
    public static <T> Stream<T> streamOfElements(Collection<? extends T>... collections) {
        return Arrays.stream(collections).flatMap(Collection::stream);
    }
}
