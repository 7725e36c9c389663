package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Experiment;
import com.miremex.engine.Utilities;

import java.util.Random;

/**
 * Enumeration for referencing internal objects of MireMex Material Handling Library.
 *
 */
public enum RootObjects {

    /**
     * Startup configuration object.
     */
    STARTUP_CONFIGURATION;

    /**
     * Returns a random enum value from values(), obtaining randomness from the specified agent.
     *
     * @param agent the agent from which randomness to be obtained
     * @return a new pseudo-random enum value
     */
    public static RootObjects random(Agent agent) {
        // With a single constant, every overload returns STARTUP_CONFIGURATION whatever the
        // randomness source.
        return agent.randomFrom(RootObjects.class);
    }

    /**
     * Returns a random enum value from values(), obtaining randomness from the specified experiment.
     *
     * @param experiment the experiment from which randomness to be obtained
     * @return a new pseudo-random enum value
     */
    public static RootObjects random(Experiment<?> experiment) {
        return experiment.randomFrom(RootObjects.class);
    }

    /**
     * Returns a random enum value from values(), using the given instance of {@link Random} as the source of
     * randomness.
     *
     * @param random the {@link Random} instance to use as the source of randomness
     * @return a new pseudo-random enum value
     */
    public static RootObjects random(Random random) {
        // Picks from the enum's values using only the given Random.
        return Utilities.randomFrom(RootObjects.class, random);
    }
}
