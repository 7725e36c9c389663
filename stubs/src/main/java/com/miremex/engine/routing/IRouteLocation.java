// Stand-in for the simulation engine (host): IRouteLocation.
package com.miremex.engine.routing;

import com.miremex.engine.Agent;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Level;

public interface IRouteLocation {
    Position getPosition();

    Level getLevel();

    /** The agent whose space holds the location: its level's space. */
    default Agent getSpace() {
        return getLevel().getSpace();
    }
}
