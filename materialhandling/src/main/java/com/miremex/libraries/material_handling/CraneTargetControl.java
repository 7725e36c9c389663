/*
 * Adds to a crane holder the target agent, point and distance, whether the crane is loaded, and an
 * optional pickup point that defaults to null.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;

/**
 * Target management
 */
interface CraneTargetControl extends CraneHolder {
    double getTargetDistance();

    boolean isLoaded();

    void setTargetDistance(double distance);

    Agent getTargetAgent();

    Point getTargetPoint();

    default Point getPickupPoint() {
        return null;
    }
}
