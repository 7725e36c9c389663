// Stand-in for the simulation engine (host): one stacker crane of a stacker crane system: a mast
// on a rail along an aisle, a lift on the mast and a shuttle that reaches into the cells.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;

import java.util.function.Function;

/**
 * The crane of aisle {@code index}: its rail runs along y at x = {@code railLocation} (pixels, in
 * the system's frame). It starts at the near end of its rail with the lift down. What it carries
 * and where its lift is are the library's.
 */
public class StackerCrane<T extends Agent> extends Crane<T> implements StorageResourceManagementUnit {
    private final StackerCraneSystem<T> system;
    private final int index;
    private final double railLocation;

    StackerCrane(StackerCraneSystem<T> system, int index, double railLocation) {
        this.system = system;
        this.index = index;
        this.railLocation = railLocation;
        this.craneHeight = system.craneHeight;
    }

    public StackerCraneSystem<T> getStackerCraneSystem() {
        return system;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String getName() {
        return system.getName() + "[" + index + "]";
    }

    /** Where (across the racks, from the storage's corner) the crane's rail runs. */
    public double getRailLocation(LengthUnits units) {
        return toUnits(railLocation, units);
    }

    /** The lift's start: the near end of the rail, down (in the system's frame, {@code units}). */
    public Point getInitialHookPoint(LengthUnits units) {
        return new Point(getRailLocation(units), 0, 0);
    }

    /** The lift's start, its coordinates (meters) made into the caller's lengths by {@code toLength}. */
    public Point getInitialHookPoint(Function<Object, Object> toLength) {
        Point p = getInitialHookPoint(LengthUnits.METER);
        return new Point((Double) toLength.apply(p.x), (Double) toLength.apply(p.y), (Double) toLength.apply(p.z));
    }

    public boolean isLoaded() {
        return system.getLibraryDescriptor().isLoaded(this);
    }

    /** The agent the crane is serving, or null. */
    public Agent getServicedAgent() {
        return system.getLibraryDescriptor().getServicedAgent(this);
    }

    @Override
    public Position getAbsoluteHookPosition() {
        return system.getLibraryDescriptor().getAbsoluteHookPosition(this);
    }
}
