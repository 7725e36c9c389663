// Stand-in for the simulation engine (host): collection helpers.
package com.miremex.engine;

import java.util.Collection;
import java.util.Collections;

public class UtilitiesCollection {
    /** Adds {@code elements} to {@code collection}; true if it changed. */
    @SafeVarargs
    public static <T> boolean addAll(Collection<? super T> collection, T... elements) {
        return Collections.addAll(collection, elements);
    }
}
