/*
 * Holds two values in final fields, with equality and hash code based on both components; a null
 * component matches only null.
 */
package com.miremex.libraries.processmodeling;

import java.io.Serializable;

class Pair<A,B> implements Serializable {
    final A first;
    final B second;

    private static final long serialVersionUID = 1L;

    Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means an instance of a subclass never equals a plain Pair.
        if (getClass() != obj.getClass())
            return false;
        Pair other = (Pair) obj;
        if (first == null) {
            if (other.first != null)
                return false;
        } else if (!first.equals(other.first))
            return false;
        if (second == null) {
            if (other.second != null)
                return false;
        } else if (!second.equals(other.second))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With a first hash of 2 and a second hash of 3, result goes 1 → 31·1+2 = 33 → 31·33+3 =
        // 1026; a null component contributes 0.
        result = prime * result + ((first == null) ? 0 : first.hashCode());
        result = prime * result + ((second == null) ? 0 : second.hashCode());
        return result;
    }
}
