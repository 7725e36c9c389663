/*
 * Collects the library's default numeric settings and the enums that describe car origins,
 * destinations, directions, arrival types and reasons a way is not found. The class cannot be
 * instantiated; the constants are package-private, while every enum except StartupPhase is public.
 */
package com.miremex.libraries.road;

import com.miremex.libraries.processmodeling.Source;

public class RoadTrafficLibraryConstants {
	/**
	 * None of the defaults below declares a unit, so each value's unit depends on where it is
	 * used.
	 */
	static final double DEFAULT_SPEED_FACTOR = 0.3;
	static final double DEFAULT_GAP_FACTOR = 0.25;
	static final double DEFAULT_SEARCH_DISTANCE = 250.0;
	static final int DEFAULT_MAX_ATTEMPTS = 5;
	static final int DEFAULT_LANE_COUNT = 3;
	static final double DEFAULT_TURN_ANGLE = 180.0;
	static final double DEFAULT_MIN_GAP = 1.0;
	static final double DEFAULT_MAX_GAP = 3.0;
	static final double DEFAULT_BUS_STOP_LENGTH = 100.0;
	static final double DEFAULT_ROAD_LENGTH = 100.0;
	static final double DEFAULT_PARKING_LENGTH = 100.0;
	static final double DEFAULT_STOP_LINE_OFFSET = 10.0;
	static final double DEFAULT_SLOW_SPEED = 5.0;
	static final double DEFAULT_QUEUE_DISTANCE = 10.0;
	static final double DEFAULT_SPACING = 5.0;
	static final double DEFAULT_CAR_WIDTH = 1.9;
	static final double DEFAULT_CAR_LENGTH = 2.8;
	static final double DEFAULT_ACCELERATION = 4.0;
	static final double DEFAULT_SPEED_LIMIT = 60.0;
	static final double DEFAULT_BRAKING_RATIO = 0.8;
	static final double DEFAULT_LANE_WIDTH = 1.0;
	static final double DEFAULT_SHOULDER_WIDTH = 3.0;
	static final double DEFAULT_WAIT_TIME = 1.0;
	static final double DEFAULT_YIELD_DISTANCE = 20.0;
	static final double DEFAULT_VIEW_DISTANCE = 250.0;
	static final double DEFAULT_PRIORITY = 1.0;
	static final double DEFAULT_WEIGHT = 1.0;
	static final double DEFAULT_OFFSET = 0.0;
	static final double DEFAULT_TIMEOUT = 60.0;
	static final double DEFAULT_MAX_WAIT = 60.0;
	static final double DEFAULT_TIME_STEP = 0.06;
	static final double DEFAULT_EPSILON = 0.1;
	static final double DEFAULT_HEADWAY = 3.0;
	static final double DEFAULT_REACTION_DISTANCE = 10.0;
	static final int DEFAULT_SECONDS_PER_MINUTE = 60;
	static final double DEFAULT_MERGE_DISTANCE = 2.0;
	static final double DEFAULT_MERGE_SPACING = 3.0;
	static final double DEFAULT_LEAVE_DISTANCE = 5.0;
	static final double DEFAULT_PARK_DISTANCE = 3.0;
	static final double DEFAULT_EXIT_DISTANCE = 2.0;
	/**
	 * Holds one third as a double literal.
	 */
	static final double DEFAULT_FRACTION = 0.3333333333333333;
	static final double DEFAULT_SEARCH_RADIUS = 20.0;
	static final double DEFAULT_MAX_DISTANCE = 10000.0;
	static final double DEFAULT_TOLERANCE = 0.1;
	static final int DEFAULT_MAX_RETRIES = 5;
	static final double DEFAULT_SCALE = 2.0;
	static final double DEFAULT_MAX_SPEED = 6.0;
	static final double DEFAULT_DECELERATION_LIMIT = 20.0;
	static final double DEFAULT_HALF_FACTOR = 0.5;
	static final double DEFAULT_BUFFER_DISTANCE = 5.0;

	/**
	 * Throwing here, rather than leaving the body empty, also stops reflective instantiation.
	 */
	private RoadTrafficLibraryConstants() {
		throw new UnsupportedOperationException();
	}

	enum StartupPhase {
		STARTUP_CONFIGURATION;
	}

	/**
	 * The forward and backward constants here come in matching pairs with those of
	 * CarRoadDirection.
	 */
	public static enum CarRoadDestination {
		/**
		 * Suppresses missing-javadoc warnings on public constants, as on the other enums in this
		 * class.
		 */
		@SuppressWarnings("javadoc")
		END_OF_FORWARD_LANE,
		@SuppressWarnings("javadoc")
		END_OF_BACKWARD_LANE
	}

	public static enum CarRoadDirection {
		@SuppressWarnings("javadoc")
		FORWARD_LANE,
		@SuppressWarnings("javadoc")
		BACKWARD_LANE
	}

	/**
	 * Maps one-to-one onto the arrival types of the process-modeling Source, so each road constant
	 * can be translated through getSourceType.
	 */
	public static enum ArrivalType {
		@SuppressWarnings("javadoc")
		INTERARRIVAL_TIME(Source.INTERARRIVAL_TIME),
		@SuppressWarnings("javadoc")
		ARRIVAL_SCHEDULE(Source.ARRIVAL_SCHEDULE),
		@SuppressWarnings("javadoc")
		DATABASE_ARRIVAL_TABLE(Source.DATABASE_ARRIVAL_TABLE),
		@SuppressWarnings("javadoc")
		MANUAL(Source.MANUAL),
		@SuppressWarnings("javadoc")
		RATE(Source.RATE),
		@SuppressWarnings("javadoc")
		RATE_SCHEDULE(Source.RATE_SCHEDULE);

		/**
		 * Set once per constant by the constructor.
		 */
		private Source.ArrivalType sourceType;

		private ArrivalType(final Source.ArrivalType aSourceType) {
			sourceType = aSourceType;
		}

		Source.ArrivalType getSourceType() {
			return sourceType;
		}
	}


	public static enum CarParkingLotDestination {
		@SuppressWarnings("javadoc")
		NEAREST,
		@SuppressWarnings("javadoc")
		FARTHEST,
		@SuppressWarnings("javadoc")
		RANDOM,
		@SuppressWarnings("javadoc")
		SPECIFIED
	}

	public static enum CarOriginType {
		@SuppressWarnings("javadoc")
		ON_ROAD,
		@SuppressWarnings("javadoc")
		IN_PARKING_LOT
	}

	public static enum CarStopLineDestinationBehavior {
		@SuppressWarnings("javadoc")
		PASS_THROUGH_STOP_LINE,
		@SuppressWarnings("javadoc")
		STOP_BEFORE_STOP_LINE
	}


	/**
	 * Lists the three reasons a car's way can be reported as not found.
	 */
	public static enum CarWayNotFoundReason {
		@SuppressWarnings("javadoc")
		WAY_DOES_NOT_EXIST,
		@SuppressWarnings("javadoc")
		COULD_NOT_OCCUPY_APPROPRIATE_LANE,
		@SuppressWarnings("javadoc")
		COULD_NOT_RESERVE_PARKING_SPACE;
	}

	/**
	 * The four kinds of destination a car can be given.
	 */
	public static enum CarDestinationType {
		@SuppressWarnings("javadoc")
		ROAD,
		@SuppressWarnings("javadoc")
		PARKING_LOT,
		@SuppressWarnings("javadoc")
		STOP_LINE,
		@SuppressWarnings("javadoc")
		BUS_STOP
	}
}
