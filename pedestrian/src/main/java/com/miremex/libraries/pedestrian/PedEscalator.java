/*
 * Chains two embedded blocks: goTo walks each pedestrian to the entry of a chosen escalator, and
 * ride holds it for the ride. The index chosen when the pedestrian enters goTo is kept in chosen.
 * It is read again for the walk target, the ride time, the riding element and the exit, so every
 * step uses the same escalator. On entering ride, the pedestrian gets an escalator element as its
 * navigation target and leaves its level. At ride's exit it is put on the group's end level at
 * that escalator's end, and onExit is called.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.markup.EscalatorGroup;
import com.miremex.libraries.processmodeling.Delay;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes each pedestrian to the end level of an escalator group ({@link #escalators}): it walks to
 * the entry of one of the group's escalators ({@link #escalatorChoicePolicy}: the closest, or
 * {@link #escalator(Agent)}), rides it for its length at the group's speed, steps off at its end on
 * the other level and leaves through {@link #out}.
 */
public class PedEscalator<T extends Agent> extends PedBlock_xjal {
	private static final long serialVersionUID = 1L;

	public EscalatorGroup escalators;
	public PedConstants.EscalatorChoicePolicy escalatorChoicePolicy;

	/** Walks each pedestrian to the entry of its escalator. */
	public PedGoTo_xjal<T> goTo;
	/** Holds each pedestrian while it rides. */
	public Delay<T> ride;
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	/**
	 * Escalator index per pedestrian, set on entry to goTo and removed at step-off.
	 */
	private final Map<Agent, Integer> chosen = new LinkedHashMap<>();
	/**
	 * Escalator element per riding pedestrian, kept so that it can be taken off the pedestrian's
	 * navigation at step-off.
	 */
	private final Map<Agent, PedEscalatorElement> riding = new LinkedHashMap<>();

	public PedEscalator(Engine engine, Agent owner, AgentList<? extends PedEscalator> population) {
		super(engine, owner, population);
		goTo = new PedGoTo_xjal<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onEnter(T ped) {
				chosen.put(ped, choose(ped));
			}

			@Override
			public PedAreaPlacement target(T ped) {
				// The target is the entry placement of the stored escalator: a point at its start,
				// with half the group's width as radius.
				return group(ped).entry(chosen.get(ped));
			}
		};
		ride = new Delay<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public double delayTime(T ped) {
				// The ride lasts the escalator's length over the group's speed, in seconds, turned
				// into model time.
				return toModelTime(group(ped).rideTime(chosen.get(ped)), SECOND);
			}

			@Override
			public void onEnter(T ped, double delayTime) {
				stepOn(ped);
			}

			@Override
			public void onAtExit(T ped) {
				stepOff(ped);
			}
		};
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		escalatorChoicePolicy = PedConstants.EscalatorChoicePolicy.CLOSEST;
	}

	/** The index of the escalator the pedestrian takes (custom escalator choice). */
	public int escalator(T ped) {
		return 0;
	}

	/** Called when a pedestrian has stepped off at the end level. */
	public void onExit(T ped) {
	}

	private PedEscalators_xjal group(Agent ped) {
		if (escalators == null) {
			error(Messages.ValidationMessage.PARAMETER_IS_NOT_SPECIFIED.formatMessage("escalators"));
		}
		// The group's pedestrian side is found through the pedestrian level of the level the group
		// stands on.
		return getSettings().getPedLevel(escalators.getLevel()).getEscalators(escalators);
	}

	@SuppressWarnings("unchecked")
	private int choose(Agent ped) {
		if (escalatorChoicePolicy == PedConstants.EscalatorChoicePolicy.CUSTOM) {
			return escalator((T) ped);
		}
		// CLOSEST, the default, and any policy other than CUSTOM compare the pedestrian's current
		// position with each entry.
		return group(ped).closest(PedAgentAccess.getPosition(ped));
	}

	/** The pedestrian is on the escalator: off its level until it steps off. */
	private void stepOn(T ped) {
		PedEscalatorElement element = new PedEscalatorElement(group(ped).entry(chosen.get(ped)));
		riding.put(ped, element);
		PedAgentAccess.setNavigationTarget(ped, element);
		// Leaving the level takes the pedestrian out of the walking crowd for the ride, while the
		// element keeps it in navigation.
		getSettings().leaveLevel(ped);
	}

	private void stepOff(T ped) {
		PedAgentAccess.removeNavigationElement(ped, riding.remove(ped));
		PedAreaPlacement<PointArea> exit = group(ped).exit(chosen.remove(ped));
		// The pedestrian is placed at the exit's center, on the end level of the markup group.
		getSettings().addPed(ped, escalators.getEndLevel(), exit.getCenter());
		onExit(ped);
	}

	/** Pedestrians walking to an escalator or riding one. */
	public int size() {
		// goTo.size counts only active walks, so a pedestrian is counted from its entry into goTo
		// until it steps off.
		return goTo.size() + riding.size();
	}

	@Override
	public void doCreate() {
		super.doCreate();
		goTo.setParametersToDefaultValues();
		goTo.createAsEmbedded();
		ride.setParametersToDefaultValues();
		// The ride has no capacity limit, so any number of pedestrians can ride at once.
		ride.maximumCapacity = true;
		ride.createAsEmbedded();
		in.map(goTo.in);
		// A pedestrian that reaches the entry passes straight from goTo into ride.
		goTo.out.connect(ride.in);
		out.map(ride.out);
	}

	@Override
	public void doStart() {
		super.doStart();
		goTo.startAsEmbedded();
		ride.startAsEmbedded();
	}

	@Override
	public String getNameOf(Agent agent) {
		if (agent == goTo) {
			return "goTo";
		}
		return agent == ride ? "ride" : super.getNameOf(agent);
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
		for (Agent block : List.of(goTo, ride)) {
			block.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public String toString() {
		return Messages.BlockName.ESCALATOR.formatMessage(getFullName(), goTo.in.count(), ride.out.count(), goTo.ccl.count(), size(),
				escalators, escalatorChoicePolicy.getMessage());
	}
}
