package com.miremex.libraries.road;

import com.miremex.engine.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for weight accounting. Amount can be added to or set for a key.
 *
 */
class WeightedSet<T> implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The key list mirrors map insertion order, and both are updated together.
     */
    private Map<T, Double> weights = new LinkedHashMap<>();
    private List<T> keys = new ArrayList<>();

    /**
     * A cumulative operation, either creates a new value for a particular key or
     * adds <i>amount</i> to existing values.
     *
     * @param key    set element
     * @param amount amount
     */
    public void add(T key, double amount) {
        Double oldValue = weights.get(key);
        // A key's first add records it with a starting value of 0.
        if (oldValue == null) {
            keys.add(key);
            oldValue = 0.0;
        }
        double newValue = oldValue + amount;
        weights.put(key, newValue);
    }

    public void addAll(WeightedSet<T> another) {
        for (T key : another.keys()) {
            add(key, another.get(key));
        }
    }

    /**
     * Sets the specified weight for the specified key rather than adding it to the
     * existing values
     *
     * @param key    set element
     * @param amount amount
     */
    public void set(T key, double amount) {
        if (!weights.containsKey(key))
            keys.add(key);
        weights.put(key, amount);
    }

    /**
     * Returns the weight of a particular key.
     *
     * @param key set element
     * @return amount (0 if no such object found)
     */
    public double get(T key) {
        Double value = weights.get(key);
        // An absent key reads as 0. Use contains to tell an absent key from a zero weight.
        if (value == null)
            value = 0.0;
        return value;
    }

    /**
     * Checks if the key is in the set
     *
     * @param key set element
     * @return is the key in the set
     */
    public boolean contains(T key) {
        return weights.containsKey(key);
    }

    public List<T> keys() {
        // Returns the live list.
        return keys;
    }

    public void clear() {
        weights.clear();
        keys.clear();
    }

    public WeightedSet<T> copy() {
        WeightedSet<T> newSet = new WeightedSet<>();
        newSet.weights.putAll(weights);
        newSet.keys.addAll(keys);
        return newSet;
    }

    public double sum() {
        double sum = 0;
        for (Double sub : weights.values()) {
            // NaN weights are skipped in the sum, though get still returns them.
            if (sub != null && !Double.isNaN(sub))
                sum += sub;
        }
        return sum;
    }

    @Override
    public String toString() {
        return "Sum = " + Utilities.format(sum()) + ", " + keys.size() + " elements";
    }
}
