/*
 * Two travel directions along a path, with helpers that pick one at random from an agent's, an
 * experiment's or a given generator.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Experiment;
import com.miremex.engine.Utilities;

import java.util.Random;

public enum PathMovementDirection {
  FORWARD,
  BACKWARD;
  
  public static PathMovementDirection random(Agent agent) {
    // Passing the enum class lets the library draw among its two constants.
    return agent.randomFrom(PathMovementDirection.class);
  }
  
  public static PathMovementDirection random(Experiment<?> experiment) {
    return experiment.randomFrom(PathMovementDirection.class);
  }
  
  public static PathMovementDirection random(Random random) {
    return Utilities.randomFrom(PathMovementDirection.class, random);
  }
}
