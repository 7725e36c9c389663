// Stand-in for the simulation engine (host): PathMovement.
package com.miremex.engine.routing;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupShape;
import java.io.Serializable;

public class PathMovement implements IMovement, Serializable {
    private final IPath<?> path;
    private final double startOffset;
    private final double endOffset;
    private final LengthUnits units;

    /** Movement along {@code path} from {@code startOffset} to {@code endOffset} (in {@code units}); backward when the end lies before the start. */
    public PathMovement(IPath<?> path, double startOffset, double endOffset, LengthUnits units) {
        this.path = path;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.units = units;
    }

    public IPath getPath() {
        return path;
    }

    @Override
    public INetworkMarkupElement getNetworkElement() {
        return path instanceof INetworkMarkupElement ? (INetworkMarkupElement) path : null;
    }

    /** Forward when the movement runs from the path's start toward its end. */
    public PathMovementDirection getDirection() {
        return endOffset >= startOffset ? PathMovementDirection.FORWARD : PathMovementDirection.BACKWARD;
    }

    @Override
    public boolean isMovingForward() {
        return getDirection() == PathMovementDirection.FORWARD;
    }

    /** True if {@code location} lies on this movement's path between its start and end offsets. */
    public boolean contains(IRouteLocation location) {
        if (!(location instanceof PathRouteLocation) || ((PathRouteLocation) location).getPath() != path) {
            return false;
        }
        double offset = ((PathRouteLocation) location).getOffset(units);
        return offset >= Math.min(startOffset, endOffset) && offset <= Math.max(startOffset, endOffset);
    }

    public double getSourceOffset(LengthUnits units) {
        return this.units.convertTo(startOffset, units);
    }

    public double getTargetOffset(LengthUnits units) {
        return this.units.convertTo(endOffset, units);
    }

    @Override
    public MovementType getType() {
        return MovementType.PATH;
    }

    /** The level of the path (null for a path that is no markup shape). */
    @Override
    public Level getLevel() {
        return path instanceof MarkupShape ? ((MarkupShape) path).getLevel() : null;
    }

    @Override
    public double distance(LengthUnits units) {
        return this.units.convertTo(Math.abs(endOffset - startOffset), units);
    }

    @Override
    public IRouteLocation getLocationAtOffset(double offset, LengthUnits units) {
        double d = units.convertTo(offset, this.units);
        boolean forward = endOffset >= startOffset;
        return new PathRouteLocation(path, forward ? startOffset + d : startOffset - d, this.units,
                forward ? PathMovementDirection.FORWARD : PathMovementDirection.BACKWARD);
    }
}
