/*
 * Turns incoming agents into pedestrians through one embedded PlainTransfer. When an agent enters
 * it, enterPed finds its location, sets its diameter and comfortable speed, places it at a random
 * point there through the settings and calls onEnter; the transfer then passes it to out. The
 * static location method is the shared rule that turns a location type and its parameters into an
 * area, and PedChangeLevel calls it as well. Only the parameter that matches locationType is used;
 * the others are read but ignored.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.TargetLine;
import com.miremex.libraries.processmodeling.PlainTransfer;

/**
 * Makes each agent that comes in a pedestrian: it gets its diameter and comfortable speed, is put
 * at a random point of its {@link #locationType location} (a target line, an area node, or a point
 * of the agent's level) and goes on through {@link #out}, walking from then on with the settings'
 * steps.
 */
public class PedEnter<T extends Agent> extends PedBlock_xjal {
	private static final long serialVersionUID = 1L;

	public static final PedConstants.LocationType LOCATION_LINE = PedConstants.LocationType.LINE;

	/** Where the pedestrians appear. */
	public PedConstants.LocationType locationType;

	public PlainTransfer<T> processBlock;
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	public PedEnter(Engine engine, Agent owner, AgentList<? extends PedEnter> population) {
		super(engine, owner, population);
		// Each agent is made a pedestrian while it enters the transfer, before the transfer lets
		// it out.
		processBlock = new PlainTransfer<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onEnter(T ped) {
				enterPed(ped);
			}
		};
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		locationType = LOCATION_LINE;
	}

	/** The line the pedestrian appears on (line location). */
	public TargetLine locationLine(T ped) {
		return null;
	}

	/** The point the pedestrian appears at, on its own level (point location). */
	public double locationX(T ped) {
		return 0;
	}

	public double locationY(T ped) {
		return 0;
	}

	/** The area node the pedestrian appears in (node location). */
	public AreaNode<?> locationNode(T ped) {
		return null;
	}

	/** Diameter of the pedestrian, in meters. */
	public double diameter(T ped) {
		return 2 * PedConstants.defaultRadius;
	}

	/** Speed the pedestrian walks at when the way is free, in meters per second. */
	public double comfortableSpeed(T ped) {
		return 1.2;
	}

	/** Called for each pedestrian put on its level here. */
	public void onEnter(T ped) {
	}

	private void enterPed(T ped) {
		PedArea location = location(ped);
		PedExtension extension = PedExtension.findExtension(ped);
		// Size and speed are set before addPed, so they are in place when the pedestrian joins its
		// level.
		extension.setDiameter(diameter(ped));
		extension.setComfortableSpeed(comfortableSpeed(ped));
		// A new random point is drawn for each pedestrian, so several pedestrians entering at one
		// line spread over it.
		Point position = location.getRandomPoint(getSettings());
		getSettings().addPed(ped, location.getLevel().markup, position);
		onEnter(ped);
	}

	private PedArea location(T ped) {
		// All location callbacks are evaluated for every pedestrian, whatever the type; the static
		// method then picks the one that counts.
		return location(this, locationType, locationLine(ped), ped.getLevel(), locationX(ped), locationY(ped), locationNode(ped));
	}

	/**
	 * The place of the given kind a block names: a target line, a point of {@code level}, or an area
	 * node; a missing one is the block's error.
	 */
	static PedArea location(PedBlock_xjal block, PedConstants.LocationType type, TargetLine line, Level level, double x, double y,
			AreaNode<?> node) {
		PedSettings settings = block.getSettings();
		// POINT uses the level and the x, y pair. NODE and AREA both use the area node's
		// controller. LINE, and any other type, falls to the target line.
		switch (type) {
			case POINT:
				if (level == null) {
					block.error(Messages.ValidationMessage.ARGUMENT_IS_NULL.formatMessage("level"));
				}
				// The point is wrapped as a PointArea on the pedestrian level that the settings
				// keep for this markup level.
				return new PointArea(settings.getPedLevel(level), new Point(x, y));
			case NODE:
			case AREA:
				if (node == null) {
					block.error(Messages.ValidationMessage.PARAMETER_IS_NOT_SPECIFIED.formatMessage("locationNode"));
				}
				return settings.getAreaNodeController(node).getLocation();
			default:
				if (line == null) {
					block.error(Messages.ValidationMessage.PARAMETER_IS_NOT_SPECIFIED.formatMessage("locationLine"));
				}
				// A line is resolved through the settings' location table, which gives the area
				// for a target line.
				return settings.getLocations().getLocation(line);
		}
	}

	/** The source this block is embedded in, or null. */
	public PedSource get_PedSource() {
		// Null when the owner is any other kind of agent, or when there is no owner.
		return getOwner() instanceof PedSource ? (PedSource) getOwner() : null;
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

	/** Number of pedestrians put on their level here. */
	public long countPeds() {
		// Counts agents that have left the transfer, so a pedestrian still inside it is not
		// counted yet.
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
		return Messages.BlockName.ENTER.formatMessage(getFullName(), processBlock.in.count(), processBlock.out.count(), 0, countPeds());
	}
}
