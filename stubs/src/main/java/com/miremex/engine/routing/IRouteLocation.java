// Stand-in for the simulation engine (host): IRouteLocation.
package com.miremex.engine.routing;

import com.miremex.engine.Agent;
import com.miremex.engine.Position;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.Level;

public interface IRouteLocation {
    Position getPosition();

    Level getLevel();

    /** The network element (node or path) the location is on, or null. */
    default INetworkMarkupElement getNetworkElement() {
        return null;
    }

    /** The network the location lies in, or null. */
    default INetwork getNetwork() {
        return null;
    }

    /** The agent whose space holds the location: its level's space. */
    default Agent getSpace() {
        return getLevel().getSpace();
    }
}
