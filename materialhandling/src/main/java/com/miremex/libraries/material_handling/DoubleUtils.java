/*
 * Turns a quantity's tolerance into the tolerance of its rate per second, which has the same
 * numeric value.
 */
package com.miremex.libraries.material_handling;

/**
 * Tolerances of the library's computations.
 */
final class DoubleUtils {
    private DoubleUtils() {
    }

    /**
     * The tolerance of a rate (per second) that matches the tolerance {@code eps} of the quantity
     * it changes: {@code eps} per second.
     */
    static double tolerance(double eps) {
        // The value is returned unchanged: a tolerance of 0.001 m gives a rate tolerance of 0.001
        // m/s.
        return eps;
    }
}
