/*
 * A mutable int box; callers change value in place.
 */
package com.miremex.libraries.processmodeling;

/**
 * A mutable int held by reference: entity id counters and per-key counts in maps.
 */
class IdCounter {
    int value;

    IdCounter(int value) {
        this.value = value;
    }
}
