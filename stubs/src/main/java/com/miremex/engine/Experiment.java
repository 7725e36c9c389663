// Stand-in for the simulation engine (host): the experiment that runs a model, with its own random stream.
package com.miremex.engine;

import java.util.Random;

public class Experiment<ROOT extends Agent> {
    private final Random random = new Random();

    /** A constant of {@code type} chosen with equal probability from the experiment's stream. */
    public <E extends Enum<E>> E randomFrom(Class<E> type) {
        return Utilities.randomFrom(type, random);
    }
}
