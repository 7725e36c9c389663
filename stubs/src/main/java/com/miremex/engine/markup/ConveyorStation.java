// Stand-in for the simulation engine (host): a station on a conveyor path, covering the stretch of
// the path that ends at its offset (pixels from the path's start).
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;

public abstract class ConveyorStation<T extends Agent> extends MarkupShape {
    private final ConveyorPath<?> conveyor;
    private final double offset;
    private final double length;

    /** A station on {@code conveyor} from {@code offset - length} to {@code offset} (pixels); it joins the conveyor's stations. */
    protected ConveyorStation(ConveyorPath<?> conveyor, double offset, double length) {
        this.conveyor = conveyor;
        this.offset = offset;
        this.length = length;
        conveyor.getStations().add(this);
    }

    public ConveyorPath<?> getConveyor() {
        return conveyor;
    }

    public double getOffset(LengthUnits units) {
        return conveyor.getSpace().toLengthUnits(offset, units);
    }

    public double getLength(LengthUnits units) {
        return conveyor.getSpace().toLengthUnits(length, units);
    }

    @Override
    public Agent getSpace() {
        return conveyor.getSpace();
    }

    public String getFullName() {
        return getSpace() == null ? getName() : getSpace().getFullName() + "." + getName();
    }
}
