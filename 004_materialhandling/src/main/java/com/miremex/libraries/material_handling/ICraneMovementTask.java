package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;

/**
 * Crane task that adds a target point, a safe height, a crane mode and a move time.
 */
public interface ICraneMovementTask extends CraneRequestDone {

  double getSafeHeight();

  Point getTarget();

  boolean isTimeMode();

  CraneUtils.CraneMode getCraneMode();

  double getMoveTime();
}
