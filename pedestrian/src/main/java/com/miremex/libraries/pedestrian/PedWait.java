package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.TargetLine;
import com.miremex.libraries.processmodeling.Delay;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each pedestrian walks to a random point of the waiting place ({@link #locationType}: a line, an
 * area node, or a point) and waits there, standing, for {@link #delayTime(Agent)} seconds or, with
 * a manual delay, until {@link #free(Agent)} is called; then it leaves through {@link #out}.
 */
public class PedWait<T extends Agent> extends PedBlock_xjal {
	private static final long serialVersionUID = 1L;

	public PedConstants.LocationType locationType;
	public PedConstants.DelayType delayType;

	/** Walks each pedestrian to its waiting point. */
	public PedGoTo_xjal<T> goTo;
	/** Holds each pedestrian while it waits. */
	public Delay<T> delay;
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	private final Map<Agent, PedWaitElement> waits = new LinkedHashMap<>();

	public PedWait(Engine engine, Agent owner, AgentList<? extends PedWait> population) {
		super(engine, owner, population);
		goTo = new PedGoTo_xjal<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public PedAreaPlacement target(T ped) {
				PedArea place = PedEnter.location(PedWait.this, locationType, locationLine(ped), ped.getLevel(), locationX(ped),
						locationY(ped), locationNode(ped));
				return new PedAreaPlacement<>(place, place.getRandomPoint(getSettings()), 0.25);
			}

			@Override
			public void onEnter(T ped) {
				PedWait.this.onEnter(ped);
			}
		};
		delay = new Delay<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public double delayTime(T ped) {
				return toModelTime(PedWait.this.delayTime(ped), SECOND);
			}

			@Override
			public void onEnter(T ped, double delayTime) {
				startWaiting(ped, delayTime);
			}

			@Override
			public void onAtExit(T ped) {
				stopWaiting(ped);
			}
		};
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		locationType = PedConstants.LocationType.LINE;
		delayType = PedConstants.DelayType.TIMEOUT;
	}

	public TargetLine locationLine(T ped) {
		return null;
	}

	public double locationX(T ped) {
		return 0;
	}

	public double locationY(T ped) {
		return 0;
	}

	public AreaNode<?> locationNode(T ped) {
		return null;
	}

	/** How long the pedestrian waits, in seconds (timeout delays). */
	public double delayTime(T ped) {
		return 10;
	}

	/** Called when a pedestrian comes in. */
	public void onEnter(T ped) {
	}

	/** Called when a pedestrian is done waiting and leaves. */
	public void onExit(T ped) {
	}

	/** The pedestrian stands where it arrived (a wait element at the tail of its navigation). */
	private void startWaiting(T ped, double delayTime) {
		PedExtension extension = PedExtension.findExtension(ped);
		Point here = new Point(extension.getPosition());
		PedAreaPlacement<PointArea> place = new PedAreaPlacement<>(new PointArea(extension.getLevel2(), here), here, 0.1);
		PedWaitElement wait = new PedWaitElement(place, delayTime, 0, 0, false);
		waits.put(ped, wait);
		PedAgentAccess.setNavigationTarget(ped, wait);
	}

	private void stopWaiting(T ped) {
		PedWaitElement wait = waits.remove(ped);
		if (wait != null) {
			PedAgentAccess.setNavigationOrigin(ped, wait);
		}
		onExit(ped);
	}

	/** Ends the wait of a pedestrian waiting here (manual delays). */
	public void free(T ped) {
		delay.stopDelay(ped);
	}

	public void freeAll() {
		delay.stopDelayForAll();
	}

	/** Pedestrians walking to their waiting point or waiting. */
	public int size() {
		return goTo.size() + waits.size();
	}

	public long countPeds() {
		return delay.out.count();
	}

	@Override
	public void doCreate() {
		super.doCreate();
		goTo.setParametersToDefaultValues();
		goTo.createAsEmbedded();
		delay.setParametersToDefaultValues();
		delay.type = delayType.getDelayType();
		delay.maximumCapacity = true;
		delay.createAsEmbedded();
		in.map(goTo.in);
		goTo.out.connect(delay.in);
		out.map(delay.out);
	}

	@Override
	public void doStart() {
		super.doStart();
		goTo.startAsEmbedded();
		delay.startAsEmbedded();
	}

	@Override
	public String getNameOf(Agent agent) {
		if (agent == goTo) {
			return "goTo";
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
		goTo.onDestroy();
		delay.onDestroy();
		super.onDestroy();
	}

	@Override
	public String toString() {
		return Messages.BlockName.WAIT.formatMessage(getFullName(), goTo.in.count(), delay.out.count(), goTo.ccl.count(), size(), "no",
				delayType.getMessage());
	}
}
