/*
 * Moves a train along railway tracks to a target chosen from the block's parameters and
 * overridable callbacks, then sends it on through one of two output ports. A train entering
 * through in lands in processBlock, a MANUAL delay whose onEnter calls createRouteSpec to resolve
 * the target, route, distance limit, speed and acceleration, and applies the result to the train's
 * TrainExtension. The train stays in that delay until handleExit ends the move in one of three
 * ways: to hitBlock and outHit, through exitRY and trainExit into plainTransfer, or straight out
 * of the delay into plainTransfer, whose entry calls onExit before out. targetsByTrain holds each
 * moving train's target from entry until exit or remove, and feeds size, getTrain, toString and
 * the icon counters. Four DynamicEvent types forward speed-profile, arrival, deceleration and
 * pause steps to the train helpers when they execute.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Port;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.PositionOnTrack;
import com.miremex.engine.markup.RailwaySwitch;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Iteration walks the trains held in processBlock, while size, getTrain and the list in toString
 * walk targetsByTrain, which createRouteSpec fills and handleExit and both remove overloads empty.
 */
public class TrainMoveTo<T extends Agent> extends RailBlock_xjal implements ResourceCompatibleBlock, Iterable<T> {
	/**
	 * Direction used for every lookup on the train's extension (target, route key, orientation,
	 * offset, occupied tracks) and passed into Route and RouteSpec; the default is true.
	 */
	public boolean forward;
	
	/**
	 * ROUTE_NOT_SPECIFIED builds no Route and so also turns off the distance limit and the end
	 * deceleration; ROUTE_AUTO needs a target and searches for a route, while ROUTE_LIST_OF_TRACKS
	 * takes the tracks from route(train).
	 */
	public com.miremex.libraries.rail.RailConstants.RouteType routeType;
	
	public com.miremex.libraries.rail.RailConstants.BlockedTrackHandling BlockedTrackHandling;
	
	/**
	 * Chooses how createRouteSpec finds the target: TARGET_AT_TRACK_OFFSET uses targetTrack and
	 * targetOffset, TARGET_AT_POINT_ON_TRACK intersects positionOnTrack with its track, and
	 * TARGET_NOT_SPECIFIED leaves no target, so targetsByTrain stores null for the train.
	 */
	public com.miremex.libraries.rail.RailConstants.TargetType targetType;
	
	/**
	 * The target is clamped to free space on the target track only when a target and a route are
	 * both specified and that track is not empty.
	 */
	public boolean checkFreeSpaceOnTargetTrack;
	
	/**
	 * maxDistance is applied only together with a route; with the default maxDistance of positive
	 * infinity nothing is limited even when this is true.
	 */
	public boolean limitDistance;
	
	/**
	 * Selects how maxDistance is measured: along the route from the train's current position, or
	 * from the switch returned by switchDistance, with the train's length added.
	 */
	public com.miremex.libraries.rail.RailConstants.DistanceIs distanceIs;
	
	/**
	 * ACCELERATE_CONDITION defers to accelerateCondition when the train enters; the default is
	 * ACCELERATE_YES.
	 */
	public com.miremex.libraries.rail.RailConstants.AccelerationOptions startOptions;
	
	/**
	 * Only matters when both a target and a route are set; otherwise RouteSpec gets no end
	 * deceleration. The default is ACCELERATE_NO.
	 */
	public com.miremex.libraries.rail.RailConstants.AccelerationOptions finishOptions;
	
	/**
	 * Static cache filled on the first getParameterNames call and then shared by every instance of
	 * this class.
	 */
	@MireMexInternalCodegenAPI
	private static String[] parameterNames;
	
	/**
	 * Unqualified aliases of the RailConstants enum values, used by the defaults, createRouteSpec
	 * and handleExit.
	 */
	public static final com.miremex.libraries.rail.RailConstants.RouteType ROUTE_NOT_SPECIFIED = com.miremex.libraries.rail.RailConstants.RouteType.ROUTE_NOT_SPECIFIED;
	
	public static final com.miremex.libraries.rail.RailConstants.RouteType ROUTE_LIST_OF_TRACKS = com.miremex.libraries.rail.RailConstants.RouteType.ROUTE_LIST_OF_TRACKS;
	
	public static final com.miremex.libraries.rail.RailConstants.RouteType ROUTE_AUTO = com.miremex.libraries.rail.RailConstants.RouteType.ROUTE_AUTO;
	
	public static final com.miremex.libraries.rail.RailConstants.TargetType TARGET_NOT_SPECIFIED = com.miremex.libraries.rail.RailConstants.TargetType.TARGET_NOT_SPECIFIED;
	
	public static final com.miremex.libraries.rail.RailConstants.TargetType TARGET_AT_TRACK_OFFSET = com.miremex.libraries.rail.RailConstants.TargetType.TARGET_AT_TRACK_OFFSET;
	
	public static final com.miremex.libraries.rail.RailConstants.TargetType TARGET_AT_POINT_ON_TRACK = com.miremex.libraries.rail.RailConstants.TargetType.TARGET_AT_POINT_ON_TRACK;
	
	public static final com.miremex.libraries.rail.RailConstants.AccelerationOptions ACCELERATE_NO = com.miremex.libraries.rail.RailConstants.AccelerationOptions.ACCELERATE_NO;
	
	public static final com.miremex.libraries.rail.RailConstants.AccelerationOptions ACCELERATE_YES = com.miremex.libraries.rail.RailConstants.AccelerationOptions.ACCELERATE_YES;
	
	public static final com.miremex.libraries.rail.RailConstants.AccelerationOptions ACCELERATE_CONDITION = com.miremex.libraries.rail.RailConstants.AccelerationOptions.ACCELERATE_CONDITION;
	
	public static final com.miremex.libraries.rail.RailConstants.ReasonOfExit EXIT_AT_TARGET = com.miremex.libraries.rail.RailConstants.ReasonOfExit.EXIT_AT_TARGET;
	
	public static final com.miremex.libraries.rail.RailConstants.ReasonOfExit EXIT_HIT = com.miremex.libraries.rail.RailConstants.ReasonOfExit.EXIT_HIT;
	
	public static final com.miremex.libraries.rail.RailConstants.ReasonOfExit EXIT_YARD = com.miremex.libraries.rail.RailConstants.ReasonOfExit.EXIT_YARD;
	
	public static final com.miremex.libraries.rail.RailConstants.DistanceIs DISTANCE_IS_TRAVELED_BY_TRAIN = com.miremex.libraries.rail.RailConstants.DistanceIs.DISTANCE_IS_TRAVELED_BY_TRAIN;
	
	public static final com.miremex.libraries.rail.RailConstants.DistanceIs DISTANCE_IS_FROM_SWITCH_TO_TRAIN_TAIL = com.miremex.libraries.rail.RailConstants.DistanceIs.DISTANCE_IS_FROM_SWITCH_TO_TRAIN_TAIL;
	
	public static final com.miremex.libraries.rail.RailConstants.BlockedTrackHandling STOP_AT_SWITCH = com.miremex.libraries.rail.RailConstants.BlockedTrackHandling.STOP_AT_SWITCH;
	
	public static final com.miremex.libraries.rail.RailConstants.BlockedTrackHandling RECALCULATE_ROUTE = com.miremex.libraries.rail.RailConstants.BlockedTrackHandling.RECALCULATE_ROUTE;
	
	/**
	 * Trains currently moving, in the order createRouteSpec first put them, each mapped to its
	 * target or to null when targetType is TARGET_NOT_SPECIFIED; handleExit and both remove
	 * overloads delete the entry, and its size drives the moving counter on the icon.
	 */
	private LinkedHashMap<T, com.miremex.libraries.rail.TrainMoveTo<T>.OffsetTarget> targetsByTrain = new LinkedHashMap<>();
	
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(com.miremex.libraries.rail.TrainMoveTo.class);
	
	@MireMexInternalCodegenAPI
	protected static final int baseIndex = 0;
	
	/**
	 * processBlock holds each moving train; hitBlock, exitRY with trainExit, and plainTransfer are
	 * the exit paths wired in doCreate. All five are created by createBlocks and are started,
	 * finished and destroyed together.
	 */
	public Delay<T> processBlock;
	
	public Enter<T> hitBlock;
	
	public TrainExit<T> trainExit;
	
	public Enter<T> exitRY;
	
	public PlainTransfer<T> plainTransfer;
	
	@MireMexInternalCodegenAPI
	protected static final Font titleFont = new Font("SansSerif", Font.BOLD, 14);
	
	/**
	 * Header and label fonts are shared objects: the functions and variables headers reuse
	 * headerFont, and the three counter fonts reuse labelFont.
	 */
	@MireMexInternalCodegenAPI
	protected static final Font headerFont = new Font("SansSerif", Font.BOLD, 16);
	
	@MireMexInternalCodegenAPI
	protected static final Font functionsHeaderFont = headerFont;
	
	@MireMexInternalCodegenAPI
	protected static final Font variablesHeaderFont = headerFont;
	
	@MireMexInternalCodegenAPI
	protected static final Font labelFont = new Font("SansSerif", Font.PLAIN, 10);
	
	@MireMexInternalCodegenAPI
	protected static final Font counterFont = labelFont;
	
	@MireMexInternalCodegenAPI
	protected static final Font counterCenterFont = labelFont;
	
	@MireMexInternalCodegenAPI
	protected static final Font counterRightFont = labelFont;
	
	/**
	 * ARGB values: the true argument makes the top byte of the int the alpha channel.
	 * counterBarColor uses the same value as counterBoxColor.
	 */
	protected static final Color frameBackground = new Color(+1845483264, true);
	
	protected static final Color counterBoxColor = new Color(-84223, true);
	
	protected static final Color counterBarColor = new Color(-84223, true);
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex2 = baseIndex + 1 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex3 = slotIndex2 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex4 = slotIndex3 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex5 = slotIndex4 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex6 = slotIndex5 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex7 = slotIndex6 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex8 = slotIndex7 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex9 = slotIndex8 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex10 = slotIndex9 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex11 = slotIndex10 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex12 = slotIndex11 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex13 = slotIndex12 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex14 = slotIndex13 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex15 = slotIndex14 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex16 = slotIndex15 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex17 = slotIndex16 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex18 = slotIndex17 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex19 = slotIndex18 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex20 = slotIndex19 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex21 = slotIndex20 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex22 = slotIndex21 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex23 = slotIndex22 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex24 = slotIndex23 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex25 = slotIndex24 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex26 = slotIndex25 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex27 = slotIndex26 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex28 = slotIndex27 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex29 = slotIndex28 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex30 = slotIndex29 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex31 = slotIndex30 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex32 = slotIndex31 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex33 = slotIndex32 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex34 = slotIndex33 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex35 = slotIndex34 + 1;
	
	@MireMexInternalCodegenAPI
	protected static final int slotIndex36 = slotIndex35 + 1;
	
	/**
	 * These shapes are built in createShapes, which runs from createLevels inside createBlocks;
	 * the groups that hold them are built later in doCreate, so the fields are set before any
	 * group uses them.
	 */
	protected ShapeRoundedRectangle titleBar;
	
	protected ShapeRoundedRectangle flowchartPanel;
	
	protected ShapeText flowchartTitle;
	
	protected ShapeGroup flowchartGroup;
	
	protected ShapeText parametersLabel;
	
	protected ShapeText functionsLabel;
	
	protected ShapeText variablesLabel;
	
	protected ShapePolyLine clickableFlag;
	
	protected ShapeText outCountLabel;
	
	protected ShapeText inCountLabel;
	
	protected ShapeText movingCountLabel;
	
	protected ShapeText hitCountLabel;
	
	protected ShapeGroup countersGroup;
	
	protected ShapeRectangle inIndicator;
	
	protected ShapeRectangle movingBar;
	
	protected ShapePolyLine toggleArrow;
	
	protected ShapeLine toggleLine;
	
	protected ShapeLine iconBarA;
	
	protected ShapeLine iconBarB;
	
	protected ShapeLine iconTick1;
	
	protected ShapeLine iconTick2;
	
	protected ShapeLine iconTick3;
	
	protected ShapeLine iconTick4;
	
	protected ShapeLine iconTick5;
	
	protected ShapeLine iconTick6;
	
	protected ShapeLine iconTick7;
	
	protected ShapeLine iconTick8;
	
	protected ShapeLine iconTick9;
	
	protected ShapeLine iconRail;
	
	protected ShapePolyLine iconPinA;
	
	protected ShapePolyLine iconPinB;
	
	protected ShapePolyLine iconPinC;
	
	protected ShapePolyLine iconPinD;
	
	protected ShapeGroup iconGroup;
	
	protected Level level1;
	
	/**
	 * The parent's levels followed by level1, built in createLevels and returned unchanged by
	 * getLevels.
	 */
	private Level[] levelArray;
	
	/**
	 * doCreate maps out to plainTransfer.out, in to processBlock.in and outHit to hitBlock.out, so
	 * trains pass through the embedded blocks rather than this agent; the icon counters read these
	 * ports' counts.
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);
	
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	
	public FlowchartMappedPort outHit = new FlowchartMappedPort(this);
	
	/**
	 * Default for forward, applied by setParametersToDefaultValues; the other _DefaultValue_xjal
	 * methods play the same role for their parameters.
	 */
	@MireMexInternalCodegenAPI
	public boolean _forward_DefaultValue_xjal() {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return true;
	}
	
	/**
	 * An equal value returns at once without callbacks; otherwise the field changes first, then
	 * onForwardChanged gets the previous value and onChange runs, e.g. changing true to false
	 * calls onForwardChanged(true). The other set_ methods follow the same steps.
	 */
	public void set_forward(boolean forward) {
		if (forward == this.forward) {
			return;
		}
		boolean oldValue = this.forward;
		this.forward = forward;
		onForwardChanged(oldValue);
		onChange();
	}
	
	/**
	 * Fires the change hook with the current value as the old value, so a listener sees old and
	 * new as equal; the other notify methods do the same.
	 */
	protected void notifyForwardChanged() {
		onForwardChanged(forward);
	}
	
	/**
	 * Empty hook here; set_forward and notifyForwardChanged are its callers.
	 */
	@MireMexInternalCodegenAPI
	protected void onForwardChanged(boolean __oldValue) {
	}
	
	@MireMexInternalCodegenAPI
	public com.miremex.libraries.rail.RailConstants.RouteType _routeType_DefaultValue_xjal() {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return ROUTE_NOT_SPECIFIED;
	}
	
	public void set_routeType(com.miremex.libraries.rail.RailConstants.RouteType routeType) {
		if (routeType == this.routeType) {
			return;
		}
		com.miremex.libraries.rail.RailConstants.RouteType oldValue = this.routeType;
		this.routeType = routeType;
		onRouteTypeChanged(oldValue);
		onChange();
	}
	
	protected void notifyRouteTypeChanged() {
		onRouteTypeChanged(routeType);
	}
	
	@MireMexInternalCodegenAPI
	protected void onRouteTypeChanged(com.miremex.libraries.rail.RailConstants.RouteType __oldValue) {
	}
	
	@MireMexInternalCodegenAPI
	public com.miremex.libraries.rail.RailConstants.BlockedTrackHandling _BlockedTrackHandling_DefaultValue_xjal() {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return STOP_AT_SWITCH;
	}
	
	public void set_BlockedTrackHandling(com.miremex.libraries.rail.RailConstants.BlockedTrackHandling BlockedTrackHandling) {
		if (BlockedTrackHandling == this.BlockedTrackHandling) {
			return;
		}
		com.miremex.libraries.rail.RailConstants.BlockedTrackHandling oldValue = this.BlockedTrackHandling;
		this.BlockedTrackHandling = BlockedTrackHandling;
		onBlockedTrackHandlingChanged(oldValue);
		onChange();
	}
	
	protected void notifyBlockedTrackHandlingChanged() {
		onBlockedTrackHandlingChanged(BlockedTrackHandling);
	}
	
	@MireMexInternalCodegenAPI
	protected void onBlockedTrackHandlingChanged(com.miremex.libraries.rail.RailConstants.BlockedTrackHandling __oldValue) {
	}
	
	/**
	 * Track list for ROUTE_LIST_OF_TRACKS; this default returns null, which createRouteSpec
	 * rejects just as it rejects an empty array.
	 */
	public RailwayTrack[] route(T train) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return null;
	}
	
	/**
	 * Tracks excluded from ROUTE_AUTO searches and passed on to RouteSpec; createRouteSpec calls
	 * it once per route search and once more for the spec, so a result that changes between calls
	 * gives the searches and the spec different lists.
	 */
	public RailwayTrack[] tracksToAvoid(T train) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return null;
	}
	
	@MireMexInternalCodegenAPI
	public com.miremex.libraries.rail.RailConstants.TargetType _targetType_DefaultValue_xjal() {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return TARGET_NOT_SPECIFIED;
	}
	
	public void set_targetType(com.miremex.libraries.rail.RailConstants.TargetType targetType) {
		if (targetType == this.targetType) {
			return;
		}
		com.miremex.libraries.rail.RailConstants.TargetType oldValue = this.targetType;
		this.targetType = targetType;
		onTargetTypeChanged(oldValue);
		onChange();
	}
	
	protected void notifyTargetTypeChanged() {
		onTargetTypeChanged(targetType);
	}
	
	@MireMexInternalCodegenAPI
	protected void onTargetTypeChanged(com.miremex.libraries.rail.RailConstants.TargetType __oldValue) {
	}
	
	/**
	 * Marker for TARGET_AT_POINT_ON_TRACK; its track and the offset where the marker meets that
	 * track become the target, and a null result is rejected as an unspecified target line.
	 */
	public PositionOnTrack<?> positionOnTrack(T train) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return null;
	}
	
	/**
	 * Track for TARGET_AT_TRACK_OFFSET; a null result, as here, makes createRouteSpec report that
	 * the target track is not specified.
	 */
	public RailwayTrack targetTrack(T train) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return null;
	}
	
	/**
	 * When false, as here, createRouteSpec counts targetOffset back from the track end: a 30 m
	 * offset on a 200 m track becomes 170 m from the beginning.
	 */
	public boolean offsetFromBeginningOfTrack(T train) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return false;
	}
	
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double targetOffset(T train, double trackLengthMeter) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return 0;
	}
	
	/**
	 * Converts the meter result into the requested units; createRouteSpec asks for METER, so its
	 * value passes through unchanged.
	 */
	public final double targetOffset(T train, double trackLengthMeter, LengthUnits __trackLengthUnits) {
		return METER.convertTo(targetOffset(train, trackLengthMeter), __trackLengthUnits);
	}
	
	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_targetOffset() {
		return METER;
	}
	
	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_targetOffset() {
		return METER;
	}
	
	@MireMexInternalCodegenAPI
	public boolean _checkFreeSpaceOnTargetTrack_DefaultValue_xjal() {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return false;
	}
	
	public void set_checkFreeSpaceOnTargetTrack(boolean checkFreeSpaceOnTargetTrack) {
		if (checkFreeSpaceOnTargetTrack == this.checkFreeSpaceOnTargetTrack) {
			return;
		}
		boolean oldValue = this.checkFreeSpaceOnTargetTrack;
		this.checkFreeSpaceOnTargetTrack = checkFreeSpaceOnTargetTrack;
		onCheckFreeSpaceChanged(oldValue);
		onChange();
	}
	
	protected void notifyCheckFreeSpaceChanged() {
		onCheckFreeSpaceChanged(checkFreeSpaceOnTargetTrack);
	}
	
	@MireMexInternalCodegenAPI
	protected void onCheckFreeSpaceChanged(boolean __oldValue) {
	}
	
	@MireMexInternalCodegenAPI
	public boolean _limitDistance_DefaultValue_xjal() {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return false;
	}
	
	public void set_limitDistance(boolean limitDistance) {
		if (limitDistance == this.limitDistance) {
			return;
		}
		boolean oldValue = this.limitDistance;
		this.limitDistance = limitDistance;
		onLimitDistanceChanged(oldValue);
		onChange();
	}
	
	protected void notifyLimitDistanceChanged() {
		onLimitDistanceChanged(limitDistance);
	}
	
	@MireMexInternalCodegenAPI
	protected void onLimitDistanceChanged(boolean __oldValue) {
	}
	
	@MireMexInternalCodegenAPI
	public com.miremex.libraries.rail.RailConstants.DistanceIs _distanceIs_DefaultValue_xjal() {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return DISTANCE_IS_TRAVELED_BY_TRAIN;
	}
	
	public void set_distanceIs(com.miremex.libraries.rail.RailConstants.DistanceIs distanceIs) {
		if (distanceIs == this.distanceIs) {
			return;
		}
		com.miremex.libraries.rail.RailConstants.DistanceIs oldValue = this.distanceIs;
		this.distanceIs = distanceIs;
		onDistanceIsChanged(oldValue);
		onChange();
	}
	
	protected void notifyDistanceIsChanged() {
		onDistanceIsChanged(distanceIs);
	}
	
	@MireMexInternalCodegenAPI
	protected void onDistanceIsChanged(com.miremex.libraries.rail.RailConstants.DistanceIs __oldValue) {
	}
	
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double maxDistance(T train) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return Double.POSITIVE_INFINITY;
	}
	
	public final double maxDistance(T train, LengthUnits __resultUnits) {
		return METER.convertTo(maxDistance(train), __resultUnits);
	}
	
	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_maxDistance() {
		return METER;
	}
	
	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_maxDistance() {
		return METER;
	}
	
	/**
	 * Switch used only with DISTANCE_IS_FROM_SWITCH_TO_TRAIN_TAIL when the distance limit applies;
	 * a null result is reported as an error there.
	 */
	public RailwaySwitch switchDistance(T train) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return null;
	}
	
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MPS)
	public double cruiseSpeed(T train) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return 0;
	}
	
	public final double cruiseSpeed(T train, SpeedUnits __speedUnits) {
		return MPS.convertTo(cruiseSpeed(train), __speedUnits);
	}
	
	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsForCodeOf_cruiseSpeed() {
		return MPS;
	}
	
	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsOf_cruiseSpeed() {
		return MPS;
	}
	
	@MireMexInternalCodegenAPI
	public com.miremex.libraries.rail.RailConstants.AccelerationOptions _startOptions_DefaultValue_xjal() {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return ACCELERATE_YES;
	}
	
	public void set_startOptions(com.miremex.libraries.rail.RailConstants.AccelerationOptions startOptions) {
		if (startOptions == this.startOptions) {
			return;
		}
		com.miremex.libraries.rail.RailConstants.AccelerationOptions oldValue = this.startOptions;
		this.startOptions = startOptions;
		onStartOptionsChanged(oldValue);
		onChange();
	}
	
	protected void notifyStartOptionsChanged() {
		onStartOptionsChanged(startOptions);
	}
	
	@MireMexInternalCodegenAPI
	protected void onStartOptionsChanged(com.miremex.libraries.rail.RailConstants.AccelerationOptions __oldValue) {
	}
	
	/**
	 * Asked at entry only when startOptions is ACCELERATE_CONDITION, and then decides whether the
	 * train accelerates at the start.
	 */
	public boolean accelerateCondition(T train) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return false;
	}
	
	@MireMexInternalCodegenAPI
	public com.miremex.libraries.rail.RailConstants.AccelerationOptions _finishOptions_DefaultValue_xjal() {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return ACCELERATE_NO;
	}
	
	public void set_finishOptions(com.miremex.libraries.rail.RailConstants.AccelerationOptions finishOptions) {
		if (finishOptions == this.finishOptions) {
			return;
		}
		com.miremex.libraries.rail.RailConstants.AccelerationOptions oldValue = this.finishOptions;
		this.finishOptions = finishOptions;
		onFinishOptionsChanged(oldValue);
		onChange();
	}
	
	protected void notifyFinishOptionsChanged() {
		onFinishOptionsChanged(finishOptions);
	}
	
	@MireMexInternalCodegenAPI
	protected void onFinishOptionsChanged(com.miremex.libraries.rail.RailConstants.AccelerationOptions __oldValue) {
	}
	
	/**
	 * Asked only when finishOptions is ACCELERATE_CONDITION and both a target and a route are set;
	 * it then decides the end deceleration.
	 */
	public boolean decelerateCondition(T train) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
		return false;
	}
	
	/**
	 * Runs inside createRouteSpec after the train's extension is attached to this block and before
	 * the target and route callbacks are asked.
	 */
	public void onEnter(T train) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
	}
	
	public void onAtSwitch(T train, RailwayTrack previous, RailwaySwitch rs) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
	}
	
	public void onEnterTrack(T train, RailwayTrack track, RailwaySwitch rs) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
	}
	
	public void onExitTrack(T train, RailwayTrack previous, RailwaySwitch rs) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
	}
	
	public void onExitYard(T train, RailwayTrack previous) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
	}
	
	/**
	 * Called when a train enters plainTransfer, which both the arrival at the target and the yard
	 * exit reach.
	 */
	public void onExit(T train) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
	}
	
	/**
	 * Called when handleExit hands a hit train to hitBlock.
	 */
	public void onExitHit(T train) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
	}
	
	/**
	 * Called at the end of a successful remove, after the train's route and cars are released.
	 */
	public void onRemove(T train) {
		com.miremex.libraries.rail.TrainMoveTo<T> self = this;
	}
	
	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		this.forward = _forward_DefaultValue_xjal();
		this.routeType = _routeType_DefaultValue_xjal();
		this.BlockedTrackHandling = _BlockedTrackHandling_DefaultValue_xjal();
		this.targetType = _targetType_DefaultValue_xjal();
		this.checkFreeSpaceOnTargetTrack = _checkFreeSpaceOnTargetTrack_DefaultValue_xjal();
		this.limitDistance = _limitDistance_DefaultValue_xjal();
		this.distanceIs = _distanceIs_DefaultValue_xjal();
		this.startOptions = _startOptions_DefaultValue_xjal();
		this.finishOptions = _finishOptions_DefaultValue_xjal();
	}
	
	@Override
	public boolean setParameter(String parameterName, Object value, boolean setterIfAvailable) {
		switch (parameterName.hashCode()) {
		case -677145915: {
			if (!parameterName.equals("forward")) {
				break;
			}
			// With setterIfAvailable the value goes through set_forward and its hooks; otherwise
			// the field is written with no callbacks. Every case below repeats this choice.
			if (setterIfAvailable) {
				set_forward((Boolean) value);
			}
			else {
				this.forward = (Boolean) value;
			}
			return true;
			
		}
		case 167668003: {
			if (!parameterName.equals("routeType")) {
				break;
			}
			if (setterIfAvailable) {
				set_routeType((com.miremex.libraries.rail.RailConstants.RouteType) value);
			}
			else {
				this.routeType = (com.miremex.libraries.rail.RailConstants.RouteType) value;
			}
			return true;
			
		}
		case 1853127908: {
			if (!parameterName.equals("BlockedTrackHandling")) {
				break;
			}
			if (setterIfAvailable) {
				set_BlockedTrackHandling((com.miremex.libraries.rail.RailConstants.BlockedTrackHandling) value);
			}
			else {
				this.BlockedTrackHandling = (com.miremex.libraries.rail.RailConstants.BlockedTrackHandling) value;
			}
			return true;
			
		}
		case 486622315: {
			if (!parameterName.equals("targetType")) {
				break;
			}
			if (setterIfAvailable) {
				set_targetType((com.miremex.libraries.rail.RailConstants.TargetType) value);
			}
			else {
				this.targetType = (com.miremex.libraries.rail.RailConstants.TargetType) value;
			}
			return true;
			
		}
		case -1638519255: {
			if (!parameterName.equals("checkFreeSpaceOnTargetTrack")) {
				break;
			}
			if (setterIfAvailable) {
				set_checkFreeSpaceOnTargetTrack((Boolean) value);
			}
			else {
				this.checkFreeSpaceOnTargetTrack = (Boolean) value;
			}
			return true;
			
		}
		case -1565437744: {
			if (!parameterName.equals("limitDistance")) {
				break;
			}
			if (setterIfAvailable) {
				set_limitDistance((Boolean) value);
			}
			else {
				this.limitDistance = (Boolean) value;
			}
			return true;
			
		}
		case -1963037697: {
			if (!parameterName.equals("distanceIs")) {
				break;
			}
			if (setterIfAvailable) {
				set_distanceIs((com.miremex.libraries.rail.RailConstants.DistanceIs) value);
			}
			else {
				this.distanceIs = (com.miremex.libraries.rail.RailConstants.DistanceIs) value;
			}
			return true;
			
		}
		case -1383921700: {
			if (!parameterName.equals("startOptions")) {
				break;
			}
			if (setterIfAvailable) {
				set_startOptions((com.miremex.libraries.rail.RailConstants.AccelerationOptions) value);
			}
			else {
				this.startOptions = (com.miremex.libraries.rail.RailConstants.AccelerationOptions) value;
			}
			return true;
			
		}
		case 1131206283: {
			if (!parameterName.equals("finishOptions")) {
				break;
			}
			if (setterIfAvailable) {
				set_finishOptions((com.miremex.libraries.rail.RailConstants.AccelerationOptions) value);
			}
			else {
				this.finishOptions = (com.miremex.libraries.rail.RailConstants.AccelerationOptions) value;
			}
			return true;
			
		}
		default:
			break;
		}
		return super.setParameter(parameterName, value, setterIfAvailable);
	}
	
	@Override
	public <T> T getParameter(String parameterName) {
		switch (parameterName.hashCode()) {
		case -677145915: {
			if (!parameterName.equals("forward")) {
				break;
			}
			return (T) (Boolean) this.forward;
		}
		case 167668003: {
			if (!parameterName.equals("routeType")) {
				break;
			}
			return (T) this.routeType;
		}
		case 1853127908: {
			if (!parameterName.equals("BlockedTrackHandling")) {
				break;
			}
			return (T) this.BlockedTrackHandling;
		}
		case 486622315: {
			if (!parameterName.equals("targetType")) {
				break;
			}
			return (T) this.targetType;
		}
		case -1638519255: {
			if (!parameterName.equals("checkFreeSpaceOnTargetTrack")) {
				break;
			}
			return (T) (Boolean) this.checkFreeSpaceOnTargetTrack;
		}
		case -1565437744: {
			if (!parameterName.equals("limitDistance")) {
				break;
			}
			return (T) (Boolean) this.limitDistance;
		}
		case -1963037697: {
			if (!parameterName.equals("distanceIs")) {
				break;
			}
			return (T) this.distanceIs;
		}
		case -1383921700: {
			if (!parameterName.equals("startOptions")) {
				break;
			}
			return (T) this.startOptions;
		}
		case 1131206283: {
			if (!parameterName.equals("finishOptions")) {
				break;
			}
			return (T) this.finishOptions;
		}
		}
		return (T) super.getParameter(parameterName);
	}
	
	@Override
	public String[] getParameterNames() {
		if (parameterNames == null) {
			List<String> _parameterNames = new ArrayList<>(Arrays.asList(super.getParameterNames()));
			_parameterNames.add("forward");
			_parameterNames.add("routeType");
			_parameterNames.add("BlockedTrackHandling");
			_parameterNames.add("targetType");
			_parameterNames.add("checkFreeSpaceOnTargetTrack");
			_parameterNames.add("limitDistance");
			_parameterNames.add("distanceIs");
			_parameterNames.add("startOptions");
			_parameterNames.add("finishOptions");
			parameterNames = _parameterNames.toArray(new String[_parameterNames.size()]);
		}
		return parameterNames;
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}
	
	/**
	 * This event carries one speed-profile step for a train. When it runs, the owning block passes
	 * its fields to TrainAgents.setSpeedProfile.
	 */
	public static class TrainChangesSpeed<T extends Agent> extends DynamicEvent {
		public Agent train;
		
		public int step;
		
		public double dv;
		
		public double dtsec;
		
		public double vfinal;
		
		/**
		 * Time is relative unless absoluteTime is passed as true; the TimeUnits overloads pass the
		 * units to DynamicEvent, and all four constructors store the same five fields.
		 */
		public TrainChangesSpeed(TrainMoveTo _owner, double time, Agent train, int step, double dv, double dtsec, double vfinal) {
			this(_owner, time, false, train, step, dv, dtsec, vfinal);
		}
		
		public TrainChangesSpeed(TrainMoveTo _owner, double time, TimeUnits timeUnits, Agent train, int step, double dv, double dtsec, double vfinal) {
			this(_owner, time, timeUnits, false, train, step, dv, dtsec, vfinal);
		}
		
		public TrainChangesSpeed(TrainMoveTo _owner, double time, boolean absoluteTime, Agent train, int step, double dv, double dtsec, double vfinal) {
			super(_owner, time, absoluteTime);
			this.train = train;
			this.step = step;
			this.dv = dv;
			this.dtsec = dtsec;
			this.vfinal = vfinal;
			
		}
		
		public TrainChangesSpeed(TrainMoveTo _owner, double time, TimeUnits timeUnits, boolean absoluteTime, Agent train, int step, double dv, double dtsec, double vfinal) {
			super(_owner, time, timeUnits, absoluteTime);
			this.train = train;
			this.step = step;
			this.dv = dv;
			this.dtsec = dtsec;
			this.vfinal = vfinal;
			
		}
		
		@MireMexInternalCodegenAPI
		@Override
		public void execute() {
			// Runs DynamicEvent's own execute first, then casts the event's agent to TrainMoveTo
			// and hands it the stored fields unchanged.
			super.execute();
			((TrainMoveTo) getAgent()).on_TrainChangesSpeed_xjal(train, step, dv, dtsec, vfinal);
		}
		
	}
	
	public TrainChangesSpeed create_TrainChangesSpeed(double time, Agent train, int step, double dv, double dtsec, double vfinal) {
		return new TrainChangesSpeed(this, time, train, step, dv, dtsec, vfinal);
	}
	
	public TrainChangesSpeed create_TrainChangesSpeed(double time, TimeUnits timeUnits, Agent train, int step, double dv, double dtsec, double vfinal) {
		return new TrainChangesSpeed(this, time, timeUnits, train, step, dv, dtsec, vfinal);
	}
	
	@MireMexInternalAPI
	public TrainChangesSpeed create_TrainChangesSpeed_absoluteTime_xjal(double time, Agent train, int step, double dv, double dtsec, double vfinal) {
		return new TrainChangesSpeed(this, time, true, train, step, dv, dtsec, vfinal);
	}
	
	@MireMexInternalCodegenAPI
	public void on_TrainChangesSpeed_xjal(Agent train, int step, double dv, double dtsec, double vfinal) {
		TrainAgents.setSpeedProfile(train, step, dv, dtsec, vfinal);
	}
	
	/**
	 * Event carrying one car; when it executes, the owning block deactivates that car through
	 * RailCarAccess.
	 */
	public static class TrainAtTarget<T extends Agent> extends DynamicEvent {
		public Agent car;
		
		public TrainAtTarget(TrainMoveTo _owner, double time, Agent car) {
			this(_owner, time, false, car);
		}
		
		public TrainAtTarget(TrainMoveTo _owner, double time, TimeUnits timeUnits, Agent car) {
			this(_owner, time, timeUnits, false, car);
		}
		
		public TrainAtTarget(TrainMoveTo _owner, double time, boolean absoluteTime, Agent car) {
			super(_owner, time, absoluteTime);
			this.car = car;
			
		}
		
		public TrainAtTarget(TrainMoveTo _owner, double time, TimeUnits timeUnits, boolean absoluteTime, Agent car) {
			super(_owner, time, timeUnits, absoluteTime);
			this.car = car;
			
		}
		
		@MireMexInternalCodegenAPI
		@Override
		public void execute() {
			super.execute();
			((TrainMoveTo) getAgent()).on_TrainAtTarget_xjal(car);
		}
		
	}
	
	public TrainAtTarget create_TrainAtTarget(double time, Agent car) {
		return new TrainAtTarget(this, time, car);
	}
	
	public TrainAtTarget create_TrainAtTarget(double time, TimeUnits timeUnits, Agent car) {
		return new TrainAtTarget(this, time, timeUnits, car);
	}
	
	@MireMexInternalAPI
	public TrainAtTarget create_TrainAtTarget_absoluteTime_xjal(double time, Agent car) {
		return new TrainAtTarget(this, time, true, car);
	}
	
	@MireMexInternalCodegenAPI
	public void on_TrainAtTarget_xjal(Agent car) {
		try {
			SimulationLimiter.INSTANCE.validateTime(getSettingsManager());
			RailCarAccess.deactivate(car);
		}
		catch (SimulationLimiter.LimitException __e) {
			throw SimulationLimiter.toModelException(__e);
		}
	}
	
	/**
	 * Event carrying a train; executing it sets the train's target distance to 0 through
	 * TrainAgents.
	 */
	public static class TrainDeceleration<T extends Agent> extends DynamicEvent {
		public Agent train;
		
		public TrainDeceleration(TrainMoveTo _owner, double time, Agent train) {
			this(_owner, time, false, train);
		}
		
		public TrainDeceleration(TrainMoveTo _owner, double time, TimeUnits timeUnits, Agent train) {
			this(_owner, time, timeUnits, false, train);
		}
		
		public TrainDeceleration(TrainMoveTo _owner, double time, boolean absoluteTime, Agent train) {
			super(_owner, time, absoluteTime);
			this.train = train;
			
		}
		
		public TrainDeceleration(TrainMoveTo _owner, double time, TimeUnits timeUnits, boolean absoluteTime, Agent train) {
			super(_owner, time, timeUnits, absoluteTime);
			this.train = train;
			
		}
		
		@MireMexInternalCodegenAPI
		@Override
		public void execute() {
			super.execute();
			((TrainMoveTo) getAgent()).on_TrainDeceleration_xjal(train);
		}
		
	}
	
	public TrainDeceleration create_TrainDeceleration(double time, Agent train) {
		return new TrainDeceleration(this, time, train);
	}
	
	public TrainDeceleration create_TrainDeceleration(double time, TimeUnits timeUnits, Agent train) {
		return new TrainDeceleration(this, time, timeUnits, train);
	}
	
	@MireMexInternalAPI
	public TrainDeceleration create_TrainDeceleration_absoluteTime_xjal(double time, Agent train) {
		return new TrainDeceleration(this, time, true, train);
	}
	
	@MireMexInternalCodegenAPI
	public void on_TrainDeceleration_xjal(Agent train) {
		try {
			SimulationLimiter.INSTANCE.validateTime(getSettingsManager());
			TrainAgents.setTargetDistance(train, 0);
		}
		catch (SimulationLimiter.LimitException __e) {
			throw SimulationLimiter.toModelException(__e);
		}
	}
	
	/**
	 * Event carrying a train; executing it calls TrainAgents.reset on that train.
	 */
	public static class TrainPause<T extends Agent> extends DynamicEvent {
		public Agent train;
		
		public TrainPause(TrainMoveTo _owner, double time, Agent train) {
			this(_owner, time, false, train);
		}
		
		public TrainPause(TrainMoveTo _owner, double time, TimeUnits timeUnits, Agent train) {
			this(_owner, time, timeUnits, false, train);
		}
		
		public TrainPause(TrainMoveTo _owner, double time, boolean absoluteTime, Agent train) {
			super(_owner, time, absoluteTime);
			this.train = train;
			
		}
		
		public TrainPause(TrainMoveTo _owner, double time, TimeUnits timeUnits, boolean absoluteTime, Agent train) {
			super(_owner, time, timeUnits, absoluteTime);
			this.train = train;
			
		}
		
		@MireMexInternalCodegenAPI
		@Override
		public void execute() {
			super.execute();
			((TrainMoveTo) getAgent()).on_TrainPause_xjal(train);
		}
		
	}
	
	public TrainPause create_TrainPause(double time, Agent train) {
		return new TrainPause(this, time, train);
	}
	
	public TrainPause create_TrainPause(double time, TimeUnits timeUnits, Agent train) {
		return new TrainPause(this, time, timeUnits, train);
	}
	
	@MireMexInternalAPI
	public TrainPause create_TrainPause_absoluteTime_xjal(double time, Agent train) {
		return new TrainPause(this, time, true, train);
	}
	
	@MireMexInternalCodegenAPI
	public void on_TrainPause_xjal(Agent train) {
		try {
			SimulationLimiter.INSTANCE.validateTime(getSettingsManager());
			TrainAgents.reset(train);
		}
		catch (SimulationLimiter.LimitException __e) {
			throw SimulationLimiter.toModelException(__e);
		}
	}
	
	@Override
	public String getNameOf(Agent _embeddedObject) {
		if (_embeddedObject == processBlock) {
			return "processBlock";
		}
		if (_embeddedObject == hitBlock) {
			return "hitBlock";
		}
		if (_embeddedObject == trainExit) {
			return "trainExit";
		}
		if (_embeddedObject == exitRY) {
			return "exitRY";
		}
		if (_embeddedObject == plainTransfer) {
			return "plainTransfer";
		}
		return super.getNameOf(_embeddedObject);
	}
	
	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent _embeddedObject) {
		return super.getAnimationSettingsOf(_embeddedObject);
	}
	
	@Override
	public String getNameOf(AgentList<?> _agentList) {
		return super.getNameOf(_agentList);
	}
	
	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> _agentList) {
		return super.getAnimationSettingsOf(_agentList);
	}
	
	/**
	 * processBlock is a Delay with database logging off whose onEnter starts each move through
	 * onProcessDelayEnter.
	 */
	protected Delay<T> createProcessDelay() {
		return new Delay(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType _activityType) {
				return false;
			}
			
			@Override
			public void onEnter(Agent _agent, double dt) {
				com.miremex.libraries.rail.TrainMoveTo.this.onProcessDelayEnter(this, (T) _agent, dt);
			}
			
		};
	}
	
	/**
	 * MANUAL type means the delay has no timed end; as the comment in handleExit states, a train
	 * leaves only through stopDelay there or through remove. maximumCapacity is set to true, and
	 * the other fields take the Delay defaults.
	 */
	private void setupProcessDelay(Delay<T> block, TableInput block_TableInput) {
		block.type = Delay.MANUAL;
		block.capacity = block._capacity_DefaultValue_xjal();
		block.maximumCapacity = true;
		block.entityLocation = block._entityLocation_DefaultValue_xjal();
		block.pushProtocol = block._pushProtocol_DefaultValue_xjal();
		block.restoreEntityLocationOnExit = block._restoreEntityLocationOnExit_DefaultValue_xjal();
		block.forceStatisticsCollection = block._forceStatisticsCollection_DefaultValue_xjal();
	}
	
	@MireMexInternalCodegenAPI
	private void setProcessDelaySpeed(Delay<T> block, TableInput block_TableInput) {
		block.setSpeed(10, MPS);
	}
	
	protected Enter<T> createHitEnter() {
		// hitBlock is an Enter with logging off whose onEnter calls onHitEnter and so onExitHit;
		// its out is mapped to outHit.
		return new Enter(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType _activityType) {
				return false;
			}
			
			@Override
			public void onEnter(Agent _agent) {
				com.miremex.libraries.rail.TrainMoveTo.this.onHitEnter(this, (T) _agent);
			}
			
		};
	}
	
	/**
	 * pushProtocol is false, as for exitRY; location and population settings keep the Enter
	 * defaults.
	 */
	private void setupHitEnter(Enter<T> block, TableInput block_TableInput) {
		block.locationType = block._locationType_DefaultValue_xjal();
		block.locationXYZInNetwork = block._locationXYZInNetwork_DefaultValue_xjal();
		block.addToCustomPopulation = block._addToCustomPopulation_DefaultValue_xjal();
		block.pushProtocol = false;
	}
	
	@MireMexInternalCodegenAPI
	private void setHitEnterSpeed(Enter<T> block, TableInput block_TableInput) {
		block.setSpeed(10, MPS);
	}
	
	protected TrainExit<T> createTrainExit() {
		// trainExit's removeFromSpace override asks canRemoveFromExit, which returns false for
		// every train.
		return new TrainExit(getEngine(), this, null) {
			@Override
			public boolean removeFromSpace(Agent e) {
				return com.miremex.libraries.rail.TrainMoveTo.this.canRemoveFromExit(this, (T) e);
			}
			
		};
	}
	
	private void setupTrainExit(TrainExit<T> block, TableInput block_TableInput) {
		
	}
	
	@MireMexInternalCodegenAPI
	private void configureTrainExit(TrainExit<T> block, TableInput block_TableInput) {
		
	}
	
	/**
	 * exitRY is an Enter with logging off and no entry callback; handleExit puts trains that left
	 * the yard here, and its out feeds trainExit.
	 */
	protected Enter<T> createRailYardEnter() {
		return new Enter(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType _activityType) {
				return false;
			}
			
		};
	}
	
	private void setupRailYardEnter(Enter<T> block, TableInput block_TableInput) {
		block.locationType = block._locationType_DefaultValue_xjal();
		block.locationXYZInNetwork = block._locationXYZInNetwork_DefaultValue_xjal();
		block.addToCustomPopulation = block._addToCustomPopulation_DefaultValue_xjal();
		block.pushProtocol = false;
	}
	
	@MireMexInternalCodegenAPI
	private void setRailYardEnterSpeed(Enter<T> block, TableInput block_TableInput) {
		block.setSpeed(10, MPS);
	}
	
	protected PlainTransfer<T> createPlainTransfer() {
		// Both processBlock.out and trainExit.out feed plainTransfer.in, and its onAtEnter calls
		// onExit, so onExit runs for trains that reach the target and for trains that left the
		// yard.
		return new PlainTransfer(getEngine(), this, null) {
			@Override
			public void onAtEnter(Agent _agent) {
				com.miremex.libraries.rail.TrainMoveTo.this.onPlainTransferEnter(this, (T) _agent);
			}
			
		};
	}
	
	private void setupPlainTransfer(PlainTransfer<T> block, TableInput block_TableInput) {
		
	}
	
	@MireMexInternalCodegenAPI
	private void configurePlainTransfer(PlainTransfer<T> block, TableInput block_TableInput) {
		
	}
	
	/**
	 * Entry into processBlock is where each move begins: the route spec is built and applied
	 * before the train moves.
	 */
	private void onProcessDelayEnter(Delay<T> block, T train, double delay) {
		placeTrainOnTrack(train);
	}
	
	private void onHitEnter(Enter<T> block, T train) {
		onExitHit(train);
	}
	
	private boolean canRemoveFromExit(TrainExit<T> block, T train) {
		return false;
	}
	
	private void onPlainTransferEnter(PlainTransfer<T> block, T train) {
		onExit(train);
	}
	
	/**
	 * Ends the move of one train and picks its exit by reason: EXIT_HIT goes to hitBlock,
	 * EXIT_YARD to exitRY, and any other reason leaves processBlock for plainTransfer. The target
	 * is read before its entry is removed because the yard warning needs it.
	 */
	void handleExit(Agent train, com.miremex.libraries.rail.RailConstants.ReasonOfExit how) {
		com.miremex.libraries.rail.TrainMoveTo<T>.OffsetTarget target = targetsByTrain.get((T) train);
		targetsByTrain.remove((T) train);
		if (how == EXIT_HIT) {
			// stop right away and pass the train to the 'hit' enter block
			processBlock.remove((T) train);
			TrainAgents.resetMove(train);
			// Taking the train runs hitBlock's onEnter, which calls onExitHit; the train then
			// leaves through outHit.
			hitBlock.take((T) train);
		}
		else if (how == EXIT_YARD) {
			// the train has left the yard before reaching its target
			switch (targetType) {
				case TARGET_AT_TRACK_OFFSET:
					// target.offset is the offset computed before any free-space clamp or distance
					// limit; the #.### pattern prints up to three decimals, so 170.12345 shows as
					// 170.123 and 170.0 as 170. TARGET_NOT_SPECIFIED has no case and logs nothing.
					warning("Train %s could not arrive at the target  %s, offset %s, by following the switches and has exited the railyard.", train, target.track.getName(), new DecimalFormat("#.###").format(target.offset));
					break;
				
				case TARGET_AT_POINT_ON_TRACK:
					// createRouteSpec stores a PointTarget for this target type, so this cast
					// holds and the marker's name can be shown.
					warning("Train %s could not arrive at the target %s by following the switches and has exited the railyard.", train, ((PointTarget) target).position.getName());
					break;
			}
			// The extension is read before the train leaves processBlock; the train is then
			// detached from its route, given no yard and reset before exitRY takes it, after which
			// it reaches out through trainExit and plainTransfer.
			TrainExtension trainExtension = TrainAgents.getExtension(train);
			processBlock.remove((T) train);
			trainExtension.detachFromRoute();
			trainExtension.setYard((RailYard_xjal) null);
			TrainAgents.resetMove(train);
			exitRY.take((T) train);
		}
		else {
			// In MANUAL mode the delay ends only here or through remove. The train then passes
			// from processBlock.out to plainTransfer, and may go on at once into a block that
			// starts a new move, so this move is reset first.
			TrainAgents.resetMove(train);
			processBlock.stopDelay((T) train);
		}
	}
	
	/**
	 * Counts trains with a target entry, i.e. those between createRouteSpec and handleExit or
	 * remove.
	 */
	public int size() {
		return targetsByTrain.size();
	}
	
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append(getFullName());
		s.append(": TrainMoveTo\n");
		s.append("Trains entered: ");
		s.append(processBlock.in.count());
		s.append("\n");
		s.append("Trains exited: ");
		s.append(processBlock.out.count());
		s.append("\n");
		s.append("Trains moving: ");
		s.append(size());
		s.append("\n");
		for (Agent e : targetsByTrain.keySet()) {
			s.append("  ");
			s.append(e);
			s.append("\n");
		}
		return s.toString();
	}
	
	/**
	 * The index follows the order in which trains first entered; with trains A, B and C moving,
	 * getTrain(1) returns B. An index equal to or above size is reported as an error, and a
	 * negative one makes Stream.skip throw IllegalArgumentException.
	 */
	public T getTrain(int index) {
		if (index >= targetsByTrain.size()) {
			error("Index out of bounds: Index:%d Size:%d", index, targetsByTrain.size());
		}
		return targetsByTrain.keySet().stream().skip(index).findFirst().get();
	}
	
	/**
	 * Building the spec also attaches the train to this block and records its target in
	 * targetsByTrain.
	 */
	private void placeTrainOnTrack(T train) {
		TrainAgents.getExtension(train).applyRouteSpec(createRouteSpec(train));
	}
	
	/**
	 * For this block's out or outHit, any port processBlock knows, or hitBlock.out, the answer is
	 * processBlock's in port for processBlock.out; any other port gives null.
	 */
	public InPort getInPort(Port<?, ?> port) {
		if (port == out || port == outHit || processBlock.getInPort(port) != null || hitBlock.out == port) {
			return processBlock.getInPort(processBlock.out);
		}
		return null;
	}
	
	@Override
	public Iterator<T> iterator() {
		return processBlock.iterator();
	}
	
	/**
	 * The hit output connection drives the hit counter's visibility and the red colour of pins B,
	 * C and D.
	 */
	private boolean isHitOutputConnected() {
		return hitBlock.output.output.isConnected();
	}
	
	@MireMexInternalAPI
	public FlowchartActivityType defaultAgentActivityType() {
		return FlowchartActivityType.MOVE;
	}
	
	/**
	 * Removes the train from processBlock first; only when that succeeds does it check the
	 * extension, detach and clear the route, drop the target entry, detach the cars and call
	 * onRemove. A train already exiting the yard is reported as an error. Returns null when
	 * processBlock did not hold the train.
	 */
	public Agent remove(Agent agent) {
		Agent res = processBlock.remove(agent, null);
		if (res != null) {
			TrainExtension extension = TrainAgents.getExtension(agent);
			if (extension.isExiting()) {
				error("Remove operation is not yet supported for a train that is exiting the yard");
			}
			extension.detachFromRoute();
			extension.clearRoute();
			targetsByTrain.remove(agent);
			TrainExit.detachTrainCars(agent, true);
			onRemove((T) agent);
		}
		return res;
	}
	
	/**
	 * Same steps with the given block passed on to processBlock.remove; this overload detaches the
	 * route but does not call clearRoute.
	 */
	public Agent remove(Agent agent, FlowchartBlock block) {
		Agent res = processBlock.remove(agent, block);
		if (res != null) {
			TrainExtension extension = TrainAgents.getExtension(agent);
			if (extension.isExiting()) {
				error("Remove operation is not yet supported for a train that is exiting the yard");
			}
			extension.detachFromRoute();
			targetsByTrain.remove(agent);
			TrainExit.detachTrainCars(agent, true);
			onRemove((T) agent);
		}
		return res;
	}
	
	/**
	 * Resolves everything a move needs, in order: checks the train, attaches it and calls onEnter,
	 * fixes the target, builds or finds the route, clamps the target to free space, applies the
	 * distance limit, then sets speed and acceleration. The extension's target may be set up to
	 * three times, while RouteSpec receives the target offset from before the clamp and the limit.
	 */
	private RouteSpec createRouteSpec(T train) {
		// targetTrack, target and the -1 offset stay unchanged when targetType is
		// TARGET_NOT_SPECIFIED.
		RailwayTrack targetTrack = null;
		double targetOffset = -1;
		OffsetTarget target = null;
		
		TrainExtension trainExtension = TrainAgents.getExtension(train);
		// An empty train cannot be routed; this is reported before any state changes.
		if (trainExtension.isEmpty()) {
			error("The train is empty. Probably it has exited the yard but was not disposed");
		}
		
		// The settings map tracks and switches to their implementations below; null means the
		// train is in no rail yard.
		RailSettings railwaySettings = trainExtension.getSettings();
		if (railwaySettings == null) {
			error("The train is not in a rail yard. Use TrainEnter to put the train in a rail yard");
		}
		
		// Attach and onEnter happen before any target callback, and nothing below undoes them if a
		// later check reports an error.
		trainExtension.attach(this);
		onEnter(train);
		
		RailTrackImpl targetTrackAccess = null; 
		if (targetType != TARGET_NOT_SPECIFIED) {
			// Offset target: the length passed to targetOffset is in meters, e.g. a 200 m track
			// with a returned 30 and offsetFromBeginningOfTrack false gives 170, while a returned
			// 250 gives -50, which is rejected.
			if (targetType == TARGET_AT_TRACK_OFFSET) {
				targetTrack = targetTrack(train);
				if (targetTrack == null) {
					error("Target track is not specified");
				}
				targetTrackAccess = railwaySettings.getTrackImpl(targetTrack);
				// Length comes from the track implementation in meters.
				double length = targetTrackAccess.getLength();
				LengthUnits u = getUnitsForCodeOf_targetOffset();
				targetOffset = targetOffset(train, METER.convertTo(length, u), METER);
				// unless stated otherwise, the offset is counted from the end of the track
				if (!offsetFromBeginningOfTrack(train)) {
					targetOffset = length - targetOffset;
				}
				if (targetOffset < 0) {
					error("The offset on the target track cannot be negative");
				}
				target = new OffsetTarget(targetTrack, targetOffset);
				
			}
			else {
				// Point target: the offset is where the marker meets the target track; a negative
				// result means they do not meet, and the track is highlighted before the error.
				PositionOnTrack<?> tol = positionOnTrack(train);
				if (tol == null) {
					error("Target line is not specified");
				}
				targetTrack = tol.getTrack();
				targetTrackAccess = railwaySettings.getTrackImpl(targetTrack);
				targetOffset = targetTrackAccess.getOffsetMeters(tol);
				if (targetOffset < 0) {
					targetTrackAccess.highlight();
					error("Cannot set the target point: the track '" + targetTrack.getName() + "'\n has no intersection with (or is parallel to) the line '" + tol.getName()
							+ "'");
				}
				target = new PointTarget(targetTrack, targetOffset, tol);
			}
			// First setting of the extension's target; route building below reads targetTrack and
			// targetOffset from these locals.
			trainExtension.setTargetOnTrack(forward, targetTrackAccess, targetOffset);
		}
		Route route = null;
		if (routeType != ROUTE_NOT_SPECIFIED) {
			TrackLocation rhs = null;
			// A listed route keeps the caller's track order; without a target, Route receives a
			// null track and an offset of -1.
			if (routeType == ROUTE_LIST_OF_TRACKS) {
				RailwayTrack[] customRoute = route(train);
				if (customRoute == null || customRoute.length == 0) {
					error("The train route is not specified or is empty");
				}				
				route = new Route(train, forward, customRoute, targetTrack, targetOffset);
			}
			else {
				// Automatic routing needs a target to aim at.
				if (targetType == TARGET_NOT_SPECIFIED) {
					error("The target track must be specified to calculate route automatically");
				}
				// The search runs from the train's route key in the chosen direction to the target
				// track and offset, first for this train with findRouteForAgent and then, if that
				// finds nothing, with findRoute alone.
				TrackLocation loc = trainExtension.routeKey(forward);
				rhs = new TrackLocation(getSettings().getTrackImpl(targetTrack), targetOffset, METER, null);
				RouteInfo foundRoute = getSettings().routeFinder.findRouteForAgent(loc, rhs, RailTrackUtils.getTrackImpls(getSettings(), tracksToAvoid(train)), train);
				if (foundRoute != null) {
					route = new Route(train, foundRoute);
				}
				if (route == null) {
					// second attempt without passing the train
					RouteInfo checkRoute = getSettings().routeFinder.findRoute(loc, rhs, RailTrackUtils.getTrackImpls(getSettings(), tracksToAvoid(train)));
					if (checkRoute != null) {
						route = new Route(train, checkRoute);
					}
				}
				// With both searches empty, the train's track and the target track are highlighted
				// and the error names both offsets as whole meters, e.g. 37.8 prints as 37.
				if (route == null) {
					// cruise is true when the train's orientation equals forward (both true or
					// both false); the message then says the train starts toward the track end,
					// otherwise toward its beginning.
					boolean cruise = trainExtension.getOrientation(forward);
					cruise = (cruise ? forward : !forward);
					RailwayTrack trainLocation = trainExtension.getTrack(forward);
					RailTrackImpl loctranslated = getSettings().getTrackImpl(trainLocation);
					loctranslated.highlight();
					RailTrackImpl targettranslated = getSettings().getTrackImpl(targetTrack);
					targettranslated.highlight();
					
					error(("There is no straight route from " + trainLocation.getName() + ", offset " + (int) trainExtension.getOffset(forward) + " to " + targetTrack.getName()
							+ ", offset " + (int) targetOffset + "\n" + "if starting towards the " + (cruise ? "end" : "beginning") + " of " + trainLocation.getName()));
				}
			}
		}
		// backup keeps the target offset before clamping and limiting; it is the value RouteSpec
		// receives.
		double backup = targetOffset;
		// The clamp needs a target, a route and the free-space option; an empty target track
		// leaves the offset as it is.
		if (targetType != TARGET_NOT_SPECIFIED && routeType != ROUTE_NOT_SPECIFIED && checkFreeSpaceOnTargetTrack) {
			if (!targetTrackAccess.isEmpty()) {
				// move the target to the free space on the track
				targetOffset = RailTrackUtils.clampPosition(targetTrackAccess, train, route, targetOffset);
				// The extension now holds the clamped offset, and the distance limit below
				// compares candidates against it.
				trainExtension.setTargetOnTrack(forward, targetTrackAccess, targetOffset);
			}
		}
		
		// Limits apply only with a route, because the tracks to walk come from route.
		// route is not null here: a list route is always built, and a failed automatic search
		// stops the model.
		if (routeType != ROUTE_NOT_SPECIFIED && limitDistance) {
			// d is in meters; a value at or below zero is an error, and positive infinity, the
			// default, keeps the target set above.
			double d = maxDistance(train, METER);
			if (d <= 0) {
				error("Distance to move must be > 0");
			}
			if (d < Double.POSITIVE_INFINITY) {
				// off is true when orientation equals forward, the same test as in the no-route
				// message; it says whether the train moves toward higher offsets on its current
				// track, and pos is its offset there.
				boolean off = trainExtension.getOrientation(forward);
				off = (off ? forward : !forward);
				double pos = trainExtension.getOffset(forward);
				List<RailTrackImpl> all = new ArrayList<RailTrackImpl>();
				List<RailSwitchImpl> allSwitches = new ArrayList<RailSwitchImpl>();
				switch (distanceIs) {
					// Measured along the route: the tracks and switches to walk are the route's
					// own.
					case DISTANCE_IS_TRAVELED_BY_TRAIN:
						Collections.addAll(all, route.getTrackImpls());
						Collections.addAll(allSwitches, route.getSwitchImpls());
						break;
					case DISTANCE_IS_FROM_SWITCH_TO_TRAIN_TAIL:
						// Measured from a switch: the walk also covers occupied tracks not on the
						// route, and d is rebuilt to reach d meters past that switch plus the
						// train's length.
						RailwaySwitch targetSwitch = switchDistance(train);
						if (targetSwitch == null) {
							error("Target swhitch is not specified");
						}
						RailSwitchImpl targetSwitchImpl = railwaySettings.getSwitchImpl(targetSwitch);
						LinkedList<RailTrackImpl> forTheModel = new LinkedList<RailTrackImpl>();
						Collections.addAll(forTheModel, route.getTrackImpls());
						// Occupied tracks not already in the route are put at the front one by
						// one, so they end up in reverse order: occupied [X, Y] with route [Z]
						// gives [Y, X, Z], while occupied [A, B] with route [B, C] gives [A, B,
						// C].
						List<RailTrackImpl> beforeTrain = RailTrackUtils.collectOccupiedTracks(train, forward);
						for (RailTrackImpl r : beforeTrain) {
							if (forTheModel.contains(r)) {
								continue;
							}
							forTheModel.addFirst(r);
							
						}
						// Switches between consecutive tracks; each switch is paired below with
						// the track after it, so the list is one shorter than the tracks.
						List<RailSwitchImpl> sw = RailTrackUtils.findSwitchChainList(forTheModel);
						if (sw == null) {
							error("Internal error: Could build route switches. Verify consecutive order of the argument tracks");
						}
						// sum the track lengths up to the target switch
						Iterator<RailTrackImpl> s = forTheModel.iterator();
						Iterator<RailSwitchImpl> ss = sw.iterator();
						double distance = 0;
						// Example: 60 m left on a first track of 100 m at pos 40 with off true, a
						// second track of 150 m behind a switch that is not the target, and the
						// target switch next with d 20 gives 60 + 150 + 20 = 230 m; the track
						// behind the target switch is not added.
						if (s.hasNext()) {
							RailTrackImpl current = s.next();
							distance += (off ? current.getLength() - pos : pos);
							while (ss.hasNext()) {
								current = s.next();
								RailSwitchImpl rs = ss.next();
								if (rs == targetSwitchImpl) {
									distance += d;
									break;
								}
								distance += current.getLength();
							}
						}
						// The train length is added, so with an 80 m train the 230 m above becomes
						// d = 310 m.
						d = distance + TrainAgents.getLength(train);
						all.addAll(forTheModel);
						allSwitches.addAll(sw);
						break;
				}
				// Walks the tracks spending d until a position falls inside one: with tracks of
				// 100, 150 and 200 m, d 310 from pos 40 gives 350 on the first (outside, d becomes
				// 250), 250 on the second (outside, d becomes 100), and 100 on the third, which
				// becomes the new target. If no track fits, the target set earlier stays.
				for (int i = 0; i < all.size(); i++) {
					RailTrackImpl current = all.get(i);
					double tl = current.getLength();
					// From the second track on, the entry side depends on whether the track's
					// switch(false) is the switch just passed: if so, entry is at offset 0 moving
					// up, otherwise at the track length moving down.
					if (i > 0) {
						off = (current.getSwitch(false) == allSwitches.get(i - 1));
						pos = off ? 0 : tl;
					}
					double candidatePos = pos + (off ? d : -d);
					// The upper bound is exclusive, so a position exactly at the track end moves
					// on to the next track with the remainder.
					if (0 <= candidatePos && candidatePos < tl) {
						// the new target must not lie beyond the original target
						if (targetType == TARGET_NOT_SPECIFIED || current != targetTrackAccess || targetOffset <= candidatePos && candidatePos <= pos || pos <= candidatePos && candidatePos <= targetOffset) {
							trainExtension.setTargetOnTrack(forward, current, candidatePos);
							break;
						}
					}
					// next track with the remaining d
					d -= off ? (tl - pos) : pos;
				}
			}
		}
		
		// Zero leaves the train's cruise speed unchanged; any other value, in meters per second,
		// replaces it.
		double cruiseSpeed = cruiseSpeed(train, SpeedUnits.MPS);
		if (cruiseSpeed != 0) {
			trainExtension.setCruiseSpeed(cruiseSpeed);
		}
		// ACCELERATE_YES always accelerates, ACCELERATE_CONDITION does so when accelerateCondition
		// is true, ACCELERATE_NO never; && binds tighter than ||, so the condition is only asked
		// for ACCELERATE_CONDITION.
		boolean accStart = startOptions == ACCELERATE_YES || startOptions == ACCELERATE_CONDITION && accelerateCondition(train);
		// End deceleration needs both a target and a route; finishOptions then decides it the same
		// way as at the start.
		boolean decEnd = (targetType == TARGET_NOT_SPECIFIED || routeType == ROUTE_NOT_SPECIFIED) ? false : (finishOptions == ACCELERATE_YES || finishOptions == ACCELERATE_CONDITION && decelerateCondition(train));
		
		// The target is recorded last, so a train shows in size and getTrain only after the checks
		// above.
		targetsByTrain.put(train, target);
		
		// RouteSpec receives the unclamped offset backup, a fresh tracksToAvoid result and 0 as
		// its last argument.
		return new RouteSpec(forward, checkFreeSpaceOnTargetTrack, accStart, decEnd, targetTrack, backup, tracksToAvoid(train), routeType, route, 0);
	}
	
	/**
	 * A point target also keeps the marker so handleExit can name it in the yard warning.
	 */
	private class PointTarget extends com.miremex.libraries.rail.TrainMoveTo<T>.OffsetTarget {
		PositionOnTrack<?> position;
		
		PointTarget(RailwayTrack track, double offset, PositionOnTrack<?> position) {
			super(track, offset);
			this.position = position;
		}
		
	}
	
	/**
	 * Target track and offset in meters kept per train for handleExit's yard warning; as an inner
	 * class each instance is tied to this block.
	 */
	private class OffsetTarget implements Serializable {
		RailwayTrack track;
		
		double offset;
		
		OffsetTarget(RailwayTrack track, double offset) {
			this.track = track;
			this.offset = offset;
		}
		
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
	
	@MireMexInternalCodegenAPI
	protected static final double[] flagXs() {
		return new double[] {
			0.0,
			0.0,
			38D,
			38D,
			30D
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] flagYs() {
		return new double[] {
			0.0,
			28D,
			28D,
			8D,
			0.0
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] flagZs() {
		return new double[] {
			0.0,
			0.0,
			0.0,
			0.0,
			0.0
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] arrowXs() {
		return new double[] {
			0.0,
			10D,
			10D
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] arrowYs() {
		return new double[] {
			0.0,
			10D,
			0.0
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] arrowZs() {
		return new double[] {
			0.0,
			0.0,
			0.0
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] pinAXs() {
		return new double[] {
			0.0,
			4D,
			0.0
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] pinAYs() {
		return new double[] {
			0.0,
			4D,
			8D
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] pinAZs() {
		return new double[] {
			0.0,
			0.0,
			0.0
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] pinBXs() {
		return new double[] {
			0.0,
			0.0,
			5D
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] pinBYs() {
		return new double[] {
			0.0,
			5D,
			5D
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] pinBZs() {
		return new double[] {
			0.0,
			0.0,
			0.0
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] pinCXs() {
		return new double[] {
			0.0,
			3.000000000000001,
			0.0
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] pinCYs() {
		return new double[] {
			0.0,
			2.9999999999999987,
			6D
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] pinCZs() {
		return new double[] {
			0.0,
			0.0,
			0.0
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] pinDXs() {
		return new double[] {
			0.0,
			-3.0000000000000013,
			-7.347880794884119E-16D
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] pinDYs() {
		return new double[] {
			0.0,
			-2.9999999999999982,
			-6D
		};
	}
	
	@MireMexInternalCodegenAPI
	protected static final double[] pinDZs() {
		return new double[] {
			0.0,
			0.0,
			0.0
		};
	}
	
	@MireMexInternalCodegenAPI
	private void addLevelElements4() {
		level1.addAll(new LevelElement[] {
			flowchartGroup,
			parametersLabel,
			functionsLabel,
			variablesLabel
		});
		
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int _shapeIndex, int _subIndex, double xc, double yc) {
		switch (_shapeIndex) {
			case 9:
				ShapePolyLine _shape = clickableFlag;
				if (true) {
					return true;
				}
				break;
			case 14:
				ShapeGroup _shape2 = countersGroup;
				{
					setCountersVisible(false);
					clickableFlag.setFillColor(UtilitiesColor.red);
					break;
					
				}
			case 17:
				ShapePolyLine _shape3 = toggleArrow;
				{
					setCountersVisible(!isCountersVisible());
					clickableFlag.setFillColor(isCountersVisible() ? UtilitiesColor.gold : UtilitiesColor.red);
					break;
					
				}
			default:
				return super.onShapeClick(_shapeIndex, _subIndex, xc, yc);
			
		}
		return false;
	}
	
	@MireMexInternalCodegenAPI
	private void updateOutCountLabel(ShapeText _shape) {
		_shape.setX(41D);
		_shape.setY(0.0);
		{
			_shape.setText(out.count());
		}
	}
	
	@MireMexInternalCodegenAPI
	private void updateInCountLabel(ShapeText _shape) {
		_shape.setX(-1D);
		_shape.setY(0.0);
		{
			_shape.setText(in.count());
		}
	}
	
	@MireMexInternalCodegenAPI
	private void updateMovingCountLabel(ShapeText _shape) {
		_shape.setX(20D);
		_shape.setY(-27D);
		{
			_shape.setText(targetsByTrain.size());
		}
	}
	
	@MireMexInternalCodegenAPI
	private void updateHitCountLabel(ShapeText _shape) {
		boolean hitOutputConnected = isHitOutputConnected();
		_shape.setVisible(hitOutputConnected);
		if (hitOutputConnected) {
			_shape.setX(29D);
			_shape.setY(14D);
			{
				_shape.setText(outHit.count());
			}
			
		}
	}
	
	@MireMexInternalCodegenAPI
	private void updateCountersVisibility(ShapeGroup _shape) {
		_shape.setVisible(isCountersVisible());
	}
	
	@MireMexInternalCodegenAPI
	private void updateInIndicatorColor(ShapeRectangle _shape) {
		{
			_shape.setFillColor(RailPalette.activeOrInactiveColor(processBlock.in.count() > 0));
		}
	}
	
	@MireMexInternalCodegenAPI
	private void updateMovingBar(ShapeRectangle _shape) {
		_shape.setWidth(RailPalette.cyclicPhase(this, !targetsByTrain.isEmpty(), 40D));
		{
			
			_shape.setFillColor(RailPalette.peruColor);
		}
	}
	
	@MireMexInternalCodegenAPI
	private void updateToggleArrowColor(ShapePolyLine _shape) {
		_shape.setFillColor(RailPalette.royalBlueColor);
	}
	
	@MireMexInternalCodegenAPI
	private void updateToggleLineColor(ShapeLine _shape) {
		_shape.setColor(UtilitiesColor.white);
	}
	
	@MireMexInternalCodegenAPI
	private void updatePinBColor(ShapePolyLine _shape) {
		_shape.setLineColor(isHitOutputConnected() ? UtilitiesColor.red : null);
	}
	
	@MireMexInternalCodegenAPI
	private void updatePinCColor(ShapePolyLine _shape) {
		_shape.setLineColor(isHitOutputConnected() ? UtilitiesColor.red : null);
	}
	
	@MireMexInternalCodegenAPI
	private void updatePinDColor(ShapePolyLine _shape) {
		_shape.setLineColor(isHitOutputConnected() ? UtilitiesColor.red : null);
	}
	
	@Override
	public Level[] getLevels() {
		return levelArray;
	}
	
	@MireMexInternalCodegenAPI
	private void createShapes() {
		titleBar = new ShapeRoundedRectangle(true, -350D, -190D, 0.0, null, UtilitiesColor.maroon, 300D, 30D, 10D, 1.0, LINE_STYLE_SOLID);
		titleBar.setVisible(false);
		flowchartPanel = new ShapeRoundedRectangle(true, -350D, -190D, 0.0, UtilitiesColor.black, frameBackground, 300D, 330D, 10D, 1.0, LINE_STYLE_SOLID);
		flowchartPanel.setVisible(false);
		flowchartTitle = new ShapeText(SHAPE_DRAW_2D, true, -340D, -184D, 0.0, 0.0, UtilitiesColor.white, "Flowchart", titleFont, ALIGNMENT_LEFT);
		flowchartTitle.setVisible(false);
		parametersLabel = new ShapeText(SHAPE_DRAW_2D, false, 70D, 60D, 0.0, 0.0, UtilitiesColor.gray, "Parameters", headerFont, ALIGNMENT_LEFT);
		functionsLabel = new ShapeText(SHAPE_DRAW_2D, false, 670D, 60D, 0.0, 0.0, UtilitiesColor.gray, "Functions", functionsHeaderFont, ALIGNMENT_LEFT);
		variablesLabel = new ShapeText(SHAPE_DRAW_2D, false, 370D, 60D, 0.0, 0.0, UtilitiesColor.gray, "Variables", variablesHeaderFont, ALIGNMENT_LEFT);
		clickableFlag = new ShapePolyLine(SHAPE_DRAW_2D, true, 181D, -314D, 0.0, null, UtilitiesColor.red, 5, flagXs(), flagYs(), flagZs(), true, 10D, 1.0, LINE_STYLE_SOLID) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double xc, double yc) {
				return com.miremex.libraries.rail.TrainMoveTo.this.onShapeClick(9, 0, xc, yc);
			}
			
		};
		outCountLabel = new ShapeText(SHAPE_DRAW_2D, true, 22D, 1.0, 0.0, 0.0, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_LEFT) {
			@Override
			public void updateDynamicProperties() {
				com.miremex.libraries.rail.TrainMoveTo.this.updateOutCountLabel(this);
				super.updateDynamicProperties();
			}
			
		};
		inCountLabel = new ShapeText(SHAPE_DRAW_2D, true, 8D, 1.0, 0.0, 0.0, UtilitiesColor.blue, "0", counterFont, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				com.miremex.libraries.rail.TrainMoveTo.this.updateInCountLabel(this);
				super.updateDynamicProperties();
			}
			
		};
		movingCountLabel = new ShapeText(SHAPE_DRAW_2D, true, 19D, -12D, 0.0, 0.0, UtilitiesColor.blue, "0", counterCenterFont, ALIGNMENT_CENTER) {
			@Override
			public void updateDynamicProperties() {
				com.miremex.libraries.rail.TrainMoveTo.this.updateMovingCountLabel(this);
				super.updateDynamicProperties();
			}
			
		};
		hitCountLabel = new ShapeText(SHAPE_DRAW_2D, true, 22D, 2.0, 0.0, 0.0, UtilitiesColor.blue, "0", counterRightFont, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				com.miremex.libraries.rail.TrainMoveTo.this.updateHitCountLabel(this);
				super.updateDynamicProperties();
			}
			
		};
		inIndicator = new ShapeRectangle(SHAPE_DRAW_2D, true, 180D, -315D, 0.0, 0.0, null, counterBoxColor, 40D, 30D, 10D, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				com.miremex.libraries.rail.TrainMoveTo.this.updateInIndicatorColor(this);
				super.updateDynamicProperties();
			}
			
		};
		movingBar = new ShapeRectangle(SHAPE_DRAW_2D, true, 180D, -315D, 0.0, 0.0, null, counterBarColor, 10D, 30D, 10D, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				com.miremex.libraries.rail.TrainMoveTo.this.updateMovingBar(this);
				super.updateDynamicProperties();
			}
			
		};
		toggleArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 210D, -315D, 0.0, null, null, 3, arrowXs(), arrowYs(), arrowZs(), true, 10D, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				com.miremex.libraries.rail.TrainMoveTo.this.updateToggleArrowColor(this);
				super.updateDynamicProperties();
			}
			
			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double xc, double yc) {
				return com.miremex.libraries.rail.TrainMoveTo.this.onShapeClick(17, 0, xc, yc);
			}
			
		};
		toggleLine = new ShapeLine(SHAPE_DRAW_2D, true, 210D, -315D, 0.0, null, 10D, 10D, 0.0, 1.0, 10D, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				com.miremex.libraries.rail.TrainMoveTo.this.updateToggleLineColor(this);
				super.updateDynamicProperties();
			}
			
		};
		iconBarA = new ShapeLine(SHAPE_DRAW_2D, true, -15D, -6D, 0.0, UtilitiesColor.maroon, 28D, 0.0, 0.0, 1.0, 10D, LINE_STYLE_SOLID);
		iconBarB = new ShapeLine(SHAPE_DRAW_2D, true, -15D, -2D, 0.0, UtilitiesColor.maroon, 28D, 0.0, 0.0, 1.0, 10D, LINE_STYLE_SOLID);
		iconTick1 = new ShapeLine(SHAPE_DRAW_2D, true, -13D, -7D, 0.0, UtilitiesColor.maroon, 0.0, 6D, 0.0, 1.0, 10D, LINE_STYLE_SOLID);
		iconTick2 = new ShapeLine(SHAPE_DRAW_2D, true, -10D, -7D, 0.0, UtilitiesColor.maroon, 0.0, 6D, 0.0, 1.0, 10D, LINE_STYLE_SOLID);
		iconTick3 = new ShapeLine(SHAPE_DRAW_2D, true, -7D, -7D, 0.0, UtilitiesColor.maroon, 0.0, 6D, 0.0, 1.0, 10D, LINE_STYLE_SOLID);
		iconTick4 = new ShapeLine(SHAPE_DRAW_2D, true, -4D, -7D, 0.0, UtilitiesColor.maroon, 0.0, 6D, 0.0, 1.0, 10D, LINE_STYLE_SOLID);
		iconTick5 = new ShapeLine(SHAPE_DRAW_2D, true, 5D, -7D, 0.0, UtilitiesColor.maroon, 0.0, 6D, 0.0, 1.0, 10D, LINE_STYLE_SOLID);
		iconTick6 = new ShapeLine(SHAPE_DRAW_2D, true, 8D, -7D, 0.0, UtilitiesColor.maroon, 0.0, 6D, 0.0, 1.0, 10D, LINE_STYLE_SOLID);
		iconTick7 = new ShapeLine(SHAPE_DRAW_2D, true, 2D, -7D, 0.0, UtilitiesColor.maroon, 0.0, 6D, 0.0, 1.0, 10D, LINE_STYLE_SOLID);
		iconTick8 = new ShapeLine(SHAPE_DRAW_2D, true, -1D, -7D, 0.0, UtilitiesColor.maroon, 0.0, 6D, 0.0, 1.0, 10D, LINE_STYLE_SOLID);
		iconTick9 = new ShapeLine(SHAPE_DRAW_2D, true, 11D, -7D, 0.0, UtilitiesColor.maroon, 0.0, 6D, 0.0, 1.0, 10D, LINE_STYLE_SOLID);
		iconRail = new ShapeLine(SHAPE_DRAW_2D, true, -10D, -13D, 0.0, UtilitiesColor.maroon, 11D, 0.0, 0.0, 2D, 10D, LINE_STYLE_SOLID);
		iconPinA = new ShapePolyLine(SHAPE_DRAW_2D, true, 1D, -17D, 0.0, UtilitiesColor.maroon, null, 3, pinAXs(), pinAYs(), pinAZs(), false, 10D, 2D, LINE_STYLE_SOLID);
		iconPinB = new ShapePolyLine(SHAPE_DRAW_2D, true, -10D, 1D, 0.0, UtilitiesColor.red, null, 3, pinBXs(), pinBYs(), pinBZs(), false, 10D, 2D, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				com.miremex.libraries.rail.TrainMoveTo.this.updatePinBColor(this);
				super.updateDynamicProperties();
			}
			
		};
		iconPinC = new ShapePolyLine(SHAPE_DRAW_2D, true, -4D, 3D, 0.0, UtilitiesColor.red, null, 3, pinCXs(), pinCYs(), pinCZs(), false, 10D, 2D, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				com.miremex.libraries.rail.TrainMoveTo.this.updatePinCColor(this);
				super.updateDynamicProperties();
			}
			
		};
		iconPinD = new ShapePolyLine(SHAPE_DRAW_2D, true, 4.5D, 9D, 0.0, UtilitiesColor.red, null, 3, pinDXs(), pinDYs(), pinDZs(), false, 10D, 2D, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				com.miremex.libraries.rail.TrainMoveTo.this.updatePinDColor(this);
				super.updateDynamicProperties();
			}
			
		};
		
	}
	
	@MireMexInternalCodegenAPI
	private void createShapeGroups() {
		flowchartGroup = new ShapeGroup(this, SHAPE_DRAW_2D, false, 450D, -190D, 0.0, 0.0, new Object[] {
			titleBar,
			flowchartPanel,
			flowchartTitle
		});
		flowchartGroup.setVisible(false);
		countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 180D, -300D, 0.0, 0.0, new Object[] {
			outCountLabel,
			inCountLabel,
			movingCountLabel,
			hitCountLabel
		}) {
			@Override
			public void updateDynamicProperties() {
				com.miremex.libraries.rail.TrainMoveTo.this.updateCountersVisibility(this);
				super.updateDynamicProperties();
			}
			
			@MireMexInternalCodegenAPI
			@Override
			public boolean onClick(double xc, double yc) {
				return com.miremex.libraries.rail.TrainMoveTo.this.onShapeClick(14, 0, xc, yc);
			}
			
		};
		iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 201D, -296D, 0.0, 0.0, new Object[] {
			iconBarA,
			iconBarB,
			iconTick1,
			iconTick2,
			iconTick3,
			iconTick4,
			iconTick5,
			iconTick6,
			iconTick7,
			iconTick8,
			iconTick9,
			iconRail,
			iconPinA,
			iconPinB,
			iconPinC,
			iconPinD
		});
		
	}
	
	@MireMexInternalCodegenAPI
	private void createLevels4() {
		
	}
	
	private void createLevels() {
		// level1 is appended after the parent's levels, then the shapes are created; createLevels
		// runs from createBlocks.
		level1 = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true);
		levelArray = UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] {
			level1
		});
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
	
	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> _port) {
		if (_port == out) {
			return "out";
		}
		if (_port == in) {
			return "in";
		}
		if (_port == outHit) {
			return "outHit";
		}
		return super.getNameOf(_port);
		
	}
	
	/**
	 * The engine constructor builds the embedded blocks, levels and shapes at once; the other two
	 * constructors do not, and createBlocks also runs from instantiateBaseStructure_xjal.
	 */
	public TrainMoveTo(Engine _engine, Agent _owner, AgentList<? extends com.miremex.libraries.rail.TrainMoveTo> _ownerPopulation) {
		super(_engine, _owner, _ownerPopulation);
		createBlocks();
		
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		onOwnerChangedHook();
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		createBlocks();
	}
	
	@MireMexInternalCodegenAPI
	private void createBlocks() {
		processBlock = createProcessDelay();
		hitBlock = createHitEnter();
		trainExit = createTrainExit();
		exitRY = createRailYardEnter();
		plainTransfer = createPlainTransfer();
		createLevels();
		onOwnerChangedHook();
		
	}
	
	@MireMexInternalCodegenAPI
	private void onOwnerChangedHook() {
		
	}
	
	public TrainMoveTo() {
		
	}
	
	/**
	 * Sets the parameters directly after markParametersAreSet, so no change hooks run; no blocks
	 * are created here.
	 */
	public TrainMoveTo(boolean forward, com.miremex.libraries.rail.RailConstants.RouteType routeType, com.miremex.libraries.rail.RailConstants.BlockedTrackHandling BlockedTrackHandling, com.miremex.libraries.rail.RailConstants.TargetType targetType, boolean checkFreeSpaceOnTargetTrack, boolean limitDistance, com.miremex.libraries.rail.RailConstants.DistanceIs distanceIs, com.miremex.libraries.rail.RailConstants.AccelerationOptions startOptions, com.miremex.libraries.rail.RailConstants.AccelerationOptions finishOptions) {
		markParametersAreSet();
		this.forward = forward;
		this.routeType = routeType;
		this.BlockedTrackHandling = BlockedTrackHandling;
		this.targetType = targetType;
		this.checkFreeSpaceOnTargetTrack = checkFreeSpaceOnTargetTrack;
		this.limitDistance = limitDistance;
		this.distanceIs = distanceIs;
		this.startOptions = startOptions;
		this.finishOptions = finishOptions;
	}
	
	@MireMexInternalCodegenAPI
	private void onDoCreateStart() {
		
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public void doCreate() {
		super.doCreate();
		onDoCreateStart();
		setupPlainVariablesHook();
		createShapeGroups();
		addLevelElements4();
		level1.initialize();
		
		{
			final Object[] rr = new Object[] {
				level1
			};
			presentationShape.initialize_xjal(false, false, rr);
			
		}
		
		onDoCreateStart();
		
		{
			final Object[] rr = new Object[] {
				clickableFlag,
				countersGroup,
				inIndicator,
				movingBar,
				toggleArrow,
				toggleLine,
				iconGroup
			};
			// Descriptors read from this class's icon element property are paired with the icon
			// shapes listed above.
			ModelElementDescriptor[] md = (ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.rail.TrainMoveTo.icon", "modelElementDescriptors");
			modelElementsShape.initialize_xjal(md, true, true, rr);
			
		}
		
		modelElementsShape.setIconOffsets(180D, -310D);
		setupProcessDelay(processBlock, (TableInput) null);
		setProcessDelaySpeed(processBlock, null);
		processBlock.createAsEmbedded();
		setupHitEnter(hitBlock, (TableInput) null);
		setHitEnterSpeed(hitBlock, null);
		hitBlock.createAsEmbedded();
		setupTrainExit(trainExit, (TableInput) null);
		configureTrainExit(trainExit, null);
		trainExit.createAsEmbedded();
		setupRailYardEnter(exitRY, null);
		setRailYardEnterSpeed(exitRY, null);
		exitRY.createAsEmbedded();
		setupPlainTransfer(plainTransfer, (TableInput) null);
		configurePlainTransfer(plainTransfer, null);
		plainTransfer.createAsEmbedded();
		// Wiring: in feeds processBlock, processBlock.out and trainExit.out both feed
		// plainTransfer, exitRY.out feeds trainExit, and plainTransfer.out and hitBlock.out
		// surface as out and outHit.
		this.in.map(processBlock.in);
		processBlock.out.connect(plainTransfer.in);
		this.outHit.map(hitBlock.out);
		trainExit.out.connect(plainTransfer.in);
		this.exitRY.out.connect(trainExit.in);
		this.out.map(plainTransfer.out);
		setupInitialConditions_xjal(com.miremex.libraries.rail.TrainMoveTo.class);
		createLevels4();
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public void setupExt_xjal(AgentExtension _ext) {
		if (_ext instanceof ExtAgentWithSpatialMetrics && _ext instanceof ExtWithSpaceType && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
			((ExtAgentWithSpatialMetrics) _ext).setSpeed(1 / 60D, MPS);
		}
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public void doStart() {
		super.doStart();
		processBlock.startAsEmbedded();
		hitBlock.startAsEmbedded();
		trainExit.startAsEmbedded();
		exitRY.startAsEmbedded();
		plainTransfer.startAsEmbedded();
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		setupPlainVariablesHook();
	}
	
	@MireMexInternalCodegenAPI
	private void setupPlainVariablesHook() {
		
	}
	
	@Override
	public List<Object> getEmbeddedObjects() {
		List<Object> embedded = super.getEmbeddedObjects();
		if (embedded == null) {
			embedded = new LinkedList<>();
		}
		embedded.add(processBlock);
		embedded.add(hitBlock);
		embedded.add(trainExit);
		embedded.add(exitRY);
		embedded.add(plainTransfer);
		return embedded;
	}
	
	@Override
	public AgentList<? extends com.miremex.libraries.rail.TrainMoveTo> getPopulation() {
		return (AgentList<? extends com.miremex.libraries.rail.TrainMoveTo>) super.getPopulation();
	}
	
	@Override
	public List<? extends com.miremex.libraries.rail.TrainMoveTo> agentsInRange(double range) {
		return (List<? extends com.miremex.libraries.rail.TrainMoveTo>) super.agentsInRange(range);
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public boolean isLoggingToDB(EventOriginator typeWrapper) {
		if (typeWrapper instanceof TrainChangesSpeed) {
			return false;
		}
		if (typeWrapper instanceof TrainAtTarget) {
			return false;
		}
		if (typeWrapper instanceof TrainDeceleration) {
			return false;
		}
		if (typeWrapper instanceof TrainPause) {
			return false;
		}
		return super.isLoggingToDB(typeWrapper);
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public void onDestroy() {
		out.onDestroy();
		in.onDestroy();
		outHit.onDestroy();
		
		processBlock.onDestroy();
		hitBlock.onDestroy();
		trainExit.onDestroy();
		exitRY.onDestroy();
		plainTransfer.onDestroy();
		super.onDestroy();
	}
	
	@MireMexInternalCodegenAPI
	@Override
	public void doFinish() {
		super.doFinish();
		processBlock.doFinish();
		hitBlock.doFinish();
		trainExit.doFinish();
		exitRY.doFinish();
		plainTransfer.doFinish();
	}
}
