package com.miremex.libraries.material_handling;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;

import java.io.Serializable;

/**
 * Defines basic behavior for modes for Transporter agent
 *
 */
interface TransporterSettings
extends Serializable
{
    /**
     * Optional listener for transporter
     * @return
     */
    public AgentListener getListener();

    /**
     * Speed and length always take explicit units, so no default unit is assumed.
     */
    public double getSpeed(SpeedUnits units);

    public void setSpeed(double speed, SpeedUnits units);

    public double getLength(LengthUnits units);

    /**
     * Starts the transporter and all associated objects
     */
    public void start();

    /**
     * Stops the transporter and all associated objects
     */
    public void stop();

    /**
     * Returns transporter into initial state
     */
    public void reset();

    /**
     * Continues the transporter, as distinct from start() after reset().
     */
    public void resume();
}
