/*
 * Moves a pedestrian between levels through one embedded Delay whose in and out are the block's
 * own ports. When the delay is positive, entering the delay calls leaveLevel: it records where the
 * pedestrian stands and where it will come out, keeps that pair in changes and takes the
 * pedestrian off its level. At the delay's exit, arrive puts the pedestrian down at the stored
 * exit point and calls onExit. With no delay, arrive does both halves at once. An entry in changes
 * lives exactly from leaveLevel until arrive.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.markup.TargetLine;
import com.miremex.libraries.processmodeling.Delay;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Takes each pedestrian to another level (stairs, a ramp): it leaves its level, spends
 * {@link #delayTime(Agent)} seconds on the way, and appears at a random point of
 * {@link #locationLine(Agent)} on the other level, where it leaves through {@link #out}.
 */
public class PedChangeLevel<T extends Agent> extends PedBlock_xjal {
	private static final long serialVersionUID = 1L;

	/** Holds each pedestrian on its way. */
	public Delay<T> delay;
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	/**
	 * Pedestrians now between levels, each with the element that holds its start and exit
	 * placements; size counts these entries.
	 */
	private final Map<Agent, PedChangeGroundElement> changes = new LinkedHashMap<>();

	public PedChangeLevel(Engine engine, Agent owner, AgentList<? extends PedChangeLevel> population) {
		super(engine, owner, population);
		delay = new Delay<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public double delayTime(T ped) {
				// The outer delayTime gives seconds, and this turns it into model time, so an
				// override of it never deals with time units.
				return toModelTime(PedChangeLevel.this.delayTime(ped), SECOND);
			}

			@Override
			public void onEnter(T ped, double delayTime) {
				// with no delay the pedestrian has already left and arrived (the delay lets it out first)
				if (delayTime > 0) {
					leaveLevel(ped);
				}
			}

			@Override
			public void onAtExit(T ped) {
				arrive(ped);
			}
		};
	}

	/** The line on the other level where the pedestrian appears. */
	public TargetLine locationLine(T ped) {
		return null;
	}

	/** Seconds the change of level takes. */
	public double delayTime(T ped) {
		return 0;
	}

	/** Called when a pedestrian has reached the other level. */
	public void onExit(T ped) {
	}

	private void leaveLevel(T ped) {
		PedExtension extension = PedExtension.findExtension(ped);
		Point here = new Point(extension.getPosition());
		// Only the line counts here: with the LINE type, location reads the line and ignores the
		// null level and node and the zero x and y.
		PedArea exit = PedEnter.location(this, PedConstants.LocationType.LINE, locationLine(ped), null, 0, 0, null);
		// The start placement is the spot the pedestrian stood on, with radius 0.1. The exit is
		// one random point of the line, with radius 0.25. That point is drawn once here, so arrive
		// places the pedestrian exactly there.
		PedChangeGroundElement change = new PedChangeGroundElement(
				new PedAreaPlacement<>(new PointArea(extension.getPedLevel(), here), here, 0.1),
				new PedAreaPlacement<>(exit, exit.getRandomPoint(getSettings()), 0.25));
		changes.put(ped, change);
		// The element becomes the pedestrian's navigation target before the settings take it off
		// its level.
		PedAgentAccess.setNavigationTarget(ped, change);
		getSettings().leaveLevel(ped);
	}

	private void arrive(T ped) {
		// No entry means onEnter skipped leaveLevel because the delay was zero, so the exit is
		// chosen now, just before the pedestrian is placed.
		if (!changes.containsKey(ped)) {
			leaveLevel(ped);
		}
		PedChangeGroundElement change = changes.remove(ped);
		PedAgentAccess.removeNavigationElement(ped, change);
		PedAreaPlacement exit = change.getExitNode();
		// The pedestrian is added on the exit area's level at the stored exit point, not at a new
		// random one.
		getSettings().addPed(ped, exit.getArea().getLevel().markup, exit.getCenter());
		onExit(ped);
	}

	public int size() {
		return changes.size();
	}

	@Override
	public void doCreate() {
		super.doCreate();
		delay.setParametersToDefaultValues();
		// The delay has no capacity limit, so any number of pedestrians can be between levels at
		// once.
		delay.maximumCapacity = true;
		delay.createAsEmbedded();
		in.map(delay.in);
		out.map(delay.out);
	}

	@Override
	public void doStart() {
		super.doStart();
		delay.startAsEmbedded();
	}

	@Override
	public String getNameOf(Agent agent) {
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
		delay.onDestroy();
		super.onDestroy();
	}

	@Override
	public String toString() {
		return Messages.BlockName.CHANGE_GROUND.formatMessage(getFullName(), delay.in.count(), delay.out.count(), size());
	}
}
