package com.miremex.libraries.fluid;

import com.miremex.engine.Agent;
import com.miremex.engine.Experiment;
import com.miremex.engine.Utilities;

import java.util.Random;

/**
 * Output batch management options
 */
public enum OutputBatchMode {
    /**
     * Takes out batches from in1
     */
    OUTPUT_BATCH_IN1,
    /**
     * Takes out batches from in2
     */
    OUTPUT_BATCH_IN2,
    /**
     * Takes out batches from port with higher priority
     */
    OUTPUT_BATCH_PRIORITY,
    OUTPUT_BATCH_DEFAULT,
    /**
     * Takes out batches set by user
     */
    OUTPUT_BATCH_CUSTOM;

    /**
     * Picks a mode using the agent's random source. Any constant may be returned, including
     * OUTPUT_BATCH_DEFAULT and OUTPUT_BATCH_CUSTOM.
     */
    public static OutputBatchMode random(Agent agent) {
        return agent.randomFrom(OutputBatchMode.class);
    }

    /**
     * Same pick, drawn from the experiment's random source.
     */
    public static OutputBatchMode random(Experiment<?> experiment) {
        return experiment.randomFrom(OutputBatchMode.class);
    }

    /**
     * Same pick, drawn from a caller-supplied generator.
     */
    public static OutputBatchMode random(Random rng) {
        return Utilities.randomFrom(OutputBatchMode.class, rng);
    }

}
