/*
 * Wraps an obstacle segment as a directed edge, running from P1 to P2, or from P2 to P1 when
 * reversed. The public constructor builds the forward edge and also its reversed partner. Equality
 * and hash code depend only on the obstacle, so an edge and its reverse compare equal.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Obstacle;

import java.io.Serializable;

class ObstacleEdge implements Serializable {

	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient Obstacle obstacle;
	private final boolean reversed;

	final Point startNormal, endNormal;

	private ObstacleEdge reverse;

	ObstacleEdge(Obstacle obstacle) {
		this(obstacle, false);
		// Only the forward edge gets a partner; the private constructor leaves reverse unset.
		this.reverse = new ObstacleEdge(obstacle, true);
	}

	private ObstacleEdge(Obstacle obstacle, boolean reversed) {
		this.obstacle = obstacle;
		this.reversed = reversed;
		// getStartPoint and getEndPoint read obstacle and reversed, so these must be assigned
		// before the normals. The start normal comes from the end-to-start direction and the end
		// normal from the opposite direction.
		this.startNormal = ORCASolver.normal(ORCASolver.direction(getEndPoint(), getStartPoint())); // reversed
		this.endNormal = ORCASolver.normal(ORCASolver.direction(getStartPoint(), getEndPoint())); // non-reversed
	}

	Point getStartPoint() {
		return reversed ? obstacle.getP2() : obstacle.getP1();
	}

	Point getEndPoint() {
		return reversed ? obstacle.getP1() : obstacle.getP2();
	}

	Point getStartNormal() {
		return startNormal;
	}

	Point getEndNormal() {
		return endNormal;
	}

	ObstacleEdge getReverse() {
		return reverse;
	}

	Obstacle getObstacle() {
		return obstacle;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ObstacleEdge)) return false;
		return obstacle.equals(((ObstacleEdge) obj).obstacle);
	}

	@Override
	public int hashCode() {
		return obstacle.hashCode();
	}

}
