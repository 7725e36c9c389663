/*
 * Serves as the data source of one restricted area node: it registers itself with the node on
 * construction, keeps the ordered set of transporters inside and handles the node's callbacks.
 * Ready, cancel, enter and exit events update each transporter's AgentRouteRegistry with pending
 * or occupied areas. Entering also lowers the enter and ready counters. When the area opens or
 * accessibility is recalculated, those counters pick which transporters replan their routes.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.descriptors.IAreaDataSource;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the collection of transporters that are occupying a restricted area.
 */
class RestrictedAreaSource implements IAreaDataSource, Serializable {
	private static final long serialVersionUID = 1L;

	private final LevelSystem levelSystem;
	private final RestrictedAreaData areaData;

	@MireMexCustomSerialization
	private final transient Set<Agent> agents = new LinkedHashSet<>();

	// Per-transporter counters; transporters counted here are notified when the area accessibility changes
	@MireMexCustomSerialization
	private final transient Map<Agent, Integer> enterCounts = new LinkedHashMap<>();

	@MireMexCustomSerialization
	private final transient Map<Agent, Integer> readyCounts = new LinkedHashMap<>();

	RestrictedAreaSource(LevelSystem levelSystem, RestrictedAreaData areaData) {
		this.levelSystem = levelSystem;
		this.areaData = areaData;
		// This object is handed to the area node before construction finishes, so both fields are
		// assigned before it.
		getAreaNode().addAreaDataSource(this);
	}

	LevelSystem getLevelSystem() {
		return levelSystem;
	}

	AreaNode<Agent> getAreaNode() {
		return areaData.getAreaNode();
	}

	RestrictedAreaData getAreaData() {
		return areaData;
	}

	@Override
	public boolean contains(Agent agent) {
		return agents.contains(agent);
	}

	@Override
	public Collection<Agent> getAllAgents() {
		// Every transporter view returns the live set itself.
		return agents;
	}

	@Override
	public Collection<Agent> getTransporters() {
		return agents;
	}

	@Override
	public int getNumberOfTransporters() {
		return agents.size();
	}

	@Override
	public int size() {
		return agents.size();
	}

	@Override
	public void recalculateAccessibility() {
		updateAccessibility();
	}

	@Override
	public void onOpen() {
		recalculateAccessibility();
	}

   @Override
   public void onReadyToEnter(Agent agent) {
      TransporterExtension ext = TransporterExtension.tryExt(agent);
      // Agents without a transporter extension or a fleet are ignored by the ready, cancel and
      // enter callbacks.
      if (ext == null || ext.getFleet() == null) {
         return;
      }
      AgentRouteRegistry routeRegistry = AgentRouteRegistry.get(agent);
      routeRegistry.addPending(areaData);
   }

	@Override
	public void onCancelReadyToEnter(Agent agent) {
		TransporterExtension ext = TransporterExtension.tryExt(agent);
		if (ext == null || ext.getFleet() == null) {
			return;
		}
      AgentRouteRegistry routeRegistry = AgentRouteRegistry.get(agent);
      routeRegistry.removePending(areaData);
	}

	@Override
	public void onEnter(Agent agent) {
      TransporterExtension ext = TransporterExtension.tryExt(agent);
      if (ext == null || ext.getFleet() == null) {
         return;
      }
		// Entering twice without an exit is treated as an error.
		if (agents.contains(agent)) {
			throw new TransporterFleet.FleetException(agent, "Transporter already registered in the resticted area %s", areaData.getAreaNode().getFullName());
		}
		agents.add(agent);
      AgentRouteRegistry routeRegistry = AgentRouteRegistry.get(agent);
      routeRegistry.addOccupied(areaData);
		MovingEntityDelegate motionEngine = MovingEntityDelegate.findDelegate(agent);
		if (motionEngine != null) {
			// Line-guided motion also gets the area's restrictions applied; arrival with
			// line-guided or free-space motion uses up one enter count and one ready count, and
			// other motion kinds leave the counters alone.
			if (motionEngine.getMotion() instanceof LineGuidedTransporterData) {
				((LineGuidedTransporterData)motionEngine.getMotion()).applyRestrictedArea(areaData);
				decrementEnter(agent);
				decrementReady(agent);
			} else if(motionEngine.getMotion() instanceof FreeSpaceMovementData) {
				decrementEnter(agent);
				decrementReady(agent);
			}
		}
	}

	@Override
	public void onExit(Agent agent) {
		// An exit for an agent not recorded inside is ignored; the route registry is looked up
		// with find and may be absent.
		if (!agents.remove(agent)) {
			return;
		}
		AgentRouteRegistry routeRegistry = AgentRouteRegistry.find(agent);
		if (routeRegistry != null) {
			routeRegistry.removeOccupied(areaData);
		}
	}

	@Override
	public void onUpdateQueue2(Agent agent) {
		CommandRegistry commandRegistry = CommandRegistry.find(agent);
		if(commandRegistry == null) {
			return;
		}
		// Each send-to command kind, when present, is told that the area is being entered.
		ICommand cmd = commandRegistry.getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
		if(cmd != null) {
			((FreeSpaceSendToCommand) cmd).enterArea(getAreaNode());
		}
		cmd = commandRegistry.getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
		if(cmd != null) {
			((LineGuidedSendToCommand) cmd).enterArea(getAreaNode());
		}
	}

	void incrementEnter(Agent agent) {
		increment(enterCounts, agent);
	}

	void decrementEnter(Agent agent) {
		decrement(enterCounts, agent);
	}

	void incrementReady(Agent agent) {
		increment(readyCounts, agent);
	}

	void decrementReady(Agent agent) {
		decrement(readyCounts, agent);
	}

	private static void increment(Map<Agent, Integer> map, Agent agent) {
		Integer count = map.get(agent);
		if (count == null) {
			count = 1;
		} else {
			count += 1;
		}
		map.put(agent, count);
	}

	/**
	 * A missing key is left alone and a count that reaches zero removes the key, so the maps hold
	 * only positive counts; for example, two increments and two decrements go 1, 2, 1, then remove
	 * the agent.
	 */
	private static void decrement(Map<Agent, Integer> map, Agent agent) {
		Integer count = map.get(agent);
		if (count == null) {
			return;
		}
		count -= 1;
		if (count > 0) {
			map.put(agent, count);
		} else {
			map.remove(agent);
		}
	}

	private void updateAccessibility() {
		// Nothing is replanned unless TransporterUtils.isAreaAvoided reports this area node.
		if (!TransporterUtils.isAreaAvoided(getAreaNode())) {
			return;
		}
		// The key sets are copied so the loops stay valid if replanning changes the maps.
		List<Agent> copyEnters = new ArrayList<>(enterCounts.keySet());
		List<Agent> copyReady = new ArrayList<>(readyCounts.keySet());
		// Enter-counted transporters that are neither waiting at nor allowed into the area replan.
		for (Agent transporter : copyEnters) {
			if (getAreaNode().getAgentsWaitingToEnter().contains(transporter) || getAreaNode().isAllowedToEnter(transporter)) {
				continue;
			}
			TransporterExtension.ext(transporter).replanCurrentRoute();

		}
		// Ready-counted transporters that are not enter-counted, not waiting and are allowed in
		// also replan.
		for (Agent transporter : copyReady) {
			if (enterCounts.containsKey(transporter) || getAreaNode().getAgentsWaitingToEnter().contains(transporter) || !getAreaNode().isAllowedToEnter(transporter)) {
				continue;
			}
			TransporterExtension.ext(transporter).replanCurrentRoute();
		}
	}

}
