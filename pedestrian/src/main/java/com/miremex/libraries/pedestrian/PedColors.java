/*
 * Shared colors for pedestrian drawing. Two pickers return a highlight color for active items and
 * silver otherwise, and phaseWithinCycle gives an animation phase.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.presentation.ColorConstants;

import java.awt.Color;
import java.io.Serializable;

/**
 * Defines standard colors used in the pedestrian library
 */
abstract class PedColors implements Serializable{
  static final Color greenColor = new Color(46, 187, 46);
  static final Color forestGreenColor = ColorConstants.forestGreen;
  static final Color silverColor = ColorConstants.silver;
  static final Color royalBlueColor = ColorConstants.royalBlue;
  static final Color orangeColor = ColorConstants.orange;
  static final Color secondOrangeColor = ColorConstants.orange;
  static final Color redColor = ColorConstants.red;

  static Color pickGreenOrSilver(boolean active) {
    return active ? greenColor : silverColor;
  }

  static Color pickForestGreenOrSilver(boolean active) {
    return active ? forestGreenColor : silverColor;
  }

  static double phaseWithinCycle(Agent agent, boolean animate, double cycleTime) {
    // The phase is 8 times the agent time divided by the engine's real-time scale, wrapped by
    // cycleTime. For example, time 10, scale 1 and cycle 30 give 80 mod 30 = 20. It is 0 when
    // animation is off.
    return animate ? (8 * agent.time() / agent.getEngine().getRealTimeScale()) % cycleTime : 0;
  }

  private static final long serialVersionUID = 1L;
}
