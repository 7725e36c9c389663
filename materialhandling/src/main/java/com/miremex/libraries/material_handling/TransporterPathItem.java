/*
 * Keeps one transporter's state on a path: a fixed direction, a base offset, and a motion profile
 * started at some time. From these the current front position is worked out on demand. setMotion
 * rebases the offset to the current position before it installs a new profile, so positions stay
 * continuous across speed changes. The item also holds its links to its neighbours, its scheduled
 * events, its curved-segment waypoints and the move command it is carrying out.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.PathMovementDirection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A path-guided transporter on a path of its network, kept by the path's controller. Its front
 * (the end ahead in its direction of movement) is at {@code offset} when its motion profile
 * starts, and moves with the profile: forward the offset grows, backward it shrinks (the profile's
 * speed is negative). Items on a path are linked by offset: the next item is further along the
 * path, the previous one nearer its start.
 */
class TransporterPathItem implements Serializable {
	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient Agent agent;
	@MireMexCustomSerialization
	private final transient TransporterPathController_xjal<?> owner;
	private final PathMovementDirection direction;
	private double offset;
	/**
	 * A new item starts stationary, so it stays where it entered until the controller sets a
	 * motion.
	 */
	private ItemMotionProfile motion = ItemMotionProfile.ZERO;
	@MireMexCustomSerialization
	private transient TransporterPathItem nextItem, previousItem;
	private final List<EventExecutor.Event> events = new ArrayList<>();
	private EventExecutor.Event waypointEvent;
	/** Callbacks at offsets ahead on the path (curved segments), in the order they are passed. */
	private final LinkedList<TimedCallback> waypoints = new LinkedList<>();
	private TransporterPathMoveToCommand moveToCommand;

	TransporterPathItem(TransporterPathController_xjal<?> owner, Agent agent, PathMovementDirection direction, double offset) {
		this.owner = owner;
		this.agent = agent;
		this.direction = direction;
		this.offset = offset;
	}

	Agent getAgent() {
		return agent;
	}

	TransporterPathController_xjal<?> getOwner() {
		return owner;
	}

	Path getPath() {
		return owner.path;
	}

	PathMovementDirection getDirection() {
		return direction;
	}

	double getLength() {
		return agent.getLength(AgentConstants.METER);
	}

	/** The distance kept to the transporter ahead, in meters. */
	double getGapDistance() {
		return TransporterExtension.ext(agent).getMinDistanceToObstacle(AgentConstants.METER);
	}

	ItemMotionProfile getMotionProfile() {
		return motion;
	}

	double getProfileStartTime() {
		return motion.startTime;
	}

	/** Offset of the front of the transporter now, in meters from the path's start. */
	double getPosition() {
		// offset plus the distance the profile has covered by the current time in seconds; moving
		// backward, that distance is negative.
		return offset + motion.distanceAt(owner.time(AgentConstants.SECOND));
	}

	double getDistance() {
		return getPosition();
	}

	double getCurrentOffset() {
		return getPosition();
	}

	/** Offset of the end of the transporter further along the path. */
	double getHeadPosition() {
		// Moving forward, the front is the head. Moving backward, the body lies ahead of the
		// front, so a 2 m transporter at position 10 has its head at 12.
		return direction == PathMovementDirection.FORWARD ? getPosition() : getPosition() + getLength();
	}

	double getCenterOffset() {
		// Half a length behind the front in the direction of travel: at 10 with length 2, this
		// gives 9 moving forward and 11 moving backward.
		return direction == PathMovementDirection.FORWARD ? getPosition() - getLength() / 2 : getPosition() + getLength() / 2;
	}

	/** Speed along the path now (negative backward), in meters per second. */
	double getSpeed() {
		return motion.speedAt(owner.time(AgentConstants.SECOND));
	}

	/** Moves on from where the transporter is now at {@code speed} (in its direction) changing by {@code acceleration}. */
	void setMotion(double speed, double acceleration) {
		// Rebasing first keeps the position continuous: an item that has moved from 0 to 4 m keeps
		// 4 as its new base when its speed changes.
		offset = getPosition();
		double sign = direction == PathMovementDirection.FORWARD ? 1 : -1;
		// Speed and acceleration come in as magnitudes and are signed here by direction; zero for
		// both gives the shared stationary profile.
		motion = speed == 0 && acceleration == 0 ? ItemMotionProfile.ZERO
				: new ItemMotionProfile(owner.time(AgentConstants.SECOND), sign * speed, sign * acceleration);
	}

	boolean isStopped() {
		return motion.isStationary();
	}

	TransporterPathItem getNextItem() {
		return nextItem;
	}

	TransporterPathItem getPreviousItem() {
		return previousItem;
	}

	void link(TransporterPathItem previous, TransporterPathItem next) {
		this.previousItem = previous;
		this.nextItem = next;
	}

	void addEvent(EventExecutor.Event event) {
		events.add(event);
	}

	/** Cancels the item's pending blocking, obstacle and target events (not its waypoint event). */
	void clearEvents() {
		events.stream().filter(EventExecutor.Event::isScheduled).forEach(EventExecutor.Event::cancel);
		events.clear();
	}

	void setWaypointEvent(EventExecutor.Event event) {
		// Setting a new waypoint event cancels a previous one that is still scheduled, so at most
		// one is pending.
		clearWaypointEvent();
		waypointEvent = event;
	}

	void clearWaypointEvent() {
		if (waypointEvent != null && waypointEvent.isScheduled()) {
			waypointEvent.cancel();
		}
		waypointEvent = null;
	}

	void addWaypoint(TimedCallback waypoint) {
		waypoints.add(waypoint);
	}

	void clearWaypoints() {
		// Clearing the waypoints also cancels their pending event, so an old arc callback cannot
		// fire after the move changes.
		clearWaypointEvent();
		waypoints.clear();
	}

	TimedCallback getNextWaypoint() {
		return waypoints.peekFirst();
	}

	void advanceWaypoint() {
		waypoints.pollFirst();
	}

	TransporterPathMoveToCommand getMoveToCommand() {
		return moveToCommand;
	}

	void setMoveToCommand(TransporterPathMoveToCommand moveToCommand) {
		this.moveToCommand = moveToCommand;
	}

	@Override
	public String toString() {
		return "TransporterPathItem{agent=" + agent + ", position=" + getPosition() + ", direction=" + direction + "}";
	}
}
