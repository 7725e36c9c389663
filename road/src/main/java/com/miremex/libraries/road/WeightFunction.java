/*
 * Gives every object the same fixed weight, 1.0 unless the constructor sets it; getWeight
 * delegates to the overridable weightOf.
 */
package com.miremex.libraries.road;

class WeightFunction<T> {
    private double weight = 1.0;
    private static final long serialVersionUID = 1L;

    public WeightFunction(double weight) {
        this.weight = weight;
    }

    public WeightFunction() {

    }

    double getWeight(T object) {
        return weightOf(object);
    }

    public double weightOf(T object) {
        return weight;
    }
}
