// Stand-in for the simulation engine (host): PortMovement.
package com.miremex.engine.routing;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.markup.MarkupShape;

import java.io.Serializable;

/** A pass from one port (e.g. a level gate) to its paired port; it covers no distance in the plane. */
public class PortMovement implements IMovement, Serializable {
    private final MarkupPort source;
    private final MarkupPort target;
    private final Position sourcePosition = new Position();
    private final Position targetPosition = new Position();

    public PortMovement(MarkupPort source, MarkupPort target) {
        this.source = source;
        this.target = target;
    }

    public MarkupPort getSource() {
        return source;
    }

    public MarkupPort getTarget() {
        return target;
    }

    /** The point the pass starts at; set by the route builder. */
    public Position getSourcePosition() {
        return sourcePosition;
    }

    /** The point the pass ends at; set by the route builder. */
    public Position getTargetPosition() {
        return targetPosition;
    }

    @Override
    public double distance(LengthUnits units) {
        return 0;
    }

    @Override
    public MovementType getType() {
        return MovementType.PORT;
    }

    /** The level of the source port (null for a port that is no markup shape). */
    @Override
    public Level getLevel() {
        return source instanceof MarkupShape ? ((MarkupShape) source).getLevel() : null;
    }
}
