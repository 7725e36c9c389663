// Stand-in for the simulation engine (host): a value that changes at given model times.
package com.miremex.engine;

import java.io.Serializable;
import java.util.Optional;

/**
 * Piecewise-constant schedule: from {@code changeTimes[i]} (ascending, model time) up to the next
 * change the value is {@code values[i]}; before the first change it is the default value.
 */
public class Schedule<T> implements Serializable {
    private final Agent owner;
    private final double[] changeTimes;
    private final T[] values;
    private final T defaultValue;

    public Schedule(Agent owner, double[] changeTimes, T[] values, T defaultValue) {
        if (changeTimes.length != values.length) {
            throw new IllegalArgumentException("one value per change time is needed");
        }
        this.owner = owner;
        this.changeTimes = changeTimes.clone();
        this.values = values.clone();
        this.defaultValue = defaultValue;
    }

    private int indexAt(double t) {
        int i = -1;
        while (i + 1 < changeTimes.length && changeTimes[i + 1] <= t) {
            i++;
        }
        return i;
    }

    /** The value now. */
    public T getValue() {
        return getValue(owner.time());
    }

    public T getValue(double t) {
        int i = indexAt(t);
        return i < 0 ? defaultValue : values[i];
    }

    /** The value at {@code t}; empty where none is set and the default is not wanted or is null. */
    public Optional<T> getValue_xjal(double t, boolean useDefault) {
        int i = indexAt(t);
        return Optional.ofNullable(i >= 0 ? values[i] : useDefault ? defaultValue : null);
    }

    /** The time the value holding at {@code t} began (negative infinity before the first change). */
    public double getTimeOfValue(double t) {
        int i = indexAt(t);
        return i < 0 ? Double.NEGATIVE_INFINITY : changeTimes[i];
    }

    /** The time of the first change after {@code t}; positive infinity when there is none. */
    public double getTimeOfNextValue(double t) {
        int i = indexAt(t) + 1;
        return i < changeTimes.length ? changeTimes[i] : Double.POSITIVE_INFINITY;
    }
}
