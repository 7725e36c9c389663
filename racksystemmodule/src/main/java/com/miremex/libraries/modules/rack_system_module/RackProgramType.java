/*
 * Lists the two kinds of rack program, put and remove, and offers three ways to pick one at
 * random: through an agent, through an experiment, or with a supplied Random generator.
 */
package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.Experiment;
import com.miremex.engine.Utilities;

import java.util.Random;

/**
 * Kinds of rack programs.
 */
public enum RackProgramType {
    PROGRAM_PUT,

    PROGRAM_REMOVE;

    public static RackProgramType random(Agent requestingAgent) {
        return requestingAgent.randomFrom(RackProgramType.class);
    }

    public static RackProgramType random(Experiment<?> requestingExperiment) {
        return requestingExperiment.randomFrom(RackProgramType.class);
    }

    public static RackProgramType random(Random generator) {
        return Utilities.randomFrom(RackProgramType.class, generator);
    }
}
