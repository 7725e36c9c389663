/*
 * Per-agent flowchart state kept as an extension on the agent. Blocks write the timing, priority
 * and preemption fields directly, while the concrete extension supplies flags, the current block
 * and the out port. The movement helpers forward to the agent's own moveTo and jumpTo, always
 * passing the stored arrival callback. Only while inMarkup is set does updateFixedLocation ask the
 * block to place the agent.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.ArrivalCallback;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtAgentWithSpatialMetricsDelegate;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.INode;

/**
 * Flowchart state of an agent (the base of its entity extension, ExtEntityImpl): the values the
 * blocks keep for it. The route of out ports it is offered along is kept by ExtEntityImpl.
 */
abstract class EntityPortState extends ExtAgentWithSpatialMetricsDelegate<ExtAgentWithSpatialMetrics> implements ExtEntity {

	private static final long serialVersionUID = 1L;

	// values kept by the blocks
	double releaseTime;
	long sequenceNumber;
	double delayTime;
	double movingSpeed;
	double timeoutTime;
	double priority;
	double queuingKey;
	Agent preemptor;
	Agent preemptingAgent;

	/** Set while the agent is placed by the animation location of the block it is in. */
	private boolean inMarkup;

	EntityPortState(Agent agent) {
		super(agent);
	}

	void setInMarkup(boolean inMarkup) {
		this.inMarkup = inMarkup;
	}

	/** Puts the agent at its place in the animation location of its block again. */
	void updateFixedLocation() {
		FlowchartBlock block = currentBlock();
		// Does nothing unless the flag is set and the current block can place agents. Passing true
		// places only this agent, and the returned result is not used.
		if (inMarkup && block instanceof EntityLocationUpdater) {
			((EntityLocationUpdater) block).updateCoordinates(getAgent(), true);
		}
	}

	abstract boolean hasFlag(int flag);

	abstract void setFlag(int flag);

	abstract void clearFlag(int flag);

	abstract void enterFlowchartBlock(FlowchartBlock block);

	public abstract void setFlowchartActivityType(FlowchartActivityType activityType, FlowchartBlock block);

	abstract void setOutPort(OutPort port);

	abstract OutPort getOutPort();

	abstract boolean hasReadyNotificationLock(OutPort port);

	abstract void finishTransfer();

	// ---- carried by another entity (Pickup, Batch) and moving (MoveTo), stored (rack) ----

	/** True while the agent is carried inside another entity instead of being in a block. */
	boolean detached;
	/** Whether the agent is shown (a rack drawing only its cells hides the agents it stores). */
	boolean visible = true;
	/** Told when a movement started here ends. */
	ArrivalCallback arrivalCallback;
	/**
	 * Kept in speedUnit and accelerationUnit, which default to metres per second and metres per
	 * second squared; setTransportation sets all five together.
	 */
	double transportSpeed, transportAcceleration, transportDeceleration;
	SpeedUnits speedUnit = SpeedUnits.MPS;
	AccelerationUnits accelerationUnit = AccelerationUnits.MPS_SQ;

	void setDetached(boolean detached) {
		this.detached = detached;
	}

	/** The agent is back in the flowchart: no longer carried and offered nowhere. */
	void reset() {
		// Clears detached before finishTransfer, so the agent is neither carried nor offered
		// anywhere afterwards.
		detached = false;
		finishTransfer();
	}

	void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Speed, acceleration and deceleration the agent is carried with, in the given units. */
	void setTransportation(double speed, double acceleration, double deceleration, SpeedUnits speedUnit, AccelerationUnits accelerationUnit) {
		transportSpeed = speed;
		transportAcceleration = acceleration;
		transportDeceleration = deceleration;
		this.speedUnit = speedUnit;
		this.accelerationUnit = accelerationUnit;
	}

	SpeedUnits getSpeedUnit() {
		return speedUnit;
	}

	AccelerationUnits getAccelerationUnit() {
		return accelerationUnit;
	}

	void setArrivalCallback(ArrivalCallback callback) {
		arrivalCallback = callback;
	}

	void moveTo(Position p) {
		// Every move passes the stored arrivalCallback, which is null when none was set.
		getAgent().moveTo(p.x, p.y, p.z, arrivalCallback);
	}

	/** Moves to the point in the node; the agent is at that node from then on. */
	void moveTo(INode node, Position p) {
		// The node is set before the move starts, so the agent is at that node during the whole
		// trip.
		getAgent().setNetworkNode(node);
		moveTo(p);
	}

	void moveToStraight(Position p) {
		// Uses the same call as an ordinary move; no separate straight-line path is taken here.
		moveTo(p);
	}

	void moveToInTime(Position p, double tripTime) {
		getAgent().moveToInTime(p.x, p.y, p.z, tripTime, arrivalCallback);
	}

	void moveToInTime(INode node, Position p, double tripTime) {
		getAgent().setNetworkNode(node);
		moveToInTime(p, tripTime);
	}

	void moveToStraightInTime(Position p, double tripTime) {
		moveToInTime(p, tripTime);
	}

	void jumpTo(Position p) {
		getAgent().jumpTo(p);
	}

	void jumpTo(INode node, Position p) {
		// Unlike the node variant of moveTo, the node and position are set together in one call,
		// with no movement.
		getAgent().setNetworkNode(node, p);
	}
}
