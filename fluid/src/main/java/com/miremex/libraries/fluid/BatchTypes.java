package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.Experiment;
import com.miremex.engine.Utilities;

import java.util.Random;

/**
 * Named batch types for configuring batch-capturing flowchart blocks in an MireMex model.
 */
public enum BatchTypes {
    /**
     * Represents the default batch.
     */
    DEFAULT_BATCH;

    /**
     * Returns one of the defined {@link BatchTypes} elements chosen at random from the
     * set of elements of this type using the specified Agent's random number generator.
     *
     * @param agent Agent used as a random number generator.
     * @return a random {@link BatchTypes} element.
     */
    public static BatchTypes random(Agent agent) {
        // DEFAULT_BATCH is the only constant, so every random overload can only return it.
        return agent.randomFrom(BatchTypes.class);
    }

    /**
     * Returns one of the defined {@link BatchTypes} elements chosen at random from the
     * set of elements of this type using the specified Experiment's random number generator.
     *
     * @param experiment Experiment used as a random number generator.
     * @return a random {@link BatchTypes} element.
     */
    public static BatchTypes random(Experiment<?> experiment) {
        // Uses the experiment's generator instead of an agent's.
        return experiment.randomFrom(BatchTypes.class);
    }

    /**
     * Returns one of the defined {@link BatchTypes} elements chosen at random from the
     * set of elements of this type using the specified random number generator.
     *
     * @param rng Random number generator use for random selection.
     * @return a random {@link BatchTypes} element.
     */
    public static BatchTypes random(Random rng) {
        // The caller's rng decides the pick; no engine generator is involved.
        return Utilities.randomFrom(BatchTypes.class, rng);
    }


}
