/*
 * Wraps one Obstacle as a directed edge from one of its points to the other, so each side of an
 * obstacle can be handled separately. The public constructor builds the forward edge together with
 * its reversed twin. start and end are fixed at construction from the from-to vector and its
 * reverse, passed through ORCASolver.subtract and normalize.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Obstacle;

import java.io.Serializable;

/**
 * Represents a half of an {@link Obstacle}. Each {@link Obstacle} can take part
 * in local collision-avoidance as two {@link ObstacleEdge}s, each for its side.
 */
class ObstacleEdge implements Serializable {
    private static final long serialVersionUID = 1L;
    @MireMexCustomSerialization
    private final transient Obstacle obstacle;
    private final boolean reversed;

    final Point start;
    final Point end;
    private ObstacleEdge opposite;

    ObstacleEdge(Obstacle obstacle) {
        this(obstacle, false);
        // The twin is built with the private constructor, so its own opposite field stays null.
        opposite = new ObstacleEdge(obstacle, true);
    }

    private ObstacleEdge(Obstacle obstacle, boolean reversed) {
        this.obstacle = obstacle;
        this.reversed = reversed;
        start = ORCASolver.normalize(ORCASolver.subtract(this.getTo(), this.getFrom()));
        end = ORCASolver.normalize(ORCASolver.subtract(this.getFrom(), this.getTo()));
    }

    Point getFrom() {
        return reversed ? obstacle.getP2() : obstacle.getP1();
    }

    Point getTo() {
        return reversed ? obstacle.getP1() : obstacle.getP2();
    }

    Point getStart() {
        return start;
    }

    Point getEnd() {
        return end;
    }

    ObstacleEdge getOpposite() {
        return opposite;
    }

    Obstacle getObstacle() {
        return obstacle;
    }

    @Override
    public boolean equals(Object o) {
        // Only the obstacle is compared, so an edge and its opposite are equal and share a hash
        // code.
        if (o instanceof ObstacleEdge) {
            return obstacle.equals( ( (ObstacleEdge) o ).obstacle );
        }
        return false;
    }

    @Override
    public int hashCode() {
        return obstacle.hashCode();
    }
}
