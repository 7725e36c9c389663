/*
 * Combines a processmodeling Source and a CarEnter inside one block: the Source makes agents at
 * each arrival, and the CarEnter puts them on a road or into a parking lot. In doCreate both inner
 * blocks are built as anonymous subclasses that call back into this block's overridable methods,
 * so an override here applies to each new car. The parameter fields are copied into the inner
 * blocks once, at creation, so changing them afterwards does not reach them. The inner source's
 * output feeds the CarEnter, whose output is exposed as out. count and the inner fields are usable
 * only after doCreate.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.markup.Road;
import com.miremex.libraries.processmodeling.Source;

/**
 * Car source: makes car agents at arrivals and puts them into the road network, on a road lane or
 * in a parking lot, as its CarEnter does; they leave through {@link #out}. The arrivals are those
 * of processmodeling's Source: by {@link #interarrivalTime()} or at {@link #rate} (the kind is
 * handed on to it, and it refuses the others).
 */
public class CarSource<T extends Agent> extends CarBlock_xjal {
    public static final RoadTrafficLibraryConstants.ArrivalType INTERARRIVAL_TIME = RoadTrafficLibraryConstants.ArrivalType.INTERARRIVAL_TIME;

    /** Kind of arrivals. */
    public RoadTrafficLibraryConstants.ArrivalType arrivalType = INTERARRIVAL_TIME;
    /** Arrivals per model time unit, for RATE arrivals. */
    public double rate = 1;
    /**
     * These two are passed unchanged to the inner Source at creation.
     */
    public boolean limitArrivals;
    public int maxArrivals = 1000;
    /**
     * These three are copied into the inner CarEnter at creation.
     */
    public RoadTrafficLibraryConstants.CarOriginType appears = CarEnter.ON_ROAD;
    public RoadTrafficLibraryConstants.CarRoadDirection laneDirection = CarEnter.FORWARD_LANE;
    public boolean isRandomLane = true;

    /**
     * Both stay null until doCreate builds them.
     */
    public Source<T> source;
    public CarEnter<T> carEnter;
    public FlowchartMappedPort out = new FlowchartMappedPort(this);

    public CarSource(Engine engine, Agent owner, AgentList<? extends CarBlock_xjal> population) {
        super(engine, owner, population);
    }

    /** Time between two arrivals (INTERARRIVAL_TIME), in model time units. */
    public double interarrivalTime() {
        // Called by the inner Source at each arrival, so an override may return a different value
        // each time.
        return 1;
    }

    /** A new car agent. */
    public Agent newCar() {
        // A plain Agent by default; the inner Source calls this for each arrival through
        // newEntity.
        return new Agent();
    }

    public Road road(T car) {
        // The defaults give no road and no parking lot; an override chooses where each car
        // appears.
        return null;
    }

    public int laneIndex(T car) {
        return 0;
    }

    public ParkingLot parkingLot(T car) {
        return null;
    }

    /** Car length, m. */
    public double length(T car) {
        return 5.0;
    }

    /** Car initial and preferred speeds, km/h. */
    public double initialSpeed(T car) {
        return 60.0;
    }

    public double preferredSpeed(T car) {
        return 60.0;
    }

    /** m/s². */
    public double maxAcceleration(T car) {
        return 1.8;
    }

    public double maxDeceleration(T car) {
        return 4.2;
    }

    /** The model's action when a car leaves the source (into the network). */
    public void onExit(T car) {
    }

    @Override
    public void doCreate() {
        super.doCreate();
        source = new Source<T>(getEngine(), this, null) {
            @Override
            public double interarrivalTime() {
                return CarSource.this.interarrivalTime();
            }

            @Override
            public Agent newEntity() {
                return newCar();
            }
        };
        // Defaults come first and the copied fields after; setting defaults afterwards would
        // overwrite arrivalType, rate and the limits.
        source.setParametersToDefaultValues();
        // The road library's arrival kind is converted to the Source's own kind.
        source.arrivalType = arrivalType.getSourceType();
        source.rate = rate;
        source.limitArrivals = limitArrivals;
        source.maxArrivals = maxArrivals;
        carEnter = new CarEnter<T>(getEngine(), this, null) {
            @Override
            public Road road(T car) {
                return CarSource.this.road(car);
            }

            @Override
            public int laneIndex(T car) {
                return CarSource.this.laneIndex(car);
            }

            @Override
            public ParkingLot parkingLot(T car) {
                return CarSource.this.parkingLot(car);
            }

            @Override
            public double length(T car) {
                return CarSource.this.length(car);
            }

            @Override
            public double initialSpeed(T car) {
                return CarSource.this.initialSpeed(car);
            }

            @Override
            public double preferredSpeed(T car) {
                return CarSource.this.preferredSpeed(car);
            }

            @Override
            public double maxAcceleration(T car) {
                return CarSource.this.maxAcceleration(car);
            }

            @Override
            public double maxDeceleration(T car) {
                return CarSource.this.maxDeceleration(car);
            }

            @Override
            public void onExit(T car) {
                CarSource.this.onExit(car);
            }
        };
        // As with the source, defaults are set before the chosen fields are copied in.
        carEnter.setParametersToDefaultValues();
        carEnter.appears = appears;
        carEnter.laneDirection = laneDirection;
        carEnter.isRandomLane = isRandomLane;
        source.createAsEmbedded();
        carEnter.createAsEmbedded();
        // Both inner blocks are created before their ports are connected and out is mapped.
        carEnter.in.connect(source.out);
        out.map(carEnter.out);
    }

    @Override
    public void doStart() {
        super.doStart();
        // Started after this block's own start, source first, then carEnter.
        source.startAsEmbedded();
        carEnter.startAsEmbedded();
    }

    /** Cars that have left the source into the network. */
    public long count() {
        // Delegates to carEnter, so calling it before doCreate fails because carEnter is still
        // null.
        return carEnter.count();
    }
}
