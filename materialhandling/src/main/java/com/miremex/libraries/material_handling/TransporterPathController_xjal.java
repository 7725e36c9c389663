/*
 * Runs the movement of path-guided transporters on one path, as items sorted by head position and
 * linked to their neighbours. Enter requests wait in a list and are retried whenever the traffic
 * control might allow them or room frees. An entry inserts the item, places the agent and calls
 * the command back. moveTo sets a target and puts curved-segment enter and exit waypoints on the
 * item, which switch its speed as they are passed. Every change ends in reschedule, which restarts
 * blocked items that now have room and has the scheduler replan all events.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Position;
import com.miremex.engine.markup.MarkupSegment;
import com.miremex.engine.markup.MarkupSegmentArc;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.libraries.modules.core.CoreMath;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Moves the path-guided transporters on one path of a network (when
 * {@link MHLSettings#ENABLE_FREE_SPACE_FOR_LINE_GUIDED} is off): each is an item on the path
 * ({@link TransporterPathItem}), kept in order of offset. A transporter enters where there is
 * room (and the traffic control lets it), moves to its target at its maximum speed (slower on
 * curved segments), stops behind the transporter ahead, keeping its gap, and goes on when that one
 * moves away. The {@link TransporterPathScheduler} schedules the events of each item.
 */
public class TransporterPathController_xjal<T extends Agent> extends MHLBlock_xjal {
	private static final long serialVersionUID = 1L;

	/** Distances below this (meters) count as touching. */
	private static final double TOLERANCE = 1e-4;

	@MireMexCustomSerialization
	transient Path path;
	/** Items in order of offset, from the path's start. */
	@MireMexCustomSerialization
	private transient LinkedList<TransporterPathItem> items = new LinkedList<>();
	/** Transporters waiting to enter the path. */
	@MireMexCustomSerialization
	private transient List<TransporterPathEnterCommand> enterCommands = new ArrayList<>();
	@MireMexCustomSerialization
	private transient TransporterPathScheduler scheduler = new TransporterPathScheduler(this);

	public TransporterPathController_xjal(Engine engine, Agent owner, AgentList<? extends TransporterPathController_xjal> list) {
		super(engine, owner, list);
	}

	List<TransporterPathEnterCommand> getEnterCommands() {
		return enterCommands;
	}

	/** Whether the command's transporter fits in at its offset: no item nearer than the gap. */
	boolean canEnter(TransporterPathEnterCommand command) {
		// With a transporter limit, a full path refuses entry before any distances are checked.
		if (path.isLimitNumberOfTransporters() && items.size() >= path.getMaxNumberOfTransporters()) {
			return false;
		}
		double length = command.agent.getLength(AgentConstants.METER);
		double front = command.offset.getOffset();
		// low is the rear-most end along the path. Moving forward, the front is at the offset and
		// the body lies behind it, so with offset 10 and length 2, low is 8. Moving backward, the
		// body lies ahead, so low is 10.
		double low = command.offset.getMovementDirection() == PathMovementDirection.FORWARD ? front - length : front;
		double gap = TransporterExtension.ext(command.agent).getMinDistanceToObstacle(AgentConstants.METER);
		for (TransporterPathItem item : items) {
			double head = item.getHeadPosition();
			// Rejects an item whose span overlaps the new span widened by the gap on both sides.
			// For example, low 8, length 2 and gap 1 reject an item with head 12 and length 2,
			// since 10 < 11 and 12 > 7.
			if (head - item.getLength() < low + length + gap - TOLERANCE && head > low - gap + TOLERANCE) {
				return false;
			}
		}
		return true;
	}

	/** The transporter of {@code command} enters the path as soon as it may. */
	void requestEnter(TransporterPathEnterCommand command) {
		// A command already waiting is not added again, so repeated requests cannot make it enter
		// twice.
		if (!enterCommands.contains(command)) {
			enterCommands.add(command);
		}
		retryEnters();
	}

	/** The waiting transporters ask again whether they may enter (the control's rules changed). */
	void recalculate() {
		retryEnters();
	}

	private void retryEnters() {
		for (TransporterPathEnterCommand command : new ArrayList<>(enterCommands)) {
			// Re-checked against the live list, because the loop runs on a copy and earlier
			// entries in it trigger callbacks.
			if (enterCommands.contains(command) && getSettings().getTrafficControl().allowPathEnter(command)) {
				enter(command);
			}
		}
	}

	private void enter(TransporterPathEnterCommand command) {
		enterCommands.remove(command);
		TransporterPathItem item = new TransporterPathItem(this, command.agent, command.offset.getMovementDirection(), command.offset.getOffset());
		int index = 0;
		// The item goes before the first one whose head is at or beyond its own, which keeps the
		// list sorted by head position.
		while (index < items.size() && items.get(index).getHeadPosition() < item.getHeadPosition()) {
			index++;
		}
		items.add(index, item);
		relink();
		TransporterExtension.ext(command.agent).setPathItem(item);
		getSettings().describe(path).addTransporter(command.agent);
		placeAgent(item);
		command.setEntered(true);
		getSettings().getTrafficControl().onPathEnter(command);
		// Events are replanned before onEnterPath runs, so a callback that at once gives the item
		// a move starts from current neighbours and motion.
		reschedule();
		command.onEnterPath();
	}

	/** Moves {@code item} to the command's offset; the command is told when it is there. */
	void moveTo(TransporterPathItem item, TransporterPathMoveToCommand command) {
		item.setMoveToCommand(command);
		item.clearWaypoints();
		double from = item.getPosition();
		double to = command.getOffset().getOffset();
		// the curved segments on the way: slower from where the transporter enters one to where it leaves it
		List<MarkupSegmentArc> arcs = new ArrayList<>();
		List<double[]> spans = new ArrayList<>();
		double start = 0;
		// Segment lengths are summed into [start, end] spans in meters, and only the arcs and
		// their spans are kept.
		for (MarkupSegment segment : path) {
			double end = start + path.getSpace().toLengthUnits(segment.length(), AgentConstants.METER);
			if (segment instanceof MarkupSegmentArc) {
				arcs.add((MarkupSegmentArc) segment);
				spans.add(new double[] {start, end});
			}
			start = end;
		}
		boolean forward = item.getDirection() == PathMovementDirection.FORWARD;
		for (int k = 0; k < arcs.size(); k++) {
			// Moving backward, arcs are visited from the path's end, so waypoints are added in the
			// order they are passed.
			int i = forward ? k : arcs.size() - 1 - k;
			double[] span = spans.get(i);
			if (span[1] < Math.min(from, to) || span[0] > Math.max(from, to)) {
				continue;
			}
			// The enter point is clamped to the starting position. Moving forward from 5 with an
			// arc spanning 3 to 8, entry is at 5, so a transporter starting inside an arc slows at
			// once.
			item.addWaypoint(new TimedCallback(forward ? Math.max(span[0], from) : Math.min(span[1], from), new ICallback.OnCurvedSegmentEnter(this, arcs.get(i), item)));
			item.addWaypoint(new TimedCallback(forward ? Math.min(span[1], to) : Math.max(span[0], to), new ICallback.OnCurvedSegmentExit(this, arcs.get(i), item)));
		}
		// The move starts at the straight-segment speed; an enter waypoint at or ahead of the
		// start switches it to the curved speed.
		item.setMotion(speedOf(item, false), 0);
		reschedule();
	}

	/** Stops {@code item} where it is; it no longer moves to a target. */
	void stop(TransporterPathItem item) {
		item.setMoveToCommand(null);
		item.clearWaypoints();
		halt(item);
		reschedule();
	}

	/** Takes {@code item} off the path. */
	void removeItem(TransporterPathItem item) {
		if (!items.remove(item)) {
			return;
		}
		item.clearEvents();
		item.clearWaypoints();
		relink();
		TransporterExtension.ext(item.getAgent()).setPathItem(null);
		getSettings().describe(path).removeTransporter(item.getAgent());
		getSettings().getTrafficControl().resetPathOccupants(path, item.getAgent());
		reschedule();
		// The freed space may let waiting transporters in, so the enter requests are retried last.
		retryEnters();
	}

	/** The item reached the transporter ahead (or behind, moving backward): it waits there. */
	void onItemBlocked(TransporterPathItem item) {
		halt(item);
		reschedule();
	}

	/** A moving transporter passed the place where {@code command}'s transporter waits to enter. */
	void onEnterCommandReached(TransporterPathEnterCommand command) {
		retryEnters();
	}

	/** The item is at the offset of its move command. */
	void onTargetReached(TransporterPathItem item) {
		TransporterPathMoveToCommand command = item.getMoveToCommand();
		item.setMoveToCommand(null);
		item.clearWaypoints();
		halt(item);
		reschedule();
		// The command is called back only after the item is halted and events are replanned, so
		// its onMove can give a new move right away.
		if (command != null) {
			command.onMove(item.getAgent());
		}
	}

	void onCurvedSegmentEnter(MarkupSegmentArc segment, TransporterPathItem item) {
		placeAgent(item);
		item.setMotion(speedOf(item, true), 0);
		reschedule();
	}

	void onCurvedSegmentExit(MarkupSegmentArc segment, TransporterPathItem item) {
		placeAgent(item);
		item.setMotion(speedOf(item, false), 0);
		reschedule();
	}

	/** Maximum speed (meters per second) of the item's transporter on this path, on a curved segment or not. */
	private double speedOf(TransporterPathItem item, boolean curved) {
		TransporterExtension ext = TransporterExtension.ext(item.getAgent());
		double speed = curved ? ext.getMaximumSpeedOnCurvedSegment(AgentConstants.MPS) : ext.getMaximumSpeed(AgentConstants.MPS);
		return path.isLimitSpeed() ? Math.min(speed, path.getMaxSpeed(AgentConstants.MPS)) : speed;
	}

	private void halt(TransporterPathItem item) {
		placeAgent(item);
		item.setMotion(0, 0);
	}

	/**
	 * Starts the items that wait behind another while there is room again, then schedules the
	 * events of all.
	 */
	private void reschedule() {
		for (TransporterPathItem item : items) {
			if (item.isStopped() && item.getMoveToCommand() != null && hasRoom(item)) {
				// on a curved segment, the segment's exit is the next waypoint
				TimedCallback next = item.getNextWaypoint();
				// When the next waypoint is an arc exit the item is inside an arc, so it restarts
				// at the curved speed.
				item.setMotion(speedOf(item, next != null && next.callback instanceof ICallback.OnCurvedSegmentExit), 0);
			}
		}
		for (TransporterPathItem item : new ArrayList<>(items)) {
			// Items removed from the path while events are being scheduled are skipped; this is
			// why a copy is iterated.
			if (items.contains(item)) {
				scheduler.scheduleEvents(item);
			}
		}
	}

	private boolean hasRoom(TransporterPathItem item) {
		double free;
		if (item.getDirection() == PathMovementDirection.FORWARD) {
			TransporterPathItem next = item.getNextItem();
			// Moving forward, the free space runs from this item's front to the rear of the next
			// item; for example, a front at 10 and a next head at 15 with length 3 leave 2. Moving
			// backward, it runs to the previous item's head. With no neighbour, the room is
			// unlimited.
			free = next == null ? Double.POSITIVE_INFINITY : next.getHeadPosition() - next.getLength() - item.getPosition();
		} else {
			TransporterPathItem previous = item.getPreviousItem();
			free = previous == null ? Double.POSITIVE_INFINITY : item.getPosition() - previous.getHeadPosition();
		}
		// The item may start only when the free space exceeds its gap by more than TOLERANCE,
		// which keeps rounding from counting as room; with 2 free and a gap of 1 it moves.
		return free - item.getGapDistance() > TOLERANCE;
	}

	private void relink() {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).link(i == 0 ? null : items.get(i - 1), i == items.size() - 1 ? null : items.get(i + 1));
		}
	}

	/** Puts the item's transporter at its place on the path, facing its direction of movement. */
	private void placeAgent(TransporterPathItem item) {
		Position position = CoreMath.getPositionAtOffset(path, item.getCenterOffset(), AgentConstants.METER);
		if (item.getDirection() == PathMovementDirection.BACKWARD) {
			// Moving backward, the heading is turned half a turn and the pitch negated, so the
			// transporter faces the way it moves.
			position.verticalRotation = -position.verticalRotation;
			position.rotation += Math.PI;
		}
		item.getAgent().setPosition(position);
	}
}
