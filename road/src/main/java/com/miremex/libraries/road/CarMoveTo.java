/*
 * Routes each incoming car agent to a destination chosen by movesTo (a road end, a parking lot, a
 * stop line or a bus stop) and holds it in an embedded delay block until the car is released. Cars
 * arriving on in go straight into processBlock, whose entry hook resolves the destination through
 * the car's road network descriptor and hands it to the car; stopDelay later lets the car leave
 * through out. When routing fails, sendToWayNotFound records a reason, pulls the car out of
 * processBlock and injects it into enter, which feeds plainTransfer and so outWayNotFound; if that
 * port is unconnected, the recorded reason becomes an error. The cars set and the
 * wayNotFoundReasons map are shared by these hooks and rebuilt by resetPlainState, and the
 * remaining code builds the icon, the counters and the parameter plumbing in a fixed creation
 * order.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Pair;
import com.miremex.engine.Port;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.BusStop;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.StopLine;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.PlainTransfer;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A building block that directs the car to the specified destination.
 * <p>
 * When a car enters into this block, a route is calculated from the car's
 * current position to the specified destination. 
 * If the route is found, the car starts moving towards its target destination. 
 * When the car reaches the destination, it exits via the <i>out</i> port. 
 * <p>
 * If the route is not found, the car is sent to the <i>outWayNotFound</i> port.
 */
public class CarMoveTo<T extends Agent> extends CarBlock_xjal {
	
	/** Represents the end of the forward lane.*/
	public static final RoadTrafficLibraryConstants.CarRoadDestination END_OF_FORWARD_LANE = RoadTrafficLibraryConstants.CarRoadDestination.END_OF_FORWARD_LANE;
	/** Represents the end of the backward lane.*/
	public static final RoadTrafficLibraryConstants.CarRoadDestination END_OF_BACKWARD_LANE = RoadTrafficLibraryConstants.CarRoadDestination.END_OF_BACKWARD_LANE;
	/** Represents a road as the destination.*/
	public static final RoadTrafficLibraryConstants.CarDestinationType ROAD = RoadTrafficLibraryConstants.CarDestinationType.ROAD;
	/** Represents a parking lot as the destination.*/
	public static final RoadTrafficLibraryConstants.CarDestinationType PARKING_LOT = RoadTrafficLibraryConstants.CarDestinationType.PARKING_LOT;
	/** Represents a stop line as the destination.*/
	public static final RoadTrafficLibraryConstants.CarDestinationType STOP_LINE = RoadTrafficLibraryConstants.CarDestinationType.STOP_LINE;
	/** Represents a bus stop as the destination. */
	public static final RoadTrafficLibraryConstants.CarDestinationType  BUS_STOP = RoadTrafficLibraryConstants.CarDestinationType.BUS_STOP;
	
	/** Allows the car to pass through a stop line. */
	public static final RoadTrafficLibraryConstants.CarStopLineDestinationBehavior PASS_THROUGH_STOP_LINE = RoadTrafficLibraryConstants.CarStopLineDestinationBehavior.PASS_THROUGH_STOP_LINE;
	/** Makes the car stop before a stop line. */
	public static final RoadTrafficLibraryConstants.CarStopLineDestinationBehavior STOP_BEFORE_STOP_LINE = RoadTrafficLibraryConstants.CarStopLineDestinationBehavior.STOP_BEFORE_STOP_LINE;
	
	/**
	 * Destination kind applied to every car; onDelayEnter branches on it by identity, and a null
	 * or unlisted value raises an error there.
	 */
	public RoadTrafficLibraryConstants.CarDestinationType movesTo;
	/**
	 * Read only when movesTo is ROAD. It is paired with the road returned by road(agent) to look
	 * up the logical graph node to drive to.
	 */
	public RoadTrafficLibraryConstants.CarRoadDestination destination;
	/**
	 * Read only when movesTo is STOP_LINE. STOP_BEFORE_STOP_LINE makes onDelayEnter set the car's
	 * stop-before-line flag to true, and any other value, null included, sets it to false.
	 */
	public RoadTrafficLibraryConstants.CarStopLineDestinationBehavior stopLineBehavior;
	
	/** Port to send cars that were successfully moved to destination */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);
	/** Port to receive cars from a predecessor flowchart block */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	/** Port to send cars for which path to destination was not found */
	public FlowchartMappedPort outWayNotFound = new FlowchartMappedPort(this);
	
	/**
	 * Incremented once per car in onDelayExit and set back to zero by resetPlainState.
	 */
	private int exitCount;
	/**
	 * Reason stored by sendToWayNotFound for each car diverted to the way-not-found path.
	 * handleWayNotFound reads it and clearAgent removes it, so an entry exists only while that car
	 * passes through enter and plainTransfer.
	 */
	private Map<T, RoadTrafficLibraryConstants.CarWayNotFoundReason> wayNotFoundReasons;
	/**
	 * Cars currently handled by this block: added in onDelayEnter and removed on normal exit or in
	 * clearAgent. The set is transient and recreated empty by resetPlainState, and getCars exposes
	 * it read-only.
	 */
	@MireMexCustomSerialization
	private transient Set<T> cars;

	/**
	 * Used by setParametersToDefaultValues, so a block built without explicit parameters targets a
	 * road.
	 */
	@MireMexInternalCodegenAPI
	public RoadTrafficLibraryConstants.CarDestinationType _movesTo_DefaultValue_xjal() {
		return ROAD;
	}
	
	/* Common shapes Starts */
	protected ShapePolyLine routeLine;
	/**
	 * The four counter labels get new coordinates and text on every dynamic update from the
	 * matching update methods, so their construction positions are only initial; for example
	 * movingCountLabel is built at (20,-15) and moved to (20,-27).
	 */
	protected ShapeText movingCountLabel;
	protected ShapeText exitCountLabel;
	protected ShapeText entryCountLabel;
	protected ShapeText wayNotFoundCountLabel;
	/**
	 * Holds the four counter labels. Its visibility follows isCountersVisible, and clicking it
	 * hides the counters.
	 */
	protected ShapeGroup countersGroup;
	protected ShapeRectangle countersFrame;
	/**
	 * Its width is recomputed on each update from RoadStyle.dashOffset, depending on whether
	 * processBlock holds any car.
	 */
	protected ShapeRectangle queueBar;
	protected ShapePolyLine countersToggle;
	protected ShapeLine exitLine;
	protected ShapeLine centerLine;
	protected ShapePolyLine arrowLeft;
	protected ShapePolyLine arrowRight;
	protected ShapeRoundedRectangle bodyRect;
	protected ShapeRoundedRectangle leftWindow;
	protected ShapeRoundedRectangle rightWindow;
	protected ShapeOval leftLight;
	protected ShapeOval rightLight;
	protected ShapePolyLine leftAccent;
	protected ShapePolyLine rightAccent;
	protected ShapeGroup carIconGroup;
	/* Common shapes Ends */
	
	public void set_movesTo(RoadTrafficLibraryConstants.CarDestinationType movesTo) {
		// Enum constants are compared by identity; an unchanged value returns early, so neither
		// the hook nor onChange fires.
		if(movesTo == this.movesTo) {
			return;
		}
		
		// The field is updated before the hook runs, so the hook sees the new value in movesTo and
		// the previous value as its argument; onChange runs only after the hook.
		RoadTrafficLibraryConstants.CarDestinationType previousMovesTo = this.movesTo;
		this.movesTo = movesTo;
		onMovesToChanged(previousMovesTo);
		onChange();
	}
	
	/** Hook.*/
	@MireMexInternalCodegenAPI
	protected void onMovesToChanged(RoadTrafficLibraryConstants.CarDestinationType oldValue) {
	}
	
	/**
	 * Replays the hook for the current setting by passing movesTo itself as the old value, so the
	 * hook sees old and new as equal.
	 */
	protected void applyMovesTo() {
		onMovesToChanged(movesTo);
	}
	
	/**
	 * Supplies the destination road for a given car. This default returns null, so with movesTo
	 * set to ROAD, onDelayEnter throws "Destination road is not specified" unless a subclass
	 * returns a road.
	 */
	public Road road(T agent) {
		return null;
	}
	
	/**
	 * Used by setParametersToDefaultValues, so road destinations default to the end of the forward
	 * lane.
	 */
	@MireMexInternalCodegenAPI
	public RoadTrafficLibraryConstants.CarRoadDestination _destination_DefaultValue_xjal() {
		return END_OF_FORWARD_LANE;
	}
	
	/**
	 * Same pattern as set_movesTo: it skips unchanged values, stores the new value, calls the hook
	 * with the previous value and then onChange.
	 */
	public void set_destination(RoadTrafficLibraryConstants.CarRoadDestination destination) {
		if(destination == this.destination) {
			return;
		}
		
		RoadTrafficLibraryConstants.CarRoadDestination previousDestination = this.destination;
		this.destination = destination;
		onDestinationChanged(previousDestination);
		onChange();
	}
	
	/**
	 * Re-runs onDestinationChanged with the current value as its argument, so the hook sees no
	 * difference between old and new.
	 */
	protected void applyDestination() {
		onDestinationChanged(destination);
	}
	
	/** Hook.*/
	@MireMexInternalCodegenAPI
	protected void onDestinationChanged(RoadTrafficLibraryConstants.CarRoadDestination oldValue) {
	}
	
	/**
	 * Supplies the destination lot for a given car. A null result, as this default gives, makes
	 * onDelayEnter throw when movesTo is PARKING_LOT.
	 */
	public ParkingLot parkingLot(T agent) {
		return null;
	}
	
	/**
	 * Supplies the destination stop line for a given car. A null result makes onDelayEnter throw
	 * when movesTo is STOP_LINE.
	 */
	public StopLine<?> stopLine(T agent) {
		return null;
	}
	
	/**
	 * Supplies the destination bus stop for a given car. A null result makes onDelayEnter throw
	 * when movesTo is BUS_STOP.
	 */
	public BusStop busStop(T agent) {
		return null;
	}
	
	
	/**
	 * Used by setParametersToDefaultValues, so by default a stop-line destination lets the car
	 * pass through the line.
	 */
	@MireMexInternalCodegenAPI
	public RoadTrafficLibraryConstants.CarStopLineDestinationBehavior _stopLineBehavior_DefaultValue_xjal() {
		return PASS_THROUGH_STOP_LINE;
	}
	
	/**
	 * Same change-detection pattern as the other setters: an identical value is ignored, otherwise
	 * the hook gets the previous value and then onChange fires.
	 */
	public void set_stopLineBehavior(RoadTrafficLibraryConstants.CarStopLineDestinationBehavior stopLineBehavior) {
		if(stopLineBehavior == this.stopLineBehavior) {
			return;
		}
		
		RoadTrafficLibraryConstants.CarStopLineDestinationBehavior previousStopLineBehavior = this.stopLineBehavior;
		this.stopLineBehavior = stopLineBehavior;
		onStopLineBehaviorChanged(previousStopLineBehavior);
		onChange();
	}
	
	/**
	 * Re-runs the hook with the current behaviour as its argument.
	 */
	protected void applyStopLineBehavior() {
		onStopLineBehaviorChanged(stopLineBehavior);
	}
	
	/** Hook.*/
	@MireMexInternalCodegenAPI
	protected void onStopLineBehaviorChanged(RoadTrafficLibraryConstants.CarStopLineDestinationBehavior oldValue) {
	}
	
	/**
	 * Hook, called when a car enters this block - before the car is directed
	 * to its destination.
	 */
	public void onEnter(T agent) {}
	
	/** Hook, called when a car exits this block after reaching the destination.*/
	public void onExit(T agent) {}
	
	/** Hook, called when no way was found for the car to reach the destination.*/
	public void onWayNotFound(T agent) {}
	
	/* Presentation starts */
	@MireMexInternalCodegenAPI
	protected static final Font defaultFont = new Font("SansSerif", Font.PLAIN, 10);
	/**
	 * The left, right and counter label fonts all refer to the same 10-point plain SansSerif
	 * instance.
	 */
	@MireMexInternalCodegenAPI
	protected static final Font leftLabelFont = defaultFont;
	@MireMexInternalCodegenAPI
	protected static final Font rightLabelFont = defaultFont;
	@MireMexInternalCodegenAPI
	protected static final Font counterLabelFont = defaultFont;
	
	/**
	 * Route-line vertices relative to the shape's anchor. The X, Y and Z arrays must have equal
	 * length, matching the point count 5 passed in createShapes, giving the points (0,0), (0,28),
	 * (38,28), (38,8) and (30,0).
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] routeLineX() {
		return new double[]{0, 0, 38, 38, 30};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] routeLineY() {
		return new double[]{0, 28, 28, 8, 0};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] routeLineZ() {
		return new double[]{0, 0, 0, 0, 0};
	}
	
	/**
	 * Counters-toggle vertices (0,0), (10,10) and (10,0); createShapes passes a point count of 3
	 * to match.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] toggleLineX() {
		return new double[]{0, 10, 10};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] toggleLineY() {
		return new double[]{0, 10, 0};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] toggleLineZ() {
		return new double[]{0, 0, 0};
	}
	
	/**
	 * Three vertices (0,0), (4,4) and (0,8), drawn as an open polyline in the car icon.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] arrowLeftX() {
		return new double[]{0, 4, 0};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] arrowLeftY() {
		return new double[]{0, 4, 8};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] arrowLeftZ() {
		return new double[]{0, 0, 0};
	}
	
	/**
	 * Four vertices (0,0), (2,-5), (10,-5) and (12,0); createShapes passes a point count of 4 to
	 * match.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] arrowRightX() {
		return new double[]{0, 2, 10, 12};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] arrowRightY() {
		return new double[]{0, -5, -5, 0};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] arrowRightZ() {
		return new double[]{0, 0, 0, 0};
	}
	
	/**
	 * Three vertices (0,0), (0,4) and (6,4) for the left accent of the car icon.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] leftAccentX() {
		return new double[]{0, 0, 6};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] leftAccentY() {
		return new double[]{0, 4, 4};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] leftAccentZ() {
		return new double[]{0, 0, 0};
	}
	
	/**
	 * Three vertices (0,0), (5,3) and (0,6), drawn as a closed polyline in the car icon.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] rightAccentX() {
		return new double[]{0, 5, 0};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] rightAccentY() {
		return new double[]{0, 3, 6};
	}
	
	/**
	 * All Z values are zero, so every icon polyline lies flat in the 2D plane.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] rightAccentZ() {
		return new double[]{0, 0, 0};
	}

	/**
	 * Opaque colours passed to the counters frame and the two lights at construction; the update
	 * methods then set these shapes' fill colours on every update.
	 */
	protected static final Color frameColor = new Color(0xFF505050, true);
	protected static final Color entryLightColor = new Color(0xFF505050, true);
	protected static final Color exitLightColor = new Color(0xFF505050, true);
	
	/**
	 * Shape IDs are the keys that the shapes' onClick overrides pass to onShapeClick. Only the
	 * route line, counters group and counters toggle IDs are handled here; every other ID falls
	 * through to the superclass.
	 */
	@MireMexInternalCodegenAPI
	protected static final int ROUTE_LINE_SHAPE_ID = 2;
	@MireMexInternalCodegenAPI
	protected static final int MOVING_LABEL_SHAPE_ID = 3;
	@MireMexInternalCodegenAPI
	protected static final int EXIT_LABEL_SHAPE_ID = 4;
	@MireMexInternalCodegenAPI
	protected static final int ENTRY_LABEL_SHAPE_ID = 5;
	@MireMexInternalCodegenAPI
	protected static final int WAY_NOT_FOUND_LABEL_SHAPE_ID = 6;
	@MireMexInternalCodegenAPI
	protected static final int COUNTERS_GROUP_SHAPE_ID = 7;
	@MireMexInternalCodegenAPI
	protected static final int COUNTERS_FRAME_SHAPE_ID = 8;
	@MireMexInternalCodegenAPI
	protected static final int QUEUE_BAR_SHAPE_ID = 9;
	@MireMexInternalCodegenAPI
	protected static final int COUNTERS_TOGGLE_SHAPE_ID = 10;
	@MireMexInternalCodegenAPI
	protected static final int EXIT_LINE_SHAPE_ID = 11;
	@MireMexInternalCodegenAPI
	protected static final int CENTER_LINE_SHAPE_ID = 12;
	@MireMexInternalCodegenAPI
	protected static final int ARROW_LEFT_SHAPE_ID = 13;
	@MireMexInternalCodegenAPI
	protected static final int ARROW_RIGHT_SHAPE_ID = 14;
	@MireMexInternalCodegenAPI
	protected static final int BODY_SHAPE_ID = 15;
	@MireMexInternalCodegenAPI
	protected static final int LEFT_WINDOW_SHAPE_ID = 16;
	@MireMexInternalCodegenAPI
	protected static final int RIGHT_WINDOW_SHAPE_ID = 17;
	@MireMexInternalCodegenAPI
	protected static final int LEFT_LIGHT_SHAPE_ID = 18;
	@MireMexInternalCodegenAPI
	protected static final int RIGHT_LIGHT_SHAPE_ID = 19;
	@MireMexInternalCodegenAPI
	protected static final int LEFT_ACCENT_SHAPE_ID = 20;
	@MireMexInternalCodegenAPI
	protected static final int RIGHT_ACCENT_SHAPE_ID = 21;
	@MireMexInternalCodegenAPI
	protected static final int CAR_ICON_SHAPE_ID = 22;
	@MireMexInternalCodegenAPI
	protected static final int PRESENTATION_SHAPE_ID = 23;
	
	/* Enter Starts */
	@MireMexInternalAPI
	public Enter<T> enter;
	
	/**
	 * Enter is the entry point of the way-not-found path. Cars reach it only through enter.take in
	 * sendToWayNotFound, its onEnter runs the user onWayNotFound hook, and its out port feeds
	 * plainTransfer. Database logging is switched off for this embedded block.
	 */
	protected Enter<T> createEnter() {
		Enter<T> enter = new Enter<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
			
			@Override
			public void onEnter(T agent) {
				handleEnterWayNotFound(this, agent);
			}
		};
		
		return enter;
	}
	
	/**
	 * Every setting is copied from the Enter's own defaults. doCreate calls this with a null table
	 * input before createAsEmbedded.
	 */
	private void configureEnter(Enter<T> enter, TableInput ti) {
		enter.locationType = enter._locationType_DefaultValue_xjal();
		enter.locationXYZInNetwork = enter._locationXYZInNetwork_DefaultValue_xjal();
		enter.addToCustomPopulation = enter._addToCustomPopulation_DefaultValue_xjal();
		enter.pushProtocol = enter._pushProtocol_DefaultValue_xjal();
	}
	
	@MireMexInternalCodegenAPI
	private void resetEnter(Enter<T> enter, TableInput ti) {
	}
	
	/* Enter Ends */
	/* Delay Starts */
	@MireMexInternalAPI
	public Delay<T> processBlock;
	
	/**
	 * processBlock holds each car while it drives to its destination: its onEnter starts the
	 * routing in onDelayEnter and its onExit updates the bookkeeping in onDelayExit. Database
	 * logging is switched off.
	 */
	protected Delay<T> createProcessBlock() {
		Delay<T> processBlock = new Delay<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
			
			// Delegates to getDelayTime, which returns 1 for every car; the units are seconds as
			// declared below.
			@Override
			public double delayTime(T agent) {
				return CarMoveTo.this.getDelayTime(this, agent);
			}
			
			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}
			
			@Override
			public void onEnter(T agent, double delayTime) {
				onDelayEnter(this, agent, delayTime);
			}
			
			@Override
			public void onExit(T agent) {
				onDelayExit(this, agent);
			}
		};
		
		return processBlock;
	}
	
	/**
	 * The delay type is set to MANUAL and maximumCapacity to true; every other setting is the
	 * Delay's own default.
	 */
	private void configureDelay(Delay<T> blockObj, TableInput ti) {
		blockObj.type = blockObj.MANUAL;
		blockObj.capacity = blockObj._capacity_DefaultValue_xjal();
		blockObj.maximumCapacity = true;
		blockObj.entityLocation = blockObj._entityLocation_DefaultValue_xjal();
		blockObj.pushProtocol = blockObj._pushProtocol_DefaultValue_xjal();
		blockObj.restoreEntityLocationOnExit = blockObj._restoreEntityLocationOnExit_DefaultValue_xjal();
		blockObj.forceStatisticsCollection = blockObj._forceStatisticsCollection_DefaultValue_xjal();
	}
	
	@MireMexInternalCodegenAPI
	private void resetDelay(Delay<T> blockObj, TableInput ti) {
	}
	
	/* Delay Ends */
	/* PlainTransfer Starts */
	@MireMexInternalAPI
	public PlainTransfer<T> plainTransfer;
	
	/**
	 * plainTransfer passes diverted cars from enter on to outWayNotFound. onAtEnter checks whether
	 * the failure must become an error, and onEnter clears the per-car bookkeeping.
	 */
	protected PlainTransfer<T> createPlainTransfer() {
		PlainTransfer<T> plainTransfer = new PlainTransfer<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
			
			public void onAtEnter(T agent) {
				handleWayNotFound(this, agent);
			}
			
			@Override
			public void onEnter(T agent) {
				clearAgent(this, agent);
			}
		};
		
		return plainTransfer;
	}
	
	/**
	 * Nothing to configure; the transfer keeps its defaults.
	 */
	private void configureTransfer(PlainTransfer<T> plainTransfer, TableInput ti) {
	}
	
	@MireMexInternalCodegenAPI
	private void resetTransfer(PlainTransfer<T> plainTransfer, TableInput ti) {
	}
	
	/* PlainTransfer Ends */
	
	private void handleEnterWayNotFound(Enter<T> block, T agent) {
		// Only forwards to the user hook; the block argument is not consulted.
		onWayNotFound(agent);
	}
	
	/**
	 * A constant 1 for every car and delay block.
	 */
	private double getDelayTime(Delay<T> blockObj, T agent) {
		return 1;
	}
	
	/**
	 * Runs when a car enters processBlock. The car is linked to this block, its wait timer is
	 * started and it is added to cars before the user onEnter hook and before the destination is
	 * resolved, so the hook already sees the car tracked.
	 */
	private void onDelayEnter(Delay<T> blockObj, T agent, double delayTime) {
		// The extension gives access both to the car object and to the road network descriptor
		// used for every lookup below.
		CarExtension carExtension = CarExtensions.getCarExtension(agent);
		carExtension.getCar().setMoveTo(this);
		carExtension.getCar().startWaitTimer();
		
		cars.add(agent);
		
		onEnter(agent);
		
		// Each find method below returns null when the target is not part of this network, and
		// each null is turned into an error.
		RoadNetworkDescriptor roadNetworkDescriptor = carExtension.getRoadNetworkDescriptor();
		
		// Exactly one of the branches below applies the destination to the car; an unmatched
		// movesTo reaches the final else.
		if(movesTo == ROAD) {
			Road destinationRoad = road(agent);
			if(destinationRoad == null) {
				throw error("Destination road is not specified");
			}
			
			RoadTrafficLibraryConstants.CarRoadDestination destinationType = destination;
			
			// The road and the lane end together form the lookup key; for example a road R with
			// END_OF_BACKWARD_LANE selects the node that stands for the end of R's backward lane.
			LogicalRoadGraphNode destinationNode = roadNetworkDescriptor.findNode(new Pair<Road, RoadTrafficLibraryConstants.CarRoadDestination>(destinationRoad, destinationType));
			if(destinationNode == null) {
				throw error("INTERNAL ERROR: Cannot find logical node by the specified physical road graph node");
			}
			
			// Hands the resolved destination to the car and resets its speed, the same final step
			// as in the other branches.
			carExtension.applyToCarAndResetSpeed(destinationNode);
		} else if(movesTo == PARKING_LOT) {
			ParkingLot parkingLot = parkingLot(agent);
			if(parkingLot == null) {
				throw error("Destination parking lot is not specified");
			}
			
			// Returns null when the lot does not belong to the network the car is driving on.
			RoadSidePart destinationPart = roadNetworkDescriptor.findParkingLotPart(parkingLot);
			if(destinationPart == null) {
				throw error("Destination parking lot does not exist or does not belong to agent's road network");
			}
	
			carExtension.applyToCarAndResetSpeed(destinationPart);
		} else if(movesTo == STOP_LINE) {
			StopLine<?> destinationLine = stopLine(agent);
			// Evaluated before the null check; true only for STOP_BEFORE_STOP_LINE.
			boolean stopBeforeLine = stopLineBehavior == STOP_BEFORE_STOP_LINE;
			
			if(destinationLine == null) {
				throw error("Destination stop line is not specified");
			}
			
			StopLineGroup destinationLineGroup = roadNetworkDescriptor.findStopLineGroup(destinationLine);			
			if(destinationLineGroup == null) {
				throw error("INTERNAL ERROR: Destination stop line is not located on a road");
			}
			
			// The stop flag is set before the destination is applied, so the car already knows
			// whether to halt at the line when it receives the target.
			carExtension.getCar().setStopBeforeLine(stopBeforeLine);
			carExtension.applyToCarAndResetSpeed(destinationLineGroup);			
		} else if(movesTo == BUS_STOP) {
			BusStop destinationBusStop = busStop(agent);
			
			if(destinationBusStop == null) {
				throw error("Destination bus stop is not specified");
			}
			
			// As with parking lots, this returns null when the bus stop is not part of this car's
			// network.
			RoadSidePart destinationPart = roadNetworkDescriptor.findBusStopPart(destinationBusStop);
			if(destinationPart == null) {
				throw error("Destination bus stop does not exist or does not belong to agent's road network");
			}
			
			carExtension.applyToCarAndResetSpeed(destinationPart);
		} else {
			// Reached for a null movesTo or any value other than the four handled above; the
			// message includes the value.
			throw error("INTERNAL ERROR: " + movesTo + " - this type of destination is not supported");
		}
	}
	
	/**
	 * Runs when a car leaves processBlock towards out. It counts the exit, drops the car from
	 * cars, stops the wait timer started in onDelayEnter and then calls the user onExit hook.
	 */
	private void onDelayExit(Delay<T> blockObj, T agent) {
		exitCount++;

		cars.remove(agent);

		CarExtensions.getCarExtension(agent).getCar().stopWaitTimer();
		onExit(agent);
	}
	
	/**
	 * Acts only when plainTransfer's out port, mapped to outWayNotFound, has no connection. In
	 * that case the car is detached from its network and an error is thrown; when the port is
	 * connected, the method does nothing and the car continues to outWayNotFound.
	 */
	private void handleWayNotFound(PlainTransfer<T> transfer, T agent) {
		if(!plainTransfer.isPortOutConnected()) {
			// agent is a car
			CarExtension carExtension = agent.ext(CarExtension.class);
			
			Car_xjal car = carExtension.getCar();
			
			// Null when no reason was recorded for this car, which leads to the final else branch.
			RoadTrafficLibraryConstants.CarWayNotFoundReason reason = wayNotFoundReasons.get(agent);

			// In each branch the car is detached from the road network before anything is
			// reported, so it no longer takes part in traffic when the error is thrown.
			if(reason == RoadTrafficLibraryConstants.CarWayNotFoundReason.WAY_DOES_NOT_EXIST) {
				car.getRoadNetworkDescriptor().detachCar(car);
				car.getRoadNetworkDescriptor().reportWayNotFound(car);
								
				throw error("Route to the specified destination cannot be found");
			} else if(reason == RoadTrafficLibraryConstants.CarWayNotFoundReason.COULD_NOT_OCCUPY_APPROPRIATE_LANE) {
				car.getRoadNetworkDescriptor().detachCar(car);
				car.getRoadNetworkDescriptor().reportLaneChangeFailure(car);

				throw error("Car failed to change lane (that was necessary to continue movement)");
			} else if(reason == RoadTrafficLibraryConstants.CarWayNotFoundReason.COULD_NOT_RESERVE_PARKING_SPACE) {
				car.getRoadNetworkDescriptor().detachCar(car);
				car.getRoadNetworkDescriptor().reportWayNotFound(car);

				throw error("Car failed to reserve a parking space in parking lot (no free parking spaces)");
			} else {
				car.getRoadNetworkDescriptor().detachCar(car);

				throw error("INTERNAL ERROR: Error while finding way to the specified destination for car");
			}
		}
	}
	
	/**
	 * Called when a diverted car enters plainTransfer. It drops the car's stored reason and
	 * removes it from cars; removing an agent that is absent leaves both collections unchanged.
	 */
	private void clearAgent(PlainTransfer<T> pt, T agent) {
		wayNotFoundReasons.remove(agent);

		cars.remove(agent);
	}
	
	
	/** Returns a number of cars currently inside this block.*/
	public long size() {
		// Counts the cars inside processBlock; diverted cars have already been removed from it by
		// sendToWayNotFound.
		return processBlock.size();
	}
	
	/**
	 * Package-private release point: it ends the manual delay for this car so that the car leaves
	 * through processBlock.out, which is mapped to out, and onDelayExit runs.
	 */
	void stopDelay(T agent) {
		processBlock.stopDelay(agent);
	}
	
	/**
	 * The reason must be stored before enter.take, because the hooks triggered on the way through
	 * enter and plainTransfer read it. The car is removed from processBlock first so that it is
	 * never held by both blocks.
	 */
	void sendToWayNotFound(T agent, RoadTrafficLibraryConstants.CarWayNotFoundReason reason) {
		wayNotFoundReasons.put(agent, reason);
		
		processBlock.remove(agent);
		enter.take(agent);
	}
	
	@Override
	public String toString() {
		// At most this many cars are listed. With 12 cars inside, indices 0 to 9 are printed, the
		// loop breaks, and a final "..." is appended because 12 > 10.
		final int maxShown = 10;
		StringBuffer result = new StringBuffer();
		result.append(getFullName());
		result.append(": CarMoveTo\n");
		result.append("Cars entered:\t");
		// The entered and exited figures come from processBlock's own in and out ports.
		result.append(format(processBlock.in.count()));
		result.append("\n");
		result.append("Cars exited:\t");
		result.append(format(processBlock.out.count()));
		result.append("\n");
		result.append("Cars moving:\t");
		result.append(format(size()));
		result.append("\n");
		
		int idx = 0;
		for (Iterator<T> it = processBlock.iterator(); it.hasNext();) {
			T agent = it.next();
			result.append(idx + ": ");
			result.append(agent);
			result.append("\n");
			++idx;
			if (idx == maxShown) {
				break;
			}
		}
		if (processBlock.size() > maxShown) {
			result.append("...");
		}
		
		return result.toString();
	}
	
	
	/**
	 * The returned view is read-only but reflects later additions and removals in cars.
	 */
	public Set<T> getCars() {
		return Collections.unmodifiableSet(cars);
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		// Pure pass-through to the superclass, kept as an explicit override.
		return super.isPublicPresentationDefined();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	/**
	 * Layer index constant for the icon; it is not read anywhere in this class.
	 */
	@MireMexInternalCodegenAPI
	protected static final int ICON_LAYER = 0;
	
	/**
	 * Created in createLevels and initialized in doCreate; it holds no elements of its own,
	 * because addLevelElements adds an empty array.
	 */
	protected Level mainLevel;
	
	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		mainLevel.addAll(new LevelElement[0]);
	}
	
	/**
	 * Dispatches clicks by shape ID. The route line returns true without doing anything else, the
	 * counters group and toggle change counter visibility and return false, and all other IDs are
	 * handled by the superclass.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int shapeId, int pointIndex, double insideX, double insideY) {
		switch(shapeId) {
		case ROUTE_LINE_SHAPE_ID: {
			ShapePolyLine routeLine = this.routeLine;
			
			return true;
		}
		// Clicking anywhere on the visible counters hides them.
		case COUNTERS_GROUP_SHAPE_ID: {
			ShapeGroup countersGroup = this.countersGroup;
			
			setCountersVisible(false);
			
			return false;
		}
		// Flips the visibility, so successive clicks alternately show and hide the counters.
		case COUNTERS_TOGGLE_SHAPE_ID: {
			ShapePolyLine countersToggle = this.countersToggle;
			
			if(!isCountersVisible()) {
				setCountersVisible(true);
			} else {
				setCountersVisible(false);
			}
			
			return false;
		}
		default:
			return super.onShapeClick(shapeId, pointIndex, insideX, insideY);
		}
	}
	
	/**
	 * Runs before super.updateDynamicProperties in the label's override, so the new position and
	 * text are in place when the shape refreshes. The text is the number of cars in processBlock.
	 */
	@MireMexInternalCodegenAPI
	private void updateMovingCount(ShapeText shape) {
		shape.setX(20);
		shape.setY(-27);
		shape.setText(processBlock.size());
	}
	
	/**
	 * Shows out.count() next to the exit side of the icon.
	 */
	@MireMexInternalCodegenAPI
	private void updateExitCount(ShapeText shape) {
		shape.setX(41);
		shape.setY(0);
		shape.setText(out.count());
	}
	
	/**
	 * Shows in.count() at the entry side.
	 */
	@MireMexInternalCodegenAPI
	private void updateEntryCount(ShapeText shape) {
		shape.setX(-1);
		shape.setY(0);
		shape.setText(in.count());
	}
	
	/**
	 * Shows outWayNotFound.count(), the number of cars sent on the failure path.
	 */
	@MireMexInternalCodegenAPI
	private void updateWayNotFoundCount(ShapeText shape) {
		shape.setX(28);
		shape.setY(14);
		shape.setText(outWayNotFound.count());
	}
	
	@MireMexInternalCodegenAPI
	private void updateCountersVisibility(ShapeGroup shape) {
		shape.setVisible(isCountersVisible());
	}
	
	/**
	 * The fill colour depends only on whether in.count() is positive; the two lights use the same
	 * rule.
	 */
	@MireMexInternalCodegenAPI
	private void updateFrameColor(ShapeRectangle shape) {
		shape.setFillColor(RoadStyle.lineColor(in.count() > 0));
	}
	
	@MireMexInternalCodegenAPI
	private void updateQueueBar(ShapeRectangle shape) {
		// The 40.0 passed here is the same as the counters frame width.
		shape.setWidth(RoadStyle.dashOffset(this, processBlock.size() > 0, 40.0));
		shape.setFillColor(RoadStyle.lightLine);
	}
	
	@MireMexInternalCodegenAPI
	private void updateToggleColor(ShapePolyLine shape) {
		shape.setFillColor(RoadStyle.highlightColor);
	}
	
	/**
	 * Applied to exitLine, which it recolours white on every update.
	 */
	@MireMexInternalCodegenAPI
	private void updateCenterLine(ShapeLine shape) {
		shape.setColor(UtilitiesColor.white);
	}
	
	@MireMexInternalCodegenAPI
	private void updateLeftLight(ShapeOval shape) {
		shape.setFillColor(RoadStyle.lineColor(in.count() > 0));
	}
	
	@MireMexInternalCodegenAPI
	private void updateRightLight(ShapeOval shape) {
		shape.setFillColor(RoadStyle.lineColor(in.count() > 0));
	}
	
	/**
	 * Built in createLevels as the superclass levels followed by mainLevel; getLevels returns null
	 * until then.
	 */
	private Level[] levels;
	
	@Override
	public Level[] getLevels() {
		return levels;
	}
	
	/**
	 * Must run before createShapeGroups, because the groups capture these exact instances. It is
	 * called from createLevels during createBaseStructure, while createShapeGroups runs later in
	 * doCreate.
	 */
	@MireMexInternalCodegenAPI
	private void createShapes() {
		// creating shapes
		routeLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 201.0, -204.0, 0.0, null, null, 5, routeLineX(), routeLineY(), routeLineZ(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
			@MireMexInternalCodegenAPI
			public boolean onClick(double insideX, double insideY) {
				return CarMoveTo.this.onShapeClick(ROUTE_LINE_SHAPE_ID, 0, insideX, insideY);
			}
		};
		// Every label starts with the text "0" until its first dynamic update.
		movingCountLabel = new ShapeText(SHAPE_DRAW_2D, true, 20.0, -15.0, 0.0, 0.0, UtilitiesColor.blue, "0", defaultFont, ALIGNMENT_CENTER) {
			@Override
			public void updateDynamicProperties() {
				updateMovingCount(this);
				super.updateDynamicProperties();
			}
		};
		exitCountLabel = new ShapeText(SHAPE_DRAW_2D, true, 30.0, 0.0, 0.0, 0.0, UtilitiesColor.blue, "0", leftLabelFont, ALIGNMENT_LEFT) {
			@Override
			public void updateDynamicProperties() {
				updateExitCount(this);
				super.updateDynamicProperties();
			}
		};
		entryCountLabel = new ShapeText(SHAPE_DRAW_2D, true, 10.0, 0.0, 0.0, 0.0, UtilitiesColor.blue, "0", rightLabelFont, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateEntryCount(this);
				super.updateDynamicProperties();
			}
		};
		wayNotFoundCountLabel = new ShapeText(SHAPE_DRAW_2D, true, 19.0, 2.0, 0.0, 0.0, UtilitiesColor.blue, "0", counterLabelFont, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateWayNotFoundCount(this);
				super.updateDynamicProperties();
			}
		};
		// A 40 by 30 frame anchored at (200,-205), the same anchor as queueBar.
		countersFrame = new ShapeRectangle(SHAPE_DRAW_2D, true, 200.0, -205.0, 0.0, 0.0, null, frameColor, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateFrameColor(this);
				super.updateDynamicProperties();
			}
		};
		// Starts 10 wide; updateQueueBar replaces the width on each update.
		queueBar = new ShapeRectangle(SHAPE_DRAW_2D, true, 200.0, -205.0, 0.0, 0.0, null, null, 10.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateQueueBar(this);
				super.updateDynamicProperties();
			}
		};
		// Clicks on the toggle are routed to onShapeClick with COUNTERS_TOGGLE_SHAPE_ID, which
		// flips the counters' visibility.
		countersToggle = new ShapePolyLine(SHAPE_DRAW_2D, true, 230.0, -205.0, 0.0, null, null, 3, toggleLineX(), toggleLineY(), toggleLineZ(), true, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateToggleColor(this);
				super.updateDynamicProperties();
			}
			
			@MireMexInternalCodegenAPI
			public boolean onClick(double insideX, double insideY) {
				return CarMoveTo.this.onShapeClick(COUNTERS_TOGGLE_SHAPE_ID, 0, insideX, insideY);
			}
		};
		// A short line anchored at the toggle's position (230,-205).
		exitLine = new ShapeLine(SHAPE_DRAW_2D, true, 230.0, -205.0, 0.0, null, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateCenterLine(this);
				super.updateDynamicProperties();
			}
		};
		// The remaining icon parts have no update override and keep their construction colours and
		// sizes.
		centerLine = new ShapeLine(SHAPE_DRAW_2D, true, -12.0, 1.0, 0.0, UtilitiesColor.white, 8.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
		arrowLeft = new ShapePolyLine(SHAPE_DRAW_2D, true, -4.0, -3.0, 0.0, UtilitiesColor.white, null, 3, arrowLeftX(), arrowLeftY(), arrowLeftZ(), false, 10.0, 2.0, LINE_STYLE_SOLID);
		arrowRight = new ShapePolyLine(SHAPE_DRAW_2D, true, -28.0, 1.0, 0.0, UtilitiesColor.white, null, 4, arrowRightX(), arrowRightY(), arrowRightZ(), false, 10.0, 1.0, LINE_STYLE_SOLID);
		bodyRect = new ShapeRoundedRectangle(true, -29.0, -1.0, 0.0, null, UtilitiesColor.white, 14.0, 5.0, 2.0, 1.0, LINE_STYLE_SOLID);
		leftWindow = new ShapeRoundedRectangle(true, -28.5, 0.0, 0.0, null, UtilitiesColor.white, 2.0, 6.0, 1.0, 1.0, LINE_STYLE_SOLID);
		rightWindow = new ShapeRoundedRectangle(true, -17.5, 0.0, 0.0, null, UtilitiesColor.white, 2.0, 6.0, 1.0, 1.0, LINE_STYLE_SOLID);
		leftLight = new ShapeOval(SHAPE_DRAW_2D, true, -26.5, 1.5, 0.0, 0.0, null, entryLightColor, 1.5, 1.5, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateLeftLight(this);
				super.updateDynamicProperties();
			}
		};
		rightLight = new ShapeOval(SHAPE_DRAW_2D, true, -17.5, 1.5, 0.0, 0.0, null, exitLightColor, 1.5, 1.5, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateRightLight(this);
				super.updateDynamicProperties();
			}
		};
		leftAccent = new ShapePolyLine(SHAPE_DRAW_2D, true, -19.0, 7.0, 0.0, UtilitiesColor.red, null, 3, leftAccentX(), leftAccentY(), leftAccentZ(), false, 10.0, 1.0, LINE_STYLE_SOLID);
		rightAccent = new ShapePolyLine(SHAPE_DRAW_2D, true, -13.0, 8.0, 0.0, null, UtilitiesColor.red, 3, rightAccentX(), rightAccentY(), rightAccentZ(), true, 10.0, 1.0, LINE_STYLE_SOLID);
	}
	
	@MireMexInternalCodegenAPI
	private void createShapeGroups() {
		// Anchored at (200,-190); its visibility is driven by updateCountersVisibility on each
		// update.
		countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 200.0, -190.0, 0.0, 0.0, new Object[]{movingCountLabel , exitCountLabel , entryCountLabel , wayNotFoundCountLabel}) {
			@Override
			public void updateDynamicProperties() {
				updateCountersVisibility(this);
				super.updateDynamicProperties();
			}
			
			@MireMexInternalCodegenAPI
			public boolean onClick(double insideX, double insideY) {
				return CarMoveTo.this.onShapeClick(COUNTERS_GROUP_SHAPE_ID, 0, insideX, insideY);
			}
		};
		// Groups the static car icon parts so they are placed together at (235,-191).
		carIconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 235.0, -191.0, 0.0, 0.0, new Object[]{centerLine , arrowLeft , arrowRight , bodyRect , leftWindow , rightWindow , leftLight , rightLight , leftAccent , rightAccent});
	}
	
	@MireMexInternalCodegenAPI
	private void onCreateShapes() {
	}
	
	/**
	 * mainLevel must exist before createShapes because doCreate later initializes it and places it
	 * in the presentation group.
	 */
	private void createLevels() {
		mainLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0D, true, true);
		// Appends mainLevel after every level the superclass reports.
		levels = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{mainLevel});
	
		// Creating shapes
		createShapes();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentationShape;
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return modelElementsShape;
	}
	/* Presentation Ends */


	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		// Runs the empty owner-initialisation hook again after the superclass handles the owner
		// change.
		super.onOwnerChanged_xjal();
		onOwnerInit();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		// Builds the embedded blocks and shapes for instances made with a constructor that does
		// not call createBaseStructure itself.
		super.instantiateBaseStructure_xjal();
		createBaseStructure();
	}
	
	/* Base structure parent classes methods Starts */
	@MireMexInternalCodegenAPI
	private void createBaseStructure() {
		// Embedded blocks instantiation
		enter = createEnter();
		// All three embedded blocks are created here but configured and wired only later in
		// doCreate.
		processBlock = createProcessBlock();
		plainTransfer = createPlainTransfer();
		
		// Presentation instantiation
		createLevels();
		
		// Empty hook, run once the blocks and levels exist.
		onOwnerInit();
	}
	/* Base structure parent classes methods Ends */
	
	/* Owner init Starts */
	@MireMexInternalCodegenAPI
	private void onOwnerInit() {
	}
	/* Owner init Ends */
	
	public CarMoveTo(Engine engine, Agent owner, AgentList<? extends CarMoveTo> agentList) {
		// Unlike the other two constructors, this one builds the embedded blocks and shapes
		// immediately.
		super(engine, owner, agentList);
		createBaseStructure();
	}
	
	/**
	 * Instantiates a new object of type
	 * {@link com.miremex.libraries.road.CarMoveTo CarMoveTo}.
	 */
	public CarMoveTo() {
		// Leaves the embedded structure uncreated; instantiateBaseStructure_xjal builds it later.
		super();
	}
	
	/** Creates an object with the given parameter values */
	public CarMoveTo(RoadTrafficLibraryConstants.CarDestinationType _movesTo, RoadTrafficLibraryConstants.CarRoadDestination _destination, RoadTrafficLibraryConstants.CarStopLineDestinationBehavior _stopLineBehavior) {
		super();
		// Fields are assigned directly, so no change hook or onChange runs for these initial
		// values.
		markParametersAreSet();
		this.movesTo = _movesTo;
		this.destination = _destination;
		this.stopLineBehavior = _stopLineBehavior;
	}
	
	@Override
	public void setParametersToDefaultValues() {
		// Restores each parameter to the value from its default method: ROAD, END_OF_FORWARD_LANE
		// and PASS_THROUGH_STOP_LINE.
		super.setParametersToDefaultValues();
		movesTo = _movesTo_DefaultValue_xjal();
		destination = _destination_DefaultValue_xjal();
		stopLineBehavior = _stopLineBehavior_DefaultValue_xjal();
	}
	
	@Override
	public boolean setParameter(String variableName, Object val, boolean redraw) {
		// With redraw set, the setter runs its change hook and onChange; without it, the field is
		// written silently. A value of the wrong type fails the cast with a ClassCastException,
		// unknown names go to the superclass, and true means the name was handled here.
		switch(variableName) {
			case "movesTo":
				if(redraw) {
					set_movesTo((RoadTrafficLibraryConstants.CarDestinationType) val);
				} else {
					movesTo = (RoadTrafficLibraryConstants.CarDestinationType) val;
				}
				return true;
			case "destination":
				if(redraw) {
					set_destination((RoadTrafficLibraryConstants.CarRoadDestination) val);
				} else {
					destination = (RoadTrafficLibraryConstants.CarRoadDestination) val;
				}
				return true;
			case "stopLineBehavior":
				if(redraw) {
					set_stopLineBehavior((RoadTrafficLibraryConstants.CarStopLineDestinationBehavior) val);
				} else {
					stopLineBehavior = (RoadTrafficLibraryConstants.CarStopLineDestinationBehavior) val;
				}
				return true;
		}
		return super.setParameter(variableName, val, redraw);
	}
	
	@Override
	public <T> T getParameter(String variableName) {
		// The unchecked cast returns the field as whatever type the caller expects; a mismatch
		// surfaces at the caller's assignment.
		switch(variableName) {
			case "movesTo":
				return (T) movesTo;
			case "destination":
				return (T) destination;
			case "stopLineBehavior":
				return (T) stopLineBehavior;
		}
		return (T) super.getParameter(variableName);
	}
	
	/**
	 * Static, so a single cache is shared by every instance of this class.
	 */
	@MireMexInternalCodegenAPI
	private static String[] parameterNamesCache;
	@Override
	public String[] getParameterNames() {
		// The first call builds the list from the superclass names plus these three; for example,
		// two inherited names give a cached array of five. Later calls return that same array
		// instance.
		String[] cache = {};
		if(parameterNamesCache != null) {
			cache = parameterNamesCache;
		} else {
			java.util.List<String> names = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			names.add("movesTo");
			names.add("destination");
			names.add("stopLineBehavior");
			parameterNamesCache = names.toArray(new String[names.size()]);
			cache = parameterNamesCache;
		}
		return cache;
	}
	
	/* Element descriptors Starts */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(CarMoveTo.class);
	/**
	 * The descriptor map is created once per class when the class is loaded and is returned as is.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}
	/* Element descriptors Ends */
	
	@Override
	public String getNameOf(Agent element) {
		// Embedded blocks are matched by identity and named after their fields; any other agent is
		// named by the superclass.
		if(element == enter) {
			return "enter";
		}
		if(element == processBlock) {
			return "processBlock";
		}
		if(element == plainTransfer) {
			return "plainTransfer";
		}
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
	
	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> element) {
		// Ports are matched by identity in the same way as the embedded blocks.
		if(element == out) {
			return "out";
		}
		if(element == in) {
			return "in";
		}
		if(element == outWayNotFound) {
			return "outWayNotFound";
		}
		return super.getNameOf(element);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Object> getEmbeddedObjects() {
		// The three embedded blocks are appended after any objects the superclass reports, in
		// creation order; a null result from the superclass is replaced by a new list.
		List<Object> embeddedObjects = (List<Object>) super.getEmbeddedObjects();
		if(embeddedObjects == null) {
			embeddedObjects = new LinkedList<>();
		}
		
		// add embedded objects in proper order
		embeddedObjects.add(enter);
		embeddedObjects.add(processBlock);
		embeddedObjects.add(plainTransfer);		
		return embeddedObjects;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public AgentList<? extends CarMoveTo> getPopulation() {
		return (AgentList<? extends CarMoveTo>) super.getPopulation();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends CarMoveTo> agentsInRange(double r) {
		return (List<? extends CarMoveTo>) super.agentsInRange(r);
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		// The mapped ports are destroyed first, then the embedded blocks, then the superclass
		// part.
		out.onDestroy();
		in.onDestroy();
		outWayNotFound.onDestroy();
		
		// destroy base structure of embedded objects
		enter.onDestroy();
		processBlock.onDestroy();
		plainTransfer.onDestroy();
		
		super.onDestroy();
	}
	
	@SuppressWarnings("unused")
	@MireMexInternalCodegenAPI
	private void preCreate() {
	}
	
	/* Begin creation protocol */	
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		// call super first
		super.doCreate();
		
		// Empty hook, run before the plain variables are reset.
		preCreate();
		
		// Resetting plain variables
		resetPlainState();
		
		// Creating shape groups
		createShapeGroups();
		
		// Initializing level elements
		addLevelElements();
		// Initialized after addLevelElements, so the level starts with whatever elements were
		// added there.
		mainLevel.initialize();
		
		// Initializing shape group
		presentationShape.initialize_xjal(false, false, new Object[]{
			mainLevel
		});
		
		preCreate();
		
		// Initializing shape group
		modelElementsShape.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.road.CarMoveTo.icon", "modelElementDescriptors"), true, true, new Object[]{
			routeLine
			,countersGroup
			,countersFrame
			,queueBar
			,countersToggle
			,exitLine
			,carIconGroup
		});
		
		// setting icon offsets
		modelElementsShape.setIconOffsets(200.0D, -200.0D);
		
		// configure and create embedded blocks
		// Enter
		configureEnter(enter, null);
		// Each embedded block is configured and reset with no table input, then created, in the
		// order enter, processBlock, plainTransfer.
		resetEnter(enter, null);
		enter.createAsEmbedded();
		// Delay
		configureDelay(processBlock, null);
		resetDelay(processBlock, null);
		processBlock.createAsEmbedded();
		// PlainTransfer
		configureTransfer(plainTransfer, null);
		resetTransfer(plainTransfer, null);
		plainTransfer.createAsEmbedded();
		
		 // mapping ports
		out.map(processBlock.out);
		// Failed cars therefore leave through plainTransfer's out port, which is why
		// handleWayNotFound tests whether that port is connected.
		outWayNotFound.map(plainTransfer.out);
		// Incoming cars go straight into processBlock, so enter receives cars only through take in
		// sendToWayNotFound.
		in.map(processBlock.in);
		
		// connecting enter and plainTransfer
		plainTransfer.in.connect(enter.out);
		
		// Runs after the ports are mapped and connected, so the initial conditions see the fully
		// wired block.
		setupInitialConditions_xjal(CarMoveTo.class);
		
		onCreateShapes();
	}
	
	/* End creation protocol */
	
	/* Begin start protocol */
	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		// First super call start 
		super.doStart();
		
		// Starting embedded blocks
		enter.startAsEmbedded();
		// The embedded blocks are started in the same order in which they were created.
		processBlock.startAsEmbedded();
		plainTransfer.startAsEmbedded();
	}
	/* End start protocol */
	
	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		super.doFinish();
		
		// Each embedded block is finished after the superclass, in creation order.
		enter.doFinish();
		processBlock.doFinish();
		plainTransfer.doFinish();
	}
	
	/* Setting plain variables to initial values */
	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		// Resets exitCount, the reasons map and the cars set whenever the plain variables are set
		// up.
		super.setupPlainVariables_xjal();
		// invoke local operations
		resetPlainState();
	}
	
	/* Resetting plain variable state */
	@MireMexInternalCodegenAPI
	private void resetPlainState() {
		// Assigning new collections discards any cars and reasons left from earlier use;
		// LinkedHashMap and LinkedHashSet keep insertion order, so getCars iterates cars in the
		// order they entered.
		exitCount = 0;
		wayNotFoundReasons = new LinkedHashMap<T, RoadTrafficLibraryConstants.CarWayNotFoundReason>();
		cars = new LinkedHashSet<T>();
	}
	
}
