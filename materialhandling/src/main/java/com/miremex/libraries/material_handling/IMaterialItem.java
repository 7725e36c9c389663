/*
 * Declares what a material item carried on conveyors exposes: its orientation on the conveyor and
 * whether a given orientation change is allowed, the conveyor paths under its leading and trailing
 * edges and the full list it spans, edge offsets, edge positions and conveying speed. It also
 * offers conveyTo overloads that name a target as a conveyor offset, position on conveyor or
 * station, each with an explicit route array, and getTransporter.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.ConveyorCustomStation;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorSimpleStation;
import com.miremex.engine.markup.PositionOnConveyor;

import java.util.List;

public interface IMaterialItem {
    AgentOrientation getOrientationOnConveyor();
    void setOrientationOnConveyor(AgentOrientation orientation);
    boolean canChangeOrientationOnConveyor(AgentOrientation orientation);
    ConveyorPath getLeadingEdgeConveyor();
    ConveyorPath getTrailingEdgeConveyor();
    List<ConveyorPath> getConveyors();
    double getLeadingEdgeOffset(LengthUnits _u);
    double getTrailingEdgeOffset(LengthUnits _u);
    double getConveyingSpeed(SpeedUnits _u);
    double getConveyingSpeed();
    Position getLeadingEdgePosition();
    Position getTrailingEdgePosition();
    /**
     * Unlike the four overloads below, this one takes neither a target nor a route.
     */
    void conveyTo();
    void conveyTo(ConveyorPath conveyor, double offset, LengthUnits _u, ConveyorPath[] route);
    void conveyTo(PositionOnConveyor position, ConveyorPath[] route);
    void conveyTo(ConveyorSimpleStation station, ConveyorPath[] route);
    void conveyTo(ConveyorCustomStation station, ConveyorPath[] route);
    Agent getTransporter();
}
