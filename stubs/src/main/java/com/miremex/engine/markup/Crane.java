// Stand-in for the simulation engine (host): a crane markup element (overhead crane bridge, jib
// crane, stacker crane ...).
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;

/**
 * What every crane has: a height (pixels) its hook can rise to and a hook whose position its
 * library controller knows. Loading and unloading an agent are told to the crane; the stand-in
 * runs no model code for them.
 */
public abstract class Crane<T extends Agent> extends MarkupShape {
    protected double craneHeight;

    public double getCraneHeight(LengthUnits units) {
        return toUnits(craneHeight, units);
    }

    /** Where the hook is, in the coordinates of the crane's space. */
    public abstract Position getAbsoluteHookPosition();

    /** The crane takes {@code agent} onto its hook. */
    public void onLoading(T agent) {
    }

    /** The crane puts {@code agent} down. */
    public void onUnloading(T agent) {
    }
}
