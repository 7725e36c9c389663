package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Formation that arranges pedestrians one after another along the X axis of the leader's
 * frame, with a 0.75&nbsp;m gap between neighbours. Distances take the actual radius of each
 * pedestrian into account, so mixed sizes do not overlap.
 */
class ChainFormation extends AbstractFormation implements Serializable {
	private static final long serialVersionUID = 1L;

	// Gap between neighbouring pedestrians, in meters
	private final static double spacing = 0.75;
	private Map<Agent, Point> offsets = new HashMap<>();

	@Override
	public PedConstants.GroupFormation getFormation() {
		return PedConstants.GroupFormation.CHAIN;
	}

	public ChainFormation() {
	}

	protected Map<Agent, Point> getOffsets() {
		return offsets;
	}

	@Override
	protected void updateOffsets() {
		getOffsets().clear();
		Agent leader = getGroup().getLeader();
		if (leader == null) return;
		getOffsets().put(leader, new Point());
		// offset is the near edge, in meters, of the next free slot along X. It starts at the
		// leader's radius plus the gap.
		double offset = PedExtension.findExtension(leader).getRadius() + spacing;
		// place the followers one after another along the X axis of the leader's frame
		for (Agent ped : getGroup()) {
			if (leader == ped) continue;
			PedExtension pedAccess = PedExtension.findExtension(ped);
			// With leader radius 0.25 and follower radius 0.25, the first follower's centre is at
			// 0.25 + 0.75 + 0.25 = 1.25 m. offset then becomes 2.0, so a second follower of the
			// same size sits at 2.25 m.
			double linear = offset + pedAccess.getRadius();
			getOffsets().put(ped, new Point(metersToPixels(linear), 0));
			offset += pedAccess.getDiameter() + spacing;
		}
	}

	@Override
	protected Point getOffset(Agent ped) {
		return offsets.get(ped);
	}

	@Override
	protected void releaseGroup() {
		offsets = null;
		super.releaseGroup();
	}
}
