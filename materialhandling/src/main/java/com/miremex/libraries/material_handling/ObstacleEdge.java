package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Obstacle;

import java.io.Serializable;

/**
 * Edge of an obstacle in normal or reversed direction.
 *
 */
class ObstacleEdge implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs the edge representing passed edge of an obstacle.
     *
     * @param obstacle obstacle to cache edges for
     */
    ObstacleEdge(Obstacle obstacle) {
        // The public constructor builds the forward edge and its reversed partner. The partner is
        // made through the private constructor, so its own getReverseEdge() returns null.
        this(obstacle, false);
        reverseEdge = new ObstacleEdge(obstacle, true);
    }

    /**
     * Constructs the edge of the given obstacle in the direction of normal or reversed.
     *
     * @param obstacle obstacle to define the edge for
     * @param reversed whether the edge should be reversed
     */
    private ObstacleEdge(Obstacle obstacle, boolean reversed) {
        // obstacle and reversed must be set first, because getStartPoint and getEndPoint read them
        // for the projections below.
        this.obstacle = obstacle;
        this.reversed = reversed;

        // Unit vectors in opposite directions. For P1 (0,0) and P2 (3,4), the forward edge gets
        // (0.6, 0.8) and (-0.6, -0.8), and the reversed edge gets them swapped.
        startProjection = ORCASolver.normalize(
                ORCASolver.subtract(getEndPoint(), getStartPoint()));
        endProjection = ORCASolver.normalize(
                ORCASolver.subtract(getStartPoint(), getEndPoint()));
    }

    /**
     * Returns the start point of the edge.
     *
     * @return local start point of edge
     */
    Point getStartPoint() {
        return reversed ? obstacle.getP2() : obstacle.getP1();
    }

    /**
     * Returns the end point of the edge.
     *
     * @return local end point of edge
     */
    Point getEndPoint() {
        return reversed ? obstacle.getP1() : obstacle.getP2();
    }


    /**
     * Returns normalized {@link #getEndPoint()} - {@link #getStartPoint()}
     *
     * @return vector representing edge direction
     */
    Point getStartProjection() {
        return startProjection;
    }

    /**
     * Returns normalized {@link #getStartPoint()} - {@link #getEndPoint()}
     *
     * @return vector representing reversed edge direction
     */
    Point getEndProjection() {
        return endProjection;
    }

    /**
     * Returns edge reversed in comparison with {@code this}.
     *
     * @return the reversed edge
     */
    ObstacleEdge getReverseEdge() {
        return reverseEdge;
    }

    /**
     * Returns the initial obstacle used to define this edge.
     *
     * @return the obstacle
     */
    Obstacle getObstacle() {
        return obstacle;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ObstacleEdge) {
            return obstacle.equals(((ObstacleEdge) obj).obstacle);
        }

        return false;
    }

    /**
     * Must stay consistent with equals, which compares only the obstacle.
     */
    public int hashCode() {
        return obstacle.hashCode();
    }

    /**
     * Reversed obstacle edge.
     */
    private ObstacleEdge reverseEdge;

    /**
     * The obstacle whose edge to represent.
     */
    @MireMexCustomSerialization
    private final transient Obstacle obstacle;

    /**
     * Whether this obstacle represents a reversed direction.
     */
    private final boolean reversed;

    /**
     * Precalculated normalized edge directions.
     */
    final Point startProjection, endProjection;
}
