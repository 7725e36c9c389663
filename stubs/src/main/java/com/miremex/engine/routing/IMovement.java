// Stand-in for the simulation engine (host): IMovement.
package com.miremex.engine.routing;

import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.Level;

public interface IMovement {
    /**
     * The location reached {@code offset} (in {@code units}) after the movement's start. Movements
     * of the stand-in that keep no geometry do not answer this.
     */
    default IRouteLocation getLocationAtOffset(double offset, LengthUnits units) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " keeps no geometry in the engine stand-in");
    }

    /** As {@link #getLocationAtOffset(double, LengthUnits)}; {@code reuse} (may be null) is a location the caller no longer needs. */
    default IRouteLocation getLocationAtOffset(double offset, LengthUnits units, IRouteLocation reuse) {
        return getLocationAtOffset(offset, units);
    }

    /** The location {@code offset} after the start, as seen from above (the stand-in's movements lie in their plane already). */
    default IRouteLocation getLocationAtOffset2D(double offset, LengthUnits units, IRouteLocation reuse) {
        return getLocationAtOffset(offset, units);
    }

    /** Length of the movement in {@code units}. */
    double distance(LengthUnits units);

    MovementType getType();

    /** The level the movement runs on. */
    Level getLevel();

    /** The agent in whose space (pixels) the movement's points are given: its level's. */
    default Agent getSpace() {
        return getLevel() == null ? null : getLevel().getSpace();
    }

    /** True unless the movement runs along a path from its end toward its start. */
    default boolean isMovingForward() {
        return true;
    }

    /** The network element (path or node) the movement runs along or through, or null. */
    default INetworkMarkupElement getNetworkElement() {
        return null;
    }
}
