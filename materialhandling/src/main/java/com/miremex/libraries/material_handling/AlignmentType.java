/*
 * Two alignment choices, with helpers that pick one at random using an agent, an experiment, or a
 * supplied Random.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Experiment;
import com.miremex.engine.Utilities;

import java.util.Random;

public enum AlignmentType {
  CENTER,
  CARGO;

  public static AlignmentType random(Agent agent) {
    return agent.randomFrom(AlignmentType.class);
  }

  public static AlignmentType random(Experiment<?> experiment) {
    return experiment.randomFrom(AlignmentType.class);
  }

  /**
   * Passing a seeded Random gives a repeatable choice, independent of any model's random source.
   */
  public static AlignmentType random(Random random) {
    return Utilities.randomFrom(AlignmentType.class, random);
  }

}
