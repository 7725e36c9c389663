/*
 * Moves each entering agent with a crane through a chain of embedded flowchart blocks, built and
 * wired in doCreate. The path is: entry, a zero delay, an optional crane seize with a loading
 * delay, then the movement itself. The movement is either a task given to a new-style crane
 * controller while the agent waits in a manual delay, or a handover to an old-style controller
 * that later hands the agent back. After the move the agent is placed at its destination or put
 * onto a conveyor, optionally unloaded and released, and sent out; canceled agents leave through
 * the ccl port instead. All steps share the agentStates map, which holds each agent's stage,
 * destination, crane and cached time and height values.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.OverheadCraneBridge;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;
import com.miremex.libraries.processmodeling.SelectOutput;

import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Moves agents by a crane to a destination: an attractor, a node, a conveyor offset,
 * a position on a conveyor, an (x,y,z) point or another agent.
 */
public class MoveByCrane<T extends Agent>
    extends MHLBlock_xjal
    implements AgentPositionUpdater, CraneMovementStrategy<T>, ResourceCompatibleBlock
{

	/**
	 * Aliases of the SeizeCrane destination kinds, so that this block and its embedded seize block
	 * compare the same enum values in the destination switches.
	 */
	public static final SeizeCrane.DestinationType DEST_ATTRACTOR = SeizeCrane.DEST_ATTRACTOR;
	public static final SeizeCrane.DestinationType DEST_NODE = SeizeCrane.DEST_NODE;
	public static final SeizeCrane.DestinationType DEST_XYZ = SeizeCrane.DEST_XYZ;
	public static final SeizeCrane.DestinationType DEST_POSITION_ON_CONVEYOR = SeizeCrane.DEST_POSITION_ON_CONVEYOR;
	public static final SeizeCrane.DestinationType DEST_CONVEYOR = SeizeCrane.DEST_CONVEYOR;
	public static final SeizeCrane.DestinationType DEST_AGENT = SeizeCrane.DEST_AGENT;
	/**
	 * Aliases of the ReleaseCrane moving policies, returned by returnToInitialPositionPolicy and
	 * passed on to the embedded release block.
	 */
	public static final ReleaseCrane.CraneReleaseMovingPolicy MP_STAYS_WHERE_IT_IS = ReleaseCrane.MP_STAYS_WHERE_IT_IS;
	public static final ReleaseCrane.CraneReleaseMovingPolicy MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS = ReleaseCrane.MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS;
	/**
	 * Shared completion callback for movement tasks and release requests given to new-style
	 * controllers; it is recreated both in doCreate and in setupPlainVariables_xjal, so it exists
	 * on either path before any agent moves.
	 */
	private CraneDoneListener doneListener;
	// states of the agents currently in the block
	private transient @MireMexCustomSerialization LinkedHashMap<Agent, AgentState> agentStates = new LinkedHashMap<Agent, AgentState>();
	
	/**
	 * Type of destination the agent is moved to.
	 * <p>
	 * Can be: <b>Attractor</b>, <b>Node</b>, <b>Agent</b>, <b>(x,y,z) point in space</b>, <b>offset on a conveyor</b>, <b>position on a conveyor</b>.
	 */
	public SeizeCrane.DestinationType destinationType;
	/**
	 * Specifies whether the crane movement takes a user defined operation time
	 * instead of the time the crane actually needs to move.
	 */
	public boolean useOperationTime;
	/**
	 * Specifies whether the crane is seized by this block.
	 * <p>
	 * If cleared, the agent must already have a seized crane.
	 */
	public boolean seizeCrane;
	/**
	 * Specifies whether crane requests use the <b>Priority</b> parameter.
	 */
	public boolean customPriority;
	/**
	 * Specifies whether the crane is released by this block after unloading.
	 */
	public boolean releaseCrane;

	@MireMexInternalCodegenAPI
	public SeizeCrane.DestinationType _destinationType_DefaultValue_xjal() {
		return DEST_NODE;
	}
	
	/**
	 * A repeated value returns at once; otherwise the new value is stored first and the hook then
	 * reports that this parameter cannot be changed while the model runs, before onChange is
	 * fired.
	 */
	public void set_destinationType(SeizeCrane.DestinationType value) {
		if(value == this.destinationType) return;

		SeizeCrane.DestinationType oldValue = this.destinationType;
		this.destinationType = value;

		rejectDestinationTypeChange(oldValue);

		onChange();
	}
	
	/**
	 * Runs the same rejection hook with the current value, so applying the parameter at run time
	 * is reported in the same way as calling the setter.
	 */
	protected void applyDestinationType() {
		rejectDestinationTypeChange(destinationType);
	}
	
	/**
	 * Calls error with the "cannot be changed dynamically" message on every call; the oldValue
	 * argument is not read.
	 */
	@MireMexInternalCodegenAPI
	protected void rejectDestinationTypeChange(SeizeCrane.DestinationType oldValue) {
		error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("destinationType"));
	}
	
	/**
	 * Default returns null, and createAttractorLocation raises a "not specified" error on null, so
	 * this must be overridden whenever destinationType is DEST_ATTRACTOR.
	 */
	public Attractor destinationAttractor(T agent) {
		return null;
	}
	
	/**
	 * Default returns null; createNodeLocation reports the missing node when destinationType is
	 * DEST_NODE and this is not overridden.
	 */
	public Node destinationNode(T agent) {
		return null;
	}
	
	/**
	 * Read only by createConveyorLocation for DEST_CONVEYOR; a null result is reported there as a
	 * missing parameter.
	 */
	public ConveyorPath destinationConveyor(T agent) {
		return null;
	}
	
	/**
	 * When this returns false, createConveyorLocation measures the offset back from the conveyor's
	 * end instead of from its start.
	 */
	public boolean destinationConveyorOffsetFromBeginning(T agent) {
		return true;
	}
	
	/**
	 * Offset in meters; createConveyorLocation reads it through the unit overload below and
	 * rejects negative values.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double destinationConveyorOffset(T agent) {
		return 0;
	}
	
	/**
	 * Converts the meter value into the requested units, for example 2.5 m requested in
	 * centimeters gives 250.
	 */
	public final double destinationConveyorOffset(T agent, LengthUnits units) {
		return METER.convertTo(destinationConveyorOffset(agent), units);
	}
	
	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_destinationConveyorOffset() {
		return METER;
	}
	
	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_destinationConveyorOffset() {
		return METER;
	}
	
	/**
	 * Read only for DEST_POSITION_ON_CONVEYOR; its conveyor and its offset in meters become the
	 * agent's destination.
	 */
	public PositionOnConveyor destinationPositionOnConveyor(T agent) {
		return null;
	}
	
	/**
	 * Passed through to the embedded conveyorEnter block, so it only matters when the destination
	 * is on a conveyor.
	 */
	public boolean changeOrientation(T agent) {
		return false;
	}
	
	public AgentOrientation orientation(T agent) {
		return AGENT_ORIENTATION_FRONT;
	}
	
	/**
	 * The three coordinates are read together by createXyzLocation for DEST_XYZ, before any level
	 * or network height is added to z.
	 */
	public double destinationX(T agent) {
		return 0;
	}
	
	public double destinationY(T agent) {
		return 0;
	}
	
	public double destinationZ(T agent) {
		return 0;
	}
	
	/**
	 * Chooses in createXyzLocation whether the point belongs to destinationNetwork or to
	 * destinationLevel.
	 */
	public boolean destinationInNetwork(T agent) {
		return false;
	}
	
	public INetwork destinationNetwork(T agent) {
		return null;
	}
	
	public Level destinationLevel(T agent) {
		return null;
	}
	
	/**
	 * Read by createAgentLocation for DEST_AGENT; the returned agent must have a space, or an
	 * error is raised there.
	 */
	public Agent destinationAgent(Agent agent) {
		return null;
	}
	
	/**
	 * Height in meters used by AgentState.getSafeHeight2, which calls it at most once per agent
	 * and raises an error on NaN or on a value above the seized crane's height.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double safeHeight(T agent, Crane seizedCrane) {
		return 1;
	}
	
	public final double safeHeight(T agent, Crane seizedCrane, LengthUnits units) {
		return METER.convertTo(safeHeight(agent, seizedCrane), units);
	}
	
	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_safeHeight() {
		return METER;
	}
	
	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_safeHeight() {
		return METER;
	}
	
	@MireMexInternalCodegenAPI
	public boolean _useOperationTime_DefaultValue_xjal() {
		return false;
	}
	
	/**
	 * Follows the same pattern as set_destinationType: a repeated value returns early, and any
	 * real change goes through the rejection hook before onChange.
	 */
	public void set_useOperationTime(boolean value) {
		if(value == this.useOperationTime) return;

		boolean oldValue = this.useOperationTime;
		this.useOperationTime = value;

		rejectUseOperationTimeChange(oldValue);

		onChange();
	}
	
	protected void applyUseOperationTime() {
		rejectUseOperationTimeChange(useOperationTime);
	}
	
	/**
	 * Reports the change as not allowed, then copies the current value into the embedded seize
	 * block so that block still matches this one.
	 */
	@MireMexInternalCodegenAPI
	protected void rejectUseOperationTimeChange(boolean oldValue) {
		error(MaterialHandlingMessages.ErrorMessage.PARAMETER_CANNOT_BE_CHANGED_DYNAMICALLY.getFormattedText("useOperationTime"));
		seize.set_useOperationTime(useOperationTime);
	}
	
	/**
	 * Total time in minutes for the whole crane operation when useOperationTime is set; AgentState
	 * converts it to seconds, for example 2 minutes becomes 120 s, and getMovementTime subtracts
	 * the loading and unloading times from it.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.MINUTE)
	public double operationTime(T agent) {
		return 1;
	}
	
	public final double operationTime(T agent, TimeUnits units) {
		return MINUTE.convertTo(operationTime(agent), units);
	}
	
	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_operationTime() {
		return MINUTE;
	}
	
	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_operationTime() {
		return MINUTE;
	}
	
	@MireMexInternalCodegenAPI
	public boolean _seizeCrane_DefaultValue_xjal() {
		return true;
	}
	
	/**
	 * The hook is empty; the flag takes effect when read per agent by isSeizeCraneNeeded, by the
	 * AgentState constructor and by getMovementTime.
	 */
	public void set_seizeCrane(boolean value) {
		if(value == this.seizeCrane) return;

		boolean oldValue = this.seizeCrane;
		this.seizeCrane = value;

		onSeizeCraneChanged(oldValue);

		onChange();
	}
	
	protected void applySeizeCrane() {
		onSeizeCraneChanged(seizeCrane);
	}
	
	@MireMexInternalCodegenAPI
	protected void onSeizeCraneChanged(boolean oldValue) {
	}
	
	/**
	 * Crane to seize when seizeCrane is set; the AgentState constructor calls it when the agent
	 * enters and raises an error if it returns null.
	 */
	public Crane crane(T agent) {
		return null;
	}
	
	/**
	 * Loading time in seconds, cached per agent by AgentState.getLoadingTime; negative or NaN
	 * values raise an error.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double loadingTime(T agent) {
		return 0;
	}
	
	public final double loadingTime(T agent, TimeUnits units) {
		return SECOND.convertTo(loadingTime(agent), units);
	}
	
	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_loadingTime() {
		return SECOND;
	}
	
	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_loadingTime() {
		return SECOND;
	}
	
	@MireMexInternalCodegenAPI
	public boolean _customPriority_DefaultValue_xjal() {
		return false;
	}
	
	/**
	 * Besides storing the flag, a change is pushed straight into the embedded seize block through
	 * propagateCustomPriority.
	 */
	public void set_customPriority(boolean value) {
		if(value == this.customPriority) return;

		boolean oldValue = this.customPriority;
		this.customPriority = value;

		propagateCustomPriority(oldValue);

		onChange();
	}
	
	protected void applyCustomPriority() {
		propagateCustomPriority(customPriority);
	}
	
	/**
	 * Copies the current customPriority into the seize block; the oldValue argument is not read.
	 */
	@MireMexInternalCodegenAPI
	protected void propagateCustomPriority(boolean oldValue) {
		seize.set_customPriority(customPriority);
	}
	
	/**
	 * Forwarded to the seize block by seizePriority for each crane request.
	 */
	public double priority(T agent) {
		return 0;
	}
	
	@MireMexInternalCodegenAPI
	public boolean _releaseCrane_DefaultValue_xjal() {
		return true;
	}
	
	/**
	 * The hook is empty; the flag is read per agent by isReleaseCraneNeeded, which decides between
	 * unloading with release and direct exit.
	 */
	public void set_releaseCrane(boolean value) {
		if(value == this.releaseCrane) return;

		boolean oldValue = this.releaseCrane;
		this.releaseCrane = value;

		onReleaseCraneChanged(oldValue);

		onChange();
	}
	
	protected void applyReleaseCrane() {
		onReleaseCraneChanged(releaseCrane);
	}
	
	@MireMexInternalCodegenAPI
	protected void onReleaseCraneChanged(boolean oldValue) {
	}
	
	/**
	 * Unloading time in seconds, cached per agent by AgentState.getUnloadingTime with the same
	 * non-negative check as loading.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.SECOND)
	public double unloadingTime(T agent) {
		return 0;
	}
	
	public final double unloadingTime(T agent, TimeUnits units) {
		return SECOND.convertTo(unloadingTime(agent), units);
	}
	
	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsForCodeOf_unloadingTime() {
		return SECOND;
	}
	
	@MireMexInternalCodegenAPI
	public TimeUnits getUnitsOf_unloadingTime() {
		return SECOND;
	}
	
	/**
	 * Forwarded to the embedded release block through releaseMovingPolicy each time it releases a
	 * crane.
	 */
	public ReleaseCrane.CraneReleaseMovingPolicy returnToInitialPositionPolicy(Crane crane) {
		return MP_STAYS_WHERE_IT_IS;
	}
	
	/**
	 * Called when the agent arrives at the block, before it enters. Empty by default.
	 */
	public void onAtEnter(T agent) {
	}
	
	/**
	 * Called when the agent enters the block. Empty by default.
	 */
	public void onEnter(T agent) {
	}
	
	/**
	 * Called when the agent is about to exit the block. Empty by default.
	 */
	public void onAtExit(T agent) {
	}
	
	/**
	 * Called when the agent exits the block. Empty by default.
	 */
	public void onExit(T agent) {
	}
	
	/**
	 * Called when the agent is canceled. Empty by default.
	 */
	public void onCancel(T agent) {
	}
	
	/**
	 * Called when the agent is removed (by remove method). Empty by default.
	 */
	public void onRemove(T agent) {
	}
	
	/**
	 * Called when the crane is seized. Empty by default.
	 */
	public void onSeize(T agent, Crane crane) {
	}
	
	/**
	 * Called when the crane is released. Empty by default.
	 */
	public void onRelease(T agent, Crane crane) {
	}
	
	/**
	 * Called when the crane starts unloading the agent. Empty by default.
	 */
	public void onUnloadingStarted(T agent, Crane crane) {
	}
	
	/**
	 * Called when the crane has unloaded the agent. Empty by default.
	 */
	public void onUnloadingFinished(T agent, Crane crane) {
	}
	/**
	 * Resets all five parameters from their default-value methods after the superclass defaults,
	 * without running any setter hooks.
	 */
	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		this.destinationType = _destinationType_DefaultValue_xjal();
		this.useOperationTime = _useOperationTime_DefaultValue_xjal();
		this.seizeCrane = _seizeCrane_DefaultValue_xjal();
		this.customPriority = _customPriority_DefaultValue_xjal();
		this.releaseCrane = _releaseCrane_DefaultValue_xjal();
	}

	/**
	 * With withSetters the setter runs, including its change hook, so destinationType and
	 * useOperationTime raise an error on a real change; without it the field is assigned directly.
	 * Unknown names go to the superclass.
	 */
	@Override
	public boolean setParameter(String name, Object value, boolean withSetters) {
		switch(name) {
			case "destinationType":
				if(withSetters) this.set_destinationType((SeizeCrane.DestinationType) value);
				else this.destinationType = (SeizeCrane.DestinationType) value;
				return true;
			case "useOperationTime":
				if(withSetters) this.set_useOperationTime((boolean) value);
				else this.useOperationTime = (boolean) value;
				return true;
			case "seizeCrane":
				if(withSetters) this.set_seizeCrane((boolean) value);
				else this.seizeCrane = (boolean) value;
				return true;
			case "customPriority":
				if(withSetters) this.set_customPriority((boolean) value);
				else this.customPriority = (boolean) value;
				return true;
			case "releaseCrane":
				if(withSetters) this.set_releaseCrane((boolean) value);
				else this.releaseCrane = (boolean) value;
				return true;
			default:
				return super.setParameter(name, value, withSetters);
		}

	}

	/**
	 * Boolean parameters are boxed before the unchecked cast to the caller's type; names not
	 * matched here are looked up in the superclass.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getParameter(String name) {
		switch(name) {
			case "destinationType":
				return (T) destinationType;
			case "useOperationTime":
				return (T) (Boolean) useOperationTime;
			case "seizeCrane":
				return (T) (Boolean) seizeCrane;
			case "customPriority":
				return (T) (Boolean) customPriority;
			case "releaseCrane":
				return (T) (Boolean) releaseCrane;
		}
		return super.getParameter(name);
	}

	/**
	 * Built lazily by getParameterNames and shared by all instances, since the list depends only
	 * on the class.
	 */
	@MireMexInternalCodegenAPI
	private static String[] parameterNameCache;
	/**
	 * On the first call, appends this block's five parameter names to the superclass names and
	 * caches the array; later calls return that same array.
	 */
	@Override
	public String[] getParameterNames() {
		if(parameterNameCache == null) {
			List<String> list = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
			list.add("destinationType");
			list.add("useOperationTime");
			list.add("seizeCrane");
			list.add("customPriority");
			list.add("releaseCrane");
			parameterNameCache = list.toArray(new String[list.size()]);
		}
		return parameterNameCache;
	}

	/**
	 * Built once for the class from MoveByCrane.class and returned by getElementDesciptors for
	 * every instance.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(MoveByCrane.class);

	@MireMexInternalCodegenAPI
	@Override
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	@MireMexInternalCodegenAPI
	protected static final int baseIndex = 0;

	/**
	 * Sends the agent to conveyorEnter if its destination is on a conveyor, otherwise places it at the destination.
	 */
	public SelectOutput<T> destinationIsConveyor;
	/**
	 * Passes the agent to the "out" port.
	 */
	public PlainTransfer<T> plainTransfer;
	/**
	 * Puts the agent onto the destination conveyor.
	 */
	public ConveyorEnter_xjal<T> conveyorEnter;
	/**
	 * Seizes the crane for the agent.
	 */
	public SeizeCrane<T> seize;
	/**
	 * Releases the crane after unloading.
	 */
	public ReleaseCrane<T> release;
	/**
	 * Checks whether the crane should be released by this block.
	 */
	public SelectOutput<Agent> releaseNeeded;
	/**
	 * Checks whether the crane should be seized by this block.
	 */
	public SelectOutput<T> seizeNeeded;
	/**
	 * Holds the agent for the loading time.
	 */
	public Delay<T> loading;
	/**
	 * Holds the agent for the unloading time.
	 */
	public Delay<T> unloading;
	/**
	 * Accepts agents entering the block.
	 */
	public PlainTransfer<T> plainTransfer1;
	/**
	 * Holds the agent while the crane controller moves it; the delay is stopped when the movement is done.
	 */
	public Delay<Agent> movingByOverhead;
	/**
	 * Entry point for canceled agents.
	 */
	public Enter<T> cancelExit;
	/**
	 * Sends the agent to movingByOverhead if its crane controller is a new one, otherwise to toJibController.
	 */
	public SelectOutput<Agent> selectOutput;
	/**
	 * Hands the agent over to an old crane controller.
	 */
	public Exit<T> toJibController;
	/**
	 * Accepts agents returned by the crane controller.
	 */
	public Enter<T> fromCraneController;
	/**
	 * Zero delay before the crane is seized.
	 */
	public Delay<Agent> delay;
	/**
	 * Releases the crane of a canceled agent.
	 */
	public ReleaseCrane<T> releaseCancel;
	/**
	 * Zero delay after the crane of a canceled agent is released.
	 */
	public Delay<Agent> delay1;
	/**
	 * Checks whether the crane of a canceled agent has to be released.
	 */
	public SelectOutput<Agent> cancelReleaseNeeded;
	@MireMexInternalCodegenAPI
	protected static final Font defaultFont = new Font("SansSerif", 0, 10);
	@MireMexInternalCodegenAPI
	protected static final Font leftFont = defaultFont;
	@MireMexInternalCodegenAPI
	protected static final Font rightFont = defaultFont;
	@MireMexInternalCodegenAPI
	protected static final int code2 = 2;
	@MireMexInternalCodegenAPI
	protected static final int code3 = 3;
	@MireMexInternalCodegenAPI
	protected static final int code4 = 4;
	@MireMexInternalCodegenAPI
	protected static final int code5 = 5;
	@MireMexInternalCodegenAPI
	protected static final int code6 = 6;
	@MireMexInternalCodegenAPI
	protected static final int code7 = 7;
	@MireMexInternalCodegenAPI
	protected static final int code8 = 8;
	@MireMexInternalCodegenAPI
	protected static final int code9 = 9;
	@MireMexInternalCodegenAPI
	protected static final int code10 = 10;
	@MireMexInternalCodegenAPI
	protected static final int code11 = 11;
	@MireMexInternalCodegenAPI
	protected static final int code12 = 12;
	@MireMexInternalCodegenAPI
	protected static final int code13 = 13;
	@MireMexInternalCodegenAPI
	protected static final int code14 = 14;
	@MireMexInternalCodegenAPI
	protected static final int code15 = 15;
	@MireMexInternalCodegenAPI
	protected static final int code16 = 16;
	@MireMexInternalCodegenAPI
	protected static final int code17 = 17;
	protected ShapeText sizeText;
	protected ShapeText outCountText;
	protected ShapeText inCountText;
	protected ShapeGroup countersGroup;
	protected ShapeRectangle bodyRectangle;
	protected ShapeRectangle capacityBar;
	protected ShapePolyLine craneFrame;
	protected ShapeLine craneRope;
	protected ShapeArc hookArc;
	protected ShapeOval hookOval;
	protected ShapePolyLine trolley;
	protected ShapeLine cable;
	protected ShapeGroup craneIcon;
	protected ShapePolyLine arrow;
	protected ShapeLine arrowTick;
	protected Level level;
	private Level[] levels;
	/**
	 * in feeds plainTransfer1, out is fed by plainTransfer, and ccl receives canceled agents from
	 * delay1 or from cancelReleaseNeeded; the mappings are set in doCreate.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	public FlowchartMappedPort out = new FlowchartMappedPort(this);
	public Port<Object, Object> ccl = new Port(this);
	/**
	 * Set by initStoreRetrieve to the owner when the owner is a Store or a Retrieve, and to null
	 * otherwise.
	 */
	public @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE) transient Store store;
	public @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE) transient Retrieve retrieve;

	/**
	 * Routes agents with a conveyor destination to conveyorEnter; any other agent is moved to its
	 * destination location by handleNotConveyor as it takes the false exit.
	 */
	protected SelectOutput<T> createDestinationIsConveyor() {
		SelectOutput<T> element = new SelectOutput<T>(getEngine(), this, null) {
			
			@MireMexInternalCodegenAPI
			@Override	
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
			@Override
			public boolean condition(T agent) {
				return isDestinationConveyor(this, agent);
			}
			
			@Override
			public void onExitFalse(T agent) {
				handleNotConveyor(this, agent);
			}
		};
		return element;
	}
	/**
	 * Makes the split a plain condition on isDestinationConveyor rather than a probability.
	 */
	private void configureDestinationIsConveyor(SelectOutput<T> element, TableInput table) {
		element.conditionIsProbabilistic = false;
	}
	@MireMexInternalCodegenAPI
	private void setupDestinationIsConveyor(SelectOutput<T> element, TableInput table) {
		
	}
	/**
	 * This transfer is the block's exit: its arrival hook fires this block's onAtExit, and its
	 * entry hook drops the agent's state and fires onExit.
	 */
	protected PlainTransfer<T> createPlainTransfer() {
		PlainTransfer<T> element = new PlainTransfer<T>(getEngine(), this, null) {
			
			@MireMexInternalCodegenAPI
			@Override	
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
			@Override
			public void onAtEnter(T agent) {
				handleTransferAtExit(this, agent);
			}
			
			@Override
			public void onEnter(T agent) {
				handleTransferExit(this, agent);
			}
		};
		return element;
	}
	private void configurePlainTransfer(PlainTransfer<T> element, TableInput table) {
		
	}
	@MireMexInternalCodegenAPI
	private void setupPlainTransfer(PlainTransfer<T> element, TableInput table) {
		// Speed of the exit transfer, 10 meters per second.
		element.setSpeed(10, MPS);
	}
	/**
	 * The conveyor entry takes its location from the agent's stored destination and its
	 * orientation settings from this block's parameters, and marks the agent's stage as
	 * CONVEYOR_ENTER on entry.
	 */
	protected ConveyorEnter_xjal<T> createConveyorEnter() {
		ConveyorEnter_xjal<T> element = new ConveyorEnter_xjal<T>(getEngine(), this, null) {
			
			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
			@Override
			public ILocation location(T agent) {
				return conveyorLocation(this, agent);
			}
			
			@Override
			public boolean changeOrientation(T agent) {
				return conveyorChangeOrientation(this, agent);
			}
			
			@Override
			public AgentOrientation orientation(T agent) {
				return conveyorOrientation(this, agent);
			}
			
			@Override
			public void onEnter(T agent) {
				handleConveyorEnter(this, agent);
			}
		};
		return element;
	}
	private void configureConveyorEnter(ConveyorEnter_xjal<T> element, TableInput table) {
		
	}
	@MireMexInternalCodegenAPI
	private void setupConveyorEnter(ConveyorEnter_xjal<T> element, TableInput table) {
		
	}
	/**
	 * The embedded seize block asks this block for the hook point, the crane, the movement time,
	 * the priority and the safe height, so all per-agent values come from agentStates rather than
	 * from the seize block's own parameters.
	 */
	protected SeizeCrane<T> createSeize() {
		SeizeCrane<T> element = new SeizeCrane<T>(getEngine(), this, null) {
			
			@Override
			Point getHookOffset(T agent) {
				return getHookDestinationPoint(agent);
			}
			
			@Override
			public Crane crane(T agent) {
				return seizeCraneOf(this, agent);
			}
			
			@Override
			public double operationTime(T agent) {
				return seizeMovementTime(this, agent);
			}
			
			@Override
			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_operationTime() {
				return SECOND;
			}
			@Override
			public double priority(T agent) {
				return seizePriority(this, agent);
			}
			
			@Override
			public double safeHeight(Agent agent, Crane seizedCrane) {
				return seizeSafeHeight(this, agent, seizedCrane);
			}
			
			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_safeHeight() {
				return METER;
			}
			@Override
			public void onEnter(T agent) {
				handleSeizeEnter(this, agent);
			}
			
			@Override
			public void onSeize(T agent, Crane crane) {
				handleSeize(this, agent, crane);
			}
		};
		return element;
	}
	/**
	 * The destination is fixed to DEST_AGENT because getHookOffset is overridden to return this
	 * block's own hook point; useOperationTime and customPriority are copied once, at creation
	 * time.
	 */
	private void configureSeize(SeizeCrane<T> element, TableInput table) {
		element.destinationType = DEST_AGENT;
		element.useOperationTime = useOperationTime;
		element.customPriority = customPriority;
	}
	@MireMexInternalCodegenAPI
	private void setupSeize(SeizeCrane<T> element, TableInput table) {
		
	}
	/**
	 * The embedded release block takes its moving policy and safe height from this block and
	 * reports each release through onRelease.
	 */
	protected ReleaseCrane<T> createRelease() {
		ReleaseCrane<T> element = new ReleaseCrane<T>(getEngine(), this, null) {
			
			@Override
			public ReleaseCrane.CraneReleaseMovingPolicy returnToInitialPositionPolicy(Crane crane) {
				return releaseMovingPolicy(this, crane);
			}
			
			@Override
			public double safeHeight(T agent, Crane crane) {
				return releaseSafeHeight(this, agent, crane);
			}
			
			@Override
			@MireMexInternalCodegenAPI
			public LengthUnits getUnitsForCodeOf_safeHeight() {
				return METER;
			}
			@Override
			public void onRelease(T agent, Crane crane) {
				handleRelease(this, agent, crane);
			}
		};
		return element;
	}
	private void configureRelease(ReleaseCrane<T> element, TableInput table) {
		
	}
	@MireMexInternalCodegenAPI
	private void setupRelease(ReleaseCrane<T> element, TableInput table) {
		
	}
	/**
	 * Agents taking the true exit go to unloading and release; on the false exit an overhead
	 * bridge is set to WAITING, because the crane stays with the agent.
	 */
	protected SelectOutput<Agent> createReleaseNeeded() {
		SelectOutput<Agent> element = new SelectOutput<Agent>(getEngine(), this, null) {
			
			@Override
			public boolean condition(Agent agent) {
				return isReleaseCraneNeeded(this, agent);
			}
			
			@Override
			public void onExitFalse(Agent agent) {
				handleReleaseNeededFalse(this, agent);
			}
		};
		return element;
	}
	private void configureReleaseNeeded(SelectOutput<Agent> element, TableInput table) {
		element.conditionIsProbabilistic = false;
	}
	@MireMexInternalCodegenAPI
	private void setupReleaseNeeded(SelectOutput<Agent> element, TableInput table) {
		
	}
	/**
	 * The false exit is taken when this block does not seize; checkSeizedCrane then requires the
	 * agent to already hold a crane.
	 */
	protected SelectOutput<T> createSeizeNeeded() {
		SelectOutput<T> element = new SelectOutput<T>(getEngine(), this, null) {
			
			@Override
			public boolean condition(T agent) {
				return isSeizeCraneNeeded(this, agent);
			}
			
			@Override
			public void onExitFalse(T agent) {
				checkSeizedCrane(this, agent);
			}
		};
		return element;
	}
	private void configureSeizeNeeded(SelectOutput<T> element, TableInput table) {
		element.conditionIsProbabilistic = false;
	}
	@MireMexInternalCodegenAPI
	private void setupSeizeNeeded(SelectOutput<T> element, TableInput table) {
		
	}
	/**
	 * Holds the agent for its cached loading time in seconds; entry sets the LOADING stage and
	 * exit notifies the crane that it has loaded the agent.
	 */
	protected Delay<T> createLoading() {
		Delay<T> element = new Delay<T>(getEngine(), this, null) {
			
			@Override
			public double delayTime(T agent) {
				return loadingDelayTime(this, agent);
			}
			
			@Override
			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}
			@Override
			public void onEnter(T agent, double timeout) {
				handleLoadingEnter(this, agent, timeout);
			}
			
			@Override
			public void onExit(T agent) {
				handleLoadingExit(this, agent);
			}
		};
		return element;
	}
	/**
	 * Uses the Delay defaults except that capacity is unlimited and the agent's location is not
	 * restored on exit, so the crane's animation position is kept.
	 */
	private void configureLoading(Delay<T> element, TableInput table) {
		element.type = element._type_DefaultValue_xjal();
		element.capacity = element._capacity_DefaultValue_xjal();
		element.maximumCapacity = true;
		element.entityLocation = element._entityLocation_DefaultValue_xjal();
		element.pushProtocol = element._pushProtocol_DefaultValue_xjal();
		element.restoreEntityLocationOnExit = false;
		element.forceStatisticsCollection = element._forceStatisticsCollection_DefaultValue_xjal();
	}
	@MireMexInternalCodegenAPI
	private void setupLoading(Delay<T> element, TableInput table) {
		
	}
	/**
	 * Holds the agent for its cached unloading time; entry fires onUnloadingStarted and exit
	 * notifies the crane and fires onUnloadingFinished.
	 */
	protected Delay<T> createUnloading() {
		Delay<T> element = new Delay<T>(getEngine(), this, null) {
			
			@Override
			public double delayTime(T agent) {
				return unloadingDelayTime(this, agent);
			}
			
			@Override
			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}
			@Override
			public void onEnter(T agent, double timeout) {
				handleUnloadingEnter(this, agent, timeout);
			}
			
			@Override
			public void onExit(T agent) {
				handleUnloadingExit(this, agent);
			}
		};
		return element;
	}
	private void configureUnloading(Delay<T> element, TableInput table) {
		element.type = element._type_DefaultValue_xjal();
		element.capacity = element._capacity_DefaultValue_xjal();
		element.maximumCapacity = true;
		element.entityLocation = element._entityLocation_DefaultValue_xjal();
		element.pushProtocol = element._pushProtocol_DefaultValue_xjal();
		element.restoreEntityLocationOnExit = false;
		element.forceStatisticsCollection = element._forceStatisticsCollection_DefaultValue_xjal();
	}
	@MireMexInternalCodegenAPI
	private void setupUnloading(Delay<T> element, TableInput table) {
		
	}
	/**
	 * This transfer is the block's entry: its arrival hook fires onAtEnter, and its entry hook
	 * creates the agent's AgentState, which also checks that a crane is available.
	 */
	protected PlainTransfer<T> createUnloadedTransfer() {
		PlainTransfer<T> element = new PlainTransfer<T>(getEngine(), this, null) {
			
			@MireMexInternalCodegenAPI
			@Override	
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
			@Override
			public void onAtEnter(T agent) {
				handleUnloadedTransferAtEnter(this, agent);
			}
			
			@Override
			public void onEnter(T agent) {
				handleUnloadedTransferEnter(this, agent);
			}
		};
		return element;
	}
	private void configureUnloadedTransfer(PlainTransfer<T> element, TableInput table) {
		
	}
	@MireMexInternalCodegenAPI
	private void setupUnloadedTransfer(PlainTransfer<T> element, TableInput table) {
		element.setSpeed(10, MPS);
	}
	/**
	 * Holds an agent while a new-style controller moves it; handleMovingByOverhead starts the
	 * crane task on entry.
	 */
	protected Delay<Agent> createMovingByOverhead() {
		Delay<Agent> element = new Delay<Agent>(getEngine(), this, null) {
			
			@Override
			public void onEnter(Agent agent, double timeout) {
				handleMovingByOverhead(this, agent, timeout);
			}
		};
		return element;
	}
	/**
	 * MANUAL type means the agent stays until stopDelay is called, which CraneDoneListener does
	 * when the cargo movement task is done.
	 */
	private void configureMovingByOverhead(Delay<Agent> element, TableInput table) {
		element.type = Delay.MANUAL;
		element.capacity = element._capacity_DefaultValue_xjal();
		element.maximumCapacity = true;
		element.entityLocation = element._entityLocation_DefaultValue_xjal();
		element.pushProtocol = element._pushProtocol_DefaultValue_xjal();
		element.restoreEntityLocationOnExit = false;
		element.forceStatisticsCollection = element._forceStatisticsCollection_DefaultValue_xjal();
	}
	@MireMexInternalCodegenAPI
	private void setupMovingByOverhead(Delay<Agent> element, TableInput table) {
		
	}
	/**
	 * Receives agents from passToCancelExit, drops their state and fires onCancel before the
	 * release check.
	 */
	protected Enter<T> createCancelExit() {
		Enter<T> element = new Enter<T>(getEngine(), this, null) {
			
			@Override
			public void onEnter(T agent) {
				handleCancelEnter(this, agent);
			}
		};
		return element;
	}
	private void configureCancelExit(Enter<T> element, TableInput table) {
		element.locationType = element._locationType_DefaultValue_xjal();
		element.locationXYZInNetwork = element._locationXYZInNetwork_DefaultValue_xjal();
		element.addToCustomPopulation = element._addToCustomPopulation_DefaultValue_xjal();
		element.pushProtocol = element._pushProtocol_DefaultValue_xjal();
	}
	@MireMexInternalCodegenAPI
	private void setupCancelExit(Enter<T> element, TableInput table) {
		
	}
	/**
	 * Chooses the crane controller path: true for a new-style controller, which goes to
	 * movingByOverhead, and false for an old one, which goes to toJibController. On entry the
	 * agent leaves any conveyor controller and its stage becomes CONTROLLER.
	 */
	protected SelectOutput<Agent> createSelectOutput() {
		SelectOutput<Agent> element = new SelectOutput<Agent>(getEngine(), this, null) {
			
			@Override
			public boolean condition(Agent agent) {
				return isControllerNew(this, agent);
			}
			
			@Override
			public void onEnter(Agent agent) {
				handleControllerSelected(this, agent);
			}
		};
		return element;
	}
	private void configureSelectOutput(SelectOutput<Agent> element, TableInput table) {
		element.conditionIsProbabilistic = false;
	}
	@MireMexInternalCodegenAPI
	private void setupSelectOutput(SelectOutput<Agent> element, TableInput table) {
		
	}
	/**
	 * Handing the agent out of the flowchart here gives it to an old-style controller, which
	 * receives this block as its parameter provider.
	 */
	protected Exit<T> createToJibController() {
		Exit<T> element = new Exit<T>(getEngine(), this, null) {
			
			@MireMexInternalCodegenAPI
			@Override	
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
			@Override
			public void onExit(T agent) {
				handleToJibExit(this, agent);
			}
		};
		return element;
	}
	private void configureToJibController(Exit<T> element, TableInput table) {
		
	}
	@MireMexInternalCodegenAPI
	private void setupToJibController(Exit<T> element, TableInput table) {
		
	}
	/**
	 * Re-entry point for agents coming back from an old-style controller through
	 * passToFromCraneController; they continue to destinationIsConveyor.
	 */
	protected Enter<T> createFromCraneController() {
		Enter<T> element = new Enter<T>(getEngine(), this, null) {
			
			@MireMexInternalCodegenAPI
			@Override	
			public boolean isLoggingToDB(LoggingType loggingType) {
				return false;
			}
		};
		return element;
	}
	private void configureFromCraneController(Enter<T> element, TableInput table) {
		element.locationType = element._locationType_DefaultValue_xjal();
		element.locationXYZInNetwork = element._locationXYZInNetwork_DefaultValue_xjal();
		element.addToCustomPopulation = element._addToCustomPopulation_DefaultValue_xjal();
		// Push protocol is off for this entry.
		element.pushProtocol = false;
	}
	@MireMexInternalCodegenAPI
	private void setupFromCraneController(Enter<T> element, TableInput table) {
		
	}
	/**
	 * Zero-second delay between entry and the seize check, so the seize starts in a later event
	 * and not inside the entry call.
	 */
	protected Delay<Agent> createDelay() {
		Delay<Agent> element = new Delay<Agent>(getEngine(), this, null) {
			
			@Override
			public double delayTime(Agent agent) {
				return releaseDelayTime(this, agent);
			}
			
			@Override
			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}
		};
		return element;
	}
	private void configureDelay(Delay<Agent> element, TableInput table) {
		element.type = element._type_DefaultValue_xjal();
		element.capacity = element._capacity_DefaultValue_xjal();
		element.maximumCapacity = true;
		element.entityLocation = element._entityLocation_DefaultValue_xjal();
		element.pushProtocol = element._pushProtocol_DefaultValue_xjal();
		element.restoreEntityLocationOnExit = false;
		element.forceStatisticsCollection = element._forceStatisticsCollection_DefaultValue_xjal();
	}
	@MireMexInternalCodegenAPI
	private void setupDelay(Delay<Agent> element, TableInput table) {
		
	}
	/**
	 * No callbacks are overridden, so releasing a canceled agent's crane uses the ReleaseCrane
	 * defaults and does not fire onRelease.
	 */
	protected ReleaseCrane<T> createReleaseCancel() {
		ReleaseCrane<T> element = new ReleaseCrane<T>(getEngine(), this, null);
		return element;
	}
	private void configureReleaseCancel(ReleaseCrane<T> element, TableInput table) {
		
	}
	@MireMexInternalCodegenAPI
	private void setupReleaseCancel(ReleaseCrane<T> element, TableInput table) {
		
	}
	/**
	 * Zero-second delay after a canceled agent's crane release, before the agent reaches ccl.
	 */
	protected Delay<Agent> createDelay1() {
		Delay<Agent> element = new Delay<Agent>(getEngine(), this, null) {
			
			@Override
			public double delayTime(Agent agent) {
				return cancelDelayTime(this, agent);
			}
			
			@Override
			@MireMexInternalCodegenAPI
			public TimeUnits getUnitsForCodeOf_delayTime() {
				return SECOND;
			}
		};
		return element;
	}
	private void configureDelay1(Delay<Agent> element, TableInput table) {
		element.type = element._type_DefaultValue_xjal();
		element.capacity = element._capacity_DefaultValue_xjal();
		element.maximumCapacity = true;
		element.entityLocation = element._entityLocation_DefaultValue_xjal();
		element.pushProtocol = element._pushProtocol_DefaultValue_xjal();
		element.restoreEntityLocationOnExit = false;
		element.forceStatisticsCollection = element._forceStatisticsCollection_DefaultValue_xjal();
	}
	@MireMexInternalCodegenAPI
	private void setupDelay1(Delay<Agent> element, TableInput table) {
		
	}
	/**
	 * Only agents whose crane extension still holds a crane go through releaseCancel; the rest go
	 * directly to ccl.
	 */
	protected SelectOutput<Agent> createCancelReleaseNeeded() {
		SelectOutput<Agent> element = new SelectOutput<Agent>(getEngine(), this, null) {
			
			@Override
			public boolean condition(Agent agent) {
				return isCancelReleaseNeeded(this, agent);
			}
			
		};
		return element;
	}
	private void configureCancelReleaseNeeded(SelectOutput<Agent> element, TableInput table) {
		element.conditionIsProbabilistic = false;
	}
	@MireMexInternalCodegenAPI
	private void setupCancelReleaseNeeded(SelectOutput<Agent> element, TableInput table) {
		
	}

	/**
	 * Reads the destination that getHookDestinationPoint stored earlier, so the agent must still
	 * have a state entry when it gets here.
	 */
	private boolean isDestinationConveyor(SelectOutput<T> output, T agent) {
		return agentStates.get(agent).isAtConveyor();
	}

	/**
	 * Puts the agent at its stored destination location, since without a conveyor no other block
	 * places it.
	 */
	private void handleNotConveyor(SelectOutput<T> output, T agent) {
		MHLLogger.debug(MoveByCrane.class, this, "destination is conveyor, agent " + agent);
		MarkupUtils.moveAgentToLocation(agent, agentStates.get(agent).location);
	}

	private void handleTransferAtExit(PlainTransfer<T> transfer, T agent) {
		onAtExit(agent);
	}

	/**
	 * Removing the state first means size and contains no longer count the agent when onExit runs.
	 */
	private void handleTransferExit(PlainTransfer<T> transfer, T agent) {
		agentStates.remove(agent);
		onExit(agent);
	}

	/**
	 * The conveyor entry position is the destination stored in the agent's state, so it matches
	 * the point the crane moved to.
	 */
	private ILocation conveyorLocation(ConveyorEnter_xjal<T> enter, T agent) {
		return agentStates.get(agent).location;
	}

	private boolean conveyorChangeOrientation(ConveyorEnter_xjal<T> enter, T agent) {
		return changeOrientation(agent);
	}

	private AgentOrientation conveyorOrientation(ConveyorEnter_xjal<T> enter, T agent) {
		return orientation(agent);
	}

	private void handleConveyorEnter(ConveyorEnter_xjal<T> enter, T agent) {
		agentStates.get(agent).state = CraneStage.CONVEYOR_ENTER;
	}

	/**
	 * The seize block receives the crane that AgentState recorded when the agent entered.
	 */
	private Crane seizeCraneOf(SeizeCrane<T> seizeBlock, T agent) {
		return seizedCraneOf(agent);
	}

	/**
	 * Each of the two crane legs gets half of what is left after loading and unloading: operation
	 * 120 s, loading 10 s and unloading 20 s give (120 - 30) / 2 = 45 s, which is then converted
	 * from seconds to minutes.
	 */
	private double seizeMovementTime(SeizeCrane<T> seizeBlock, T agent) {
		double movementTime = (agentOperationTime(agent) - (agentLoadingTime(agent) + agentUnloadingTime(agent))) / 2.0;
		return SECOND.convertTo(movementTime, MINUTE);
	}

	private double seizePriority(SeizeCrane<T> seizeBlock, T agent) {
		return priority(agent);
	}

	/**
	 * The agent argument is not read; the safe height is found through whichever agent has seized
	 * the given crane.
	 */
	private double seizeSafeHeight(SeizeCrane<T> seizeBlock, Agent agent, Crane seizedCrane) {
		return getSafeHeight(seizedCrane);
	}

	private void handleSeizeEnter(SeizeCrane<T> seizeBlock, T agent) {
		agentStates.get(agent).state = CraneStage.SEIZE;
	}

	/**
	 * Stores the seized crane in the agent's state before the user callback, so onSeize already
	 * sees it through seizedCraneOf and controllerOf.
	 */
	private void handleSeize(SeizeCrane<T> seizeBlock, T agent, Crane seizedCrane) {
		agentStates.get(agent).crane = seizedCrane;
		onSeize(agent, seizedCrane);
	}

	private ReleaseCrane.CraneReleaseMovingPolicy releaseMovingPolicy(ReleaseCrane<T> releaseBlock, Crane crane) {
		return returnToInitialPositionPolicy(crane);
	}

	/**
	 * Release uses the agent's own cached safe height, which is the same value seizeSafeHeight
	 * finds through the crane.
	 */
	private double releaseSafeHeight(ReleaseCrane<T> releaseBlock, T agent, Crane crane) {
		return getSafeHeight(agent);
	}

	private void handleRelease(ReleaseCrane<T> releaseBlock, T agent, Crane crane) {
		onRelease(agent, crane);
	}

	private boolean isReleaseCraneNeeded(SelectOutput<Agent> output, Agent agent) {
		return releaseCrane;
	}

	/**
	 * The agent leaves without a release, so an overhead bridge is marked WAITING with its
	 * new-style multi-controller.
	 */
	private void handleReleaseNeededFalse(SelectOutput<Agent> output, Agent agent) {
		Crane crane = CraneItemExtension.getExt(agent).getCrane();
		if (crane instanceof OverheadCraneBridge) {
			((OverheadCraneMultiController_xjal) controllerOf(agent))
				.setCycleState((OverheadCraneBridge) crane, OverheadCraneMultiController_xjal.CycleState.WAITING);
		}
	}

	private boolean isSeizeCraneNeeded(SelectOutput<T> output, T agent) {
		return seizeCrane;
	}

	/**
	 * Raises an error when this block does not seize and the agent's crane extension holds no
	 * crane.
	 */
	private void checkSeizedCrane(SelectOutput<T> output, T agent) {
		if (CraneItemExtension.getExt(agent).getCrane() == null) {
			error(MaterialHandlingMessages.ErrorMessage.AGENT_DOES_NOT_HAVE_SEIZED_CRANE.getFormattedText(agent));
		}
	}

	private double loadingDelayTime(Delay<T> delayBlock, T agent) {
		return agentLoadingTime(agent);
	}

	/**
	 * Sets the LOADING stage so remove and cancel know which inner block holds the agent; an
	 * overhead bridge also enters its LOADING cycle state.
	 */
	private void handleLoadingEnter(Delay<T> delayBlock, T agent, double timeout) {
		agentStates.get(agent).state = CraneStage.LOADING;
		Crane crane = CraneItemExtension.getExt(agent).getCrane();
		if (crane instanceof OverheadCraneBridge) {
			((OverheadCraneMultiController_xjal) controllerOf(agent))
				.setCycleState((OverheadCraneBridge) crane, OverheadCraneMultiController_xjal.CycleState.LOADING);
		}
	}

	/**
	 * Tells the crane the agent is now loaded; the crane is taken from the agent's extension, so
	 * the agent must hold a seized crane at this point.
	 */
	private void handleLoadingExit(Delay<T> delayBlock, T agent) {
		CraneItemExtension.getExt(agent).getCrane().onLoading(agent);
	}

	private double unloadingDelayTime(Delay<T> delayBlock, T agent) {
		return agentUnloadingTime(agent);
	}

	/**
	 * The user callback runs before the overhead bridge's cycle state is set to UNLOADING.
	 */
	private void handleUnloadingEnter(Delay<T> delayBlock, T agent, double timeout) {
		agentStates.get(agent).state = CraneStage.UNLOADING;
		Crane crane = CraneItemExtension.getExt(agent).getCrane();
		onUnloadingStarted(agent, crane);
		if (crane instanceof OverheadCraneBridge) {
			((OverheadCraneMultiController_xjal) controllerOf(agent))
				.setCycleState((OverheadCraneBridge) crane, OverheadCraneMultiController_xjal.CycleState.UNLOADING);
		}
	}

	private void handleUnloadingExit(Delay<T> delayBlock, T agent) {
		Crane crane = CraneItemExtension.getExt(agent).getCrane();
		crane.onUnloading(agent);
		onUnloadingFinished(agent, crane);
	}

	private void handleUnloadedTransferAtEnter(PlainTransfer<T> transfer, T agent) {
		onAtEnter(agent);
	}

	/**
	 * put replaces any earlier entry for the same agent, so an agent re-entering starts with fresh
	 * cached times and no stored destination.
	 */
	private void handleUnloadedTransferEnter(PlainTransfer<T> transfer, T agent) {
		agentStates.put(agent, new AgentState(agent));
		onEnter(agent);
	}

	/**
	 * Starts the crane movement for an agent that has just entered movingByOverhead; the agent
	 * stays there until CraneDoneListener stops its delay.
	 */
	@SuppressWarnings("unchecked")
	private void handleMovingByOverhead(Delay<Agent> delayBlock, Agent agent, double timeout) {
		ICraneController controller = controllerOf(agent);
		Point hookDestinationPoint = getHookDestinationPoint((T) agent);
		CraneItemExtension extension = CraneItemExtension.getExt(agent);
		// The reachability check uses the hook point, which already includes the agent's height in
		// pixels.
		if (!controller.isAccessible(extension.getCrane(), hookDestinationPoint)) {
			error(MaterialHandlingMessages.ErrorMessage.DESTINATION_IS_NOT_ACCESSIBLE.getFormattedText(agent, extension.getCrane().getFullName(), hookDestinationPoint));
		}
		if (controller instanceof ICraneControllerNew) {
			ICraneControllerNew newController = (ICraneControllerNew) controller;
			// Any tasks still queued for this agent, such as an earlier wait task, are dropped
			// before the new movement task is added.
			newController.discardAssociatedTasks(agent);
			double liftHeight = extension.getOffset();
			// Vertical clearance is the safe height plus the agent's own height, both in meters: 1
			// m safe height and a 0.5 m tall agent give 1.5 m.
			double safeHeight = getSafeHeight(extension.getCrane()) + agent.getHeight(METER);
			CraneCargoControl task;
			// In operation-time mode the task is given a fixed duration from getMovementTime;
			// otherwise the controller works the duration out from the crane's own motion.
			if (useOperationTime) {
				double movementTime = getMovementTime((T) agent);
				task = newController.createWithAgentMovementTask(seizedCraneOf(agent), agent, liftHeight, hookDestinationPoint, safeHeight, movementTime, doneListener);
			} else {
				task = newController.createWithAgentMovementTask(seizedCraneOf(agent), agent, liftHeight, hookDestinationPoint, safeHeight, doneListener);
			}
			// The task is queued before the agent is attached to the task's crane; completion is
			// reported to doneListener.
			newController.addTask(task);
			newController.attachAgent(task.getCrane(), agent, false);
		}
	}

	/**
	 * Dropping the state here means size and contains no longer count a canceled agent while it
	 * goes through the release check.
	 */
	private void handleCancelEnter(Enter<T> enter, T agent) {
		agentStates.remove(agent);
		onCancel(agent);
	}

	private boolean isControllerNew(SelectOutput<Agent> output, Agent agent) {
		return controllerOf(agent) instanceof ICraneControllerNew;
	}

	/**
	 * Leaving the conveyor controller first stops a conveyor from holding an agent that the crane
	 * is now lifting.
	 */
	private void handleControllerSelected(SelectOutput<Agent> output, Agent agent) {
		releaseConveyorController(agent);
		agentStates.get(agent).state = CraneStage.CONTROLLER;
	}

	/**
	 * Only an old-style controller takes the agent here; it returns the agent later through
	 * onCraneRequestDone and fromCraneController.
	 */
	private void handleToJibExit(Exit<T> exit, T agent) {
		ICraneController controller = controllerOf(agent);
		if (controller instanceof ICraneControllerOld) {
			ICraneControllerOld oldController = (ICraneControllerOld) controller;
			oldController.setParameterProvider(agent, this);
			oldController.take(agent);
		}
	}

	/**
	 * Zero seconds for the delay before seizeNeeded.
	 */
	private double releaseDelayTime(Delay<Agent> delayBlock, Agent agent) {
		return 0.0;
	}

	private double cancelDelayTime(Delay<Agent> delayBlock, Agent agent) {
		return 0.0;
	}

	/**
	 * Uses the agent's crane extension rather than agentStates, because handleCancelEnter has
	 * already removed the agent's state.
	 */
	private boolean isCancelReleaseNeeded(SelectOutput<Agent> output, Agent agent) {
		return CraneItemExtension.getExt(agent).getCrane() != null;
	}

	/**
	 * Maps each embedded block back to its field name by identity; anything else is resolved by
	 * the superclass.
	 */
	@Override
	public String getNameOf(Agent element) {
		if (element == destinationIsConveyor) {
			return "destinationIsConveyor";
		}
		if (element == plainTransfer) {
			return "plainTransfer";
		}
		if (element == conveyorEnter) {
			return "conveyorEnter";
		}
		if (element == seize) {
			return "seize";
		}
		if (element == release) {
			return "release";
		}
		if (element == releaseNeeded) {
			return "releaseNeeded";
		}
		if (element == seizeNeeded) {
			return "seizeNeeded";
		}
		if (element == loading) {
			return "loading";
		}
		if (element == unloading) {
			return "unloading";
		}
		if (element == plainTransfer1) {
			return "plainTransfer1";
		}
		if (element == movingByOverhead) {
			return "movingByOverhead";
		}
		if (element == cancelExit) {
			return "cancelExit";
		}
		if (element == selectOutput) {
			return "selectOutput";
		}
		if (element == toJibController) {
			return "toJibController";
		}
		if (element == fromCraneController) {
			return "fromCraneController";
		}
		if (element == delay) {
			return "delay";
		}
		if (element == releaseCancel) {
			return "releaseCancel";
		}
		if (element == delay1) {
			return "delay1";
		}
		if (element == cancelReleaseNeeded) {
			return "cancelReleaseNeeded";
		}
		return super.getNameOf(element);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent agent) {
		return super.getAnimationSettingsOf(agent);
	}

	@Override
	public String getNameOf(AgentList<?> element) {
		return super.getNameOf(element);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> agentList) {
		return super.getAnimationSettingsOf(agentList);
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

	/**
	 * Vertex offsets for the crane icon's polylines; each group of three arrays gives x, y and z
	 * offsets of the same points, relative to the shape's origin.
	 */
	@MireMexInternalCodegenAPI
	protected static final double[] craneFrameDx() {
		return new double[]{0.0, 14.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] craneFrameDy() {
		return new double[]{0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] craneFrameDz() {
		return new double[]{0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] trolleyDx() {
		return new double[]{0.0, 4.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] trolleyDy() {
		return new double[]{0.0, 4.0, 8.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] trolleyDz() {
		return new double[]{0.0, 0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] arrowDx() {
		return new double[]{0.0, 10.0, 10.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] arrowDy() {
		return new double[]{0.0, 10.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	protected static final double[] arrowDz() {
		return new double[]{0.0, 0.0, 0.0};
	}

	@MireMexInternalCodegenAPI
	private void addLevelElements() {
		level.addAll(new LevelElement[0]);
	}

	/**
	 * Index 5 is the counters group, which hides itself; 6 is the body rectangle, which only
	 * consumes the click; 15 is the arrow, which toggles the counters. Other indices go to the
	 * superclass.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int shapeIndex, int index, double clickx, double clicky) {
		switch (shapeIndex) {
			case 5:
				setCountersVisible(false);
				break;
			case 6:
				return true;
			case 15:
				// the arrow toggles the counters
				if (!isCountersVisible()) {
					setCountersVisible(true);
					break;
				}
				setCountersVisible(false);
				break;
			default:
				return super.onShapeClick(shapeIndex, index, clickx, clicky);
		}
		return false;
	}

	/**
	 * Shows the number of agents currently in the block, from size.
	 */
	@MireMexInternalCodegenAPI
	private void updateSizeText(ShapeText text) {
		text.setX(20.0);
		text.setY(-27.0);
		text.setText(size());
	}

	@MireMexInternalCodegenAPI
	private void updateOutCountText(ShapeText text) {
		text.setX(41.0);
		text.setY(0.0);
		text.setText(out.count());
	}

	@MireMexInternalCodegenAPI
	private void updateInCountText(ShapeText text) {
		text.setX(-1.0);
		text.setY(0.0);
		text.setText(in.count());
	}

	@MireMexInternalCodegenAPI
	private void updateCountersGroup(ShapeGroup group) {
		group.setVisible(isCountersVisible());
	}

	/**
	 * The body's fill color shows whether any agent has ever entered, since in.count is a running
	 * total.
	 */
	@MireMexInternalCodegenAPI
	private void updateBodyRectangle(ShapeRectangle rectangle) {
		rectangle.setFillColor(ShapeColors.statusColor(in.count() > 0L));
	}

	/**
	 * The bar's width comes from ShapeColors.blinkPhase with a full width of 40, driven by whether
	 * the block holds any agent.
	 */
	@MireMexInternalCodegenAPI
	private void updateCapacityBar(ShapeRectangle rectangle) {
		rectangle.setWidth(ShapeColors.blinkPhase(this, size() > 0, 40.0));
		rectangle.setFillColor(ShapeColors.activeColorAlt);
	}

	@MireMexInternalCodegenAPI
	private void updateArrow(ShapePolyLine line) {
		line.setFillColor(ShapeColors.highlightColor);
	}

	@MireMexInternalCodegenAPI
	private void updateArrowTick(ShapeLine line) {
		line.setColor(UtilitiesColor.white);
	}

	@Override
	public Level[] getLevels() {
		return levels;
	}

	/**
	 * The dynamic shapes recompute their text, colors or size in updateDynamicProperties before
	 * the superclass draws them; click handlers forward to onShapeClick with the shape's index.
	 */
	@MireMexInternalCodegenAPI
	private void createShapes() {
		sizeText = new ShapeText(SHAPE_DRAW_2D, true, 20.0, -15.0, 0.0, 0.0, UtilitiesColor.blue, "0", defaultFont, ALIGNMENT_CENTER) {
			@Override
			public void updateDynamicProperties() {
				updateSizeText(this);
				super.updateDynamicProperties();
			}
		};
		outCountText = new ShapeText(SHAPE_DRAW_2D, true, 30.0, 0.0, 0.0, 0.0, UtilitiesColor.blue, "0", leftFont, ALIGNMENT_LEFT) {
			@Override
			public void updateDynamicProperties() {
				updateOutCountText(this);
				super.updateDynamicProperties();
			}
		};
		inCountText = new ShapeText(SHAPE_DRAW_2D, true, 10.0, 0.0, 0.0, 0.0, UtilitiesColor.blue, "0", rightFont, ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateInCountText(this);
				super.updateDynamicProperties();
			}
		};
		bodyRectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, -20.0, -15.0, 0.0, 0.0, null, UtilitiesColor.purple, 40.0, 30.0,
				10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateBodyRectangle(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double clickx, double clicky) {
				return MoveByCrane.this.onShapeClick(6, 0, clickx, clicky);
			}
		};
		capacityBar = new ShapeRectangle(SHAPE_DRAW_2D, true, -20.0, -15.0, 0.0, 0.0, null, UtilitiesColor.purple, 10.0, 30.0,
				10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateCapacityBar(this);
				super.updateDynamicProperties();
			}
		};
		craneFrame = new ShapePolyLine(SHAPE_DRAW_2D, true, -15.0, -10.0, 0.0, UtilitiesColor.white, null, 2, craneFrameDx(), craneFrameDy(), craneFrameDz(),
				false, 10.0, 2.0, LINE_STYLE_SOLID);
		craneRope = new ShapeLine(SHAPE_DRAW_2D, true, -6.0, -7.0, 0.0, UtilitiesColor.white, -5.0, 0.0, 0.0, 2.0, 10.0,
				LINE_STYLE_SOLID);
		hookArc = new ShapeArc(SHAPE_DRAW_2D, true, -9.0, -1.0, 0.0, 4.71238898038469, UtilitiesColor.white, null, 3.0, 3.0,
				10.0, 0.0, 0.0, 4.363323129985824, 2.0, LINE_STYLE_SOLID);
		hookOval = new ShapeOval(SHAPE_DRAW_2D, true, -9.0, 6.0, 0.0, 0.0, null, UtilitiesColor.white, 2.5, 2.5, 10.0, 1.0,
				LINE_STYLE_SOLID);
		trolley = new ShapePolyLine(SHAPE_DRAW_2D, true, 8.0, -4.0, 0.0, UtilitiesColor.white, null, 3, trolleyDx(), trolleyDy(), trolleyDz(), false,
				10.0, 2.0, LINE_STYLE_SOLID);
		cable = new ShapeLine(SHAPE_DRAW_2D, true, 0.0, 0.0, 0.0, UtilitiesColor.white, 8.0, 0.0, 0.0, 2.0, 10.0,
				LINE_STYLE_SOLID);
		arrow = new ShapePolyLine(SHAPE_DRAW_2D, true, 410.0, -325.0, 0.0, null, UtilitiesColor.purple, 3, arrowDx(), arrowDy(), arrowDz(),
				true, 10.0, 1.0, LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateArrow(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double clickx, double clicky) {
				return MoveByCrane.this.onShapeClick(15, 0, clickx, clicky);
			}
		};
		arrowTick = new ShapeLine(SHAPE_DRAW_2D, true, 410.0, -325.0, 0.0, UtilitiesColor.white, 10.0, 10.0, 0.0, 1.0, 10.0,
				LINE_STYLE_SOLID) {
			@Override
			public void updateDynamicProperties() {
				updateArrowTick(this);
				super.updateDynamicProperties();
			}
		};
	}

	/**
	 * Must run after createShapes, because the groups take the shape instances created there.
	 */
	@MireMexInternalCodegenAPI
	private void createIconGroups() {
		countersGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 380.0, -310.0, 0.0, 0.0, new Object[]{sizeText, outCountText, inCountText}) {
			@Override
			public void updateDynamicProperties() {
				updateCountersGroup(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double clickx, double clicky) {
				return MoveByCrane.this.onShapeClick(5, 0, clickx, clicky);
			}
		};
		craneIcon = new ShapeGroup(this, SHAPE_DRAW_2D, true, 400.0, -310.0, 0.0, 0.0, new Object[]{bodyRectangle, capacityBar, craneFrame, craneRope, hookArc, hookOval, trolley, cable});
	}

	@MireMexInternalCodegenAPI
	private void setupEmptyHook() {
	}

	/**
	 * Builds this block's level, appends it to the superclass levels for getLevels and then
	 * creates the shapes.
	 */
	private void createLevels() {
		level = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true);
		levels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{level});
		createShapes();
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentation;
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return icon;
	}

	/**
	 * Creates the embedded blocks at construction; doCreate later configures, creates and wires
	 * them.
	 */
	public MoveByCrane(Engine engine, Agent owner, AgentList<?extends MoveByCrane> agentList) {
		super(engine, owner, agentList);
		createModelElements();
	}

	/**
	 * The store and retrieve references depend on the owner, so they are looked up again when the
	 * owner changes.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		initStoreRetrieve();
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		createModelElements();
	}
	
	/**
	 * Creates all embedded blocks, the level with its shapes, and the store and retrieve
	 * references; doCreate relies on these fields being set.
	 */
	@MireMexInternalCodegenAPI
	private void createModelElements() {
		destinationIsConveyor = createDestinationIsConveyor();
		plainTransfer = createPlainTransfer();
		conveyorEnter = createConveyorEnter();
		seize = createSeize();
		release = createRelease();
		releaseNeeded = createReleaseNeeded();
		seizeNeeded = createSeizeNeeded();
		loading = createLoading();
		unloading = createUnloading();
		plainTransfer1 = createUnloadedTransfer();
		movingByOverhead = createMovingByOverhead();
		cancelExit = createCancelExit();
		selectOutput = createSelectOutput();
		toJibController = createToJibController();
		fromCraneController = createFromCraneController();
		delay = createDelay();
		releaseCancel = createReleaseCancel();
		delay1 = createDelay1();
		cancelReleaseNeeded = createCancelReleaseNeeded();
		createLevels();
		initStoreRetrieve();
	}
	
	@MireMexInternalCodegenAPI
	private void initStoreRetrieve() {
		store = get_Store();
		retrieve = get_Retrieve();
	}
	
	/**
	 * Does not create the embedded blocks; instantiateBaseStructure_xjal does that for instances
	 * built this way.
	 */
	public MoveByCrane() {
		super();
	}
	
	
	/**
	 * Stores the five parameters directly and marks them as set, without running any setter hooks.
	 */
	public MoveByCrane(SeizeCrane.DestinationType destinationType, boolean useOperationTime, boolean seizeCrane, boolean customPriority, boolean releaseCrane) {
		markParametersAreSet();
		this.destinationType = destinationType;
		this.useOperationTime = useOperationTime;
		this.seizeCrane = seizeCrane;
		this.customPriority = customPriority;
		this.releaseCrane = releaseCrane;
	}
	

	@MireMexInternalCodegenAPI
	private void prepareCreate() {
		
	}

	/**
	 * Order matters: presentation and icon are initialized first, then each embedded block is
	 * configured, set up and created, and only then are the ports connected.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		super.doCreate();
		prepareCreate();
		createDoneListener();
		createIconGroups();
		addLevelElements();
		level.initialize();
		presentation.initialize_xjal(false, 
				false
				, new Object[]{level}
		);
		prepareCreate();
		icon.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.MoveByCrane.icon", "modelElementDescriptors")
				, true
				, true
				, new Object[]{countersGroup, craneIcon, arrow, arrowTick}
		);
		icon.setIconOffsets(380, -320);
		
		// Each block gets its configure step, then its setup step, then is created as an embedded
		// element.
		configureDestinationIsConveyor(destinationIsConveyor, (TableInput) null);
		setupDestinationIsConveyor(destinationIsConveyor, (TableInput) null);
		destinationIsConveyor.createAsEmbedded();
		configurePlainTransfer(plainTransfer, (TableInput) null);
		setupPlainTransfer(plainTransfer, (TableInput) null);
		plainTransfer.createAsEmbedded();
		configureConveyorEnter(conveyorEnter, (TableInput) null);
		setupConveyorEnter(conveyorEnter, (TableInput) null);
		conveyorEnter.createAsEmbedded();
		configureSeize(seize, (TableInput) null);
		setupSeize(seize, (TableInput) null);
		seize.createAsEmbedded();
		configureRelease(release, (TableInput) null);
		setupRelease(release, (TableInput) null);
		release.createAsEmbedded();
		configureReleaseNeeded(releaseNeeded, (TableInput) null);
		setupReleaseNeeded(releaseNeeded, (TableInput) null);
		releaseNeeded.createAsEmbedded();
		configureSeizeNeeded(seizeNeeded, (TableInput) null);
		setupSeizeNeeded(seizeNeeded, (TableInput) null);
		seizeNeeded.createAsEmbedded();
		configureLoading(loading, (TableInput) null);
		setupLoading(loading, (TableInput) null);
		loading.createAsEmbedded();
		configureUnloading(unloading, (TableInput) null);
		setupUnloading(unloading, (TableInput) null);
		unloading.createAsEmbedded();
		configureUnloadedTransfer(plainTransfer1, (TableInput) null);
		setupUnloadedTransfer(plainTransfer1, (TableInput) null);
		plainTransfer1.createAsEmbedded();
		configureMovingByOverhead(movingByOverhead, (TableInput) null);
		setupMovingByOverhead(movingByOverhead, (TableInput) null);
		movingByOverhead.createAsEmbedded();
		configureCancelExit(cancelExit, (TableInput) null);
		setupCancelExit(cancelExit, (TableInput) null);
		cancelExit.createAsEmbedded();
		configureSelectOutput(selectOutput, (TableInput) null);
		setupSelectOutput(selectOutput, (TableInput) null);
		selectOutput.createAsEmbedded();
		configureToJibController(toJibController, (TableInput) null);
		setupToJibController(toJibController, (TableInput) null);
		toJibController.createAsEmbedded();
		configureFromCraneController(fromCraneController, (TableInput) null);
		setupFromCraneController(fromCraneController, (TableInput) null);
		fromCraneController.createAsEmbedded();
		configureDelay(delay, (TableInput) null);
		setupDelay(delay, (TableInput) null);
		delay.createAsEmbedded();
		configureReleaseCancel(releaseCancel, (TableInput) null);
		setupReleaseCancel(releaseCancel, (TableInput) null);
		releaseCancel.createAsEmbedded();
		configureDelay1(delay1, (TableInput) null);
		setupDelay1(delay1, (TableInput) null);
		delay1.createAsEmbedded();
		configureCancelReleaseNeeded(cancelReleaseNeeded, (TableInput) null);
		setupCancelReleaseNeeded(cancelReleaseNeeded, (TableInput) null);
		cancelReleaseNeeded.createAsEmbedded();
		// The connections form the flow entry, seizeNeeded, seize, loading, selectOutput,
		// movingByOverhead or toJibController, destinationIsConveyor, optional conveyorEnter,
		// releaseNeeded, optional unloading and release, and exit; canceled agents go cancelExit,
		// cancelReleaseNeeded, releaseCancel and delay1 to ccl.
		destinationIsConveyor.outT.connect((Port) conveyorEnter.in);
		movingByOverhead.out.connect((Port) destinationIsConveyor.in);
		out.map((Port) plainTransfer.out);
		release.out.connect((Port) plainTransfer.in);
		destinationIsConveyor.outF.connect((Port) releaseNeeded.in);
		releaseNeeded.outF.connect((Port) plainTransfer.in);
		in.map((Port) plainTransfer1.in);
		seizeNeeded.outT.connect((Port) seize.in);
		seizeNeeded.outF.connect((Port) selectOutput.in);
		selectOutput.in.connect((Port) loading.out);
		loading.in.connect((Port) seize.out);
		conveyorEnter.out.connect((Port) releaseNeeded.in);
		releaseNeeded.outT.connect((Port) unloading.in);
		unloading.out.connect((Port) release.in);
		selectOutput.outT.connect((Port) movingByOverhead.in);
		selectOutput.outF.connect((Port) toJibController.in);
		fromCraneController.out.connect((Port) destinationIsConveyor.in);
		plainTransfer1.out.connect((Port) delay.in);
		delay.out.connect((Port) seizeNeeded.in);
		ccl.map((Port) delay1.out);
		delay1.in.connect((Port) releaseCancel.out);
		cancelReleaseNeeded.outT.connect((Port) releaseCancel.in);
		ccl.map((Port) cancelReleaseNeeded.outF);
		cancelExit.out.connect((Port) cancelReleaseNeeded.in);
		setupInitialConditions_xjal(MoveByCrane.class);
		
		setupEmptyHook();
	}
	
	/**
	 * Starts every embedded block after the superclass, in the same order they were created.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();
		destinationIsConveyor.startAsEmbedded();
		plainTransfer.startAsEmbedded();
		conveyorEnter.startAsEmbedded();
		seize.startAsEmbedded();
		release.startAsEmbedded();
		releaseNeeded.startAsEmbedded();
		seizeNeeded.startAsEmbedded();
		loading.startAsEmbedded();
		unloading.startAsEmbedded();
		plainTransfer1.startAsEmbedded();
		movingByOverhead.startAsEmbedded();
		cancelExit.startAsEmbedded();
		selectOutput.startAsEmbedded();
		toJibController.startAsEmbedded();
		fromCraneController.startAsEmbedded();
		delay.startAsEmbedded();
		releaseCancel.startAsEmbedded();
		delay1.startAsEmbedded();
		cancelReleaseNeeded.startAsEmbedded();
	}

	/**
	 * Recreates the done listener here as well.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		createDoneListener();
	}
	
	@MireMexInternalCodegenAPI
	private void createDoneListener() {
		doneListener = new CraneDoneListener();
	}
	
	/**
	 * Returns the owner when it is a Store and null otherwise; get_Retrieve below does the same
	 * for Retrieve.
	 */
	public Store get_Store() {
		Agent owner = getOwner();
		if (owner instanceof Store) {
			return (Store) owner;
		}
		return null;
	}
	public Retrieve get_Retrieve() {
		Agent owner = getOwner();
		if (owner instanceof Retrieve) {
			return (Retrieve) owner;
		}
		return null;
	}
	/**
	 * Adds all embedded blocks to the superclass list, starting a new list when the superclass
	 * returns null.
	 */
	@SuppressWarnings("unused")
	@Override
	public List<Object> getEmbeddedObjects() {
		List<Object> embeddedObjects = super.getEmbeddedObjects();
		if (embeddedObjects == null) embeddedObjects = new LinkedList<Object>();
		embeddedObjects.add(destinationIsConveyor);
		embeddedObjects.add(plainTransfer);
		embeddedObjects.add(conveyorEnter);
		embeddedObjects.add(seize);
		embeddedObjects.add(release);
		embeddedObjects.add(releaseNeeded);
		embeddedObjects.add(seizeNeeded);
		embeddedObjects.add(loading);
		embeddedObjects.add(unloading);
		embeddedObjects.add(plainTransfer1);
		embeddedObjects.add(movingByOverhead);
		embeddedObjects.add(cancelExit);
		embeddedObjects.add(selectOutput);
		embeddedObjects.add(toJibController);
		embeddedObjects.add(fromCraneController);
		embeddedObjects.add(delay);
		embeddedObjects.add(releaseCancel);
		embeddedObjects.add(delay1);
		embeddedObjects.add(cancelReleaseNeeded);
		return embeddedObjects;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public AgentList<?extends MoveByCrane> getPopulation() {
		return (AgentList<?extends MoveByCrane>) super.getPopulation();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<?extends MoveByCrane> agentsInRange(double radius) {
		return (List<?extends MoveByCrane>) super.agentsInRange(radius);
	}
	@MireMexInternalCodegenAPI
	@Override	
	public boolean isLoggingToDB(LoggingType loggingType) {
		return false;
	}
	
	/**
	 * Destroys the three ports and all embedded blocks before the superclass.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		in.onDestroy();
		out.onDestroy();
		ccl.onDestroy();
		destinationIsConveyor.onDestroy();
		plainTransfer.onDestroy();
		conveyorEnter.onDestroy();
		seize.onDestroy();
		release.onDestroy();
		releaseNeeded.onDestroy();
		seizeNeeded.onDestroy();
		loading.onDestroy();
		unloading.onDestroy();
		plainTransfer1.onDestroy();
		movingByOverhead.onDestroy();
		cancelExit.onDestroy();
		selectOutput.onDestroy();
		toJibController.onDestroy();
		fromCraneController.onDestroy();
		delay.onDestroy();
		releaseCancel.onDestroy();
		delay1.onDestroy();
		cancelReleaseNeeded.onDestroy();
		super.onDestroy();
	}

	/**
	 * Finishes the superclass first and then every embedded block.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public void doFinish() {
		super.doFinish();
		destinationIsConveyor.doFinish();
		plainTransfer.doFinish();
		conveyorEnter.doFinish();
		seize.doFinish();
		release.doFinish();
		releaseNeeded.doFinish();
		seizeNeeded.doFinish();
		loading.doFinish();
		unloading.doFinish();
		plainTransfer1.doFinish();
		movingByOverhead.doFinish();
		cancelExit.doFinish();
		selectOutput.doFinish();
		toJibController.doFinish();
		fromCraneController.doFinish();
		delay.doFinish();
		releaseCancel.doFinish();
		delay1.doFinish();
		cancelReleaseNeeded.doFinish();
	}
	
	/**
	 * Builds the block at startup only when startup settings exist and ask for auto-build.
	 */
	@Override
	public void onStartup() {
		super.onStartup();
		MHLSettings settings = getStartupConf().getSettings();
		if (settings != null && settings.isAutoBuild()) {
			build();
		}
	}
	
	/**
	 * Returns the input port of {@link #plainTransfer1} if {@link #plainTransfer}
	 * has an input port for the given port.
	 * @param otherPort port of another element
	 * @return the input port, or null if {@link #plainTransfer} has none for otherPort
	 */
	@MireMexInternalAPI
	public InPort getInPort(Port<?, ?> otherPort) {
		InPort origin = plainTransfer.getInPort(otherPort);
		return origin != null ? plainTransfer1.getInPort(plainTransfer1.out) : null;
	}
	
	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> port) {
		if (port == in) {
			return "in";
		}
		if (port == out) {
			return "out";
		}
		if (port == ccl) {
			return "ccl";
		}
		return super.getNameOf(port);
	}
	
	/**
	 * Entry into the cancel path; the agent is passed as it is, so its crane extension decides
	 * whether the crane is released.
	 */
	@SuppressWarnings("unchecked")
	void passToCancelExit(Agent agent) {
		cancelExit.take((T) agent);
	}
	
	/**
	 * Used by onCraneRequestDone to bring an agent back from an old-style controller into the
	 * flowchart.
	 */
	@SuppressWarnings("unchecked")
	void passToFromCraneController(Agent agent) {
		fromCraneController.take((T) agent);
	}
	
	/**
	 * Shows the seize and loading counts only when seizeCrane is set, and the unloading count only
	 * when releaseCrane is set.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getFullName()).append(": MoveByCrane\n")
				.append("  In:                  ").append(in.count()).append("\n")
				.append("  Out:                 ").append(out.count()).append("\n")
				.append("  Contains:            ").append(size()).append("\n");
		sb.append("  Seize crane:   ").append(seizeCrane).append("\n");
		if (seizeCrane) {
			sb.append("  Seize size:          ").append(seize.size()).append("\n");
			sb.append("  Number of loading:   ").append(numberOfLoading()).append("\n");
		}
		sb.append("  Release crane: ").append(releaseCrane).append("\n");
		if (releaseCrane) {
			sb.append("  Number of unloading: ").append(numberOfUnloading()).append("\n");
		}
		return sb.toString();
	}
	
	public int numberOfLoading() {
		return loading.size();
	}
	
	public int numberOfUnloading() {
		return unloading.size();
	}
	
	/**
	 * Counts the agents with a state entry, that is, entered through plainTransfer1 and not yet
	 * exited, canceled or removed.
	 */
	public int size() {
		return agentStates.size();
	}
	
	/**
	 * Returns null for an agent not in agentStates; otherwise takes the agent out of the inner
	 * block of its current stage, detaches its crane and fires onRemove.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public T remove(Agent agent) {
		AgentState state = agentStates.remove(agent);
		if (state == null) {
			return null;
		}
		// An agent still waiting in seize holds no crane yet, so only that stage skips the detach
		// step.
		boolean detachCrane = true;
		switch (state.state) {
			case SEIZE:
				seize.remove(agent);
				detachCrane = false;
				break;
			case LOADING:
				loading.remove(agent);
				break;
			case CONTROLLER:
				movingByOverhead.remove(agent);
				break;
			case CONVEYOR_ENTER:
				conveyorEnter.abortEnter((T) agent);
				break;
			case UNLOADING:
				unloading.remove(agent);
				break;
		}
		// For a new-style controller the crane is released by request, detached and cleared from
		// the agent's extension before the agent's tasks are dropped; an old-style controller is
		// told to remove the agent.
		if (detachCrane) {
			CraneItemExtension craneExt = CraneItemExtension.getExt(agent);
			Crane crane = craneExt.getCrane();
			ICraneController controller = getSettings().getController(crane);
			if (controller instanceof ICraneControllerNew) {
				ICraneControllerNew newController = (ICraneControllerNew) controller;
				newController.registerReleaseRequest(newController.createReleaseRequest(agent, crane, doneListener));
				newController.detachAgent(crane, false);
				craneExt.setCrane(null);
				// After the tasks are discarded, an overhead crane bridge is marked out of cycle.
				newController.discardAssociatedTasks(agent);
				if (crane instanceof OverheadCraneBridge) {
					((OverheadCraneMultiController_xjal) newController)
						.setCycleState((OverheadCraneBridge) crane, OverheadCraneMultiController_xjal.CycleState.OUT_OF_CYCLE);
				}
			} else if (controller instanceof ICraneControllerOld) {
				((ICraneControllerOld) controller).remove(agent, true);
			}
		}
		// onRemove runs after the state entry is gone, so contains already returns false inside
		// it.
		onRemove((T) agent);
		return (T) agent;
	}
	
	/**
	 * Index follows the entry order of agentStates, so index 0 is the earliest-entered agent still
	 * in the block.
	 */
	@SuppressWarnings("unchecked")
	public T get(int index) {
		return (T) AgentUtils.getElementAt(agentStates.keySet(), index);
	}
	
	public boolean contains(Agent agent) {
		return agentStates.containsKey(agent);
	}
	
	/**
	 * Cancels all operations performed on the agent and sends it to the "ccl" port.
	 */
	public void cancel(T agent) {
		// Agents without a state entry are ignored, so canceling twice or canceling an agent that
		// is not here has no effect.
		AgentState state = agentStates.get(agent);
		if (state == null) {
			return;
		}
		// The first flag decides whether this method sends the agent to cancelExit; the second
		// decides whether its crane controller is also told to drop the agent.
		boolean cancelExitFromCraneController = true;
		boolean cancelController = true;
		// In the CONTROLLER stage, only an agent moved by a new controller is held in
		// movingByOverhead; an old controller is handled below.
		switch (state.state) {
			case SEIZE:
				seize.remove(agent);
				cancelController = false;
				break;
			case CONTROLLER:
				if (controllerOf(agent) instanceof ICraneControllerNew) {
					movingByOverhead.remove(agent);
				}
				break;
			case LOADING:
				loading.remove(agent);
				break;
			case CONVEYOR_ENTER:
				conveyorEnter.abortEnter(agent);
				break;
			case UNLOADING:
				unloading.remove(agent);
				break;
		}
		// For a new-style controller the agent's tasks are discarded; an old-style controller
		// cancels an agent it is moving itself, and otherwise only removes it.
		if (cancelController) {
			ICraneController controller = controllerOf(agent);
			if (controller instanceof ICraneControllerNew) {
				ICraneControllerNew newController = (ICraneControllerNew) controller;
				newController.discardAssociatedTasks(agent);
			} else if (controller instanceof ICraneControllerOld) {
				if (state.state == CraneStage.CONTROLLER) {
					cancelExitFromCraneController = false;
					((ICraneControllerOld) controller).cancel(agent);
				} else {
					((ICraneControllerOld) controller).remove(agent, false);
				}
			}
		}
		// When an old-style controller canceled a moving agent, this method does not send it to
		// cancelExit.
		if (cancelExitFromCraneController) {
			passToCancelExit(agent);
		}
	}
	
	/**
	 * Returns the point where the crane hook must go: the destination point plus the moved agent's
	 * height in pixels. The destination is created once per agent and then reused.
	 */
	@MireMexInternalAPI
	@Override
	public Point getHookDestinationPoint(T agent) {
		// Creates a state entry when none exists yet, and builds the destination location only on
		// the first call, so later calls return the same point; for a node this keeps one random
		// point.
		AgentState agentState = agentStates.computeIfAbsent(agent, AgentState::new);
		if (agentState.location == null) {
			agentState.location = createDestinationLocation(agent);
		}
		
		LocationAttractor attr = null;
		LocationNode node = null;
		LocationXYZ xyz = null;
		LocationConveyorOffset conv = null;
		LocationConveyorOffset plc = null;
		
		ILocation location = agentStates.get(agent).location;
		// The agent's height in meters is converted to pixels of its space, so it can be added to
		// z below.
		double agentHeight = agent.getSpace().toPixels(agent.getHeight(METER), METER);
		Point p;
		// Each case casts the stored location to the type that createDestinationLocation builds
		// for that destination kind; both conveyor kinds read the position at the stored offset.
		switch (destinationType) {
			case DEST_ATTRACTOR:
				attr = (LocationAttractor) location;
				Attractor a = attr.getAttractor();
				p = new Point(a.getX(), a.getY(), a.getZ());
				break;
			case DEST_NODE:
				node = (LocationNode) location;
				p = node.getPoint().clone();
				break;
			case DEST_CONVEYOR:
				plc = (LocationConveyorOffset) location;
				Position pos1 = plc.getConveyor().getPositionAtOffset(plc.getOffset(), METER, null);
				p = new Point(pos1.getX(), pos1.getY(), pos1.getZ());
				break;
			case DEST_POSITION_ON_CONVEYOR:
				conv = (LocationConveyorOffset) location;
				Position pos2 = conv.getConveyor().getPositionAtOffset(conv.getOffset(), METER, null);
				p = new Point(pos2.getX(), pos2.getY(), pos2.getZ());
				break;
			case DEST_XYZ:
				xyz = (LocationXYZ) location;
				p = xyz.getXYZ().clone();
				break;
			// An agent destination is stored as a point, which createAgentLocation always builds,
			// or as a node; any other location type raises IllegalStateException.
			case DEST_AGENT:
				if (location instanceof LocationXYZ) {
					xyz = (LocationXYZ) location;
					p = xyz.getXYZ().clone();
				} else if (location instanceof LocationNode) {
					node = (LocationNode) location;
					p = node.getPoint().clone();
				} else {
					throw new IllegalStateException(
						"Internal error: unexpected ILocation implementation as Agent location (as destination of crane)");
				}
				break;
			default:
				throw error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("destintation type"));
		}
		// Lifting the hook by the agent's height keeps the carried agent's bottom at the
		// destination: a destination at z 0 with an agent 10 pixels tall gives a hook z of 10.
		p.z += agentHeight;
		return p;
	}
	
	private LocationAttractor createAttractorLocation(T agent) {
		Attractor a = destinationAttractor(agent);
		if (a == null) {
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationAttractor"));
		}
		return new LocationAttractor(a);
	}
	
	/**
	 * Picks a random point inside the node; since the location is stored, each agent keeps its own
	 * point.
	 */
	private LocationNode createNodeLocation(T agent) {
		Node n = destinationNode(agent);
		if (n == null) {
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationNode"));
		}
		Point p = n.randomPointInside();
		return new LocationNode(n, p);
	}
	
	/**
	 * The point's z is raised by the height of the level of the chosen network or level; when
	 * neither gives a location, the agent's own network or, failing that, its space is used.
	 */
	private LocationXYZ createXyzLocation(T agent) {
		double x = destinationX(agent);
		double y = destinationY(agent);
		double z = destinationZ(agent);
		Point p = new Point(x, y, z);
		if (destinationInNetwork(agent)) {
			INetwork n = destinationNetwork(agent);
			// When the destination is in a network but destinationNetwork returns null, the code
			// falls through to the agent's own network or space.
			if (n != null) {
				if (n instanceof Network) {
					Network network = (Network) n;
					Level l = network.getLevel();
					// A network without a level adds nothing, so a z of 2 stays 2; on a level at z
					// 5 it becomes 7.
					p.z += l == null ? 0 : l.getZ();
				}
				return new LocationXYZ(n, p);
			}
		} else {
			Level lvl = destinationLevel(agent);
			if (lvl != null) {
				p.z += lvl.getZ();
				return new LocationXYZ(lvl, p);
			}
		}
		INetwork n = agent.getNetwork();
		return n == null ? new LocationXYZ(agent.getSpace(), p) : new LocationXYZ(n, p);
	}
	
	/**
	 * Checks that a conveyor is given and that the offset is not negative; the offset is kept in
	 * meters.
	 */
	private LocationConveyorOffset createConveyorLocation(T agent) {
		Network n = (Network) getNetwork();
		ConveyorPath conveyor = destinationConveyor(agent);
		if (conveyor == null) {
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationConveyor"));
		}
		double offset = destinationConveyorOffset(agent, METER);
		if (offset < 0.0) {
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN
				.getFormattedText("destinationConveyorOffset", 0));
		}
		// Measuring from the end: a conveyor 20 m long with an offset of 5 m gives a stored offset
		// of 15 m.
		if (!destinationConveyorOffsetFromBeginning(agent)) {
			offset = conveyor.length(METER) - offset;
		}
		return new LocationConveyorOffset(conveyor, offset);
	}
	
	/**
	 * Takes the conveyor and offset from the PositionOnConveyor; no range check is made here.
	 */
	private LocationConveyorOffset createPositionLocation(T agent) {
		Network n = (Network) getNetwork();
		PositionOnConveyor posLoc = destinationPositionOnConveyor(agent);
		if (posLoc == null) {
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationPositionOnConveyor"));
		}
		double offset = posLoc.getOffset(METER);
		return new LocationConveyorOffset(posLoc.getConveyor(), offset);
	}
	
	/**
	 * Builds a point in the destination agent's space; a transporter supplies its cargo position,
	 * and any other agent gives its top, meaning its position raised by its own height in pixels.
	 */
	private ILocation createAgentLocation(T agent) {
		Agent agent1 = destinationAgent(agent);
		if (agent1 == null) {
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destinationAgent"));
		}
		if (agent1.getSpace() == null) {
			error(MaterialHandlingMessages.ErrorMessage.DESTINATION_AGENT_SPACE_CANNOT_BE_NULL
				.getFormattedText(agent1, agent));
		}
		if (agent1 instanceof ITransporter) {
			return new LocationXYZ(agent1.getSpace(), ((ITransporter) agent1).getCargoPosition());
		} else {
			Point p = agent1.getXYZ();
			double d = agent1.getSpace().toPixels(agent1.getHeight(METER), METER);
			p.z += d;
			return new LocationXYZ(agent1.getSpace(), p);
		}
	}
	
	/**
	 * Chooses the location builder by destinationType; a null type is reported as a missing
	 * parameter before the switch.
	 */
	private ILocation createDestinationLocation(T agent) {
		if (destinationType == null) {
			error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("destintationType"));
		}
		switch (destinationType) {
			case DEST_ATTRACTOR:
				return createAttractorLocation(agent);
			case DEST_NODE:
				return createNodeLocation(agent);
			case DEST_CONVEYOR:
				return createConveyorLocation(agent);
			case DEST_POSITION_ON_CONVEYOR:
				return createPositionLocation(agent);
			case DEST_XYZ:
				return createXyzLocation(agent);
			case DEST_AGENT:
				return createAgentLocation(agent);
			default:
				throw error(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("destintation type"));
		}
	}
	
	@Override
	void build() {
		super.build();
	}
	
	/**
	 * Refreshes the animation only for agents in this block that have a crane handled by an
	 * old-style controller; new-style controllers are not called here.
	 */
	@Override
	@MireMexInternalLibraryAPI
	public void updatePosition(Agent agent) {
		if (contains(agent)) {
			if (seizedCraneOf(agent) != null) {
				ICraneController controller = controllerOf(agent);
				if (controller instanceof ICraneControllerOld) {
					((ICraneControllerOld) controller).updateAnimation(agent);
				}
			}
		}
	}
	
	/**
	 * These three read the agent's cached values in seconds, so the agent must have a state entry.
	 */
	double agentLoadingTime(T agent) {
		return agentStates.get(agent).getLoadingTime();
	}
	
	double agentUnloadingTime(T agent) {
		return agentStates.get(agent).getUnloadingTime();
	}
	
	double agentOperationTime(T agent) {
		return agentStates.get(agent).getOperationTime();
	}
	
	/**
	 * Finds the agent that seized the crane through the crane's controller and returns that
	 * agent's cached safe height, raising an error when the agent has no state here.
	 */
	@MireMexInternalAPI
	@Override
	public double getSafeHeight(Crane crane) {
		AgentState agentState = agentStates.get(getSettings().getController(crane).getSeizer(crane));
		if (agentState == null) {
			error("MHL internal errror: no such agent");
		}
		return agentState.getSafeHeight2();
	}
	
	/**
	 * Same as the crane overload, but looks the agent up directly.
	 */
	@MireMexInternalAPI
	public double getSafeHeight(Agent agent) {
		AgentState agentState = agentStates.get(agent);
		if (agentState == null) {
			error("MHL internal errror: no such agent");
		}
		return agentState.getSafeHeight2();
	}
	
	/**
	 * Returns the crane recorded in the agent's state when it entered, not the crane read from its
	 * extension.
	 */
	Crane seizedCraneOf(Agent agent) {
		return agentStates.get(agent).getCrane();
	}
	
	/**
	 * Tells crane controllers whether movement uses a fixed duration.
	 */
	@MireMexInternalAPI
	@Override
	public boolean isMovementTimeMode() {
		return useOperationTime;
	}
	
	/**
	 * Operation time minus loading and unloading, halved when this block seizes because the crane
	 * then also travels to the agent: 120 s with 10 s and 20 s gives 45 s, or 90 s without
	 * seizing.
	 */
	@MireMexInternalAPI
	@Override
	public double getMovementTime(T agent) {
		double operationTime = agentOperationTime(agent);
		double totalLoadTime = agentLoadingTime(agent) + agentUnloadingTime(agent);
		double movementTime = operationTime - totalLoadTime;
		return seizeCrane ? movementTime / 2.0 : movementTime;
	}
	
	/** Takes back an agent whose crane request its (old) crane controller has done. */
	void onCraneRequestDone(Agent agent) {
		passToFromCraneController(agent);
	}

	/**
	 * Looks up the controller of the crane recorded in the agent's state, so the agent must be in
	 * agentStates.
	 */
	ICraneController controllerOf(Agent agent) {
		return getSettings().getController(seizedCraneOf(agent));
	}
	
	/**
	 * Removes the agent from the conveyor path controller stored in its material extension, when
	 * it has one.
	 */
	private static void releaseConveyorController(Agent agent) {
		ConveyorPathController_xjal cpc = MaterialItemExtension.ext(agent).getPathController();
		if (cpc != null) {
			cpc.removeItemOfAgent(agent);
		}
	}
	
	/**
	 * Reacts to completed requests from new-style controllers; only cargo movement results are
	 * acted on.
	 */
	private class CraneDoneListener
		implements ICraneRequestDoneListener, Serializable
	{
		
		private static final long serialVersionUID = 1L;
		
		@Override
		public void notifyRequestDone(CraneHolder request) {
			// Stopping the manual delay lets the agent go on to destinationIsConveyor.
			if (request instanceof CraneCargoControl) {
				CraneCargoControl cargoCtrlRequest = (CraneCargoControl) request;
				ICraneControllerNew crCtrl = (ICraneControllerNew) controllerOf((Agent) cargoCtrlRequest.getCargo());
				// After the cargo is delivered, a wait task is queued so the crane keeps the cargo
				// until the next step of the block. It is queued before the agent goes on, which
				// may take it at once to the release (that discards the wait) and out of the block.
				crCtrl.addTask(crCtrl.createWaitTask(request.getCrane(), cargoCtrlRequest.getCargo()));
				movingByOverhead.stopDelay((Agent) cargoCtrlRequest.getCargo());
			} else if (request instanceof ICraneReleaseRequest) {
			}
		}
		
	}
	
	public enum CraneReleaseMovingPolicy {
		MP_STAYS_WHERE_IT_IS,
		MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS
	}
	
	/**
	 * Per-agent record kept in agentStates: the destination location, the current stage, the
	 * crane, and time and height values computed at most once.
	 */
	private class AgentState
		implements Serializable
	{
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * The agent this record belongs to, used when calling the per-agent parameter methods.
		 */
		private final transient @MireMexCustomSerialization Agent agent;
		/**
		 * destination of the agent
		 */
		ILocation location;
		/**
		 * A value of -1 means the time has not been read yet; once read, each time is kept in
		 * seconds.
		 */
		private double loadingTime = -1;
		private double unloadingTime = -1;
		private double operationTime = -1;
		/**
		 * Set by the entry hooks of seize, loading, selectOutput, conveyorEnter and unloading;
		 * remove and cancel switch on it to find the inner block holding the agent.
		 */
		private transient @MireMexCustomSerialization CraneStage state;
		private double safeHeightValue = Double.POSITIVE_INFINITY;
		private boolean safeHeightComputed;
		/**
		 * seized crane
		 */
		private Crane crane;
		
		/**
		 * Fixes the crane on entry: the crane parameter when this block seizes, otherwise the
		 * crane the agent already holds; either way a null crane raises an error.
		 */
		@SuppressWarnings("unchecked")
		AgentState(Agent agent) {
			super();
			this.agent = agent;
			if (seizeCrane) {
				crane = MoveByCrane.this.crane((T) agent);
				if (crane == null) {
					error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("Crane"));
				}
			} else {
				crane = CraneItemExtension.getExt(agent).getCrane();
				if (crane == null) {
					error(MaterialHandlingMessages.ErrorMessage.AGENT_DOES_NOT_HAVE_SEIZED_CRANE.getFormattedText(agent));
				}
			}
		}
		
		/**
		 * True when the stored location has the conveyor-offset type, the type of the
		 * LocationConveyorOffset built for both conveyor destination kinds.
		 */
		boolean isAtConveyor() {
			if (location.getType() == LocationType.LOCATION_CONVEYOR_OFFSET) {
				return true;
			}
			return false;
		}
		
		/**
		 * Reads loadingTime in seconds on the first call and keeps it; negative or NaN values
		 * raise an error. getUnloadingTime and getOperationTime below follow the same rule.
		 */
		@SuppressWarnings("unchecked")
		double getLoadingTime() {
			if (loadingTime == -1) {
				loadingTime = loadingTime((T) agent, SECOND);
				if (loadingTime < 0 || Double.isNaN(loadingTime)) {
					error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("loadingTime", 0));
				}
			}
			return loadingTime;
		}
		
		@SuppressWarnings("unchecked")
		double getUnloadingTime() {
			if (unloadingTime == -1) {
				unloadingTime = unloadingTime((T) agent, SECOND);
				if (unloadingTime < 0 || Double.isNaN(unloadingTime)) {
					error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("unloadingTime", 0));
				}
			}
			return unloadingTime;
		}
		
		@SuppressWarnings("unchecked")
		double getOperationTime() {
			if (operationTime == -1) {
				operationTime = operationTime((T) agent, SECOND);
				if (operationTime < 0 || Double.isNaN(operationTime)) {
					error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_GREATER_THAN.getFormattedText("operationTime", 0));
				}
			}
			return operationTime;
		}
		
		/**
		 * Computed once per agent in meters, using the crane recorded at entry; NaN raises an
		 * error.
		 */
		@SuppressWarnings("unchecked")
		double getSafeHeight2() {
			if (!safeHeightComputed) {
				safeHeightComputed = true;
				safeHeightValue = safeHeight((T) agent, crane, METER);
				if (Double.isNaN(safeHeightValue)) {
					error(MaterialHandlingMessages.ErrorMessage.INVALID_PARAMETER_VALUE.getFormattedText("safeHeight", safeHeightValue));
				}
				// The upper bound is checked against the crane currently held in the agent's
				// extension, and only when it holds one.
				Crane seizedCrane = CraneItemExtension.getExt(agent).getCrane();
				if (seizedCrane != null) {
					double maximumHeight = seizedCrane.getCraneHeight(METER);
					if (safeHeightValue > maximumHeight) {
						error(MaterialHandlingMessages.ErrorMessage.PARAMETER_MUST_BE_LESSER_THAN.getFormattedText("safeHeight", "craneHeight"));
					}
				}
			}
			return safeHeightValue;
		}
		
		Crane getCrane() {
			return crane;
		}
		
	}
	
	/**
	 * Stage of an agent inside the block; remove and cancel use it to find which inner block to
	 * take the agent from.
	 */
	private enum CraneStage {
		SEIZE,
		LOADING,
		/**
		 * agent is in crane controller
		 */
		CONTROLLER,
		/**
		 * agent is entering the destination conveyor
		 */
		CONVEYOR_ENTER,
		/**
		 * agent is being unloaded
		 */
		UNLOADING
	}
}
