package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;

import java.io.Serializable;

/**
 * Free-movement formation. Implemented as an {@link AbstractFormation} with zero offsets and a
 * position-only {@link #update()}: every member's target is the leader's position, no rotation
 * is applied.
 */
class SwarmFormation extends AbstractFormation implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * This instance is shared by all swarm formations and every member, so it must not be
	 * modified.
	 */
	private final static Point zeroOffset = new Point();

	public SwarmFormation() {
	}

	@Override
	public PedConstants.GroupFormation getFormation() {
		return PedConstants.GroupFormation.SWARM;
	}

	@Override
	protected void updateOffsets() {
		// No offsets to compute - every member targets the leader's position
	}

	@Override
	public void update() {
		// No heading is needed because every offset is zero. Each member's target point is set to
		// the leader's position.
		Agent leader = group.getLeader();
		if (leader == null) return;
		Point leaderPosition = PedAgentAccess.getExtension(leader).getPosition();
		for (Agent ped : group) {
			((PointArea) members.get(ped).getArea()).getPoint().setLocation(leaderPosition);
		}
	}

	@Override
	protected Point getOffset(Agent ped) {
		return zeroOffset;
	}
}
