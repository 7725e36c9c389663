/*
 * Crane cargo task that adds a target point and a safe height.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;

public interface ICraneMovementTask extends CraneCargoControl {

    Point getTarget();

    double getSafeHeight();

}
