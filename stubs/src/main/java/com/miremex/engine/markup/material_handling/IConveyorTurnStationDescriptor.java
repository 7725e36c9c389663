// Stand-in for the simulation engine (host): the library's descriptor of a turn station.
package com.miremex.engine.markup.material_handling;

import com.miremex.engine.AgentOrientation;
import com.miremex.engine.AngleUnits;
import com.miremex.engine.RotationSpeedUnits;

public interface IConveyorTurnStationDescriptor<T> {
    /** The angle to turn {@code agent} by. */
    double angle(T agent, AngleUnits units);

    /** The orientation {@code agent} must leave with (null: as it came). */
    AgentOrientation orientation(T agent);

    double getRotationSpeed(RotationSpeedUnits units);

    void onFailed();

    void onRepaired();
}
