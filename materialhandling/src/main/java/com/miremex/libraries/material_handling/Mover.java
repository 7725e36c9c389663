/*
 * Serializable moving element with an agent listener, speed and length read in chosen units, and
 * start, pause, resume and stop controls.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;

import java.io.Serializable;

interface Mover extends Serializable {

	AgentEventListener getListener();
	double getSpeedIn(SpeedUnits units);
	void setSpeed(double speed, SpeedUnits units);
	double getLengthIn(LengthUnits units);

	void start();
	void pause();
	void resume();
	void stop();

}
