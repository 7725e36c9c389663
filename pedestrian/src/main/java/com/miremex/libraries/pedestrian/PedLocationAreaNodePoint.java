/*
 * An area of a single point that is reset to a fresh random point of the node state on every
 * random-point request, before the base class works from it, so repeated calls give different
 * points of the node.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Point;

/**
 * A point of an area node bound to the node's state: each random point asked for is a new random
 * point of the node.
 */
class PedLocationAreaNodePoint extends PointArea {
	private static final long serialVersionUID = 1L;

	private final PedAreaNodeState state;

	PedLocationAreaNodePoint(PedLevel_xjal level, PedAreaNodeState state) {
		super(level, state.randomPoint());
		this.state = state;
	}

	@Override
	public Point getRandomPoint(PedSettings settings, Point newPoint) {
		getPoint().setLocation(state.randomPoint());
		return super.getRandomPoint(settings, newPoint);
	}
}
