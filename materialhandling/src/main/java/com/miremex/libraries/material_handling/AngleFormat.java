package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Experiment;
import com.miremex.engine.Utilities;

import java.util.Random;

/**
 * Range formats for angle values.
 */
public enum AngleFormat {
    /**
     * From -PI to PI
     */
    FROM_PI_TO_PI,
    /**
     * From 0 to 2PI
     */
    FROM_0_TO_2PI;

    /**
     * Returns random enum element from this enum using uniform distribution.
     * This overload uses RandomGenerator of the specified agent
     */
    public static AngleFormat random(Agent agent) {
        // Both constants are equally likely, so adding a constant changes the odds for every
        // caller.
        return agent.randomFrom(AngleFormat.class);
    }
    /**
     * Returns random enum element from this enum using uniform distribution.
     * This overload uses RandomGenerator of the specified experiment
     */
    public static AngleFormat random(Experiment<?> exp) {
        // Draws from the experiment's generator, so results repeat when the experiment's seed is
        // fixed.
        return exp.randomFrom(AngleFormat.class);
    }

    /**
     * Returns random enum element from this enum using uniform distribution.
     * This overload uses the specified RandomGenerator
     */
    public static AngleFormat random(Random r) {
        // The caller's Random decides the sequence.
        return Utilities.randomFrom(AngleFormat.class, r);
    }
}
