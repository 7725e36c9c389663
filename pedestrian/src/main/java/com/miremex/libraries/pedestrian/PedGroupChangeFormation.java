/*
 * Passes each pedestrian unchanged through an embedded transfer block and, when the agent entering
 * is the leader of its group, sets that group's formation to what groupFormation returns and
 * counts the change. The outer in and out ports are mapped onto the transfer block's ports in
 * doCreate, and the transfer block is created in doCreate, started in doStart and destroyed before
 * the outer block.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.libraries.processmodeling.PlainTransfer;

/**
 * Passes pedestrians on; when the leader of a group passes, its group takes
 * {@link #groupFormation(Agent)} (swarm, chain or front).
 */
public class PedGroupChangeFormation<T extends Agent> extends PedBlock_xjal {
	private static final long serialVersionUID = 1L;

	public PlainTransfer<T> processBlock;
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	/**
	 * Counts leader passes, not distinct groups: a group whose leader passes here twice is counted
	 * twice.
	 */
	private long changed;

	public PedGroupChangeFormation(Engine engine, Agent owner, AgentList<? extends PedGroupChangeFormation> population) {
		super(engine, owner, population);
		processBlock = new PlainTransfer<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onEnter(T ped) {
				PedGroup group = PedAgentAccess.getGroup(ped);
				// Members other than the leader, and pedestrians without a group, pass with no
				// change and are not counted.
				if (group != null && group.getLeader() == ped) {
					group.setFormation(groupFormation(ped));
					changed++;
				}
			}
		};
	}

	/** The formation the group of this leader takes. */
	public PedConstants.GroupFormation groupFormation(T leader) {
		// Always SWARM here; overriding it lets the formation depend on the leader that passed.
		return PedConstants.GroupFormation.SWARM;
	}

	/** Number of groups whose formation was changed here. */
	public long countGroups() {
		return changed;
	}

	@Override
	public void doCreate() {
		super.doCreate();
		processBlock.setParametersToDefaultValues();
		processBlock.createAsEmbedded();
		in.map(processBlock.in);
		out.map(processBlock.out);
	}

	@Override
	public void doStart() {
		super.doStart();
		processBlock.startAsEmbedded();
	}

	@Override
	public String getNameOf(Agent agent) {
		return agent == processBlock ? "processBlock" : super.getNameOf(agent);
	}

	@Override
	public String getNameOf(Port<?, ?> port) {
		if (port == in) {
			return "in";
		}
		return port == out ? "out" : super.getNameOf(port);
	}

	@Override
	public void onDestroy() {
		processBlock.onDestroy();
		super.onDestroy();
	}

	@Override
	public String toString() {
		return Messages.BlockName.GROUP_CHANGE_FORMATION.formatMessage(getFullName(), processBlock.in.count(), processBlock.out.count(),
				countGroups() + " groups changed");
	}
}
