/*
 * Moves a transporter agent along a line-guided network to a target location, as a flowchart block
 * built from internal blocks wired into a loop. An agent that enters through in gets a route from
 * startRoute, stored as an AgentRoute in agentStates, and waits in delayForRouteCalculation. It
 * then cycles through idle and selectProcess and one branch (moveProcess, portProcess, or
 * liftProcess followed by waitForRestrictedArea) until its RouteCommand reports the route
 * finished, when exitAction sends it to out. RouteCommand callbacks and
 * TryEnterToRestrictedAreaEvent end the manual delays that hold the agent, which restarts the
 * loop. A recalculation request replaces the AgentRoute and sends the agent back through the route
 * calculation delay.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtRootModelAgent;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.LinkToAgentAnimationSettings;
import com.miremex.engine.Point;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.Scale;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.HasLevel;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.NetworkPort;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.LinkToAgentAnimator;
import com.miremex.engine.presentation.ShapeArc;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.SkyboxType;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PathRouteLocation;
import com.miremex.engine.routing.PortMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.level_system.RestrictedAreaData;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/*
 * Line guided Send to
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public class LineGuidedSendTo_xjal<T extends Agent> extends MHLBlock_xjal
{

// Variables
  @MireMexCustomSerialization
  private transient LinkedHashMap<Agent, AgentRoute> agentStates = new LinkedHashMap<>();


// Built once per class from LineGuidedSendTo_xjal.class and shared by every instance through
// getElementDesciptors.
@MireMexInternalCodegenAPI
private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(LineGuidedSendTo_xjal.class);
@Override
@MireMexInternalCodegenAPI
public Map<String, IElementDescriptor> getElementDesciptors() {
  return elementDescriptors;
}

// Custom properties (parameters)
@MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
public static final Scale scale = new Scale(10);

// No statecharts are declared in this block, so the count is zero.
@MireMexInternalCodegenAPI
static protected final int _STATECHART_COUNT_xjal = 0;

// Embedded objects
public Delay<T> delayForRouteCalculation;
// selectProcess picks one of the five SelectOutputOut blocks (exitAction, liftAction, moveAction,
// portAction, recalculateRouteAction) through chooseOutput, and each one's out port leads into the
// next stage of the loop.
public SelectOutputOut<T> exitAction;
public SelectOutputIn<T> selectProcess;
public SelectOutputOut<T> liftAction;
public SelectOutputOut<T> moveAction;
public Delay<T> moveProcess;
// Typed with Agent rather than T, so its lift callbacks reach liftOf, sourceLiftPortOf,
// targetLiftPortOf and onLiftExit with plain Agent arguments.
public InternalFlowchart_xjal<Agent> liftProcess;
// Every branch that finishes a step comes back here, and the zero delay from idleDelayTime hands
// the agent straight to selectProcess for its next choice.
public Delay<T> idle;
public SelectOutputOut<T> portAction;
public SelectOutputOut<T> recalculateRouteAction;
// Receives agents from the block's in port and builds their route in onEnterTransfer before
// passing them to delayForRouteCalculation.
public PlainTransfer<T> enter;
// Manual delay: the agent leaves only when stopDelay is called, either at once by
// checkPortRestrictedAreas or later by on_TryEnterToRestrictedAreaEvent_xjal.
public Delay<T> portProcess;
// Manual delay entered after liftProcess. It is released at once by onRestrictedAreaWaitEnter when
// no restricted area applies, otherwise by on_TryEnterToRestrictedAreaEvent_xjal.
public Delay<T> waitForRestrictedArea;
// Shapes

@MireMexInternalCodegenAPI
static protected final int _rectangle = 2;
@MireMexInternalCodegenAPI
static protected final int _iconOval3 = 3;
@MireMexInternalCodegenAPI
static protected final int _iconLine5 = 4;
@MireMexInternalCodegenAPI
static protected final int _iconLine3 = 5;
@MireMexInternalCodegenAPI
static protected final int _oval = 6;
@MireMexInternalCodegenAPI
static protected final int _arc = 7;
@MireMexInternalCodegenAPI
static protected final int _arc1 = 8;
@MireMexInternalCodegenAPI
static protected final int _polyline = 9;
@MireMexInternalCodegenAPI
static protected final int _iconOval4 = 10;
@MireMexInternalCodegenAPI
static protected final int _iconMnemonic = 11;
// Set to 12, one past the highest id assigned above, which is 11 for _iconMnemonic.
@MireMexInternalCodegenAPI
static protected final int _SHAPE_NEXT_ID_xjal = 12;

protected ShapeRectangle rectangle;
protected ShapeOval iconOval3;
protected ShapeLine iconLine5;
protected ShapePolyLine iconLine3;
// Relative to the line's origin at (9, -5), these offsets give the points (9, -5), (13, -1) and
// (9, 3), an open chevron. The count 3 passed in initShapes matches these arrays.
@MireMexInternalCodegenAPI
static protected final double[] _iconLine3_pointsDX_xjal() {
  return new double[] {0.0, 4.0, 0.0};
}

@MireMexInternalCodegenAPI
static protected final double[] _iconLine3_pointsDY_xjal() {
  return new double[] {0.0, 4.0, 8.0};
}

@MireMexInternalCodegenAPI
static protected final double[] _iconLine3_pointsDZ_xjal() {
  return new double[] {0.0, 0.0, 0.0};
}

protected ShapeOval oval;
protected ShapeArc arc;
protected ShapeArc arc1;
protected ShapePolyLine polyline;
// Relative to the origin at (-12, -2), the offsets give (-12, -2), (-12, 2), (-2, 2) and (-2, -2),
// an open U shape. The count 4 passed in initShapes matches.
@MireMexInternalCodegenAPI
static protected final double[] _polyline_pointsDX_xjal() {
  return new double[] {0.0, 0.0, 10.0, 10.0};
}

@MireMexInternalCodegenAPI
static protected final double[] _polyline_pointsDY_xjal() {
  return new double[] {0.0, 4.0, 4.0, 0.0};
}

@MireMexInternalCodegenAPI
static protected final double[] _polyline_pointsDZ_xjal() {
  return new double[] {0.0, 0.0, 0.0, 0.0};
}

protected ShapeOval iconOval4;
protected ShapeGroup iconMnemonic;

// Created in createLevels, given no elements by addLevelElements, and initialized in doCreate
// before the presentation is set up with it.
protected Level level;

// Holds the levels from super followed by this block's own level. The array is built once in
// createLevels and returned unchanged by getLevels.
private Level[] levels;


// Class methods

public ILocation targetLocation(T entity)
{
  // Returns null in this block. destinationOf snaps whatever this returns onto the agent's
  // network, and it is consulted whenever a route to the destination is built, on entry and on a
  // recalculation that has no explicit location.
  LineGuidedSendTo_xjal sendTo = this;
  return null;
}

public void onEnter(T entity)
{
  // Runs from enter before startRoute, so the agent has no route for this visit yet.
  LineGuidedSendTo_xjal sendTo = this;
}

public void onExit(T entity)
{
  // Called from onExitAction after the agent's AgentRoute has been removed and its command
  // unregistered.
  LineGuidedSendTo_xjal sendTo = this;
}

public void onRemove(T entity)
{
  // Called from the onRemove callbacks of delayForRouteCalculation, moveProcess, idle, portProcess
  // and waitForRestrictedArea. It does not itself drop the agent's entry from agentStates.
  LineGuidedSendTo_xjal sendTo = this;
}

public void onTargetReach(T entity)
{
  // Called from RouteCommand.onStart after the transporter's current location is set to the route
  // target and before onArrival stops moveProcess.
  LineGuidedSendTo_xjal sendTo = this;
}


// Ports

public Port<Object, Object> in = new Port(this);
// doCreate maps in to enter.in and out to exitAction.out, so agents pass directly to and from the
// internal blocks.
public Port<Object, Object> out = new Port(this);


@Override
public void setParametersToDefaultValues() {
  super.setParametersToDefaultValues();
}



@Override
public Scale getScale() {
  // Every instance returns the same static Scale(10).
  return scale;
}

@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
public transient Store store;
@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
public transient Retrieve retrieve;
@MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
public transient TransporterFleet transporterFleet;


public TryEnterToRestrictedAreaEvent<T> create_TryEnterToRestrictedAreaEvent(double offset, T agent)
{
  // Relative offset with isAbsoluteTime false. enterArea uses offset 0, so the event fires at the
  // current model time.
  return new TryEnterToRestrictedAreaEvent<>(this, offset, agent);
}

public TryEnterToRestrictedAreaEvent<T> create_TryEnterToRestrictedAreaEvent(double offset,
  TimeUnits units, T agent)
{
  return new TryEnterToRestrictedAreaEvent<>(this, offset, units, agent);
}

@MireMexInternalAPI
public TryEnterToRestrictedAreaEvent<T> create_TryEnterToRestrictedAreaEvent_absoluteTime_xjal(
    double offset, T agent)
{
  // Passes isAbsoluteTime true, so offset is read as an absolute model time rather than a delay
  // from now.
  return new TryEnterToRestrictedAreaEvent<>(this, offset, true, agent);
}


@MireMexInternalCodegenAPI
public void on_TryEnterToRestrictedAreaEvent_xjal(T agent)
{
  // Returns without effect if the agent no longer has an AgentRoute, for example after it exited
  // or was removed before the event fired.
  AgentRoute agentState = agentStates.get(agent);
  if (agentState == null) {
    return;
  }

  // tryOf can return null when the agent has no restricted-area extension. That case is treated as
  // having no ready nodes, so canEnter stays true.
  RestrictedAreaExtension ext = RestrictedAreaExtension.tryOf(agent);
  Collection<AreaNode<Agent>> areaNodes = ext == null ? Collections.emptyList() : ext.getReadyAreaNodes();

  // canEnter ends true only if every ready node allows the agent, and the loop stops at the first
  // refusal. With three nodes where the second refuses, it returns false after two checks. An
  // empty collection leaves it true.
  boolean canEnter = true;
  for (AreaNode areaNode : areaNodes) {
    canEnter = areaNode.isAllowedToEnter(agent);
    if (!canEnter) {
      break;
    }
  }

  if (canEnter) {
    // Both manual waiting blocks get stopDelay because the event does not record which one holds
    // the agent. portProcess holds it during a level-gate step, and waitForRestrictedArea holds it
    // after a lift.
    portProcess.stopDelay(agent);
    waitForRestrictedArea.stopDelay(agent);
  }

  // Cleared whether or not the agent could enter, so the next enterArea call can schedule a fresh
  // check. A refusal is not retried from here.
  agentState.restrictedAreaEvent = null;
}



@Override
public String getNameOf(Agent agent)
{
  // Matches by identity against each internal block. Any other agent falls through to the
  // superclass lookup.
  if (agent == delayForRouteCalculation) {
    return "delayForRouteCalculation";
  }
  if (agent == exitAction) {
    return "exitAction";
  }
  if (agent == selectProcess) {
    return "selectProcess";
  }
  if (agent == liftAction) {
    return "liftAction";
  }
  if (agent == moveAction) {
    return "moveAction";
  }
  if (agent == moveProcess) {
    return "moveProcess";
  }
  if (agent == liftProcess) {
    return "liftProcess";
  }
  if (agent == idle) {
    return "idle";
  }
  if (agent == portAction) {
    return "portAction";
  }
  if (agent == recalculateRouteAction) {
    return "recalculateRouteAction";
  }
  if (agent == enter) {
    return "enter";
  }
  if (agent == portProcess) {
    return "portProcess";
  }
  if (agent == waitForRestrictedArea) {
    return "waitForRestrictedArea";
  }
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

protected Delay<T> instantiate_delayForRouteCalculation_xjal()
{
  /**
   * <b>Purpose:</b> Used to model expenses for route calculation performed by fleet of complex transporters
   */
  return new Delay<T>(getEngine(), this, null) { 
    @MireMexInternalCodegenAPI
    @Override
    public boolean isLoggingToDB(com.miremex.engine.database.LoggingType loggingType)
    {
      return false;
    }

    // The time comes from the transporter's fleet in seconds, which matches
    // getUnitsForCodeOf_delayTime.
    @Override
    public double delayTime(T entity)
    {
      return routeCalculationDelayTime(this, entity);
    }
    
    @MireMexInternalCodegenAPI
    @Override
    public TimeUnits getUnitsForCodeOf_delayTime()
    {
      return com.miremex.engine.TimeUnits.SECOND;
    }
    
    // Leaving this block is when the route command is registered and traffic control is told about
    // the trip. See AgentRoute.start.
    @Override
    public void onAtExit(T entity)
    {
      onRouteCalculationExit(this, entity);
    }
    
    @Override
    public void onRemove(T entity)
    {
      onRouteCalculationRemove(this, entity);
    }
  };
}

private void configureRouteDelay(Delay<T> _object, TableInput tableInput)
{
  // Keeps the default delay type, so the time from delayTime applies, unlike the MANUAL blocks
  // below.
  _object.type = _object._type_DefaultValue_xjal();
  _object.capacity = _object._capacity_DefaultValue_xjal();
  _object.maximumCapacity = true;
  _object.entityLocation = _object._entityLocation_DefaultValue_xjal();
  _object.pushProtocol = _object._pushProtocol_DefaultValue_xjal();
  _object.restoreEntityLocationOnExit = _object._restoreEntityLocationOnExit_DefaultValue_xjal();
  _object.forceStatisticsCollection = _object._forceStatisticsCollection_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void configureRouteDelaySpeed(Delay<T> _object, TableInput tableInput)
{
  _object.setSpeed(10.0, MPS);
}

protected SelectOutputOut<T> instantiate_exitAction_xjal()
{
  /**
   * <b>Purpose:</b> Performs the exit action
   */
  return new SelectOutputOut<T>(getEngine(), this, null) { 
    @Override
    public void onExit(T entity)
    {
      onExitAction(this, entity);
    }
  };
}

private void configureExitAction(SelectOutputOut<T> _object, TableInput tableInput)
{
  // Each SelectOutputOut is attached to selectProcess, whose choice decides which of them the
  // agent leaves through.
  _object.selectOutputIn = selectProcess;
}

@MireMexInternalCodegenAPI
private void configureExitActionSpeed(SelectOutputOut<T> _object, TableInput tableInput)
{
}

protected SelectOutputIn<T> instantiate_selectProcess_xjal()
{
  /**
   * <b>Purpose:</b> Chooses the next action for the agent
   */
  return new SelectOutputIn<T>(getEngine(), this, null) { 
    @Override
    public SelectOutputOut choice(T entity)
    {
      return selectOutputChoice(this, entity);
    }
  };
}

private void configureSelectProcess(SelectOutputIn<T> _object, TableInput tableInput)
{
  // The choice is not probabilistic. chooseOutput derives the single exit from the agent's route
  // state.
  _object.conditionIsProbabilistic = false;
  _object.choiceIsVolatile = true;
}

@MireMexInternalCodegenAPI
private void configureSelectProcessSpeed(SelectOutputIn<T> _object, TableInput tableInput)
{
}

protected SelectOutputOut<T> instantiate_liftAction_xjal()
{
  /**
   * <b>Purpose:</b> Performs the lift transfer action
   */
  return new SelectOutputOut<T>(getEngine(), this, null) { 
    @Override
    public void onExit(T entity)
    {
      onLiftAction(this, entity);
    }
  };
}

private void configureLiftAction(SelectOutputOut<T> _object, TableInput tableInput)
{
  _object.selectOutputIn = selectProcess;
}

@MireMexInternalCodegenAPI
private void configureLiftActionSpeed(SelectOutputOut<T> _object, TableInput tableInput)
{
}

protected SelectOutputOut<T> instantiate_moveAction_xjal()
{
  /**
   * <b>Purpose:</b> Performs the move action
   */
  return new SelectOutputOut<T>(getEngine(), this, null) { 
    @Override
    public void onExit(T entity)
    {
      onMoveAction(this, entity);
    }
  };
}

private void configureMoveAction(SelectOutputOut<T> _object, TableInput tableInput)
{
  _object.selectOutputIn = selectProcess;
}

@MireMexInternalCodegenAPI
private void configureMoveActionSpeed(SelectOutputOut<T> _object, TableInput tableInput)
{
}

protected Delay<T> instantiate_moveProcess_xjal()
{
  /**
   * <b>Purpose:</b> Moves the agent to the next point in path
   */
  return new Delay<T>(getEngine(), this, null) { 
    @MireMexInternalCodegenAPI
    @Override
    public boolean isLoggingToDB(com.miremex.engine.database.LoggingType loggingType)
    {
      return false;
    }

    @Override
    public void onRemove(T entity)
    {
      onMoveProcessRemove(this, entity);
    }
  };
}

private void configureMoveProcess(Delay<T> _object, TableInput tableInput)
{
  // MANUAL: the agent stays until stopDelay is called, from RouteCommand.onArrival,
  // RouteCommand.onInterrupted or stopMoveProcess.
  _object.type = Delay.MANUAL;
  _object.capacity = _object._capacity_DefaultValue_xjal();
  _object.maximumCapacity = true;
  _object.entityLocation = _object._entityLocation_DefaultValue_xjal();
  _object.pushProtocol = _object._pushProtocol_DefaultValue_xjal();
  _object.restoreEntityLocationOnExit = _object._restoreEntityLocationOnExit_DefaultValue_xjal();
  _object.forceStatisticsCollection = _object._forceStatisticsCollection_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void configureMoveProcessSpeed(Delay<T> _object, TableInput tableInput)
{
}

protected InternalFlowchart_xjal<Agent> instantiate_liftProcess_xjal()
{
  /**
   * <b>Purpose:</b> Performs the lift transfer logic
   */
  return new InternalFlowchart_xjal<Agent>(getEngine(), this, null) { 
    @Override
    public Lift lift(Agent entity)
    {
      // The lift and both lift ports come from the current PortMovement of the agent's route,
      // through AgentRoute.
      return liftOf(this, entity);
    }
    
    @Override
    public LiftPortImpl sourceLiftPort(Agent entity)
    {
      return sourceLiftPortOf(this, entity);
    }
    
    @Override
    public LiftPortImpl targetLiftPort(Agent entity)
    {
      return targetLiftPortOf(this, entity);
    }
    
    @Override
    public void onExit(Agent entity)
    {
      onLiftExit(this, entity);
    }
  };
}

private void configureLiftProcess(InternalFlowchart_xjal<Agent> _object, TableInput tableInput)
{
  // Makes the internal flowchart perform a lift transfer between the ports supplied by the
  // callbacks above.
  _object.type = InternalFlowchart_xjal.LIFT;
}

@MireMexInternalCodegenAPI
private void configureLiftProcessSpeed(InternalFlowchart_xjal<Agent> _object, TableInput tableInput)
{
}

protected Delay<T> instantiate_idle_xjal()
{
  /**
   * <b>Purpose:</b> Zero delay before the next action of the agent is chosen
   */
  return new Delay<T>(getEngine(), this, null) { 
    @Override
    public double delayTime(T entity)
    {
      // Always zero, so idle only adds a step between the end of one branch and the next choice.
      return idleDelayTime(this, entity);
    }
    
    @MireMexInternalCodegenAPI
    @Override
    public TimeUnits getUnitsForCodeOf_delayTime()
    {
      return com.miremex.engine.TimeUnits.SECOND;
    }
    
    @Override
    public void onRemove(T entity)
    {
      onIdleRemove(this, entity);
    }
  };
}

private void configureIdle(Delay<T> _object, TableInput tableInput)
{
  // Default delay type, so the zero from idleDelayTime is the wait.
  _object.type = _object._type_DefaultValue_xjal();
  _object.capacity = _object._capacity_DefaultValue_xjal();
  _object.maximumCapacity = true;
  _object.entityLocation = _object._entityLocation_DefaultValue_xjal();
  _object.pushProtocol = _object._pushProtocol_DefaultValue_xjal();
  _object.restoreEntityLocationOnExit = _object._restoreEntityLocationOnExit_DefaultValue_xjal();
  _object.forceStatisticsCollection = _object._forceStatisticsCollection_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void configureIdleSpeed(Delay<T> _object, TableInput tableInput)
{
}

protected SelectOutputOut<T> instantiate_portAction_xjal()
{
  // Chosen by chooseOutput when the current movement crosses between two network ports that are
  // not both paired with lift ports.
  return new SelectOutputOut<T>(getEngine(), this, null) { 
    @Override
    public void onExit(T entity)
    {
      onPortAction(this, entity);
    }
  };
}

private void configurePortAction(SelectOutputOut<T> _object, TableInput tableInput)
{
  _object.selectOutputIn = selectProcess;
}

@MireMexInternalCodegenAPI
private void configurePortActionSpeed(SelectOutputOut<T> _object, TableInput tableInput)
{
}

protected SelectOutputOut<T> instantiate_recalculateRouteAction_xjal()
{
  /**
   * <b>Purpose:</b> Occurs when route is recalculated from current position to destination
   */
  return new SelectOutputOut<T>(getEngine(), this, null) { 
    @MireMexInternalCodegenAPI
    @Override
    public boolean isLoggingToDB(com.miremex.engine.database.LoggingType loggingType)
    {
      return false;
    }
    
    @Override
    public void onExit(T entity)
    {
      // Leads into delayForRouteCalculation, because recalculateRouteAction.out is wired there.
      onRecalculateRoute(this, entity);
    }
  };
}

private void configureRecalculateRouteAction(SelectOutputOut<T> _object, TableInput tableInput)
{
  _object.selectOutputIn = selectProcess;
}

@MireMexInternalCodegenAPI
private void configureRecalculateRouteActionSpeed(SelectOutputOut<T> _object, TableInput tableInput)
{
  _object.setSpeed(10.0, MPS);
}

protected PlainTransfer<T> instantiate_enter_xjal()
{
  /**
   * <b>Purpose:</b> Performs the enter action
   */
  return new PlainTransfer<T>(getEngine(), this, null) { 
    @MireMexInternalCodegenAPI
    @Override
    public boolean isLoggingToDB(com.miremex.engine.database.LoggingType loggingType)
    {
      return false;
    }

    @Override
    public void onEnter(T entity)
    {
      onEnterTransfer(this, entity);
    }
  };
}

private void configureEnter(PlainTransfer<T> _object, TableInput tableInput)
{
}

@MireMexInternalCodegenAPI
private void configureEnterSpeed(PlainTransfer<T> _object, TableInput tableInput)
{
}

protected Delay<T> instantiate_portProcess_xjal()
{
  /**
   * <b>Purpose:</b> The process delays the entry of an agent into the port till it's unoccupied
   */
  return new Delay<T>(getEngine(), this, null) { 
    @MireMexInternalCodegenAPI
    @Override
    public boolean isLoggingToDB(com.miremex.engine.database.LoggingType loggingType)
    {
      return false;
    }

    @Override
    public void onEnter(T entity, double timeToEnter)
    {
      // On entry the agent is either released at once or left waiting on restricted areas at the
      // far side of the port. On exit it is moved onto the target level.
      onPortEnter(this, entity, timeToEnter);
    }
    
    @Override
    public void onExit(T entity)
    {
      onPortExit(this, entity);
    }
    
    @Override
    public void onRemove(T entity)
    {
      onPortRemove(this, entity);
    }
  };
}

private void configurePortProcess(Delay<T> _object, TableInput tableInput)
{
  // MANUAL, so the agent waits until a restricted-area check releases it.
  _object.type = Delay.MANUAL;
  _object.capacity = _object._capacity_DefaultValue_xjal();
  _object.maximumCapacity = true;
  _object.entityLocation = _object._entityLocation_DefaultValue_xjal();
  _object.pushProtocol = _object._pushProtocol_DefaultValue_xjal();
  _object.restoreEntityLocationOnExit = _object._restoreEntityLocationOnExit_DefaultValue_xjal();
  _object.forceStatisticsCollection = _object._forceStatisticsCollection_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void configurePortProcessSpeed(Delay<T> _object, TableInput tableInput)
{
}

protected Delay<T> instantiate_waitForRestrictedArea_xjal()
{
  /**
   * <b>Purpose:</b> Delays the agent until the restricted areas at its position let it enter
   */
  return new Delay<T>(getEngine(), this, null) { 
    @MireMexInternalCodegenAPI
    @Override
    public boolean isLoggingToDB(com.miremex.engine.database.LoggingType loggingType)
    {
      return false;
    }

    @Override
    public void onEnter(T entity, double timeToEnter)
    {
      // Entered right after liftProcess ends, once onLiftExit has switched the agent's level.
      onRestrictedAreaWaitEnter(this, entity, timeToEnter);
    }

    @Override
    public void onExit(T entity)
    {
      onRestrictedAreaWaitExit(this, entity);
    }
    
    @Override
    public void onRemove(T entity)
    {
      onRestrictedAreaWaitRemove(this, entity);
    }
  };
}

private void configureWaitForRestrictedArea(Delay<T> _object, TableInput tableInput)
{
  // MANUAL, so the agent waits until it is released by onRestrictedAreaWaitEnter or by the
  // restricted-area event.
  _object.type = Delay.MANUAL;
  _object.capacity = _object._capacity_DefaultValue_xjal();
  _object.maximumCapacity = true;
  _object.entityLocation = _object._entityLocation_DefaultValue_xjal();
  _object.pushProtocol = _object._pushProtocol_DefaultValue_xjal();
  _object.restoreEntityLocationOnExit = _object._restoreEntityLocationOnExit_DefaultValue_xjal();
  _object.forceStatisticsCollection = _object._forceStatisticsCollection_DefaultValue_xjal();
}

@MireMexInternalCodegenAPI
private void configureWaitForRestrictedAreaSpeed(Delay<T> _object, TableInput tableInput)
{
}

private double routeCalculationDelayTime(Delay<T> from, T agent)
{
  // The agent must carry a TransporterExtension with a fleet, which supplies the calculation time
  // in seconds.
  return TransporterExtension.ext(agent).getFleet()
      .delayForRouteCalculation(agent, SECOND);
}

private void onRouteCalculationExit(Delay<T> from, T agent)
{
  // Assumes startRoute already stored an entry for this agent. The entry is dereferenced without a
  // null check.
  AgentRoute agentState = agentStates.get(agent);

  agentState.start();
}

private void onRouteCalculationRemove(Delay<T> from, T agent)
{
  // Forwards only to the user hook. The agent's AgentRoute stays in agentStates.
  onRemove(agent);
}

private void onExitAction(SelectOutputOut<T> from, T agent)
{
  MHLLogger.debug(LineGuidedSendTo_xjal.class, this, "Exit action {item=%s}", agent);

  // The route is dropped before the user's onExit, so the hook runs with the command already
  // unregistered.
  removeAgentRoute(agent);
  onExit(agent);
}

private SelectOutputOut selectOutputChoice(SelectOutputIn<T> from, T agent)
{
  // chooseOutput reads the agent's AgentRoute, so every agent reaching selectProcess must still
  // have one.
  return chooseOutput(agent);
}

private void onLiftAction(SelectOutputOut<T> from, T agent)
{
  // Only logs. The lift itself runs in liftProcess, which liftAction's out port feeds.
  MHLLogger.debug(LineGuidedSendTo_xjal.class, this, "Lift action {item=%s}", agent);
}

private void onMoveAction(SelectOutputOut<T> from, T agent)
{
  // Only logs. moveProcess then holds the agent while the movement runs.
  MHLLogger.debug(LineGuidedSendTo_xjal.class, this, "Move action {item=%s}", agent);
}

private void onMoveProcessRemove(Delay<T> from, T agent)
{
  onRemove(agent);
}

private Lift liftOf(InternalFlowchart_xjal<Agent> from, Agent agent)
{
  // These three lookups assume the current movement is a PortMovement between lift-paired ports,
  // which chooseOutput checked before routing the agent to liftAction.
  return agentStates.get(agent).lift();
}

private LiftPortImpl sourceLiftPortOf(InternalFlowchart_xjal<Agent> from, Agent agent)
{
  return agentStates.get(agent).sourceLiftPort();
}

private LiftPortImpl targetLiftPortOf(InternalFlowchart_xjal<Agent> from, Agent agent)
{
  return agentStates.get(agent).targetLiftPort();
}

private void onLiftExit(InternalFlowchart_xjal<Agent> from, Agent agent)
{
  // Runs as the agent leaves liftProcess and before it enters waitForRestrictedArea.
  AgentRoute agentRoute = agentStates.get(agent);
  Lift lift = agentRoute.lift();
  TransporterExtension transporterExtension = TransporterExtension.ext(agent);
  // lift() already returns a main landing, and getMainLanding is called on it again before it is
  // stored on the transporter.
  Lift landing = lift.getMainLanding();
  transporterExtension.setLift(landing);
  // The cast holds because the lift branch is only taken for a PortMovement.
  PortMovement portMovement = (PortMovement) agentRoute.command.getCurrentMovement();
  if (TuggerUtils.isTuggerAgent(agent)) {
    transporterExtension.tugger().cacheMovement(portMovement);
  }
  // Moving the agent to the target port's level here lets onRestrictedAreaWaitEnter, which runs
  // next, read that level's grid.
  agent.setLevel(((HasLevel) portMovement.getTarget()).getLevel());
}

private double idleDelayTime(Delay<T> from, T agent)
{
  // No wait: idle only routes the agent on to selectProcess.
  return 0;
}

private void onIdleRemove(Delay<T> from, T agent)
{
  onRemove(agent);
}

private void onPortAction(SelectOutputOut<T> from, T agent)
{
  // Only logs. portProcess performs the level change.
  MHLLogger.debug(LineGuidedSendTo_xjal.class, this, "Level gate action {item=%s}", agent);
}

private void onRecalculateRoute(SelectOutputOut<T> from, T agent)
{
  MHLLogger.debug(LineGuidedSendTo_xjal.class, this, "Recalculate route action {item=%s}", agent);

  // The entry is read before removal because its recalculateLocation becomes the new target, and
  // null there means the destination from targetLocation.
  AgentRoute agentRoute = agentStates.get(agent);
  removeAgentRoute(agent);
  // Builds and stores a new AgentRoute. The agent then goes to delayForRouteCalculation, whose
  // exit registers the new command.
  startRoute(agent, agentRoute.recalculateLocation);
}

// The user's onEnter runs first. The route is built afterwards, which is when
// targetLocation() is evaluated.
private void onEnterTransfer(PlainTransfer<T> from, T agent)
{
  onEnter(agent);

  startRoute(agent, (ILocation) null);
}

private void onPortEnter(Delay<T> from, T agent, double timeToEnter)
{
  // Runs as the agent enters portProcess and decides whether it waits.
  checkPortRestrictedAreas(agent);
}

private void onPortExit(Delay<T> from, T agent)
{
  // Pending ready-to-enter notices are withdrawn before the level change, whether or not the agent
  // was waiting on them.
  cancelRestrictedAreaWaits(agent);
  transferToLevel(agent);
}

private void onPortRemove(Delay<T> from, T agent)
{
  // The same notices are withdrawn when the agent is removed instead of passing.
  cancelRestrictedAreaWaits(agent);
  onRemove(agent);
}

private void onRestrictedAreaWaitEnter(Delay<T> from, T agent, double timeToEnter)
{
  // Uses the agent's current level, which onLiftExit set to the target level, and the agent's
  // current XYZ position.
  LevelGrid agentGrid = getSettings().getLevelSystem(agent.getLevel())
      .getLevelGrid();
  Iterator<RestrictedAreaData> dataIterator = agentGrid.restrictedAreasAt(agent.getXYZ(), agent);

  // No restricted area covers the point, so the wait ends at once.
  if (!dataIterator.hasNext()) {
    waitForRestrictedArea.stopDelay(agent);
    return;
  }

  // Each covering area is told the agent is ready, and a later TryEnterToRestrictedAreaEvent
  // decides whether it may go.
  dataIterator.forEachRemaining(data -> {
    AreaNode areaNode = data.getAreaNode();
    areaNode.notifyReadyToEnter(agent);
  });
}


private void onRestrictedAreaWaitExit(Delay<T> from, T agent)
{
  // Clears the lift that onLiftExit stored, since the lift step is over.
  TransporterExtension.ext(agent).setLift((Lift) null);
  cancelRestrictedAreaWaits(agent);

  // Runs after the notices are withdrawn. It adds the agent to the target level system and
  // advances the route.
  completeLiftTransfer(agent);
}

private void onRestrictedAreaWaitRemove(Delay<T> from, T agent)
{
  // The lift is cleared and the notices are withdrawn on removal as well, before the user hook
  // runs.
  TransporterExtension.ext(agent).setLift((Lift) null);
  cancelRestrictedAreaWaits(agent);
  onRemove(agent);
}

// A null recalculateLocation routes to targetLocation(). The new AgentRoute replaces any
// previous entry for the agent. The command is not registered here. AgentRoute.start() does that
// when the agent leaves delayForRouteCalculation.
private void startRoute(T agent, ILocation recalculateLocation)
{
  // With a null recalculateLocation, findRoute asks destinationOf for the target.
  RouteLink route = findRoute(agent, recalculateLocation);
  MHLLogger.debug(getClass(), this, "Route {item=%s, route=%s}", agent, route);
  RouteCommand routeCommand = new RouteCommand(agent, route);
  ILocation agentLocation = currentLocationOf(agent);
  // destinationOf is called again here, separately from the call inside findRoute, so
  // targetLocation runs twice for each route to the destination. A given recalculateLocation is
  // used here as passed, without the snapping findRoute applies.
  ILocation targetLocation = recalculateLocation == null
      ? destinationOf(agent)
      : recalculateLocation;
  // Attractors are set on the command only when a location is a LocationAttractor. Other location
  // types leave the command's attractors unset.
  Attractor agentAttractor = agentLocation instanceof LocationAttractor ? ((LocationAttractor) agentLocation).getAttractor() : null;
  Attractor targetAttractor = targetLocation instanceof LocationAttractor ? ((LocationAttractor) targetLocation).getAttractor() : null;
  if (agentAttractor != null) {
    routeCommand.setSourceAttractor(agentAttractor);
  }
  if (targetAttractor != null) {
    routeCommand.setTargetAttractor(targetAttractor);
  }

  agentStates.put(agent, new AgentRoute(agent, routeCommand));
}

private void removeAgentRoute(Agent agent)
{
  // Safe on an agent with no entry. Otherwise the command is taken off the registry and the
  // traffic manager is told the route is cancelled.
  AgentRoute agentRoute = agentStates.remove(agent);
  if (agentRoute != null) {
    agentRoute.unregister();
  }
}

@MireMexInternalAPI
public Agent remove(Agent agent, FlowchartBlock removedBy)
{
  // Returns null when this block holds no route for the agent.
  if (!agentStates.containsKey(agent)) {
    return null;
  }
  // The && chain stops at the first block that returns the agent, so removal is tried in idle,
  // then moveProcess, then delayForRouteCalculation. A tracked agent held in none of these three
  // makes the method throw.
  if (idle.remove(agent) == null && moveProcess.remove(agent, removedBy) == null &&
        delayForRouteCalculation.remove(agent, removedBy) == null)
  {
    throw new RuntimeException();
  }

  // The route state is dropped only after the agent has been taken out of one of the blocks.
  removeAgentRoute(agent);

  return agent;
}

private RouteLink findRoute(T agent, ILocation recalculateLocation)
{
  TransporterExtension transporterExtension = TransporterExtension.ext(agent);
  TransporterFleet fleet = transporterExtension.getFleet();
  ILocation source = currentLocationOf(agent);
  ILocation target;
  // A null recalculateLocation means routing to the destination from targetLocation.
  if (recalculateLocation == null) {
    target = destinationOf(agent);
  } else {
    // An explicit location is snapped onto the agent's network only when the agent has one.
    // Otherwise it is used as given.
    if (agent.getNetwork() != null) {
      recalculateLocation = MarkupUtils.snapToNetwork((Network) agent.getNetwork(), recalculateLocation, true);
    }
    target = recalculateLocation;
  }

  Point sourceXYZ = ILocation.getXYZ(source);
  Point targetXYZ = ILocation.getXYZ(target);

  // This flag is true when source and target lie less than 0.01 length units apart in the 2D
  // plane, because the squared distance is below 0.0001. For example, (5, 5) and (5.005, 5) give
  // 0.000025.
  boolean targetAtSource2D = sourceXYZ.distanceSq2D(targetXYZ) < 0.0001;
  // When the target lies within 0.01 of the source and either the explicit location or the source
  // is a path offset, the source itself becomes the target, so the router gets identical ends.
  if (recalculateLocation instanceof LocationPathOffset && targetAtSource2D) {
    target = source;
  } else if (source instanceof LocationPathOffset && targetAtSource2D) {
    target = source;
  }

  // Returns null when no route exists between the two locations.
  RouteLink route = getSettings().getTransporterControl().findFleetRoute(agent, source, target);

  // A missing route is shown on the agent's space with a PathNotFoundAnimator at the target point
  // and reported through error() with both levels and positions.
  if (route == null) {
    Point targetPoint = MarkupUtils.getLocationPoint(target);
    PathNotFoundAnimator pathNotFoundAnimator = new PathNotFoundAnimator(agent, targetPoint);
    AnimatorShapeGroups.getShapeGroup(agent.getSpace()).addAnimator(pathNotFoundAnimator);
    pathNotFoundAnimator.show();
    error("Path not found! {agent=%s, source={level=%s, pos=%s}, target={level=%s, pos=%s}}",
        agent,
        agent.getLevel() == null ? null : agent.getLevel().getName(),
        agent.getXYZ(),
        target.getLevel() == null ? null : target.getLevel().getName(),
        targetPoint);
  }

  // Only tuggers with trailers are checked. Finding the current path in the route raises a fleet
  // warning, not an error, so the route is still used.
  if (TuggerUtils.hasTrailers(transporterExtension)) {
    RouteData routeData = route.getRouteData();
    IRouteLocation at = RouteLocationDelegate.getExtension(agent).getRouteLocation();
    // the trailers stand on the path the tugger is on, so a route that comes back to it runs into them
    if (at instanceof PathRouteLocation) {
      if (RouteDataHelper.containsElementFrom(routeData, (INetworkMarkupElement) ((PathRouteLocation) at).getPath(), 1)) {
        fleet.warning(
            MaterialHandlingMessages.WarningMessage.TUGGER_FOUND_ROUTE_THROUGH_PATH_WHERE_IT_LOCATES.getLocalizedText(), agent
        );
      }
    }
  }
  // The end of the route is pulled back by the cargo length before the route is returned.
  return adjustRouteEnd(agent, route);
}

private RouteLink adjustRouteEnd(T agent, RouteLink route)
{
  // A null route passes through unchanged.
  if (route == null) {
    return null;
  }
  TransporterExtension transporterExtension = TransporterExtension.ext(agent);
  double cargoLength = 0;
  // The cargo length is the x of the cargo position, and only non-tugger transporters with a cargo
  // position use it. Tuggers and transporters without a cargo position keep 0.
  if (!TuggerUtils.isTugger(transporterExtension) && transporterExtension.getCargoPosition() != null) {
    cargoLength = transporterExtension.getCargoPosition().x;
  }

  // avoiding unnecessary computations
  if (cargoLength == 0) {
    return route;
  }

  ILocation routeTarget = route.getTarget();
  // Only routes that end at a path offset are shortened. Routes that end at a node or an attractor
  // are returned as found.
  if (routeTarget.getType() == LocationType.LOCATION_PATH_OFFSET) {
    ILocation routeStart = route.getSource();
    LocationPathOffset pathOffset = (LocationPathOffset) routeTarget;
    List<IMovement> movements = new ArrayList<>(route.getRouteData().getMovements());
    // there should be at least one path movement at the end of movements
    PathMovement lastPathMovement = (PathMovement) movements.remove(movements.size() - 1);

    // startOffSetInMeters holds the last movement's target offset and endOffSetInMeters its source
    // offset, both in meters.
    double pathLengthInMeters = lastPathMovement.getPath().length(METER);
    double startOffSetInMeters = lastPathMovement.getTargetOffset(METER);
    double endOffSetInMeters = lastPathMovement.getSourceOffset(METER);
    double actualEndOfSet = 0;

    // Travel toward higher offsets: the end moves back by the cargo length, but not behind the
    // source offset or past the path length. With source 2, target 10 and cargo 3 the end is 7.
    // With cargo 12 it would be -2, clamped up to 2.
    if (lastPathMovement.getSourceOffset(METER) <= lastPathMovement.getTargetOffset(METER)) {
      actualEndOfSet = startOffSetInMeters - cargoLength;
      if (actualEndOfSet < endOffSetInMeters) {
        actualEndOfSet = endOffSetInMeters;
      }
      if (actualEndOfSet > pathLengthInMeters) {
        actualEndOfSet = pathLengthInMeters;
      }
    } else {
      // Travel toward lower offsets: the end moves up by the cargo length, but not beyond the
      // source offset or below 0. With source 10, target 2 and cargo 3 the end is 5.
      actualEndOfSet = startOffSetInMeters + cargoLength;
      if (actualEndOfSet > endOffSetInMeters) {
        actualEndOfSet = endOffSetInMeters;
      }
      if (actualEndOfSet < 0) {
        actualEndOfSet = 0;
      }
    }

    // The new target keeps the same path and direction and has only the shortened offset.
    pathOffset = new LocationPathOffset(pathOffset.getPath(),
        actualEndOfSet,
        pathOffset.getMovementDirection());

    // The remaining movements are kept in order, and a replacement path movement runs from the
    // source offset to the shortened end.
    RouteData actualRouteData = new RouteData(movements);
    actualRouteData.addPathMovement(lastPathMovement.getPath(), endOffSetInMeters, actualEndOfSet,
        METER);
    return new RouteLink(routeStart, pathOffset, actualRouteData);

  }
  return route;
}

private SelectOutputOut chooseOutput(T agent)
{
  AgentRoute agentRoute = agentStates.get(agent);
  // The checks run in a fixed order. A finished command exits even if a recalculation was
  // requested, and a recalculation request wins over the current movement.
  if (agentRoute.command.isFinished()) {
    return exitAction;
  }
  if (agentRoute.recalculateRequested) {
    return recalculateRouteAction;
  }
  // Port movements choose between the lift branch and the level-gate branch. Every other movement
  // goes to moveAction.
  if (agentRoute.command.getCurrentMovement() instanceof PortMovement) {
    PortMovement move = (PortMovement) agentRoute.command.getCurrentMovement();
    MarkupPort from = move.getSource();
    MarkupPort to = move.getTarget();
    // Both ends must be network ports. Only when both are paired with lift ports is the lift used.
    if (from instanceof NetworkPort && to instanceof NetworkPort) {
      if (from.getPairedPort() instanceof LiftPortImpl &&
            to.getPairedPort() instanceof LiftPortImpl)
      {
        return liftAction;
      }
      return portAction;
    }
    // A PortMovement whose ends are not both network ports is reported as an internal error.
    throw error("Internal error: Incorrect PortMovement");
  }
  return moveAction;
}

private ILocation currentLocationOf(T agent)
{
  TransporterExtension ext = TransporterExtension.ext(agent);
  ILocation loc = ext.getCurrentLocation();
  // A transporter without a current location cannot be routed, so this throws instead of returning
  // null.
  if (loc == null) {
    throw new RuntimeException("Incorrect source location");
  }
  return loc;
}

private ILocation destinationOf(T agent)
{
  ILocation requestedLocation = targetLocation(agent);
  // The user's target is snapped onto the agent's network before use.
  ILocation target = MarkupUtils.snapToNetwork((Network) agent.getNetwork(), requestedLocation, true);
  // A failed snap is reported with the current and requested locations in readable form.
  if (target == null) {
    ILocation cur = TransporterExtension.ext(agent).getCurrentLocation();
    error(MaterialHandlingMessages.ErrorMessage.TRANSPORTER_PATH_NOT_FOUND.getFormattedText(
        cur == null ? null : cur.toUserFriendlyString(),
        requestedLocation.toUserFriendlyString()));
  }
  // Only path offsets, nodes and attractors are accepted as route targets. Any other type throws.
  if (target.getType() == LocationType.LOCATION_PATH_OFFSET ||
        target.getType() == LocationType.LOCATION_NODE ||
        target.getType() == LocationType.LOCATION_ATTRACTOR)
  {
    return target;
  }
  throw new RuntimeException("Incorrect target location");
}

private void transferToLevel(T agent)
{
  AgentRoute agentRoute = agentStates.get(agent);
  // Runs when the agent leaves portProcess, while the current movement is still the port movement.
  PortMovement portMovement = (PortMovement) agentRoute.command.getCurrentMovement();
  NetworkPort source = (NetworkPort) portMovement.getSource();
  NetworkPort target = (NetworkPort) portMovement.getTarget();
  Level sourceLevel = ((Network) source.getNetwork()).getLevel();
  Level targetLevel = ((Network) target.getNetwork()).getLevel();
  LevelSystem sourceLevelSystem = getSettings().getLevelSystem(sourceLevel);
  LevelSystem targetLevelSystem = getSettings().getLevelSystem(targetLevel);

  MovingEntityDelegate mobileExt = MovingEntityDelegate.getDelegate(agent);
  TransporterMovementController motionProcessor = mobileExt.getMotion();
  LineGuidedMotionProcessor.AgentMotionState motionState = ((LineGuidedTransporterData) motionProcessor)
      .getMotionInfo();
  
  // The motion is saved before the agent moves between level systems, and the profile is kept so
  // its speed and acceleration can be restored on the new level.
  motionState.saveMotion();
  MathUtils motionProfile = motionState.getMotion();

  // Order matters: the agent leaves the source level system, takes the target level, position and
  // network, and only then joins the target level system.
  sourceLevelSystem.removeAgent(agent);
  agent.setLevel(targetLevel);
  agent.setPosition(portMovement.getTargetPosition());
  agent.setNetwork(target.getNetwork());
  targetLevelSystem.addAgent(agent);

  IMovement oldMovement = agentRoute.command.getCurrentMovement();
  // The route moves past the port movement, and the traffic manager is told the new segment index.
  agentRoute.command.advance();
  getSettings().getTrafficManager().onSegmentChanged(agent, agentRoute.command.getIndex());
  IMovement movement = agentRoute.command.getCurrentMovement();

  ((LineGuidedTransporterData) mobileExt.getMotion()).getController().updateAgent(agent);

  // The motion processor is fetched again after updateAgent instead of reusing the earlier
  // reference.
  motionProcessor = mobileExt.getMotion();
  motionState = ((LineGuidedTransporterData) motionProcessor).getMotionInfo();
  // Speed and acceleration are those of the saved profile at the current time in seconds, so the
  // agent keeps moving at the same rate after the level change.
  motionState.setMotion(motionProfile.speedAt(time(SECOND)),
      motionProfile.accelerationAt(time(SECOND)),
      motionProfile.getLimit());

  // Finally the agent is registered with the target level's line-guided movement controller.
  targetLevelSystem.getLineGuidedMovementController().updateAgent(agent);
}

void stopMoveProcess(T agent)
{
  AgentRoute agentState = agentStates.get(agent);
  // Called from RouteCommand.enterLocation. It does nothing for agents without a route or command.
  if (agentState == null || agentState.command == null) {
    return;
  }

  // During a lift movement the agent is in liftProcess, not moveProcess, so there is nothing to
  // stop.
  if (agentState.command.getCurrentMovement() instanceof PortMovement) {
    PortMovement portMovement = (PortMovement) agentState.command.getCurrentMovement();
    MarkupPort from = portMovement.getSource();
    MarkupPort to = portMovement.getTarget();
    if (from.getPairedPort() instanceof LiftPortImpl &&
          to.getPairedPort() instanceof LiftPortImpl)
    {
      return;
    }
  }
  moveProcess.stopDelay(agent);
}

private void checkPortRestrictedAreas(T agent)
{
  // Assumes the agent's current movement is the PortMovement that chooseOutput routed it to
  // portAction for.
  PortMovement portMovement = (PortMovement) agentStates.get(agent).command.getCurrentMovement();
  // The check uses the port's target position on the target level, not the agent's current
  // position.
  Position pointInTargetLevel = portMovement.getTargetPosition();
  LevelGrid grid = getSettings()
      .getLevelSystem(((HasLevel) portMovement.getTarget()).getLevel()).getLevelGrid();

  Iterator<RestrictedAreaData> iter = grid.restrictedAreasAt(pointInTargetLevel, agent);

  // With no restricted area at that point, the agent passes the port without waiting.
  if (!iter.hasNext()) {
    portProcess.stopDelay(agent);
    return;
  }

  iter.forEachRemaining(data -> data.getAreaNode().notifyReadyToEnter(agent));
}

private void completeLiftTransfer(T agent)
{
  AgentRoute agentRoute = agentStates.get(agent);
  // Runs after waitForRestrictedArea, while the current movement is still the lift's port
  // movement.
  Level targetLevel = ((HasLevel) ((PortMovement) agentRoute.command.getCurrentMovement()).getTarget()).getLevel();
  
  agent.setLevel(targetLevel);
  // The agent joins the target level system here, completing the level change begun in onLiftExit.
  getSettings().getLevelSystem(targetLevel).addAgent(agent);

  // The route moves past the lift movement, and the traffic manager gets the new segment index.
  agentRoute.command.advance();
  getSettings().getTrafficManager().onSegmentChanged(agent, agentRoute.command.getIndex());
  // The agent's route location becomes the start, offset 0, of the next movement.
  IRouteLocation targetIRouteLocation = agentRoute.command.getCurrentMovement().getLocationAtOffset(0, METER);
  RouteLocationDelegate.getExtension(agent).setRouteLocation(targetIRouteLocation);
}

private void cancelRestrictedAreaWaits(T agent)
{
  RestrictedAreaExtension restrictedAreaExtension = RestrictedAreaExtension.tryOf(agent);
  // Agents without a restricted-area extension have nothing to cancel.
  if (restrictedAreaExtension == null) {
    return;
  }

  Collection<AreaNode<Agent>> nodes = restrictedAreaExtension.getReadyAreaNodes();
  if (nodes == null || nodes.isEmpty()) {
    return;
  }

  // The loop iterates over a copy, so it does not depend on the collection staying the same while
  // cancel notices are sent.
  List<AreaNode<Agent>> listCopy = nodes.stream().collect(Collectors.toList());
  listCopy.forEach(node -> node.notifyCancelReadyToEnter(agent));
}

private double currentTime()
{
  return time();
}

@MireMexInternalCodegenAPI
@Override
public boolean isPublicPresentationDefined()
{
  return super.isPublicPresentationDefined();
}

@MireMexInternalCodegenAPI
@Override
public boolean isEmbeddedAgentPresentationVisible(Agent agent)
{
  return super.isEmbeddedAgentPresentationVisible(agent);
}

@MireMexInternalCodegenAPI
private void addLevelElements() {
  // This block adds no elements to its level.
  this.level.addAll(new LevelElement[]{});
}

@Override
public Level[] getLevels() {
  return levels;
}

@MireMexInternalCodegenAPI
private void initShapes() {
  // The rectangle's y is written as -505 - 10, which is -515. The group in initIconGroup is placed
  // at -488 - 10, which is -498.
  rectangle = new ShapeRectangle(SHAPE_DRAW_2D, true, 330.0, -505.0-10.0, 0, 0, null, UtilitiesColor.purple, 40.0, 30.0, 10.0, 1.0, LINE_STYLE_SOLID);
  iconOval3 = new ShapeOval(SHAPE_DRAW_2D, true, -4.0, 6.0, 0, 0, null, UtilitiesColor.white, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
  iconLine5 = new ShapeLine(SHAPE_DRAW_2D, true, 1.0, -1.0, 0, UtilitiesColor.white, 8.0, 0, 0, 2.0, 10.0, LINE_STYLE_SOLID);
  iconLine3 = new ShapePolyLine(SHAPE_DRAW_2D, true, 9.0, -5.0, 0, UtilitiesColor.white, null, 3, _iconLine3_pointsDX_xjal(), _iconLine3_pointsDY_xjal(), _iconLine3_pointsDZ_xjal(), false, 10.0, 2.0, LINE_STYLE_SOLID);
  oval = new ShapeOval(SHAPE_DRAW_2D, true, -11.5, -6.5, 0, 0, null, UtilitiesColor.white, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
  arc = new ShapeArc(SHAPE_DRAW_2D, true, -11.5, -6.5, 0, 0, UtilitiesColor.white, null, 5.0, 5.0, 10.0, 0, PI, PI / 2, 2.0, LINE_STYLE_SOLID);
  arc1 = new ShapeArc(SHAPE_DRAW_2D, true, -11.5, -6.5, 0, 0, UtilitiesColor.white, null, 8.0, 8.0, 10.0, 0, PI, PI / 2, 2.0, LINE_STYLE_SOLID);
  polyline = new ShapePolyLine(SHAPE_DRAW_2D, true, -12.0, -2.0, 0, UtilitiesColor.white, null, 4, _polyline_pointsDX_xjal(), _polyline_pointsDY_xjal(), _polyline_pointsDZ_xjal(), false, 10.0, 2.0, LINE_STYLE_SOLID);
  iconOval4 = new ShapeOval(SHAPE_DRAW_2D, true, -10.0, 6.0, 0, 0, null, UtilitiesColor.white, 2.0, 2.0, 10.0, 1.0, LINE_STYLE_SOLID);
}

@MireMexInternalCodegenAPI
private void initIconGroup() {
  // Groups the eight icon shapes at (352, -498). Their coordinates in initShapes are relative to
  // this point.
  iconMnemonic = new ShapeGroup(this, SHAPE_DRAW_2D, true, 352.0, -488.0-10.0, 0, 0, new Object[] {iconOval3, iconLine5, iconLine3, oval, arc, arc1, polyline, iconOval4});
}

@MireMexInternalCodegenAPI
private void initDataSets() {
}

private void createLevels() {
  // The level is created before initShapes so that levels already holds it when the shapes are
  // built.
  this.level = new Level(this, "level", SHAPE_DRAW_2D3D, 0, true, true);
  this.levels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[]{
    this.level});
  initShapes();
}

@MireMexInternalCodegenAPI
@Override
public ShapeTopLevelPresentationGroup getPresentationShape()
{
  return presentation;
}

@MireMexInternalCodegenAPI
@Override
public ShapeModelElementsGroup getModelElementsShape()
{
  return icon;
}

@MireMexInternalCodegenAPI
    @Override
    public String getNameOf(final Port<?, ?> p) {
        // Ports are matched by identity. Other ports go to the superclass.
        if (p == in) return "in";
        if (p == out) return "out";
        return super.getNameOf(p);
    }

  public LineGuidedSendTo_xjal(final Engine engine,
      final Agent owner,
      final AgentList<? extends LineGuidedSendTo_xjal> population)
  {
    super(engine, owner, population);
    // Creates the internal blocks, the level and the shapes, then resolves the linked agents.
    initialize();
  }

  @MireMexInternalCodegenAPI
  @Override
  public void onOwnerChanged_xjal()
  {
    // The linked agents depend on the owner, so they are looked up again when it changes.
    super.onOwnerChanged_xjal();
    resolveLinkedAgents();
  }

  @MireMexInternalCodegenAPI
  @Override
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    // Replaces every internal block and the level with new instances.
    initialize();
  }

  @MireMexInternalCodegenAPI
  private void initialize()
  {
    {
      // Blocks are only instantiated here. Configuration, embedding and port wiring wait until
      // doCreate.
      delayForRouteCalculation = instantiate_delayForRouteCalculation_xjal();
      exitAction = instantiate_exitAction_xjal();
      selectProcess = instantiate_selectProcess_xjal();
      liftAction = instantiate_liftAction_xjal();
      moveAction = instantiate_moveAction_xjal();
      moveProcess = instantiate_moveProcess_xjal();
      liftProcess = instantiate_liftProcess_xjal();
      idle = instantiate_idle_xjal();
      portAction = instantiate_portAction_xjal();
      recalculateRouteAction = instantiate_recalculateRouteAction_xjal();
      enter = instantiate_enter_xjal();
      portProcess = instantiate_portProcess_xjal();
      waitForRestrictedArea = instantiate_waitForRestrictedArea_xjal();
      createLevels();
    }
    
    // Runs after the blocks exist, so lookups through the owner chain see a fully built block.
    resolveLinkedAgents();
  }

  
  @MireMexInternalCodegenAPI
  private void resolveLinkedAgents()
  {
    // Each field is null when no linked agent of that kind is found.
    store = get_Store();
    retrieve = get_Retrieve();
    transporterFleet = get_TransporterFleet();
  }

  public LineGuidedSendTo_xjal()
  {
  }

  @MireMexInternalCodegenAPI
  private void resetPlainVariables() {
  }

// Agent lifecycle 

  @MireMexInternalCodegenAPI
  @Override
  public void doCreate()
  {
    // Order: super, shapes and presentation, then configuring each internal block and creating it
    // as embedded, then wiring ports, then initial conditions.
    super.doCreate();

    resetPlainVariables();

    // code for setting up collections, variables and parameters
    initPlainVariables();

    Map<String, Object> customObjectRegistry = ((ExtRootModelAgent) getRootAgent().ext(ExtRootModelAgent.class))
          .getCustomObject("UsdCollections", () -> new LinkedHashMap<String, Object>());

    // The icon group needs the shapes that createLevels built through initShapes.
    initIconGroup();
    addLevelElements();
    level.initialize();
presentation.initialize_xjal(false, false,new Object[] {level});
presentation.getConfiguration3D().setEnvironmentRotationX((float)(0.0));
presentation.getConfiguration3D().setEnvironmentRotationY((float)(0.0));
presentation.getConfiguration3D().setEnvironmentRotationZ((float)(0.0));
presentation.getConfiguration3D().setEnvironmentIntensity(1.0);
presentation.getConfiguration3D().setUseEnvironmentForBackground(true);
presentation.getConfiguration3D().setUseEnvironmentForLightning(true);
presentation.getConfiguration3D().setSkybox(SkyboxType.NONE);
presentation.getConfiguration3D().setBackgroundColor(UtilitiesColor.silver);
    resetPlainVariables();

    // The rectangle and the mnemonic group form the block's icon, offset to (330, -510).
    icon.initialize_xjal((com.miremex.engine.presentation.ModelElementDescriptorUtils[])getElementProperty("com.miremex.libraries.material_handling.LineGuidedSendTo_xjal.icon", "modelElementDescriptors"), true, true, new Object[] {rectangle, iconMnemonic});
    icon.setIconOffsets(330.0, -510.0);
  

    {
      {
        // Each block is configured before createAsEmbedded, and the null TableInput means no table
        // data.
        configureRouteDelay(delayForRouteCalculation, null);
        configureRouteDelaySpeed(delayForRouteCalculation, null);
        delayForRouteCalculation.createAsEmbedded();
      }
      {
        configureExitAction(exitAction, null);
        configureExitActionSpeed(exitAction, null);
        exitAction.createAsEmbedded();
      }
      {
        configureSelectProcess(selectProcess, null);
        configureSelectProcessSpeed(selectProcess, null);
        selectProcess.createAsEmbedded();
      }
      {
        configureLiftAction(liftAction, null);
        configureLiftActionSpeed(liftAction, null);
        liftAction.createAsEmbedded();
      }
      {
        configureMoveAction(moveAction, null);
        configureMoveActionSpeed(moveAction, null);
        moveAction.createAsEmbedded();
      }
      {
        configureMoveProcess(moveProcess, null);
        configureMoveProcessSpeed(moveProcess, null);
        moveProcess.createAsEmbedded();
      }
      {
        configureLiftProcess(liftProcess, null);
        configureLiftProcessSpeed(liftProcess, null);
        liftProcess.createAsEmbedded();
      }
      {
        configureIdle(idle, null);
        configureIdleSpeed(idle, null);
        idle.createAsEmbedded();
      }
      {
        configurePortAction(portAction, null);
        configurePortActionSpeed(portAction, null);
        portAction.createAsEmbedded();
      }
      {
        configureRecalculateRouteAction(recalculateRouteAction, null);
        configureRecalculateRouteActionSpeed(recalculateRouteAction, null);
        recalculateRouteAction.createAsEmbedded();
      }
      {
        configureEnter(enter, null);
        configureEnterSpeed(enter, null);
        enter.createAsEmbedded();
      }
      {
        configurePortProcess(portProcess, null);
        configurePortProcessSpeed(portProcess, null);
        portProcess.createAsEmbedded();
      }
      {
        configureWaitForRestrictedArea(waitForRestrictedArea, null);
        configureWaitForRestrictedAreaSpeed(waitForRestrictedArea, null);
        waitForRestrictedArea.createAsEmbedded();
      }
    }
    
    // Wiring forms the loop: enter and recalculateRouteAction feed route calculation, and every
    // working branch returns to idle and then to selectProcess. Only exitAction leads out.
    out.map(exitAction.out);
    moveAction.out.connect(moveProcess.in);
    moveProcess.out.connect(idle.in);
    liftAction.out.connect(liftProcess.in);
    delayForRouteCalculation.out.connect(idle.in);
    idle.out.connect(selectProcess.in);
    recalculateRouteAction.out.connect(delayForRouteCalculation.in);
    in.map(enter.in);
    enter.out.connect(delayForRouteCalculation.in);
    portAction.out.connect(portProcess.in);
    portProcess.out.connect(idle.in);
    liftProcess.out.connect(waitForRestrictedArea.in);
    waitForRestrictedArea.out.connect(idle.in);

    // Runs after all blocks are created and connected.
    setupInitialConditions_xjal(LineGuidedSendTo_xjal.class);

    // Embedding data sets

    initDataSets();
  }

  @MireMexInternalCodegenAPI
  @Override
  public void doStart()
  {
    // Every internal block starts after super, in the same order in which the blocks were created.
    super.doStart();

    delayForRouteCalculation.startAsEmbedded();
    exitAction.startAsEmbedded();
    selectProcess.startAsEmbedded();
    liftAction.startAsEmbedded();
    moveAction.startAsEmbedded();
    moveProcess.startAsEmbedded();
    liftProcess.startAsEmbedded();
    idle.startAsEmbedded();
    portAction.startAsEmbedded();
    recalculateRouteAction.startAsEmbedded();
    enter.startAsEmbedded();
    portProcess.startAsEmbedded();
    waitForRestrictedArea.startAsEmbedded();
  }


  @MireMexInternalCodegenAPI
  @Override
  @SuppressWarnings("DuplicatedCode")
public void setupPlainVariables_xjal()
  {
    super.setupPlainVariables_xjal();
    // code for setting up variables and parameters
    initPlainVariables();
  }
  @MireMexInternalCodegenAPI
  private void initPlainVariables() {
  }

// Functional methods
  
  public TransporterFleet get_TransporterFleet()
  {
    final Agent owner = getOwner();

    // The fleet is found only when it directly owns this block.
    if (owner instanceof TransporterFleet) {
      return (TransporterFleet) owner;
    }
    return null;
  }
  public SeizeTransporter get_SeizeTransporter()
  {
    final Agent owner = getOwner();

    // A SeizeTransporter owner is used first. Otherwise the search asks a ReleaseTransporter owner
    // for its linked SeizeTransporter.
    if (owner instanceof SeizeTransporter) {
      return (SeizeTransporter) owner;
    }
    {
      ReleaseTransporter _agent = get_ReleaseTransporter();
      if (_agent != null) {
        SeizeTransporter _linkedAgent = _agent.get_SeizeTransporter();
        if (_linkedAgent != null) {
          return _linkedAgent;
        }
      }
    }
    return null;
  }
  public ReleaseTransporter get_ReleaseTransporter()
  {
    final Agent owner = getOwner();

    if (owner instanceof ReleaseTransporter) {
      return (ReleaseTransporter) owner;
    }
    return null;
  }
  public MoveByTransporter get_MoveByTransporter()
  {
    final Agent owner = getOwner();

    // A direct owner is used first, then the link held by a SeizeTransporter, then the one held by
    // a ReleaseTransporter. The first non-null result wins.
    if (owner instanceof MoveByTransporter) {
      return (MoveByTransporter) owner;
    }
    {
      SeizeTransporter _agent = get_SeizeTransporter();
      if (_agent != null) {
        MoveByTransporter _linkedAgent = _agent.get_MoveByTransporter();
        if (_linkedAgent != null) {
          return _linkedAgent;
        }
      }
    }
    {
      ReleaseTransporter _agent = get_ReleaseTransporter();
      if (_agent != null) {
        MoveByTransporter _linkedAgent = _agent.get_MoveByTransporter();
        if (_linkedAgent != null) {
          return _linkedAgent;
        }
      }
    }
    return null;
  }
  public Store get_Store()
  {
    {
      // The search asks SeizeTransporter, then ReleaseTransporter, then MoveByTransporter, and
      // returns the first non-null Store. It returns null if none has one.
      SeizeTransporter _agent = get_SeizeTransporter();
      if (_agent != null) {
        Store _linkedAgent = _agent.get_Store();
        if (_linkedAgent != null) {
          return _linkedAgent;
        }
      }
    }
    {
      ReleaseTransporter _agent = get_ReleaseTransporter();
      if (_agent != null) {
        Store _linkedAgent = _agent.get_Store();
        if (_linkedAgent != null) {
          return _linkedAgent;
        }
      }
    }
    {
      MoveByTransporter _agent = get_MoveByTransporter();
      if (_agent != null) {
        Store _linkedAgent = _agent.get_Store();
        if (_linkedAgent != null) {
          return _linkedAgent;
        }
      }
    }
    return null;
  }
  public Retrieve get_Retrieve()
  {
    {
      // Same search order as get_Store, applied to Retrieve.
      SeizeTransporter _agent = get_SeizeTransporter();
      if (_agent != null) {
        Retrieve _linkedAgent = _agent.get_Retrieve();
        if (_linkedAgent != null) {
          return _linkedAgent;
        }
      }
    }
    {
      ReleaseTransporter _agent = get_ReleaseTransporter();
      if (_agent != null) {
        Retrieve _linkedAgent = _agent.get_Retrieve();
        if (_linkedAgent != null) {
          return _linkedAgent;
        }
      }
    }
    {
      MoveByTransporter _agent = get_MoveByTransporter();
      if (_agent != null) {
        Retrieve _linkedAgent = _agent.get_Retrieve();
        if (_linkedAgent != null) {
          return _linkedAgent;
        }
      }
    }
    return null;
  }


  @MireMexInternalCodegenAPI
  public static com.miremex.engine.LinkToAgentAnimationSettings _childrenCommonAnimationSettings_xjal = new com.miremex.engine.LinkToAgentAnimationSettingsImpl(
false,
UtilitiesColor.black,
1.0,
LINE_STYLE_SOLID,
ARROW_NONE,
0.0);
@Override
public LinkToAgentAnimationSettings getChildrenLinkToAgentCommonAnimationSettings_xjal() {
  return _childrenCommonAnimationSettings_xjal;
}
@MireMexInternalCodegenAPI
@Override
public boolean getChildrenLinkToAgentDrawAboveAgents_xjal() {
      return false;
  }
@Override
@MireMexInternalCodegenAPI
public void drawLinksToAgents(final boolean onTop, final LinkToAgentAnimator animator) {
  super.drawLinksToAgents(onTop, animator);
}
@Override
public List<Object> getEmbeddedObjects()
{
  // A null result from super is replaced by a new list, so the thirteen internal blocks can always
  // be added.
  List<Object> objectsList = super.getEmbeddedObjects();
  // If super returned null, create new list to place embedded objects
  if (objectsList == null)
    objectsList = new LinkedList<Object>();

  objectsList.add(delayForRouteCalculation);
  objectsList.add(exitAction);
  objectsList.add(selectProcess);
  objectsList.add(liftAction);
  objectsList.add(moveAction);
  objectsList.add(moveProcess);
  objectsList.add(liftProcess);
  objectsList.add(idle);
  objectsList.add(portAction);
  objectsList.add(recalculateRouteAction);
  objectsList.add(enter);
  objectsList.add(portProcess);  
  objectsList.add(waitForRestrictedArea);
  return objectsList;
}

@Override
public AgentList<? extends LineGuidedSendTo_xjal> getPopulation()
{
  // The cast narrows the superclass result to populations of this block type.
  return (AgentList<? extends LineGuidedSendTo_xjal>) super.getPopulation();
}
@Override
    public List<? extends LineGuidedSendTo_xjal> agentsInRange(double distance){
        return (List<? extends LineGuidedSendTo_xjal>) super.agentsInRange(distance);
    }


@MireMexInternalCodegenAPI
  @Override
  public boolean isLoggingToDB(com.miremex.engine.database.LoggingType loggingType)
  {
    return false;
  }

  @MireMexInternalCodegenAPI
  @Override
  public void onDestroy()
  {
    // The ports are destroyed first, then every internal block, then super.
    in.onDestroy();
    out.onDestroy();
    {
      delayForRouteCalculation.onDestroy();
      exitAction.onDestroy();
      selectProcess.onDestroy();
      liftAction.onDestroy();
      moveAction.onDestroy();
      moveProcess.onDestroy();
      liftProcess.onDestroy();
      idle.onDestroy();
      portAction.onDestroy();
      recalculateRouteAction.onDestroy();
      enter.onDestroy();
      portProcess.onDestroy();
      waitForRestrictedArea.onDestroy();
    }
    super.onDestroy();
  }

  @MireMexInternalCodegenAPI
  @Override
  public void doFinish()
  {
    // super finishes first, then each internal block in creation order.
    super.doFinish();
    delayForRouteCalculation.doFinish();
    exitAction.doFinish();
    selectProcess.doFinish();
    liftAction.doFinish();
    moveAction.doFinish();
    moveProcess.doFinish();
    liftProcess.doFinish();
    idle.doFinish();
    portAction.doFinish();
    recalculateRouteAction.doFinish();
    enter.doFinish();
    portProcess.doFinish();
    waitForRestrictedArea.doFinish();
  }

// Inner classes

  class RouteCommand extends LineGuidedSendToCommand
  {
    /**
     * Connects route progress to the flowchart. Arrival, interruption and recalculation requests
     * end the manual delay in moveProcess and mark what selectProcess should choose next.
     */
    RouteCommand(final Agent agent, final RouteLink route)
    {
      super(agent, route);
    }

    /**
     * The current location is set to the route target before the user callback, so the callback
     * sees the agent at its target.
     */
    @Override
    void onStart()
    {
      final Agent agent = getAgent();
      final ILocation routeTarget = getRouteLink().getTarget();
      if (routeTarget != null) {
       TransporterExtension.ext(agent).setCurrentLocation(routeTarget);
      }
      onTargetReach((T) agent);
      // the route is done: the agent stops and leaves moveProcess for the exit action
      onArrival();
    }

    public void onInterrupted()
    {
      final Agent agent = getAgent();
      // Releases moveProcess and records the route target as the transporter's destination.
      moveProcess.stopDelay(agent);
      final ILocation routeTarget = getRouteLink().getTarget();
      if (routeTarget != null) {
        TransporterExtension.ext(agent).setDestination(routeTarget);
      }
    }

    @Override
    void onArrival()
    {
      // Resets the motion state, so the agent stands still, then lets it leave moveProcess. Once
      // back at selectProcess, a finished command takes it to exitAction.
      MovingEntityDelegate mobileExt = MovingEntityDelegate.getDelegate(getAgent());
      TransporterMovementController motionProcessor = mobileExt.getMotion();
      ((LineGuidedTransporterData) motionProcessor).getMotionInfo().reset();
      moveProcess.stopDelay(getAgent());
    }

    @Override
    void onCancel()
    {
      // A null location makes the next route target come from targetLocation.
      enterLocation((ILocation) null);
    }

    @Override
    void enterLocation(final ILocation location)
    {
      // chooseOutput sees recalculateRequested on the agent's next pass through selectProcess, and
      // onRecalculateRoute uses the stored location. stopMoveProcess hastens that pass unless the
      // agent is in a lift.
      final AgentRoute agentRoute = agentStates.get(getAgent());
      if (agentRoute != null) {
        agentRoute.recalculateRequested = true;
        agentRoute.recalculateLocation = location;
      }
      stopMoveProcess((T) getAgent());
    }

    @Override
    void enterArea(final AreaNode<?> areaNode)
    {
      AgentRoute agentRoute = agentStates.get(getAgent());
      // At most one check is pending per agent. Repeated area entries before it fires add no more
      // events.
      if (agentRoute.restrictedAreaEvent == null) {
        agentRoute.restrictedAreaEvent = create_TryEnterToRestrictedAreaEvent(0, (T) getAgent());
      }
    }
  }

  // Route state for one agent in agentStates: its command, any pending recalculation request, and
  // any pending restricted-area event. A new instance replaces the old one on each startRoute.
  private class AgentRoute implements Serializable
  {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    final transient T agent;
    final RouteCommand command;
    /**
     * Set by RouteCommand.enterLocation and read by chooseOutput. It is never reset, because
     * recalculation discards this instance.
     */
    boolean recalculateRequested;
    ILocation recalculateLocation;

    /**
     * Non-null while a TryEnterToRestrictedAreaEvent is pending.
     * on_TryEnterToRestrictedAreaEvent_xjal clears it.
     */
    private TryEnterToRestrictedAreaEvent<T> restrictedAreaEvent;

    AgentRoute(T agent, RouteCommand command)
    {
      this.agent = agent;
      this.command = command;
    }

    void start()
    {
      TransporterExtension.ext(agent).setInRoute(true);
      // Unregistering first keeps the command from being registered twice and tells the traffic
      // manager of a cancellation before the new send.
      unregister();
      CommandRegistry.get(agent).add(command);
      getSettings().getTrafficManager().onSendTo(agent);
      getSettings().startTransporterUpdates();
    }

    void unregister()
    {
      // Called from start and from removeAgentRoute. It removes this command only, by reference.
      CommandRegistry.get(agent).remove(command);
      getSettings().getTrafficManager().onRouteCancelled(agent);
    }

    Lift lift()
    {
      // Assumes the current movement is a PortMovement whose source is paired with a lift port. It
      // returns that lift's main landing.
      return ((LiftPortImpl) ((PortMovement) command.getCurrentMovement()).getSource().getPairedPort()).getLift()
          .getMainLanding();
    }

    LiftPortImpl sourceLiftPort()
    {
      return (LiftPortImpl) ((PortMovement) command.getCurrentMovement()).getSource().getPairedPort();
    }

    LiftPortImpl targetLiftPort()
    {
      return (LiftPortImpl) ((PortMovement) command.getCurrentMovement()).getTarget().getPairedPort();
    }
  }


// Scheduled per agent by RouteCommand.enterArea. When it fires, it asks the owning block whether
// the agent may now enter its restricted areas.
public static class TryEnterToRestrictedAreaEvent<T extends Agent> extends com.miremex.engine.DynamicEvent
{

  /**
   * The transporter being checked. The event's owner is the block itself.
   */
  public T agent;

  public TryEnterToRestrictedAreaEvent(LineGuidedSendTo_xjal owner, double offset, T agent)
  {
    // The shorter constructors pass isAbsoluteTime false, so their offset counts from the current
    // time.
    this(owner, offset, false, agent);
  }

  public TryEnterToRestrictedAreaEvent(LineGuidedSendTo_xjal owner, double offset,
    com.miremex.engine.TimeUnits units, T agent)
  {
    this(owner, offset, units, false, agent);
  }

  public TryEnterToRestrictedAreaEvent(LineGuidedSendTo_xjal owner, double offset,
    boolean isAbsoluteTime, T agent)
  {
    super(owner, offset, isAbsoluteTime);
    this.agent = agent;
  }

  public TryEnterToRestrictedAreaEvent(LineGuidedSendTo_xjal owner, double offset,
    com.miremex.engine.TimeUnits units, boolean isAbsoluteTime, T agent)
  {
    super(owner, offset, units, isAbsoluteTime);
    this.agent = agent;
  }

  @MireMexInternalCodegenAPI
  @Override
  public void execute()
  {
    // getAgent() is cast back to the block type, which matches because every constructor receives
    // a LineGuidedSendTo_xjal owner.
    super.execute();
    ((LineGuidedSendTo_xjal) getAgent()).on_TryEnterToRestrictedAreaEvent_xjal(agent);
  }
}


}
