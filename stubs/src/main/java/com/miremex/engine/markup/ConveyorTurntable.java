// Stand-in for the simulation engine (host): a turntable, a round node of radius {@code radius}
// (pixels) that turns items from an incoming conveyor to an outgoing one.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.markup.material_handling.IConveyorTurntableDescriptor;

public class ConveyorTurntable<T extends Agent> extends ConveyorNode<T> {
    private final double radius;
    private IConveyorTurntableDescriptor<T> libraryDescriptor;

    public ConveyorTurntable(double x, double y, double radius) {
        super(x, y);
        this.radius = radius;
    }

    @Override
    public boolean contains(double px, double py) {
        return Math.hypot(px - x, py - y) <= radius;
    }

    public IConveyorTurntableDescriptor<T> getLibraryDescriptor() {
        return libraryDescriptor;
    }

    public void setLibraryDescriptor(IConveyorTurntableDescriptor<T> libraryDescriptor) {
        this.libraryDescriptor = libraryDescriptor;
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
