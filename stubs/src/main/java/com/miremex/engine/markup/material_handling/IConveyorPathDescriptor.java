// Stand-in for the simulation engine (host): the library's descriptor of a conveyor path, which
// holds the conveyor's properties and its actions; the markup reads them through it.
package com.miremex.engine.markup.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.ConveyorType;

public interface IConveyorPathDescriptor<T> {
    ConveyorType getType();

    double getMaxSpeed(SpeedUnits units);

    void setMaxSpeed(double value, SpeedUnits units);

    double getInitialSpeed(SpeedUnits units);

    double getAcceleration(AccelerationUnits units);

    double getDeceleration(AccelerationUnits units);

    double getCellSize(LengthUnits units);

    double getGap(LengthUnits units);

    boolean isMaximumPriority();

    double priority(T unit);

    void fail();

    void repair();

    void onLeadingEdgeEnter(T unit);

    void onTrailingEdgeEnter(T unit);

    void onLeadingEdgeExit(T unit);

    void onTrailingEdgeExit(T unit);

    void onStarted();

    void onStopped();

    void onFailed();

    void onRepaired();
}
