/*
 * Coordinates cars approaching a merge from several input lanes into one output lane. Each car
 * passed to registerCar gets a CarEntry holding its arrival time, a position made of its lane
 * priority plus its distance to the merge point, and a deadline when its lane has an extra delay.
 * Entries sit in a queue per input lane and are also indexed by car. The first registration makes
 * the point active; while inactive, the car queries return false, null, an empty list or an
 * infinite time, and reset clears all per-car state and deactivates the point. Priorities come
 * either from explicit values or from comparing the paths built for the inputs.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Pair;
import com.miremex.engine.TimeUnits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MergingControlPoint extends ControlPoint implements Serializable {

	/**
	 * Input lanes in insertion order; computePriorities relies on this order matching the order of
	 * the paths built from them.
	 */
	@MireMexCustomSerialization
	private final transient List<Lane> inputs = new ArrayList<>();
	@MireMexCustomSerialization
	private final transient Lane output;
	@MireMexCustomSerialization
	private final transient PriorityMap<Lane> priorities = new PriorityMap<>();
	/**
	 * Lanes whose cars receive a deadline. Only the two-lane constructor fills this, and only for
	 * laneB when forced leaving is enabled.
	 */
	@MireMexCustomSerialization
	private final transient Map<Lane, Double> extraDelays = new LinkedHashMap<>();
	@MireMexCustomSerialization
	private final transient Map<Lane, List<CarEntry>> queues = new LinkedHashMap<>();
	@MireMexCustomSerialization
	private final transient Map<Car_xjal, Lane> carLanes = new LinkedHashMap<>();
	@MireMexCustomSerialization
	private final transient Map<Car_xjal, CarEntry> carEntries = new LinkedHashMap<>();
	/**
	 * Remembers, per car, the deadline already granted on a lane, so registering again on the same
	 * lane does not postpone it.
	 */
	@MireMexCustomSerialization
	private transient Map<Car_xjal, CarExpiry> carExpirations = new LinkedHashMap<>();
	private boolean active = false;

	private static final long serialVersionUID = 1L;

	/**
	 * Every input gets an empty queue before initLanes runs, and priorities are derived from the
	 * paths instead of being passed in.
	 */
	MergingControlPoint( RoadPoint2D roadPoint, List<Lane> inputs, Lane output, double minGap, double maxGap, boolean equalDistribution ) {
		super( roadPoint );
		this.inputs.addAll( inputs );
		this.output = output;
		for ( Lane lane : this.inputs ) {
			queues.put( lane, new ArrayList<CarEntry>() );
		}
		initLanes( this.inputs, false, minGap, maxGap );
		computePriorities( minGap, maxGap, equalDistribution );
	}

	/**
	 * Priorities are given explicitly, and only laneB can get an extra delay, forceLeavingTimeout,
	 * which is added to the engine time when a car registers.
	 */
	MergingControlPoint( RoadPoint2D roadPoint, Lane laneA, Lane laneB, Double priorityA, Double priorityB, boolean forceLeaving, double forceLeavingTimeout, Lane output, double minGap, double maxGap ) {
		super( roadPoint );
		inputs.add( laneA );
		inputs.add( laneB );
		priorities.add( laneA, priorityA.doubleValue() );
		priorities.add( laneB, priorityB.doubleValue() );
		if ( forceLeaving ) {
			extraDelays.put( laneB, forceLeavingTimeout );
		}
		this.output = output;
		for ( Lane lane : inputs ) {
			queues.put( lane, new ArrayList<CarEntry>() );
		}
		initLanes( inputs, false, minGap, maxGap );
	}

	void addInputLane( Lane lane, double priority, double gap, double baseSpeed ) {
		inputs.add( lane );
		priorities.add( lane, priority );
		queues.put( lane, new ArrayList<MergingControlPoint.CarEntry>() );
		initLanes( inputs, false, gap, baseSpeed );
	}

	/**
	 * True only when the point is active and the registered car has a deadline that has been
	 * reached. Cars on lanes without an extra delay have no deadline, so they always get false.
	 */
	boolean canEnter( Car_xjal car, double time ) {
		if ( active ) {
			CarEntry carEntry = carEntries.get( car );
			if ( carEntry != null ) {
				return carEntry.isExpired( time );
			}
		}
		return false;
	}

	/**
	 * Visits each unordered pair of inputs once; with three inputs that is (0,1), (0,2) and (1,2),
	 * so there are three priority additions. When hasPriority returns true for the pair, input j
	 * receives 1.0; otherwise input i does.
	 */
	private void computePriorities( double minGap, double maxGap, boolean equalDistribution ) {
		List<RoadPath> paths = buildPaths( inputs, false, maxGap );
		for ( int i = 0; i < paths.size() - 1; i++ ) {
			for ( int j = i + 1; j < paths.size(); j++ ) {
				if ( hasPriority( paths.get( i ), paths.get( j ), minGap, equalDistribution ) ) {
					priorities.add( inputs.get( j ), 1.0 );
				}
				else {
					priorities.add( inputs.get( i ), 1.0 );
				}
			}
		}
	}

	/**
	 * The first lane doubles as the output and starts with priority 0.0 against 1.0 for the
	 * second, before computePriorities adds its own values.
	 */
	MergingControlPoint( RoadPoint2D roadPoint, Lane laneA, double distanceAtoB, Lane laneB, double radius, double coneAngle, Car_xjal egoCar, boolean equalDistribution ) {
		super( roadPoint, egoCar );
		inputs.add( laneA );
		inputs.add( laneB );
		this.output = laneA;
		priorities.add( laneA, 0.0 );
		priorities.add( laneB, 1.0 );
		for ( Lane lane : inputs ) {
			queues.put( lane, new ArrayList<CarEntry>() );
		}
		initLanes( inputs, false, radius, coneAngle );
		computePriorities( radius, coneAngle, equalDistribution );
	}

	/**
	 * Does nothing when already inactive; otherwise it empties the per-car maps and every queue,
	 * then deactivates the point.
	 */
	void reset() {
		if ( active ) {
			carLanes.clear();
			carEntries.clear();
			carExpirations.clear();
			for ( Lane lane : inputs ) {
				if ( queues.get( lane ) != null ) {
					queues.get( lane ).clear();
				}
			}
			active = false;
		}
	}

	/**
	 * Example with an extra delay of 30 s on the lane: at engine time 100 s the deadline becomes
	 * 130 s. If the same car registers again on that lane at 110 s it keeps 130 s, while
	 * registering on another delayed lane stores a new expiry. The position is priority plus
	 * distance, for example 1.0 + 25.0 = 26.0.
	 */
	void registerCar( Car_xjal car, Lane lane, double enterTime, double distanceToMergePoint ) {
		carLanes.put( car, lane );
		Double expiry = extraDelays.get( lane );
		if ( expiry != null ) {
			// Unboxes the stored delay and adds the current engine time in seconds, turning the
			// relative delay into an absolute deadline.
			expiry += car.getEngine().time( TimeUnits.SECOND );
			CarExpiry carExpiry = carExpirations.get( car );
			if ( carExpiry != null && carExpiry.lane == lane ) {
				expiry = carExpiry.expiry;
			}
			else {
				carExpirations.put( car, new CarExpiry( lane, expiry ) );
			}
		}
		CarEntry entry = new CarEntry( car, enterTime, lane, priorities.get( lane ) + distanceToMergePoint, expiry );
		// Replacing the car's entry and removing the old one from its previous lane's queue keeps
		// each car in exactly one queue.
		CarEntry previous = carEntries.put( car, entry );
		if ( previous != null ) {
			queues.get( previous.lane ).remove( previous );
		}
		queues.get( lane ).add( entry );
		active = true;
	}

	/**
	 * Looks at entries on the other lanes that pass the check against getConeAngle. It picks the
	 * car whose arrival time is earlier than this car's by the smallest margin and returns that
	 * car with the margin. Example: this car arrives at 10 and others at 7 and 9, so the car at 9
	 * is returned with 1. With no candidate the result is null and positive infinity. The car must
	 * already be registered.
	 */
	Pair<Car_xjal, Double> findNearestCar( Car_xjal car ) {
		Car_xjal nearestCar = null;
		double timeToCar = Double.POSITIVE_INFINITY;
		if ( active ) {
			CarEntry carEntry = carEntries.get( car );
			Lane ego = carLanes.get( car );
			for ( Lane other : inputs ) {
				if ( other != ego ) {
					double coneAngle = getConeAngle( ego, other );
					List<CarEntry> otherQueue = queues.get( other );
					for ( CarEntry otherEntry : otherQueue ) {
						if ( MathUtils.isLess( otherEntry.arrivalTime - otherEntry.car.getTimeGap(), coneAngle ) ) {
							getConeAngle( other, ego );
							if ( MathUtils.isGreater( carEntry.arrivalTime, otherEntry.arrivalTime ) ) {
								double timeDiff = carEntry.arrivalTime - otherEntry.arrivalTime;
								if ( MathUtils.isLess( timeDiff, timeToCar ) ) {
									nearestCar = otherEntry.car;
									timeToCar = timeDiff;
								}
							}
						}
					}
				}
			}
		}
		return new Pair<Car_xjal, Double>( nearestCar, timeToCar );
	}

	/**
	 * Collects every entry queued on lanes other than this car's, without filtering by time; a new
	 * list is built on each call.
	 */
	List<CarEntry> getConflictingEntries( Car_xjal car ) {
		List<CarEntry> conflictingEntries = new ArrayList<>();
		if ( active ) {
			CarEntry carEntry = carEntries.get( car );
			Lane ego = carLanes.get( car );
			for ( Lane other : inputs ) {
				if ( other != ego ) {
					List<CarEntry> otherQueue = queues.get( other );
					for ( CarEntry otherEntry : otherQueue ) {
						conflictingEntries.add( otherEntry );
					}
				}
			}
		}
		return conflictingEntries;
	}

	/**
	 * Lists every queued car with its arrival time, grouped in input-lane order rather than sorted
	 * by time.
	 */
	List<Pair<Car_xjal, Double>> getQueuedCarTimes() {
		List<Pair<Car_xjal, Double>> queuedCarTimes = new ArrayList<>();
		if ( active ) {
			for ( Lane other : inputs ) {
				List<CarEntry> otherQueue = queues.get( other );
				for ( CarEntry otherEntry : otherQueue ) {
					queuedCarTimes.add( new Pair<Car_xjal, Double>( otherEntry.car, otherEntry.arrivalTime ) );
				}
			}
		}
		return queuedCarTimes;
	}

	CarEntry getLatestEntry() {
		CarEntry latestEntry = null;
		if ( active ) {
			for ( Lane other : inputs ) {
				List<CarEntry> otherQueue = queues.get( other );
				for ( CarEntry otherEntry : otherQueue ) {
					if ( latestEntry == null || MathUtils.isLess( otherEntry.arrivalTime, latestEntry.arrivalTime ) ) {
						latestEntry = otherEntry;
					}
				}
			}
		}
		return latestEntry;
	}

	/**
	 * Returns the priority-plus-distance position stored at registration; the car must have been
	 * registered since the last reset.
	 */
	double getOffset( Car_xjal car ) {
		return carEntries.get( car ).position;
	}

	Lane getOutput() {
		return output;
	}

	@Override
	public String toString() {
		return new StringBuilder( "MergingControlPoint Point = " ).append( super.toString() ).toString();
	}

	/**
	 * A non-static inner class, so each entry keeps a reference to its enclosing control point.
	 */
	class CarEntry implements Serializable {

		@MireMexCustomSerialization
		public final transient Car_xjal car;
		public final double arrivalTime;
		public final Lane lane;
		public final double position;
		public final Double deadline;

		private static final long serialVersionUID = 1L;

		public CarEntry( Car_xjal car, double arrivalTime, Lane lane, double position ) {
			this( car, arrivalTime, lane, position, null );
		}

		public CarEntry( Car_xjal car, double arrivalTime, Lane lane, double position, Double deadline ) {
			this.car = car;
			this.arrivalTime = arrivalTime;
			this.lane = lane;
			this.position = position;
			this.deadline = deadline;
		}

		/**
		 * A null deadline never expires; otherwise the entry counts as expired from the deadline
		 * onward, the deadline itself included.
		 */
		boolean isExpired( double currentTime ) {
			if ( deadline != null && currentTime >= deadline ) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Pairs a deadline with the lane it was granted for.
	 */
	private static class CarExpiry implements Serializable {

		final Lane lane;
		final double expiry;

		private static final long serialVersionUID = 1L;
		CarExpiry( Lane lane, double expiry ) {
			this.lane = lane;
			this.expiry = expiry;
		}
	}
}
