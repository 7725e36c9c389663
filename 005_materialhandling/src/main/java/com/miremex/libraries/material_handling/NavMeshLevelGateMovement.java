/*
 * Represents crossing a level gate as a zero-length movement that starts and ends at the gate's
 * centroid, while keeping the gate's left and right ends as a segment on the gate's level.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.routing.PlainMovement;

public class NavMeshLevelGateMovement extends PlainMovement {

    private static final long serialVersionUID = 1L;

    private final LevelGateSegment segment;

    NavMeshLevelGateMovement(LevelGate gate) {
        super(gate.getLevel(), new Point(gate.getCentroid()), new Point(gate.getCentroid()));
        this.segment = new LevelGateSegment(gate.getLevel(), gate.getLeft(), gate.getRight());
    }

    GateSegment getSegment() {
        return segment;
    }

    @Override
    public double distance(LengthUnits unit) {
        // Start and end are the same point, so the length is zero in any unit.
        return 0;
    }
}
