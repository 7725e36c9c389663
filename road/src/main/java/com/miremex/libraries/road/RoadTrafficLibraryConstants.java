package com.miremex.libraries.road;

import com.miremex.libraries.processmodeling.Source;

/**
 * Static class for constants and constant enums used in Road Traffic library.
 * Constant names reflect the used values.
 * <p>
 * Used various spaces, such as markup pixels, meters, seconds etc.
 */
public class RoadTrafficLibraryConstants {

	/**
	 * Enum used to specify on which stage of simulation certain initialization has to be triggered.
	 */
	enum LibraryStage {
		/**
		 * This is the only stage defined so far.
		 */
		STARTUP_CONFIGURATION
	}

	/** Minimal gap as a factor of the width of the narrowest car*/
	static final double MIN_GAP_FACTOR = 0.3;

	/** lane width as a factor of segment width */
	static final double LANE_WIDTH_FACTOR = 0.25;

	/** default speed limit */
	static final double DEFAULT_SPEED_LIMIT = 250.;

	/** Maximum number of lanes a road segment may have. */
	static final int MAX_LANES = 5;

	/** Minimum number of lanes */
	static final int MIN_LANES = 3;

	/** default value of the parking space car search radius*/
	static final double PARKING_SEARCH_RADIUS = 180.;

	/** Default minimum speed*/
	static final double MIN_SPEED = 1.;

	/**Default safe distance between two cars*/
	static final double SAFE_DISTANCE = 3.;

	/**
	 * The distance of car from a split point at which it should try occupying segments beyond it.
	 */
	static final double SPLIT_DISTANCE = 100.;

	/**
	 * The distance of car from a merge point at which it should try merging to the destination road.
	 */
	static final double MERGE_DISTANCE = 100.;

	/**
	 * The distance of car from a lane change point at which it should try changing a lane.
	 */
	static final double LANE_CHANGE_DISTANCE = 100.;

	/**
	 * The minimum gap (in meters) between cars.
	 */
	static final double MIN_GAP = 10.;

	/** Default offset of stop line from its markup.*/
	static final double STOP_LINE_OFFSET = 5.;

	/** Default bus stop length in meters. */
	static final double BUS_STOP_LENGTH = 10.;

	/** By default, first parking space is 5 meters far from parking lot start. */
	static final double PARKING_SPACE_OFFSET = 5.;

	/** Default car length. */
	static final double CAR_LENGTH = 1.9;

	/** Default truck length. */
	static final double TRUCK_LENGTH = 2.8;

	/** Default bus length. */
	static final double BUS_LENGTH = 4.0;

	/** Speed limit in km/h. */
	static final double SPEED_LIMIT_KMH = 60.;

	/**
	 * The default deceleration rate in m/s^2
	 */
	static final double DECELERATION_RATE = 0.8;

	/**
	 * The default acceleration rate in m/s^2
	 */
	static final double ACCELERATION_RATE = 1;

	/**
	 * The default headway time in seconds.
	 */
	static final double HEADWAY_TIME = 3.;

	/**
	 * The default reaction time in seconds.
	 */
	static final double REACTION_TIME = 1.;

	/** Maximum waiting time, in seconds. */
	static final double MAX_WAIT_TIME = 20.;

	/** Maximum queue length, in meters. */
	static final double MAX_QUEUE_LENGTH = 250.;

	/** Minimum acceptable time gap between passing cars, in seconds. */
	static final double MIN_ACCEPTABLE_GAP = 1.;

	/** Factor applied to set the time to safely drive through. */
	static final double MAX_SPEED_FACTOR = 1.;

	/** No additional distance. */
	static final double NO_OFFSET = 0.;

	/** Used to convert minutes to seconds. */
	static final double SECONDS_PER_MINUTE = 60.;

	/** Used to convert hours to minutes. */
	static final double MINUTES_PER_HOUR = 60.;

	/** factor, used to calculate distance by multiplying it by speed in km/h */
	static final double RATE_FACTOR = 0.06;

	/** time step in probability schedule plots */
	static final double PROBABILITY_STEP = 0.1;

	/** Turn radius used in the LaneTransition. */
	static final double TURN_RADIUS = 3.;

	/** Maximum speed decrease distance, used for better stop line yielding. */
	static final double MAX_DECEL_DISTANCE = 10.;

	/** default capacity, used to calculate number of cars in queue */
	static final int DEFAULT_CAPACITY = 60;

	/**
	 * The factor of the minimum distance (deceleration path) within which a new
	 * shortest path is searched from another lane.
	 */
	static final double MIN_REPLAN_FACTOR = 2.;

	/** Extension coefficient used to define car deceleration if guidelines conflict. */
	static final double LOOKAHEAD_FACTOR = 3.;

	/**
	 * The distance from stop line to stop the car at.
	 */
	static final double SIGNAL_OFFSET = 5.;

	/** Minimum yellow phase time in seconds. */
	static final double YELLOW_TIME = 3.;

	/**
	 * Time after one of stop lines turned red, in seconds, when another one
	 * may turn green.
	 */
	static final double RED_TIME = 2.;

	/** Commonly used value of one third. */
	static final double ONE_THIRD = 1. / 3;

	/**
	 * Speed of accepting a wait slot on the wait spot to denote that cars
	 * passed the intersection in the current simulation direction. In m/s.
	 */
	static final double MAX_ACCEPT_SPEED = 20.;

	/** Maximum number of steps for a simulation model. */
	static final double MAX_SIMULATION_STEPS = 10000.;

	/**
	 * Step factor describing maximum simulation time range with no events occuring.
	 */
	static final double STEP_FACTOR = 0.1;

	/** Maximum level of a priority stop line. */
	static final int MAX_LEVEL = 5;

	/** Default factor of considering arrivals earlier than the arrival time. */
	static final double TIME_FACTOR = 2;

	/** Maximum count of cars sent within a single group. */
	static final double MAX_PLATOON = 6.;

	/** Amount of time before a stop line to form a group at, before releasing it. */
	static final double PLATOON_TIME = 20.;

	/** Commonly used value of half. */
	static final double HALF_FACTOR = 0.5;

	/**
	 * Used to calculate a distance to stop from a stop line, if cars should
	 * wait on a stop line, which would not be discovered by stop line controller.
	 */
	static final double EXTRA_TIME = 5.;

	/** Type of arrival time generator for car stream. */
	public enum ArrivalType {
		/** Arrivals by interarrival time. */
		INTERARRIVAL_TIME(Source.INTERARRIVAL_TIME),

		/** Arrivals by arrival time schedule. */
		ARRIVAL_SCHEDULE(Source.ARRIVAL_SCHEDULE),

		/** Arrivals by database time schedule */
		DATABASE_ARRIVAL_TABLE(Source.DATABASE_ARRIVAL_TABLE),

		/** Manual creation of arrivals. */
		MANUAL(Source.MANUAL),

		/** Arrivals by a specified rate. */
		RATE(Source.RATE),

		/** Arrivals by a rate schedule. */
		RATE_SCHEDULE(Source.RATE_SCHEDULE);

		/**
		 * Each constant carries the Source arrival type of the same name, so the chosen value can
		 * be passed on to a process modeling Source.
		 */
		private ArrivalType(Source.ArrivalType type) {
			this.sourceType = type;
		}

		/**
		 * Returns the Source counterpart fixed when the constant was created.
		 */
		Source.ArrivalType getSourceType() {
			return sourceType;
		}

		/**
		 * Assigned only in the constructor. Note for the constants above that ONE_THIRD uses 1. /
		 * 3 to force floating division, since 1 / 3 would be integer zero. SECONDS_PER_MINUTE
		 * times MINUTES_PER_HOUR gives 3600 seconds per hour. RATE_FACTOR times 60 km/h gives 3.6.
		 */
		private Source.ArrivalType sourceType;
	}

	/**
	 * Used by car origin to select a type of origin for car to spawn on.
	 */
	public enum CarOriginType {
		/**
		 * Origin is chosen by providing start position on road.
		 */
		ON_ROAD,
		/**
		 * Origin repesents a car adding to a road from a given parking lot(s).
		 */
		IN_PARKING_LOT
	}

	/**
	 * Used by car origin to select a start position on road according to the
	 * selected car direction.
	 */
	public enum CarRoadDirection {
		/**
		 * Car will be added to a road to drive in a direction of the forward guideline.
		 */
		FORWARD_LANE,

		/**
		 * Car will be added to a road to drive in a direction of the backward lane, if it
		 * exists for the selected lane.
		 */
		BACKWARD_LANE
	}

	/**
	 * Used by car origin to select start position on a road according to the selected car
	 * destination.
	 */
	public enum CarRoadDestination {

		/**
		 * Car will be directed to road's end of the forward guideline.
		 */
		END_OF_FORWARD_LANE,

		/**
		 * Car will be directed to road's end of the backward guideline, if it exists
		 * for the selected lane.
		 */
		END_OF_BACKWARD_LANE
	}

	/**
	 * Used by car origin to select a destination type a car will try to travel to.
	 */
	public enum CarDestinationType {

		/**
		 * Destination is a road or another destination by the given arc.
		 */
		ROAD,

		/**
		 * Destination is a parking lot, created from one or more parking spaces.
		 */
		PARKING_LOT,

		/**
		 * Destination is a stop line.
		 */
		STOP_LINE,

		/**
		 * Destination is a single bus stop.
		 */
		BUS_STOP
	}

	/**
	 * Possible stop line destination behaviors.
	 */
	public enum CarStopLineDestinationBehavior {

		/**
		 * Car will pass the stop line.
		 */
		PASS_THROUGH_STOP_LINE,

		/**
		 * Car will stop before the started stop line.
		 */
		STOP_BEFORE_STOP_LINE
	}

	/**
	 * Reasons for car to fail to find&occupy given route.
	 */
	public enum CarWayNotFoundReason {

		/** Way was never specified. */
		WAY_DOES_NOT_EXIST,

		/** Could not occupy appropriate lane to start driving on route. */
		COULD_NOT_OCCUPY_APPROPRIATE_LANE,

		/** For vehicles - could not reserve a parking space to start driving to. */
		COULD_NOT_RESERVE_PARKING_SPACE;
	}

	// holder of constants only, not to be instantiated
	private RoadTrafficLibraryConstants() { throw new UnsupportedOperationException(); }
}
