// Stand-in for the simulation engine (host): the library's descriptor of a turntable.
package com.miremex.engine.markup.material_handling;

import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.SpeedUnits;

public interface IConveyorTurntableDescriptor<T> {
    double getSpeed(SpeedUnits units);

    void setSpeed(double speed, SpeedUnits units);

    double getRotationSpeed(RotationSpeedUnits units);

    void onFailed();

    void onRepaired();
}
