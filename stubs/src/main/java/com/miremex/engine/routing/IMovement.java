// Stand-in for the simulation engine (host): IMovement.
package com.miremex.engine.routing;

import com.miremex.engine.markup.INetworkMarkupElement;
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

    /** Length of the movement in {@code units}. */
    double distance(LengthUnits units);

    MovementType getType();

    /** The level the movement runs on. */
    Level getLevel();

    /** True unless the movement runs along a path from its end toward its start. */
    default boolean isMovingForward() {
        return true;
    }

    /** The network element (path or node) the movement runs along or through, or null. */
    default INetworkMarkupElement getNetworkElement() {
        return null;
    }
}
