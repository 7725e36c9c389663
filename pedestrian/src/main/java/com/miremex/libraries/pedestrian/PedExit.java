/*
 * Takes pedestrians out of the pedestrian simulation through one embedded PlainTransfer. When a
 * pedestrian enters the transfer, exitPed removes it from the settings and calls onEnter; the
 * transfer then passes the agent on to out.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.libraries.processmodeling.PlainTransfer;

/**
 * Takes each pedestrian out of the pedestrian simulation (off its level and out of the steps); it
 * goes on through {@link #out} as a plain flowchart agent, standing where it was.
 */
public class PedExit<T extends Agent> extends PedBlock_xjal {
	private static final long serialVersionUID = 1L;

	public PlainTransfer<T> processBlock;
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	public PedExit(Engine engine, Agent owner, AgentList<? extends PedExit> population) {
		super(engine, owner, population);
		processBlock = new PlainTransfer<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onEnter(T ped) {
				exitPed(ped);
			}
		};
	}

	/** Called for each pedestrian that leaves the pedestrian simulation here. */
	public void onEnter(T ped) {
	}

	private void exitPed(T ped) {
		// Removal comes before onEnter, so the callback sees an agent the settings no longer hold
		// as a pedestrian.
		getSettings().removePed(ped);
		onEnter(ped);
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

	/** Number of pedestrians that left here. */
	public long countPeds() {
		// Counts agents that have left the transfer through its out port.
		return processBlock.out.count();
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
		// The embedded transfer is destroyed before this block itself.
		processBlock.onDestroy();
		super.onDestroy();
	}

	@Override
	public String toString() {
		return Messages.BlockName.EXIT.formatMessage(getFullName(), processBlock.in.count(), processBlock.out.count(), 0);
	}
}
