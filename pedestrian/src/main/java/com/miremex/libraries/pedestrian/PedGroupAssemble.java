/*
 * Forms pedestrian groups with two embedded blocks: a manual Delay that holds every pedestrian,
 * and a PedGroupAssemble_xjal that receives each one as it enters the delay. The assembler's size
 * and timeout callbacks forward to this block's overridable methods. When the assembler ends a
 * group, release stops the delay for all its members in a zero-delay event, so they leave through
 * out together. The three mode parameters must be set before doCreate, which copies them into the
 * assembler.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.libraries.processmodeling.Delay;

import java.util.ArrayList;

/**
 * Makes groups of the pedestrians that come in: its {@link #groupAssemble} puts each into the group
 * being assembled ({@link #groupingMode}: when {@link #groupSize(Agent)} have come, after a timeout or
 * a time gap, or by the model's own rules), while {@link #delay} holds them; when a group is
 * complete, its members go on together through {@link #out} in their {@link #groupFormation}.
 */
public class PedGroupAssemble<T extends Agent> extends PedBlock_xjal {
	private static final long serialVersionUID = 1L;

	public PedConstants.GroupingMode groupingMode;
	public PedConstants.GroupFormation groupFormation;
	public PedConstants.ServiceGroupBehaviorType serviceGroupBehavior;

	public PedGroupAssemble_xjal<T> groupAssemble;
	/** Holds the members of a group until it is complete. */
	public Delay<T> delay;
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	public PedGroupAssemble(Engine engine, Agent owner, AgentList<? extends PedGroupAssemble> population) {
		super(engine, owner, population);
		groupAssemble = new PedGroupAssemble_xjal<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public int groupSize(T leader) {
				// Read by the assembler for each new leader, so an override here sets the size of
				// every group.
				return PedGroupAssemble.this.groupSize(leader);
			}

			@Override
			public double groupingTimeout() {
				return PedGroupAssemble.this.groupingTimeout();
			}

			@Override
			public void onEndGrouping(PedGroup group, T leader) {
				release(group);
			}
		};
		delay = new Delay<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onEnter(T ped, double delayTime) {
				groupAssemble.addPed(ped);
			}
		};
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		groupingMode = PedConstants.GroupingMode.SIZE_REACHED;
		groupFormation = PedConstants.GroupFormation.SWARM;
		serviceGroupBehavior = PedConstants.ServiceGroupBehaviorType.INDIVIDUAL_SERVING;
	}

	/** Number of members of the group this pedestrian leads (size reached mode). */
	public int groupSize(T leader) {
		// By default each leader draws a random group size from 2 to 3.
		return uniform_discr(2, 3);
	}

	/** Seconds from a group's first member until it is complete (timeout mode). */
	public double groupingTimeout() {
		return 10;
	}

	/** The members of the complete group leave (after the step in which the last one came). */
	private void release(PedGroup group) {
		// The zero-delay event lets the current step finish before the members leave, as with an
		// arrival in PedGoTo_xjal.
		new DynamicEvent(this, 0, false) {
			private static final long serialVersionUID = 1L;

			@Override
			public void execute() {
				// A copy of the member list is iterated, so the loop does not depend on the
				// group's own list while members leave.
				for (Agent member : new ArrayList<>(group.getPeds())) {
					delay.stopDelay(member);
				}
			}
		};
	}

	/** Number of groups begun here. */
	public long countGroups() {
		return groupAssemble.countGroups();
	}

	@Override
	public void doCreate() {
		super.doCreate();
		groupAssemble.setParametersToDefaultValues();
		// These are copied after the assembler's defaults are set, so they are the values it is
		// created with; later changes to this block's fields do not reach it.
		groupAssemble.groupingMode = groupingMode;
		groupAssemble.groupFormation = groupFormation;
		groupAssemble.serviceGroupBehavior = serviceGroupBehavior;
		groupAssemble.createAsEmbedded();
		delay.setParametersToDefaultValues();
		// Manual: a member leaves only when release stops its delay.
		delay.type = Delay.MANUAL;
		delay.maximumCapacity = true;
		delay.createAsEmbedded();
		in.map(delay.in);
		out.map(delay.out);
	}

	@Override
	public void doStart() {
		super.doStart();
		groupAssemble.startAsEmbedded();
		delay.startAsEmbedded();
	}

	@Override
	public String getNameOf(Agent agent) {
		if (agent == groupAssemble) {
			return "groupAssemble";
		}
		return agent == delay ? "delay" : super.getNameOf(agent);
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
		groupAssemble.onDestroy();
		delay.onDestroy();
		super.onDestroy();
	}

	@Override
	public String toString() {
		// delay.size() is the number of pedestrians still waiting for their group to be complete.
		return Messages.BlockName.GROUP_ASSEMBLE.formatMessage(getFullName(), delay.in.count(), delay.out.count(), 0, delay.size(),
				countGroups(), groupingMode.getMessage(), groupFormation.getMessage(), serviceGroupBehavior.getMessage());
	}
}
