/*
 * Moves or instantly places each agent that passes through a flowchart block, toward a destination
 * chosen per agent: a network node, an attractor, a seized resource unit or its home, another
 * agent, coordinates, latitude and longitude, or a named GIS place. Agents enter through the in
 * port into an embedded manual Delay, whose entry callback computes the target and either starts a
 * timed or speed-based move or jumps the agent there. The shared ArrivalHandler ends the agent's
 * stay when the move finishes, is cancelled or the agent is destroyed, and can put back a speed
 * saved before a trip-time move. The rest builds the block's flowchart shapes, maps its ports onto
 * the delay, and resolves enclosing blocks through the owner chain.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.ArrivalCallback;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentGIS;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.GISPoint;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.presentation.ViewArea;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Flowchart block whose agents are held in the embedded delay for the length of their movement;
 * size, iteration, suspend, resume and removal all go through that delay, and the overridable
 * per-agent methods below supply the destination, speed and trip time.
 */
public class MoveTo<T extends Agent> extends DEBlockResCompatible implements EntityContainer<T>, ResourceCompatibleBlock, Iterable<T> {
	/**
	 * MODE_MOVE_TO animates travel to the destination, while MODE_PLACE_TO sets the speed if asked
	 * and then jumps the agent there with no travel time.
	 */
	public enum Mode
	{
		MODE_MOVE_TO, MODE_PLACE_TO;
	}
	/**
	 * Selects which switch branch in moveAgent computes the target and which destination method it
	 * calls; the OTHER_RESOURCE and POSSESSING_ENTITY kinds require the moving agent itself to be
	 * a resource unit.
	 */
	public enum DestinationType
	{
		DEST_NODE, DEST_ATTRACTOR, DEST_RESOURCE, DEST_RESOURCE_HOME, DEST_AGENT, DEST_XYZ, DEST_NODE_XYZ, DEST_POSSESSING_ENTITY, DEST_OTHER_RESOURCE, DEST_OTHER_RESOURCE_HOME, DEST_LATLON, DEST_GEO_PLACE;
	}
	/**
	 * Chosen per agent by movementType: MOVE_SPEED travels at the agent's speed, MOVE_TRIP_TIME
	 * makes the move last tripTime regardless of distance.
	 */
	public enum MovementType
	{
		MOVE_SPEED, MOVE_TRIP_TIME;
	}
	public Mode mode;
	/**
	 * Specifies the type of destination
	 */
	public DestinationType destinationType;
	/**
	 * Network destination
	 */
	public boolean destinationInNetwork;
	/**
	 * Use offsets
	 */
	public boolean useOffsets;
	/**
	 * Straight movement
	 */
	public boolean straightMovement;
	/**
	 * Destination use rotation
	 */
	public boolean destinationUseRotation;
	/**
	 * Restore speed on arrival
	 */
	public boolean restoreSpeedOnArrival;
	/**
	 * Cached parameter names */
	@MireMexInternalCodegenAPI
	private static String[] parameterNames;
	/**
	 * Static aliases of the enum values, so generated code and the switch cases can name them
	 * without the enum prefix; MOVE_VELOCITY below is the same object as MOVE_SPEED.
	 */
	public static final MovementType MOVE_SPEED = MovementType.MOVE_SPEED;
	public static final MovementType MOVE_TRIP_TIME = MovementType.MOVE_TRIP_TIME;
	public static final DestinationType DEST_NODE = DestinationType.DEST_NODE;
	public static final DestinationType DEST_RESOURCE = DestinationType.DEST_RESOURCE;
	public static final DestinationType DEST_XYZ = DestinationType.DEST_XYZ;
	/**
	 * Scratch position shared by every agent this block moves; moveAgent overwrites it on each
	 * call and may hand it to the move or jump as the destination itself, so its content is only
	 * valid during that call.
	 */
	private Position targetPosition;
	/**
	 * One callback instance registered on every agent that starts a move here; it learns of
	 * arrival, cancellation or destruction and ends the agent's stay in the delay.
	 */
	private final ArrivalCallback arrivalCallback = new ArrivalHandler();
	/**
	 * Reference position with coordinates 0,0,0 and NaN rotations, passed to node and attractor
	 * lookups in moveAgent; initPositions recreates it.
	 */
	private Position anchorPosition;
	public static final DestinationType DEST_AGENT = DestinationType.DEST_AGENT;
	/**
	 * Attractor destination
	 */
	public static final DestinationType DEST_ATTRACTOR = DestinationType.DEST_ATTRACTOR;
	public static final DestinationType DEST_NODE_XYZ = DestinationType.DEST_NODE_XYZ;
	public static final Mode MODE_MOVE_TO = Mode.MODE_MOVE_TO;
	public static final Mode MODE_PLACE_TO = Mode.MODE_PLACE_TO;
	public static final DestinationType DEST_RESOURCE_HOME = DestinationType.DEST_RESOURCE_HOME;
	public static final DestinationType DEST_POSSESSING_ENTITY = DestinationType.DEST_POSSESSING_ENTITY;
	public static final DestinationType DEST_OTHER_RESOURCE = DestinationType.DEST_OTHER_RESOURCE;
	public static final DestinationType DEST_OTHER_RESOURCE_HOME = DestinationType.DEST_OTHER_RESOURCE_HOME;
	@Deprecated
	public static final MovementType MOVE_VELOCITY = MOVE_SPEED;
	public static final DestinationType DEST_LATLON = DestinationType.DEST_LATLON;
	public static final DestinationType DEST_GEO_PLACE = DestinationType.DEST_GEO_PLACE;
	/**
	 * Speed each agent had before a trip-time move, kept only when restoreSpeedOnArrival is set;
	 * entries leave the map on arrival, cancel, destroy or an explicit speed change, and the
	 * linked map keeps insertion order.
	 */
	private LinkedHashMap<Agent,Double> savedSpeeds = new LinkedHashMap<Agent,Double>();
	@MireMexInternalCodegenAPI
	private static Map<String,IElementDescriptor> elementDescriptors = createElementDescriptors(MoveTo.class);
	@MireMexInternalCodegenAPI
	protected static final int DEFAULT_SLOT = 0;
	/**
	 * Embedded manual delay that actually holds the agents; created in initStructure, configured
	 * and mapped to the ports in doCreate, started in doStart.
	 */
	@MireMexInternalAPI
	public Delay<T> delay;
	/**
	 * Single view area registered under the key _origin_VA by getViewAreas.
	 */
	public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0.0, 0.0, 1000.0, 600.0);
	@MireMexInternalCodegenAPI
	protected static final Font labelFont = new Font("SansSerif", Font.PLAIN, 10);
	@MireMexInternalCodegenAPI
	protected static final Font leftLabelFont = labelFont;
	@MireMexInternalCodegenAPI
	protected static final Font rightLabelFont = labelFont;
	protected static final Color frameColorA = new Color(-8740391, true);
	protected static final Color frameColorB = new Color(-8740391, true);
	protected static final Color markerColorG = new Color(-13276230, true);
	protected static final Color markerColorH = new Color(-13276230, true);
	protected static final Color markerColorI = new Color(-13276230, true);
	protected static final Color markerColorK = new Color(-13276230, true);
	/**
	 * Numbered slot constants for generated code; DEFAULT_SLOT is 0 and these continue from 1 up
	 * to 19.
	 */
	@MireMexInternalCodegenAPI

	protected static final int SLOT_1 = 1;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_2 = 2;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_3 = 3;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_4 = 4;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_5 = 5;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_6 = 6;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_7 = 7;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_8 = 8;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_9 = 9;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_10 = 10;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_11 = 11;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_12 = 12;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_13 = 13;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_14 = 14;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_15 = 15;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_16 = 16;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_17 = 17;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_18 = 18;
	@MireMexInternalCodegenAPI

	protected static final int SLOT_19 = 19;
	/**
	 * Shapes of the block's flowchart icon, built in createShapes and grouped in createShapeGroups
	 * and doCreate; several recompute their text, width or color each time the presentation
	 * refreshes.
	 */
	protected ShapePolyLine bodyLine;
	protected ShapeText sizeLabel;
	protected ShapeText outCountLabel;
	protected ShapeText inCountLabel;
	protected ShapeGroup counterGroup;
	protected ShapeRectangle inPortMarker;
	protected ShapeRectangle queueBar;
	protected ShapePolyLine toggleArrow;
	protected ShapeLine pointerLine;
	protected ShapeLine iconStemLine;
	protected ShapePolyLine iconArrow;
	protected ShapeLine iconLine;
	protected ShapeRectangle iconBody;
	protected ShapeRectangle iconDotR;
	protected ShapeRectangle iconDotS;
	protected ShapeRectangle iconDotT;
	protected ShapeRectangle iconDotU;
	protected ShapeGroup iconGroup;
	protected Level defaultLevel;
	private Level[] levels;
	protected ShapeTopLevelPresentationGroup presentationGroup;
	protected ShapeModelElementsGroup modelElementsGroup;
	/**
	 * External ports of the block; doCreate maps in to delay.in and out to delay.out, so agents
	 * arriving on in go straight into the embedded delay.
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	@MireMexInternalCodegenAPI

	public Mode _mode_DefaultValue_xjal()
	{
		return MODE_MOVE_TO;
	}
	/**
	 * Skips everything when the value is unchanged; otherwise stores the new mode before calling
	 * onModeChanged with the previous value and then onChange.
	 */
	public void set_mode(Mode mode)
	{
		if(mode == this.mode)
			return;
		Mode old = this.mode;
		this.mode = mode;
		this.onModeChanged(old);
		this.onChange();
	}
	/**
	 * Re-runs the change hook with the current value passed as the old value, so the hook sees no
	 * difference between old and current.
	 */
	protected void refreshMode()
	{
		this.onModeChanged(mode);
	}
	/**
	 * Any call through set_mode or refreshMode reaches this hook, which reports a not-supported
	 * error, so the mode can only be set directly, through setParameter with safe false, or at
	 * construction.
	 */
	@MireMexInternalCodegenAPI

	protected void onModeChanged(Mode oldValue)
	{
		error(Messages.get(Messages.PARAMETER_CHANGE_NOT_SUPPORTED, "destinationIsNode"));
	}
	@MireMexInternalCodegenAPI

	public DestinationType _destinationType_DefaultValue_xjal()
	{
		return DEST_NODE;
	}
	/**
	 * Same pattern as set_mode: unchanged values return at once, and a real change reaches
	 * onDestinationTypeChanged, which reports a not-supported error.
	 */
	public void set_destinationType(DestinationType destinationType)
	{
		if(destinationType == this.destinationType)
			return;
		DestinationType old = this.destinationType;
		this.destinationType = destinationType;
		this.onDestinationTypeChanged(old);
		this.onChange();
	}
	protected void refreshDestinationType()
	{
		this.onDestinationTypeChanged(destinationType);
	}
	@MireMexInternalCodegenAPI

	protected void onDestinationTypeChanged(DestinationType oldValue)
	{
		error(Messages.get(Messages.PARAMETER_CHANGE_NOT_SUPPORTED, "destinationIsNode"));
	}
	/**
	 * Code returning destination node when the Destination type is Node */
	public INode destinationNode(T agent)
	{
		// Default for the node branches; returning null here makes moveAgent report a null
		// destinationNode error for DEST_NODE and DEST_NODE_XYZ.
		return null;
	}
	/**
	 * Code returning destination attractor when the Destination type is Attractor */
	public Attractor destinationAttractor(T agent)
	{
		return null;
	}
	/**
	 * Resource pool whose seized unit is used as the destination */
	public ResourcePool destinationResource(T agent)
	{
		// With the default null pool, findSeizedUnit would call containsUnit on null for the first
		// seized unit it checks, so the resource destination kinds need this overridden.
		return null;
	}
	/**
	 * Code returning destination agent when the Destination type is agent */
	public Agent destinationAgent(T agent)
	{
		return null;
	}
	/**
	 * Code returning destination X coordinate when the Destination type is X, Y, Z */
	public double destinationX(T agent)
	{
		// The X, Y, Z defaults of 0 send an agent to the origin of its space when destinationType
		// is DEST_XYZ and these are not overridden.
		return 0.0;
	}
	/**
	 * Code returning destination Y coordinate when the Destination type is X, Y, Z */
	public double destinationY(T agent)
	{
		return 0.0;
	}
	/**
	 * Code returning destination Z coordinate when the Destination type is X, Y, Z */
	public double destinationZ(T agent)
	{
		return 0.0;
	}
	/**
	 * Returns destination latitude if the destination type is Coordinates
	 */
	public double destinationLatitude(T agent)
	{
		return 0.0;
	}
	/**
	 * Returns destination longitude if the destination type is Coordinates
	 */
	public double destinationLongitude(T agent)
	{
		return 0.0;
	}
	/**
	 * Returns destination GIS place name if the destination type is "GIS Place Name"
	 */
	public String destinationGeoPlaceName(T agent)
	{
		return null;
	}
	@MireMexInternalCodegenAPI

	public boolean _destinationInNetwork_DefaultValue_xjal()
	{
		return false;
	}
	/**
	 * Has an empty change hook, so unlike mode this parameter can be changed at runtime; it is
	 * read only in the MODE_PLACE_TO branch of moveAgent.
	 */
	public void set_destinationInNetwork(boolean destinationInNetwork)
	{
		if(destinationInNetwork == this.destinationInNetwork)
			return;
		boolean old = this.destinationInNetwork;
		this.destinationInNetwork = destinationInNetwork;
		this.onDestinationInNetworkChanged(old);
		this.onChange();
	}
	protected void refreshDestinationInNetwork()
	{
		this.onDestinationInNetworkChanged(destinationInNetwork);
	}
	@MireMexInternalCodegenAPI

	protected void onDestinationInNetworkChanged(boolean oldValue)
	{
	}
	/**
	 * Code returning the network when the Destination Type is X, Y, Z or Coordinate, and "Destination is in a network" is selected */
	public INetwork destinationNetwork(T agent)
	{
		return null;
	}
	/**
	 * Consulted only for MODE_PLACE_TO with DEST_XYZ outside a network; a null result leaves the
	 * agent's level unchanged.
	 */
	public Level destinationLevel(T agent)
	{
		return null;
	}
	@MireMexInternalCodegenAPI

	public boolean _useOffsets_DefaultValue_xjal()
	{
		return false;
	}
	/**
	 * Offsets are added in moveAgent only for destinations derived from nodes, attractors, units,
	 * homes or agents, never for explicit X, Y, Z, latitude and longitude, or GIS place targets.
	 */
	public void set_useOffsets(boolean useOffsets)
	{
		if(useOffsets == this.useOffsets)
			return;
		boolean old = this.useOffsets;
		this.useOffsets = useOffsets;
		this.onUseOffsetsChanged(old);
		this.onChange();
	}
	protected void refreshUseOffsets()
	{
		this.onUseOffsetsChanged(useOffsets);
	}
	@MireMexInternalCodegenAPI

	protected void onUseOffsetsChanged(boolean oldValue)
	{
	}
	/**
	 * Code returning destination X offset with "Use offsets" checked */
	public double offsetX(T agent)
	{
		return 0.0;
	}
	/**
	 * Code returning destination Y offset with "Use offsets" checked */
	public double offsetY(T agent)
	{
		return 0.0;
	}
	/**
	 * Code returning destination Z offset with "Use offsets" checked */
	public double offsetZ(T agent)
	{
		return 0.0;
	}
	@MireMexInternalCodegenAPI

	public boolean _straightMovement_DefaultValue_xjal()
	{
		return false;
	}
	/**
	 * When set, moveAgent calls the straight-line move variants, which take only the position and
	 * ignore any destination node.
	 */
	public void set_straightMovement(boolean straightMovement)
	{
		if(straightMovement == this.straightMovement)
			return;
		boolean old = this.straightMovement;
		this.straightMovement = straightMovement;
		this.onStraightMovementChanged(old);
		this.onChange();
	}
	protected void refreshStraightMovement()
	{
		this.onStraightMovementChanged(straightMovement);
	}
	@MireMexInternalCodegenAPI

	protected void onStraightMovementChanged(boolean oldValue)
	{
	}
	@MireMexInternalCodegenAPI

	public boolean _destinationUseRotation_DefaultValue_xjal()
	{
		return false;
	}
	/**
	 * Rotation values are applied only to the explicit X, Y, Z, latitude and longitude, and GIS
	 * place destinations; for other kinds the target's rotations stay NaN.
	 */
	public void set_destinationUseRotation(boolean destinationUseRotation)
	{
		if(destinationUseRotation == this.destinationUseRotation)
			return;
		boolean old = this.destinationUseRotation;
		this.destinationUseRotation = destinationUseRotation;
		this.onDestinationUseRotationChanged(old);
		this.onChange();
	}
	protected void refreshDestinationUseRotation()
	{
		this.onDestinationUseRotationChanged(destinationUseRotation);
	}
	@MireMexInternalCodegenAPI

	protected void onDestinationUseRotationChanged(boolean oldValue)
	{
	}
	/**
	 * Code returning destination rotation */
	public double destinationRotation(T agent)
	{
		return 0.0;
	}
	/**
	 * Code returning destination vertical rotation */
	public double destinationVerticalRotation(T agent)
	{
		return 0.0;
	}
	/**
	 * Code returning movement type - "Set speed" or "Trip time" when "Mode" is "Move to" */
	public MovementType movementType(T agent)
	{
		// Ignored when the mode is MODE_PLACE_TO, because that branch jumps the agent regardless
		// of the movement type.
		return MOVE_SPEED;
	}
	/**
	 * Code returning trip time when the movement type is "Trip Time"
	 */
	@MireMexCustomProposalType(
			MireMexCustomProposalType.Label.SECOND
	)
	public double tripTime(T agent)
	{
		// Default in seconds: a triangular sample between 0.5 and 1.5 with mode 1.0, drawn anew on
		// each call.
		return triangular(0.5, 1.0, 1.5);
	}
	public final double tripTime(T agent, TimeUnits units)
	{
		// Converts the seconds value into the requested units; for example, a sample of 1.0 with
		// minutes as the model time unit gives about 0.0167.
		return SECOND.convertTo(tripTime(agent), units);
	}
	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_tripTime()
	{
		return SECOND ;
	}
	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_tripTime()
	{
		return SECOND ;
	}
	public boolean setSpeed(T agent)
	{
		// Returning false leaves the agent's current speed untouched; when true, moveAgent reads
		// speed and applies it before moving or placing.
		return false;
	}
	/**
	 * Code for the speed
	 */
	@MireMexCustomProposalType(
			MireMexCustomProposalType.Label.MPS
	)
	public double speed(T agent)
	{
		// Default speed in meters per second, used only when setSpeed returns true.
		return 10.0;
	}
	public final double speed(T agent, SpeedUnits units)
	{
		// A speed of 10 MPS requested in MPS comes back as 10; other units are converted through
		// the SECOND-style unit helper of the speed type.
		return MPS.convertTo(speed(agent), units);
	}
	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsForCodeOf_speed()
	{
		return MPS ;
	}
	@MireMexInternalCodegenAPI
	public SpeedUnits getUnitsOf_speed()
	{
		return MPS ;
	}
	@MireMexInternalCodegenAPI

	public boolean _restoreSpeedOnArrival_DefaultValue_xjal()
	{
		return false;
	}
	public void set_restoreSpeedOnArrival(boolean restoreSpeedOnArrival)
	{
		if(restoreSpeedOnArrival == this.restoreSpeedOnArrival)
			return;
		boolean old = this.restoreSpeedOnArrival;
		this.restoreSpeedOnArrival = restoreSpeedOnArrival;
		this.onRestoreSpeedOnArrivalChanged(old);
		this.onChange();
	}
	protected void refreshRestoreSpeedOnArrival()
	{
		this.onRestoreSpeedOnArrivalChanged(restoreSpeedOnArrival);
	}
	@MireMexInternalCodegenAPI

	protected void onRestoreSpeedOnArrivalChanged(boolean oldValue)
	{
	}
	/**
	 * Called when the agent enters the block */
	public void onEnter(T agent)
	{
	}
	/**
	 * Called when the agent exits the block */
	public void onExit(T agent)
	{
	}
	@Override
	public void onRemove(T agent)
	{
	}
	/**
	 * Resets all the properties that are declared as parameters to their default values.
	 */
	@Override
	public void setParametersToDefaultValues()
	{
		// The base parameters are reset first, then each of this block's seven parameters takes
		// its generated default, for example MODE_MOVE_TO and DEST_NODE, with all flags false.
		super.setParametersToDefaultValues();
		mode = _mode_DefaultValue_xjal();
		destinationType = _destinationType_DefaultValue_xjal();
		destinationInNetwork = _destinationInNetwork_DefaultValue_xjal();
		useOffsets = _useOffsets_DefaultValue_xjal();
		straightMovement = _straightMovement_DefaultValue_xjal();
		destinationUseRotation = _destinationUseRotation_DefaultValue_xjal();
		restoreSpeedOnArrival = _restoreSpeedOnArrival_DefaultValue_xjal();
	}
	/**
	 * Returns true for the seven names handled here and delegates any other name to the
	 * superclass, whose result is returned as is.
	 */
	@Override
	public boolean setParameter(String name, Object value, boolean safe)
	{
		switch(name)
		{
			case "mode":
				// With safe set, the setter runs and so do the change hook and onChange; without
				// it the field is assigned directly and no hook fires, which is the only way to
				// change mode or destinationType without the not-supported error.
				if(safe)
					set_mode((Mode)value);
				else
					mode = (Mode)value;
				return true;
			case "destinationType":
				if(safe)
					set_destinationType((DestinationType)value);
				else
					destinationType = (DestinationType)value;
				return true;
			case "destinationInNetwork":
				// Casting and unboxing the value to a primitive boolean means a null value throws
				// NullPointerException, unlike the enum cases, where null is stored.
				if(safe)
					set_destinationInNetwork((Boolean)value);
				else
					destinationInNetwork = (Boolean)value;
				return true;
			case "useOffsets":
				if(safe)
					set_useOffsets((Boolean)value);
				else
					useOffsets = (Boolean)value;
				return true;
			case "straightMovement":
				if(safe)
					set_straightMovement((Boolean)value);
				else
					straightMovement = (Boolean)value;
				return true;
			case "destinationUseRotation":
				if(safe)
					set_destinationUseRotation((Boolean)value);
				else
					destinationUseRotation = (Boolean)value;
				return true;
			case "restoreSpeedOnArrival":
				if(safe)
					set_restoreSpeedOnArrival((Boolean)value);
				else
					restoreSpeedOnArrival = (Boolean)value;
				return true;
			default:
				return super.setParameter(name, value , safe);
		}
	}
	/**
	 * The generic result type is unchecked: a caller expecting the wrong type gets a
	 * ClassCastException only where it uses the value; boolean fields are returned boxed.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getParameter(String name)
	{
		Object result = null;
		switch(name)
		{
			case "mode":
				result = mode;
				break;
			case "destinationType":
				result = destinationType;
				break;
			case "destinationInNetwork":
				result = destinationInNetwork;
				break;
			case "useOffsets":
				result = useOffsets;
				break;
			case "straightMovement":
				result = straightMovement;
				break;
			case "destinationUseRotation":
				result = destinationUseRotation;
				break;
			case "restoreSpeedOnArrival":
				result = restoreSpeedOnArrival;
				break;
			default:
				return super.getParameter(name);
		}
		return (T)result;
	}
	/**
	 * The names are computed once and cached in a static field, so every instance of this class
	 * shares the array: superclass names first, then the seven local ones in declaration order.
	 */
	@Override
	public String[] getParameterNames()
	{
		if (parameterNames == null)
		{
			List<String> list = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
			list.add("mode");
			list.add("destinationType");
			list.add("destinationInNetwork");
			list.add("useOffsets");
			list.add("straightMovement");
			list.add("destinationUseRotation");
			list.add("restoreSpeedOnArrival");
			parameterNames = list.toArray(new String[list.size()]);
		}
		return parameterNames;
	}
	@MireMexInternalCodegenAPI
	public Map<String,IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors;
	}
	/**
	 * Lets the embedded delay report its name as delay; any other agent is named by the
	 * superclass.
	 */
	@Override
	public String getNameOf(Agent agent)
	{
		if(agent == delay)
			return "delay";
		return super.getNameOf(agent);
	}
	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent agent)
	{
		return super.getAnimationSettingsOf(agent);
	}
	@Override
	public String getNameOf(AgentList<?> list)
	{
		return super.getNameOf(list);
	}
	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list)
	{
		return super.getAnimationSettingsOf(list);
	}
	/**
	 * Builds the delay as an anonymous subclass so its enter, exit and remove events are forwarded
	 * to this block, and turns off its database logging.
	 */
	protected Delay<T> createDelay()
	{
		return new Delay<T>(this.getEngine(), this, null)
		{
			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType accessor)
			{
				return false;
			}

			// Entry into the delay is the point where the movement begins: onDelayEnter calls the
			// user onEnter and then moveAgent.
			@Override
			public void onEnter(T agent, double timeWaited)
			{
				MoveTo.this.onDelayEnter(this, agent, timeWaited);
			}

			@Override
			public void onExit(T agent)
			{
				MoveTo.this.onDelayExit(this, agent);
			}

			@Override
			public void onRemove(T agent)
			{
				MoveTo.this.onDelayRemove(this, agent);
			}
		};
	}
	/**
	 * The delay is set to the MANUAL type with maximum capacity and push protocol, so it never
	 * ends an agent's stay on its own schedule; this block ends it through stopDelay after a jump
	 * or on arrival.
	 */
	private void setupDelay(Delay<T> delay, TableInput parameters)
	{
		delay.type = Delay.MANUAL;
		delay.capacity = delay._capacity_DefaultValue_xjal();
		delay.maximumCapacity = true;
		delay.entityLocation = delay._entityLocation_DefaultValue_xjal();
		delay.pushProtocol = true;
		delay.restoreEntityLocationOnExit = delay._restoreEntityLocationOnExit_DefaultValue_xjal();
		delay.forceStatisticsCollection = delay._forceStatisticsCollection_DefaultValue_xjal();
	}
	/**
	 * Gives the embedded delay a fixed speed of 10 meters per second; the agents' own speeds are
	 * set separately in moveAgent.
	 */
	@MireMexInternalCodegenAPI
	private void configureDelaySpeed(Delay<T> delay, TableInput parameters)
	{
		delay.setSpeed(10.0, MPS);
	}
	/**
	 * The user onEnter hook runs before moveAgent, so code there can still change what the
	 * destination methods will return for this agent.
	 */
	private void onDelayEnter(Delay<T> delay, T agent, double timeWaited)
	{
		this.onEnter(agent);
		moveAgent(agent);
	}
	private void onDelayExit(Delay<T> delay, T agent)
	{
		this.onExit(agent);
	}
	private void onDelayRemove(Delay<T> delay, T agent)
	{
		onRemove(agent);
	}
	/**
	 * Counts agents currently inside the embedded delay, including those still moving and any
	 * suspended ones.
	 */
	@Override
	public int size()
	{
		return delay.size();
	}
	/**
	 * Gets the running description of this element. Shows the name and
	 * number of agents that are stored in the element.
	 * @return string with the current state of the element
	 */
	@Override
	public String toString()
	{
		// Builds a four-line description: the full name with the block type, the in port, the out
		// port, and the formatted number of agents inside.
		String head = getFullName() + ": MoveTo\n";
		String in = head + Messages.get(Messages.IN_PORT_LABEL) + this.in + "\n";
		String out = in + Messages.get(Messages.OUT_PORT_LABEL) + this.out + "\n";
		String state = out + Messages.get(Messages.AGENTS_INSIDE_LABEL) + format(size());
		return state;
	}
	/**
	 * Computes the target position and optional first node for one agent, optionally sets its
	 * speed, then either starts a move with the arrival callback registered and returns, or jumps
	 * the agent and ends its delay at once. It runs on delay entry and again on resume, so a
	 * resumed agent's destination is recomputed from scratch.
	 */
	private void moveAgent(T agent)
	{
		INode firstNode = null;
		Position position = null;

		// The per-agent port state is what actually performs moves and jumps, and its id is passed
		// to node position lookups.
		EntityPortState portState = agent.ext(Utils.ENTITY_CLASS);

		// The local name aliases the shared field, so writes below change the field object that
		// may then be handed out as the destination.
		Position targetPosition = this.targetPosition;
		// Clearing both rotations on each call keeps a rotation set for a previous agent from
		// leaking into a destination that does not set its own.
		this.targetPosition.verticalRotation = Double.NaN;
		this.targetPosition.rotation = Double.NaN;
		boolean applyOffsets = true;	//offsets are not applied to explicitly given coordinates

		switch(destinationType)
		{
			// The position inside the node is chosen by the node itself from the port state's id,
			// the value 100 and the anchor position.
			case DEST_NODE:
				{
					firstNode = destinationNode(agent);
					if(firstNode == null)
						error(Messages.get(Messages.PARAMETER_IS_NULL, "destinationNode"));
					position = firstNode.getPosition(portState.getId(), 100, anchorPosition);
				}
				break;

			// The attractor's owning node becomes the first node, so a later non-straight move
			// travels within that node's network.
			case DEST_ATTRACTOR:
				{
					Attractor attractor = destinationAttractor(agent);
					if(attractor == null)
						error(Messages.get(Messages.PARAMETER_IS_NULL, "destinationAttractor"));

					firstNode = attractor.getOwner();
					position = attractor.getPosition(anchorPosition);
				}
				break;

			// The unit is found among the units seized by the moving agent itself; its network
			// node and current position become the destination.
			case DEST_RESOURCE:
			{
				Agent unit = findSeizedUnit(destinationResource(agent), portState, null);

				firstNode = unit.getNetworkNode();
				position = unit.getPosition(targetPosition);
			}
			break;

			// Uses the stored home location of the seized unit, copied into the shared target
			// position; a unit without a home node raises an error.
			case DEST_RESOURCE_HOME:
			{
				HomeLocation home = findHomeLocation(destinationResource(agent), portState, null);

				firstNode = home.node;
				position = home.clone(targetPosition);
			}
			break;

			// The destination agent's network node may be null, in which case the move below goes
			// to the position without a node.
			case DEST_AGENT:
			{
				Agent unit = destinationAgent(agent);

				firstNode = unit.getNetworkNode();
				position = unit.getPosition(targetPosition);
			}
			break;

			// Falls through to DEST_XYZ after fetching the node, so the node is kept as first node
			// while the coordinates come from destinationX, Y and Z.
			case DEST_NODE_XYZ:
				{
					firstNode = destinationNode(agent);
					if(firstNode == null)
						error(Messages.get(Messages.PARAMETER_IS_NULL, "destinationNode"));
				}
				//fall through

			case DEST_XYZ:
				{
					// Explicit coordinates disable offsets, so useOffsets has no effect here.
					targetPosition.x = destinationX(agent);
					targetPosition.y = destinationY(agent);
					targetPosition.z = destinationZ(agent);
					if(destinationUseRotation)
					{
						targetPosition.rotation = destinationRotation(agent);
						targetPosition.verticalRotation = destinationVerticalRotation(agent);
					}
					position = targetPosition;
					applyOffsets = false;
				}
				break;

			// Only for a moving agent that is a resource unit: the destination is the entity
			// currently possessing it.
			case DEST_POSSESSING_ENTITY:
				{
					Agent entity = resolveServicedEntity(agent);
					firstNode = entity.getNetworkNode();
					position = entity.getPosition(targetPosition);
				}
				break;

			// For a resource unit moving to another unit of the given pool seized by its entity;
			// passing the moving agent as the one to skip keeps a unit from picking itself when it
			// belongs to the same pool.
			case DEST_OTHER_RESOURCE:
			{
				Agent unit = findSeizedUnit(destinationResource(agent), resolveServicedEntity(agent).ext(Utils.ENTITY_CLASS), agent);

				firstNode = unit.getNetworkNode();
				position = unit.getPosition(targetPosition);
			}
			break;

			case DEST_OTHER_RESOURCE_HOME:
			{
				HomeLocation home = findHomeLocation(destinationResource(agent), resolveServicedEntity(agent).ext(Utils.ENTITY_CLASS), agent);

				firstNode = home.node;
				position = home.clone(targetPosition);
			}
			break;

			// Latitude goes into x and longitude into y of the target, with z zero; only the
			// horizontal rotation is applied here, unlike DEST_XYZ.
			case DEST_LATLON:
			{
				targetPosition.x = destinationLatitude(agent);
				targetPosition.y = destinationLongitude(agent);
				targetPosition.z = 0;

				if(destinationUseRotation)
					targetPosition.rotation = destinationRotation(agent);

				position = targetPosition;
				applyOffsets = false;
			}
			break;

			case DEST_GEO_PLACE:
			{
				String name = destinationGeoPlaceName(agent);
				if(name == null)
					error(Messages.get(Messages.PARAMETER_IS_NULL, "geographicPlace"));

				// An agent not yet in any space is first placed at latitude 0, longitude 0 before
				// its GIS extension is asked for the map.
				if(agent.getSpace() == null)
					agent.setLatLon(0,0);

				// Takes the first match returned by the map search for the name; no match throws a
				// place-not-found error.
				GISPoint point = agent.<ExtAgentGIS>ext(EXT_AGENT_GIS).getGISMap().searchFirst(name);
				if(point == null)
					throw error(Messages.get(Messages.PLACE_NOT_FOUND, name));

				point.getLocation(targetPosition);
				targetPosition.z = 0;

				if(destinationUseRotation)
					targetPosition.rotation = destinationRotation(agent);

				position = targetPosition;
				applyOffsets = false;
			}
			break;

			// Reached only for a destination type value not matched by any case above, such as
			// null being caught earlier by the switch.
			default:
				error(Messages.get(Messages.UNSUPPORTED_VALUE, "destinationType", destinationType));
		}

		// Both null means no branch produced a target; in the shown branches this cannot follow a
		// successful DEST_NODE or coordinate case, since those always assign a position.
		if(firstNode == null && position == null)
			error(Messages.get(Messages.DESTINATION_UNDEFINED));

		// Offsets shift the computed position in place; for unit, home and agent cases that
		// position is the shared target object filled by getPosition or clone.
		if(applyOffsets & useOffsets)
		{
			position.x += offsetX(agent);
			position.y += offsetY(agent);
			position.z += offsetZ(agent);
		}

		// The movement type is read once per call even in place mode, where it only decides
		// whether setSpeed is consulted.
		MovementType movementType = movementType(agent);
		// In place mode the speed is applied whatever the movement type; in move mode only a
		// speed-based move applies it, because a trip-time move derives its own speed.
		if(mode == MODE_PLACE_TO || movementType == MOVE_SPEED)
		{
			if(setSpeed(agent))
			{
				double speedMPS = speed(agent, MPS);
				// The negated test also rejects NaN: 0, -3 and NaN all fail speed greater than
				// zero and are reported.
				if(!(speedMPS > 0))
					error(Messages.get(Messages.UNSUPPORTED_VALUE, "speed", speedMPS));

				agent.setSpeed(speedMPS, MPS);
			}
		}

		// Move mode returns from inside its cases once a move has started; any break from it falls
		// to the jump code below, as does place mode.
		switch(mode)
		{
			case MODE_MOVE_TO:
				switch(movementType)
				{
					case MOVE_SPEED:
					{
						// An infinitely fast agent skips the animated move and is jumped to the
						// target below, so no arrival callback is needed.
						if(agent.getSpeed() == Double.POSITIVE_INFINITY)
							break;

						// The callback is registered before the move starts, so even an
						// immediately finishing move can reach onArrival.
						portState.setArrivalCallback(arrivalCallback);

						// Straight movement wins over a known node; without a node the agent moves
						// to the bare position.
						if(straightMovement)
							portState.moveToStraight(position);
						else if(firstNode != null)
							portState.moveTo(firstNode, position);
						else
							portState.moveTo(position);
					}
					return;

					case MOVE_TRIP_TIME:
						{
							// The trip time is asked for in model time units so it can be passed
							// straight to the timed move calls.
							double tripTime = tripTime(agent, getModelTimeUnits());
							// Rejects negative, infinite and NaN values; for example NaN fails
							// both comparisons and is reported.
							if(!(tripTime >= 0 && tripTime < Double.POSITIVE_INFINITY))
								error("Trip time should be a non-negative, finite number: %s", tripTime);

							// A zero trip time breaks out to the jump below instead of starting a
							// zero-length move.
							if(tripTime == 0)
								break;

							// The speed before the move is saved because a timed move is expected
							// to change it; restoreSpeed puts it back when the move ends.
							if(restoreSpeedOnArrival)
								savedSpeeds.put(agent, agent.getSpeed());

							portState.setArrivalCallback(arrivalCallback);

							if(straightMovement)
								portState.moveToStraightInTime(position, tripTime);
							else if(firstNode != null)
								portState.moveToInTime(firstNode, position, tripTime);
							else
								portState.moveToInTime(position, tripTime);
						}
						return;

					default:
						error(Messages.get(Messages.UNSUPPORTED_VALUE, "movementType", movementType));
				}
				break;

			// Place mode can switch the agent's network first, so the jump below lands in the
			// destination network for coordinate, latitude and longitude, or GIS place targets.
			case MODE_PLACE_TO:
				//change network if PlaceTo destination is network coordinates
				if((destinationType == DEST_XYZ || destinationType == DEST_LATLON || destinationType == DEST_GEO_PLACE) && destinationInNetwork)
					portState.setNetwork(destinationNetwork(agent));
				// Without a network, an explicit X, Y, Z target may also move the agent to another
				// level before the jump.
				if(destinationType == DEST_XYZ && !destinationInNetwork)
				{
					Level level = destinationLevel(agent);
					if(level != null)
						agent.setLevel(level);
				}
		}

		// Jumps to the node with the position when a node is known, otherwise to the bare
		// position; with neither, no jump happens.
		if(firstNode != null)
			portState.jumpTo(firstNode, position);
		else if(position != null)
			portState.jumpTo(position);
		// Ends the agent's stay in the manual delay right away, since there is no arrival event
		// for a jump.
		delay.stopDelay(agent);
	}
	/**
	 * Removal without a destination block; delegates to the two-argument remove.
	 */
	@Override
	public T remove(Agent agent)
	{
		return remove(agent, null);
	}
	/**
	 * Iterates the agents held by the embedded delay, in the delay's own order.
	 */
	@Override
	public Iterator<T> iterator()
	{
		return delay.iterator();
	}
	/**
	 * Returns channel inPort by port
	 * @param port mapped port
	 * @return inPort of the embedded delay
	 */
	@Override
	@MireMexInternalAPI
	public InPort getInPort(Port<?,?> port)
	{
		return delay.getInPort(port);
	}
	/**
	 * Suspension is done by the delay first; only if it returns an agent and that agent is moving
	 * is its movement stopped, which may trigger onCancel on the arrival handler.
	 */
	@Override
	public T suspend(Agent agent)
	{
		Agent agent2 = delay.suspend(agent);
		if(agent2 != null && agent.isMoving())
			agent.stop();
		return (T) agent2;
	}
	/**
	 * A resumed agent runs moveAgent again, so it recomputes the destination and speed from its
	 * current location rather than continuing the old move.
	 */
	@Override
	public T resume(Agent agent)
	{
		Agent unit = delay.resume(agent);
		if(unit != null)
			moveAgent((T)unit);
		return (T) unit;
	}
	/**
	 * Requires the agent to be a resource unit that belongs to a pool and is currently possessed
	 * by an entity; each missing piece throws an error naming the destination type or the unit.
	 */
	private Agent resolveServicedEntity(Agent unit)
	{
		ResourceUnitExtension rx = unit.tryExt(Utils.RESOURCE_UNIT_EXTENSION_CLASS);
		if(rx == null || rx.resourcePool() == null)
			throw error("Resource unit is required for %s destination type", destinationType);

		Agent entity = rx.getServicedEntity();
		if(entity == null)
			throw error("Resource unit %s isn't possessed by any entity", unit);

		return entity;
	}
	/**
	 * Walks the units seized by the port state's agent in their listed order and returns the first
	 * one in the pool that is not the one to skip; if none matches, an error names the pool and
	 * the seizing agent.
	 */
	private Agent findSeizedUnit(ResourcePool<?> pool, EntityPortState portState, Agent oneToSkip)
	{
		for(Agent unit : ((ExtEntityImpl)portState).resourceUnits())
		{
			if(pool.containsUnit(unit) && unit != oneToSkip)
				return unit;
		}
		throw error("Unit %s not found in the units seized by %s", pool.getFullName(), portState.getAgent());
	}
	/**
	 * Finds the unit as findSeizedUnit does and returns its stored home location, throwing if
	 * there is none or it has no node.
	 */
	private HomeLocation findHomeLocation(ResourcePool<?> pool, EntityPortState portState, Agent oneToSkip)
	{
		Agent unit 	= findSeizedUnit(pool, portState, oneToSkip);
		HomeLocation homeLocation = unit.ext(Utils.RESOURCE_UNIT_EXTENSION_CLASS).homePosition;
		if(homeLocation == null || homeLocation.node == null)
			throw error("Unit %s has no home location", pool.getFullName());
		return homeLocation;
	}
	/**
	 * Restores only when the flag is set and the agent's current movement type is trip time; a
	 * missing entry, for example after onSpeedChange, leaves the speed as it is.
	 */
	private void restoreSpeed(Agent agent)
	{
		if(restoreSpeedOnArrival && movementType((T)agent) == MOVE_TRIP_TIME)
		{
			Double speed = savedSpeeds.remove(agent);
			if(speed != null)
				agent.setSpeed(speed);
		}
	}
	// The agent's speed is set while it moves here: the speed saved for a trip-time move is not put back
	void onSpeedChange(Agent agent)
	{
		// After this removal, restoreSpeed finds no saved value and keeps the speed that was set
		// during the move.
		savedSpeeds.remove(agent);
	}
	/**
	 * Reports this block's agents as doing a MOVE activity.
	 */
	@Override
	@MireMexInternalAPI
	public FlowchartActivityType defaultAgentActivityType()
	{
		return FlowchartActivityType.MOVE;
	}
	/**
	 * Removes the agent from the delay and stops it if it is still moving, so a removed agent does
	 * not keep travelling toward this block's destination.
	 */
	public T remove(Agent agent, FlowchartBlock destination)
	{
		T agent2 = delay.remove(agent, destination);
		if(agent2 != null && agent.isMoving())
			agent.stop();
		return agent2;
	}
	/**
	 * With a null map only the count is computed; this block adds one area to the superclass
	 * count.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public int getViewAreas(Map<String, ViewArea> areas)
	{
		if(areas != null)
		{
			areas.put("_origin_VA", _origin_VA);
		}
		return 1 + super.getViewAreas(areas);
	}
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined()
	{
		return false;
	}
	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent agent)
	{
		return super.isEmbeddedAgentPresentationVisible(agent);
	}
	/**
	 * Outline of the block body: a 38 by 28 polygon whose last point, at x 30, cuts the corner
	 * between x 30 to 38 and y 0 to 8.
	 */
	@MireMexInternalCodegenAPI

	protected static final double[] bodyX()
	{
		return new double[]{0.0, 0.0, 38.0, 38.0, 30.0};
	}
	@MireMexInternalCodegenAPI

	protected static final double[] bodyY()
	{
		return new double[]{0.0, 28.0, 28.0, 8.0, 0.0};
	}
	@MireMexInternalCodegenAPI

	protected static final double[] bodyZ()
	{
		return new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
	}
	/**
	 * Small triangle used for the counters toggle arrow, with points (0,0), (10,10) and (10,0).
	 */
	@MireMexInternalCodegenAPI

	protected static final double[] arrowX()
	{
		return new double[]{0.0, 10.0, 10.0};
	}
	@MireMexInternalCodegenAPI

	protected static final double[] arrowY()
	{
		return new double[]{0.0, 10.0, 0.0};
	}
	@MireMexInternalCodegenAPI

	protected static final double[] arrowZ()
	{
		return new double[]{0.0, 0.0, 0.0};
	}
	/**
	 * Three points forming the arrowhead of the icon, with the middle point at (4,4) between (0,0)
	 * and (0,8).
	 */
	@MireMexInternalCodegenAPI

	protected static final double[] stemX()
	{
		return new double[]{0.0, 4.0, 0.0};
	}
	@MireMexInternalCodegenAPI

	protected static final double[] stemY()
	{
		return new double[]{0.0, 4.0, 8.0};
	}
	@MireMexInternalCodegenAPI

	protected static final double[] stemZ()
	{
		return new double[]{0.0, 0.0, 0.0};
	}
	/**
	 * Adds no elements to the default level; it is called in doCreate before the level is
	 * initialized.
	 */
	@MireMexInternalCodegenAPI
	private void addLevelElements()
	{
		defaultLevel.addAll(new LevelElement[0]);
	}
	/**
	 * The body shape (index 1) consumes the click, the counter group (5) hides the counters, and
	 * the toggle arrow (8) flips their visibility; other indices go to the superclass.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int movableIndex, int numberOfClicks, double graphicsX, double graphicsY)
	{
		switch(movableIndex)
		{
			case 1:
				return true;
			case 5:
				this.setCountersVisible(false);
				break;
			case 8:
				if(!isCountersVisible())
					this.setCountersVisible(true);
				else
					this.setCountersVisible(false);
				break;
			default:
				return super.onShapeClick(movableIndex, numberOfClicks, graphicsX, graphicsY);
		}
		return false;
	}
	/**
	 * Refreshed on each presentation update, it shows the number of agents inside at a fixed spot
	 * above the body.
	 */
	@MireMexInternalCodegenAPI
	private void updateSizeLabel(ShapeText shapeText)
	{
		shapeText.setX(20.0);
		shapeText.setY(-27.0);
		shapeText.setText(this.size());
	}
	@MireMexInternalCodegenAPI
	private void updateOutCountLabel(ShapeText shapeText)
	{
		shapeText.setX(41.0);
		shapeText.setY(0.0);
		shapeText.setText(this.out.count());
	}
	@MireMexInternalCodegenAPI
	private void updateInCountLabel(ShapeText shapeText)
	{
		shapeText.setX(-1.0);
		shapeText.setY(0.0);
		shapeText.setText(this.in.count());
	}
	@MireMexInternalCodegenAPI
	private void updateCounterGroup(ShapeGroup shapeGroup)
	{
		shapeGroup.setVisible(this.isCountersVisible());
	}
	/**
	 * The marker's fill reflects whether any agent has ever passed through the in port, using the
	 * activity color helper.
	 */
	@MireMexInternalCodegenAPI
	private void updateInPortMarker(ShapeRectangle shapeRectangle)
	{
		shapeRectangle.setFillColor(ShapeColors.activityColor((in.count() > 0)));
	}
	/**
	 * The bar width comes from the color helper given whether the block holds agents and a full
	 * width of 40.
	 */
	@MireMexInternalCodegenAPI
	private void updateQueueBar(ShapeRectangle shapeRectangle)
	{
		shapeRectangle.setWidth(ShapeColors.barWidth(this, (size() > 0), 40.0));
		shapeRectangle.setFillColor(ShapeColors.BAR_COLOR);
	}
	@MireMexInternalCodegenAPI
	private void updateToggleArrow(ShapePolyLine shapePolyLine)
	{
		shapePolyLine.setFillColor(ShapeColors.ARROW_COLOR);
	}
	@MireMexInternalCodegenAPI
	private void updatePointerLine(ShapeLine shapeLine)
	{
		shapeLine.setColor(UtilitiesColor.white);
	}
	/**
	 * Returns the level array created by createLevels, holding only the default level.
	 */
	public Level[] getLevels()
	{
		return levels;
	}
	/**
	 * Creates every shape of the icon; shapes with an update override recompute their text, color
	 * or width on each refresh, and clickable ones forward clicks to onShapeClick with their
	 * index.
	 */
	@MireMexInternalCodegenAPI
	private void createShapes()
	{
		this.bodyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 51.0, 36.0, 0.0, null, null, 5, bodyX(), bodyY(), bodyZ(), true, 10.0, 1.0, LINE_STYLE_SOLID)
		{
			@MireMexInternalCodegenAPI
			public boolean onClick(double graphicsX, double graphicsY)
			{
				return MoveTo.this.onShapeClick(1, 0, graphicsX, graphicsY);
			}
		};
		// Each counter label calls its update method before the base update, so the text and
		// position are current when the base class redraws.
		this.sizeLabel = new ShapeText(SHAPE_DRAW_2D, true, 20.0, -15.0, 0.0, 0.0, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_CENTER)
		{
			@Override
			public void updateDynamicProperties()
			{
				MoveTo.this.updateSizeLabel(this);
				super.updateDynamicProperties();
			}
		};
		this.outCountLabel = new ShapeText(SHAPE_DRAW_2D, true, 30.0, 0.0, 0.0, 0.0, UtilitiesColor.blue, "0", leftLabelFont, ALIGNMENT_LEFT)
		{
			@Override
			public void updateDynamicProperties()
			{
				MoveTo.this.updateOutCountLabel(this);
				super.updateDynamicProperties();
			}
		};
		this.inCountLabel = new ShapeText(SHAPE_DRAW_2D, true, 10.0, 0.0, 0.0, 0.0, UtilitiesColor.blue, "0", rightLabelFont, ALIGNMENT_RIGHT)
		{
			@Override
			public void updateDynamicProperties()
			{
				MoveTo.this.updateInCountLabel(this);
				super.updateDynamicProperties();
			}
		};
		this.inPortMarker = new ShapeRectangle(SHAPE_DRAW_2D, true, 50.0, 35.0, 0.0, 0.0, null, frameColorA, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				MoveTo.this.updateInPortMarker(this);
				super.updateDynamicProperties();
			}
		};
		this.queueBar = new ShapeRectangle(SHAPE_DRAW_2D, true, 50.0, 35.0, 0.0, 0.0, null, frameColorB, 10.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				MoveTo.this.updateQueueBar(this);
				super.updateDynamicProperties();
			}
		};
		// Clicking this arrow sends index 8 to onShapeClick, which toggles the counter group's
		// visibility.
		this.toggleArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 80.0, 35.0, 0.0, null, null, 3, arrowX(), arrowY(), arrowZ(), true, 10.0, 1.0, LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				MoveTo.this.updateToggleArrow(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double graphicsX, double graphicsY)
			{
				return MoveTo.this.onShapeClick(8, 0, graphicsX, graphicsY);
			}
		};
		this.pointerLine = new ShapeLine(SHAPE_DRAW_2D, true, 80.0, 35.0, 0.0, null, 10.0, 10.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID)
		{
			@Override
			public void updateDynamicProperties()
			{
				MoveTo.this.updatePointerLine(this);
				super.updateDynamicProperties();
			}
		};
		// Static white and colored parts of the icon drawing; they have no update override and
		// never change after creation.
		this.iconStemLine = new ShapeLine(SHAPE_DRAW_2D, true, -12.0, 1.0, 0.0, UtilitiesColor.white, 8.0, 0.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
		this.iconArrow = new ShapePolyLine(SHAPE_DRAW_2D, true, -4.0, -3.0, 0.0, UtilitiesColor.white, null, 3, stemX(), stemY(), stemZ(), false, 10.0, 2.0, LINE_STYLE_SOLID);
		this.iconLine = new ShapeLine(SHAPE_DRAW_2D, true, 3.0, 6.0, 0.0, UtilitiesColor.white, 0.0, -15.0, 0.0, 2.0, 10.0, LINE_STYLE_SOLID);
		this.iconBody = new ShapeRectangle(SHAPE_DRAW_2D, true, 4.0, -9.0, 0.0, 0.0, null, UtilitiesColor.white, 9.0, 6.0, 10.0, 1.0, LINE_STYLE_SOLID);
		this.iconDotR = new ShapeRectangle(SHAPE_DRAW_2D, true, 6.0, -8.0, 0.0, 0.0, null, markerColorG, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
		this.iconDotS = new ShapeRectangle(SHAPE_DRAW_2D, true, 8.0, -6.0, 0.0, 0.0, null, markerColorH, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
		this.iconDotT = new ShapeRectangle(SHAPE_DRAW_2D, true, 10.0, -8.0, 0.0, 0.0, null, markerColorI, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
		this.iconDotU = new ShapeRectangle(SHAPE_DRAW_2D, true, 4.0, -6.0, 0.0, 0.0, null, markerColorK, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
	}
	/**
	 * Groups need the shapes created first, so this runs in doCreate after initStructure has
	 * already built them through createLevels; clicking the counters sends index 5.
	 */
	@MireMexInternalCodegenAPI
	private void createShapeGroups()
	{
		this.counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50.0, 50.0, 0.0, 0.0, new Object[]{sizeLabel, outCountLabel, inCountLabel})
		{
			@Override
			public void updateDynamicProperties()
			{
				MoveTo.this.updateCounterGroup(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double graphicsX, double graphicsY)
			{
				return MoveTo.this.onShapeClick(5 , 0, graphicsX, graphicsY);
			}
		};
		this.iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 70.0, 50.0, 0.0, 0.0, new Object[]{iconStemLine, iconArrow, iconLine, iconBody, iconDotR, iconDotS, iconDotT, iconDotU});
	}
	@MireMexInternalCodegenAPI
	private void postCreateShapes()
	{
	}
	/**
	 * The level must exist before createShapes, and the shapes before createShapeGroups in
	 * doCreate.
	 */
	private void createLevels()
	{
		this.defaultLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
		levels = new Level[]{defaultLevel};
		createShapes();
	}
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape()
	{
		return this.presentationGroup;
	}
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape()
	{
		return modelElementsGroup;
	}
	/**
	 * Names the two mapped ports for the framework; other ports are named by the superclass.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?,?> port)
	{
		if(port == out)
			return "out";
		if(port == in)
			return "in";
		return super.getNameOf(port);
	}
	/**
	 * Engine constructor: builds the structure right away, which creates the delay, the level and
	 * the shapes.
	 */
	public MoveTo(Engine __engine, Agent __owner, AgentList<? extends MoveTo> __population)
	{
		super(__engine, __owner, __population);
		this.initStructure();
	}
	/**
	 * Re-runs the owner-dependent setup after the owner changes; that setup is currently empty.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal()
	{
		super.onOwnerChanged_xjal();
		this.initOwnerDependent();
	}
	/**
	 * Rebuilding the base structure also rebuilds this block's structure, replacing the delay,
	 * level and shapes.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal()
	{
		super.instantiateBaseStructure_xjal();
		this.initStructure();
	}
	/**
	 * The delay is created first so later steps can refer to it, then the level and shapes.
	 */
	@MireMexInternalCodegenAPI
	private void initStructure()
	{
		delay = createDelay();
		createLevels();
		initOwnerDependent();
	}
	@MireMexInternalCodegenAPI
	private void initOwnerDependent()
	{
	}
	/**
	 * Plain constructor: unlike the engine constructor it does not build the structure here.
	 */
	public MoveTo()
	{
		super();
	}
	/**
	 * Stores all seven parameters directly without running their change hooks, so mode and
	 * destinationType can be given here without the not-supported error.
	 */
	public MoveTo(Mode mode, DestinationType destinationType, boolean destinationInNetwork, boolean useOffsets, boolean straightMovement, boolean destinationUseRotation, boolean restoreSpeedOnArrival)
	{
		this.markParametersAreSet();
		this.mode = mode;
		this.destinationType = destinationType;
		this.destinationInNetwork = destinationInNetwork;
		this.useOffsets = useOffsets;
		this.straightMovement = straightMovement;
		this.destinationUseRotation = destinationUseRotation;
		this.restoreSpeedOnArrival = restoreSpeedOnArrival;
	}
	@MireMexInternalCodegenAPI
	private void preCreate()
	{
	}
	/**
	 * Creation order matters: positions and shape groups first, then the presentation groups, then
	 * the delay is configured, created and mapped to the ports, and finally initial conditions are
	 * applied.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate()
	{
		super.doCreate();
		preCreate();
		initPositions();
		this.createShapeGroups();
		this.addLevelElements();
		this.defaultLevel.initialize();
		// The top-level presentation wraps the default level, which was initialized just before.
		this.presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0.0, 0.0, 0.0, 0.0, new Object[]{defaultLevel});
		preCreate();
		this.modelElementsGroup = new ShapeModelElementsGroup(this,
			(ModelElementDescriptor[])getElementProperty("com.miremex.libraries.processmodeling.MoveTo.icon", "modelElementDescriptors"),
			new Object[]{bodyLine, counterGroup, inPortMarker, queueBar, toggleArrow, pointerLine, iconGroup}
		);
		this.modelElementsGroup.setIconOffsets(50.0, 30.0);
		// The delay must be configured before createAsEmbedded, and created before its ports exist
		// to be mapped to in and out.
		setupDelay(delay, null);
		configureDelaySpeed(delay, null);
		delay.createAsEmbedded();
		in.map(delay.in);
		out.map(delay.out);
		setupInitialConditions_xjal(MoveTo.class);
		postCreateShapes();
	}
	/**
	 * Applies a default speed of 1/60 meters per second to a spatial extension when both extension
	 * interfaces match.
	 */
	@MireMexInternalCodegenAPI
	public void setupExt_xjal(AgentExtension extension)
	{
		//metric speed is set only if there is no space based speed
		if(extension instanceof ExtAgentWithSpatialMetrics && extension instanceof ExtWithSpaceType  && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType ))
			((ExtAgentWithSpatialMetrics)extension).setSpeed(1/60d, MPS);
	}
	/**
	 * The embedded delay starts only after the block itself has started.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doStart()
	{
		super.doStart();
		delay.startAsEmbedded();
	}
	/**
	 * Recreates the scratch positions without touching shapes or the delay.
	 */
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal()
	{
		initPositions();
	}
	/**
	 * Creates a fresh target position and the anchor at the origin with NaN rotations; both are
	 * replaced, not cleared.
	 */
	@MireMexInternalCodegenAPI
	private void initPositions()
	{
		targetPosition = new Position();
		anchorPosition = new Position(0,0,0, Double.NaN, Double.NaN);
	}
	/**
	 * Each of these lookups starts at the direct owner and returns it when it has the requested
	 * type, otherwise null.
	 */
	public Seize get_Seize()
	{
		Agent owner = this.getOwner();
		if(owner instanceof Seize)
			return (Seize)owner;
		return null;
	}
	/**
	 * Checks the direct owner first, then asks an owning ResourceTaskEnd for its Release; null if
	 * neither yields one.
	 */
	public Release get_Release()
	{
		Agent owner = this.getOwner();
		if(owner instanceof Release)
			return (Release)owner;
		ResourceTaskEnd resourceTaskEnd = get_ResourceTaskEnd();
		if(resourceTaskEnd != null)
		{
			Release release = resourceTaskEnd.get_Release();
			if(release != null)
				return release;
		}
		return null;
	}
	public ResourceTaskEnd get_ResourceTaskEnd()
	{
		Agent owner = this.getOwner();
		if(owner instanceof ResourceTaskEnd)
			return (ResourceTaskEnd)owner;
		return null;
	}
	/**
	 * Tries the direct owner, then asks the enclosing Seize, Release and ResourceTaskEnd in that
	 * order, returning the first non-null answer.
	 */
	public RackPick get_RackPick()
	{
		Agent owner = this.getOwner();
		if(owner instanceof RackPick)
			return (RackPick)owner;
		Seize seize = get_Seize();
		if(seize != null)
		{
			RackPick rackPick = seize.get_RackPick();
			if(rackPick != null)
				return rackPick;
		}
		Release release = get_Release();
		if(release != null)
		{
			RackPick rackPick = release.get_RackPick();
			if(rackPick != null)
				return rackPick;
		}
		ResourceTaskEnd resourceTaskEnd = get_ResourceTaskEnd();
		if(resourceTaskEnd != null)
		{
			RackPick rackPick = resourceTaskEnd.get_RackPick();
			if(rackPick != null)
				return rackPick;
		}
		return null;
	}
	public RackStore get_RackStore()
	{
		Agent owner = this.getOwner();
		if(owner instanceof RackStore)
			return (RackStore)owner;
		Seize seize = get_Seize();
		if(seize != null)
		{
			RackStore rackStore = seize.get_RackStore();
			if(rackStore != null)
				return rackStore;
		}
		Release release = get_Release();
		if(release != null)
		{
			RackStore rackStore = release.get_RackStore();
			if(rackStore != null)
				return rackStore;
		}
		ResourceTaskEnd resourceTaskEnd = get_ResourceTaskEnd();
		if(resourceTaskEnd != null)
		{
			RackStore rackStore = resourceTaskEnd.get_RackStore();
			if(rackStore != null)
				return rackStore;
		}
		return null;
	}
	public ResourceSendTo get_ResourceSendTo()
	{
		Agent owner = this.getOwner();
		if(owner instanceof ResourceSendTo)
			return (ResourceSendTo)owner;
		return null;
	}
	/**
	 * Never checks the direct owner; it asks an enclosing Seize, then Release, then
	 * ResourceTaskEnd, returning the first non-null answer.
	 */
	public Service get_Service()
	{
		Seize seize = get_Seize();
		if(seize != null)
		{
			Service service = seize.get_Service();
			if(service != null)
				return service;
		}
		Release release = get_Release();
		if(release != null)
		{
			Service service = release.get_Service();
			if(service != null)
				return service;
		}
		ResourceTaskEnd resourceTaskEnd = get_ResourceTaskEnd();
		if(resourceTaskEnd != null)
		{
			Service service = resourceTaskEnd.get_Service();
			if(service != null)
				return service;
		}
		return null;
	}
	public Assembler get_Assembler()
	{
		Seize seize = get_Seize();
		if(seize != null)
		{
			Assembler assembler = seize.get_Assembler();
			if(assembler != null)
				return assembler;
		}
		Release release = get_Release();
		if(release != null)
		{
			Assembler assembler = release.get_Assembler();
			if(assembler != null)
				return assembler;
		}
		ResourceTaskEnd resourceTaskEnd = get_ResourceTaskEnd();
		if(resourceTaskEnd != null)
		{
			Assembler assembler = resourceTaskEnd.get_Assembler();
			if(assembler != null)
				return assembler;
		}
		return null;
	}
	public Downtime get_Downtime()
	{
		Seize seize = get_Seize();
		if(seize != null)
		{
			Downtime downtime = seize.get_Downtime();
			if(downtime != null)
				return downtime;
		}
		Release release = get_Release();
		if(release != null)
		{
			Downtime downtime = release.get_Downtime();
			if(downtime != null)
				return downtime;
		}
		ResourceTaskEnd resourceTaskEnd = get_ResourceTaskEnd();
		if(resourceTaskEnd != null)
		{
			Downtime downtime = resourceTaskEnd.get_Downtime();
			if(downtime != null)
				return downtime;
		}
		return null;
	}
	/**
	 * Consults only the enclosing Release and then ResourceTaskEnd; a Seize is not asked.
	 */
	public PMLSettings get_PMLSettings()
	{
		Release release = get_Release();
		if(release != null)
		{
			PMLSettings pMLSettings = release.get_PMLSettings();
			if(pMLSettings != null)
				return pMLSettings;
		}
		ResourceTaskEnd resourceTaskEnd = get_ResourceTaskEnd();
		if(resourceTaskEnd != null)
		{
			PMLSettings pMLSettings = resourceTaskEnd.get_PMLSettings();
			if(pMLSettings != null)
				return pMLSettings;
		}
		return null;
	}
	/**
	 * Adds the delay to the superclass's list, creating a new list when the superclass returns
	 * null.
	 */
	@Override
	public List<Object> getEmbeddedObjects()
	{
		List<Object> embeddedObjects = super.getEmbeddedObjects();
		if(embeddedObjects == null)
			embeddedObjects = new LinkedList<>();
		embeddedObjects.add(delay);
		return embeddedObjects;
	}
	@Override
	public AgentList<? extends MoveTo> getPopulation()
	{
		return (AgentList<? extends MoveTo>)super.getPopulation();
	}
	@Override
	public List<? extends MoveTo> agentsInRange(double distance)
	{
		return (List<? extends MoveTo>)super.agentsInRange(distance);
	}

	/**
	 * Ports are destroyed before the delay, and the superclass last.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy()
	{
		out.onDestroy();
		in.onDestroy();
		delay.onDestroy();
		super.onDestroy();
	}
	/**
	 * The block finishes before its embedded delay.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doFinish()
	{
		super.doFinish();
		delay.doFinish();
	}
	/**
	 * Shared by all agents moving out of this block; each event first restores a saved speed where
	 * applicable and then settles the agent's place in the delay.
	 */
	private class ArrivalHandler implements ArrivalCallback, Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * A destroyed agent is taken out of the delay directly rather than released through
		 * stopDelay.
		 */
		public void onDestroy(Agent agent)
		{
			restoreSpeed(agent);
			delay.remove(agent);
		}

		/**
		 * A cancelled move removes the agent from the delay, unless the cancel came from suspend.
		 */
		public void onCancel(Agent agent)
		{
			restoreSpeed(agent);

			//a suspended agent stays in the block
			if(!delay.isSuspended(agent))
				delay.remove(agent);
		}

		/**
		 * A finished move releases the agent from the manual delay, the same step moveAgent takes
		 * after a jump.
		 */
		public void onArrival(Agent agent)
		{
			restoreSpeed(agent);
			delay.stopDelay(agent);
		}
	}
};
