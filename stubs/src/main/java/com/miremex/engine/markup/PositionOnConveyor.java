// Stand-in for the simulation engine (host): a position on a conveyor path, at an offset (pixels)
// from its start, where items can be held; its actions are those of its library descriptor.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.material_handling.IPositionOnConveyorDescriptor;

public class PositionOnConveyor<T extends Agent> extends MarkupShape {
    private final ConveyorPath<?> conveyor;
    private final double offset;
    private IPositionOnConveyorDescriptor<T> libraryDescriptor;

    /** A position on {@code conveyor} at {@code offset} pixels; it joins the conveyor's positions. */
    public PositionOnConveyor(ConveyorPath<?> conveyor, double offset) {
        this.conveyor = conveyor;
        this.offset = offset;
        conveyor.getPositionsOnConveyor().add(this);
    }

    public ConveyorPath<?> getConveyor() {
        return conveyor;
    }

    public double getOffset(LengthUnits units) {
        return conveyor.getSpace().toLengthUnits(offset, units);
    }

    @Override
    public Agent getSpace() {
        return conveyor.getSpace();
    }

    public IPositionOnConveyorDescriptor<T> getLibraryDescriptor() {
        return libraryDescriptor;
    }

    public void setLibraryDescriptor(IPositionOnConveyorDescriptor<T> libraryDescriptor) {
        this.libraryDescriptor = libraryDescriptor;
    }

    public boolean isBlocked() {
        return libraryDescriptor.isBlocked();
    }

    public void onLeadingEdgeEnter(T agent) {
        libraryDescriptor.onLeadingEdgeEnter(agent);
    }

    public void onTrailingEdgeExit(T agent) {
        libraryDescriptor.onTrailingEdgeExit(agent);
    }

    public void onCellEnter() {
        libraryDescriptor.onCellEnter();
    }

    public void onCellExit() {
        libraryDescriptor.onCellExit();
    }
}
