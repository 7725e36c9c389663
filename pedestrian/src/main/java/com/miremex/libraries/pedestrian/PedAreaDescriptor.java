/*
 * Pushes the block's parameters onto its area node at creation and registers itself as that area's
 * data source, receiving the callbacks for agents that approach, enter and leave. onReadyToEnter
 * counts a refusal once per wait, using the refused set to ignore repeated calls; entering or
 * cancelling clears that mark. Entry and exit also set and clear this descriptor on the agent's
 * pedestrian extension. Occupancy queries all read the area's own agent collection.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.AreaAccessRestrictionType;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.descriptors.IAreaDataSource;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The rules of an area node for pedestrians: whether its access is restricted (closed, or at most
 * {@link #capacity} pedestrians inside at once) and the highest speed in it. Pedestrians that may
 * not enter wait at its border (the restricted area of the level takes them in when the area
 * allows); the descriptor counts those that had to wait.
 */
public class PedAreaDescriptor<T extends Agent> extends PedBlock_xjal implements IAreaDataSource {
	private static final long serialVersionUID = 1L;

	public AreaNode<?> area;
	public boolean restrictAccess;
	public AreaAccessRestrictionType restrictionType;
	public int capacity;
	public boolean avoidIfClosed;
	/** Highest speed in the area, in meters per second (infinity for none). */
	public double maxSpeed;

	/**
	 * A set, so repeated onReadyToEnter calls add at most one refusal per wait; an agent refused,
	 * cancelled and refused again counts twice.
	 */
	private final Set<Agent> refused = new LinkedHashSet<>();
	private int refusals;

	public PedAreaDescriptor(Engine engine, Agent owner, AgentList<? extends PedAreaDescriptor> population) {
		super(engine, owner, population);
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		restrictAccess = false;
		restrictionType = AreaAccessRestrictionType.AREA_ACCESS_RESTRICTION_MANUAL;
		capacity = 10;
		avoidIfClosed = false;
		maxSpeed = Double.POSITIVE_INFINITY;
	}

	/** The rules go to the area before the level's restricted areas are built (with its first pedestrian). */
	@Override
	public void doCreate() {
		super.doCreate();
		if (area == null) {
			error(Messages.ValidationMessage.PARAMETER_IS_NOT_SPECIFIED.formatMessage("area"));
		}
		area.setAccessRestricted(restrictAccess);
		area.setAccessRestrictionType(restrictionType);
		area.setCapacity(capacity);
		area.setAvoidedIfClosed(avoidIfClosed);
		// Infinity marks no limit: a finite value such as 1.2 m/s turns restriction on, while the
		// default leaves it off.
		area.setSpeedRestricted(maxSpeed != Double.POSITIVE_INFINITY);
		area.setMaxSpeed(maxSpeed, MPS);
		// Registered last, once the area holds all its rules.
		area.addAreaDataSource(this);
	}

	/** Pedestrians inside the area. */
	public int size() {
		return area.getAgents().size();
	}

	/** Pedestrians that reached the border while the area let no one in and had to wait. */
	public int countRefusals() {
		return refusals;
	}

	@Override
	public boolean contains(Agent agent) {
		return area.getAgents().contains(agent);
	}

	@Override
	public Collection<Agent> getAllAgents() {
		return area.getAgents();
	}

	@Override
	public void recalculateAccessibility() {
	}

	@Override
	public void onReadyToEnter(Agent agent) {
		// Agents the area lets in are never counted, and add returns false for an agent already
		// marked, so its repeated readiness adds nothing.
		if (!area.isAllowedToEnter(agent) && refused.add(agent)) {
			refusals++;
		}
	}

	@Override
	public void onCancelReadyToEnter(Agent agent) {
		refused.remove(agent);
	}

	@Override
	public void onUpdateQueue2(Agent agent) {
	}

	@Override
	public void onEnter(Agent agent) {
		// Clearing the mark lets a later refusal count anew.
		refused.remove(agent);
		PedExtension.findExtension(agent).setAreaDescriptor(this);
	}

	@Override
	public void onExit(Agent agent) {
		PedExtension.findExtension(agent).setAreaDescriptor(null);
	}

	@Override
	public String toString() {
		String text = Messages.BlockName.AREA_DESCRIPTOR.formatMessage(getFullName(), size());
		// The speed part is appended only when a limit is set.
		return maxSpeed == Double.POSITIVE_INFINITY ? text : text + Messages.BlockName.AREA_DESCRIPTOR_MAXIMUM_SPEED.formatMessage(maxSpeed);
	}
}
