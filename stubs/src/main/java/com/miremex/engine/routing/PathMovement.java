// Stand-in for the simulation engine (host): PathMovement.
package com.miremex.engine.routing;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.IPath;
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
    public IRouteLocation getLocationAtOffset(double offset, LengthUnits units) {
        double d = units.convertTo(offset, this.units);
        boolean forward = endOffset >= startOffset;
        return new PathRouteLocation(path, forward ? startOffset + d : startOffset - d, this.units,
                forward ? PathMovementDirection.FORWARD : PathMovementDirection.BACKWARD);
    }
}
