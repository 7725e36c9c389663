// Stand-in for the simulation engine (host): GISRegion.
package com.miremex.engine.markup;

import com.miremex.engine.Position;
import java.io.Serializable;

public class GISRegion implements INode, Serializable {
    public String getName() {
        return getClass().getSimpleName();
    }

    /** The stand-in has no GIS map, so a region has no positions. */
    public Position getPosition(int index, int count, Position out) {
        throw new UnsupportedOperationException("GIS regions have no geometry in the engine stand-in");
    }
}
