package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for pedestrian group formations. Keeps one target placement per group member and
 * moves it to the leader's position plus the member's offset, rotated by the leader's heading.
 * Subclasses only define how the per-pedestrian offsets are computed.
 */
abstract class AbstractFormation implements PedFormation, PedGroupListener, Serializable {
	private static final long serialVersionUID = 1L;
	// Tolerance handed to each member's target placement
	private static final double tolerance = 0.1;

	@MireMexCustomSerialization
	protected transient PedGroup group;
	protected Map<Agent, PedAreaPlacement> members = new HashMap<>();

	protected AbstractFormation() {
	}

	@Override
	public abstract PedConstants.GroupFormation getFormation();

	protected void setGroup(PedGroup pedGroup) {
		group = pedGroup;
		rebuild();
	}

	protected PedGroup getGroup() {
		return this.group;
	}

	/**
	 * Order matters: offsets are computed first, then a fresh placement is made for each current
	 * member, then positions are set. Placements returned by findTarget() before this call are no
	 * longer moved by update().
	 */
	protected void rebuild() {
		updateOffsets();
		members.clear();
		for (Agent ag : group.getPeds()) {
			final Point initialPoint = new Point();
			// The same Point is passed to the area and to the placement as its target point.
			// update() later moves it through the area.
			PointArea area = new PointArea(null, initialPoint);
			PedAreaPlacement pedAreaPlacement = new PedAreaPlacement<>(area, initialPoint, tolerance);
			members.put(ag, pedAreaPlacement);
		}
		update();
	}

	/**
	 * Returns the offset point for the specified pedestrian, i.e. its position relative to the
	 * leader in the leader's coordinate frame. In pixels.
	 */
	protected abstract Point getOffset(Agent ped);

	/**
	 * Updates the group position offsets. Called each time the group is rebuilt, e.g. when
	 * the group size or the leader changes.
	 */
	protected abstract void updateOffsets();

	@Override
	public void update() {
		Agent leader = group.getLeader();
		if (leader == null) return;

		PedExtension leaderAccess = PedAgentAccess.getExtension(leader);
		Vector2D velocityVector2D = leaderAccess.getVelocityVector();
		Point leaderPosition = leaderAccess.getPosition();
		// Without movement the heading defaults to the +X direction
		double cosA = 1;
		double sinA = 0;
		// This guard avoids dividing by zero. For example, velocity (3, 4) has length 5, so cosA =
		// 0.6 and sinA = 0.8.
		if (velocityVector2D.length() > 0) {
			cosA = velocityVector2D.getX() / velocityVector2D.length();
			sinA = velocityVector2D.getY() / velocityVector2D.length();
		}
		// Every member visited here must have a placement in members, put there by the last
		// rebuild().
		for (Agent ped : group) {
			double x;
			double y;
			if (ped == group.getLeader()) {
				// The leader's point will be where the leader is
				x = leaderPosition.x;
				y = leaderPosition.y;
			} else {
				// Rotate the local offset by the leader's heading and add it to the leader's point
				Point pegLocal = getOffset(ped);
				// This is a standard 2D rotation. With offset (10, 0) and heading (0, 1), the
				// point is (leaderPosition.x, leaderPosition.y + 10).
				x = leaderPosition.x + pegLocal.x * cosA - pegLocal.y * sinA;
				y = leaderPosition.y + pegLocal.x * sinA + pegLocal.y * cosA;
			}
			((PointArea) members.get(ped).getArea()).getPoint().setLocation(x, y);
		}
	}

	@Override
	public PedAreaPlacement findTarget(Agent ped) {
		return members.get(ped);
	}

	/**
	 * Called after the group is assembled
	 */
	@Override
	public void groupAssembled(PedGroup group) {
	}

	@Override
	public void groupDisassembled(PedGroup group) {
		if (group == getGroup()) {
			onDisassembled();
			releaseGroup();
		}
	}

	@Override
	public void leaderChanged(PedGroup group, Agent newLeader, Agent oldLeader) {
		if (group == getGroup()) onLeaderChanged(newLeader, oldLeader);
	}

	@Override
	public void pedRemoved(PedGroup group, Agent pedWalk) {
		if (group == getGroup()) onPedRemoved(pedWalk);
	}

	@Override
	public void pedAdded(PedGroup group, Agent pedWalk) {
		if (group == getGroup()) onPedAdded(pedWalk);
	}

	@Override
	public void formationChanged(PedGroup group, PedFormation oldFormation,
								 PedFormation newFormation) {
		// Switching to this same formation keeps the group. Only a different new formation
		// releases it.
		if (group == getGroup() && newFormation != this) {
			onFormationChanged();
			releaseGroup();
		}
	}

	protected void onDisassembled() {
	}

	protected void onFormationChanged() {
	}

	protected void onPedAdded(Agent ped) {
		rebuild();
	}

	protected void onPedRemoved(Agent ped) {
		rebuild();
	}

	protected void onLeaderChanged(Agent newLeader, Agent oldLeader) {
		rebuild();
	}

	protected void releaseGroup() {
		group = null;
	}

	/**
	 * Converts from meters to pixels
	 *
	 * @param meters length in meters
	 * @return pixels
	 */
	protected double metersToPixels(double meters) {
		// This needs a group with a non-null leader.
		return group.getLeader().getSpace().toPixels(meters, AgentConstants.METER);
	}
}
