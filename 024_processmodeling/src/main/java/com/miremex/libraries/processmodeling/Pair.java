/*
 * Serializable holder of two values, set once in the constructor and read directly through its
 * final fields.
 */
package com.miremex.libraries.processmodeling;

import java.io.Serializable;

class Pair<A, B> implements Serializable {
    final A first;
    final B second;

    Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    private static final long serialVersionUID = 1L;
}
