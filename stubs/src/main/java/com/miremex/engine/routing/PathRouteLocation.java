// Stand-in for the simulation engine (host): PathRouteLocation, a place at an offset along a path.
package com.miremex.engine.routing;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.markup.IMarkupSegment;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupShape;

import java.io.Serializable;

public class PathRouteLocation implements IRouteLocation, Serializable {
    private final IPath<?> path;
    private final double offset;
    private final LengthUnits units;
    private final PathMovementDirection direction;

    public PathRouteLocation(IPath<?> path, double offset, LengthUnits units, PathMovementDirection direction) {
        this.path = path;
        this.offset = offset;
        this.units = units;
        this.direction = direction;
    }

    public IPath<?> getPath() {
        return path;
    }

    /** The path, when it is a network element. */
    @Override
    public INetworkMarkupElement getNetworkElement() {
        return path instanceof INetworkMarkupElement ? (INetworkMarkupElement) path : null;
    }

    /** The network of the path, or null. */
    @Override
    public INetwork getNetwork() {
        return path instanceof Path ? ((Path) path).getNetwork() : null;
    }

    @Override
    public Level getLevel() {
        return path instanceof MarkupShape ? ((MarkupShape) path).getLevel() : null;
    }

    /** Offset from the path start, in {@code units}. */
    public double getOffset(LengthUnits units) {
        return this.units.convertTo(offset, units);
    }

    public PathMovementDirection getDirection() {
        return direction;
    }

    /** The point at the offset (clamped to the path), turned along the direction of movement. */
    @Override
    public Position getPosition() {
        double rest = Math.max(0, path.getSpace().toPixels(offset, units));
        Position p = new Position();
        for (int i = 0; i < path.getSegmentCount(); i++) {
            IMarkupSegment segment = path.getSegment(i);
            double length = segment.length();
            if (rest <= length || i == path.getSegmentCount() - 1) {
                segment.getPositionAtOffset(Math.min(rest, length), p);
                break;
            }
            rest -= length;
        }
        if (direction == PathMovementDirection.BACKWARD) {
            p.rotation += Math.PI;
        }
        return p;
    }
}
