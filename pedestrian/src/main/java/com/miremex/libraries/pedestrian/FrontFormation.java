package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Formation that places followers side by side with the leader, alternately on the positive and
 * the negative Y side of the leader's frame, with a 0.75&nbsp;m gap between neighbours. Distances
 * take the actual radius of each pedestrian into account, so mixed sizes do not overlap.
 */
class FrontFormation extends AbstractFormation implements Serializable {
	private static final long serialVersionUID = 1L;
	// Gap between neighbouring pedestrians, in meters
	private final static double spacing = 0.75;

	@Override
	public PedConstants.GroupFormation getFormation() {
		return PedConstants.GroupFormation.FRONT;
	}

	private Map<Agent, Point> offsets = new HashMap<>();

	protected FrontFormation() {
	}

	protected Map<Agent, Point> getOffsets() {
		return this.offsets;
	}

	@Override
	protected void updateOffsets() {
		getOffsets().clear();
		Agent leader = getGroup().getLeader();
		// There is no member to be the leader
		if (leader == null) return;
		// The leader offsets are all zeroes
		getOffsets().put(leader, new Point());
		PedExtension leaderAccess = PedExtension.findExtension(leader);
		// Next free positions on both sides of the leader, in meters
		double offsetRight = leaderAccess.getRadius() + spacing;
		double offsetLeft = -offsetRight;
		// Counting starts at 1, so the first follower goes to the positive side and the second to
		// the negative side, alternating from there.
		int followers = 1;
		for (Agent ped : getGroup()) {
			if (leader == ped) continue;
			PedExtension pedAccess = PedExtension.findExtension(ped);
			double linear;
			if (followers % 2 == 0) {
				linear = offsetLeft - pedAccess.getRadius();
				offsetLeft -= pedAccess.getDiameter() + spacing;
			} else {
				// With leader radius 0.25 and all radii 0.25, followers land at +1.25, -1.25,
				// +2.25 and -2.25 m.
				linear = offsetRight + pedAccess.getRadius();
				offsetRight += pedAccess.getDiameter() + spacing;
			}
			// Only Y is set, so the followers form a line across the leader's heading.
			getOffsets().put(ped, new Point(0, metersToPixels(linear)));
			followers++;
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
