/*
 * Generates agents and offers them to the next block through an embedded OutputBuffer. In doStart,
 * startArrivals schedules arrivalEvent for RATE or INTERARRIVAL_TIME sources. Each time the event
 * fires, executeActionOf counts one arrival, calls inject and reschedules the event until
 * maxArrivals is reached. inject builds every agent the same way: owner, optional population,
 * create, place, speed, size, start, flowchart entry, and finally the buffer, where the agent
 * waits until the next block accepts it. The many overridable methods supply the per-agent values
 * used in those steps.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.Schedule;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;

/**
 * Creates agents and sends them out through {@link #out}: every {@link #interarrivalTime()}
 * (INTERARRIVAL_TIME), at exponentially distributed intervals of mean 1 / {@link #rate} (RATE), or,
 * with MANUAL arrivals, when {@link #inject(int)} is called. Schedule and database arrivals are
 * refused. Each new agent is placed as {@link #locationType} says and waits here until the next
 * block accepts it.
 */
public class Source<T extends Agent> extends DEBlockResCompatible {

	private static final long serialVersionUID = 1L;

	public enum ArrivalType {
		RATE, INTERARRIVAL_TIME, RATE_SCHEDULE, ARRIVAL_SCHEDULE, DATABASE_ARRIVAL_TABLE, MANUAL
	}

	public static final ArrivalType RATE = ArrivalType.RATE;
	public static final ArrivalType INTERARRIVAL_TIME = ArrivalType.INTERARRIVAL_TIME;
	public static final ArrivalType RATE_SCHEDULE = ArrivalType.RATE_SCHEDULE;
	public static final ArrivalType ARRIVAL_SCHEDULE = ArrivalType.ARRIVAL_SCHEDULE;
	public static final ArrivalType DATABASE_ARRIVAL_TABLE = ArrivalType.DATABASE_ARRIVAL_TABLE;
	public static final ArrivalType MANUAL = ArrivalType.MANUAL;

	/** When the first arrival by interarrival time occurs. */
	public enum FirstArrivalMode {
		AT_START, AT_TIME, AFTER_TIMEOUT
	}

	public static final FirstArrivalMode AT_START = FirstArrivalMode.AT_START;
	public static final FirstArrivalMode AT_TIME = FirstArrivalMode.AT_TIME;
	public static final FirstArrivalMode AFTER_TIMEOUT = FirstArrivalMode.AFTER_TIMEOUT;

	public ArrivalType arrivalType;
	public double rate;
	public FirstArrivalMode firstArrivalMode;
	public double firstArrivalTime;
	public Schedule<?> rateSchedule;
	public boolean modifyRate;
	public Schedule<?> arrivalSchedule;
	public boolean setAgentParametersFromDB;
	public Object databaseTable;
	public boolean multipleEntitiesPerArrival;
	public boolean limitArrivals;
	public int maxArrivals;
	public InitialLocationType locationType;
	public boolean locationXYZInNetwork;
	public boolean enableCustomStartTime;
	public double startTime;
	public boolean addToCustomPopulation;
	public boolean pushProtocol;
	public boolean discardHangingEntities;

	public OutputBuffer<T> output;

	public FlowchartMappedPort out = new FlowchartMappedPort(this);

	/** The next arrival. */
	public EventTimeout arrivalEvent = new EventTimeout(this);
	/**
	 * Counts arrival events, not agents. An event that makes three agents still counts as one, and
	 * calling inject directly does not count at all.
	 */
	private int arrivals;

	public Source(Engine engine, Agent owner, AgentList<? extends Agent> population) {
		super(engine, owner, population);
		output = new OutputBuffer<T>(engine, this, null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onAtExit(T agent) {
				Source.this.onAtExit(agent);
			}

			@Override
			public void onExit(T agent) {
				Source.this.onExit(agent);
			}
		};
	}

	public double _rate_DefaultValue_xjal() { return 1; }
	public FirstArrivalMode _firstArrivalMode_DefaultValue_xjal() { return AT_START; }
	public double _firstArrivalTime_DefaultValue_xjal() { return 0; }
	public Schedule<?> _rateSchedule_DefaultValue_xjal() { return null; }
	public boolean _modifyRate_DefaultValue_xjal() { return false; }
	public Schedule<?> _arrivalSchedule_DefaultValue_xjal() { return null; }
	public boolean _setAgentParametersFromDB_DefaultValue_xjal() { return false; }
	public Object _databaseTable_DefaultValue_xjal() { return null; }
	public boolean _multipleEntitiesPerArrival_DefaultValue_xjal() { return false; }
	public boolean _limitArrivals_DefaultValue_xjal() { return false; }
	public int _maxArrivals_DefaultValue_xjal() { return 1000; }
	public InitialLocationType _locationType_DefaultValue_xjal() { return InitialLocationType.LOCATION_NOT_SPECIFIED; }
	public boolean _locationXYZInNetwork_DefaultValue_xjal() { return false; }
	public boolean _enableCustomStartTime_DefaultValue_xjal() { return false; }
	public double _startTime_DefaultValue_xjal() { return 0; }
	public boolean _addToCustomPopulation_DefaultValue_xjal() { return false; }
	public boolean _pushProtocol_DefaultValue_xjal() { return false; }
	public boolean _discardHangingEntities_DefaultValue_xjal() { return false; }

	public void set_locationType(InitialLocationType locationType) {
		this.locationType = locationType;
	}

	public void set_locationXYZInNetwork(boolean locationXYZInNetwork) {
		this.locationXYZInNetwork = locationXYZInNetwork;
	}

	public void set_addToCustomPopulation(boolean addToCustomPopulation) {
		this.addToCustomPopulation = addToCustomPopulation;
	}

	public void set_pushProtocol(boolean pushProtocol) {
		this.pushProtocol = pushProtocol;
		// The buffer's push setting is kept in step here as well as in doCreate, so a change made
		// after creation takes effect.
		output.set_pushProtocol(pushProtocol);
	}

	/** Time between two arrivals of type INTERARRIVAL_TIME. */
	public double interarrivalTime() {
		return 1;
	}

	/** Number of agents made at each arrival when {@link #multipleEntitiesPerArrival} is set. */
	public int entitiesPerArrival() {
		return 1;
	}

	// ---- how a new agent is made and placed ----

	/** Makes a new agent. */
	public Agent newEntity() {
		return new Agent();
	}

	/** The population the new agent joins when {@link #addToCustomPopulation} is set. */
	public AgentList population(T agent) {
		return null;
	}

	public double locationX(T agent) { return 0; }
	public double locationY(T agent) { return 0; }
	public double locationZ(T agent) { return 0; }
	public double locationLatitude(T agent) { return 0; }
	public double locationLongitude(T agent) { return 0; }
	public String locationGeoPlaceName(T agent) { return null; }
	public INetwork locationNetwork(T agent) { return null; }
	public Level locationLevel(T agent) { return null; }
	public INode locationNode(T agent) { return null; }
	public Attractor locationAttractor(T agent) { return null; }

	/** Speed of the new agent, in meters per second. */
	public double speed(T agent) {
		return 10;
	}

	/** True when the new agent gets the sizes below. */
	public boolean changeDimensions(T agent) {
		return false;
	}

	public double length(T agent) { return 1; }
	public double width(T agent) { return 1; }
	public double height(T agent) { return 1; }

	public void onAtExit(T agent) {
	}

	public void onExit(T agent) {
	}

	/**
	 * Makes {@code agent}, made outside a source (e.g. a transporter's trailer), a live entity:
	 * owned by the root agent of {@code creator} unless it has an owner, in {@code population} if
	 * one is given, created and started.
	 */
	public static void initializeNewEntity(Agent agent, AgentList population, Agent creator) {
		// A caller-supplied owner is kept. Otherwise the creator's root agent becomes the owner
		// before the agent is created.
		if (agent.getOwner() == null) {
			agent.setOwner_xjal(creator.getRootAgent(), null);
		}
		if (population != null) {
			population.add(agent);
		}
		agent.create();
		agent.start();
	}

	/** Makes {@code n} agents now and offers them through {@link #out}. */
	@SuppressWarnings("unchecked")
	public void inject(int n) {
		for (int i = 0; i < n; i++) {
			// The order below matters. Owner and population are set before create, and placement,
			// speed and sizes are set between create and start, so the agent starts already
			// positioned. Only after that does it enter this block and the buffer.
			T agent = (T) newEntity();
			if (agent.getOwner() == null) {
				agent.setOwner_xjal(getRootAgent(), null);
			}
			// population(agent) is asked only when addToCustomPopulation is set. A null result
			// leaves the agent in no custom population.
			AgentList<T> list = addToCustomPopulation ? (AgentList<T>) population(agent) : null;
			if (list != null) {
				list.add(agent);
			}
			agent.create();
			place(agent);
			agent.setSpeed(speed(agent));
			EntityPortState state = agent.ext(Utils.ENTITY_CLASS);
			// Sizes are changed only when changeDimensions says so. They are written through the
			// entity extension, not through the agent.
			if (changeDimensions(agent)) {
				ExtEntityImpl entity = (ExtEntityImpl) state;
				entity.setLength(length(agent));
				entity.setWidth(width(agent));
				entity.setHeight(height(agent));
			}
			agent.start();
			// The agent is marked as being in this block before the buffer takes it, so it is
			// already inside the flowchart when the next block is offered it.
			state.enterFlowchartBlock(this);
			output.take(agent);
		}
	}

	private void place(T agent) {
		// A null location type leaves the agent where it was created, as LOCATION_NOT_SPECIFIED
		// and any other unlisted type do through the default branch.
		if (locationType == null) {
			return;
		}
		switch (locationType) {
			case LOCATION_XYZ:
				if (locationLevel(agent) != null) {
					agent.setLevel(locationLevel(agent));
				}
				if (locationXYZInNetwork && locationNetwork(agent) != null) {
					agent.setNetwork(locationNetwork(agent));
				}
				agent.jumpTo(locationX(agent), locationY(agent), locationZ(agent));
				break;
			case LOCATION_NODE:
				agent.setNetworkNode(locationNode(agent));
				break;
			case LOCATION_ATTRACTOR: {
				// The attractor's current position is copied into a new Position and the agent
				// jumps there. So locationAttractor must not return null for this location type.
				Position p = locationAttractor(agent).getPosition(new Position());
				agent.jumpTo(p.x, p.y, p.z);
				break;
			}
			case LOCATION_LATLON:
				agent.setLatLon(locationLatitude(agent), locationLongitude(agent));
				break;
			default:
				break;
		}
	}

	/** Schedules the first arrival of a RATE or INTERARRIVAL_TIME source. */
	private void startArrivals() {
		// Manual sources and sources with no type schedule nothing. Neither does a limit of zero
		// or fewer arrivals, so such a source makes agents only when inject is called.
		if (arrivalType == null || arrivalType == MANUAL || limitArrivals && maxArrivals <= 0) {
			return;
		}
		// Schedule and database arrival types are refused with an error when the block starts,
		// instead of being silently ignored.
		if (arrivalType != RATE && arrivalType != INTERARRIVAL_TIME) {
			throw error(Messages.ARRIVAL_TYPE_NOT_SUPPORTED, arrivalType);
		}
		// The custom start time moves the first RATE arrival and the AT_START and AFTER_TIMEOUT
		// cases. The AT_TIME case below uses firstArrivalTime as an absolute time and ignores it.
		double start = enableCustomStartTime ? startTime : time();
		if (arrivalType == RATE) {
			// With rate 2 the first arrival comes one exponential sample after start, with a mean
			// gap of 0.5 time units.
			arrivalEvent.restartTo(start + exponential(rate));
		} else if (firstArrivalMode == AT_TIME) {
			arrivalEvent.restartTo(firstArrivalTime);
		} else {
			arrivalEvent.restartTo(firstArrivalMode == AFTER_TIMEOUT ? start + interarrivalTime() : start);
		}
	}

	@Override
	public void executeActionOf(EventTimeout timeout) {
		if (timeout != arrivalEvent) {
			super.executeActionOf(timeout);
			return;
		}
		// The counter goes up before the limit check. With maxArrivals 3 the third event leaves
		// arrivals at 3, which is not less than 3, so the event is not rescheduled and exactly
		// three arrival events happen.
		arrivals++;
		inject(multipleEntitiesPerArrival ? entitiesPerArrival() : 1);
		if (!limitArrivals || arrivals < maxArrivals) {
			// Later gaps are measured from the current event with restart. A RATE source draws a
			// new exponential gap each time, while any other type calls interarrivalTime() again.
			arrivalEvent.restart(arrivalType == RATE ? exponential(rate) : interarrivalTime());
		}
	}

	/** Number of made agents still waiting to leave. */
	public int size() {
		return output.size();
	}

	public int count() {
		return out.count();
	}

	@Override
	public String getNameOf(Port<?, ?> port) {
		return port == out ? "out" : super.getNameOf(port);
	}

	@Override
	public void doCreate() {
		super.doCreate();
		// The current push setting is copied into the buffer before it is created, so it applies
		// from the start.
		output.pushProtocol = pushProtocol;
		output.createAsEmbedded();
		out.map(output.out);
	}

	@Override
	public void doStart() {
		super.doStart();
		output.startAsEmbedded();
		// Arrivals are scheduled only once the embedded buffer has started, so the first injected
		// agent always finds a running buffer.
		startArrivals();
	}

	@Override
	public void onDestroy() {
		// The pending arrival event is destroyed before the block itself, so no arrival can fire
		// on a destroyed source.
		arrivalEvent.onDestroy();
		super.onDestroy();
	}

	@Override
	public String toString() {
		return getFullName() + ": Source\n" + Messages.get(Messages.OUT_LABEL) + out;
	}
}
