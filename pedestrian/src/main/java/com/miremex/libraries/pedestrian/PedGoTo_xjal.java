/*
 * Walks pedestrians to a target through a manual Delay that holds each one until its walk ends. On
 * entry, startWalk asks for the target and lays a route: from the route finder, or a PedRoute2
 * along the custom channel. It wraps both in a Walk, makes that the pedestrian's navigation target
 * and records it in walks. The Walk replans on onStep and onLeave, and on onArrive it calls
 * arrive. arrive ends the walk and stops the delay in a zero-delay event, so the pedestrian leaves
 * through out. cancel and remove end the walk the same way but take the pedestrian out of the
 * delay directly.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Moves each pedestrian to its {@link #target(Agent) target}: along a route the settings' route
 * finder lays on the navigation mesh, or along the {@link #channel(Agent) channel} given with a
 * custom path choice. The pedestrian waits in {@link #processBlock} while it walks and leaves
 * through {@link #out} when it reaches the target; a cancelled one leaves through {@link #ccl}.
 */
public class PedGoTo_xjal<T extends Agent> extends PedBlock_xjal {
	private static final long serialVersionUID = 1L;

	public static final PedConstants.PathChoice PATH_CHOICE_AUTO = PedConstants.PathChoice.AUTO;
	public static final PedConstants.PathChoice PATH_CHOICE_CUSTOM = PedConstants.PathChoice.CUSTOM;

	/** How the way to the target is found. */
	public PedConstants.PathChoice pathChoice;
	/** Whether the pedestrians walk through walls (their way is not checked for being blocked). */
	public boolean ignoreObstacles;
	/** Whether group members walk on their own instead of keeping their group's formation. */
	public boolean disableGroupPaths;

	/** Holds each pedestrian while it walks. */
	public Delay<T> processBlock;
	/** Sends cancelled pedestrians on through {@link #ccl}. */
	public Enter<T> cancelBlock;

	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);
	public FlowchartMappedPort ccl = new FlowchartMappedPort(this);

	/**
	 * Active walk per pedestrian. An entry lives from startWalk until endWalk, so size, cancel and
	 * remove only see pedestrians still walking.
	 */
	private final Map<Agent, Walk> walks = new LinkedHashMap<>();

	public PedGoTo_xjal(Engine engine, Agent owner, AgentList<? extends PedGoTo_xjal> population) {
		super(engine, owner, population);
		processBlock = new Delay<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onEnter(T agent, double delayTime) {
				// The user callback runs before the walk starts, so target and channel are read
				// after it.
				PedGoTo_xjal.this.onEnter(agent);
				startWalk(agent);
			}
		};
		cancelBlock = new Enter<T>(engine, this, null);
	}

	public PedConstants.PathChoice _pathChoice_DefaultValue_xjal() {
		return PATH_CHOICE_AUTO;
	}

	public boolean _ignoreObstacles_DefaultValue_xjal() {
		return false;
	}

	public boolean _disableGroupPaths_DefaultValue_xjal() {
		return false;
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		pathChoice = _pathChoice_DefaultValue_xjal();
		ignoreObstacles = _ignoreObstacles_DefaultValue_xjal();
		disableGroupPaths = _disableGroupPaths_DefaultValue_xjal();
	}

	/** Where the pedestrian goes. */
	public PedAreaPlacement target(T agent) {
		return null;
	}

	/** The channel the pedestrian follows to its target when {@link #pathChoice} is custom. */
	public PedRoute channel(T agent) {
		return null;
	}

	/** Called when a pedestrian starts walking. */
	public void onEnter(T agent) {
	}

	@Override
	public void doCreate() {
		super.doCreate();
		processBlock.setParametersToDefaultValues();
		// A manual delay never ends on its own; only stopDelay in arrive, or removal through
		// cancel or remove, lets a pedestrian out.
		processBlock.type = Delay.MANUAL;
		processBlock.maximumCapacity = true;
		processBlock.createAsEmbedded();
		cancelBlock.setParametersToDefaultValues();
		cancelBlock.createAsEmbedded();
		in.map(processBlock.in);
		out.map(processBlock.out);
		ccl.map(cancelBlock.out);
	}

	@Override
	public void doStart() {
		super.doStart();
		processBlock.startAsEmbedded();
		cancelBlock.startAsEmbedded();
	}

	private void startWalk(T agent) {
		PedAreaPlacement target = target(agent);
		if (target == null) {
			error(Messages.ValidationMessage.PARAMETER_IS_NOT_SPECIFIED.formatMessage("target"));
		}
		Walk walk = new Walk(agent, findRoute(agent, target), target);
		walks.put(agent, walk);
		PedAgentAccess.setNavigationTarget(agent, walk);
		// Group formation is on unless disableGroupPaths is set. endWalk later resets only the
		// ignoring of constraints, not this flag.
		PedExtension.findExtension(agent).setGroupFormationEnabled_xjal(!disableGroupPaths);
		PedExtension.findExtension(agent).setIgnoringConstraints(ignoreObstacles);
		walk.recordTime(agent);
	}

	private PedRoute2 findRoute(T agent, PedAreaPlacement target) {
		PedRoute2 route;
		// With a custom path, the channel is followed using the pedestrian's collision radius; any
		// other choice asks the settings' route finder.
		if (pathChoice == PATH_CHOICE_CUSTOM) {
			route = new PedRoute2(channel(agent), target, PedExtension.findExtension(agent).getCollisionRadius());
		} else {
			route = getSettings().getRouteFinder().findRoute(agent, target);
		}
		if (route == null) {
			// The error names the target's center and level together with the pedestrian's id,
			// position and level.
			Point to = target.getCenter();
			PedExtension ped = PedExtension.findExtension(agent);
			error(Messages.ValidationMessage.UNREACHABLE_TARGET.formatMessage(to.x, to.y, target.getArea().getLevel().markup.getName(),
					ped.getId(), agent.getX(), agent.getY(), agent.getLevel().getName()));
		}
		return route;
	}

	/** Ends the walk and lets the pedestrian leave through {@link #out}. */
	private void arrive(Walk walk) {
		endWalk(walk);
		Agent agent = walk.getAgent();
		// The step that found the arrival is still moving the others: the pedestrian leaves after it.
		new DynamicEvent(this, 0, false) {
			private static final long serialVersionUID = 1L;

			@Override
			public void execute() {
				processBlock.stopDelay(agent);
			}
		};
	}

	private void endWalk(Walk walk) {
		// Once the entry is gone, cancel and remove find no walk for this pedestrian and do
		// nothing.
		walks.remove(walk.getAgent());
		PedExtension.findExtension(walk.getAgent()).setIgnoringConstraints(false);
		PedAgentAccess.removeNavigationElement(walk.getAgent(), walk);
		// The movement is logged after the element has been taken off the pedestrian's navigation.
		walk.logMovement(walk.getAgent());
	}

	/** Stops the pedestrian's walk; it leaves through {@link #ccl}. */
	@SuppressWarnings("unchecked")
	public void cancel(T ped) {
		Walk walk = walks.get(ped);
		if (walk != null) {
			endWalk(walk);
			// The pedestrian is pulled out of the delay and handed to the cancel block, whose out
			// is mapped to ccl.
			processBlock.remove(ped);
			cancelBlock.take(ped);
		}
	}

	public void cancelAll() {
		// The keys are copied because each cancel removes its entry from walks during the loop.
		for (Agent ped : new ArrayList<>(walks.keySet())) {
			cancel((T) ped);
		}
	}

	/** Takes the pedestrian out of the block (it leaves through no port); null if it is not here. */
	public Agent remove(Agent ped, FlowchartBlock sourceBlock) {
		Walk walk = walks.get(ped);
		if (walk == null) {
			return null;
		}
		endWalk(walk);
		// The pedestrian leaves the delay without passing any port, and sourceBlock is handed on
		// to the delay's remove.
		return processBlock.remove(ped, sourceBlock);
	}

	public int size() {
		return walks.size();
	}

	@Override
	public String getNameOf(Agent agent) {
		if (agent == processBlock) {
			return "processBlock";
		}
		return agent == cancelBlock ? "cancelBlock" : super.getNameOf(agent);
	}

	@Override
	public String getNameOf(Port<?, ?> port) {
		if (port == in) {
			return "in";
		}
		if (port == out) {
			return "out";
		}
		return port == ccl ? "ccl" : super.getNameOf(port);
	}

	@Override
	public void onDestroy() {
		processBlock.onDestroy();
		cancelBlock.onDestroy();
		super.onDestroy();
	}

	/** The walk of one pedestrian: the movement element at the tail of its navigation. */
	private class Walk extends PedMovementElement {
		private static final long serialVersionUID = 1L;

		private final PedAreaPlacement target;

		Walk(T agent, PedRoute2 route, PedAreaPlacement target) {
			// The third argument is true for a custom path, or when obstacles are ignored.
			super(agent, route, pathChoice == PATH_CHOICE_CUSTOM || ignoreObstacles, pathChoice);
			this.target = target;
		}

		/** The restricted areas on the way changed: the way is laid again. */
		@Override
		void onStep() {
			replan();
		}

		/** The pedestrian is stuck: the way is laid again from where it stands. */
		@Override
		void onLeave() {
			replan();
		}

		@Override
		void onArrive() {
			arrive(this);
		}

		@SuppressWarnings("unchecked")
		private void replan() {
			// A custom channel is never replanned. If a new search finds no route, the current
			// path and the stuck tracker stay unchanged.
			if (getPathChoice() != PATH_CHOICE_CUSTOM) {
				PedRoute2 route = getSettings().getRouteFinder().findRoute(getAgent(), target);
				if (route != null) {
					setPath(route);
					// The stuck tracker restarts at the current time along with the new path.
					resetStuckTracker(PedExtension.findExtension(getAgent()), time());
				}
			}
		}
	}
}
