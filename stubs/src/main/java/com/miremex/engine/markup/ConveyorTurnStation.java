// Stand-in for the simulation engine (host): a turn station, a node of radius {@code radius}
// (pixels) that turns the items passing from its incoming conveyor to its outgoing one.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.AngleUnits;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.markup.material_handling.IConveyorTurnStationDescriptor;

public class ConveyorTurnStation<T extends Agent> extends ConveyorNode<T> {
    private final double radius;
    private final ConveyorTurnStationMode mode;
    private IConveyorTurnStationDescriptor<T> libraryDescriptor;

    public ConveyorTurnStation(double x, double y, double radius, ConveyorTurnStationMode mode) {
        super(x, y);
        this.radius = radius;
        this.mode = mode;
    }

    @Override
    public boolean contains(double px, double py) {
        return Math.hypot(px - x, py - y) <= radius;
    }

    public ConveyorTurnStationMode getMode() {
        return mode;
    }

    public IConveyorTurnStationDescriptor<T> getLibraryDescriptor() {
        return libraryDescriptor;
    }

    public void setLibraryDescriptor(IConveyorTurnStationDescriptor<T> libraryDescriptor) {
        this.libraryDescriptor = libraryDescriptor;
    }

    public double angle(T agent, AngleUnits units) {
        return libraryDescriptor.angle(agent, units);
    }

    public AgentOrientation orientation(T agent) {
        return libraryDescriptor.orientation(agent);
    }

    public double getRotationSpeed(RotationSpeedUnits units) {
        return libraryDescriptor.getRotationSpeed(units);
    }

    public void onFailed() {
        libraryDescriptor.onFailed();
    }

    public void onRepaired() {
        libraryDescriptor.onRepaired();
    }
}
