/*
 * Manages a pool of transporter agents for a simulation. An embedded resource pool creates, seizes
 * and releases the units, while this class applies its parameters to each new unit, places it on a
 * free home node and registers it with its level and network. Two chains of embedded flowchart
 * blocks move units outside the pool's own tasks: one for manual moves and one for trips to a
 * downtime destination. Each chain branches to a free-space or a path-guided send-to block by
 * navigation type. The maps manualMoves and downtimeMoves hold each unit's destination while it is
 * in a chain, and the send-to blocks read it back from them.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.LinkToAgentAnimationSettingsImpl;
import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.Schedule;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.engine.presentation.ViewArea;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.EventScheduler;
import com.miremex.libraries.processmodeling.ResourceUnitTaskHandler;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourceRequest;
import com.miremex.libraries.processmodeling.ResourceTaskType;
import com.miremex.libraries.processmodeling.ResourceUnitCustomTask;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;
import com.miremex.libraries.processmodeling.ResourceUnitMultiExtension;
import com.miremex.libraries.processmodeling.ResourceUnitTask;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.Source;

import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Generic in the transporter type T and the trailer type K. Iterating the fleet iterates the
 * resource pool's units, and the counts and reliability figures (idle, busy, active, utilization,
 * mttr, mtbf) are read straight from that pool. Overridable callbacks below supply per-unit
 * dimensions, speeds and routes, and receive event notifications.
 */
public class TransporterFleet<T extends Agent, K extends Agent> extends MHLBlock_xjal implements Iterable<T> {

	// /////////////////////////////////////////////////////////////////////////
	// Navigation
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * The navigation type of the transporters.
	 */
	public TransporterNavigationType								navigationType;

	/**
	 * Aliases of the navigation enum values. selectOutputCondition, placeAtHome, cancelManualMove
	 * and cancelDowntimeMove compare against them with ==.
	 */
	public static final TransporterNavigationType					FREE_SPACE_NAVIGATION	= TransporterNavigationType.FREE_SPACE_NAVIGATION;
	public static final TransporterNavigationType					PATH_GUIDED_NAVIGATION	= TransporterNavigationType.PATH_GUIDED_NAVIGATION;

	/**
	 * Whether the transporters recognize all other transporters.
	 */
	public boolean									recognizeAllTransporters;

	// /////////////////////////////////////////////////////////////////////////
	// Capacity
	// /////////////////////////////////////////////////////////////////////////

	public CapacityDefinitionType					capacityDefinitionType;

	/**
	 * Aliases for the two capacity modes. poolCapacityDefinitionType maps each one to the resource
	 * pool's enum constant of the same name.
	 */
	public static final CapacityDefinitionType		CAPACITY_DIRECT			= CapacityDefinitionType.CAPACITY_DIRECT;
	public static final CapacityDefinitionType		CAPACITY_SCHEDULE		= CapacityDefinitionType.CAPACITY_SCHEDULE;

	/**
	 * Unit count used when capacityDefinitionType is CAPACITY_DIRECT. configureResourcePool copies
	 * it into the pool, and capacityValue returns it for home-node lookups.
	 */
	public int										capacity;
	/**
	 * Used in place of capacity under CAPACITY_SCHEDULE. capacityValue casts the schedule's
	 * current value to Integer, so in that mode the schedule must be non-null and must yield
	 * Integer values; otherwise the unboxing or the cast throws.
	 */
	public Schedule									capacitySchedule;

	// /////////////////////////////////////////////////////////////////////////
	// Home locations
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * The initial locations of the transporters.
	 */
	public Node[]									homeNodes;

	// /////////////////////////////////////////////////////////////////////////
	// Agent parameters
	// /////////////////////////////////////////////////////////////////////////

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double											turnRadius;

	/**
	 * In meters. The change handler reports an error for any runtime change on a free-space fleet.
	 * For a negative value it puts the old value back before reporting the error.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double											minDistanceToObstacle;

	/**
	 * Its change handler is empty, so a runtime change only affects code that reads the field
	 * later.
	 */
	public boolean											isSpeedLimitedNearObstacle;

	/**
	 * In seconds. The overloads that take units convert to and from SECOND, so both setter forms
	 * store the value in seconds.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double											delayToResumeMovement;

	/**
	 * If true, created transporters are stored in the population returned by the population function.
	 */
	public boolean											addToCustomPopulation;

	// /////////////////////////////////////////////////////////////////////////
	// Tugger options
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Defines whether transporters are tuggers.
	 */
	public boolean											isTugger;

	/**
	 * The maximum number of loads a transporter can carry.
	 */
	public int												maxNumberOfLoads;

	/**
	 * With SPECIFIED_EXPLICITLY, initNewTransporter gives each new tugger initialNumberOfTrailers
	 * trailers. With any other value, the tugger starts with zero trailers.
	 */
	public TrailersNumberType						trailersNumberType;

	/**
	 * The number of trailers a new tugger gets when the type is {@code SPECIFIED_EXPLICITLY}.
	 */
	public int												initialNumberOfTrailers;

	/**
	 * Must stay above zero. On a value of 0 or less the change handler restores the previous value
	 * and reports an error. The default is 10.
	 */
	public int												maximumNumberOfTrailers;

	/**
	 * In meters. Zero is accepted. A negative value is restored to the old value and reported as
	 * an error by the change handler.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double											tuggerTrailerGap;

	/**
	 * If true, created trailers are stored in the population returned by the trailersPopulation function.
	 */
	public boolean											addTrailerToCustomPopulation;

	/**
	 * Defaults to true. Its change handler is empty, so a new value only matters to readers of the
	 * field.
	 */
	public boolean											preferPartiallyFilledTransporters;

	/**
	 * Defaults to FULL_LOAD. The change handler is empty.
	 */
	public DeliveryStartPolicy						deliveryStartPolicy;

	// /////////////////////////////////////////////////////////////////////////
	// Downtime
	// /////////////////////////////////////////////////////////////////////////

	public Downtime[]								downtimes;

	// /////////////////////////////////////////////////////////////////////////
	// Advanced
	// /////////////////////////////////////////////////////////////////////////

	public boolean											customRouting;

	/**
	 * Public aliases of the nested enum constants, so code can name them without the enum prefix.
	 */
	public static final TrailersGenerationType AUTOMATICALLY_GENERATED_TRAILER = TrailersGenerationType.AUTOMATICALLY_GENERATED_TRAILER;

	public static final TrailersNumberType SPECIFIED_EXPLICITLY = TrailersNumberType.SPECIFIED_EXPLICITLY;

	public static final TrailersNumberType EQUALS_NUMBER_OF_AGENTS = TrailersNumberType.EQUALS_NUMBER_OF_AGENTS;

	/**
	 * Delivery-start aliases. FULL_LOAD is also the value returned by
	 * _deliveryStartPolicy_DefaultValue_xjal.
	 */
	public static final DeliveryStartPolicy FULL_LOAD = DeliveryStartPolicy.FULL_LOAD;

	public static final DeliveryStartPolicy TIMEOUT = DeliveryStartPolicy.TIMEOUT;

	public static final DeliveryStartPolicy NO_AVAILABLE_AGENTS = DeliveryStartPolicy.NO_AVAILABLE_AGENTS;

	public static final DeliveryStartPolicy CONDITIONAL = DeliveryStartPolicy.CONDITIONAL;

	// /////////////////////////////////////////////////////////////////////////
	// Callbacks
	// /////////////////////////////////////////////////////////////////////////

	public Agent newTransporter() {
		// Reached through createPoolUnit each time the resource pool needs a new unit. The default
		// builds a plain Agent, so a fleet that needs its own transporter type overrides this.
		return new Agent();
	}

	public boolean setDimensions(T transporter) {
		// While this returns false, as in the default, initTransporter never calls length, width
		// or height. The transporter extension then keeps its own dimensions.
		return false;
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double length(T transporter) {
		// Value in meters, read only when setDimensions returns true for the same transporter.
		return 1;
	}

	public final double length(T transporter, LengthUnits units) {
		// Converts the meter value from length(T) into the requested units. initTransporter asks
		// for METER, so there the value passes through unchanged (the default 1 stays 1).
		return METER.convertTo(length(transporter), units);
	}

	/**
	 * Both units accessors report METER, the unit length(T) is written in, so callers know how to
	 * read the raw callback value.
	 */
	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_length() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_length() {
		return METER;
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double width(T transporter) {
		// Value in meters, used like length only when setDimensions is true. The default is 1.
		return 1;
	}

	public final double width(T transporter, LengthUnits units) {
		return METER.convertTo(width(transporter), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_width() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_width() {
		return METER;
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double height(T transporter) {
		// Value in meters, applied with setHeight under the same setDimensions condition. The
		// default is 1.
		return 1;
	}

	public final double height(T transporter, LengthUnits units) {
		return METER.convertTo(height(transporter), units);
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_height() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_height() {
		return METER;
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
	public double maximumSpeed(T transporter) {
		// In meters per second. initTransporter reports an error for 0 or less and otherwise
		// stores the value as the extension's maximum speed.
		return 1;
	}

	public final double maximumSpeed(T transporter, SpeedUnits units) {
		// initTransporter reads this overload with MPS. Its result also serves as the upper bound
		// checked against the curved-segment speed.
		return MPS.convertTo(maximumSpeed(transporter), units);
	}

	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsForCodeOf_maximumSpeed() {
		return MPS;
	}

	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsOf_maximumSpeed() {
		return MPS;
	}

	public boolean limitSpeedOnCurvedSegment(T transporter) {
		// Only when this returns true does initTransporter read maximumSpeedOnCurvedSegment and
		// set a curve limit. With the default false, no curve limit is applied.
		return false;
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
	public double maximumSpeedOnCurvedSegment(T transporter) {
		// Must be above 0. A value above maximumSpeed only logs a warning and is still applied.
		// For example, a maximum of 2 m/s with 3 m/s on curves warns and keeps 3.
		return 1;
	}

	public final double maximumSpeedOnCurvedSegment(T transporter, SpeedUnits units) {
		return MPS.convertTo(maximumSpeedOnCurvedSegment(transporter), units);
	}

	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsForCodeOf_maximumSpeedOnCurvedSegment() {
		return MPS;
	}

	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsOf_maximumSpeedOnCurvedSegment() {
		return MPS;
	}

	public boolean turnOnPath(T transporter) {
		// initTransporter passes the result to enableTurnOnPath for every new transporter. The
		// default is false.
		return false;
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.RPM)
	public double rotationSpeed(T transporter) {
		// In revolutions per minute. initTransporter rejects only negative values, so the default
		// 0 passes the check and is stored as is.
		return 0;
	}

	public final double rotationSpeed(T transporter, RotationSpeedUnits units) {
		return RPM.convertTo(rotationSpeed(transporter), units);
	}

	@MireMexInternalCodegenAPI
	public RotationSpeedUnits getUnitsForCodeOf_rotationSpeed() {
		return RPM;
	}

	@MireMexInternalCodegenAPI
	public RotationSpeedUnits getUnitsOf_rotationSpeed() {
		return RPM;
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
	public double acceleration(T transporter) {
		// Stored through setAcceleration in MPS_SQ without any range check in this class.
		return 1;
	}

	public final double acceleration(T transporter, AccelerationUnits units) {
		return MPS_SQ.convertTo(acceleration(transporter), units);
	}

	@MireMexInternalCodegenAPI
	public AccelerationUnits getUnitsForCodeOf_acceleration() {
		return MPS_SQ;
	}

	@MireMexInternalCodegenAPI
	public AccelerationUnits getUnitsOf_acceleration() {
		return MPS_SQ;
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS_SQ)
	public double deceleration(T transporter) {
		// Stored through setDeceleration in MPS_SQ without any range check in this class.
		return 1;
	}

	public final double deceleration(T transporter, AccelerationUnits units) {
		return MPS_SQ.convertTo(deceleration(transporter), units);
	}

	@MireMexInternalCodegenAPI
	public AccelerationUnits getUnitsForCodeOf_deceleration() {
		return MPS_SQ;
	}

	@MireMexInternalCodegenAPI
	public AccelerationUnits getUnitsOf_deceleration() {
		return MPS_SQ;
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double delayForRouteCalculation(T transporter) {
		// In seconds. The default is 0, and the units overload converts from SECOND.
		return 0;
	}

	public final double delayForRouteCalculation(T transporter, TimeUnits units) {
		return SECOND.convertTo(delayForRouteCalculation(transporter), units);
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_delayForRouteCalculation() {
		return SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_delayForRouteCalculation() {
		return SECOND;
	}

	public AgentList population(T transporter) {
		// Handed to the resource pool through poolPopulation as the list for a new unit. The flag
		// addToCustomPopulation, copied into the pool, governs whether that list is used.
		return null;
	}

	public Agent newTrailer() {
		// Called by createTrailer once per trailer. The default creates a plain Agent.
		return new Agent();
	}

	public AgentList trailersPopulation(K trailer) {
		// Consulted by createTrailer only when addTrailerToCustomPopulation is true. Otherwise the
		// trailer is initialized with a null population.
		return null;
	}

	public boolean condition(Agent pickup, T delivery) {
		// Default false for every pickup and delivery pair.
		return false;
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double pickupTimeout(Agent transporter, T pickup) {
		// In seconds. The default is 10, so the units overload asked for SECOND returns 10.
		return 10;
	}

	public final double pickupTimeout(Agent transporter, T pickup, TimeUnits units) {
		return SECOND.convertTo(this.pickupTimeout(transporter, pickup), units);
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_pickupTimeout() {
		return SECOND;
	}

	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_pickupTimeout() {
		return SECOND;
	}

	/**
	 * Returns the routing policy for the given transporter and destination.
	 */
	public RoutingPolicy routingPolicy(T transporter, Agent pickup, ILocation start, ILocation destination) {
		// The default ignores all arguments and always returns SHORTEST.
		return RoutingPolicy.SHORTEST;
	}

	/**
	 * The route the fleet's own routing ({@link #route}) gives from start to destination, with no
	 * nodes or paths to avoid or include; null if it finds none.
	 */
	RouteLink findCustomRoute(T transporter, ILocation start, ILocation destination) {
		// The pickup passed to route is the transporter's current serviced entity. The empty
		// arrays stand for no nodes or paths to avoid or include.
		RouteData data = route(transporter, TransporterExtension.ext(transporter).getServicedEntity(), start, destination, new Node[0], new Path[0], new Path[0]);
		return data == null ? null : new RouteLink(start, destination, data);
	}

	/**
	 * Returns the route for the given transporter and destination.
	 */
	public RouteData route(T transporter, Agent pickup, ILocation start, ILocation destination, Node[] nodes,
			Path[] pathsToAvoid, Path[] pathsToInclude) {
		// Delegates to findShortestPath, which asks the transporter control from getSettings().
		// The settings must therefore exist when a route is requested.
		return findShortestPath(transporter, pickup, start, destination, nodes, pathsToAvoid, pathsToInclude);
	}

	public Path[] pathsToAvoid(T transporter, Agent pickup) {
		// Each of the three constraint callbacks returns a new empty array on every call, meaning
		// no constraint.
		return new Path[]{};
	}

	public Node[] nodesToAvoid(T transporter, Agent pickup) {
		return new Node[]{};
	}

	public Path[] pathsToInclude(T transporter, Agent pickup) {
		return new Path[]{};
	}

	/**
	 * The hooks have empty defaults. onNewTransporter runs last in initNewTransporter. onSeize
	 * runs after any manual move of the unit is cancelled. onRelease runs after the released
	 * block's transporter link is cleared. onDestinationReached runs when a manual move leaves the
	 * exit block.
	 */
	public void onNewTransporter(T transporter) {}

	public void onSeize(T transporter, Agent block) {}

	public void onRelease(T transporter, Agent block) {}

	public void onTransporterStateChanged(T transporter, TransporterState state) {}

	public void onMovementSuspended(T transporter, Agent block) {}

	public void onMovementResumed(T transporter) {}

	public void onDestinationReached(T transporter) {}

	public void onEnterPath(T transporter, Path path) {}

	public void onExitPath(T transporter, Path path) {}

	public void onEnterNode(T transporter, Node node) {}

	public void onExitNode(T transporter, Node node) {}

	// /////////////////////////////////////////////////////////////////////////
	// State
	// /////////////////////////////////////////////////////////////////////////

	// destinations of manual moves started by manualMove()
	LinkedHashMap<Agent, ManualMoveInfo>				manualMoves				= new LinkedHashMap<>();
	// destinations of moves to downtime locations
	LinkedHashMap<Agent, MoveInfo>						downtimeMoves				= new LinkedHashMap<>();
	/**
	 * Maps each multi-load transporter agent to its pending delivery timeout.
	 * startMultiLoadTransporterTimeout puts an entry, on_MultiLoadTransporterTimeout_xjal removes
	 * it, and cancelMultiLoadTransporterTimeout only resets the event and leaves the entry in
	 * place.
	 */
	public LinkedHashMap<Agent, MultiLoadTransporterTimeout>	mlTransporterToTimeoutEvent	= new LinkedHashMap<>();

	// /////////////////////////////////////////////////////////////////////////
	// Inner classes
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Defines how the capacity of the resource pool is specified.
	 */
	public enum CapacityDefinitionType {
		/**
		 * Fleet-level copy of the pool's capacity modes; poolCapacityDefinitionType translates it.
		 */
		CAPACITY_DIRECT,
		CAPACITY_SCHEDULE
	}

	/**
	 * Information about a move started by a manual move call.
	 */
	class ManualMoveInfo extends MoveInfo {
		/**
		 * State the transporter takes when it enters a send-to block. When it is null,
		 * finishManualMove uses MOVING_IDLE.
		 */
		TransporterState				state;

		ManualMoveInfo(Agent transporter, TransporterExtension.MoveRequest move) {
			// The superclass gets a null location, which is then replaced by move.destination.
			// That destination may already have been snapped to the network by manualMove.
			super(transporter, null);
			location = move.destination;
			state = move.state;
		}
	}

	/**
	 * Information about a transporter's destination.
	 */
	class MoveInfo implements Serializable {
		/**
		 * Marked transient, so default Java serialization skips the agent reference. The location
		 * is serialized with the object.
		 */
		@MireMexCustomSerialization transient Agent	agent;
		ILocation						location;

		MoveInfo(Agent transporter, ILocation location) {
			this.agent = transporter;
			this.location = location;
		}
	}

	/**
	 * Timeout event that starts the delivery of the loads of a multi-load transporter.
	 */
	public static class MultiLoadTransporterTimeout<T extends Agent, K extends Agent> extends DynamicEvent {
		/**
		 * The extension whose loads are delivered, and the block that started the timeout; both
		 * are passed unchanged to the fleet's handler.
		 */
		public TransporterExtension	transporter;
		public MoveByTransporter	block;

		public MultiLoadTransporterTimeout(TransporterFleet fleet, double delay, TransporterExtension transporter, MoveByTransporter block) {
			// The constructors without an absoluteTime argument pass false, so the delay is not
			// treated as an absolute model time.
			this(fleet, delay, false, transporter, block);
		}

		public MultiLoadTransporterTimeout(TransporterFleet fleet, double delay, TimeUnits units, TransporterExtension transporter, MoveByTransporter block) {
			this(fleet, delay, units, false, transporter, block);
		}

		public MultiLoadTransporterTimeout(TransporterFleet fleet, double delay, boolean absoluteTime, TransporterExtension transporter, MoveByTransporter block) {
			// The event's agent is the fleet passed in, which execute later casts back to
			// TransporterFleet.
			super(fleet, delay, absoluteTime);
			this.transporter = transporter;
			this.block = block;
		}

		public MultiLoadTransporterTimeout(TransporterFleet fleet, double delay, TimeUnits units, boolean absoluteTime, TransporterExtension transporter, MoveByTransporter block) {
			super(fleet, delay, units, absoluteTime);
			this.transporter = transporter;
			this.block = block;
		}

		@Override
		@MireMexInternalCodegenAPI
		public void execute() {
			// Runs the base event handling first and then hands the stored transporter and block
			// to the owning fleet. getAgent() must therefore return a TransporterFleet.
			super.execute();
			((TransporterFleet) getAgent()).on_MultiLoadTransporterTimeout_xjal(transporter, block);
		}
	}

	/**
	 * How a transporter's route is chosen: the shortest one, or the fastest (turns taking time).
	 */
	public enum RoutingPolicy {
		/**
		 * Returned by routingPolicy for each route request. SHORTEST is the default answer.
		 */
		SHORTEST,
		FASTEST
	}

	/**
	 * Policy of starting the delivery of the loads of a transporter.
	 */
	public enum DeliveryStartPolicy {
		/**
		 * Selects when a multi-load transporter starts delivering. The TIMEOUT case relates to the
		 * MultiLoadTransporterTimeout events kept in mlTransporterToTimeoutEvent.
		 */
		FULL_LOAD,
		TIMEOUT,
		NO_AVAILABLE_AGENTS,
		CONDITIONAL
	}

	/**
	 * Defines how the number of trailers of a tugger is determined.
	 */
	public enum TrailersNumberType {
		/**
		 * Read by initNewTransporter when sizing a new tugger's trailer train.
		 */
		SPECIFIED_EXPLICITLY,
		EQUALS_NUMBER_OF_AGENTS
	}

	/**
	 * Defines where trailers come from.
	 */
	public enum TrailersGenerationType {
		/**
		 * Aliased only through AUTOMATICALLY_GENERATED_TRAILER above.
		 */
		AUTOMATICALLY_GENERATED_TRAILER,
		TAKEN_FROM_FLOWCHART
	}

	/**
	 * Exception that the library throws on internal errors.
	 */
	static class TransporterLibraryException extends RuntimeException {
		/**
		 * %s is filled by String.format with the transporter's toString(); a null transporter is
		 * written as null.
		 */
		private static final String		INTERNAL_AGENT_MESSAGE	= "Internal library error that may be caused by the tranporter %s.";
		private static final String		INTERNAL_MESSAGE		= "Internal library error.";
		private static final String		ADDITIONAL_INFO_PREFIX	= "Additional info: ";
		/**
		 * Filled once by whichever constructor runs. getMessage returns it, followed by the
		 * cause's message when there is a cause.
		 */
		private final StringBuilder		details					= new StringBuilder();

		private TransporterLibraryException(Throwable cause) {
			// Throwable(cause) sets the detail message to cause.toString(). getMessage appends
			// that text right after the details.
			super(cause);
		}

		/**
		 * Creates the exception with cause.
		 * 
		 * @param cause
		 *            the throwable that caused this error to get thrown
		 * @param transporter
		 *            the agent that caused an error
		 * @param format
		 *            the format string
		 * @param args
		 *            the format args
		 */
		TransporterLibraryException(Throwable cause, Agent transporter, String format, Object... args) {
			// Details are the transporter sentence, a line separator, then "Additional info: "
			// followed by the formatted arguments.
			this(cause);
			details.append(String.format(INTERNAL_AGENT_MESSAGE, transporter));
			details.append(System.lineSeparator());
			details.append(ADDITIONAL_INFO_PREFIX).append(String.format(format, args));
		}

		/**
		 * Creates the exception with cause.
		 * 
		 * @param cause
		 *            the throwable that caused this error to get thrown
		 * @param transporter
		 *            the agent that caused an error
		 */
		TransporterLibraryException(Throwable cause, Agent transporter) {
			// Only the transporter sentence is recorded, with no additional info line.
			this(cause);
			details.append(String.format(INTERNAL_AGENT_MESSAGE, transporter));
		}

		/**
		 * Creates the exception with cause.
		 * 
		 * @param cause
		 *            the throwable that caused this error to get thrown
		 * @param format
		 *            the format string
		 * @param args
		 *            the format args
		 */
		TransporterLibraryException(Throwable cause, String format, Object... args) {
			// Uses the generic sentence instead of naming a transporter, then adds the formatted
			// additional info.
			this(cause);
			details.append(INTERNAL_MESSAGE);
			details.append(System.lineSeparator());
			details.append(ADDITIONAL_INFO_PREFIX).append(String.format(format, args));
		}

		/**
		 * Creates the exception.
		 * 
		 * @param transporter
		 *            the agent that caused an error
		 * @param format
		 *            the format string
		 * @param args
		 *            the format args
		 */
		TransporterLibraryException(Agent transporter, String format, Object... args) {
			// There is no cause, so super.getMessage() would be null; getMessage then returns the
			// details alone.
			details.append(String.format(INTERNAL_AGENT_MESSAGE, transporter));
			details.append(System.lineSeparator());
			details.append(ADDITIONAL_INFO_PREFIX).append(String.format(format, args));
		}

		/**
		 * Creates the exception.
		 * 
		 * @param transporter
		 *            the agent that caused an error
		 */
		TransporterLibraryException(Agent transporter) {
			details.append(String.format(INTERNAL_AGENT_MESSAGE, transporter));
		}

		/**
		 * Creates the exception.
		 * 
		 * @param format
		 *            the format string
		 * @param args
		 *            the format args
		 */
		TransporterLibraryException(String format, Object... args) {
			// Has no cause and no transporter: the generic sentence plus the formatted additional
			// info.
			details.append(INTERNAL_MESSAGE);
			details.append(System.lineSeparator());
			details.append(ADDITIONAL_INFO_PREFIX).append(String.format(format, args));
		}

		@Override
		public String getMessage() {
			// With a cause, nothing separates the details from the cause text. For example, a
			// cause new IllegalStateException("x") makes the message end with "...Additional info:
			// <text>java.lang.IllegalStateException: x".
			if(getCause() != null)
				return details.toString() + super.getMessage();
			return details.toString();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Shape ids
	// /////////////////////////////////////////////////////////////////////////

	@MireMexInternalCodegenAPI
	protected static final int 		_iconInfoIdleTotal						= 2;
	@MireMexInternalCodegenAPI
	protected static final int 		_iconInfoUtilization					= 3;
	@MireMexInternalCodegenAPI
	protected static final int 		_iconInfo								= 4;
	@MireMexInternalCodegenAPI
	protected static final int 		_polyline								= 5;
	@MireMexInternalCodegenAPI
	protected static final int 		_group									= 6;
	@MireMexInternalCodegenAPI
	protected static final int 		_iconColorUtilization					= 7;
	@MireMexInternalCodegenAPI
	protected static final int 		_iconBarUtilizationInstant				= 8;
	@MireMexInternalCodegenAPI
	protected static final int 		_oval									= 9;
	@MireMexInternalCodegenAPI
	protected static final int 		_arc									= 10;
	@MireMexInternalCodegenAPI
	protected static final int 		_arc1									= 11;
	@MireMexInternalCodegenAPI
	protected static final int 		_iconMnemonic							= 12;
	@MireMexInternalCodegenAPI
	protected static final int 		_iconInfoButton							= 13;
	@MireMexInternalCodegenAPI
	protected static final int 		_iconInfoButtonLine						= 14;
	@MireMexInternalCodegenAPI
	protected static final int 		_SHAPE_NEXT_ID_xjal						= 15;

	// /////////////////////////////////////////////////////////////////////////
	// Embedded blocks
	// /////////////////////////////////////////////////////////////////////////

	public ResourcePool<T> resourcePool;
	/**
	 * Manual-move chain: manualMovement feeds selectOutput, which feeds one of two send-to blocks
	 * that both lead to exit.
	 */
	public Enter<Agent> manualMovement;
	public Exit<Agent> exit;
	public SelectOutput<Agent> selectOutput;
	public FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo;
	public LineGuidedSendTo_xjal<Agent> lineGuidedSendTo;
	/**
	 * Downtime chain, built the same way: moveToDowntimeDest, selectOutput1, one send-to block,
	 * then exit1.
	 */
	public Enter<Agent> moveToDowntimeDest;
	public Exit<Agent> exit1;
	public SelectOutput<Agent> selectOutput1;
	public FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo1;
	public LineGuidedSendTo_xjal<Agent> lineGuidedSendTo1;

	// /////////////////////////////////////////////////////////////////////////
	// Presentation
	// /////////////////////////////////////////////////////////////////////////

	public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);

	@Override
	@MireMexInternalCodegenAPI
	public int getViewAreas(Map<String, ViewArea> areas) {
		// A null map means count only. The result is 1 plus the superclass count, e.g. 1 when the
		// superclass has none.
		if (areas != null) {
			areas.put("_origin_VA", _origin_VA);
		}
		return 1 + super.getViewAreas(areas);
	}
	
	/**
	 * Both texts share one 10-point SansSerif font instance.
	 */
	@MireMexInternalCodegenAPI 
	protected static final java.awt.Font
		_iconInfoIdleTotal_Font = new java.awt.Font("SansSerif", Font.PLAIN, 10),
		_iconInfoUtilization_Font = _iconInfoIdleTotal_Font;
	
	/**
	 * Vertex offsets for the five-point icon polyline. Each call returns a new array, so shapes
	 * never share or mutate one copy.
	 */
	@MireMexInternalCodegenAPI 
	protected static final double[] _polyline_pointsDX_xjal() {return new double[] {0.0,10.0,40.0,40.0,0};}
	
	@MireMexInternalCodegenAPI 
	protected static final double[] _polyline_pointsDY_xjal() {return new double[] {0.0,-10.0,-10.0,10.0,10};}
	
	@MireMexInternalCodegenAPI 
	protected static final double[] _polyline_pointsDZ_xjal() {return new double[] {0.0,0.0,0.0,0.0,0};}
	
	/**
	 * Offsets for the four-point utilization polygon, again as fresh arrays.
	 */
	@MireMexInternalCodegenAPI 
	protected static final double[] _iconColorUtilization_pointsDX_xjal() {return new double[] {0.0,10,10,0};}
	
	@MireMexInternalCodegenAPI 
	protected static final double[] _iconColorUtilization_pointsDY_xjal() {return new double[] {0.0,0,-20,-10};}
	
	@MireMexInternalCodegenAPI 
	protected static final double[] _iconColorUtilization_pointsDZ_xjal() {return new double[] {0.0,0.0,0.0,0.0};}
	
	/**
	 * Offsets for the three-point info button.
	 */
	@MireMexInternalCodegenAPI 
	protected static final double[] _iconInfoButton_pointsDX_xjal() {return new double[] {0.0,-10,6.123233995736766e-16};}
	
	@MireMexInternalCodegenAPI 
	protected static final double[] _iconInfoButton_pointsDY_xjal() {return new double[] {0.0,10,10};}
	
	@MireMexInternalCodegenAPI 
	protected static final double[] _iconInfoButton_pointsDZ_xjal() {return new double[] {0.0,0.0,0.0};}
	
	@MireMexInternalCodegenAPI 
	private void addLevelElements () {
		level1.addAll(new LevelElement[]  {
		});
	}
	
	@Override
	@MireMexInternalCodegenAPI public boolean onShapeClick (int startId, int id, double x, double y) {
		// Only the polyline returns true, with no other effect. The info group click hides the
		// counters, and the button click toggles them; both then fall through to return false. Any
		// other id is passed to the superclass.
		switch (startId) {
			case _iconInfo: {
				ShapeGroup shape = this.iconInfo;
				
				setCountersVisible(false);
				break;
			}
				
			case _polyline: {
				ShapePolyLine shape = this.polyline;
				return true;
			}
				
			case _iconInfoButton: {
				ShapePolyLine shape = this.iconInfoButton;
				
				if (!isCountersVisible())
					setCountersVisible(true);
				else
					setCountersVisible(false);
				
				break;
			}
				
			default:
				return super.onShapeClick(startId, id, x, y);
		}
		
		return false;
	}
	
	@MireMexInternalCodegenAPI private void updateIdleText (ShapeText sh) {
		// Shows idle units over active units; for example, 3 idle of 5 active reads 3/5, each
		// number rendered by format.
		sh.setX(20);
		sh.setY(9);
		sh.setText(format(numberOfIdle())+"/"+ format(numberOfActive()));
	}
	
	@MireMexInternalCodegenAPI private void updateUtilizationText (ShapeText sh) {
		sh.setX(2);
		sh.setY(-13);
		// Truncates rather than rounds: a utilization of 0.257 gives (int)25.7 = 25, shown as 25%.
		sh.setText((int)(utilization()*100)+"%");
	}
	
	@MireMexInternalCodegenAPI private void updateInfoGroup (ShapeGroup sh) {
		sh.setVisible(isCountersVisible());
	}
	
	@MireMexInternalCodegenAPI private void updateUtilizationColor (ShapePolyLine sh) {
		// The color depends only on whether utilization is above zero, not on how high it is.
		sh.setFillColor(ShapeColors.statusColor(utilization() > 0.0));
	}
	
	@MireMexInternalCodegenAPI private void updateUtilizationFill (ShapePolyLine sh) {
		// Unlike updateUtilizationColor, this fill follows the utilization level through
		// ShapeColors.loadColor.
		sh.setFillColor(ShapeColors.loadColor(utilization()));
	}
	
	@MireMexInternalCodegenAPI private void updateBarWidth (ShapeRectangle sh) {
		// Width comes from ShapeColors.proportionalValue using the busy and active counts with 20
		// as the last argument, so it follows numberOfBusy relative to numberOfActive.
		sh.setWidth(ShapeColors.proportionalValue(numberOfBusy(), numberOfActive(), false, 20));
		
		sh.setFillColor(ShapeColors.activeColorAlt);
	}
	
	@MireMexInternalCodegenAPI private void updateButtonFill (ShapePolyLine sh) {
		sh.setFillColor(ShapeColors.highlightColor);
	}
	
	@MireMexInternalCodegenAPI private void updateButtonLine (ShapeLine sh) {
		sh.setColor(ColorConstants.white);
	}
	
	/**
	 * level1 holds this fleet's shapes. allLevels is the superclass levels followed by level1, set
	 * in createLevel.
	 */
	protected Level level1;
	private Level[] allLevels;
	
	@Override
	public Level[] getLevels () {
		// Returns null until createLevel has run in the constructor.
		return allLevels;
	}
	
	protected ShapeText iconInfoIdleTotal;
	protected ShapeText iconInfoUtilization;
	protected ShapeGroup iconInfo;
	protected ShapePolyLine polyline;
	protected ShapeGroup group;
	protected ShapePolyLine iconColorUtilization;
	protected ShapeRectangle iconBarUtilizationInstant;
	protected ShapeOval oval;
	protected ShapeArc arc;
	protected ShapeArc arc1;
	protected ShapeGroup iconMnemonic;
	protected ShapePolyLine iconInfoButton;
	protected ShapeLine iconInfoButtonLine;
	
	@MireMexInternalCodegenAPI private void createIconShapes () {
		// Each dynamic shape calls its update method and then the base updateDynamicProperties.
		// These shapes must exist before createIconGroups bundles them into groups.
		iconInfoIdleTotal = new ShapeText(SHAPE_DRAW_2D, true, 20.0, -2.0, 0, 0.0, ColorConstants.blue, "0", _iconInfoIdleTotal_Font, ALIGNMENT_CENTER) {
			@Override
			public void updateDynamicProperties () {
				updateIdleText(this);
				super.updateDynamicProperties();
			}
		};
		
		iconInfoUtilization = new ShapeText(SHAPE_DRAW_2D, true, 31.0, -3.0, 0, 0.0, ColorConstants.blue, "25%", _iconInfoUtilization_Font, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties () {
				updateUtilizationText(this);
				super.updateDynamicProperties();
			}
		};
		
		polyline = new ShapePolyLine(SHAPE_DRAW_2D, true, -20.0, 0.0, 0, null, ColorConstants.purple, 5, _polyline_pointsDX_xjal(), _polyline_pointsDY_xjal(), _polyline_pointsDZ_xjal(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties () {
				updateUtilizationColor(this);
				super.updateDynamicProperties();
			}
			
			@MireMexInternalCodegenAPI public boolean onClick (double x, double y) {
				// The polyline and the info button route their clicks through onShapeClick with
				// their own ids, so all click logic stays in one switch.
				return TransporterFleet.this.onShapeClick(_polyline, 0, x, y);
			}
			
		};
		
		iconColorUtilization = new ShapePolyLine(SHAPE_DRAW_2D, true, 130.0, -190.0, 0, null, ColorConstants.purple, 4, _iconColorUtilization_pointsDX_xjal(), _iconColorUtilization_pointsDY_xjal(), _iconColorUtilization_pointsDZ_xjal(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties () {
				updateUtilizationFill(this);
				super.updateDynamicProperties();
			}
		};
		
		iconBarUtilizationInstant = new ShapeRectangle(SHAPE_DRAW_2D, true, 140.0, -190.0, 0, 4.71238898038469, null, ColorConstants.purple, 8.000000000000007, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties () {
				updateBarWidth(this);
				super.updateDynamicProperties();
			}
		};
		
		oval = new ShapeOval(SHAPE_DRAW_2D, true, -11.5, -6.5, 0, 0.0, null, ColorConstants.white, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
		
		arc = new ShapeArc(SHAPE_DRAW_2D, true, -11.5, -6.5, 0, 0.0, ColorConstants.white, null, 5.0, 5.0, 10.0, 0.0, 3.141592653589793, 1.5707963267948966, 2.0, LINE_STYLE_SOLID);
		
		arc1 = new ShapeArc(SHAPE_DRAW_2D, true, -11.5, -6.5, 0, 0.0, ColorConstants.white, null, 8.0, 8.0, 10.0, 0.0, 3.141592653589793, 1.5707963267948966, 2.0, LINE_STYLE_SOLID);
		
		iconInfoButton = new ShapePolyLine(SHAPE_DRAW_2D, true, 170.0, -200.0, 0, null, null, 3, _iconInfoButton_pointsDX_xjal(), _iconInfoButton_pointsDY_xjal(), _iconInfoButton_pointsDZ_xjal(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties () {
				updateButtonFill(this);
				super.updateDynamicProperties();
			}
			
			@MireMexInternalCodegenAPI public boolean onClick (double x, double y) {
				return TransporterFleet.this.onShapeClick(_iconInfoButton, 0, x, y);
			}
			
		};
		
		iconInfoButtonLine = new ShapeLine(SHAPE_DRAW_2D, true, 170.0, -200.0, 0, null, -10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties () {
				updateButtonLine(this);
				super.updateDynamicProperties();
			}
			
		};
		
	}
	
	@MireMexInternalCodegenAPI private void createIconGroups () {
		// Must run after createIconShapes because the groups take the shape fields as members.
		// doCreate calls it, while createLevel already ran in the constructor.
		iconInfo = new ShapeGroup(this, SHAPE_DRAW_2D, true, 132.0, -200.0, 0, 0.0, new Object[] {iconInfoIdleTotal, iconInfoUtilization}) {
			@Override
			public void updateDynamicProperties () {
				updateInfoGroup(this);
				super.updateDynamicProperties();
			}
			
			@MireMexInternalCodegenAPI public boolean onClick (double x, double y) {
				return TransporterFleet.this.onShapeClick(_iconInfo, 0, x, y);
			}
			
		};
		
		group = new ShapeGroup(this, SHAPE_DRAW_2D, true, 150.0, -200.0, 0, 0.0, new Object[] {polyline});
		
		iconMnemonic = new ShapeGroup(this, SHAPE_DRAW_2D, true, 165.0, -190.0, 0, 0.0, new Object[] {oval, arc, arc1});
		
	}
	
	@MireMexInternalCodegenAPI private void finishCreate () {
	}
	
	private void createLevel () {
		// level1 is appended after the superclass levels, then the icon shapes are built.
		level1 = new Level(this, "level1", SHAPE_DRAW_2D3D, 0, true, true);
		allLevels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {level1});
		
		createIconShapes();
	}
	
	@Override @MireMexInternalCodegenAPI public ShapeTopLevelPresentationGroup getPresentationShape () {
		return presentation;
	}
	
	@Override @MireMexInternalCodegenAPI public ShapeModelElementsGroup getModelElementsShape () {
		return icon;
	}

	/**
	 * The blocks and shapes are built right after the superclass is set up. Their configuration
	 * waits for doCreate.
	 */
	public TransporterFleet(Engine engine, Agent owner, AgentList<? extends TransporterFleet> ownerPopulation) {
		super(engine, owner, ownerPopulation);
		instantiateComponents();
	}

	@Override
	@MireMexInternalCodegenAPI 
	public void onOwnerChanged_xjal() {
		// Refreshes owner-dependent components after the superclass reacts to the owner change.
		super.onOwnerChanged_xjal();
		initializeOwnerComponents();
	}

	@Override
	@MireMexInternalCodegenAPI 
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		// Builds the embedded blocks again whenever the base structure is instantiated.
		instantiateComponents();
	}

	@MireMexInternalCodegenAPI 
	private void instantiateComponents() {
		// The blocks are only instantiated here. doCreate later configures, creates and wires
		// them, so their parameters are unset until then.
		resourcePool = instantiate_resourcePool_xjal();
		manualMovement = instantiate_manualMovement_xjal();
		exit = instantiate_exit_xjal();
		selectOutput = instantiate_selectOutput_xjal();
		freeSpaceSendTo = instantiate_freeSpaceSendTo_xjal();
		lineGuidedSendTo = instantiate_lineGuidedSendTo_xjal();
		moveToDowntimeDest = instantiate_moveToDowntimeDest_xjal();
		exit1 = instantiate_exit1_xjal();
		selectOutput1 = instantiate_selectOutput1_xjal();
		freeSpaceSendTo1 = instantiate_freeSpaceSendTo1_xjal();
		lineGuidedSendTo1 = instantiate_lineGuidedSendTo1_xjal();
		// Runs after the blocks exist, creating level1 and the icon shapes.
		createLevel();
		initializeOwnerComponents();
	}

	@MireMexInternalCodegenAPI 
	private void initializeOwnerComponents() {
	}

	/**
	 * Leaves all parameter fields at their Java defaults.
	 */
	public TransporterFleet() {
	}

	public TransporterFleet(TransporterNavigationType navigationType, boolean recognizeAllTransporters, CapacityDefinitionType capacityDefinitionType, int capacity, Schedule capacitySchedule, Node[] homeNodes, double turnRadius, double minDistanceToObstacle, boolean isSpeedLimitedNearObstacle, double delayToResumeMovement, boolean addToCustomPopulation, boolean isTugger, int maxNumberOfLoads, TrailersNumberType trailersNumberType, int initialNumberOfTrailers, int maximumNumberOfTrailers, double tuggerTrailerGap, boolean addTrailerToCustomPopulation, boolean preferPartiallyFilledTransporters, DeliveryStartPolicy deliveryStartPolicy, Downtime[] downtimes, boolean customRouting) {
		// The 22 arguments are stored directly, bypassing the set_ methods. No change handler or
		// range check runs here.
		markParametersAreSet();
		this.navigationType = navigationType;	
		this.recognizeAllTransporters = recognizeAllTransporters;	
		this.capacityDefinitionType = capacityDefinitionType;	
		this.capacity = capacity;	
		this.capacitySchedule = capacitySchedule;	
		this.homeNodes = homeNodes;	
		this.turnRadius = turnRadius;	
		this.minDistanceToObstacle = minDistanceToObstacle;	
		this.isSpeedLimitedNearObstacle = isSpeedLimitedNearObstacle;	
		this.delayToResumeMovement = delayToResumeMovement;	
		this.addToCustomPopulation = addToCustomPopulation;	
		this.isTugger = isTugger;	
		this.maxNumberOfLoads = maxNumberOfLoads;	
		this.trailersNumberType = trailersNumberType;	
		this.initialNumberOfTrailers = initialNumberOfTrailers;	
		this.maximumNumberOfTrailers = maximumNumberOfTrailers;	
		this.tuggerTrailerGap = tuggerTrailerGap;	
		this.addTrailerToCustomPopulation = addTrailerToCustomPopulation;	
		this.preferPartiallyFilledTransporters = preferPartiallyFilledTransporters;	
		this.deliveryStartPolicy = deliveryStartPolicy;	
		this.downtimes = downtimes;	
		this.customRouting = customRouting;	
	}

	@MireMexInternalCodegenAPI
	private void setupParameters() {
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		// Empty; it runs here and again after the presentation setup.
		setupParameters();
		// Makes the first home placement search start from index -1.
		resetHomeNodeIndex();
		// Asks the root agent's extension for the custom object under the key UsdCollections,
		// passing a supplier of an empty LinkedHashMap. The returned object is not kept.
		getRootAgent().ext(ExtRootModelAgent.class)
				.getCustomObject("UsdCollections", () -> new LinkedHashMap<>());
		// Groups need the shapes built by createLevel in the constructor.
		createIconGroups();
		addLevelElements();
		level1.initialize();
		// The presentation is set up with level1 as its only level element, followed by fixed 3D
		// environment settings.
		presentation.initialize_xjal(false, false, new Object[]{level1});
		presentation.getConfiguration3D().setEnvironmentRotationX(0.0F);
		presentation.getConfiguration3D().setEnvironmentRotationY(0.0F);
		presentation.getConfiguration3D().setEnvironmentRotationZ(0.0F);
		presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
		presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
		presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
		presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
		presentation.getConfiguration3D().setBackgroundColor(ColorConstants.silver);
		setupParameters();
		// The icon is initialized with the descriptors stored under this class's icon key and the
		// seven top-level icon shapes, then offset by 130, -200.
		icon.initialize_xjal((ModelElementDescriptorUtils[]) getElementProperty("com.miremex.libraries.material_handling.TransporterFleet.icon",
				"modelElementDescriptors"), false, true,
				new Object[]{iconInfo, group, iconColorUtilization, iconBarUtilizationInstant, iconMnemonic,
				iconInfoButton, iconInfoButtonLine});
		icon.setIconOffsets(130.0, -200.0);
		// Every embedded block follows the same order: copy the parameters, set the speed, then
		// createAsEmbedded. The pool comes first, and configureResourcePool reports an error if
		// capacityDefinitionType is null.
		configureResourcePool(resourcePool, null);
		configureResourcePoolSpeed(resourcePool, null);
		resourcePool.createAsEmbedded();
		configureManualMovement(manualMovement, null);
		configureManualMovementSpeed(manualMovement, null);
		manualMovement.createAsEmbedded();
		configureExit(exit, null);
		configureExitSpeed(exit, null);
		exit.createAsEmbedded();
		configureSelectOutput(selectOutput, null);
		configureSelectOutputSpeed(selectOutput, null);
		selectOutput.createAsEmbedded();
		configureFreeSpaceSendTo(freeSpaceSendTo, null);
		configureFreeSpaceSendToSpeed(freeSpaceSendTo, null);
		freeSpaceSendTo.createAsEmbedded();
		configureLineGuidedSendTo(lineGuidedSendTo, null);
		configureLineGuidedSendToSpeed(lineGuidedSendTo, null);
		lineGuidedSendTo.createAsEmbedded();
		configureMoveToDowntimeDest(moveToDowntimeDest, null);
		configureMoveToDowntimeDestSpeed(moveToDowntimeDest, null);
		moveToDowntimeDest.createAsEmbedded();
		configureExit1(exit1, null);
		configureExit1Speed(exit1, null);
		exit1.createAsEmbedded();
		configureSelectOutput1(selectOutput1, null);
		configureSelectOutput1Speed(selectOutput1, null);
		selectOutput1.createAsEmbedded();
		configureFreeSpaceSendTo1(freeSpaceSendTo1, null);
		configureFreeSpaceSendTo1Speed(freeSpaceSendTo1, null);
		freeSpaceSendTo1.createAsEmbedded();
		configureLineGuidedSendTo1(lineGuidedSendTo1, null);
		configureLineGuidedSendTo1Speed(lineGuidedSendTo1, null);
		lineGuidedSendTo1.createAsEmbedded();
		// Manual chain wiring. selectOutputCondition is true only for path-guided fleets; outT
		// leads to lineGuidedSendTo and outF to freeSpaceSendTo. Both send-to blocks lead to exit.
		manualMovement.out.connect(selectOutput.in);
		freeSpaceSendTo.out.connect(exit.in);
		selectOutput.outF.connect(freeSpaceSendTo.in);
		selectOutput.outT.connect(lineGuidedSendTo.in);
		lineGuidedSendTo.out.connect(exit.in);
		// The downtime chain is wired the same way, ending in exit1.
		moveToDowntimeDest.out.connect(selectOutput1.in);
		freeSpaceSendTo1.out.connect(exit1.in);
		selectOutput1.outF.connect(freeSpaceSendTo1.in);
		selectOutput1.outT.connect(lineGuidedSendTo1.in);
		lineGuidedSendTo1.out.connect(exit1.in);
		setupInitialConditions_xjal(TransporterFleet.class);
		finishCreate();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
		// Starts the embedded blocks after the superclass, in the same order they were created.
		resourcePool.startAsEmbedded();
		manualMovement.startAsEmbedded();
		exit.startAsEmbedded();
		selectOutput.startAsEmbedded();
		freeSpaceSendTo.startAsEmbedded();
		lineGuidedSendTo.startAsEmbedded();
		moveToDowntimeDest.startAsEmbedded();
		exit1.startAsEmbedded();
		selectOutput1.startAsEmbedded();
		freeSpaceSendTo1.startAsEmbedded();
		lineGuidedSendTo1.startAsEmbedded();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		// Resetting here keeps homeNodeIndex at -1 whenever plain variables are set up again.
		resetHomeNodeIndex();
	}

	@Override 
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();

		// Each field takes its default from its _DefaultValue_xjal method, e.g. capacity 1,
		// maxNumberOfLoads 1, maximumNumberOfTrailers 10, tuggerTrailerGap 0.2.
		navigationType = _navigationType_DefaultValue_xjal();
		recognizeAllTransporters = _recognizeAllTransporters_DefaultValue_xjal();
		capacityDefinitionType = _capacityDefinitionType_DefaultValue_xjal();
		capacity = _capacity_DefaultValue_xjal();
		capacitySchedule = _capacitySchedule_DefaultValue_xjal();
		homeNodes = _homeNodes_DefaultValue_xjal();
		turnRadius = _turnRadius_DefaultValue_xjal();
		minDistanceToObstacle = _minDistanceToObstacle_DefaultValue_xjal();
		isSpeedLimitedNearObstacle = _isSpeedLimitedNearObstacle_DefaultValue_xjal();
		delayToResumeMovement = _delayToResumeMovement_DefaultValue_xjal();
		addToCustomPopulation = _addToCustomPopulation_DefaultValue_xjal();
		isTugger = _isTugger_DefaultValue_xjal();
		maxNumberOfLoads = _maxNumberOfLoads_DefaultValue_xjal();
		trailersNumberType = _trailersNumberType_DefaultValue_xjal();
		initialNumberOfTrailers = _initialNumberOfTrailers_DefaultValue_xjal();
		maximumNumberOfTrailers = _maximumNumberOfTrailers_DefaultValue_xjal();
		tuggerTrailerGap = _tuggerTrailerGap_DefaultValue_xjal();
		addTrailerToCustomPopulation = _addTrailerToCustomPopulation_DefaultValue_xjal();
		preferPartiallyFilledTransporters = _preferPartiallyFilledTransporters_DefaultValue_xjal();
		deliveryStartPolicy = _deliveryStartPolicy_DefaultValue_xjal();
		downtimes = _downtimes_DefaultValue_xjal();
		customRouting = _customRouting_DefaultValue_xjal();
	}

	@Override 
	public boolean setParameter(String name, Object value, boolean useSetter) {
		// With useSetter, the value goes through the set_ method and its change handler. Otherwise
		// only the field is assigned, with no validation.
		switch(name) {
			case "navigationType":
				if (useSetter)
					set_navigationType((TransporterNavigationType)(value));
				else
			    	this.navigationType = (TransporterNavigationType)(value);
				return true;
			case "recognizeAllTransporters":
				if (useSetter)
					set_recognizeAllTransporters((Boolean)(value));
				else
			    	this.recognizeAllTransporters = (Boolean)(value);
				return true;
			case "capacityDefinitionType":
				if (useSetter)
					set_capacityDefinitionType((CapacityDefinitionType)(value));
				else
			    	this.capacityDefinitionType = (CapacityDefinitionType)(value);
				return true;
			case "capacity":
				// Numeric parameters accept any Number. The int fields use intValue, so 2.9
				// becomes 2, and the doubles use doubleValue. A null Boolean fails on unboxing.
				if (useSetter)
					set_capacity(((Number)(value)).intValue());
				else
			    	this.capacity = ((Number)(value)).intValue();
				return true;
			case "capacitySchedule":
				if (useSetter)
					set_capacitySchedule((Schedule)(value));
				else
			    	this.capacitySchedule = (Schedule)(value);
				return true;
			case "homeNodes":
				if (useSetter)
					set_homeNodes((Node[])(value));
				else
			    	this.homeNodes = (Node[])(value);
				return true;
			case "turnRadius":
				if (useSetter)
					set_turnRadius(((Number)(value)).doubleValue());
				else
			    	this.turnRadius = ((Number)(value)).doubleValue();
				return true;
			case "minDistanceToObstacle":
				if (useSetter)
					set_minDistanceToObstacle(((Number)(value)).doubleValue());
				else
			    	this.minDistanceToObstacle = ((Number)(value)).doubleValue();
				return true;
			case "isSpeedLimitedNearObstacle":
				if (useSetter)
					set_isSpeedLimitedNearObstacle((Boolean)(value));
				else
			    	this.isSpeedLimitedNearObstacle = (Boolean)(value);
				return true;
			case "delayToResumeMovement":
				if (useSetter)
					set_delayToResumeMovement(((Number)(value)).doubleValue());
				else
			    	this.delayToResumeMovement = ((Number)(value)).doubleValue();
				return true;
			case "addToCustomPopulation":
				if (useSetter)
					set_addToCustomPopulation((Boolean)(value));
				else
			    	this.addToCustomPopulation = (Boolean)(value);
				return true;
			case "isTugger":
				if (useSetter)
					set_isTugger((Boolean)(value));
				else
			    	this.isTugger = (Boolean)(value);
				return true;
			case "maxNumberOfLoads":
				if (useSetter)
					set_maxNumberOfLoads(((Number)(value)).intValue());
				else
			    	this.maxNumberOfLoads = ((Number)(value)).intValue();
				return true;
			case "trailersNumberType":
				if (useSetter)
					set_trailersNumberType((TrailersNumberType)(value));
				else
			    	this.trailersNumberType = (TrailersNumberType)(value);
				return true;
			case "initialNumberOfTrailers":
				if (useSetter)
					set_initialNumberOfTrailers(((Number)(value)).intValue());
				else
			    	this.initialNumberOfTrailers = ((Number)(value)).intValue();
				return true;
			case "maximumNumberOfTrailers":
				if (useSetter)
					set_maximumNumberOfTrailers(((Number)(value)).intValue());
				else
			    	this.maximumNumberOfTrailers = ((Number)(value)).intValue();
				return true;
			case "tuggerTrailerGap":
				if (useSetter)
					set_tuggerTrailerGap(((Number)(value)).doubleValue());
				else
			    	this.tuggerTrailerGap = ((Number)(value)).doubleValue();
				return true;
			case "addTrailerToCustomPopulation":
				if (useSetter)
					set_addTrailerToCustomPopulation((Boolean)(value));
				else
			    	this.addTrailerToCustomPopulation = (Boolean)(value);
				return true;
			case "preferPartiallyFilledTransporters":
				if (useSetter)
					set_preferPartiallyFilledTransporters((Boolean)(value));
				else
			    	this.preferPartiallyFilledTransporters = (Boolean)(value);
				return true;
			case "deliveryStartPolicy":
				if (useSetter)
					set_deliveryStartPolicy((DeliveryStartPolicy)(value));
				else
			    	this.deliveryStartPolicy = (DeliveryStartPolicy)(value);
				return true;
			case "downtimes":
				if (useSetter)
					set_downtimes((Downtime[])(value));
				else
			    	this.downtimes = (Downtime[])(value);
				return true;
			case "customRouting":
				if (useSetter)
					set_customRouting((Boolean)(value));
				else
			    	this.customRouting = (Boolean)(value);
				return true;
		}

		// Names not listed above fall through to the superclass.
		return super.setParameter(name, value, useSetter);
	}

	@Override 
	@SuppressWarnings("unchecked")
	public <T> T getParameter(String name) {
		switch(name) {
			case "navigationType":
				// Primitive fields are boxed before the unchecked cast to the caller's type.
				return (T)navigationType;
			case "recognizeAllTransporters":
				return (T)(Boolean)(recognizeAllTransporters);
			case "capacityDefinitionType":
				return (T)capacityDefinitionType;
			case "capacity":
				return (T)(Integer)(capacity);
			case "capacitySchedule":
				return (T)capacitySchedule;
			case "homeNodes":
				return (T)homeNodes;
			case "turnRadius":
				return (T)(Double)(turnRadius);
			case "minDistanceToObstacle":
				return (T)(Double)(minDistanceToObstacle);
			case "isSpeedLimitedNearObstacle":
				return (T)(Boolean)(isSpeedLimitedNearObstacle);
			case "delayToResumeMovement":
				return (T)(Double)(delayToResumeMovement);
			case "addToCustomPopulation":
				return (T)(Boolean)(addToCustomPopulation);
			case "isTugger":
				return (T)(Boolean)(isTugger);
			case "maxNumberOfLoads":
				return (T)(Integer)(maxNumberOfLoads);
			case "trailersNumberType":
				return (T)trailersNumberType;
			case "initialNumberOfTrailers":
				return (T)(Integer)(initialNumberOfTrailers);
			case "maximumNumberOfTrailers":
				return (T)(Integer)(maximumNumberOfTrailers);
			case "tuggerTrailerGap":
				return (T)(Double)(tuggerTrailerGap);
			case "addTrailerToCustomPopulation":
				return (T)(Boolean)(addTrailerToCustomPopulation);
			case "preferPartiallyFilledTransporters":
				return (T)(Boolean)(preferPartiallyFilledTransporters);
			case "deliveryStartPolicy":
				return (T)deliveryStartPolicy;
			case "downtimes":
				return (T)downtimes;
			case "customRouting":
				return (T)(Boolean)(customRouting);
		}

		return super.getParameter(name);
	}

	@MireMexInternalCodegenAPI
	private static String [] parameterNames;

	@Override 
	public String[] getParameterNames() {
		// The list is built once and cached in a static field shared by every fleet. It holds the
		// superclass names followed by this class's 22 names.
		String[] names = parameterNames;
		if (names==null) {
			List<String> list = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			list.add("navigationType");
			list.add("recognizeAllTransporters");
			list.add("capacityDefinitionType");
			list.add("capacity");
			list.add("capacitySchedule");
			list.add("homeNodes");
			list.add("turnRadius");
			list.add("minDistanceToObstacle");
			list.add("isSpeedLimitedNearObstacle");
			list.add("delayToResumeMovement");
			list.add("addToCustomPopulation");
			list.add("isTugger");
			list.add("maxNumberOfLoads");
			list.add("trailersNumberType");
			list.add("initialNumberOfTrailers");
			list.add("maximumNumberOfTrailers");
			list.add("tuggerTrailerGap");
			list.add("addTrailerToCustomPopulation");
			list.add("preferPartiallyFilledTransporters");
			list.add("deliveryStartPolicy");
			list.add("downtimes");
			list.add("customRouting");
			names = list.toArray(new String[list.size()]);
			parameterNames = names;
		}
		return names;
	}

	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(TransporterFleet.class);

	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	@MireMexInternalCodegenAPI 
	protected static final int _STATECHART_COUNT_xjal = 0;
	
	protected ResourcePool<T> instantiate_resourcePool_xjal () {
		// The anonymous pool forwards unit creation, population choice, initialization, removal,
		// downtime handling, seizing and releasing to this fleet's methods.
		return new ResourcePool<T>(getEngine(), this, null) {
			@Override
			protected Agent createPoolUnit() {
				return TransporterFleet.this.createPoolUnit(this);
			}

			@MireMexInternalCodegenAPI
			@Override
			protected AgentList<? extends T> poolPopulation(T poolUnit) {
				return TransporterFleet.this.poolPopulation(this, poolUnit);
			}

			@Override
			protected void initNewPoolUnit(T unit) {
				TransporterFleet.this.initNewTransporter(this, unit);
			}

			@Override
			protected void onPoolUnitRemoved(T resource) {
				TransporterFleet.this.onTransporterRemoved(this, resource);
			}

			@Override
			protected ResourceUnitTaskHandler createTaskHandler(Agent unit, Downtime downtime, EventScheduler scheduler, String errorPrefix) {
				// transporters queue their downtime tasks themselves and move to the downtime destination
				return new TransporterDowntimeHandler(unit, downtime, scheduler, errorPrefix);
			}

			@Override
			protected void onUnitCaptured(T unit, Agent requireBlock) {
				TransporterFleet.this.onTransporterSeized(this, unit, requireBlock);
			}

			@Override
			protected void onUnitReleased(T unit, Agent releaseBlock) {
				TransporterFleet.this.onTransporterReleased(this, unit, releaseBlock);
			}
		};
	}

	private void configureResourcePool(ResourcePool<T> resourcePool, TableInput table) {
		resourcePool.type = resourcePool._type_DefaultValue_xjal();
		// The fleet's own fields feed the pool: capacity mode, capacity, schedule, downtimes and
		// addToCustomPopulation. Every other pool setting keeps the pool's default.
		resourcePool.capacityDefinitionType = poolCapacityDefinitionType();
		resourcePool.capacity = capacity;
		resourcePool.capacityBasedOnAttractors = resourcePool._capacityBasedOnAttractors_DefaultValue_xjal();
		resourcePool.capacitySchedule = capacitySchedule;
		resourcePool.capacityScheduleOnOff = resourcePool._capacityScheduleOnOff_DefaultValue_xjal();
		resourcePool.shiftGroupSchedules = resourcePool._shiftGroupSchedules_DefaultValue_xjal();
		resourcePool.shiftGroupSizes = resourcePool._shiftGroupSizes_DefaultValue_xjal();
		resourcePool.shiftGroupsPlan = resourcePool._shiftGroupsPlan_DefaultValue_xjal();
		// Always true for fleets, whatever the pool default is.
		resourcePool.destroyUnitsOnEndOfShift = true;
		resourcePool.speed = resourcePool._speed_DefaultValue_xjal();
		resourcePool.homeNodes = resourcePool._homeNodes_DefaultValue_xjal();
		resourcePool.showDefaultAnimationStatic = resourcePool._showDefaultAnimationStatic_DefaultValue_xjal();
		resourcePool.downtimeSource = resourcePool._downtimeSource_DefaultValue_xjal();
		resourcePool.downtimeList = downtimes;
		resourcePool.enableMaintenance = resourcePool._enableMaintenance_DefaultValue_xjal();
		resourcePool.maintenanceType = resourcePool._maintenanceType_DefaultValue_xjal();
		resourcePool.enableFailuresRepairs = resourcePool._enableFailuresRepairs_DefaultValue_xjal();
		resourcePool.countBusyOnlyTimeToFailure = resourcePool._countBusyOnlyTimeToFailure_DefaultValue_xjal();
		resourcePool.repairType = resourcePool._repairType_DefaultValue_xjal();
		resourcePool.enableBreaks = resourcePool._enableBreaks_DefaultValue_xjal();
		resourcePool.breaksSchedule = resourcePool._breaksSchedule_DefaultValue_xjal();
		resourcePool.enableCustomTasks = resourcePool._enableCustomTasks_DefaultValue_xjal();
		resourcePool.customTasks = resourcePool._customTasks_DefaultValue_xjal();
		resourcePool.customizeRequestChoice = resourcePool._customizeRequestChoice_DefaultValue_xjal();
		resourcePool.addToCustomPopulation = addToCustomPopulation;
		resourcePool.forceStatisticsCollection = resourcePool._forceStatisticsCollection_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI 
	private void configureResourcePoolSpeed(ResourcePool<T> resourcePool, TableInput table) {
		// Fixed speed of 10 meters per second.
		resourcePool.setSpeed(10.0, MPS);
	}
	
	protected Enter<Agent> instantiate_manualMovement_xjal () {
		// Database logging is turned off for this and the other embedded blocks.
		return new Enter<Agent>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
		};
	}

	private void configureManualMovement(Enter<Agent> manualMovement, TableInput table) {
		manualMovement.locationType = manualMovement._locationType_DefaultValue_xjal();
		manualMovement.locationXYZInNetwork = manualMovement._locationXYZInNetwork_DefaultValue_xjal();
		manualMovement.addToCustomPopulation = manualMovement._addToCustomPopulation_DefaultValue_xjal();
		manualMovement.pushProtocol = manualMovement._pushProtocol_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI 
	private void configureManualMovementSpeed(Enter<Agent> manualMovement, TableInput table) {
		manualMovement.setSpeed(10.0, MPS);
	}
	
	protected Exit<Agent> instantiate_exit_xjal () {
		return new Exit<Agent>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
					
			public void onExit(Agent entity) {
				// A transporter leaving exit has finished its manual move; onExitAgent settles its
				// state.
				TransporterFleet.this.onExitAgent(this, entity);
			}
		};
	}

	private void configureExit(Exit<Agent> exit, TableInput table) {
	}

	@MireMexInternalCodegenAPI 
	private void configureExitSpeed(Exit<Agent> exit, TableInput table) {
		exit.setSpeed(10.0, MPS);
	}
	
	protected SelectOutput<Agent> instantiate_selectOutput_xjal () {
		return new SelectOutput<Agent>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
					
			public boolean condition(Agent entity) {
				// Decides the branch: true for path-guided fleets, otherwise false.
				return TransporterFleet.this.selectOutputCondition(this, entity);
			}
		};
	}

	private void configureSelectOutput(SelectOutput<Agent> selectOutput, TableInput table) {
		// The choice is a plain condition, not a probability.
		selectOutput.conditionIsProbabilistic = false;
		selectOutput.choiceIsVolatile = true;
	}

	@MireMexInternalCodegenAPI 
	private void configureSelectOutputSpeed(SelectOutput<Agent> selectOutput, TableInput table) {
	}
	
	protected FreeSpaceSendTo_xjal<Agent> instantiate_freeSpaceSendTo_xjal () {
		return new FreeSpaceSendTo_xjal<Agent>(getEngine(), this, null) {
			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
					
			@Override 
			public ILocation targetLocation(Agent entity) {
				// Both manual send-to blocks read the destination from manualMoves through
				// manualDestination.
				return TransporterFleet.this.freeSpaceDestination(this, entity);
			}

			@Override 
			public void onEnter(Agent entity) {
				// On entering the block, finishManualMove sets the moving state.
				TransporterFleet.this.onFreeSpaceEntered(this, entity);
			}
		};
	}

	private void configureFreeSpaceSendTo(FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo, TableInput table) {
	}

	@MireMexInternalCodegenAPI 
	private void configureFreeSpaceSendToSpeed(FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo, TableInput table) {
	}
	
	protected LineGuidedSendTo_xjal<Agent> instantiate_lineGuidedSendTo_xjal () {
		return new LineGuidedSendTo_xjal<Agent>(getEngine(), this, null) {
			@Override 
			public ILocation targetLocation(Agent entity) {
				return TransporterFleet.this.lineGuidedDestination(this, entity);
			}

			@Override 
			public void onEnter(Agent entity) {
				TransporterFleet.this.onLineGuidedEntered(this, entity);
			}
		};
	}

	private void configureLineGuidedSendTo(LineGuidedSendTo_xjal<Agent> lineGuidedSendTo, TableInput table) {
	}

	@MireMexInternalCodegenAPI 
	private void configureLineGuidedSendToSpeed(LineGuidedSendTo_xjal<Agent> lineGuidedSendTo, TableInput table) {
	}
	
	protected Enter<Agent> instantiate_moveToDowntimeDest_xjal () {
		return new Enter<Agent>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
					
			public void onEnter(Agent entity) {
				// A unit entering the downtime chain first drops any manual move, so it is never
				// in both chains.
				TransporterFleet.this.onMoveToDowntimeEnter(this, entity);
			}
		};
	}

	private void configureMoveToDowntimeDest(Enter<Agent> moveToDowntimeDest, TableInput table) {
		moveToDowntimeDest.locationType = moveToDowntimeDest._locationType_DefaultValue_xjal();
		moveToDowntimeDest.locationXYZInNetwork = moveToDowntimeDest._locationXYZInNetwork_DefaultValue_xjal();
		moveToDowntimeDest.addToCustomPopulation = moveToDowntimeDest._addToCustomPopulation_DefaultValue_xjal();
		moveToDowntimeDest.pushProtocol = moveToDowntimeDest._pushProtocol_DefaultValue_xjal();
	}

	@MireMexInternalCodegenAPI 
	private void configureMoveToDowntimeDestSpeed(Enter<Agent> moveToDowntimeDest, TableInput table) {
		moveToDowntimeDest.setSpeed(10.0, MPS);
	}
	
	protected Exit<Agent> instantiate_exit1_xjal () {
		return new Exit<Agent>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
					
			public void onExit(Agent entity) {
				// Arriving at exit1 means the downtime destination was reached.
				TransporterFleet.this.onExit1Agent(this, entity);
			}
		};
	}

	private void configureExit1(Exit<Agent> exit1, TableInput table) {
	}

	@MireMexInternalCodegenAPI 
	private void configureExit1Speed(Exit<Agent> exit1, TableInput table) {
		exit1.setSpeed(10.0, MPS);
	}
	
	protected SelectOutput<Agent> instantiate_selectOutput1_xjal () {
		return new SelectOutput<Agent>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
					
			public boolean condition(Agent entity) {
				return TransporterFleet.this.selectOutput1Condition(this, entity);
			}
		};
	}

	private void configureSelectOutput1(SelectOutput<Agent> selectOutput1, TableInput table) {
		selectOutput1.conditionIsProbabilistic = false;
		selectOutput1.choiceIsVolatile = true;
	}

	@MireMexInternalCodegenAPI 
	private void configureSelectOutput1Speed(SelectOutput<Agent> selectOutput1, TableInput table) {
	}
	
	protected FreeSpaceSendTo_xjal<Agent> instantiate_freeSpaceSendTo1_xjal () {
		return new FreeSpaceSendTo_xjal<Agent>(getEngine(), this, null) {
			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
					
			@Override 
			public ILocation targetLocation(Agent entity) {
				// Downtime send-to blocks read their target from downtimeMoves.
				return TransporterFleet.this.freeSpace1Destination(this, entity);
			}
		};
	}

	private void configureFreeSpaceSendTo1(FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo1, TableInput table) {
	}

	@MireMexInternalCodegenAPI 
	private void configureFreeSpaceSendTo1Speed(FreeSpaceSendTo_xjal<Agent> freeSpaceSendTo1, TableInput table) {
	}
	
	protected LineGuidedSendTo_xjal<Agent> instantiate_lineGuidedSendTo1_xjal () {
		return new LineGuidedSendTo_xjal<Agent>(getEngine(), this, null) {
			@Override 
			public ILocation targetLocation(Agent entity) {
				return TransporterFleet.this.lineGuided1Destination(this, entity);
			}
		};
	}

	private void configureLineGuidedSendTo1(LineGuidedSendTo_xjal<Agent> lineGuidedSendTo1, TableInput table) {
	}

	@MireMexInternalCodegenAPI 
	private void configureLineGuidedSendTo1Speed(LineGuidedSendTo_xjal<Agent> lineGuidedSendTo1, TableInput table) {
	}
	
	/**
	 * Produces a new agent when the resource pool creates a new unit.
	 *
	 * @param pool  : The resource pool that calls this method.
	 */
	private Agent createPoolUnit(ResourcePool<T> pool) {
		// Delegates to the overridable newTransporter.
		return newTransporter();
	}
	
	/**
	 * Returns the population in which a new resource unit is stored.
	 *
	 * @param pool  : The resource pool that calls this method.
	 * @param resourceUnit  : The new resource unit.
	 */
	private AgentList poolPopulation(ResourcePool<T> pool, T resourceUnit) {
		// The pool stores the unit in whatever population(T) returns.
		return population(resourceUnit);
	}
	
	/**
	 * Called every time a resource unit is added to the resource pool.
	 *
	 * @param pool  : The resource pool.
	 * @param resource  : The added resource unit.
	 */
	private void initNewTransporter(ResourcePool<T> pool, T resource) {
		final TransporterExtension transporterExtension;
		// Order matters. ensureTugger runs before initTransporter and placeAtHome, the trailer
		// count is set after the unit is placed, and the user hook runs last so it sees a fully
		// set-up transporter.
		transporterExtension = TransporterExtension.ext(resource);
		if(isTugger) {
			transporterExtension.ensureTugger();
		}
		initTransporter(resource);
		placeAtHome(resource);
		if(isTugger) {
			final int nInitialTrailers;
			// For example, with initialNumberOfTrailers 2 a new tugger gets 2 trailers. A value of
			// 0 or less is reported as an error. Under EQUALS_NUMBER_OF_AGENTS the count is 0.
			if(trailersNumberType == TrailersNumberType.SPECIFIED_EXPLICITLY) {
				if(initialNumberOfTrailers <= 0)
					error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("initialNumberOfTrailers", "0"));
				nInitialTrailers = initialNumberOfTrailers;
			}
			else
				nInitialTrailers = 0;
			transporterExtension.tugger().setNumberOfTrailersInternal(nInitialTrailers, true);
		}
		else
			transporterExtension.setMaxNumberOfLoads(maxNumberOfLoads);
		onNewTransporter(resource);
	}
	
	/**
	 * Called just before a resource unit is removed from the pool.
	 *
	 * @param pool  : The resource pool.
	 * @param resource  : The removed resource unit.
	 */
	private void onTransporterRemoved(ResourcePool<T> pool, T resource) {
		// Clears motion, node occupancy and level membership before the pool drops the unit.
		resetTransporter(resource);
	}
	
	/**
	 * Invoked when a resource unit is seized by a block. A manual move of the unit is cancelled.
	 *
	 * @param pool  : The pool of the unit.
	 * @param unit  : The seized unit.
	 * @param requestingBlock  : The block that has seized the unit.
	 */
	final void onTransporterSeized(ResourcePool<T> pool, T unit, Agent requestingBlock) {
		// A seize overrides a manual move: the unit gets a warning and the move is cancelled
		// before the user hook runs.
		if(isManualMove(unit)) {
			warning(MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_INTERRUPTED.getFormattedText(unit, requestingBlock));
			cancelManualMove(unit);
		}
		onSeize(unit, requestingBlock);
	}
	
	/**
	 * Invoked when a resource unit is released.
	 *
	 * @param pool  : The pool of the unit.
	 * @param unit  : The released unit.
	 * @param releasingBlock  : The block that releases the unit.
	 */
	final void onTransporterReleased(ResourcePool<T> pool, T unit, Agent releasingBlock) {
		// Clears the transporter link on the releasing block's material item extension before the
		// user hook runs.
		MaterialItemExtension.ext(releasingBlock).setTransporter(null);
		onRelease(unit, releasingBlock);
	}
	
	/**
	 * Invoked when a manually moved transporter leaves the exit block.
	 *
	 * @param block  : The exit block.
	 * @param entity  : The transporter.
	 */
	private void onExitAgent(Exit<Agent> block, Agent entity) {
		final TransporterExtension transporter;
		// A transporter still serving an entity goes to PROCESSING; otherwise it becomes IDLE. Its
		// manual-move record is dropped before the user callback.
		transporter = entity.ext(TransporterExtension.class);
		if(transporter.getServicedEntity() == null)
			transporter.setState(TransporterState.IDLE);
		else
			transporter.setState(TransporterState.PROCESSING);
		manualMoves.remove(entity);
		onDestinationReached((T) entity);
	}
	
	private boolean selectOutputCondition(SelectOutput<Agent> block, Agent entity) {
		// Both chains branch by navigation type only.
		return navigationType == PATH_GUIDED_NAVIGATION;
	}
	
	private ILocation freeSpaceDestination(FreeSpaceSendTo_xjal<Agent> sendTo, Agent transporter) {
		return manualDestination(transporter);
	}
	
	private void onFreeSpaceEntered(FreeSpaceSendTo_xjal<Agent> block, Agent entity) {
		finishManualMove(entity);
	}
	
	private ILocation lineGuidedDestination(LineGuidedSendTo_xjal<Agent> sendTo, Agent transporter) {
		return manualDestination(transporter);
	}
	
	private void onLineGuidedEntered(LineGuidedSendTo_xjal<Agent> block, Agent entity) {
		finishManualMove(entity);
	}
	
	private void onMoveToDowntimeEnter(Enter<Agent> block, Agent entity) {
		// Cancelling here keeps a unit out of the manual send-to blocks while it heads to its
		// downtime destination.
		cancelManualMove(entity);
	}
	
	/**
	 * Invoked when a transporter reaches its downtime destination; starts the current custom task.
	 *
	 * @param block  : The exit block.
	 * @param entity  : The transporter.
	 */
	private void onExit1Agent(Exit<Agent> block, Agent entity) {
		final ResourceUnitTask task;
		// Only a custom task is started on arrival. The downtime record is removed in every case.
		task = entity.ext(ResourceUnitExtension.class).currentTask();
		if(task instanceof ResourceUnitCustomTask)
			((ResourceUnitCustomTask)task).onStart();
		downtimeMoves.remove(entity);
	}
	
	private boolean selectOutput1Condition(SelectOutput<Agent> block, Agent entity) {
		return navigationType == PATH_GUIDED_NAVIGATION;
	}
	
	private ILocation freeSpace1Destination(FreeSpaceSendTo_xjal<Agent> sendTo, Agent transporter) {
		return downtimeDestination(transporter);
	}
	
	private ILocation lineGuided1Destination(LineGuidedSendTo_xjal<Agent> sendTo, Agent transporter) {
		return downtimeDestination(transporter);
	}
	
	/**
	 * Applies the fleet's parameters to a new transporter.
	 *
	 * @param transporter  : The added agent.
	 */
	private void initTransporter(T transporter) {
		final TransporterExtension ext;
		// The speed starts at 0. Each extension setting below comes from a per-transporter
		// callback or a fleet field.
		ext = TransporterExtension.ext(transporter);
		transporter.setSpeed(0.0);
		// Dimensions are applied only on request. Otherwise the three dimension callbacks are not
		// called at all.
		if(setDimensions(transporter)) {
			ext.setLength(length(transporter, METER), METER);
			ext.setWidth(width(transporter, METER), METER);
			ext.setHeight(height(transporter, METER), METER);
		}
		final double nMaximumSpeed;
		nMaximumSpeed = maximumSpeed(transporter, MPS);
		if(nMaximumSpeed <= 0)
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("maximumSpeed", 0));
		ext.setMaximumSpeed(nMaximumSpeed, MPS);
		if(limitSpeedOnCurvedSegment(transporter)) {
			final double nMaximumSpeedOnCurvedSegment;
			nMaximumSpeedOnCurvedSegment = maximumSpeedOnCurvedSegment(transporter, MPS);
			if(nMaximumSpeedOnCurvedSegment <= 0)
				error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("maximumSpeedOnCurvedSegment", 0));
			if(nMaximumSpeedOnCurvedSegment > nMaximumSpeed)
				MHLLogger.warning(TransporterFleet.class, this, MaterialHandlingMessages.WarningMessage.SPEED_ON_CURVE_SHOULD_NOT_EXCEED_MAX_SPEED.getLocalizedText());
			ext.setMaximumSpeedOnCurvedSegment(nMaximumSpeedOnCurvedSegment, MPS);
		}
		final double nRotationSpeed;
		nRotationSpeed = rotationSpeed(transporter, RotationSpeedUnits.RPM);
		if(nRotationSpeed < 0)
			error(MaterialHandlingMessages.ErrorMessage.INVALID_PARAMETER_VALUE.getFormattedText("rotationSpeed", nRotationSpeed));
		// The rotation speed is read again here for the value that is stored.
		ext.setRotationSpeed(rotationSpeed(transporter, RotationSpeedUnits.RPM), RotationSpeedUnits.RPM);
		ext.setAcceleration(acceleration(transporter, MPS_SQ), MPS_SQ);
		ext.setDeceleration(deceleration(transporter, MPS_SQ), MPS_SQ);
		ext.setNavigationType(navigationType);
		ext.enableTurnOnPath(turnOnPath(transporter));
		ext.setRecognizeAllTransporters(recognizeAllTransporters);
		// IDLE is set and the fleet is linked at the end, after all motion parameters.
		ext.setState(TransporterState.IDLE);
		ext.setFleet(this);
	}
	
	@MireMexInternalCodegenAPI
	public TransporterNavigationType _navigationType_DefaultValue_xjal () {
		// Path-guided navigation is the default.
		return PATH_GUIDED_NAVIGATION;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_navigationType_xjal(TransporterNavigationType navigationType) {
		// Once getSettings() returns a value, any change of navigation type is reported as an
		// error.
		if(getSettings() != null)
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("navigationType"));
	}

	protected void onChange_navigationType() {
		onChange_navigationType_xjal(this.navigationType);
	}

	public void set_navigationType(TransporterNavigationType navigationType) {
		// All set_ methods follow this pattern. An equal value returns at once. Otherwise the
		// field is updated, the change handler receives the old value, and onChange() runs last.
		if (navigationType == this.navigationType)
			return;

		TransporterNavigationType svParameterValue = this.navigationType;
		this.navigationType = navigationType;
		onChange_navigationType_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public boolean _recognizeAllTransporters_DefaultValue_xjal () {
		return false;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_recognizeAllTransporters_xjal(boolean oldValue) {
		// Pushes the new flag to every existing unit. New units get it in initTransporter.
		resourcePool.forEach(agent -> TransporterExtension.ext(agent).setRecognizeAllTransporters(this.recognizeAllTransporters));
	}

	protected void onChange_recognizeAllTransporters() {
		onChange_recognizeAllTransporters_xjal(this.recognizeAllTransporters);
	}

	public void set_recognizeAllTransporters(boolean recognizeAllTransporters) {
		if (recognizeAllTransporters == this.recognizeAllTransporters)
			return;

		boolean svParameterValue = this.recognizeAllTransporters;
		this.recognizeAllTransporters = recognizeAllTransporters;
		onChange_recognizeAllTransporters_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public CapacityDefinitionType _capacityDefinitionType_DefaultValue_xjal () {
		return CAPACITY_DIRECT;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_capacityDefinitionType_xjal(CapacityDefinitionType capacityDefinitionType) {
		// Re-maps the mode for the pool, which reports an error if the new mode is null.
		resourcePool.set_capacityDefinitionType(poolCapacityDefinitionType());
	}

	protected void onChange_capacityDefinitionType() {
		onChange_capacityDefinitionType_xjal(this.capacityDefinitionType);
	}

	public void set_capacityDefinitionType(CapacityDefinitionType capacityDefinitionType) {
		if (capacityDefinitionType == this.capacityDefinitionType)
			return;

		CapacityDefinitionType svParameterValue = this.capacityDefinitionType;
		this.capacityDefinitionType = capacityDefinitionType;
		onChange_capacityDefinitionType_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public int _capacity_DefaultValue_xjal () {
		return 1;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_capacity_xjal(int capacity) {
		// Forwards the new capacity to the resource pool.
		resourcePool.set_capacity(this.capacity);
		ResourcePool resourcePool = this.resourcePool;
		resourcePool.set_capacity(this.capacity);
	}

	protected void onChange_capacity() {
		onChange_capacity_xjal(this.capacity);
	}

	public void set_capacity(int capacity) {
		if (capacity == this.capacity)
			return;

		int svParameterValue = this.capacity;
		this.capacity = capacity;
		onChange_capacity_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public Schedule _capacitySchedule_DefaultValue_xjal () {
		return null;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_capacitySchedule_xjal(Schedule capacitySchedule) {
		// Forwards the new schedule to the resource pool.
		resourcePool.set_capacitySchedule(this.capacitySchedule);
		ResourcePool resourcePool = this.resourcePool;
		resourcePool.set_capacitySchedule(this.capacitySchedule);
	}

	protected void onChange_capacitySchedule() {
		onChange_capacitySchedule_xjal(this.capacitySchedule);
	}

	public void set_capacitySchedule(Schedule capacitySchedule) {
		if (capacitySchedule == this.capacitySchedule)
			return;

		Schedule svParameterValue = this.capacitySchedule;
		this.capacitySchedule = capacitySchedule;
		onChange_capacitySchedule_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public Node[] _homeNodes_DefaultValue_xjal () {
		// An empty default array, which validateHomeNodes reports as not specified.
		return new Node[] {};
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_homeNodes_xjal(Node[] homeNodes) {
		// A new set of home nodes restarts the search from index -1.
		resetHomeNodeIndex();
	}

	protected void onChange_homeNodes() {
		onChange_homeNodes_xjal(this.homeNodes);
	}

	public void set_homeNodes(Node[] homeNodes) {
		// Arrays are compared by reference. Editing the current array in place and passing it
		// again returns early, and no handler runs.
		if (homeNodes == this.homeNodes)
			return;

		Node[] svParameterValue = this.homeNodes;
		this.homeNodes = homeNodes;
		onChange_homeNodes_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public double _turnRadius_DefaultValue_xjal () {
		return 0.5;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_turnRadius_xjal(double turnRadius) {
	}

	protected void onChange_turnRadius() {
		onChange_turnRadius_xjal(this.turnRadius);
	}

	public void set_turnRadius(double turnRadius) {
		if (turnRadius == this.turnRadius)
			return;

		double svParameterValue = this.turnRadius;
		this.turnRadius = turnRadius;
		onChange_turnRadius_xjal(svParameterValue);
		onChange();
	}

	public void set_turnRadius(double turnRadius, LengthUnits units) {
		// Converts to meters before storing, so the field always holds meters.
		this.set_turnRadius(units.convertTo(turnRadius, METER));
	}

	public double turnRadius(LengthUnits units) {
		return METER.convertTo(this.turnRadius, units);
	}

	@MireMexInternalCodegenAPI 
	public LengthUnits getUnitsForCodeOf_turnRadius() {
		return METER;
	}

	@MireMexInternalCodegenAPI 
	public LengthUnits getUnitsOf_turnRadius() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public double _minDistanceToObstacle_DefaultValue_xjal () {
		return 1.0;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_minDistanceToObstacle_xjal(double minDistanceToObstacle) {
		// The two checks are independent. A free-space fleet reports an error for any change. A
		// negative value is first restored to the old one and then reported.
		if (this.navigationType == FREE_SPACE_NAVIGATION)
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("minDistanceToObstacle"));
		if (this.minDistanceToObstacle<0) {
			this.minDistanceToObstacle = minDistanceToObstacle;
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("minDistanceToObstacle", "0"));
		}
	}

	protected void onChange_minDistanceToObstacle() {
		onChange_minDistanceToObstacle_xjal(this.minDistanceToObstacle);
	}

	public void set_minDistanceToObstacle(double minDistanceToObstacle) {
		if (minDistanceToObstacle == this.minDistanceToObstacle)
			return;

		double svParameterValue = this.minDistanceToObstacle;
		this.minDistanceToObstacle = minDistanceToObstacle;
		onChange_minDistanceToObstacle_xjal(svParameterValue);
		onChange();
	}

	public void set_minDistanceToObstacle(double minDistanceToObstacle, LengthUnits units) {
		this.set_minDistanceToObstacle(units.convertTo(minDistanceToObstacle, METER));
	}

	public double minDistanceToObstacle(LengthUnits units) {
		return METER.convertTo(this.minDistanceToObstacle, units);
	}

	@MireMexInternalCodegenAPI 
	public LengthUnits getUnitsForCodeOf_minDistanceToObstacle() {
		return METER;
	}

	@MireMexInternalCodegenAPI 
	public LengthUnits getUnitsOf_minDistanceToObstacle() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public boolean _isSpeedLimitedNearObstacle_DefaultValue_xjal () {
		return false;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_isSpeedLimitedNearObstacle_xjal(boolean isSpeedLimitedNearObstacle) {
	}

	protected void onChange_isSpeedLimitedNearObstacle() {
		onChange_isSpeedLimitedNearObstacle_xjal(this.isSpeedLimitedNearObstacle);
	}

	public void set_isSpeedLimitedNearObstacle(boolean isSpeedLimitedNearObstacle) {
		if (isSpeedLimitedNearObstacle == this.isSpeedLimitedNearObstacle)
			return;

		boolean svParameterValue = this.isSpeedLimitedNearObstacle;
		this.isSpeedLimitedNearObstacle = isSpeedLimitedNearObstacle;
		onChange_isSpeedLimitedNearObstacle_xjal(svParameterValue);
		onChange();
	}

	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
	public double maxSpeedNearObstacle() {
		return 1;
	}

	public final double maxSpeedNearObstacle(SpeedUnits units) {
		return MPS.convertTo(this.maxSpeedNearObstacle(), units);
	}

	@MireMexInternalCodegenAPI 
	public SpeedUnits getUnitsForCodeOf_maxSpeedNearObstacle() {
		return MPS;
	}

	@MireMexInternalCodegenAPI 
	public SpeedUnits getUnitsOf_maxSpeedNearObstacle() {
		return MPS;
	}

	@MireMexInternalCodegenAPI
	public double _delayToResumeMovement_DefaultValue_xjal () {
		return 0.0;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_delayToResumeMovement_xjal(double delayToResumeMovement) {
	}

	protected void onChange_delayToResumeMovement() {
		onChange_delayToResumeMovement_xjal(this.delayToResumeMovement);
	}

	public void set_delayToResumeMovement(double delayToResumeMovement) {
		if (delayToResumeMovement == this.delayToResumeMovement)
			return;

		double svParameterValue = this.delayToResumeMovement;
		this.delayToResumeMovement = delayToResumeMovement;
		onChange_delayToResumeMovement_xjal(svParameterValue);
		onChange();
	}

	public void set_delayToResumeMovement(double delayToResumeMovement, TimeUnits units) {
		// Converts to seconds before storing, so the field always holds seconds.
		this.set_delayToResumeMovement(units.convertTo(delayToResumeMovement, SECOND));
	}

	public double delayToResumeMovement(TimeUnits units) {
		return SECOND.convertTo(this.delayToResumeMovement, units);
	}

	@MireMexInternalCodegenAPI 
	public TimeUnits getUnitsForCodeOf_delayToResumeMovement() {
		return SECOND;
	}

	@MireMexInternalCodegenAPI 
	public TimeUnits getUnitsOf_delayToResumeMovement() {
		return SECOND;
	}

	@MireMexInternalCodegenAPI
	public boolean _addToCustomPopulation_DefaultValue_xjal () {
		return false;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_addToCustomPopulation_xjal(boolean addToCustomPopulation) {
		// Forwards the flag to the resource pool, so units created later follow the new setting.
		resourcePool.set_addToCustomPopulation(this.addToCustomPopulation);
		ResourcePool resourcePool = this.resourcePool;
		resourcePool.set_addToCustomPopulation(this.addToCustomPopulation);
	}

	protected void onChange_addToCustomPopulation() {
		onChange_addToCustomPopulation_xjal(this.addToCustomPopulation);
	}

	public void set_addToCustomPopulation(boolean addToCustomPopulation) {
		if (addToCustomPopulation == this.addToCustomPopulation)
			return;

		boolean svParameterValue = this.addToCustomPopulation;
		this.addToCustomPopulation = addToCustomPopulation;
		onChange_addToCustomPopulation_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public boolean _isTugger_DefaultValue_xjal () {
		return false;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_isTugger_xjal(boolean isTugger) {
	}

	protected void onChange_isTugger() {
		onChange_isTugger_xjal(this.isTugger);
	}

	public void set_isTugger(boolean isTugger) {
		if (isTugger == this.isTugger)
			return;

		boolean svParameterValue = this.isTugger;
		this.isTugger = isTugger;
		onChange_isTugger_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public int _maxNumberOfLoads_DefaultValue_xjal () {
		return 1;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_maxNumberOfLoads_xjal(int maxNumberOfLoads) {
		// Rejects 0 or less by putting back the old value. For example, going from 2 to 0 stores
		// 0, sees 0 <= 0, restores 2 and reports an error.
		if (this.maxNumberOfLoads <= 0) {
			this.maxNumberOfLoads = maxNumberOfLoads;
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("maxNumberOfLoads", "0"));
		}
	}

	protected void onChange_maxNumberOfLoads() {
		onChange_maxNumberOfLoads_xjal(this.maxNumberOfLoads);
	}

	public void set_maxNumberOfLoads(int maxNumberOfLoads) {
		if (maxNumberOfLoads == this.maxNumberOfLoads)
			return;

		int svParameterValue = this.maxNumberOfLoads;
		this.maxNumberOfLoads = maxNumberOfLoads;
		onChange_maxNumberOfLoads_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public TrailersNumberType _trailersNumberType_DefaultValue_xjal () {
		return SPECIFIED_EXPLICITLY;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_trailersNumberType_xjal(TrailersNumberType trailersNumberType) {
	}

	protected void onChange_trailersNumberType() {
		onChange_trailersNumberType_xjal(this.trailersNumberType);
	}

	public void set_trailersNumberType(TrailersNumberType trailersNumberType) {
		if (trailersNumberType == this.trailersNumberType)
			return;

		TrailersNumberType svParameterValue = this.trailersNumberType;
		this.trailersNumberType = trailersNumberType;
		onChange_trailersNumberType_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public int _initialNumberOfTrailers_DefaultValue_xjal () {
		return 1;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_initialNumberOfTrailers_xjal(int initialNumberOfTrailers) {
		// The same restore-then-error check. This runs at runtime only; initNewTransporter has its
		// own check.
		if (this.initialNumberOfTrailers <= 0) {
			this.initialNumberOfTrailers = initialNumberOfTrailers;
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("initialNumberOfTrailers", "0"));
		}
	}

	protected void onChange_initialNumberOfTrailers() {
		onChange_initialNumberOfTrailers_xjal(this.initialNumberOfTrailers);
	}

	public void set_initialNumberOfTrailers(int initialNumberOfTrailers) {
		if (initialNumberOfTrailers == this.initialNumberOfTrailers)
			return;

		int svParameterValue = this.initialNumberOfTrailers;
		this.initialNumberOfTrailers = initialNumberOfTrailers;
		onChange_initialNumberOfTrailers_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public int _maximumNumberOfTrailers_DefaultValue_xjal () {
		return 10;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_maximumNumberOfTrailers_xjal(int maximumNumberOfTrailers) {
		if (this.maximumNumberOfTrailers <= 0) {
			this.maximumNumberOfTrailers = maximumNumberOfTrailers;
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("maximumNumberOfTrailers", "0"));
		}
	}

	protected void onChange_maximumNumberOfTrailers() {
		onChange_maximumNumberOfTrailers_xjal(this.maximumNumberOfTrailers);
	}

	public void set_maximumNumberOfTrailers(int maximumNumberOfTrailers) {
		if (maximumNumberOfTrailers == this.maximumNumberOfTrailers)
			return;

		int svParameterValue = this.maximumNumberOfTrailers;
		this.maximumNumberOfTrailers = maximumNumberOfTrailers;
		onChange_maximumNumberOfTrailers_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public double _tuggerTrailerGap_DefaultValue_xjal () {
		return 0.2;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_tuggerTrailerGap_xjal(double tuggerTrailerGap) {
		// Negative gaps are restored to the old value; zero is allowed.
		if (this.tuggerTrailerGap<0) {
			this.tuggerTrailerGap = tuggerTrailerGap;
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("tuggerTrailerGap", "0"));
		}
	}

	protected void onChange_tuggerTrailerGap() {
		onChange_tuggerTrailerGap_xjal(this.tuggerTrailerGap);
	}

	public void set_tuggerTrailerGap(double tuggerTrailerGap) {
		if (tuggerTrailerGap == this.tuggerTrailerGap)
			return;

		double svParameterValue = this.tuggerTrailerGap;
		this.tuggerTrailerGap = tuggerTrailerGap;
		onChange_tuggerTrailerGap_xjal(svParameterValue);
		onChange();
	}

	public void set_tuggerTrailerGap(double tuggerTrailerGap, LengthUnits units) {
		this.set_tuggerTrailerGap(units.convertTo(tuggerTrailerGap, METER));
	}

	public double tuggerTrailerGap(LengthUnits units) {
		return METER.convertTo(this.tuggerTrailerGap, units);
	}

	@MireMexInternalCodegenAPI 
	public LengthUnits getUnitsForCodeOf_tuggerTrailerGap() {
		return METER;
	}

	@MireMexInternalCodegenAPI 
	public LengthUnits getUnitsOf_tuggerTrailerGap() {
		return METER;
	}

	@MireMexInternalCodegenAPI
	public boolean _addTrailerToCustomPopulation_DefaultValue_xjal () {
		return false;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_addTrailerToCustomPopulation_xjal(boolean addTrailerToCustomPopulation) {
	}

	protected void onChange_addTrailerToCustomPopulation() {
		onChange_addTrailerToCustomPopulation_xjal(this.addTrailerToCustomPopulation);
	}

	public void set_addTrailerToCustomPopulation(boolean addTrailerToCustomPopulation) {
		if (addTrailerToCustomPopulation == this.addTrailerToCustomPopulation)
			return;

		boolean svParameterValue = this.addTrailerToCustomPopulation;
		this.addTrailerToCustomPopulation = addTrailerToCustomPopulation;
		onChange_addTrailerToCustomPopulation_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public boolean _preferPartiallyFilledTransporters_DefaultValue_xjal () {
		return true;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_preferPartiallyFilledTransporters_xjal(boolean preferPartiallyFilledTransporters) {
	}

	protected void onChange_preferPartiallyFilledTransporters() {
		onChange_preferPartiallyFilledTransporters_xjal(this.preferPartiallyFilledTransporters);
	}

	public void set_preferPartiallyFilledTransporters(boolean preferPartiallyFilledTransporters) {
		if (preferPartiallyFilledTransporters == this.preferPartiallyFilledTransporters)
			return;

		boolean svParameterValue = this.preferPartiallyFilledTransporters;
		this.preferPartiallyFilledTransporters = preferPartiallyFilledTransporters;
		onChange_preferPartiallyFilledTransporters_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public DeliveryStartPolicy _deliveryStartPolicy_DefaultValue_xjal () {
		return FULL_LOAD;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_deliveryStartPolicy_xjal(DeliveryStartPolicy deliveryStartPolicy) {
	}

	protected void onChange_deliveryStartPolicy() {
		onChange_deliveryStartPolicy_xjal(this.deliveryStartPolicy);
	}

	public void set_deliveryStartPolicy(DeliveryStartPolicy deliveryStartPolicy) {
		if (deliveryStartPolicy == this.deliveryStartPolicy)
			return;

		DeliveryStartPolicy svParameterValue = this.deliveryStartPolicy;
		this.deliveryStartPolicy = deliveryStartPolicy;
		onChange_deliveryStartPolicy_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public Downtime[] _downtimes_DefaultValue_xjal () {
		return new Downtime[] {};
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_downtimes_xjal(Downtime[] downtimes) {
		// The new list replaces the pool's downtime list.
		ResourcePool resourcePool = this.resourcePool;
		resourcePool.set_downtimeList(this.downtimes);
	}

	protected void onChange_downtimes() {
		onChange_downtimes_xjal(this.downtimes);
	}

	public void set_downtimes(Downtime[] downtimes) {
		if (downtimes == this.downtimes)
			return;

		Downtime[] svParameterValue = this.downtimes;
		this.downtimes = downtimes;
		onChange_downtimes_xjal(svParameterValue);
		onChange();
	}

	@MireMexInternalCodegenAPI
	public boolean _customRouting_DefaultValue_xjal () {
		return false;
	}
	
	@MireMexInternalCodegenAPI 
	protected void onChange_customRouting_xjal(boolean customRouting) {
	}

	protected void onChange_customRouting() {
		onChange_customRouting_xjal(this.customRouting);
	}

	public void set_customRouting(boolean customRouting) {
		if (customRouting == this.customRouting)
			return;

		boolean svParameterValue = this.customRouting;
		this.customRouting = customRouting;
		onChange_customRouting_xjal(svParameterValue);
		onChange();
	}

	public MultiLoadTransporterTimeout create_MultiLoadTransporterTimeout (double time, TransporterExtension transporter, MoveByTransporter block) {
		// Relative delay in the fleet's default time units; the overload with TimeUnits converts
		// it.
		return new MultiLoadTransporterTimeout(this, time, transporter, block);
	}
	
	public MultiLoadTransporterTimeout create_MultiLoadTransporterTimeout (double time, TimeUnits timeUnits, TransporterExtension transporter, MoveByTransporter block) {
		return new MultiLoadTransporterTimeout(this, time, timeUnits, transporter, block);
	}

	@MireMexInternalAPI 
	public MultiLoadTransporterTimeout create_MultiLoadTransporterTimeout_absoluteTime_xjal (double time, TransporterExtension transporter, MoveByTransporter block) {
		// Passes absoluteTime true.
		return new MultiLoadTransporterTimeout(this, time, true, transporter, block);
	}
	
	/**
	 * Invoked when the multi-load timeout of a transporter occurs: starts the delivery of the loaded units.
	 *
	 * @param transporter  : The transporter extension.
	 * @param block  : The block that started the timeout.
	 */
	@MireMexInternalCodegenAPI 
	public void on_MultiLoadTransporterTimeout_xjal(TransporterExtension transporter, MoveByTransporter block) {
		// The map entry is removed first. An empty transporter then does nothing, while a loaded
		// one switches its multi-unit action and starts delivering its serviced entity.
		mlTransporterToTimeoutEvent.remove(transporter.getAgent());
		if (!transporter.isEmpty()) {
			transporter.getAgent().ext(ResourceUnitMultiExtension.class).switchAction(false);
			transporter.startDeliveryOfServicedEntity();
		}
	}

	@Override 
	public String getNameOf(Agent element) {
		// Matches blocks by identity against the eleven embedded fields; anything else is named by
		// the superclass.
		if (element == resourcePool)
			return "resourcePool";
		else if(element == manualMovement)
			return "manualMovement";
		else if(element == exit)
			return "exit";
		else if(element == selectOutput)
			return "selectOutput";
		else if(element == freeSpaceSendTo)
			return "freeSpaceSendTo";
		else if(element == lineGuidedSendTo)
			return "lineGuidedSendTo";
		else if(element == moveToDowntimeDest)
			return "moveToDowntimeDest";
		else if(element == exit1)
			return "exit1";
		else if(element == selectOutput1)
			return "selectOutput1";
		else if(element == freeSpaceSendTo1)
			return "freeSpaceSendTo1";
		else if(element == lineGuidedSendTo1)
			return "lineGuidedSendTo1";
		return super.getNameOf(element);
	}
	
	@Override 
	public AgentAnimationSettings getAnimationSettingsOf(Agent element) {
		return super.getAnimationSettingsOf(element);
	}

	@Override 
	public String getNameOf(AgentList<?> element) {
		return super.getNameOf(element);
	}
	
	@Override 
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> element) {
		return super.getAnimationSettingsOf(element);
	}

	@MireMexInternalCodegenAPI 
	public static LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new LinkToAgentAnimationSettingsImpl(
		false, ColorConstants.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0
	);

	@Override
	public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
		return _childrenCommonAnimationSettings_xjal;
	}

	@Override
	@MireMexInternalCodegenAPI 
	public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
		return false;
	}
	
	@Override
	@MireMexInternalCodegenAPI 
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}

	@Override
	@MireMexInternalCodegenAPI 
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	@Override
	@MireMexInternalCodegenAPI 
	public void drawLinksToAgents(boolean forward, LinkToAgentAnimator linkToAgentAnimator) {
		super.drawLinksToAgents(forward, linkToAgentAnimator);
	}

	@Override 
	public List<Object> getEmbeddedObjects() {
		// Appends the eleven blocks to the superclass list, or to a new list when the superclass
		// returns null.
		List<Object> res = super.getEmbeddedObjects();
		if (res == null) {
			res = new LinkedList<Object>();
		}
		
		res.add(resourcePool);
		res.add(manualMovement);
		res.add(exit);
		res.add(selectOutput);
		res.add(freeSpaceSendTo);
		res.add(lineGuidedSendTo);
		res.add(moveToDowntimeDest);
		res.add(exit1);
		res.add(selectOutput1);
		res.add(freeSpaceSendTo1);
		res.add(lineGuidedSendTo1);
		return res;
	}

	@Override
	@MireMexInternalCodegenAPI 
	public boolean isLoggingToDB(LoggingType loggingType) {
		return false;
	}

	@Override
	public AgentList<? extends TransporterFleet> getPopulation () {
		return (AgentList<? extends TransporterFleet>)super.getPopulation();
	}

	@Override
	public List<? extends TransporterFleet> agentsInRange (double range) {
		return (List<? extends TransporterFleet>)super.agentsInRange(range);
	}
	
	@Override 
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		// The embedded blocks are destroyed before the superclass.
		resourcePool.onDestroy();
		manualMovement.onDestroy();
		exit.onDestroy();
		selectOutput.onDestroy();
		freeSpaceSendTo.onDestroy();
		lineGuidedSendTo.onDestroy();
		moveToDowntimeDest.onDestroy();
		exit1.onDestroy();
		selectOutput1.onDestroy();
		freeSpaceSendTo1.onDestroy();
		lineGuidedSendTo1.onDestroy();
		super.onDestroy();
	}

	protected void startMultiLoadTransporterTimeout(TransporterExtension transporter, double durationInModelTime, MoveByTransporter block) {
		// The duration is taken in SECOND. put replaces any earlier entry for the same agent.
		Agent agent = transporter.getAgent();
		
		MultiLoadTransporterTimeout _timeout = create_MultiLoadTransporterTimeout(durationInModelTime, SECOND, transporter, block);
		mlTransporterToTimeoutEvent.put(agent, _timeout);
	}

	protected void cancelMultiLoadTransporterTimeout(Agent transporter) {
		// Resets the stored event if there is one; the map entry is kept.
		MultiLoadTransporterTimeout _currentTimeout = mlTransporterToTimeoutEvent.get(transporter);
		if(_currentTimeout != null) {
			_currentTimeout.reset();
		}
	}

	@Override 
	@MireMexInternalCodegenAPI
	public void doFinish() {
		// Unlike onDestroy, the superclass finishes first, then each block.
		super.doFinish();
		resourcePool.doFinish();
		manualMovement.doFinish();
		exit.doFinish();
		selectOutput.doFinish();
		freeSpaceSendTo.doFinish();
		lineGuidedSendTo.doFinish();
		moveToDowntimeDest.doFinish();
		exit1.doFinish();
		selectOutput1.doFinish();
		freeSpaceSendTo1.doFinish();
		lineGuidedSendTo1.doFinish();
	}
	
	/**
	 * Creates a trailer agent for the specified tugger.
	 *
	 * @param tugger  : the tugger
	 * @return the new trailer
	 */
	Agent createTrailer(Agent tugger) {
		final Agent trailer;
		// The trailer goes into trailersPopulation only when addTrailerToCustomPopulation is set,
		// and Source.initializeNewEntity receives this fleet as its third argument.
		trailer = newTrailer();

		final AgentList trailersPopulation = addTrailerToCustomPopulation ? trailersPopulation((K)trailer) : null;
		Source.initializeNewEntity(trailer, trailersPopulation, this);

		return trailer;
	}

	@Override 
	public Agent remove_xjal(Agent rule) {
		// A manually moving unit that carries agents cannot be removed, and an error is thrown.
		// Otherwise its manual move is cancelled. A unit on a downtime trip has that trip
		// cancelled. The unit is returned if something was cancelled; otherwise null.
		if(isManualMove(rule)) {
			final boolean movingTugger;
			final TransporterExtension transporter;
			transporter = rule.ext(TransporterExtension.class);
			movingTugger = transporter.getTransportedAgents().size() > 0;
			if(movingTugger)
				throw error(MaterialHandlingMessages.ErrorMessage.CANNOT_PREEMPT_MANUAL_MOVE.getLocalizedText(), rule);
			cancelManualMove(rule);
			return rule;
		}
		else if(downtimeMoves.containsKey(rule)) {
			cancelDowntimeMove(rule);
			return rule;
		}
		return null;
	}

	ResourcePool.CapacityDefinitionType poolCapacityDefinitionType() {
		// A null mode is thrown as an error instead of reaching the switch.
		if(capacityDefinitionType == null)
			throw error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("capacityDefinitionType"));
		switch (capacityDefinitionType) {
			case CAPACITY_DIRECT: 
				return ResourcePool.CapacityDefinitionType.CAPACITY_DIRECT;
			case CAPACITY_SCHEDULE:
				return ResourcePool.CapacityDefinitionType.CAPACITY_SCHEDULE;
			default:
				throw error("Unsupported capacity definition");
		}
	}

	/**
	 * Returns the mean time to repair.
	 */
	public double mttr() {
		// The reliability figures all come straight from the resource pool.
		return resourcePool.mttr();
	}
	
	/**
	 * Returns the mean time between failures.
	 */
	public double mtbf() {
		return resourcePool.mtbf();
	}
	
	/**
	 * Returns the mean time between failures, converted to the specified time units.
	 *
	 * @param units  : The time units in which the result shall be expressed
	 */
	public double mtbf(TimeUnits units) {
		return resourcePool.mtbf(units);
	}
	
	/**
	 * Returns the mean time to repair, converted to the specified time units.
	 *
	 * @param units  : The time units in which the result shall be expressed
	 */
	public double mttr(TimeUnits units) {
		return resourcePool.mttr(units);
	}
	
	/**
	 * Returns the mean time to repair for the specified downtime.
	 *
	 * @param dt  : Downtime
	 */
	public double mttr(Downtime dt) {
		return resourcePool.mttr(dt);
	}
	
	/**
	 * Returns the mean time to repair for the specified downtime converted to the specified time units.
	 *
	 * @param dt  : Downtime
	 * @param units  : The time units in which the result shall be expressed
	 */
	public double mttr(Downtime dt, TimeUnits units) {
		return resourcePool.mttr(dt, units);
	}
	
	/**
	 * Returns the mean time between failures for the specified downtime.
	 *
	 * @param dt  : Downtime
	 */
	public double mtbf(Downtime dt) {
		return resourcePool.mtbf(dt);
	}
	
	/**
	 * Returns the mean time between failures for the specified downtime converted to the specified time units.
	 *
	 * @param dt  : Downtime
	 * @param units  : The time units in which the result shall be expressed
	 */
	public double mtbf(Downtime dt, TimeUnits units) {
		return resourcePool.mtbf(dt, units);
	}

	/**
	 * Returns the pending requests to the resource pool of this fleet.
	 *
	 * @return collection of pending requests
	 */
	public Collection<ResourceRequest> getRequests() {
		// Live pending requests from the pool; toString lists them.
		return resourcePool.getRequests();
	}

	/**
	 * Returns the number of idle units in the resource pool.
	 *
	 * @return the number of idle units
	 */
	public int numberOfIdle() {
		return resourcePool.idle();
	}

	/**
	 * Returns the number of units in the resource pool.
	 * 
	 * @return the number of units in resource pool
	 */
	public int size() {
		return resourcePool.size();
	}

	/**
	 * Returns the number of active transporters in the resource pool.
	 */
	@MireMexInternalLibraryAPI
	public int numberOfActive() {
		// The icon uses it as the denominator for the idle text and the busy bar.
		return resourcePool.sizeActive();
	}

	public double utilization() {
		return resourcePool.utilization();
	}

	public void resetStats() {
		// Resets statistics on each unit's extension, not on the pool.
		for(Iterator it = resourcePool.iterator(); it.hasNext();) {
			final Agent next = (Agent)it.next();
			TransporterExtension.ext(next).resetStats();
		}
	}
	
	/**
	 * Returns the number of busy units in the resource pool.
	 *
	 * @return  the number of busy units
	 */
	public int numberOfBusy() {
		return resourcePool.busy();
	}

	/**
	 * Returns a string with information about the state of the fleet.
	 *
	 * @return the information string
	 */
	@Override public String toString() {
		// Builds lines such as "  All transporters:  5" under a header with the full name.
		// Utilization appears only when the pool collects statistics.
		final StringBuilder b;
		
		b = new StringBuilder();
		b.append(getFullName()).append(": TransporterFleet\n");
		b.append("  Navigation type:   ");
		// navigationType must be non-null here, since switching on a null enum throws
		// NullPointerException.
		switch(navigationType) {
			case FREE_SPACE_NAVIGATION:
				b.append("Free space");
				break;
			case PATH_GUIDED_NAVIGATION:
				b.append("Path-guided");
				break;
			default:
				break;
		}
		b.append("\n");

		b.append("  All transporters:  ").append(size()).append("\n");
		b.append("  Active:            ").append(numberOfActive()).append("\n");

		b.append("  Idle transporters: ").append(numberOfIdle()).append("\n");

		if(resourcePool.isStatisticsCollected())
			b.append("  Utilization        ").append(format(utilization())).append("\n");

		final Collection<ResourceRequest> requests;
		requests = getRequests();
		// The count line is followed by one tab-indented line per request.
		b.append("  Requests:          ").append(requests.size()).append("\n");
		b.append("  Requests queue:\n");
		for(ResourceRequest req : requests)
			b.append('\t').append(req).append('\n');
		return b.toString();
	}
	
	public boolean containsTransporter(Agent transporter) {
		return resourcePool.containsUnit(transporter);
	}
	
	/**
	 * Returns an iterator over transporters of this fleet.
	 *
	 * @return an iterator over elements of this fleet
	 */
	@Override 
	public Iterator<T> iterator() {
		// Iteration order and contents are those of the resource pool.
		return resourcePool.iterator();
	}

	public RouteData findShortestPath(ILocation start, ILocation  destination, Node[] nodes, Path[] pathsToAvoid) {
		// Both overloads delegate to the transporter control from getSettings().
		return getSettings().getTransporterControl().findShortestPath(start, destination, nodes, pathsToAvoid);
	}

	public RouteData findShortestPath(ILocation start, ILocation  destination, Node[] nodes, Path[] pathsToAvoid, Path[] pathsToInclude) {
		return getSettings().getTransporterControl().findShortestPath(start, destination, nodes, pathsToAvoid, pathsToInclude);
	}

	private void resetTransporter(T p) {
		final TransporterExtension transporter;

		transporter = TransporterExtension.ext(p);
		// Stops motion, frees any node occupancy and leaves the level system, then marks the unit
		// IDLE.
		MovingEntityDelegate.getDelegate(p).setMotion(null);
		if(transporter.getNodeOccupancy() != null)
			transporter.getNodeOccupancy().detach();

		final Level level;
		level = RouteLocationDelegate.getExtension(p).getLevel();
		if(level != null)
			getSettings().getLevelSystem(level).removeAgent(p);

		transporter.setState(TransporterState.IDLE);
	}

	@Override 
	void build() {
		// Home nodes are validated after the superclass build.
		super.build();
		validateHomeNodes();
	}

	private void placeAtHome(T transporter) {
		final TransporterExtension ext;
		final NodeOccupancy target;

		ext = TransporterExtension.ext(transporter);
		// findFreeHome also advances homeNodeIndex, so each placement continues from the last home
		// used.
		target = findFreeHome();

		if(target == null)
			error(MaterialHandlingMessages.ErrorMessage.CANNOT_FIND_FREE_HOME_LOCATION.getLocalizedText());

		// Free-space units get the home's level before attaching to it.
		if(navigationType == FREE_SPACE_NAVIGATION)
			ext.setLevel(target.getNode().getLevel());

		target.attach(transporter);

		if(navigationType == FREE_SPACE_NAVIGATION) {
			final ILocation homeLocation;
			final Position pos;

			homeLocation = target.getNode();
			pos = transporter.getPosition();
			// A node home copies its point into the position, and a NaN node rotation is first
			// replaced by the transporter's current rotation. An attractor home writes its own
			// position into pos.
			switch(homeLocation.getType()) {
				case LOCATION_NODE: {
					final Point p;
					p = ((LocationNode)homeLocation).getPoint();

					if(p instanceof Position) {
						if(Double.isNaN(((Position)p).getRotation()))
							((Position)p).setRotation(pos.rotation);
						pos.setLocation((Position)p);
					}
					pos.setLocation(p);
					break;
				}
				case LOCATION_ATTRACTOR:
					((LocationAttractor)homeLocation).getAttractor().getPosition(pos);
					break;
				default:
					error("Internal error: Unsupported home location '%s'", homeLocation);
					break;
			}

			final Level level;
			level = homeLocation.getLevel();
			// Height comes from the level. Vertical rotation is cleared, and horizontal rotation
			// is reset to 0 unless it is automatic or the unit has trailers.
			pos.z = level.getZ();
			pos.verticalRotation = 0;
			if(!transporter.isAutomaticHorizontalRotation() && !TuggerUtils.hasTrailers(transporter))
				pos.setRotation(0);
			transporter.setPosition(pos);
			// A free-space transporter is registered as an agent of the level, which also puts it in
			// that level's agent set.
			getSettings().getLevelSystem(level).addAgent(transporter);
		}
		else if(navigationType == PATH_GUIDED_NAVIGATION) {

			final Point point;
			// Path-guided units fill a NaN node rotation from their own rotation, then register
			// with the route location, the node description and the level system.
			point = target.getNode().getPoint();
			if(point instanceof Position && Double.isNaN(((Position) point).rotation))
				((Position) point).rotation = transporter.getRotation();
			RouteLocationDelegate.getExtension(transporter).setRouteLocation(ILocation.convert(target.getNode()));

			getSettings().describe(target.getNode().getNode()).addTransporter(transporter);

			getSettings().getLevelSystem(target.getNode().getLevel()).addAgent(transporter);
		}
	}
	
	public RouteData findShortestPath(T pickup, Agent transporter, ILocation start, ILocation  destination, Node []nodes, Path[] pathsToAvoid, Path[] pathsToInclude) {
		// Forwards all seven arguments unchanged to the transporter control.
		return getSettings().getTransporterControl().findShortestPath(pickup, transporter, start, destination, nodes, pathsToAvoid, pathsToInclude);
	}
	
	// index of the home node used last when placing transporters, -1 if none
	private int homeNodeIndex;

	@MireMexInternalCodegenAPI
	private void resetHomeNodeIndex() {
		// -1 means no home has been used yet.
		homeNodeIndex = -1;
	}

	private NodeOccupancy findFreeHome() {
		final Pair result;
		// The registry returns a pair of the occupancy and its index, or null when no home is
		// free. The index is stored for the next call.
		result = getSettings().getHomeRegistry().findNextAvailableHome(Arrays.asList(homeNodes), homeNodeIndex, capacityValue());
		if(result == null)
			return null;
		homeNodeIndex = (Integer) result.getSecond();
		return (NodeOccupancy) result.getFirst();
	}
	
	NodeOccupancy findHomeTarget(Point finalDestination) {
		// Looks for the home nearest to finalDestination among the fleet's nodes, using the same
		// capacity value as findFreeHome.
		return getSettings().getHomeRegistry().findNearestHomeIn(Arrays.asList(homeNodes), finalDestination, capacityValue());
	}

	int capacityValue() {
		// For example, CAPACITY_DIRECT with capacity 3 returns 3. Any other mode reads the
		// schedule's current value.
		if(capacityDefinitionType == CAPACITY_DIRECT)
			return capacity;

		return (Integer) capacitySchedule.getValue();
	}

	/**
	 * Starts a manual move of the transporter.
	 *
	 * @param transporter  : An agent of this fleet.
	 * @param move  : The destination and the state of the transporter during the move.
	 */
	void manualMove(Agent transporter, TransporterExtension.MoveRequest move) {
		final TransporterExtension ext;
		final ResourceUnitTask currentTask;
		ext = transporter.ext(TransporterExtension.class);

		// Units in custom downtime, maintenance or failure only get a warning and do not move.
		if(ext.getState() == TransporterState.CUSTOM_DOWNTIME ||
				ext.getState() == TransporterState.MAINTENANCE ||
				ext.getState() == TransporterState.FAILED) {
			warning(MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_AT_DOWNTIME.getFormattedText(transporter));
			return;
		}

		if(!canStartManualMove(transporter))
		    return;

		// A path offset on another level skips the distance check. On the same level it falls
		// through and is checked like a point.
		switch (move.destination.getType()) {
			case LOCATION_PATH_OFFSET: {
				final Level pathLevel;
				pathLevel = ((LocationPathOffset) move.destination).getLevel();
				if(ext.getLevel() != pathLevel)
					break;
			}
			// on the same level a path offset is checked like a point
			case LOCATION_XYZ:
			case LOCATION_AGENT: {
				// A destination within POSITION_TOLERANCE in 2D of the current location is ignored
				// with a warning.
				if (ILocation.getXYZ(move.destination).distance2D(ILocation.getXYZ(ext.getCurrentLocation())) < MaterialHandlingUtils.POSITION_TOLERANCE) {
					warning(MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_AT_DESTINATION.getFormattedText(transporter));
					return;
				}
			}
			break;
			case LOCATION_NODE:
			case LOCATION_ATTRACTOR: {
				// Ignored when the current location is the same node as the destination; any other
				// case proceeds.
				if(ext.getCurrentLocation().getType() != LocationType.LOCATION_NODE ||
						((LocationNode)move.destination).getNode() != ((LocationNode)ext.getCurrentLocation()).getNode())
					break;
				// the agent is already in the destination node
				warning(MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_AT_DESTINATION.getFormattedText(transporter));
				return;
			}
			default: {
				throw new RuntimeException("Internal error: unexpected destination location.");
			}
		}
		// Only a unit with no serviced entity on a path-guided fleet has its destination snapped
		// to the network.
		if (ext.getServicedEntity() == null && ext.getNavigationType() == PATH_GUIDED_NAVIGATION) {
			move.destination = MarkupUtils.snapToNetwork((Network) ext.getNetwork(), move.destination);
		}
		// if the transporter is in a wrap-up task, finish the task
		currentTask = ext.currentTask();
		// A wrap-up task is ended by taking the unit out of its block first and then finishing the
		// task.
		if(currentTask != null && currentTask.taskType() == ResourceTaskType.TASK_WRAP_UP) {
			final FlowchartBlock currentBlock;
			currentBlock = ext.currentBlock();
			if (currentBlock != null) {
				currentBlock.remove_xjal(transporter);
				currentTask.finish();
			}
		}
		// A new manual move replaces a running one, which canStartManualMove has already allowed
		// with a warning.
		if(isManualMove(transporter))
			cancelManualMove(transporter);

		// The record must exist before take(), because the send-to blocks read it via
		// manualDestination.
		manualMoves.put(transporter, new ManualMoveInfo(transporter, move));

		manualMovement.take(transporter);
	}

	/**
	 * Returns the destination of a manual move of the transporter.
	 *
	 * @param transporter  : The transporter
	 */
	ILocation manualDestination(Agent transporter) {
		final MoveInfo info;
		// Reports an error if the unit has no manual-move record.
		info = manualMoves.get(transporter);
		if(info == null)
			error("Internal error: move info is null");
		return info.location;
	}

	void finishManualMove(Agent transporter) {
		final ManualMoveInfo info;
		// Applies the move's state, or MOVING_IDLE. When that equals the current state, no state
		// change fires, so the motion data is told directly.
		info = manualMoves.get(transporter);
		if(info == null)
			error("Internal error: move info is null");

		final TransporterExtension ext;
		final TransporterState currentState;
		ext = transporter.ext(TransporterExtension.class);
		currentState = ext.getState();
		if (info.state != null)
			ext.setState(info.state);
		else
			ext.setState(TransporterState.MOVING_IDLE);

		// the state did not change, so the movement data is notified explicitly
		if(currentState == ext.getState()) {
			final TransporterMovementController movementState;
			movementState = MovingEntityDelegate.getDelegate(transporter).getMotion();
			if(movementState instanceof ITransporterMovementData)
				((ITransporterMovementData)movementState).onTransporterStateChanged();
		}
	}

	void cancelManualMove(Agent transporter) {
		// Only acts for a unit with a record. It removes the record and then the unit from the
		// send-to block for the navigation type.
		if(isManualMove(transporter)) {
			manualMoves.remove(transporter);
			switch (navigationType) {
				case FREE_SPACE_NAVIGATION:
					freeSpaceSendTo.remove(transporter);
					return;
				case PATH_GUIDED_NAVIGATION:
					lineGuidedSendTo.remove(transporter);
					return;
				default:
					throw new RuntimeException("Kekich with navigation type");
			}
		}
	}

	boolean isManualMove(Agent transporter) {
		final MoveInfo nfo;
		nfo = manualMoves.get(transporter);
		// True exactly when manualMoves holds a record for the unit.
		if(nfo != null)
			return true;
		return false;
	}

	private void validateHomeNodes() {
		// Home nodes are required and must not be null. For path-guided fleets, each needs a
		// network, and every later node's network must be among the networks related to the first
		// node's network.
		if(homeNodes == null || homeNodes.length == 0)
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("homeNodes"));

		Set<?> networkSet = null;

		for(Node node : homeNodes) {
			if(node == null)
			    error("Home location is null");

			final Network network = node.getNetwork();

			if (navigationType == PATH_GUIDED_NAVIGATION) {
				if (network == null)
					error(MaterialHandlingMessages.ErrorMessage.NODE_MUST_BE_CONTAINED_IN_NETWORK.getFormattedText(node.getName()));

				// all home nodes must belong to the related networks of the first one
				if(networkSet == null) {
				    networkSet = network.getRelatedNetworks()
                            .stream()
                            .filter(n -> n instanceof Network)
                            .collect(Collectors.toSet());
				} else {
					if (!networkSet.contains(network))
						error(MaterialHandlingMessages.ErrorMessage.HOME_NODES_MUST_BE_CONTAINED_IN_ONE_RELATED_NETWORK_GROUP.getLocalizedText());
				}
			}
		}
	}
	
	// checks whether a manual move can be started for the transporter
	boolean canStartManualMove(Agent transporter) {
	    // Checks run in order: a serviced entity or a unit that cannot be preempted refuses. A
	    // running manual move allows with a warning. WAITING refuses. No task or PROCESSING allows
	    // unless engaged. Delivering or going to an agent refuses.
	    final String manualMovementIgnoredBusy = MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_BUSY.getFormattedText(transporter);
	    final TransporterExtension ext = transporter.ext(TransporterExtension.class);
        if(ext.getServicedEntity() != null) {
            warning(manualMovementIgnoredBusy);
            return false;
        }
        if (transporter.ext(ResourceUnitExtension.class).cannotBePreempted()) {
            warning(manualMovementIgnoredBusy);
            return false;
        }
        // a manual move is already in progress
        if (isManualMove(transporter)) {
            warning(MaterialHandlingMessages.WarningMessage.MANUAL_MOVE_INTERRUPTED_BY_ANOTHER_MOVE.getFormattedText(transporter));
            return true;
        }

        final ResourceUnitTask currentTask = ext.currentTask();
        final TransporterState transporterState = ext.getState();

        if(transporterState == TransporterState.WAITING) {
            warning(manualMovementIgnoredBusy);
            return false;
        }

        if(currentTask == null || transporterState == TransporterState.PROCESSING) {
            if(ext.isEngaged()) {
                warning(manualMovementIgnoredBusy);
                return false;
            }

            return true;
        }

        if(transporterState == TransporterState.DELIVERING) {
            final Agent deliveringLoad = ext.getServicedEntity();
            warning(MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_DELIVERING.getFormattedText(transporter, deliveringLoad));
            return false;
        }

        if(transporterState == TransporterState.GOING_TO_AGENT) {
            final Agent targetLoad = ext.getServicedEntity();
            warning(MaterialHandlingMessages.WarningMessage.MANUAL_MOVEMENT_IGNORED_GOING_TO_AGENT.getFormattedText(transporter, targetLoad));
            return false;
        }

        // Only a wrap-up task with priority NEGATIVE_INFINITY may be interrupted. Any other task
        // that reaches this point allows the move.
        if(currentTask.taskType() == ResourceTaskType.TASK_WRAP_UP) {
            if(currentTask.priority() == Double.NEGATIVE_INFINITY)
                return true;
            // wrap-up tasks with other priorities are not interrupted
            warning(manualMovementIgnoredBusy);
            return false;
        }

        return true;
    }

	/**
	 * Returns the downtime destination of the transporter.
	 *
	 * @param transporter  : The transporter
	 */
	ILocation downtimeDestination(Agent transporter) {
		final MoveInfo info;
		// Reports an error if the unit has no downtime record.
		info = downtimeMoves.get(transporter);
		if(info == null)
			error("Internal error: move info is null");
		return info.location;
	}
	
	void cancelDowntimeMove(Agent transporter) {
		// Removes the record and the unit from moveToDowntimeDest and from the send-to block for
		// the navigation type.
		downtimeMoves.remove(transporter);

		moveToDowntimeDest.remove(transporter);
		switch (navigationType) {
			case FREE_SPACE_NAVIGATION:
				freeSpaceSendTo1.remove(transporter);
				return;
			case PATH_GUIDED_NAVIGATION:
				lineGuidedSendTo1.remove(transporter);
				return;
			default:
				throw new RuntimeException("Kekich with navigation type");
		}
	}

	private double now() {
		// Current model time from time().
		return time();
	}

	/**
	 * Builds its message the same way as TransporterLibraryException, with the same three sentence
	 * parts and cause handling.
	 */
	static class FleetException extends RuntimeException {
		private final StringBuilder messageBuilder = new StringBuilder();
		private static final String TRANSPORTER_ERROR_FORMAT = "Internal library error that may be caused by the tranporter %s.";
		private static final String GENERIC_ERROR_MESSAGE = "Internal library error.";
		private static final String ADDITIONAL_INFO_PREFIX = "Additional info: ";

		FleetException(Throwable t, Agent tr) {
			this(t);
			this.messageBuilder.append(String.format("Internal library error that may be caused by the tranporter %s.", tr));
		}

		FleetException(Throwable t, String format, Object... args) {
			this(t);
			this.messageBuilder.append("Internal library error.");
			this.messageBuilder.append(System.lineSeparator());
			this.messageBuilder.append("Additional info: ").append(String.format(format, args));
		}

		FleetException(Throwable t, Agent tr, String format, Object... args) {
			this(t);
			this.messageBuilder.append(String.format("Internal library error that may be caused by the tranporter %s.", tr));
			this.messageBuilder.append(System.lineSeparator());
			this.messageBuilder.append("Additional info: ").append(String.format(format, args));
		}

		private FleetException(Throwable cause) {
			super(cause);
		}

		FleetException(Agent tr) {
			this.messageBuilder.append(String.format("Internal library error that may be caused by the tranporter %s.", tr));
		}

		FleetException(String info, Object... args) {
			this.messageBuilder.append("Internal library error.");
			this.messageBuilder.append(System.lineSeparator());
			this.messageBuilder.append("Additional info: ").append(String.format(info, args));
		}

		FleetException(Agent tr, String info, Object... args) {
			this.messageBuilder.append(String.format("Internal library error that may be caused by the tranporter %s.", tr));
			this.messageBuilder.append(System.lineSeparator());
			this.messageBuilder.append("Additional info: ").append(String.format(info, args));
		}

		/**
		 * With a cause, the cause's text follows the built message directly; without one, only the
		 * built message is returned.
		 */
		public String getMessage() {
			if (this.getCause() != null) {
				return this.messageBuilder.toString() + super.getMessage();
			}

			return this.messageBuilder.toString();
		}
	}
}
