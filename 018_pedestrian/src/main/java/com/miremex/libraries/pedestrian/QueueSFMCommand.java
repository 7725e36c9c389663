/*
 * QUEUE_SFM path command carrying a speed, a distance and the target node, which it reports as its
 * path node.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

class QueueSFMCommand extends PedPathCommand implements Serializable {
    private static final long serialVersionUID = 1L;

    private PathNode<AttractorLocation> node;

	private double distance;
	private double speed;

	/**
	 * Arguments come as speed, distance, node, unlike the field order.
	 */
	QueueSFMCommand(double speed, double distance, PathNode<AttractorLocation> node) {
        this.node = node;
        this.distance = distance;
		this.speed = speed;
	}

	double getSpeed() {
		return speed;
	}

	double getDistance() {
        return distance;
    }

    @Override
    protected PathNode<AttractorLocation> getPathNode() {
        return node;
    }

    @Override
    protected PedConstants.ActionType getType() {
        return PedConstants.ActionType.QUEUE_SFM;
    }
}
