/*
 * Serializable contract for transporter movement state: it exposes a listener, speed and distance
 * in chosen units, and receives the start, stop, target-reached and arrival callbacks.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;

import java.io.Serializable;

interface TransporterMovementController extends Serializable {

    AgentMovementListener getListener();

    double getSpeed(SpeedUnits speedUnits);

    void setSpeed(double speed, SpeedUnits speedUnits);

    double getDistance(LengthUnits units);

    void onMovementStart();

    void onMovementStop();

    void onTargetReached();

    void onArrival();

}
