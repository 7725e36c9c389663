/*
 * Moves each pedestrian that arrives at in through a chain of six child blocks: enterBlock's
 * onEnter stores a per-pedestrian AgentState in states, pedGoToTarget walks the pedestrian to that
 * state's target, and selectOutput passes it to exitBlock or, in FollowRoute mode, to pedGoToPath,
 * which follows the stored channel to endTarget. The movers read their targets back from states
 * through callbacks, and exit, cancel and remove drop the entry, so states and its read-only view
 * peds hold the pedestrians currently inside. resetState builds the children and shapes, doCreate
 * configures and wires them, and doStart starts them; peds is transient and is rebuilt in
 * doCreate, setupPlainVariables_xjal and readCustomData.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartActivityType;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Pathway;
import com.miremex.engine.markup.TargetLine;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.ModelElementDescriptorUtils;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.libraries.pedestrian.PedConstants.GoToMode;
import com.miremex.libraries.pedestrian.PedConstants.LocationType;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;
import com.miremex.libraries.processmodeling.SelectOutput;

import java.awt.Color;
import java.awt.Font;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routing block containing {@link PedGoTo_xjal Pedestrian Go To}
 * blocks. They perform the task of actually moving each agent to
 * the defined location.
 */
public class PedGoTo<T extends Agent> extends PedBlock_xjal implements ResourceCompatibleBlock, Iterable<T> {	
	
	/**
	 * Evaluates to NODE, the same value as LOCATION_NODE, so choosing it makes createLocation call
	 * nodeLocation.
	 */
	@Deprecated
	public static final LocationType LOCATION_AREA = PedConstants.LocationType.NODE;
	
	//Properties
	/**
	 * Switch between modes of selecting target location for the pedestrian.
	 */
	public GoToMode mode;
	/**
	 * Indicates how the target location is configured.
	 */
	public LocationType locationType;
	/**
	 * Maximal distance from the target location that is accepted as reaching it.
	 */
	@MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
	public double reachTolerance;
	//end Properties

	@MireMexInternalCodegenAPI
	private static String[] cachedParameterNames;
	/**
	 * Defines a location as a separate straight line
	 * segment within the area provided by the level model.
	 * Make sure {@link #locationLine(Agent) locationLine} is specified when this
	 * type is selected.
	 */
	public static final LocationType LOCATION_LINE = LocationType.LINE;
	/**
	 * Defines a location as a separate point within the area provided by the level model.
	 * Make sure {@link #locationX(Agent) locationX} and {@link #locationY(Agent) locationY}
	 * parameters are specified when this type is selected.
	 */
	public static final LocationType LOCATION_POINT = LocationType.POINT;
	/**
	 * Defines a location as an area node.
	 * Make sure {@link #locationNode(Agent) locationNode} is specified when this
	 * type is selected.
	 */
	public static final LocationType LOCATION_NODE = LocationType.NODE;
	/**
	 * Pedestrians go from enter port to specific target location specified with block's
	 * parameters.
	 */
	public static final GoToMode MODE_REACH_TARGET = GoToMode.ReachTarget;
	/**
	 * Pedestrians go along specific route specified with block's parameters.
	 */
	public static final GoToMode MODE_FOLLOW_ROUTE = GoToMode.FollowRoute;
	
	
	//members
	/**
	 * Pedestrians currently in the block (read-only view of the keys of {@link #states})
	 */
	private transient Set<T> peds;
	
	/**
	 * Per-pedestrian movement data keyed by the pedestrian. assignRoute puts an entry when the
	 * pedestrian enters, and releaseAgent removes it on exit, cancel or remove, so the key set is
	 * the block's contents. Insertion order makes iteration follow entry order. The movers'
	 * callbacks look agents up here and expect the entry to exist.
	 */
	private LinkedHashMap<T, AgentState> states = new LinkedHashMap<T, AgentState>();
	
	/**
	 * Built once for the class and shared by every instance; getElementDesciptors returns this
	 * same map.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(PedGoTo.class);
	
	@MireMexInternalCodegenAPI
	protected static final int _STATECHART_COUNT_xjal = 0;
	
	//blocks
	/**
	 * Block for setting target point/node/area
	 */
	public PedGoTo_xjal<T> pedGoToTarget;
	/**
	 * Block for following route
	 */
	public PedGoTo_xjal<T> pedGoToPath;
	/**
	 * Select target for moving block depending on the parameters
	 */
	public SelectOutput<Agent> selectOutput;
	/**
	 * Input block for agent to enter the block
	 */
	public PlainTransfer<T> enterBlock;
	/**
	 * Output block for agents exiting the block
	 */
	public PlainTransfer<T> exitBlock;
	/**
	 * Execute for canceled agents
	 */
	public PlainTransfer<T> cancelBlock;
		
	/**
	 * Per-agent movement data
	 */
	private class AgentState implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Placement that pedGoToTarget walks to: a random point in the configured location in
		 * ReachTarget mode, or a point on the first route segment in FollowRoute mode.
		 */
		private PedAreaPlacement target;
		/**
		 * Set only in FollowRoute mode: a point on the last route segment, served to pedGoToPath
		 * as its target; it stays null for ReachTarget entries.
		 */
		private PedAreaPlacement endTarget;
		/**
		 * Set only in FollowRoute mode: the segment sequence that pedGoToPath receives through its
		 * channel callback; it stays null for ReachTarget entries.
		 */
		private PedRoute channel; 
	}
	
	//Shapes
	/**
	 * Displays the model structure.
	 */
	protected Level level1;
	/**
	 * Parent levels followed by level1, assembled in refreshOwner and returned by getLevels; null
	 * until refreshOwner runs.
	 */
	private Level[] levels3;
	/**
	 * Output port for pedestrians that reached the target.
	 */
	public FlowchartMappedPort out = new FlowchartMappedPort(this);
	/**
	 * Output port for canceled pedestrians.
	 */
	public FlowchartMappedPort ccl = new FlowchartMappedPort(this);
	/**
	 * Input port of the composite; doCreate maps it onto enterBlock.in, so arriving pedestrians go
	 * straight into enterBlock.
	 */
	public FlowchartMappedPort in = new FlowchartMappedPort(this);

	/**
	 * The default mode is ReachTarget, applied by setParametersToDefaultValues.
	 */
	@MireMexInternalCodegenAPI
	public GoToMode _mode_DefaultValue_xjal() {
		final PedGoTo self = this;
		return self.MODE_REACH_TARGET;
	}
	/**
	 * Setting the same value returns with no callbacks. Otherwise the field changes first, then
	 * the per-parameter hook receives the previous value, and onChange runs last.
	 */
	public void set_mode(GoToMode v) {
		if (v == this.mode) return;
		GoToMode old = this.mode;
		this.mode = v;
		onChange_mode_xjal(old);		
		onChange();
	}

	protected void onChange_mode() {
		final GoToMode newValue = this.mode;
		onChange_mode_xjal(newValue);
	}

	@MireMexInternalCodegenAPI()
	protected void onChange_mode_xjal(GoToMode oldValue) {
		//intentionally empty
	}

	/**
	 * The default location type is LINE. Because the base locationLine returns null, a block left
	 * at its defaults calls error with PARAMETER_IS_NOT_SPECIFIED for locationLine when a
	 * pedestrian enters in ReachTarget mode.
	 */
	@MireMexInternalCodegenAPI
	public LocationType _locationType_DefaultValue_xjal() {
		final PedGoTo self = this;
		return self.LOCATION_LINE;
	}
	/**
	 * Same early return and ordering as set_mode.
	 */
	public void set_locationType(LocationType v) {
		if (v == this.locationType) return;
		LocationType old = this.locationType;
		this.locationType = v;
		onChange_locationType_xjal(old);		
		onChange();
	}

	protected void onChange_locationType() {
		final LocationType newValue = this.locationType;
		onChange_locationType_xjal(newValue);
	}

	@MireMexInternalCodegenAPI()
	protected void onChange_locationType_xjal(LocationType oldValue) {
		//intentionally empty
	}

	/**
	 * @param agent the agent for which the function is to be calculated
	 * @return the link of type {@link TargetLine TargetLine} that is
	 * used as a location
	 */
	public TargetLine locationLine(T agent){
		final PedGoTo self = this;
		// The base implementation supplies no line; lineLocation treats null as an unspecified
		// parameter, so LINE locations need this overridden.
		return null;
	}

	/**
	 * Returns the x-component of the location
	 * @param agent the agent for which the function is to be calculated
	 * @return the location X
	 */
	public double locationX(T agent){
		final PedGoTo self = this;
		// The base value 0.0 for both coordinates puts a POINT target at (0, 0) on the
		// pedestrian's level unless locationX and locationY are overridden.
		return 0.0;
	}

	/**
	 * Returns y-component of the location
	 * @param agent the agent for which the function is to be calculated
	 * @return the location Y
	 */
	public double locationY(T agent){
		final PedGoTo self = this;
		return 0.0;
	}

	/**
	 * Returns the node corresponding to the agent’s location
	 * @param agent the agent for which the function is to be calculated
	 * @return the area node used as a location
	 */
	public AreaNode<?> locationNode(T agent){
		final PedGoTo self = this;
		// Null here makes nodeLocation report locationNode as unspecified; the deprecated
		// locationArea returns whatever this returns.
		return null;
	}

	/**
	 * @param agent the agent for which the function is to be calculated
	 * @return route on which the agent is going from enter to exit block.
	 */
	public Pathway route(T agent){
		final PedGoTo self = this;
		// Null makes assignRoute report route as unspecified in FollowRoute mode.
		return null;
	}

	/**
	 * Returns whether the pedestrian walks along the link in the
	 * reverse direction.
	 * <p> Returns false, if the pedestrian walks in the forward direction. Returns true, if the pedestrian walks in the reverse direction.
	 * @param agent the agent for which the function is to be calculated
	 * @return whether the pedestrian walks in the reverse direction
	 */
	public boolean walkInReverseDirection(T agent){
		final PedGoTo self = this;
		// False passes inReverse=false to getLocations, so the pathway is walked in its forward
		// direction.
		return false;
	}

	@MireMexInternalCodegenAPI
	public double _reachTolerance_DefaultValue_xjal() {
		final PedGoTo self = this;
		// The default tolerance is 0.25, in meters, the unit reachTolerance is stored in.
		return 0.25;
	}
	/**
	 * The field holds meters and this converts to the requested unit; createTarget and
	 * targetOnLocation ask for METER, so they get the stored value unchanged.
	 */
	public double reachTolerance(LengthUnits units) {
		return METER.convertTo(reachTolerance, units);
	}
	public void set_reachTolerance(double v, LengthUnits units) {
		// Converts the given value into meters before calling the plain setter, so validation and
		// change detection compare meter values.
		set_reachTolerance(units.convertTo(v, METER));
	}

	public void set_reachTolerance(double v) {
		// Equal values return early with no hook or onChange call. A changed value is stored
		// before the hook validates it, so a negative value is already in the field when error is
		// called.
		if (v == this.reachTolerance) return;
		double old = this.reachTolerance;
		this.reachTolerance = v;
		onChange_reachTolerance_xjal(old);		
		onChange();
	}

	protected void onChange_reachTolerance() {
		final double newValue = this.reachTolerance;
		onChange_reachTolerance_xjal(newValue);
	}

	@MireMexInternalCodegenAPI()
	protected void onChange_reachTolerance_xjal(double oldValue) {
		// Rejects negative tolerances; zero passes this check.
		if(reachTolerance<0){
			error(Messages.ValidationMessage.PARAMETER_MUST_BE_GREATHER_THAN.formatMessage("reachTolerance", "0"));			
		}
	}					

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsForCodeOf_reachTolerance() {
		// Both unit queries answer METER, matching how the field is stored.
		return METER;
	}

	@MireMexInternalCodegenAPI
	public LengthUnits getUnitsOf_reachTolerance() {
		return METER;
	}

	/**
	 * Fires when a new pedestrian enters the block.
	 * @param ped the pedestrian entering the block
	 */
	public void onEnter(T ped){
		// Overridable hook; enterAgent calls it right after assignRoute has stored the
		// pedestrian's state.
		final PedGoTo self = this;
	}

	/**
	 * Fires when a pedestrian reaches the destination.
	 * @param ped the pedestrian exiting the block
	 */
	public void onExit(T ped){
		// Called by exitAgent after the state entry has been removed, so contains(ped) is already
		// false here.
		final PedGoTo self = this;
	}

	/**
	 * Fires when a pedestrian is canceled, leaving the block. 
	 * @param ped the canceled pedestrian
	 */
	public void onCancel(T ped){
		// Called by cancelAgent after releaseAgent, with the same ordering as onExit.
		final PedGoTo self = this;
	}

	/**
	 * Fires when a pedestrian is removed from the block.
	 * @param ped the pedestrian that is removed
	 */
	public void onRemove(T ped){
		// Called by remove after a mover has given up the pedestrian and its state has been
		// released.
		final PedGoTo self = this;
	}

	//Default & settings implementation
	/**
	 * @see Agent#setParametersToDefaultValues()
	 */
	@Override
	public void setParametersToDefaultValues() {
		// Parent defaults are set first, then the three parameters of this block.
		super.setParametersToDefaultValues();

		mode = _mode_DefaultValue_xjal();
		locationType = _locationType_DefaultValue_xjal();
		reachTolerance = _reachTolerance_DefaultValue_xjal();
	}

	/**
	 * @see Agent#setParameter(String, Object, boolean)
	 */
	@Override
	public boolean setParameter(String parameterName, Object v, boolean callOnChange) {
		// With callOnChange the setter runs its equality check, hook and onChange. Without it the
		// field is assigned directly and no validation happens. reachTolerance accepts any Number,
		// so an Integer 1 becomes 1.0, and a value of another type throws ClassCastException.
		switch(parameterName) {
		case "mode":
			if((true)) {
				if (callOnChange) {
					set_mode((GoToMode)v);
				}
				else {
					this.mode = (GoToMode)v;
				}
				return true;
			}
			break;
		case "locationType":
			if((true)) {
				if (callOnChange) {
					set_locationType((LocationType)v);
				}
				else {
					this.locationType = (LocationType)v;
				}
				return true;
			}
			break;
		case "reachTolerance":
			if((true)) {
				if (callOnChange) {
					set_reachTolerance(((Number)v).doubleValue());
				}
				else {
					this.reachTolerance = ((Number)v).doubleValue();
				}
				return true;
			}
			break;
		}
		// Names not handled above go to the parent block.
		return super.setParameter(parameterName, v, callOnChange);
	}

	/**
	 * @see Agent#getParameter(String)
	 */
	@SuppressWarnings("unchecked")

	@Override
	public <T> T getParameter(final String parameterName) {
		// The method's type parameter T hides the class's T; the caller's expected type decides
		// the cast, and reachTolerance is returned boxed as a Double.
		switch(parameterName) {
		case "mode":
			if((true)) {
				return (T) (this.mode);
			}
			break;
		case "locationType":
			if((true)) {
				return (T) (this.locationType);
			}
			break;
		case "reachTolerance":
			if((true)) {
				return (T) ((Double)(reachTolerance));
			}
			break;
		}
		return super.getParameter(parameterName);
	}

	/**
	 * @see Agent#getParameterNames()
	 */
	@Override
	public String[] getParameterNames() {
		// The array is built once and stored in a static field, so every instance shares it: the
		// parent's names followed by mode, locationType and reachTolerance.
		String[] cachedParameterNames = com.miremex.libraries.pedestrian.PedGoTo.cachedParameterNames;
		if (cachedParameterNames == null) {
			java.util.List<String> ret = new ArrayList<String>(Arrays.asList(super.getParameterNames()));

			ret.add("mode");
			ret.add("locationType");
			ret.add("reachTolerance");			

			cachedParameterNames = ret.toArray(new String[ret.size()]);
			com.miremex.libraries.pedestrian.PedGoTo.cachedParameterNames = cachedParameterNames;
		}
		return cachedParameterNames;				
	}

	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors;
	}

	//------------------------------------------------------
	//       Embedded objects
	//------------------------------------------------------

	@Override
	public String getNameOf(Agent obj) {
		// Identity checks map each embedded child to its field name; any other agent goes to the
		// parent.
		if(obj == pedGoToTarget) {
			return "pedGoToTarget";
		}
		if(obj == pedGoToPath) {
			return "pedGoToPath";
		}
		if(obj == selectOutput) {
			return "selectOutput";
		}
		if(obj == enterBlock) {
			return "enterBlock";
		}
		if(obj == exitBlock) {
			return "exitBlock";
		}
		if(obj == cancelBlock) {
			return "cancelBlock";
		}
		return super.getNameOf(obj);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent obj) {
		return super.getAnimationSettingsOf(obj);
	}

	@Override
	public String getNameOf(AgentList<?> obj) {
		return super.getNameOf(obj);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> obj) {
		return super.getAnimationSettingsOf(obj);
	}
	//end Embedded objects implementation
	
	//------------------------------------------------------
	//       Children (Those created from template)
	//------------------------------------------------------

	protected PedGoTo_xjal<T> instantiate_pedGoToTarget_xjal() {
		// The target mover reads its destination from states through targetOf and marks the
		// pedestrian as moving on entry; database logging is off for it.
		return new PedGoTo_xjal<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}
			
			@Override
			public PedAreaPlacement target(T agent) {
				return targetOf(this, agent);
			}
			
			@Override
			public void onEnter(T agent) {
				markAgentMoving(this, agent);
			}
		};
	}
	
	private void configureTarget(PedGoTo_xjal<T> pedGoToTarget, final TableInput dbInput) {
		// The target mover keeps its own default path choice, obstacle handling and group path
		// setting.
		pedGoToTarget.pathChoice = pedGoToTarget._pathChoice_DefaultValue_xjal();
		pedGoToTarget.ignoreObstacles = pedGoToTarget._ignoreObstacles_DefaultValue_xjal();
		pedGoToTarget.disableGroupPaths = pedGoToTarget._disableGroupPaths_DefaultValue_xjal();
	}
	
	@MireMexInternalCodegenAPI
	private void setTargetSpeed(final PedGoTo_xjal<T> pedGoToTarget, final TableInput dbInput) {
		pedGoToTarget.setSpeed(10, MPS);
	}
	
	protected PedGoTo_xjal<T> instantiate_pedGoToPath_xjal() {
		// The path mover reads both its destination and its route from the pedestrian's
		// AgentState.
		return new PedGoTo_xjal<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}
			
			@Override
			public PedAreaPlacement target(T agent) {
				return pathTargetOf(this, agent);
			}
			
			@Override
			public PedRoute channel(T agent) {
				return pathChannelOf(this, agent);
			}
		};
	}
	
	private void configurePath(PedGoTo_xjal<T> pedGoToPath, final TableInput dbInput) {
		// Unlike the target mover, this one is set to PATH_CHOICE_CUSTOM; its channel callback
		// supplies the route built in assignRoute.
		pedGoToPath.pathChoice = pedGoToPath.PATH_CHOICE_CUSTOM;
		pedGoToPath.ignoreObstacles = pedGoToPath._ignoreObstacles_DefaultValue_xjal();
		pedGoToPath.disableGroupPaths = pedGoToPath._disableGroupPaths_DefaultValue_xjal();
	}
	
	@MireMexInternalCodegenAPI
	private void setPathSpeed(final PedGoTo_xjal<T> pedGoToPath, final TableInput dbInput) {
		pedGoToPath.setSpeed(10, MPS);
	}
	
	protected SelectOutput<Agent> instantiate_selectOutput_xjal() {
		// The condition is evaluated for each pedestrian leaving pedGoToTarget: true sends it
		// through outT to exitBlock, and false sends it through outF to pedGoToPath.
		return new SelectOutput<Agent>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}
			
			@Override
			public boolean condition(Agent agent) {
				return isNotFollowRoute(this, agent);
			}
		};
	}
	
	private void configureSelectOutput(SelectOutput<Agent> selectOutput, final TableInput dbInput) {
		// Routing is decided by the boolean condition, not by a probability.
		selectOutput.conditionIsProbabilistic = false;
	}
	
	@MireMexInternalCodegenAPI
	private void setSelectOutputSpeed(final SelectOutput<Agent> selectOutput, final TableInput dbInput) {
		selectOutput.setSpeed(10, MPS);
	}
	
	protected PlainTransfer<T> instantiate_enterBlock_xjal() {
		// Entry point of the chain: its onEnter creates the pedestrian's state before the
		// pedestrian moves on to pedGoToTarget.
		return new PlainTransfer<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}
			
			@Override
			public void onEnter(T ped) {
				enterAgent(this, ped);
			}
		};
	}
	
	private void configureEnter(PlainTransfer<T> enterBlock, final TableInput dbInput) {
	}
	
	@MireMexInternalCodegenAPI
	private void setEnterSpeed(final PlainTransfer<T> enterBlock, final TableInput dbInput) {
		enterBlock.setSpeed(10, MPS);
	}
	
	protected PlainTransfer<T> instantiate_exitBlock_xjal() {
		// Exit stage: clears the state and fires onExit for pedestrians arriving from selectOutput
		// or pedGoToPath.
		return new PlainTransfer<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}
			
			@Override
			public void onEnter(T ped) {
				exitAgent(this, ped);
			}
		};
	}
	
	private void configureExit(PlainTransfer<T> exitBlock, final TableInput dbInput) {
	}
	
	@MireMexInternalCodegenAPI
	private void setExitSpeed(final PlainTransfer<T> exitBlock, final TableInput dbInput) {
		exitBlock.setSpeed(10, MPS);
	}
	
	protected PlainTransfer<T> instantiate_cancelBlock_xjal() {
		// Cancel stage, fed by the ccl ports of both movers.
		return new PlainTransfer<T>(getEngine(), this, null) {
			@MireMexInternalCodegenAPI
			@Override
			public boolean isLoggingToDB(LoggingType type) {
				return false;
			}
			
			@Override
			public void onEnter(T ped) {
				cancelAgent(this, ped);
			}
		};
	}
	
	private void configureCancel(PlainTransfer<T> cancelBlock, final TableInput dbInput) {
	}
	
	@MireMexInternalCodegenAPI
	private void setCancelSpeed(final PlainTransfer<T> cancelBlock, final TableInput dbInput) {
		cancelBlock.setSpeed(10, MPS);
	}
	
	//------------------------------------------------------
	//       Associated blocks callbacks
	//------------------------------------------------------
	private PedAreaPlacement targetOf(PedGoTo_xjal<T> pedGoToTarget, T agent) {
		// Requires an entry in states, which enterBlock's onEnter creates before the pedestrian
		// reaches this mover; a missing entry makes get return null, and the field access then
		// throws NullPointerException.
		AgentState agentState = states.get(agent);
		return agentState.target;
	}
	
	private void markAgentMoving(PedGoTo_xjal<T> pedGoToTarget, T agent) {
		// Tags the pedestrian's extension with the MOVE activity, attributed to this composite
		// block rather than to the child.
		PedAgentAccess.getExtension(agent).setFlowchartActivityType(FlowchartActivityType.MOVE, this);
	}
	
	private PedAreaPlacement pathTargetOf(PedGoTo_xjal<T> pedGoToPath, T agent) {
		// In FollowRoute mode this is the placement on the last route segment; pedGoToPath only
		// receives pedestrians that selectOutput routed there.
		AgentState agentState = states.get(agent);
		return agentState.endTarget;
	}
	
	private PedRoute pathChannelOf(PedGoTo_xjal<T> pedGoToPath, T agent) {
		AgentState agentState = states.get(agent);
		return agentState.channel;
	}
	
	private boolean isNotFollowRoute(SelectOutput<Agent> selectOutput, Agent agent) {
		// Reads the block's current mode when the pedestrian leaves pedGoToTarget, not the mode
		// that was in force when assignRoute ran.
		return mode != MODE_FOLLOW_ROUTE;
	}
	
	private void enterAgent(PlainTransfer<T> enterBlock, T ped) {
		// State comes first so that both the user hook and the movers find the entry.
		assignRoute(ped);
		onEnter(ped);
	}
	
	private void exitAgent(PlainTransfer<T> exitBlock, T ped) {
		// The entry is removed before onExit, so the hook already sees the pedestrian outside
		// getPeds.
		releaseAgent(ped);
		onExit(ped);
	}
	
	private void cancelAgent(PlainTransfer<T> cancelBlock, T ped) {
		releaseAgent(ped);
		onCancel(ped);
	}
	
	/******************************************* PRIVATE METHODS ***************************************************/
	/**
	 * Dynamically generates PedAreaPlacement based on current location type and parameters specified by the user
	 * @param agent - the agent, which position is being generated
	 * @return - dynamically generated position for the agent to take
	 */
	private PedAreaPlacement createTarget(T agent) {
		// Resolves the configured area, draws a random point inside it using the block settings,
		// and wraps both with the tolerance in meters.
		PedArea location = createLocation(agent);
		Point point = location.getRandomPoint(getSettings());
		return new PedAreaPlacement<PedArea>(location, point, reachTolerance(METER));
	}
	
	private PedArea createLocation(T agent) {
		PedArea location = null;
		
		// NODE and AREA share one branch. A null locationType makes this switch throw
		// NullPointerException, and a value other than these four leaves location null.
		switch(locationType) {
			case POINT:
				location = pointLocation(agent);
				break;
			case LINE:
				location = lineLocation(agent);
				break;
			case NODE:
			case AREA:
				location = nodeLocation(agent);
				break;
		}
		
		return location;
	}
	
	private PedArea lineLocation(T agent) {
		TargetLine line = locationLine(agent);
		// A null line is reported with error before the settings lookup is attempted.
		if(line==null) {
			error(Messages.ValidationMessage.PARAMETER_IS_NOT_SPECIFIED.formatMessage("locationLine"));
		}
		
		return getSettings().getLocations().getLocation(line);
	}

	private PedArea pointLocation(T agent) {
		// The point is placed on the pedestrian's own level, as returned by PedAgentAccess.
		PedLevel_xjal level = PedAgentAccess.getPedLevel(agent);
		
		double locationX = locationX(agent);
		double locationY = locationY(agent);
		
		Point p = new Point(locationX, locationY);
		
		return new PointArea(level, p);
	}

	private PedArea nodeLocation(T agent) {
		// Goes through the deprecated locationArea, which forwards to locationNode.
		AreaNode<?> node = locationArea(agent);
		if(node==null) {
			error(Messages.ValidationMessage.PARAMETER_IS_NOT_SPECIFIED.formatMessage("locationNode"));
		}
		return getSettings().getAreaNodeController(node).getLocation();
	}

	/******************************************* PUBLIC METHODS ***************************************************/
	/**
	 * Removes the specified pedestrian from the block.
	 * @param ped pedestrian to be removed
	 */
	public void cancel(T ped) {
		// The pedestrian may be in either mover, so the request goes to both. Each mover's ccl
		// port is connected to cancelBlock in doCreate, and cancelBlock's onEnter calls
		// cancelAgent to clear the state.
		pedGoToTarget.cancel(ped);
		pedGoToPath.cancel(ped);
	}
	
	/**
	 * Removes all pedestrians from the block.
	 */
	public void cancelAll() {
		// Both movers are emptied in the same way that cancel handles a single pedestrian.
		pedGoToTarget.cancelAll();
		pedGoToPath.cancelAll();
	}
	
	/******************************************* MANAGEMENT METHODS ***************************************************/

	@Override
	void loadSettings(){
		// Checks the field again here, which also covers values assigned directly, such as through
		// the plain constructor or through setParameter with callOnChange false.
		super.loadSettings();
		
		if(reachTolerance<0){
			error(Messages.ValidationMessage.PARAMETER_MUST_BE_GREATHER_THAN.formatMessage("reachTolerance", 0));			
		}
	}
	
	/**
	 * Provides access to pedestrians
	 * @return set of pedestrians
	 */
	public Set<T> getPeds() {
		// Live read-only view of the keys of states, so it changes as pedestrians enter and leave;
		// it is null until rebuildPeds or readCustomData has run.
		return peds;
	}
	
	/**
	 * Checks whether the agent is located in this PedGoTo block.
	 * @param agent pedestrian to be checked
	 * @return <b>true</b>, if the agent is located in the block, and <b>false</b> otherwise.
	 */
	public boolean contains(Agent agent) {
		// Membership means a states entry exists, which holds from enterBlock until exit, cancel
		// or remove.
		return peds.contains(agent);
	}
	
	private void assignRoute(T agent) {
		AgentState agentState = null;
		
		// A null mode makes this switch throw NullPointerException. Either case stores a fresh
		// AgentState, replacing any previous entry for the same agent.
		switch(mode) {
			case ReachTarget:
				agentState = new AgentState();
				// ReachTarget stores only target; endTarget and channel stay null.
				agentState.target = createTarget(agent);
				break;
			case FollowRoute:
				Pathway pathway = route(agent);
				if(pathway==null) {
					error(Messages.ValidationMessage.PARAMETER_IS_NOT_SPECIFIED.formatMessage("route"));
				}
				
				// The pathway must lie on the same level as the pedestrian.
				if(PedAgentAccess.getExtension(agent).getLevel()!=pathway.getLevel()) {
					error(Messages.ValidationMessage.PATHWAY_LOCATED_DIFFERENT_GROUND.getMessage());
				}
				
				boolean inReverse = walkInReverseDirection(agent);
				// Segments come back ordered for the chosen direction. For three segments s0, s1
				// and s2, first is a random point on s0, last is a random point on s2, and the
				// route wraps all three. With one segment, both ends are separate random points on
				// it. An empty list throws IndexOutOfBoundsException at get(0).
				List<PortalSegment> locations = getSettings().getLocations().getLocations(pathway, inReverse);
				PedAreaPlacement first = targetOnLocation(locations.get(0));
				PedAreaPlacement last = targetOnLocation(locations.get(locations.size()-1));
				PedRoute path = createRoute(locations, first.getCenter(), last.getCenter());
				
				agentState = new AgentState();
				// target feeds pedGoToTarget, which walks the pedestrian to the start of the route
				// before selectOutput passes it to pedGoToPath.
				agentState.target = first;
				agentState.endTarget = last;
				agentState.channel = path;
				
				break;
		}
		
		// LinkedHashMap.put keeps the original position if the key is already present.
		states.put(agent, agentState);
	}
	
	private void releaseAgent(T agent) {
		// Removing the key also removes the pedestrian from peds and lowers size() by one.
		states.remove(agent);
	}
	
	private PedAreaPlacement targetOnLocation(PortalSegment link) {
		// Uses the same tolerance as the ReachTarget case, read in meters.
		Point point = link.getRandomPoint(getSettings());
		return new PedAreaPlacement<PortalSegment>(link, point, reachTolerance(METER));
	}

	public int size() {
		// Counts the pedestrians that currently have a states entry.
		return getPeds().size();
	}
	
	public long countPeds(){
		// Sum of the exitBlock out count and the cancelBlock out count, as opposed to size(),
		// which counts pedestrians still inside.
		return exitBlock.out.count()+cancelBlock.out.count();
	}
	
	/******************************************* CUSTOM OBJECT READ ***************************************************/
	@MireMexInternalAPI
	public void readCustomData(ObjectInputStream in) {
		// peds is transient and the stream is not read; the view is recreated over the states map
		// that was restored with the block.
		peds = Collections.unmodifiableSet(states.keySet());
	}
	
	/******************************************* DESCRIPTION ***************************************************/
	@Override
	public String toString() {
		// Message arguments in order: full name, enterBlock in count, exitBlock out count,
		// cancelBlock out count, current size, and tolerance in meters.
		return Messages.BlockName.GO_TO.formatMessage(getFullName(), enterBlock.in.count(), exitBlock.out.count(), cancelBlock.out.count(),
				size(), reachTolerance(METER));
	}
	
	/******************************************* PORT MAPPING ***************************************************/
	
	@MireMexInternalAPI
	public InPort getInPort(Port<?,?> p) {
		
		// out, ccl, or a port known to exitBlock or cancelBlock resolves to the InPort that
		// enterBlock.getInPort returns for enterBlock.out; every other port yields null.
		if(p != this.out && p != this.ccl && exitBlock.getInPort(p) == null && cancelBlock.getInPort(p) == null) {
			return null;
		}
		return enterBlock.getInPort((Port<?, T>)enterBlock.out);
	}

	/******************************************* UTIL ***************************************************/
	
	private PedRoute createRoute(List<PortalSegment> localComponents, Point start, Point end) {
		// Each segment becomes a bounded placement with no point and a fixed 0.25 tolerance,
		// independent of reachTolerance. start and end are the centers of the first and last
		// placements, passed in by assignRoute.
		List<PedBoundedPlacement> places = new ArrayList<PedBoundedPlacement>(localComponents.size());
		for(PortalSegment link : localComponents) {
			PedBoundedPlacement linkPlace = new PedBoundedPlacement(link, null, 0.25);
			places.add(linkPlace);
		}
		return new PedRoute(null, places, start, end);
	}

	/**
	 * @return an iterator over the set of agents located inside this flowchart block
	 */
	@Override
	public Iterator<T> iterator() {
		// Iterates in entry order over the unmodifiable view, so Iterator.remove throws
		// UnsupportedOperationException.
		return peds.iterator();
	}

	public Agent remove(Agent ped, FlowchartBlock sourceBlock) {
		// The target mover is asked first; a non-null result means it held the pedestrian, so its
		// state is released and onRemove fires before returning.
		Agent ret = pedGoToTarget.remove(ped, sourceBlock);
		if(ret!=null) {
			releaseAgent((T)ret);
			onRemove((T)ret);
			return ret;
		}
		
		// Reached only when the target mover returned null.
		ret = pedGoToPath.remove(ped, sourceBlock);
		if(ret!=null) {
			releaseAgent((T)ret);
			onRemove((T)ret);
			return ret;
		}
		
		// Neither mover held the pedestrian, so states is left untouched.
		return null;
	}
	
	/**
	 * Returns the node corresponding to the agent’s location
	 * @param agent the agent for which the function is to be calculated
	 * @return the area node used as a location
	 * @deprecated use locationNode() 
	 */
	@Deprecated
	public final AreaNode<?> locationArea(T agent){
		// Final, so overrides must go to locationNode; nodeLocation reaches locationNode through
		// this method.
		return locationNode(agent);
	}
	
	private double currentTime() {
		return time();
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
	protected final static double[] _iconClickSensor_pointsDX_xjal() {
		// Vertex offsets: each DX/DY/DZ triple has one entry per vertex, and onCreated passes
		// matching counts: 5 for iconClickSensor, 3 for iconInfoButton and iconLine2, 6 for
		// polyline, and 3 each for polyline1 to polyline3.
		return new double[]{0.0,0.0,38.0,38.0,30.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _iconClickSensor_pointsDY_xjal() {
		return new double[]{0.0,28.0,28.0,8.0,0.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _iconClickSensor_pointsDZ_xjal() {
		return new double[]{0.0,0.0,0.0,0.0,0.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _iconInfoButton_pointsDX_xjal() {
		return new double[]{0.0,10.0,10.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _iconInfoButton_pointsDY_xjal() {
		return new double[]{0.0,10.0,0.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _iconInfoButton_pointsDZ_xjal() {
		return new double[]{0.0,0.0,0.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _iconLine2_pointsDX_xjal() {
		return new double[]{0.0,4.0,0.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _iconLine2_pointsDY_xjal() {
		return new double[]{0.0,4.0,8.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _iconLine2_pointsDZ_xjal() {
		return new double[]{0.0,0.0,0.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _polyline_pointsDX_xjal() {
		return new double[]{0.0,0.75,4.25,3.25,6.375,8.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _polyline_pointsDY_xjal() {
		return new double[]{0.0,-3.25,-5.875,0.0,2.625,7.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _polyline_pointsDZ_xjal() {
		return new double[]{0.0,0.0,0.0,0.0,0.0,0.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _polyline1_pointsDX_xjal() {
		return new double[]{0.0,-0.5,-2.875};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _polyline1_pointsDY_xjal() {
		return new double[]{0.0,3.5,6.5};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _polyline1_pointsDZ_xjal() {
		return new double[]{0.0,0.0,0.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _polyline2_pointsDX_xjal() {
		return new double[]{0.0,0.875,3.125};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _polyline2_pointsDY_xjal() {
		return new double[]{0.0,3.125,4.375};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _polyline2_pointsDZ_xjal() {
		return new double[]{0.0,0.0,0.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _polyline3_pointsDX_xjal() {
		return new double[]{0.0,5.0,0.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _polyline3_pointsDY_xjal() {
		return new double[]{0.0,3.0,6.0};
	}
	@MireMexInternalCodegenAPI
	protected final static double[] _polyline3_pointsDZ_xjal() {
		return new double[]{0.0,0.0,0.0};
	}
	protected ShapeText ParametersLabel;
	@MireMexInternalCodegenAPI
	protected static final Font _ParametersLabel_Font = new Font("SansSerif", Font.BOLD, 16);
	protected ShapeText FunctionsLabel;
	/**
	 * FunctionsLabel and VariablesLabel reuse the same Font instance as ParametersLabel.
	 */
	@MireMexInternalCodegenAPI
	protected static final Font _FunctionsLabel_Font =_ParametersLabel_Font;
	protected ShapeText VariablesLabel;
	@MireMexInternalCodegenAPI
	protected static final Font _VariablesLabel_Font =_ParametersLabel_Font;
	protected ShapeRoundedRectangle roundRectangle1;
	protected ShapeRoundedRectangle roundRectangle;
	protected ShapeText text;
	@MireMexInternalCodegenAPI
	protected static final Font _text_Font = new Font("SansSerif", Font.BOLD, 14);
	protected ShapeGroup group2;
	protected ShapePolyLine iconClickSensor;
	protected ShapeText iconInfoOut;
	@MireMexInternalCodegenAPI
	protected static final Font _iconInfoOut_Font = new Font("SansSerif", Font.PLAIN, 10);
	protected ShapeText iconInfoIn;
	@MireMexInternalCodegenAPI
	protected static final Font _iconInfoIn_Font =_iconInfoOut_Font;
	protected ShapeText iconInfoOutCancel;
	@MireMexInternalCodegenAPI
	protected static final Font _iconInfoOutCancel_Font =_iconInfoOut_Font;
	protected ShapeText iconInfoSize;
	@MireMexInternalCodegenAPI
	protected static final Font _iconInfoSize_Font =_iconInfoOut_Font;
	protected ShapeGroup iconInfo;
	protected ShapeRectangle iconBackground;
	/**
	 * iconBackground and iconBarActive start with the same fill; their update methods replace it
	 * on each refresh.
	 */
	protected static final Color _iconBackground_Fill_Color = new Color(-13714642, true);
	
	protected ShapeRectangle iconBarActive;
	protected static final Color _iconBarActive_Fill_Color = new Color(-13714642, true);
	
	protected ShapePolyLine iconInfoButton;
	protected ShapeLine iconInfoButtonLine;
	protected ShapeLine iconLine1;
	protected ShapePolyLine iconLine2;
	protected ShapeOval oval;
	protected ShapePolyLine polyline;
	protected ShapePolyLine polyline1;
	protected ShapePolyLine polyline2;
	protected ShapePolyLine polyline3;
	protected ShapeLine iconLine3;
	protected ShapeGroup iconMnemonic;
	/**
	 * Needs createLevels to have run first, since group2 is built there; doCreate calls them in
	 * that order.
	 */
	@MireMexInternalCodegenAPI
	private void prepareLabels() {
		// Labels
		level1.addAll(new LevelElement[]{
			ParametersLabel
			,FunctionsLabel
			,VariablesLabel
			,group2
		});
	}
	protected static final Color _roundRectangle_Fill_Color = new Color(1838861618, true);

	
	/**
	 * Shape ids that the click handlers pass to onShapeClick. They run from 2 to 27 with no
	 * repeats, and _SHAPE_NEXT_ID_xjal is the next unused value.
	 */
	@MireMexInternalCodegenAPI
	protected static final int _ParametersLabel = 2;

	
	@MireMexInternalCodegenAPI
	protected static final int _FunctionsLabel = 3;

	
	@MireMexInternalCodegenAPI
	protected static final int _VariablesLabel = 4;

	
	@MireMexInternalCodegenAPI
	protected static final int _roundRectangle1 = 5;

	
	@MireMexInternalCodegenAPI
	protected static final int _roundRectangle = 6;

	
	@MireMexInternalCodegenAPI
	protected static final int _text = 7;

	
	@MireMexInternalCodegenAPI
	protected static final int _group2 = 8;

	
	@MireMexInternalCodegenAPI
	protected static final int _iconClickSensor = 9;

	
	@MireMexInternalCodegenAPI
	protected static final int _iconInfoOut = 10;

	
	@MireMexInternalCodegenAPI
	protected static final int _iconInfoIn = 11;

	
	@MireMexInternalCodegenAPI
	protected static final int _iconInfoOutCancel = 12;

	
	@MireMexInternalCodegenAPI
	protected static final int _iconInfoSize = 13;

	
	@MireMexInternalCodegenAPI
	protected static final int _iconInfo = 14;

	
	@MireMexInternalCodegenAPI
	protected static final int _iconBackground = 15;

	
	@MireMexInternalCodegenAPI
	protected static final int _iconBarActive = 16;

	
	@MireMexInternalCodegenAPI
	protected static final int _iconInfoButton = 17;

	
	@MireMexInternalCodegenAPI
	protected static final int _iconInfoButtonLine = 18;

	
	@MireMexInternalCodegenAPI
	protected static final int _iconLine1 = 19;

	
	@MireMexInternalCodegenAPI
	protected static final int _iconLine2 = 20;

	
	@MireMexInternalCodegenAPI
	protected static final int _oval = 21;

	
	@MireMexInternalCodegenAPI
	protected static final int _polyline = 22;

	
	@MireMexInternalCodegenAPI
	protected static final int _polyline1 = 23;

	
	@MireMexInternalCodegenAPI
	protected static final int _polyline2 = 24;

	
	@MireMexInternalCodegenAPI
	protected static final int _polyline3 = 25;

	
	@MireMexInternalCodegenAPI
	protected static final int _iconLine3 = 26;

	
	@MireMexInternalCodegenAPI
	protected static final int _iconMnemonic = 27;

	
	@MireMexInternalCodegenAPI
	protected static final int _SHAPE_NEXT_ID_xjal = 28;
	/**
	 * Handles clicks on the icon shapes.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(final int shapeId, int instanceNumber, double x, double y) {
		// iconClickSensor consumes the click. iconInfo hides the counters and paints the sensor
		// red. iconInfoButton toggles the counters and paints the sensor gold when they become
		// visible, red when they become hidden. Any other id goes to the parent.
		switch (shapeId) {
		case _iconClickSensor:{
			ShapePolyLine iconClickSensor=this.iconClickSensor;
			return true;
		}
		case _iconInfo:{
			ShapeGroup iconInfo=this.iconInfo;
			setCountersVisible(false);
			iconClickSensor.setFillColor(ColorConstants.red);
			return false;
		}
		case _iconInfoButton:{
			ShapePolyLine iconInfoButton=this.iconInfoButton;
			setCountersVisible(!isCountersVisible());
			iconClickSensor.setFillColor(isCountersVisible()?ColorConstants.gold:ColorConstants.red);
			return false;
		}
		default:
			return super.onShapeClick(shapeId, instanceNumber, x, y);
		}
	}
	@MireMexInternalCodegenAPI
	private void updateOutLabel(final ShapeText shape) {
		// Counter labels are refreshed from their shapes' updateDynamicProperties before each
		// shape's own update; this one shows the count of the out port.
		shape.setX(41.0);
		shape.setY(0);
		shape.setText(out.count());
	}
	@MireMexInternalCodegenAPI
	private void updateInLabel(final ShapeText shape) {
		shape.setX(-1.0);
		shape.setY(0);
		shape.setText(in.count());
	}
	@MireMexInternalCodegenAPI
	private void updateCancelLabel(final ShapeText shape) {
		shape.setX(29.0);
		shape.setY(14.0);
		shape.setText(ccl.count());
	}
	@MireMexInternalCodegenAPI
	private void updateSizeLabel(final ShapeText shape) {
		// Shows size(), the number of pedestrians that currently hold state.
		shape.setX(20.0);
		shape.setY(-27.0);
		shape.setText(size());
	}
	@MireMexInternalCodegenAPI
	private void updateIconInfoVisibility(final ShapeGroup shape) {
		// The counter group follows the counters-visible flag that the info button toggles.
		shape.setVisible(isCountersVisible());
	}
	/**
	 * The fill depends on whether enterBlock's in count is above zero.
	 */
	@MireMexInternalCodegenAPI
	private void updateBackgroundFill(final ShapeRectangle shape) {
		// dynamic style assignment
		shape.setFillColor(PedColors.pickGreenOrSilver(enterBlock.in.count()>0));
	}
	/**
	 * The width comes from PedColors.phaseWithinCycle, given whether any pedestrian is inside and
	 * the value 40; the fill is set to the same color on each refresh.
	 */
	@MireMexInternalCodegenAPI
	private void updateBarActive(final ShapeRectangle shape) {
		// dynamic style assignment
		shape.setWidth(PedColors.phaseWithinCycle(this, (size()>0),40));
		shape.setFillColor(PedColors.forestGreenColor);
	}
	@MireMexInternalCodegenAPI
	private void updateButtonColor(final ShapePolyLine shape) {
		// dynamic style assignment
		shape.setFillColor(PedColors.royalBlueColor);
	}
	@MireMexInternalCodegenAPI
	private void updateLineColor(final ShapeLine shape) {
		// dynamic style assignment
		shape.setColor(ColorConstants.white);
	}
	@Override
	public Level[] getLevels() {
		// Returns null until refreshOwner has built levels3.
		return levels3;
	}
	
	/**
	 * Creates the shapes.
	 */
	@MireMexInternalCodegenAPI
	private void onCreated() {
		// Runs from refreshOwner, so every shape exists before createLevels groups them. The panel
		// rectangles and the Flowchart title are created hidden.
		ParametersLabel=new ShapeText(SHAPE_DRAW_2D,false,70,60,0,0,ColorConstants.gray,"Parameters",_ParametersLabel_Font,ALIGNMENT_LEFT);
		FunctionsLabel=new ShapeText(SHAPE_DRAW_2D,false,670,60,0,0,ColorConstants.gray,"Functions",_FunctionsLabel_Font,ALIGNMENT_LEFT);
		VariablesLabel=new ShapeText(SHAPE_DRAW_2D,false,370,60,0,0,ColorConstants.gray,"Variables",_VariablesLabel_Font,ALIGNMENT_LEFT);
		roundRectangle1=new ShapeRoundedRectangle(true,-350.0,-190.0,0.0,null,ColorConstants.oliveDrab,550.0,30.0,10.0,1.0,LINE_STYLE_SOLID);
		roundRectangle1.setVisible(false);
		roundRectangle=new ShapeRoundedRectangle(true,-350.0,-190.0,0.0,ColorConstants.black,_roundRectangle_Fill_Color,550.0,330.0,10.0,1.0,LINE_STYLE_SOLID);
		roundRectangle.setVisible(false);
		text=new ShapeText(SHAPE_DRAW_2D,true,-340.0,-184.0,0.0,0.0,ColorConstants.white,"Flowchart",_text_Font,ALIGNMENT_LEFT);
		text.setVisible(false);
		// The click sensor forwards clicks to onShapeClick under its own id.
		iconClickSensor=new ShapePolyLine(SHAPE_DRAW_2D,true,301.0,-314.0,0.0,null,ColorConstants.red,5,_iconClickSensor_pointsDX_xjal(),_iconClickSensor_pointsDY_xjal(),_iconClickSensor_pointsDZ_xjal(),true,10.0,1.0,LINE_STYLE_SOLID) {
			@Override
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return PedGoTo.this.onShapeClick(_iconClickSensor, 0, x, y);
			}
		
		};
		// Each counter label overrides updateDynamicProperties to refresh its position and text
		// through its update method.
		iconInfoOut=new ShapeText(SHAPE_DRAW_2D,true,22.0,1.0,0.0,0.0,ColorConstants.blue,"0",_iconInfoOut_Font,ALIGNMENT_LEFT) {
			@Override
			public void updateDynamicProperties() {
				updateOutLabel(this);
				super.updateDynamicProperties();
			}
		
		};
		iconInfoIn=new ShapeText(SHAPE_DRAW_2D,true,8.0,1.0,0.0,0.0,ColorConstants.blue,"0",_iconInfoIn_Font,ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateInLabel(this);
				super.updateDynamicProperties();
			}
		
		};
		iconInfoOutCancel=new ShapeText(SHAPE_DRAW_2D,true,24.0,2.0,0.0,0.0,ColorConstants.blue,"0",_iconInfoOutCancel_Font,ALIGNMENT_RIGHT) {
			@Override
			public void updateDynamicProperties() {
				updateCancelLabel(this);
				super.updateDynamicProperties();
			}
		
		};
		iconInfoSize=new ShapeText(SHAPE_DRAW_2D,true,20.0,-10.0,0.0,0.0,ColorConstants.blue,"0",_iconInfoSize_Font,ALIGNMENT_CENTER) {
			@Override
			public void updateDynamicProperties() {
				updateSizeLabel(this);
				super.updateDynamicProperties();
			}
		
		};
		// Dynamic style methods run before the shape's own updateDynamicProperties on every
		// refresh.
		iconBackground=new ShapeRectangle(SHAPE_DRAW_2D,true,300.0,-315.0,0.0,0.0,null,_iconBackground_Fill_Color,40.0,30.0,10.0,1.0,LINE_STYLE_SOLID) {
		
			@Override
			public void updateDynamicProperties() {
				updateBackgroundFill(this);
				super.updateDynamicProperties();
			}
		
		};
		iconBarActive=new ShapeRectangle(SHAPE_DRAW_2D,true,300.0,-315.0,0.0,0.0,null,_iconBarActive_Fill_Color,10.0,30.0,10.0,1.0,LINE_STYLE_SOLID) {
		
			@Override
			public void updateDynamicProperties() {
				updateBarActive(this);
				super.updateDynamicProperties();
			}
		
		};
		iconInfoButton=new ShapePolyLine(SHAPE_DRAW_2D,true,330.0,-315.0,0.0,null,null,3,_iconInfoButton_pointsDX_xjal(),_iconInfoButton_pointsDY_xjal(),_iconInfoButton_pointsDZ_xjal(),true,10.0,1.0,LINE_STYLE_SOLID) {
		
			@Override
			public void updateDynamicProperties() {
				updateButtonColor(this);
				super.updateDynamicProperties();
			}
		
			@Override
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return PedGoTo.this.onShapeClick(_iconInfoButton, 0, x, y);
			}
		
		};
		iconInfoButtonLine=new ShapeLine(SHAPE_DRAW_2D,true,330.0,-315.0,0.0,null,10.0,10.0,0.0,1.0,10.0,LINE_STYLE_SOLID) {
		
			@Override
			public void updateDynamicProperties() {
				updateLineColor(this);
				super.updateDynamicProperties();
			}
		
		};
		iconLine1=new ShapeLine(SHAPE_DRAW_2D,true,-4.0,-3.0,0.0,ColorConstants.white,11.0,0.0,0.0,2.0,10.0,LINE_STYLE_SOLID);
		iconLine2=new ShapePolyLine(SHAPE_DRAW_2D,true,7.0,-7.0,0.0,ColorConstants.white,null,3,_iconLine2_pointsDX_xjal(),_iconLine2_pointsDY_xjal(),_iconLine2_pointsDZ_xjal(),false,10.0,2.0,LINE_STYLE_SOLID);
		oval=new ShapeOval(SHAPE_DRAW_2D,true,-9.0,-11.0,0.0,0.0,null,ColorConstants.white,2.5,2.5,10.0,1.0,LINE_STYLE_SOLID);
		polyline=new ShapePolyLine(SHAPE_DRAW_2D,true,-14.0,-2.0,0.0,ColorConstants.white,null,6,_polyline_pointsDX_xjal(),_polyline_pointsDY_xjal(),_polyline_pointsDZ_xjal(),false,10.0,2.0,LINE_STYLE_SOLID);
		polyline1=new ShapePolyLine(SHAPE_DRAW_2D,true,-10.5,-1.625,0.0,ColorConstants.white,null,3,_polyline1_pointsDX_xjal(),_polyline1_pointsDY_xjal(),_polyline1_pointsDZ_xjal(),false,10.0,2.0,LINE_STYLE_SOLID);
		polyline2=new ShapePolyLine(SHAPE_DRAW_2D,true,-9.5,-7.5,0.0,ColorConstants.white,null,3,_polyline2_pointsDX_xjal(),_polyline2_pointsDY_xjal(),_polyline2_pointsDZ_xjal(),false,10.0,2.0,LINE_STYLE_SOLID);
		polyline3=new ShapePolyLine(SHAPE_DRAW_2D,true,1.0,4.0,0.0,null,ColorConstants.gold,3,_polyline3_pointsDX_xjal(),_polyline3_pointsDY_xjal(),_polyline3_pointsDZ_xjal(),false,10.0,1.0,LINE_STYLE_SOLID);
		iconLine3=new ShapeLine(SHAPE_DRAW_2D,true,-3.0,7.0,0.0,ColorConstants.gold,7.0,0.0,0.0,1.5,10.0,LINE_STYLE_SOLID);
	}
	@MireMexInternalCodegenAPI
	private void createLevels() {
		// Groups wrap shapes created in onCreated; group2 holds the hidden panel shapes.
		group2=new ShapeGroup(this,SHAPE_DRAW_2D,false,400.0,-190.0,0.0,0.0,new Object[]{
			roundRectangle1,roundRectangle,text}
		);
		group2.setVisible(false);
		// The counter group follows the visibility flag and forwards its clicks to onShapeClick.
		iconInfo=new ShapeGroup(this,SHAPE_DRAW_2D,true,300.0,-300.0,0.0,0.0,new Object[]{
			iconInfoOut,iconInfoIn,iconInfoOutCancel,iconInfoSize}
		) {
			@Override
			public void updateDynamicProperties() {
				updateIconInfoVisibility(this);
				super.updateDynamicProperties();
			}
		
			@Override
			@MireMexInternalCodegenAPI
			public boolean onClick(double x, double y) {
				return PedGoTo.this.onShapeClick(_iconInfo, 0, x, y);
			}
		
		};
		iconMnemonic=new ShapeGroup(this,SHAPE_DRAW_2D,true,321.0,-297.0,0.0,0.0,new Object[]{
			iconLine1,iconLine2,oval,polyline,polyline1,polyline2,polyline3,iconLine3}
		);
	}
	/**
	 * Invoked at the end of creation.
	 */
	@MireMexInternalCodegenAPI
	private void initialize() {
	}
	/**
	 * Creates the level and the shapes.
	 */
	private void refreshOwner() {
		// level1 is created here and appended after the parent's levels; onCreated then builds the
		// shapes.
		level1=new Level(this,"level1",SHAPE_DRAW_2D3D,0.0,true,true);
		levels3=(Level[])UtilitiesArray.concatenateArrays(super.getLevels(),
			new Level[]{level1});
		onCreated();
	}
	/**
	 * Returns the root presentation group's shape.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return presentation;
	}
	/**
	 * Returns the model elements shape.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return icon;
	}
	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(Port<?, ?> port) {
		if(port == out) {
			return "out";
		}
		if(port == ccl) {
			return "ccl";
		}
		if(port == in) {
			return "in";
		}
		return super.getNameOf(port);
	}
	
	//------------------------------------------------------
	//       Eng
	//------------------------------------------------------
	public PedGoTo(Engine eng, Agent parent, AgentList<? extends PedGoTo> parentPop) {
		// Children and shapes are built right after the parent constructor.
		super(eng, parent, parentPop);
		resetState();
	}
	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		onOwnerSet();
	}
	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		// Rebuilding the base structure creates fresh children, a new level and new shapes.
		super.instantiateBaseStructure_xjal();
		resetState();
	}
	@MireMexInternalCodegenAPI
	private void resetState() {
		// The six children are replaced by new instances on each call; they are configured and
		// wired only later, in doCreate.
		pedGoToTarget = instantiate_pedGoToTarget_xjal();
		pedGoToPath = instantiate_pedGoToPath_xjal();
		selectOutput = instantiate_selectOutput_xjal();
		enterBlock = instantiate_enterBlock_xjal();
		exitBlock = instantiate_exitBlock_xjal();
		cancelBlock = instantiate_cancelBlock_xjal();
		refreshOwner();
		onOwnerSet();
	}
	
	@MireMexInternalCodegenAPI
	private void onOwnerSet() {
	}
	
	/**
	 * Leaves children, shapes and peds null.
	 */
	public PedGoTo() {}
	
	//------------------------------------------------------
	//       Construction outside of Engine
	//------------------------------------------------------
	public PedGoTo(PedConstants.GoToMode mode, PedConstants.LocationType locationType, double reachTolerance){
		// Parameters are assigned directly, without the setters' change handling, and no children
		// are created; a negative tolerance is checked in loadSettings.
		markParametersAreSet();
		this.mode = mode;
		this.locationType = locationType;
		this.reachTolerance = reachTolerance;
	}
	@MireMexInternalCodegenAPI
	private void onBeforeCreate() {
	}
	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		// Order: parent creation, the peds view, levels and labels, presentation, icon, then each
		// child is configured, given its speed and created before any port is connected.
		super.doCreate();
		onBeforeCreate();
		rebuildPeds();
		Map usdCollection=((ExtRootModelAgent)getRootAgent().ext(ExtRootModelAgent.class)).getCustomObject("UsdCollections", () -> new LinkedHashMap<>());
		
		// createLevels must come before prepareLabels, which adds group2 to level1.
		createLevels();
		prepareLabels();
		// roots
		level1.initialize();
		// level1 is the only root of the presentation.
		presentation.initialize_xjal(false,
			false,
			new Object[]{
				level1}
		);
		onBeforeCreate();
		// The icon is initialized with descriptors read from the element properties and its seven
		// top-level shapes.
		icon.initialize_xjal((ModelElementDescriptorUtils[])getElementProperty("com.miremex.libraries.pedestrian.PedGoTo.icon"
			,"modelElementDescriptors")
			,true,// members
			true,// initial shape
			new Object[]{
				iconClickSensor,iconInfo,iconBackground,iconBarActive,iconInfoButton,iconInfoButtonLine,iconMnemonic});
		icon.setIconOffsets(300.0,-310.0);
		configureTarget(pedGoToTarget, null);
		setTargetSpeed(pedGoToTarget, null);
		pedGoToTarget.createAsEmbedded();
		configurePath(pedGoToPath, null);
		setPathSpeed(pedGoToPath, null);
		pedGoToPath.createAsEmbedded();
		configureSelectOutput(selectOutput, null);
		setSelectOutputSpeed(selectOutput, null);
		selectOutput.createAsEmbedded();
		configureEnter(enterBlock, null);
		setEnterSpeed(enterBlock, null);
		enterBlock.createAsEmbedded();
		configureExit(exitBlock, null);
		setExitSpeed(exitBlock, null);
		exitBlock.createAsEmbedded();
		configureCancel(cancelBlock, null);
		setCancelSpeed(cancelBlock, null);
		cancelBlock.createAsEmbedded();
		// Wiring: enterBlock feeds pedGoToTarget, which feeds selectOutput. outT leads to
		// exitBlock, and outF leads to pedGoToPath, which also ends at exitBlock. Both movers' ccl
		// ports lead to cancelBlock. The composite ports in, out and ccl are mapped onto
		// enterBlock.in, exitBlock.out and cancelBlock.out.
		selectOutput.in.connect(pedGoToTarget.out);
		selectOutput.outT.connect((Port) exitBlock.in);
		enterBlock.out.connect(pedGoToTarget.in);
		pedGoToPath.out.connect((Port) exitBlock.in);
		pedGoToPath.ccl.connect((Port) cancelBlock.in);
		selectOutput.outF.connect(pedGoToPath.in);
		ccl.map((Port) cancelBlock.out);
		out.map((Port) exitBlock.out);
		in.map((Port) enterBlock.in);
		pedGoToTarget.ccl.connect((Port) cancelBlock.in);
		
		setupInitialConditions_xjal(PedGoTo.class); // setup initial agent count, distribution etc.
		initialize();
	}
	@MireMexInternalCodegenAPI
	@Override
	public void setupExt_xjal(final AgentExtension ext) {
		// Speed is set only when the extension is both spatial and space-typed while the agent's
		// existing spatial extension is not space-typed.
		if (ext instanceof ExtAgentWithSpatialMetrics && ((Object) ext) instanceof ExtWithSpaceType) {
			// setup speed to be compliant with the space
			
			if(!(((Object) tryExt(ExtAgentWithSpatialMetrics.class)) instanceof ExtWithSpaceType)) {
				((ExtAgentWithSpatialMetrics)ext).setSpeed(0.016666666666666666, MPS);
			}
		}
	}
	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		// Children start after the parent, in the order they were created.
		super.doStart();
		pedGoToTarget.startAsEmbedded();
		pedGoToPath.startAsEmbedded();
		selectOutput.startAsEmbedded();
		enterBlock.startAsEmbedded();
		exitBlock.startAsEmbedded();
		cancelBlock.startAsEmbedded();
	}
	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();
		// peds is recreated whenever plain variables are set up, keeping the view bound to the
		// current states map.
		rebuildPeds();
	}
	
	//------------------------------------------------------
	//       Define helper methods
	//------------------------------------------------------
	@MireMexInternalCodegenAPI
	private void rebuildPeds() {
		// An unmodifiable view, not a copy: later puts and removes in states show through it.
		peds = Collections.unmodifiableSet(states.keySet());
	}
	
	//------------------------------------------------------
	//       Agent serialization
	//------------------------------------------------------
	@Override
	public List<Object> getEmbeddedObjects() {
		// The parent list may be null; the six children are appended after its entries.
		List<Object> list = super.getEmbeddedObjects();
		if (list == null) {
			list = new LinkedList<Object>();
		}
		list.add(pedGoToTarget);
		list.add(pedGoToPath);
		list.add(selectOutput);
		list.add(enterBlock);
		list.add(exitBlock);
		list.add(cancelBlock);
		return list;
	}

	@Override
	public AgentList<? extends  PedGoTo> getPopulation() {
		return (AgentList<? extends  PedGoTo>) super.getPopulation();
	}

	/**
	 * @see Agent#agentsInRange(double)
	 */
	@Override
	public List<? extends  PedGoTo> agentsInRange(double range) {
		return (List<? extends  PedGoTo>) super.agentsInRange(range);
	}

	//------------------------------------------------------
	//       Destroy agent
	//------------------------------------------------------
	@MireMexInternalCodegenAPI
	@Override
	public void onDestroy() {
		// Ports are destroyed first, then the children in creation order, then the parent.
		out.onDestroy();
		ccl.onDestroy();
		in.onDestroy();
		pedGoToTarget.onDestroy();
		pedGoToPath.onDestroy();
		selectOutput.onDestroy();
		enterBlock.onDestroy();
		exitBlock.onDestroy();
		cancelBlock.onDestroy();
		super.onDestroy();
	}
	@MireMexInternalCodegenAPI
	@Override
	public void doFinish() {
		// The parent finishes before the children, the opposite of the order in onDestroy.
		super.doFinish();
		pedGoToTarget.doFinish();
		pedGoToPath.doFinish();
		selectOutput.doFinish();
		enterBlock.doFinish();
		exitBlock.doFinish();
		cancelBlock.doFinish();
	}
}
