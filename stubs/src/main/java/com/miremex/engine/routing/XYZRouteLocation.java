// Stand-in for the simulation engine (host): XYZRouteLocation, a free place in a level.
package com.miremex.engine.routing;

import com.miremex.engine.Position;
import com.miremex.engine.markup.Level;

import java.io.Serializable;

public class XYZRouteLocation implements IRouteLocation, Serializable {
    private final Level level;
    private final Position position;

    public XYZRouteLocation(Level level, Position position) {
        this.level = level;
        this.position = position;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public Position getPosition() {
        return position;
    }
}
