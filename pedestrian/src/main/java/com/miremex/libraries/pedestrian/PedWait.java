/*
 * Runs each pedestrian through two embedded blocks, wired in doCreate: this block's in feeds goTo,
 * goTo's out feeds delay, and delay's out is this block's out. goTo's target picks an attractor,
 * or a point of the place that locationType and the location hooks give. When delay takes the
 * pedestrian in, startWaiting pins it where it stands with a wait element. When delay lets it go,
 * stopWaiting removes that element, releases the attractor and calls onExit. The two maps keep the
 * wait element and the attractor of each pedestrian from entry to exit. delayType, capacity and
 * maximumCapacity are copied into delay once, in doCreate, so they must be set before creation.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.TargetLine;
import com.miremex.libraries.processmodeling.Delay;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each pedestrian walks to a random point of the waiting place ({@link #locationType}: a line, an
 * area node, or a point), or in an area node to one of its attractors ({@link #attractorChoice}: a
 * random one, the first free one, or {@link #attractor(Agent)}), and waits there, standing, for
 * {@link #delayTime(Agent)} seconds or, with a manual delay, until {@link #free(Agent)} is called;
 * then it leaves through {@link #out}. With a limited {@link #capacity}, those who come while that
 * many wait stand where they came until one leaves.
 */
public class PedWait<T extends Agent> extends PedBlock_xjal {
	private static final long serialVersionUID = 1L;

	public PedConstants.LocationType locationType;
	public PedConstants.DelayType delayType;
	public PedConstants.AttractorChoice attractorChoice;
	/** How many may wait at once, unless {@link #maximumCapacity}. */
	public int capacity;
	public boolean maximumCapacity;

	/** Walks each pedestrian to its waiting point. */
	public PedGoTo_xjal<T> goTo;
	/** Holds each pedestrian while it waits. */
	public Delay<T> delay;
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	/**
	 * The wait element set as each pedestrian's navigation target on entering delay, so that
	 * stopWaiting can remove that exact element.
	 */
	private final Map<Agent, PedWaitElement> waits = new LinkedHashMap<>();
	/**
	 * The attractor chosen for each pedestrian, kept so that stopWaiting can release it from the
	 * node's state when the pedestrian leaves.
	 */
	private final Map<Agent, Attractor> attractors = new LinkedHashMap<>();

	public PedWait(Engine engine, Agent owner, AgentList<? extends PedWait> population) {
		super(engine, owner, population);
		goTo = new PedGoTo_xjal<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public PedAreaPlacement target(T ped) {
				// Attractors are used only for a node location with a choice other than NONE;
				// every other case falls through to a point of the location.
				if (locationType == PedConstants.LocationType.NODE && attractorChoice != PedConstants.AttractorChoice.NONE) {
					Attractor attractor = chooseAttractor(ped);
					if (attractor != null) {
						AttractorPoint point = getSettings().getLocations().getLocation(attractor);
						// The pedestrian heads for the attractor's own point rather than a random
						// one, with the same 0.25 as the random placement below.
						return new PedAreaPlacement<>(point, new Point(point.getPoint()), 0.25);
					}
				}
				// Reached with no attractor, including when FREE finds none free, so the
				// pedestrian goes to a random point of the resolved place.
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
				// The hook gives seconds; delay works in model time, so the value is converted
				// here.
				return toModelTime(PedWait.this.delayTime(ped), SECOND);
			}

			@Override
			public void onEnter(T ped, double delayTime) {
				// The delay's entry is the moment the pedestrian stops walking, so the wait
				// element is pinned at its current position.
				startWaiting(ped, delayTime);
			}

			@Override
			public void onAtExit(T ped) {
				// Runs both when a timeout ends and when free or freeAll stops the delay, so
				// cleanup happens on either path.
				stopWaiting(ped);
			}
		};
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		locationType = PedConstants.LocationType.LINE;
		delayType = PedConstants.DelayType.TIMEOUT;
		attractorChoice = PedConstants.AttractorChoice.NONE;
		// A capacity of 10 has no effect while maximumCapacity is true.
		capacity = 10;
		maximumCapacity = true;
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

	/** The attractor of the location node the pedestrian goes to (custom attractor choice). */
	public Attractor attractor(T ped) {
		return null;
	}

	/**
	 * The attractor the pedestrian goes to, held for it until it leaves; null (a random point of the
	 * node) when a free one is asked for and none is free.
	 */
	private Attractor chooseAttractor(T ped) {
		AreaNode<?> node = locationNode(ped);
		if (node == null) {
			// An attractor choice needs a node, so a missing one is reported through error.
			error(Messages.ValidationMessage.PARAMETER_IS_NOT_SPECIFIED.formatMessage("locationNode"));
		}
		PedAreaNodeState state = getSettings().getAreaNodeController(node);
		Attractor attractor;
		switch (attractorChoice) {
			case RANDOM:
				attractor = state.randomAttractor();
				break;
			case FREE:
				attractor = state.findFreeAttractor();
				break;
			default:
				// Covers the custom choice; NONE never gets here, because target checks for it
				// first.
				attractor = attractor(ped);
		}
		if (attractor != null) {
			// Records the pedestrian against the attractor in the node's state and in this block's
			// map, so stopWaiting can undo both.
			state.addAgentToAttractor(attractor, ped);
			attractors.put(ped, attractor);
		}
		return attractor;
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
		// A point area on the pedestrian's own level at its current position, so the pedestrian
		// holds still where delay caught it.
		PedAreaPlacement<PointArea> place = new PedAreaPlacement<>(new PointArea(extension.getPedLevel(), here), here, 0.1);
		PedWaitElement wait = new PedWaitElement(place, delayTime, 0, 0, false);
		waits.put(ped, wait);
		PedAgentAccess.setNavigationTarget(ped, wait);
	}

	private void stopWaiting(T ped) {
		PedWaitElement wait = waits.remove(ped);
		// Null when no wait was recorded for this pedestrian, and then there is nothing to take
		// off its navigation.
		if (wait != null) {
			PedAgentAccess.removeNavigationElement(ped, wait);
		}
		Attractor attractor = attractors.remove(ped);
		if (attractor != null) {
			// locationNode is asked again at exit, so it must return the same node as at choice
			// time, or the release goes to another node's state.
			getSettings().getAreaNodeController(locationNode(ped)).removeAgentFromAttractor(attractor, ped);
		}
		// Called after the cleanup, so onExit sees the pedestrian with no wait element and no
		// attractor held.
		onExit(ped);
	}

	/** Ends the wait of a pedestrian waiting here (manual delays). */
	public void free(T ped) {
		delay.stopDelay(ped);
	}

	public void freeAll() {
		delay.stopDelayForAll();
	}

	/** Pedestrians walking to their waiting point, standing there for a place, or waiting. */
	public int size() {
		// goTo's process block holds those still walking or held back, and delay holds those
		// waiting, so the sum counts everyone inside.
		return goTo.processBlock.size() + delay.size();
	}

	@Override
	public void doCreate() {
		super.doCreate();
		goTo.setParametersToDefaultValues();
		goTo.createAsEmbedded();
		delay.setParametersToDefaultValues();
		// Copied once here; changing delayType, capacity or maximumCapacity after creation never
		// reaches delay.
		delay.type = delayType.getDelayType();
		delay.capacity = capacity;
		delay.maximumCapacity = maximumCapacity;
		delay.createAsEmbedded();
		// in and out are mapped onto the inner ports, while goTo and delay are joined directly.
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
		// The embedded blocks are torn down before this block's own onDestroy.
		goTo.onDestroy();
		delay.onDestroy();
		super.onDestroy();
	}

	@Override
	public String toString() {
		String text = Messages.BlockName.WAIT.formatMessage(getFullName(), goTo.in.count(), delay.out.count(), goTo.ccl.count(), size(),
				attractorChoice.getMessage(), delayType.getMessage());
		// The capacity is added to the text only when it limits anything.
		return maximumCapacity ? text : text + Messages.BlockName.WAIT_CAPACITY.formatMessage(capacity);
	}
}
