/*
 * Moves agents through a conveyor network as a single flowchart block. Each arriving agent gets an
 * entry in the items map, holding a route command from its resolved source to its resolved target.
 * Unless the agent keeps its current position, it is detached from its conveyor and placed anew at
 * a cached source location. Agents then loop: WA_1 feeds selectNextAction, which picks an action
 * block from the agent's flags and current command; the matching step block performs the step, and
 * switchCommand advances the command and returns the agent to WA_1. Blocks are built in
 * createEmbeddedObjects, configured and wired in doCreate, and started in doStart.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.MireMexCustomProposalType;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Port;
import com.miremex.engine.Position;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.TableInput;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.ConveyorCustomStation;
import com.miremex.engine.markup.ConveyorCustomStationAgentLocation;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorSpur;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.ConveyorTransferTable;
import com.miremex.engine.markup.ConveyorTurnStation;
import com.miremex.engine.markup.ConveyorTurntable;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PathMovement;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.engine.routing.finders.ConveyorNetworkPathFinder;
import com.miremex.libraries.modules.core.CoreMath;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.InPort;
import com.miremex.libraries.processmodeling.PlainTransfer;
import com.miremex.libraries.processmodeling.ResourceCompatibleBlock;
import com.miremex.libraries.processmodeling.SelectOutput;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;

import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Acts both as a flowchart block and as the container of the agents it carries. size, get,
 * contains and remove all read the items map, and updatePosition serves AgentPositionUpdater for
 * tracked agents only. The overridable methods below are the block's parameters and callbacks;
 * each has a plain default that a model can replace.
 */
public class Convey<T extends Agent> extends MHLBlock_xjal implements AgentPositionUpdater, ResourceCompatibleBlock {

  /**
   * Chooses how resolveSourceLocation finds an agent's starting point. SOURCE_CURRENT_POSITION
   * also makes hasConveyorSource false, so selectOutput sends arrivals straight to WA_1 and they
   * stay on the conveyor they already occupy.
   */
  public SourceType sourceType;

  /**
   * Chooses how resolveTargetLocation finds the destination. It is read when addItem builds the
   * first route and again by rerouteWithRemoval.
   */
  public TargetType targetType;

  /**
   * Selects the routing mode in computeRoute and rerouteWithRemoval. It must be set before any
   * agent arrives, because a Java switch on a null enum throws NullPointerException.
   */
  public RouteType routeIs;

  /**
   * Shared by every instance; getParameterNames fills it on its first call and returns the same
   * array afterwards.
   */
  @MireMexInternalCodegenAPI
  private static String[] parameterNames;

  /**
   * These aliases are the enum constants themselves, so a model can name them through the block
   * and the identity checks in the setters still match.
   */
  public static final SourceType SOURCE_POSITION_ON_CONVEYOR = SourceType.SOURCE_POSITION_ON_CONVEYOR;

  public static final SourceType SOURCE_CONVEYOR_OFFSET = SourceType.SOURCE_CONVEYOR_OFFSET;

  public static final TargetType TARGET_POSITION_ON_CONVEYOR = TargetType.TARGET_POSITION_ON_CONVEYOR;

  public static final TargetType TARGET_CONVEYOR_OFFSET = TargetType.TARGET_CONVEYOR_OFFSET;

  public static final RouteType ROUTE_CALCULATED_AUTOMATICALLY = RouteType.ROUTE_CALCULATED_AUTOMATICALLY;

  public static final RouteType ROUTE_LIST_OF_CONVEYORS = RouteType.ROUTE_LIST_OF_CONVEYORS;

  public static final SourceType SOURCE_CURRENT_POSITION = SourceType.SOURCE_CURRENT_POSITION;

  public static final TargetType TARGET_CUSTOM_STATION = TargetType.TARGET_CUSTOM_STATION;

  public static final TargetType TARGET_STATION = TargetType.TARGET_STATION;

  /**
   * Every agent currently inside the block, with its route command and flags. Entries are created
   * only in addItem and leave only through removeItem. LinkedHashMap keeps arrival order, which
   * get(ind) relies on.
   */
  @MireMexCustomSerialization
  private transient LinkedHashMap<T,ItemState> items = new LinkedHashMap<>();

  /**
   * Source locations cached per agent while it is being put on the conveyor. registerEntry fills
   * an entry when plainTransfer accepts the agent, and unregisterEntry drops it on cancel or once
   * conveyorEnter lets the agent go, so conveyorEnter reads one fixed location for the whole
   * placement.
   */
  @MireMexCustomSerialization
  private transient LinkedHashMap<T,LocationEntry> sourceLocations = new LinkedHashMap<>();

  /**
   * Built once per class and handed out unchanged by getElementDesciptors.
   */
  @MireMexInternalCodegenAPI
  private static Map<String,IElementDescriptor> elementDescriptors = createElementDescriptors(Convey.class);

  @MireMexInternalCodegenAPI
  protected static final int baseIndex = 0;

  @MireMexInternalCodegenAPI
  private static final AgentAnimationSettings animationSettings = new AgentAnimationSettings(1000L, 1000000000L);

  /**
   * Mapped to enter.in in doCreate, so each arriving agent passes through onEnterTransfer, and
   * becomes tracked, before anything else happens.
   */
  public FlowchartMappedPort in = new FlowchartMappedPort(this);

  /**
   * Mapped to exit.out; an agent reaching it has already been dropped from items by
   * onTransferExit.
   */
  public FlowchartMappedPort out = new FlowchartMappedPort(this);

  /**
   * Puts an agent onto the conveyor at the location getEntryLocation returns. Only arrivals that
   * take selectOutput's true branch pass through it.
   */
  public ConveyorEnter_xjal<T> conveyorEnter;

  /**
   * Carries an agent through one move-to step. Its location comes from the current MoveToCommand,
   * and cancel and requestConveyTo act on agents inside it directly.
   */
  public ConveyorMoveTo_xjal<T> moveTo;

  /**
   * Hub of the step loop. Its choice is selectOutputFor, and each SelectOutputOut block is bound
   * to it as selectOutputIn in its configure method, so the block returned is where the agent goes
   * next.
   */
  public SelectOutputIn<T> selectNextAction;

  public SelectOutputOut<T> stationAction;

  /**
   * First block inside the flowchart; its onEnter registers the agent and builds its route.
   */
  public PlainTransfer<T> enter;

  public SelectOutputOut<T> removeAction;

  public ConveyorExit<T> removeProcess;

  public SelectOutputOut<T> moveToAction;

  /**
   * Zero-delay waiting place in front of selectNextAction. Agents come here after each step from
   * switchCommand, conveyToBlock, conveyorEnter or selectOutput's false branch, and remove()
   * always looks here first.
   */
  public Delay<T> WA_1;

  public SelectOutputOut<T> transferAction;

  public ConveyorTransfer_xjal<T> transfer;

  public SelectOutputOut<T> turntableAction;

  public SelectOutputOut<T> turnStationAction;

  public SelectOutputOut<T> transferTableAction;

  public SelectOutputOut<T> exitAction;

  public PlainTransfer<T> exit;

  /**
   * Splits new arrivals by hasConveyorSource. The true branch detaches the agent from its current
   * conveyor and sends it through plainTransfer to conveyorEnter; the false branch goes straight
   * to WA_1.
   */
  public SelectOutput<Agent> selectOutput;

  public InternalFlowchart_xjal<T> stationProcess;

  public InternalFlowchart_xjal<T> turntableProcess;

  public InternalFlowchart_xjal<T> turnStationProcess;

  public InternalFlowchart_xjal<T> transferTableProcess;

  public SelectOutputOut<T> cancelAction;

  /**
   * Receives agents chosen for cancelAction; its onEnter untracks them, and its out feeds the ccl
   * port.
   */
  public PlainTransfer<T> cclProcess;

  /**
   * Exit for cancelled agents, mapped to cclProcess.out in doCreate and kept apart from out.
   */
  public Port<Object,Object> ccl = new Port(this);

  /**
   * Applies a pending ConveyToRequest in its onEnter and then returns the agent to WA_1.
   */
  public PlainTransfer<T> conveyToBlock;

  public SelectOutputOut<Agent> conveyToAction;

  /**
   * Entry point used by requestConveyTo and cancelConveyTo for an agent pulled out of moveTo; it
   * feeds conveyToBlock.
   */
  public Enter<Agent> conveyToEnter_xjal;

  /**
   * Every step block and moveTo's ccl port end here. Its onEnter advances the agent's command
   * before the agent goes back to WA_1, so the next choice sees the next step.
   */
  public PlainTransfer<Agent> switchCommand;

  public SelectOutputOut<T> liftAction;

  public InternalFlowchart_xjal<T> liftProcess;

  public SelectOutputOut<T> mergeAction;

  public InternalFlowchart_xjal<T> mergeProcess;

  public SelectOutputOut<T> splitAction;

  public InternalFlowchart_xjal<T> splitProcess;

  public PlainTransfer<T> plainTransfer;

  /**
   * Zero-delay queue between transferAction and transfer; remove() checks it for agents whose
   * current step is a transfer.
   */
  public Delay<T> WA_2;

  /**
   * One font shared by the three counter labels; the left and right names below are aliases of it.
   */
  @MireMexInternalCodegenAPI
  protected static final Font labelFont = new Font("SansSerif", 0, 10);

  @MireMexInternalCodegenAPI
  protected static final Font leftLabelFont = labelFont;

  @MireMexInternalCodegenAPI
  protected static final Font rightLabelFont = labelFont;

  /**
   * Shape ids that the clickable shapes pass to onShapeClick: 6 from inputRect, 15 from
   * toggleLine, 5 from counterGroup and 17 from hitLine.
   */
  @MireMexInternalCodegenAPI
  protected static final int shapeIndex2 = 2;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex3 = 3;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex4 = 4;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex5 = 5;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex6 = 6;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex7 = 7;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex8 = 8;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex9 = 9;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex10 = 10;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex11 = 11;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex12 = 12;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex13 = 13;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex14 = 14;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex15 = 15;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex16 = 16;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex17 = 17;

  @MireMexInternalCodegenAPI
  protected static final int shapeIndex18 = 18;

  /**
   * The three counter labels are rewritten on each dynamic update: sizeLabel shows size(),
   * outLabel shows out.count() and inLabel shows in.count().
   */
  protected ShapeText sizeLabel;

  protected ShapeText outLabel;

  protected ShapeText inLabel;

  protected ShapeGroup counterGroup;

  /**
   * Clickable rectangle whose fill changes with whether agents are waiting at enter's input.
   */
  protected ShapeRectangle inputRect;

  /**
   * Rectangle whose width follows the blink phase while the block holds agents.
   */
  protected ShapeRectangle sizeRect;

  protected ShapeOval leftWheel;

  protected ShapeOval rightWheel;

  protected ShapeLine axleLine;

  protected ShapeOval hub;

  protected ShapeLine spokeLine;

  protected ShapePolyLine frameLine;

  /**
   * Groups the wheel, axle, hub, spoke and frame shapes into one icon; built in createShapeGroups.
   */
  protected ShapeGroup iconGroup;

  /**
   * Clicking it toggles the counter group's visibility through onShapeClick.
   */
  protected ShapePolyLine toggleLine;

  protected ShapeLine outlineLine;

  protected ShapePolyLine hitLine;

  /**
   * Created in createLevels and appended after the superclass levels.
   */
  protected Level mainLevel;

  private Level levels[];

  /**
   * Default read by setParametersToDefaultValues; the target and route defaults below work the
   * same way.
   */
  @MireMexInternalCodegenAPI
  public SourceType _sourceType_DefaultValue_xjal() {
    return SOURCE_CONVEYOR_OFFSET;
  }

  /**
   * Enum values compare by identity, so setting the current value does nothing. Otherwise the
   * field is written first, onSourceTypeChanged then receives the previous value, and onChange
   * runs last. setParameter with notifications off skips both calls.
   */
  public void set_sourceType(SourceType v) {
    if(v == sourceType)
      return;
    SourceType old = sourceType;
    sourceType = v;
    onSourceTypeChanged(old);
    onChange();
  }

  /**
   * Runs the change hook with the current value passed as the old one, so the hook fires even
   * though nothing changed.
   */
  protected void refreshSourceType() {
    onSourceTypeChanged(sourceType);
  }

  @MireMexInternalCodegenAPI
  protected void onSourceTypeChanged(SourceType old) {
  }

  /**
   * Read only for SOURCE_POSITION_ON_CONVEYOR. With the null default, resolveSourceLocation
   * reports a missing sourcePositionOnConveyor.
   */
  public PositionOnConveyor sourcePositionOnConveyor(T agent) {
    return null;
  }

  /**
   * Read only for SOURCE_CONVEYOR_OFFSET, where null is reported as a missing sourcePath.
   */
  public ConveyorPath sourceConveyor(T agent) {
    return null;
  }

  /**
   * When false, resolveSourceLocation counts sourceOffset back from the conveyor's end instead of
   * from its start.
   */
  public boolean sourceOffsetFromBeginning(T agent) {
    return true;
  }

  /**
   * Offset in meters, the unit getUnitsOf_sourceOffset reports.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
  public double sourceOffset(T agent) {
    return 0.0D;
  }

  /**
   * Converts the meter value to the given units. resolveSourceLocation asks for METER, so its
   * value passes through unchanged.
   */
  public final double sourceOffset(T agent, LengthUnits units) {
    return METER.convertTo(sourceOffset(agent), units);
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsForCodeOf_sourceOffset() {
    return METER;
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsOf_sourceOffset() {
    return METER;
  }

  /**
   * Forwarded to conveyorEnter by changeEnterOrientation; orientation below is forwarded by
   * getEnterOrientation.
   */
  public boolean changeOrientation(T agent) {
    return false;
  }

  public AgentOrientation orientation(T agent) {
    return AGENT_ORIENTATION_FRONT;
  }

  @MireMexInternalCodegenAPI
  public TargetType _targetType_DefaultValue_xjal() {
    return TARGET_CONVEYOR_OFFSET;
  }

  public void set_targetType(TargetType v) {
    if(v == targetType)
      return;
    TargetType old = targetType;
    targetType = v;
    onTargetTypeChanged(old);
    onChange();
  }

  protected void refreshTargetType() {
    onTargetTypeChanged(targetType);
  }

  @MireMexInternalCodegenAPI
  protected void onTargetTypeChanged(TargetType old) {
  }

  /**
   * Read only for TARGET_POSITION_ON_CONVEYOR; null is reported as a missing
   * targetPositionOnConveyor.
   */
  public PositionOnConveyor targetPositionOnConveyor(T agent) {
    return null;
  }

  /**
   * Read only for TARGET_CONVEYOR_OFFSET; null is reported as a missing targetPath.
   */
  public ConveyorPath targetConveyor(T agent) {
    return null;
  }

  /**
   * Defaults to false, unlike sourceOffsetFromBeginning, so unless overridden, targetOffset is
   * measured back from the end of the target conveyor.
   */
  public boolean targetOffsetFromBeginning(T agent) {
    return false;
  }

  /**
   * In meters. With the false default above, an offset of 3 on a 20 m conveyor resolves to 20 - 3
   * = 17 m from the start.
   */
  @MireMexCustomProposalType(MireMexCustomProposalType.Label.METER)
  public double targetOffset(T agent) {
    return 0.0D;
  }

  public final double targetOffset(T agent, LengthUnits units) {
    return METER.convertTo(targetOffset(agent), units);
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsForCodeOf_targetOffset() {
    return METER;
  }

  @MireMexInternalCodegenAPI
  public LengthUnits getUnitsOf_targetOffset() {
    return METER;
  }

  /**
   * Read only for TARGET_STATION; null is reported as a missing targetStation.
   */
  public ConveyorStation targetStation(T agent) {
    return null;
  }

  /**
   * Read only for TARGET_CUSTOM_STATION, where resolveTargetLocation wraps the result without a
   * null check.
   */
  public ConveyorCustomStation targetCustomStation(T agent) {
    return null;
  }

  @MireMexInternalCodegenAPI
  public RouteType _routeIs_DefaultValue_xjal() {
    return ROUTE_CALCULATED_AUTOMATICALLY;
  }

  public void set_routeIs(RouteType v) {
    if(v == routeIs)
      return;
    RouteType old = routeIs;
    routeIs = v;
    onRouteTypeChanged(old);
    onChange();
  }

  protected void refreshRouteType() {
    onRouteTypeChanged(routeIs);
  }

  @MireMexInternalCodegenAPI
  protected void onRouteTypeChanged(RouteType old) {
  }

  /**
   * A null or empty array leaves the router without an exclusion predicate in computeRoute and
   * rerouteWithRemoval.
   */
  public ConveyorPath[] conveyorsToAvoid(T agent) {
    return new ConveyorPath[0];
  }

  /**
   * Passed to the automatic router unchanged, including the empty default.
   */
  public ConveyorPath[] conveyorsToInclude(T agent) {
    return new ConveyorPath[0];
  }

  /**
   * Read only for ROUTE_LIST_OF_CONVEYORS, where it is the sequence given to the router.
   */
  public ConveyorPath[] conveyorSequence(T agent) {
    return new ConveyorPath[0];
  }

  /**
   * Asked whenever a route is built. The answer is passed to the route command and stored as
   * ItemState.onConveyor by createItemState. At the end of the route it makes selectOutputFor
   * choose removeAction and removeProcess instead of going straight to exit.
   */
  public boolean removeFromConveyor(T agent) {
    return false;
  }

  /**
   * Asked only when removeFromConveyor is true. The stored answer is what removeProcess uses for
   * its own removeFromSpace, and what makes placeOnEntry leave the agent unplaced.
   */
  public boolean removeFromSpace(T agent) {
    return false;
  }

  /**
   * Runs after addItem, so the agent is already tracked and its route is built.
   */
  public void onEnter(T agent) {
  }

  /**
   * Runs from exit's onAtEnter, while the agent is still in items.
   */
  public void onAtExit(T agent) {
  }

  /**
   * Runs after removeItem, so contains(agent) is already false and CommandRegistry no longer holds
   * this block's command for the agent.
   */
  public void onExit(T agent) {
  }

  /**
   * Forwarded from the onRemove hooks of moveTo, WA_1, WA_2 and each process block.
   */
  public void onRemove(T agent) {
  }

  /**
   * Runs from cclProcess after the agent's position is refreshed and the agent is untracked.
   */
  public void onCancel(T agent) {
  }

  /**
   * Resets the three block parameters to their defaults after the superclass resets its own.
   */
  public void setParametersToDefaultValues() {
    super.setParametersToDefaultValues();
    sourceType = _sourceType_DefaultValue_xjal();
    targetType = _targetType_DefaultValue_xjal();
    routeIs = _routeIs_DefaultValue_xjal();
  }

  /**
   * Case labels are the hash codes of the three names. equals guards against another name with the
   * same hash, and any unmatched name falls through to the superclass. Returns true only when one
   * of the three fields was written.
   */
  public boolean setParameter(String parameterName, Object value, boolean allowNotifications) {
    switch(parameterName.hashCode()) {
      case -1111431691:
        if(parameterName.equals("sourceType")) {
          if(allowNotifications) {
            set_sourceType((SourceType) value);
          } else {
            sourceType = (SourceType) value;
          }
          return true;
        }
        break;
      case 486622315:
        if(parameterName.equals("targetType")) {
          if(allowNotifications) {
            set_targetType((TargetType) value);
          } else {
            targetType = (TargetType) value;
          }
          return true;
        }
        break;
      case 1385647443:
        if(parameterName.equals("routeIs")) {
          if(allowNotifications) {
            set_routeIs((RouteType) value);
          } else {
            routeIs = (RouteType) value;
          }
          return true;
        }
        break;
    }
    return super.setParameter(parameterName, value, allowNotifications);
  }

  /**
   * The method's type variable T shadows the class's T. The cast is unchecked, so a caller asking
   * for the wrong type fails only where it uses the result.
   */
  public <T> T getParameter(String parameterName) {
    switch(parameterName.hashCode()) {
      case -1111431691:
        if(parameterName.equals("sourceType")) {
          return (T) sourceType;
        }
        break;
      case 486622315:
        if(parameterName.equals("targetType")) {
          return (T) targetType;
        }
        break;
      case 1385647443:
        if(parameterName.equals("routeIs")) {
          return (T) routeIs;
        }
        break;
    }
    return super.getParameter(parameterName);
  }

  /**
   * The first call builds the superclass names plus sourceType, targetType and routeIs, and caches
   * them in the static field. Later calls return that same array, which all callers share.
   */
  public String[] getParameterNames() {
    String result[] = parameterNames;
    if(result == null) {
      List<String> newResult = new ArrayList<String>(Arrays.asList(super.getParameterNames()));
      newResult.add("sourceType");
      newResult.add("targetType");
      newResult.add("routeIs");
      result = newResult.toArray(new String[newResult.size()]);
      parameterNames = result;
    }
    return result;
  }

  @MireMexInternalCodegenAPI
  public Map<String,IElementDescriptor> getElementDesciptors() {
    return elementDescriptors;
  }

  /**
   * Matches by identity against each embedded block and falls back to the superclass for any other
   * agent.
   */
  public String getNameOf(Agent obj) {
    if(obj == conveyorEnter)
      return "conveyorEnter";
    if(obj == moveTo)
      return "moveTo";
    if(obj == selectNextAction)
      return "selectNextAction";
    if(obj == stationAction)
      return "stationAction";
    if(obj == enter)
      return "enter";
    if(obj == removeAction)
      return "removeAction";
    if(obj == removeProcess)
      return "removeProcess";
    if(obj == moveToAction)
      return "moveToAction";
    if(obj == WA_1)
      return "WA_1";
    if(obj == transferAction)
      return "transferAction";
    if(obj == transfer)
      return "transfer";
    if(obj == turntableAction)
      return "turntableAction";
    if(obj == turnStationAction)
      return "turnStationAction";
    if(obj == transferTableAction)
      return "transferTableAction";
    if(obj == exitAction)
      return "exitAction";
    if(obj == exit)
      return "exit";
    if(obj == selectOutput)
      return "selectOutput";
    if(obj == stationProcess)
      return "stationProcess";
    if(obj == turntableProcess)
      return "turntableProcess";
    if(obj == turnStationProcess)
      return "turnStationProcess";
    if(obj == transferTableProcess)
      return "transferTableProcess";
    if(obj == cancelAction)
      return "cancelAction";
    if(obj == cclProcess)
      return "cclProcess";
    if(obj == conveyToBlock)
      return "conveyToBlock";
    if(obj == conveyToAction)
      return "conveyToAction";
    if(obj == conveyToEnter_xjal)
      return "conveyToEnter_xjal";
    if(obj == switchCommand)
      return "switchCommand";
    if(obj == liftAction)
      return "liftAction";
    if(obj == liftProcess)
      return "liftProcess";
    if(obj == mergeAction)
      return "mergeAction";
    if(obj == mergeProcess)
      return "mergeProcess";
    if(obj == splitAction)
      return "splitAction";
    if(obj == splitProcess)
      return "splitProcess";
    if(obj == plainTransfer)
      return "plainTransfer";
    if(obj == WA_2)
      return "WA_2";
    return super.getNameOf(obj);
  }

  public AgentAnimationSettings getAnimationSettingsOf(Agent obj) {
    return super.getAnimationSettingsOf(obj);
  }

  public String getNameOf(AgentList<?> obj) {
    return super.getNameOf(obj);
  }

  public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> obj) {
    return super.getAnimationSettingsOf(obj);
  }

  /**
   * Each create method returns an anonymous subclass of a library block whose hooks only forward
   * to private methods of Convey, passing the block itself. Database logging is switched off in
   * all of them.
   */
  protected ConveyorEnter_xjal<T> createConveyorEnter() {
    return new ConveyorEnter_xjal<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // The location cached by registerEntry for this agent.
      public ILocation location(T agent) {
        return getEntryLocation(this, agent);
      }

      public boolean changeOrientation(T agent) {
        return changeEnterOrientation(this, agent);
      }

      public AgentOrientation orientation(T agent) {
        return getEnterOrientation(this, agent);
      }

      // Once the agent leaves conveyorEnter, its cached source is dropped.
      public void onExit(T agent) {
        releaseEntryLocation(this, agent);
      }

    };
  }

  private void configureConveyorEnter(ConveyorEnter_xjal<T> embedded, TableInput tableInput) {
  }

  @MireMexInternalCodegenAPI
  private void applyConveyorEnterDefaults(ConveyorEnter_xjal<T> embedded, TableInput tableInput) {
  }

  protected ConveyorMoveTo_xjal<T> createMoveTo() {
    return new ConveyorMoveTo_xjal<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Target of the current move-to step of the agent's route command.
      public ILocation location(T agent) {
        return getMoveToLocation(this, agent);
      }

      public void onRemove(T agent) {
        onMoveToRemove(this, agent);
      }

    };
  }

  private void configureMoveTo(ConveyorMoveTo_xjal<T> embedded, TableInput tableInput) {
  }

  @MireMexInternalCodegenAPI
  private void applyMoveToDefaults(ConveyorMoveTo_xjal<T> embedded, TableInput tableInput) {
  }

  protected SelectOutputIn<T> createSelectNext() {
    return new SelectOutputIn<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Delegates to selectOutputFor, which reads the agent's ItemState.
      public SelectOutputOut choice(T agent) {
        return chooseNextOutput(this, agent);
      }

    };
  }

  private void configureSelectNext(SelectOutputIn<T> embedded, TableInput tableInput) {
    // The output is decided by the choice method above, not by probabilities.
    embedded.conditionIsProbabilistic = false;
  }

  @MireMexInternalCodegenAPI
  private void applySelectNextSpeed(SelectOutputIn<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected SelectOutputOut<T> createStationAction() {
    return new SelectOutputOut<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      public void onExit(T agent) {
        logStationAction(this, agent);
      }

    };
  }

  private void configureStationAction(SelectOutputOut<T> embedded, TableInput tableInput) {
    // Binds this output to selectNextAction so that selectOutputFor can return it.
    // selectNextAction already exists here because createEmbeddedObjects builds every block before
    // doCreate configures any. The other action blocks are bound the same way.
    embedded.selectOutputIn = selectNextAction;
  }

  @MireMexInternalCodegenAPI
  private void applyStationActionSpeed(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected PlainTransfer<T> createEnter() {
    return new PlainTransfer<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Registers the agent and builds its route before the agent moves on to selectOutput.
      public void onEnter(T agent) {
        onEnterTransfer(this, agent);
      }

    };
  }

  private void configureEnter(PlainTransfer<T> embedded, TableInput tableInput) {
  }

  @MireMexInternalCodegenAPI
  private void applyEnterSpeed(PlainTransfer<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected SelectOutputOut<T> createRemoveAction() {
    return new SelectOutputOut<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      public void onExit(T agent) {
        logRemoveAction(this, agent);
      }

    };
  }

  private void configureRemoveAction(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.selectOutputIn = selectNextAction;
  }

  @MireMexInternalCodegenAPI
  private void applyRemoveActionSpeed(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected ConveyorExit<T> createRemoveProcess() {
    return new ConveyorExit<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Whether the exit also takes the agent out of space follows the flag stored in its
      // ItemState.
      public boolean removeFromSpace(T agent) {
        return isExitReady(this, agent);
      }

      // After the agent leaves the conveyor, placeOnEntry may place it inside a custom station
      // target.
      public void onExit(T agent) {
        onExitTransfer(this, agent);
      }

    };
  }

  private void configureRemoveProcess(ConveyorExit<T> embedded, TableInput tableInput) {
  }

  @MireMexInternalCodegenAPI
  private void applyRemoveProcessDefaults(ConveyorExit<T> embedded, TableInput tableInput) {
  }

  protected SelectOutputOut<T> createMoveToAction() {
    return new SelectOutputOut<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      public void onExit(T agent) {
        logMoveAction(this, agent);
      }

    };
  }

  private void configureMoveToAction(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.selectOutputIn = selectNextAction;
  }

  @MireMexInternalCodegenAPI
  private void applyMoveToActionSpeed(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected Delay<T> createDelayBeforeSelect() {
    return new Delay<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // getDelayTime always returns zero, so agents pass through without simulated time elapsing.
      public double delayTime(T agent) {
        return Convey.this.getDelayTime(this, agent);
      }

      @MireMexInternalCodegenAPI
      public TimeUnits getUnitsForCodeOf_delayTime() {
        return SECOND;
      }

      // Fires when remove() takes an agent out of WA_1 and forwards to the model's onRemove hook.
      public void onRemove(T agent) {
        onDelayRemove(this, agent);
      }

    };
  }

  private void configureDelayBeforeSelect(Delay<T> embedded, TableInput tableInput) {
    embedded.type = embedded._type_DefaultValue_xjal();
    embedded.capacity = embedded._capacity_DefaultValue_xjal();
    // Capacity is flagged as maximum, so any number of agents can wait between steps at once.
    embedded.maximumCapacity = true;
    embedded.entityLocation = embedded._entityLocation_DefaultValue_xjal();
    embedded.pushProtocol = embedded._pushProtocol_DefaultValue_xjal();
    // The delay does not restore an agent's earlier location when it leaves.
    embedded.restoreEntityLocationOnExit = false;
    embedded.forceStatisticsCollection = embedded._forceStatisticsCollection_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void applyDelayBeforeSelectSpeed(Delay<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected SelectOutputOut<T> createTransferAction() {
    return new SelectOutputOut<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      public void onExit(T agent) {
        logTransferAction(this, agent);
      }

    };
  }

  private void configureTransferAction(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.selectOutputIn = selectNextAction;
  }

  @MireMexInternalCodegenAPI
  private void applyTransferActionSpeed(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected ConveyorTransfer_xjal<T> createTransfer() {
    return new ConveyorTransfer_xjal<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Location from the current TransferCommand. transfer is reached only through WA_2 after
      // transferAction, which selectOutputFor picks for CONVEYOR_TRANSFER.
      public ILocation location(T agent) {
        return getTransferLocation(this, agent);
      }

    };
  }

  private void configureTransfer(ConveyorTransfer_xjal<T> embedded, TableInput tableInput) {
  }

  @MireMexInternalCodegenAPI
  private void applyTransferDefaults(ConveyorTransfer_xjal<T> embedded, TableInput tableInput) {
  }

  protected SelectOutputOut<T> createTurntableAction() {
    return new SelectOutputOut<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      public void onExit(T agent) {
        logTurntableAction(this, agent);
      }

    };
  }

  private void configureTurntableAction(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.selectOutputIn = selectNextAction;
  }

  @MireMexInternalCodegenAPI
  private void applyTurntableActionSpeed(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected SelectOutputOut<T> createTurnStationAction() {
    return new SelectOutputOut<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      public void onExit(T agent) {
        logTurnStationAction(this, agent);
      }

    };
  }

  private void configureTurnStationAction(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.selectOutputIn = selectNextAction;
  }

  @MireMexInternalCodegenAPI
  private void applyTurnStationActionSpeed(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected SelectOutputOut<T> createTransferTableAction() {
    return new SelectOutputOut<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      public void onExit(T agent) {
        logTransferTableAction(this, agent);
      }

    };
  }

  private void configureTransferTableAction(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.selectOutputIn = selectNextAction;
  }

  @MireMexInternalCodegenAPI
  private void applyTransferTableActionSpeed(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected SelectOutputOut<T> createExitAction() {
    return new SelectOutputOut<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      public void onExit(T agent) {
        logExitAction(this, agent);
      }

    };
  }

  private void configureExitAction(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.selectOutputIn = selectNextAction;
  }

  @MireMexInternalCodegenAPI
  private void applyExitActionSpeed(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected PlainTransfer<T> createExit() {
    return new PlainTransfer<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Fires the model's onAtExit while the agent is still tracked.
      public void onAtEnter(T agent) {
        onTransferAtExit(this, agent);
      }

      // Untracks the agent before onExit is called.
      public void onEnter(T agent) {
        onTransferExit(this, agent);
      }

    };
  }

  private void configureExit(PlainTransfer<T> embedded, TableInput tableInput) {
  }

  @MireMexInternalCodegenAPI
  private void applyExitSpeed(PlainTransfer<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected SelectOutput<Agent> createSelectOutput() {
    return new SelectOutput<Agent>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // False only for SOURCE_CURRENT_POSITION; the agent itself is not examined.
      public boolean condition(Agent agent) {
        return hasConveyorSource(this, agent);
      }

      // Detaches the agent from the conveyor item it currently occupies before it is placed again
      // at its source location.
      public void onExitTrue(Agent agent) {
        releaseItem(this, agent);
      }

    };
  }

  private void configureSelectOutput(SelectOutput<Agent> embedded, TableInput tableInput) {
    embedded.conditionIsProbabilistic = false;
  }

  @MireMexInternalCodegenAPI
  private void applySelectOutputSpeed(SelectOutput<Agent> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected InternalFlowchart_xjal<T> createStationProcess() {
    return new InternalFlowchart_xjal<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Station named by the current simple-station command.
      public ConveyorStation conveyorStation(T agent) {
        return getStationOfCommand(this, agent);
      }

      public void onRemove(T agent) {
        onStationRemove(this, agent);
      }

    };
  }

  private void configureStationProcess(InternalFlowchart_xjal<T> embedded, TableInput tableInput) {
    embedded.type = embedded._type_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void applyStationProcessDefaults(InternalFlowchart_xjal<T> embedded, TableInput tableInput) {
  }

  protected InternalFlowchart_xjal<T> createTurntableProcess() {
    return new InternalFlowchart_xjal<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Turntable, entry path and exit path all come from the same current TurntableCommand.
      public ConveyorTurntable conveyorTurntable(T agent) {
        return getTurntable(this, agent);
      }

      public ConveyorPath sourceConveyorPath(T agent) {
        return getTurntableSourcePath(this, agent);
      }

      public ConveyorPath targetConveyorPath(T agent) {
        return getTurntableTargetPath(this, agent);
      }

      public void onRemove(T agent) {
        onTurntableRemove(this, agent);
      }

    };
  }

  private void configureTurntableProcess(InternalFlowchart_xjal<T> embedded, TableInput tableInput) {
    // The type tells the shared InternalFlowchart_xjal class which handling to use. The other
    // process blocks set their own type the same way, while stationProcess keeps the default.
    embedded.type = InternalFlowchart_xjal.CONVEYOR_TURNTABLE;
  }

  @MireMexInternalCodegenAPI
  private void applyTurntableProcessDefaults(InternalFlowchart_xjal<T> embedded, TableInput tableInput) {
  }

  protected InternalFlowchart_xjal<T> createTurnStationProcess() {
    return new InternalFlowchart_xjal<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      public ConveyorTurnStation conveyorTurnStation(T agent) {
        return getTurnStation(this, agent);
      }

      public void onRemove(T agent) {
        onTurnStationRemove(this, agent);
      }

    };
  }

  private void configureTurnStationProcess(InternalFlowchart_xjal<T> embedded, TableInput tableInput) {
    embedded.type = InternalFlowchart_xjal.CONVEYOR_TURN_STATION;
  }

  @MireMexInternalCodegenAPI
  private void applyTurnStationProcessDefaults(InternalFlowchart_xjal<T> embedded, TableInput tableInput) {
  }

  protected InternalFlowchart_xjal<T> createTransferTableProcess() {
    return new InternalFlowchart_xjal<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Table, entry path and exit path all come from the current TransferTableCommand.
      public ConveyorTransferTable conveyorTransferTable(T agent) {
        return getTransferTable(this, agent);
      }

      public ConveyorPath sourceConveyorPath(T agent) {
        return getTransferTableSourcePath(this, agent);
      }

      public ConveyorPath targetConveyorPath(T agent) {
        return getTransferTableTargetPath(this, agent);
      }

      public void onRemove(T agent) {
        onTransferTableRemove(this, agent);
      }

    };
  }

  private void configureTransferTableProcess(InternalFlowchart_xjal<T> embedded, TableInput tableInput) {
    embedded.type = InternalFlowchart_xjal.CONVEYOR_TRANSFER_TABLE;
  }

  @MireMexInternalCodegenAPI
  private void applyTransferTableProcessDefaults(InternalFlowchart_xjal<T> embedded, TableInput tableInput) {
  }

  protected SelectOutputOut<T> createCancelAction() {
    return new SelectOutputOut<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      public void onExit(T agent) {
        logCancelAction(this, agent);
      }

    };
  }

  private void configureCancelAction(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.selectOutputIn = selectNextAction;
  }

  @MireMexInternalCodegenAPI
  private void applyCancelActionSpeed(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected PlainTransfer<T> createCclProcess() {
    return new PlainTransfer<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Untracks the cancelled agent and calls onCancel before it leaves through ccl.
      public void onEnter(T agent) {
        cancelOnEnter(this, agent);
      }

    };
  }

  private void configureCclProcess(PlainTransfer<T> embedded, TableInput tableInput) {
  }

  @MireMexInternalCodegenAPI
  private void applyCclProcessSpeed(PlainTransfer<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected PlainTransfer<T> createConveyToBlock() {
    return new PlainTransfer<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Replaces the agent's route command according to its pending ConveyToRequest.
      public void onEnter(T agent) {
        onRerouteEnter(this, agent);
      }

    };
  }

  private void configureConveyToBlock(PlainTransfer<T> embedded, TableInput tableInput) {
  }

  @MireMexInternalCodegenAPI
  private void applyConveyToBlockDefaults(PlainTransfer<T> embedded, TableInput tableInput) {
  }

  protected SelectOutputOut<Agent> createConveyToAction() {
    return new SelectOutputOut<Agent>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      public void onExit(Agent agent) {
        logConveyToAction(this, agent);
      }

    };
  }

  private void configureConveyToAction(SelectOutputOut<Agent> embedded, TableInput tableInput) {
    embedded.selectOutputIn = selectNextAction;
  }

  @MireMexInternalCodegenAPI
  private void applyConveyToActionDefaults(SelectOutputOut<Agent> embedded, TableInput tableInput) {
  }

  protected Enter<Agent> createConveyToEnter() {
    return new Enter<Agent>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

    };
  }

  private void configureConveyToEnter(Enter<Agent> embedded, TableInput tableInput) {
    embedded.locationType = embedded._locationType_DefaultValue_xjal();
    embedded.locationXYZInNetwork = embedded._locationXYZInNetwork_DefaultValue_xjal();
    embedded.addToCustomPopulation = embedded._addToCustomPopulation_DefaultValue_xjal();
    embedded.pushProtocol = embedded._pushProtocol_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void applyConveyToEnterDefaults(Enter<Agent> embedded, TableInput tableInput) {
  }

  protected PlainTransfer<Agent> createSwitchCommand() {
    return new PlainTransfer<Agent>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Advances the route command, so the next pass through selectNextAction sees the following
      // step, or no step at the end of the route.
      public void onEnter(Agent agent) {
        clearCommandRoute(this, agent);
      }

    };
  }

  private void configureSwitchCommand(PlainTransfer<Agent> embedded, TableInput tableInput) {
  }

  @MireMexInternalCodegenAPI
  private void applySwitchCommandDefaults(PlainTransfer<Agent> embedded, TableInput tableInput) {
  }

  protected SelectOutputOut<T> createLiftAction() {
    return new SelectOutputOut<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      public void onExit(T agent) {
        logLiftAction(this, agent);
      }

    };
  }

  private void configureLiftAction(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.selectOutputIn = selectNextAction;
  }

  @MireMexInternalCodegenAPI
  private void applyLiftActionSpeed(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected InternalFlowchart_xjal<T> createLiftProcess() {
    return new InternalFlowchart_xjal<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Lift, start port and end port all come from the current LiftCommand.
      public Lift lift(T agent) {
        return getLift(this, agent);
      }

      public LiftPortImpl sourceLiftPort(T agent) {
        return getLiftSourcePort(this, agent);
      }

      public LiftPortImpl targetLiftPort(T agent) {
        return getLiftTargetPort(this, agent);
      }

      public void onRemove(T agent) {
        onLiftRemove(this, agent);
      }

    };
  }

  private void configureLiftProcess(InternalFlowchart_xjal<T> embedded, TableInput tableInput) {
    embedded.type = InternalFlowchart_xjal.LIFT;
  }

  @MireMexInternalCodegenAPI
  private void applyLiftProcessDefaults(InternalFlowchart_xjal<T> embedded, TableInput tableInput) {
  }

  protected SelectOutputOut<T> createMergeAction() {
    return new SelectOutputOut<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      public void onExit(T agent) {
        logMergeAction(this, agent);
      }

    };
  }

  private void configureMergeAction(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.selectOutputIn = selectNextAction;
  }

  @MireMexInternalCodegenAPI
  private void applyMergeActionSpeed(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected InternalFlowchart_xjal<T> createMergeProcess() {
    return new InternalFlowchart_xjal<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Path to merge onto, taken from the current MergeCommand.
      public ConveyorPath conveyorToMerge(T agent) {
        return getMergePath(this, agent);
      }

      public void onRemove(T agent) {
        onMergeRemove(this, agent);
      }

    };
  }

  private void configureMergeProcess(InternalFlowchart_xjal<T> embedded, TableInput tableInput) {
    embedded.type = InternalFlowchart_xjal.CONVEYOR_MERGE;
  }

  @MireMexInternalCodegenAPI
  private void applyMergeProcessDefaults(InternalFlowchart_xjal<T> embedded, TableInput tableInput) {
  }

  protected SelectOutputOut<T> createSplitAction() {
    return new SelectOutputOut<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      public void onExit(T agent) {
        logSplitAction(this, agent);
      }

    };
  }

  private void configureSplitAction(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.selectOutputIn = selectNextAction;
  }

  @MireMexInternalCodegenAPI
  private void applySplitActionSpeed(SelectOutputOut<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  protected InternalFlowchart_xjal<T> createSplitProcess() {
    return new InternalFlowchart_xjal<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Spur taken from the current SplitCommand.
      public ConveyorSpur<?> conveyorSplitMerge(T agent) {
        return getSplitSpur(this, agent);
      }

      public void onRemove(T agent) {
        onSplitRemove(this, agent);
      }

    };
  }

  private void configureSplitProcess(InternalFlowchart_xjal<T> embedded, TableInput tableInput) {
    embedded.type = InternalFlowchart_xjal.CONVEYOR_SPLIT;
  }

  @MireMexInternalCodegenAPI
  private void applySplitProcessDefaults(InternalFlowchart_xjal<T> embedded, TableInput tableInput) {
  }

  protected PlainTransfer<T> createPlainTransfer() {
    return new PlainTransfer<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // Caches the source location when plainTransfer accepts the agent, before conveyorEnter asks
      // for it.
      public void onAtEnter(T agent) {
        registerEntry(this, agent);
      }

      // A cancelled entry drops the cached source, so a stale location is not reused.
      public void onCancelEnter(T agent) {
        unregisterEntry(this, agent);
      }

    };
  }

  private void configurePlainTransfer(PlainTransfer<T> embedded, TableInput tableInput) {
  }

  @MireMexInternalCodegenAPI
  private void applyPlainTransferDefaults(PlainTransfer<T> embedded, TableInput tableInput) {
  }

  protected Delay<T> createDelayAfterTransfer() {
    return new Delay<T>(getEngine(), this, null) {

      @MireMexInternalCodegenAPI
      public boolean isLoggingToDB(LoggingType debugCollectorType) {
        return false;
      }

      // getTransferDelay always returns zero, so WA_2 adds no simulated time.
      public double delayTime(T agent) {
        return Convey.this.getTransferDelay(this, agent);
      }

      @MireMexInternalCodegenAPI
      public TimeUnits getUnitsForCodeOf_delayTime() {
        return SECOND;
      }

      public void onRemove(T agent) {
        onTransferDelayRemove(this, agent);
      }

    };
  }

  private void configureDelayAfterTransfer(Delay<T> embedded, TableInput tableInput) {
    embedded.type = embedded._type_DefaultValue_xjal();
    embedded.capacity = embedded._capacity_DefaultValue_xjal();
    embedded.maximumCapacity = true;
    embedded.entityLocation = embedded._entityLocation_DefaultValue_xjal();
    embedded.pushProtocol = embedded._pushProtocol_DefaultValue_xjal();
    embedded.restoreEntityLocationOnExit = false;
    embedded.forceStatisticsCollection = embedded._forceStatisticsCollection_DefaultValue_xjal();
  }

  @MireMexInternalCodegenAPI
  private void applyDelayAfterTransferSpeed(Delay<T> embedded, TableInput tableInput) {
    embedded.setSpeed(10.0D, MPS);
  }

  /**
   * Reads the cache filled by registerEntry. If no entry exists, reading location from the null
   * result throws NullPointerException.
   */
  private ILocation getEntryLocation(ConveyorEnter_xjal<T> block, T item) {
    return sourceLocations.get(item).location;
  }

  private boolean changeEnterOrientation(ConveyorEnter_xjal<T> block, T item) {
    return changeOrientation(item);
  }

  private AgentOrientation getEnterOrientation(ConveyorEnter_xjal<T> block, T item) {
    return orientation(item);
  }

  private void releaseEntryLocation(ConveyorEnter_xjal<T> block, T item) {
    unregisterEntry(item);
  }

  private ILocation getMoveToLocation(ConveyorMoveTo_xjal<T> block, T item) {
    // The cast holds because moveTo is reached only through moveToAction, which selectOutputFor
    // returns only for CONVEYOR_MOVE_TO. The other command accessors below rely on the same
    // pairing of command type and block.
    MoveToCommand command = (MoveToCommand) items.get(item).command.currentCommand();
    return command.getLocation();
  }

  private void onMoveToRemove(ConveyorMoveTo_xjal<T> block, T item) {
    onRemove(item);
  }

  private SelectOutputOut chooseNextOutput(SelectOutputIn<T> block, T agent) {
    return selectOutputFor(agent);
  }

  private void logStationAction(SelectOutputOut<T> block, T agent) {
    MHLLogger.debug(Convey.class, this, "Station action {item=%s}", agent);
  }

  private void onEnterTransfer(PlainTransfer<T> block, T item) {
    // addItem must run first, because every later hook expects an ItemState for the agent.
    addItem(item);
    onEnter(item);
  }

  private void logRemoveAction(SelectOutputOut<T> block, T agent) {
    MHLLogger.debug(Convey.class, this, "Remove action {item=%s}", agent);
  }

  private boolean isExitReady(ConveyorExit<T> block, T item) {
    // This hook expects a tracked agent; reading the field of a missing entry throws
    // NullPointerException.
    return items.get(item).removedFromSpace;
  }

  private void onExitTransfer(ConveyorExit<T> block, T item) {
    // Placement happens only after the agent has left removeProcess.
    placeOnEntry(item);
  }

  private void logMoveAction(SelectOutputOut<T> block, T agent) {
    MHLLogger.debug(Convey.class, this, "Move action {item=%s}", agent);
  }

  private double getDelayTime(Delay<T> block, T item) {
    // Zero delay: WA_1 holds agents only until selectNextAction takes them.
    return 0.0D;
  }

  private void onDelayRemove(Delay<T> block, T item) {
    onRemove(item);
  }

  private void logTransferAction(SelectOutputOut<T> block, T agent) {
    MHLLogger.debug(Convey.class, this, "Transfer action {item=%s}", agent);
  }

  private ILocation getTransferLocation(ConveyorTransfer_xjal<T> block, T item) {
    TransferCommand loc = (TransferCommand) items.get(item).command.currentCommand();
    return loc.location;
  }

  private void logTurntableAction(SelectOutputOut<T> block, T agent) {
    MHLLogger.debug(Convey.class, this, "Turntable action {item=%s}", agent);
  }

  private void logTurnStationAction(SelectOutputOut<T> block, T agent) {
    MHLLogger.debug(Convey.class, this, "TurnStation action {item=%s}", agent);
  }

  private void logTransferTableAction(SelectOutputOut<T> block, T agent) {
    MHLLogger.debug(Convey.class, this, "TransferTable action {item=%s}", agent);
  }

  private void logExitAction(SelectOutputOut<T> block, T agent) {
    MHLLogger.debug(Convey.class, this, "Exit action {item=%s}", agent);
    // The position is refreshed here, while the agent is still in items. Once exit's onEnter calls
    // removeItem, updatePosition would skip it.
    updatePosition(agent);
  }

  private void onTransferAtExit(PlainTransfer<T> block, T item) {
    onAtExit(item);
  }

  private void onTransferExit(PlainTransfer<T> block, T item) {
    // removeItem runs before onExit, so the model callback sees the agent already untracked.
    removeItem(item);
    onExit(item);
  }

  private boolean hasConveyorSource(SelectOutput<Agent> block, Agent item) {
    // SOURCE_POSITION_ON_CONVEYOR and SOURCE_CONVEYOR_OFFSET both give true, which sends the agent
    // to be placed anew.
    return sourceType != SOURCE_CURRENT_POSITION;
  }

  private void releaseItem(SelectOutput<Agent> block, Agent item) {
    // An agent that is not on any conveyor has no container, and nothing is removed.
    ConveyorItem container = MaterialItemExtension.ext(item).getConveyorItem();
    if(container != null) {
      container.getPathController().removeItem(container);
    }
  }

  private ConveyorStation getStationOfCommand(InternalFlowchart_xjal<T> block, T item) {
    CommandConveyorSimpleStation command = (CommandConveyorSimpleStation) items.get(item).command.currentCommand();
    return command.station;
  }

  private void onStationRemove(InternalFlowchart_xjal<T> block, T item) {
    onRemove(item);
  }

  private ConveyorTurntable getTurntable(InternalFlowchart_xjal<T> block, T item) {
    TurntableCommand loc = (TurntableCommand) items.get(item).command.currentCommand();
    return loc.turntable;
  }

  private ConveyorPath getTurntableSourcePath(InternalFlowchart_xjal<T> block, T item) {
    TurntableCommand loc = (TurntableCommand) items.get(item).command.currentCommand();
    return loc.inPath;
  }

  private ConveyorPath getTurntableTargetPath(InternalFlowchart_xjal<T> block, T item) {
    TurntableCommand loc = (TurntableCommand) items.get(item).command.currentCommand();
    return loc.outPath;
  }

  private void onTurntableRemove(InternalFlowchart_xjal<T> block, T item) {
    onRemove(item);
  }

  private ConveyorTurnStation getTurnStation(InternalFlowchart_xjal<T> block, T item) {
    TurnStationCommand command = (TurnStationCommand) items.get(item).command.currentCommand();
    return command.station;
  }

  private void onTurnStationRemove(InternalFlowchart_xjal<T> block, T item) {
    onRemove(item);
  }

  private ConveyorTransferTable getTransferTable(InternalFlowchart_xjal<T> block, T item) {
    TransferTableCommand command = (TransferTableCommand) items.get(item).command.currentCommand();
    return command.table;
  }

  private ConveyorPath getTransferTableSourcePath(InternalFlowchart_xjal<T> block, T item) {
    TransferTableCommand command = (TransferTableCommand) items.get(item).command.currentCommand();
    return command.inPath;
  }

  private ConveyorPath getTransferTableTargetPath(InternalFlowchart_xjal<T> block, T item) {
    TransferTableCommand command = (TransferTableCommand) items.get(item).command.currentCommand();
    return command.outPath;
  }

  private void onTransferTableRemove(InternalFlowchart_xjal<T> block, T item) {
    onRemove(item);
  }

  private void logCancelAction(SelectOutputOut<T> block, T agent) {
    MHLLogger.debug(Convey.class, this, "Cancel action {item=%s}", agent);
  }

  private void cancelOnEnter(PlainTransfer<T> block, T item) {
    // updatePosition runs first because it skips agents not in items; after removeItem the refresh
    // would no longer happen.
    updatePosition(item);
    removeItem(item);
    onCancel(item);
  }

  private void onRerouteEnter(PlainTransfer<T> block, T item) {
    rerouteItem(item);
  }

  private void logConveyToAction(SelectOutputOut<Agent> block, Agent agent) {
    MHLLogger.debug(Convey.class, this, "Convey to action {item=%s}", agent);
  }

  private void clearCommandRoute(PlainTransfer<Agent> block, Agent item) {
    // Expects a tracked agent, since the entry is used without a null check.
    ItemState state = items.get(item);
    state.command.advance();
  }

  private void logLiftAction(SelectOutputOut<T> block, T agent) {
    MHLLogger.debug(Convey.class, this, "Lift action {item=%s}", agent);
  }

  private Lift getLift(InternalFlowchart_xjal<T> block, T item) {
    LiftCommand command = (LiftCommand) items.get(item).command.currentCommand();
    return command.lift;
  }

  private LiftPortImpl getLiftSourcePort(InternalFlowchart_xjal<T> block, T item) {
    LiftCommand command = (LiftCommand) items.get(item).command.currentCommand();
    return command.startPort;
  }

  private LiftPortImpl getLiftTargetPort(InternalFlowchart_xjal<T> block, T item) {
    LiftCommand command = (LiftCommand) items.get(item).command.currentCommand();
    return command.endPort;
  }

  private void onLiftRemove(InternalFlowchart_xjal<T> block, T item) {
    onRemove(item);
  }

  private void logMergeAction(SelectOutputOut<T> block, T agent) {
    MHLLogger.debug(Convey.class, this, "Merge action {item=%s}", agent);
  }

  private ConveyorPath getMergePath(InternalFlowchart_xjal<T> block, T item) {
    MergeCommand command = (MergeCommand) items.get(item).command.currentCommand();
    return command.path;
  }

  private void onMergeRemove(InternalFlowchart_xjal<T> block, T item) {
    onRemove(item);
  }

  private void logSplitAction(SelectOutputOut<T> block, T agent) {
    MHLLogger.debug(Convey.class, this, "Split action {item=%s}", agent);
  }

  private ConveyorSpur<?> getSplitSpur(InternalFlowchart_xjal<T> block, T item) {
    SplitCommand command = (SplitCommand) items.get(item).command.currentCommand();
    return command.spur;
  }

  private void onSplitRemove(InternalFlowchart_xjal<T> block, T item) {
    onRemove(item);
  }

  private void registerEntry(PlainTransfer<T> block, T item) {
    registerEntry(item);
  }

  private void unregisterEntry(PlainTransfer<T> block, T item) {
    unregisterEntry(item);
  }

  private double getTransferDelay(Delay<T> block, T item) {
    return 0.0D;
  }

  private void onTransferDelayRemove(Delay<T> block, T item) {
    onRemove(item);
  }

  private void addItem(T item) {
    // createItemState computes the route, so a route that cannot be found is reported before the
    // agent is stored.
    ItemState entry = createItemState(item);
    items.put(item, entry);

    // Links the agent back to this block and registers its command. removeItem undoes both steps.
    MaterialItemExtension.ext(item).setConvey(this);
    CommandRegistry.get(item).add(entry.command);

    MHLLogger.debug(Convey.class, this, "addItem {item=%s, route=%s}", item, entry.command.getRoute());
  }

  /**
   * Also accepts an untracked agent. Its link to this block is cleared either way, and a command
   * is removed from CommandRegistry only when one exists.
   */
  private void removeItem(T item) {
    ItemState entry = items.remove(item);
    MaterialItemExtension.ext(item).setConvey((Convey) null);
    if(entry != null && entry.command != null) {
      CommandRegistry.get(item).remove(entry.command);
    }
  }

  /**
   * Resolves where an agent starts. A location cached by registerEntry takes precedence over the
   * source type, so while an agent is being put on the conveyor its source stays fixed even if the
   * overridable methods would now answer differently.
   */
  private ILocation resolveSourceLocation(T transporter) {
    if(sourceType == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("sourceType"));
    }

    LocationEntry cached = sourceLocations.get(transporter);
    if(cached != null) {
      return cached.location;
    }

    switch(sourceType) {
      case SOURCE_CONVEYOR_OFFSET: {
        ConveyorPath inPath = sourceConveyor(transporter);
        if(inPath == null) {
          error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("sourcePath"));
        }

        double sourceOffset = sourceOffset(transporter, METER);
        if(!sourceOffsetFromBeginning(transporter)) {
          // Offset counted from the end: on a 20 m conveyor, an offset of 3 gives 20 - 3 = 17 m
          // from the start.
          sourceOffset = inPath.length(METER) - sourceOffset;
        }

        return new LocationConveyorOffset(inPath, sourceOffset);
      }

      case SOURCE_POSITION_ON_CONVEYOR: {
        PositionOnConveyor sourcePos = sourcePositionOnConveyor(transporter);
        if(sourcePos == null) {
          error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("sourcePositionOnConveyor"));
        }

        return new LocationConveyorOffset(sourcePos.getConveyor(), sourcePos.getOffset(METER));
      }

      case SOURCE_CURRENT_POSITION: {
        // Uses the conveyor and front offset the agent occupies now; getItemLocation reports an
        // error if the agent is not on a conveyor.
        return getItemLocation(transporter);
      }

      default:
        // Reached only by an enum value that has no case above.
        throw new RuntimeException("Unsupported source type");
    }
  }

  /**
   * Resolves the destination without caching; each call asks the overridable methods again.
   */
  private ILocation resolveTargetLocation(T transporter) {
    if(targetType == null) {
      error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("targetType"));
    }

    switch(targetType) {
      case TARGET_CONVEYOR_OFFSET: {
        ConveyorPath targetPath = targetConveyor(transporter);
        if(targetPath == null) {
          error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("targetPath"));
        }

        double targetOffset = targetOffset(transporter, METER);
        if(!targetOffsetFromBeginning(transporter)) {
          targetOffset = targetPath.length(METER) - targetOffset;
        }

        // An offset that lands inside a station on the target path is reported as
        // TARGET_LOCATION_INSIDE_STATION. The check uses the offset after the end-relative
        // conversion above.
        if(MarkupUtils.findStationAtOffset(targetPath, targetOffset) != null) {
          error(MaterialHandlingMessages.ErrorMessage.TARGET_LOCATION_INSIDE_STATION.getLocalizedText());
        }

        return new LocationConveyorOffset(targetPath, targetOffset);
      }

      case TARGET_POSITION_ON_CONVEYOR: {
        PositionOnConveyor targetPos = targetPositionOnConveyor(transporter);
        if(targetPos == null) {
          error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("targetPositionOnConveyor"));
        }

        // Same station check as above, applied to the given position's offset in meters.
        if(MarkupUtils.findStationAtOffset(targetPos.getConveyor(), targetPos.getOffset(METER)) != null) {
          error(MaterialHandlingMessages.ErrorMessage.TARGET_LOCATION_INSIDE_STATION.getLocalizedText());
        }

        return new LocationConveyorOffset(targetPos.getConveyor(), targetPos.getOffset(METER));
      }

      case TARGET_STATION: {
        ConveyorStation dstStation = targetStation(transporter);
        if(dstStation == null) {
          error(MaterialHandlingMessages.ErrorMessage.PARAMETER_IS_NOT_SPECIFIED.getFormattedText("targetStation"));
        }

        // The station itself is the destination, so no offset check is made.
        return new ConveyorStationOffset(dstStation);
      }

      case TARGET_CUSTOM_STATION: {
        return new LocationConveyorCustomStation(targetCustomStation(transporter));
      }

      default:
        throw new RuntimeException("Unsupported target type");
    }
  }

  /**
   * Order matters here. The route is computed before removeFromConveyor is asked, and
   * removeFromSpace is asked only when removeFromConveyor is true; otherwise removedFromSpace
   * keeps its false default.
   */
  private ItemState createItemState(T transporter) {
    RouteLink route = computeRoute(transporter);

    boolean removeFromConveyor = removeFromConveyor(transporter);
    ItemState itemState = new ItemState(transporter, route, removeFromConveyor);

    if(removeFromConveyor) {
      itemState.removedFromSpace = removeFromSpace(transporter);
    }

    return itemState;
  }

  /**
   * Only agents tracked by this block are refreshed; for any other agent the call does nothing.
   */
  @Override
  @MireMexInternalLibraryAPI
  public void updatePosition(Agent agent) {
    if(items.containsKey(agent)) {
      MaterialItemExtension.ext(agent).getPathController().refreshItemPosition(agent);
    }
  }

  /**
   * Picks the next action block by a fixed priority: a cancelled agent goes to cancelAction, then
   * a pending convey-to request goes to conveyToAction, then the current command decides. For
   * example, an agent that is cancelled while also holding a request goes to cancelAction.
   */
  private SelectOutputOut selectOutputFor(T item) {
    final ItemState stateEntry = items.get(item);
    if(stateEntry.cancelled) {
      return cancelAction;
    }

    if(stateEntry.conveyToRequest != null) {
      return conveyToAction;
    }

    ICommand currentCommand = stateEntry.command.currentCommand();
    if(currentCommand == null) {
      // With the route finished, removeAction is used when removeFromConveyor was true, so
      // removeProcess runs before exit; otherwise exitAction goes straight to exit.
      return stateEntry.onConveyor ? removeAction : exitAction;
    } else {
      switch(currentCommand.getType()) {
        case CONVEYOR_MOVE_TO:
          return moveToAction;
        case CONVEYOR_TRANSFER:
          return transferAction;
        case CONVEYOR_TURNTABLE:
          return turntableAction;
        case CONVEYOR_TURN_STATION:
          return turnStationAction;
        case CONVEYOR_TRANSFER_TABLE:
          return transferTableAction;
        case CONVEYOR_SIMPLE_STATION:
          return stationAction;
        case LIFT:
          return liftAction;
        case CONVEYOR_MERGE:
          return mergeAction;
        case CONVEYOR_SPLIT:
          return splitAction;
        default:
          // A command type with no action block here cannot be routed by this block.
          throw new RuntimeException();
      }
    }
  }

  /**
   * Builds the route for a new agent from its resolved source and target. The automatic mode may
   * exclude conveyorsToAvoid and require conveyorsToInclude; the list mode follows
   * conveyorSequence. rerouteWithRemoval repeats the same steps from the agent's current location.
   */
  private RouteLink computeRoute(T transporter) {
    /* Source and target points */
    ILocation src = resolveSourceLocation(transporter);
    ILocation dst = resolveTargetLocation(transporter);

    /* Compute route */
    RouteLink route = null;
    switch(routeIs) {
      case ROUTE_CALCULATED_AUTOMATICALLY: {
        Predicate notContains = null;
        ConveyorPath[] conveyorsToAvoid = conveyorsToAvoid(transporter);
        // An empty avoid list means no predicate at all, rather than a predicate that excludes
        // nothing.
        if(conveyorsToAvoid != null && conveyorsToAvoid.length != 0) {
          notContains = ConveyorNetworkPathFinder.notContains(conveyorsToAvoid);
        }

        ConveyorPath[] conveyorsToInclude = conveyorsToInclude(transporter);
        route = getSettings().getRouter().findRoute(src, dst, null, notContains, conveyorsToInclude);
        break;
      }

      case ROUTE_LIST_OF_CONVEYORS: {
        ConveyorPath[] conveyorSequence = conveyorSequence(transporter);
        route = getSettings().getRouter().findRoute(src, dst, conveyorSequence);
        break;
      }
    }

    // A null route is reported with both end points in user-friendly form.
    if(route == null) {
      error(MaterialHandlingMessages.ErrorMessage.CONVEYOR_PATH_NOT_FOUND.getFormattedText(src.toUserFriendlyString(), dst.toUserFriendlyString()));
    }

    return route;
  }

  /**
   * Counts tracked agents, from the moment enter's onEnter adds them until removeItem drops them.
   */
  public int size() {
    return items.size();
  }

  /**
   * Answers only for ports that feed exit or cclProcess, returning the port enter reports for its
   * own out; any other source gives null.
   */
  @MireMexInternalAPI
  public InPort getInPort(Port<?,?> src) {
    if(exit.getInPort(src) != null || cclProcess.getInPort(src) != null) {
      return enter.getInPort(enter.out);
    }
    return null;
  }

  /**
   * Returns null for untracked agents. An agent with no current command can only be waiting in
   * WA_1. Otherwise it is either in WA_1 or in the block for its command type; for transfer, that
   * block is WA_2. If neither hands it back, the state is inconsistent and this throws. onRemove
   * runs once, from the remove hook of the block that hands the agent back.
   */
  @Override
  public T remove(Agent agent) {
    ItemState itemState = items.get(agent);
    if(itemState == null) {
      return null;
    }

    if(itemState.command.currentCommand() == null) {
      WA_1.remove(agent);
      removeItem((T) agent);
      return (T) agent;
    }

    // Each case tries WA_1 first. && short-circuits, so the step block is asked only when WA_1 did
    // not hold the agent, and the exception fires only when neither did.
    switch(itemState.command.currentCommand().getType()) {
      case CONVEYOR_MOVE_TO: {
        if(WA_1.remove(agent) == null && moveTo.remove(agent) == null) {
          throw new RuntimeException();
        }
        break;
      }
      case CONVEYOR_TRANSFER: {
        if(WA_1.remove(agent) == null && WA_2.remove(agent) == null) {
          throw new RuntimeException();
        }
        break;
      }
      case CONVEYOR_SIMPLE_STATION: {
        if(WA_1.remove(agent) == null && stationProcess.remove(agent) == null) {
          throw new RuntimeException();
        }
        break;
      }
      case CONVEYOR_TRANSFER_TABLE: {
        if(WA_1.remove(agent) == null && transferTableProcess.remove(agent) == null) {
          throw new RuntimeException();
        }
        break;
      }
      case CONVEYOR_TURN_STATION: {
        if(WA_1.remove(agent) == null && turnStationProcess.remove(agent) == null) {
          throw new RuntimeException();
        }
        break;
      }
      case CONVEYOR_TURNTABLE: {
        if(WA_1.remove(agent) == null && turntableProcess.remove(agent) == null) {
          throw new RuntimeException();
        }
        break;
      }
      case CONVEYOR_MERGE: {
        if(WA_1.remove(agent) == null && mergeProcess.remove(agent) == null) {
          throw new RuntimeException();
        }
        break;
      }
      case CONVEYOR_SPLIT: {
        if(WA_1.remove(agent) == null && splitProcess.remove(agent) == null) {
          throw new RuntimeException();
        }
        break;
      }
      case LIFT: {
        if(WA_1.remove(agent) == null && liftProcess.remove(agent) == null) {
          throw new RuntimeException();
        }
        break;
      }
      // Command types without a case here can only be found in WA_1.
      default: {
        if(WA_1.remove(agent) == null) {
          throw new RuntimeException();
        }
      }
    }

    // Untracking comes after the block removal, so the onRemove hooks fired by that removal still
    // find the agent in items.
    removeItem((T) agent);

    return (T) agent;
  }

  /**
   * Index in arrival order, since items is a LinkedHashMap.
   */
  public T get(int ind) {
    return AgentUtils.getElementAt(items.keySet(), ind);
  }

  public boolean contains(Agent agent) {
    return items.containsKey(agent);
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getFullName());
    sb.append(": Convey\n");
    sb.append("  In:       ").append(in.count()).append("\n");
    sb.append("  Out:      ").append(out.count()).append("\n");
    sb.append("  Contains: ").append(size()).append("\n");
    return sb.toString();
  }

  /**
   * Called when an agent leaves removeProcess. Placement happens only when removeFromConveyor was
   * true but the agent was not removed from space, and only when the route ends at a custom
   * station. In every other case the agent stays where the exit left it.
   */
  private void placeOnEntry(T transporter) {
    ItemState itemState = items.get(transporter);
    if(!itemState.onConveyor || (itemState.removedFromSpace)) {
      return;
    }

    RouteLink entryBlockRoute = itemState.command.getRoute();
    ILocation target = entryBlockRoute.getTarget();

    // Only custom-station targets need placement; other target types return without doing
    // anything.
    if(target.getType() == LocationType.LOCATION_CONVEYOR_CUSTOM_STATION) {
      ConveyorCustomStation station = ((LocationConveyorCustomStation) target).getCustomStation();
      ConveyorCustomStationAgentLocation agentLocation = station.agentLocation(transporter);

      switch(agentLocation) {
        case CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_RANDOM: {
          transporter.setXYZ(station.randomPointInside());
          break;
        }

        case CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_CENTER: {
          transporter.setXYZ(station.getCenter());
          break;
        }

        case CONVEYOR_CUSTOM_STATION_AGENT_LOCATION_NEAR_CONVEYOR: {
          // Near-conveyor placement needs the last movement of the route to run along a conveyor
          // path. Otherwise the position is left unchanged, though the station is still entered
          // below.
          IMovement lastMovement = entryBlockRoute.getRouteData().getLastMovement();
          if(lastMovement instanceof PathMovement) {
            PathMovement movement = (PathMovement) lastMovement;
            if(movement.getPath() instanceof ConveyorPath) {
              ConveyorPath path = (ConveyorPath) movement.getPath();
              double itemLength = TransporterExtension.ext(transporter).getLength(METER);
              double offset = movement.getTargetOffset(METER);

              // The point is half an agent length past the movement's target offset in its
              // direction of travel: with offset 5 m and length 2 m, forward gives 6 m and
              // backward gives 4 m.
              offset = offset + (movement.getDirection() == PathMovementDirection.FORWARD ? (itemLength * 0.5) : -(itemLength * 0.5));
              Position position = CoreMath.getPositionAtOffset(path, offset, METER);
              // Height is taken from the station centre rather than from the conveyor.
              position.z = station.getCenter().z;

              transporter.setXYZ(position);
            }
          }
          break;
        }
      }

      // The station is notified for every placement mode, including when no near-conveyor position
      // was found.
      station.onEnter(transporter);
    }
  }

  /**
   * Untracked agents are ignored. The flag makes selectOutputFor choose cancelAction the next time
   * the agent reaches selectNextAction. moveTo.releaseAgent is called for every tracked agent,
   * whether or not it is inside moveTo.
   */
  public void cancel(Agent agent) {
    ItemState entry = items.get(agent);
    if(entry == null) {
      return;
    }

    entry.cancelled = true;
    moveTo.releaseAgent(agent);
  }

  /**
   * Flags every tracked agent. Unlike cancel, it calls nothing on moveTo, so each agent acts on
   * the flag the next time it reaches selectNextAction.
   */
  public void cancelAll() {
    items.values().forEach((e) -> {e.cancelled = true;});
  }

  /**
   * Stores a request to send a tracked agent to dst while avoiding excludedPaths; an untracked
   * agent throws. An agent in a move-to step is pulled out of moveTo and fed through
   * conveyToEnter_xjal to conveyToBlock at once. Any other agent picks conveyToAction when it next
   * reaches selectNextAction.
   */
  void requestConveyTo(Agent agent, ILocation dst, ConveyorPath[] excludedPaths) {
    ItemState entry = items.get(agent);
    if(entry == null) {
      throw new RuntimeException();
    }

    entry.conveyToRequest = new ConveyToRequest(dst, excludedPaths);
    ICommand cmd = entry.command.currentCommand();
    if(cmd != null && cmd.getType() == ICommand.CommandType.CONVEYOR_MOVE_TO) {
      // The agent is expected inside moveTo; a null result throws.
      if(moveTo.remove(agent) == null) {
        throw new RuntimeException();
      }

      conveyToEnter_xjal.take(agent);
    }
  }

  /**
   * Applies the pending request. A withRemoval request rebuilds the route to the block's own
   * target. Any other request routes from the agent's current conveyor position to the requested
   * location and keeps the stored onConveyor flag.
   */
  private void rerouteItem(T item) {
    ItemState entry = items.get(item);
    ConveyToRequest request = entry.conveyToRequest;
    if(request.withRemoval) {
      rerouteWithRemoval(item);
    } else {
      ILocation loc = getItemLocation(item);
      Predicate notContains = null;
      if(request.paths != null && request.paths.length != 0) {
        notContains = ConveyorNetworkPathFinder.notContains(request.paths);
      }
      // Unlike computeRoute, no include list is passed here and routeIs is not consulted.
      RouteLink newRoute = getSettings().getRouter().findRoute(loc, request.location, null, notContains);
      if(newRoute == null) {
        error(MaterialHandlingMessages.ErrorMessage.CONVEYOR_PATH_NOT_FOUND.getFormattedText(loc.toUserFriendlyString(), request.location.toUserFriendlyString()));
      }

      // The old command is unregistered before the new one is added, so CommandRegistry holds
      // only one command per item from this block.
      CommandRegistry.get(item).remove(entry.command);
      entry.command = new CommandConveyorSendTo(item, newRoute, entry.onConveyor);
      CommandRegistry.get(item).add(entry.command);

      // Clearing the request lets selectOutputFor choose by command again.
      entry.conveyToRequest = null;
    }
  }

  /**
   * Builds a location from the conveyor path the agent occupies and its front offset; an agent
   * that is not on a conveyor is reported as an error.
   */
  private ILocation getItemLocation(Agent item) {
    ConveyorItem container = MaterialItemExtension.ext(item).getConveyorItem();
    if(container == null) {
      error(MaterialHandlingMessages.ErrorMessage.AGENT_IS_NOT_IN_THE_CONVEYOR.getLocalizedText());
    }

    ConveyorPath path = container.getPathController().markup;
    double offset = container.getFrontOffset();
    return new LocationConveyorOffset(path, offset);
  }

  /**
   * Recomputes a full route from the agent's current conveyor position to the block's target,
   * using the same routing mode as computeRoute. It also asks removeFromConveyor and
   * removeFromSpace again for the new command.
   */
  private void rerouteWithRemoval(T item) {
    ItemState entry = items.get(item);

    ILocation src = getItemLocation(item);
    ILocation dst = resolveTargetLocation(item);

    /* Compute route */
    RouteLink route = null;
    switch(routeIs) {
      case ROUTE_CALCULATED_AUTOMATICALLY: {
        Predicate notContains = null;
        ConveyorPath[] conveyorsToAvoid = conveyorsToAvoid(item);
        if(conveyorsToAvoid != null && conveyorsToAvoid.length != 0) {
          notContains = ConveyorNetworkPathFinder.notContains(conveyorsToAvoid);
        }

        ConveyorPath[] conveyorsToInclude = conveyorsToInclude(item);
        route = getSettings().getRouter().findRoute(src, dst, null, notContains, conveyorsToInclude);
        break;
      }

      case ROUTE_LIST_OF_CONVEYORS: {
        ConveyorPath[] conveyorSequence = conveyorSequence(item);
        route = getSettings().getRouter().findRoute(src, dst, conveyorSequence);
        break;
      }
    }

    if(route == null) {
      error(MaterialHandlingMessages.ErrorMessage.CONVEYOR_PATH_NOT_FOUND.getFormattedText(src.toUserFriendlyString(), dst.toUserFriendlyString()));
    }


    // removedFromSpace is updated only when removeFromConveyor is true; otherwise it keeps its
    // previous value.
    boolean removeFromConveyor = removeFromConveyor(item);
    if(removeFromConveyor) {
      entry.removedFromSpace = removeFromSpace(item);
    }

    // Same swap as in rerouteItem: the old command leaves CommandRegistry before the new one is
    // added.
    CommandRegistry.get(item).remove(entry.command);
    entry.command = new CommandConveyorSendTo(item, route, removeFromConveyor);
    CommandRegistry.get(item).add(entry.command);

    entry.conveyToRequest = null;
  }

  /**
   * Works like requestConveyTo, but the stored request has withRemoval set, so conveyToBlock
   * rebuilds the route to the block's own target through rerouteWithRemoval.
   */
  void cancelConveyTo(Agent agent) {
    ItemState entry = items.get(agent);
    if(entry == null) {
      throw new RuntimeException();
    }

    entry.conveyToRequest = new ConveyToRequest();
    ICommand cmd = entry.command.currentCommand();
    if(cmd != null && cmd.getType() == ICommand.CommandType.CONVEYOR_MOVE_TO) {
      if(moveTo.remove(agent) == null) {
        throw new RuntimeException();
      }

      conveyToEnter_xjal.take(agent);
    }
  }

  /**
   * If an entry already exists, resolveSourceLocation returns it, so the stored location does not
   * change.
   */
  private void registerEntry(T agent) {
    sourceLocations.put(agent, new LocationEntry(resolveSourceLocation(agent)));
  }

  private void unregisterEntry(T agent) {
    sourceLocations.remove(agent);
  }

  /**
   * The superclass result is discarded; this block always reports a presentation of its own.
   */
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
    super.isPublicPresentationDefined();
    return true;
  }

  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent embedded) {
    return super.isEmbeddedAgentPresentationVisible(embedded);
  }

  /**
   * Relative vertex coordinates for frameLine. The x, y and z arrays must each hold as many values
   * as the point count passed to its ShapePolyLine, three here.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] frameXs() {
    return new double[] { 0.0D, 4.0D, 0.0D };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] frameYs() {
    return new double[] { 0.0D, 4.0D, 8.0D };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] frameZs() {
    return new double[] { 0.0D, 0.0D, 0.0D };
  }

  /**
   * Vertices for toggleLine, three points as passed in createShapes.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] toggleXs() {
    return new double[] { 0.0D, 10.0D, 10.0D };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] toggleYs() {
    return new double[] { 0.0D, 10.0D, 0.0D };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] toggleZs() {
    return new double[] { 0.0D, 0.0D, 0.0D };
  }

  /**
   * Outline of the clickable hitLine area, five points as passed in createShapes.
   */
  @MireMexInternalCodegenAPI
  protected static final double[] hitXs() {
    return new double[] { 0.0D, 0.0D, 38.0D, 38.0D, 30.0D };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] hitYs() {
    return new double[] { 0.0D, 28.0D, 28.0D, 8.0D, 0.0D };
  }

  @MireMexInternalCodegenAPI
  protected static final double[] hitZs() {
    return new double[] { 0.0D, 0.0D, 0.0D, 0.0D, 0.0D };
  }

  /**
   * No level elements are added, so mainLevel's contents stay unchanged.
   */
  @MireMexInternalCodegenAPI
  private void addLevelElements() {
    mainLevel.addAll(new LevelElement[] {});
  }

  /**
   * Dispatches clicks by shape id. Clicking toggleLine flips counter visibility, and clicking the
   * counter group hides it. For inputRect and hitLine the method returns true without changing
   * anything, and any other id goes to the superclass.
   */
  @MireMexInternalCodegenAPI
  public boolean onShapeClick(int shapeId, int index, double mouseX, double mouseY) {
    switch(shapeId) {
      case shapeIndex6: {
        return true;
      }
      case shapeIndex15: {
        if(!this.isCountersVisible()) {
          setCountersVisible(true);
        } else {
          setCountersVisible(false);
        }
        return false;
      }
      case shapeIndex5: {
        setCountersVisible(false);
        return false;
      }
      case shapeIndex17: {
        return true;
      }
    }
    return super.onShapeClick(shapeId, index, mouseX, mouseY);
  }

  /**
   * Runs on every dynamic update, putting the label at a fixed offset and showing the number of
   * tracked agents.
   */
  @MireMexInternalCodegenAPI
  private void updateSizeLabel(ShapeText shape) {
    shape.setX(20.0D);
    shape.setY(-27.0D);
    shape.setText(this.size());
  }

  @MireMexInternalCodegenAPI
  private void updateOutLabel(ShapeText shape) {
    shape.setX(41.0D);
    shape.setY(0.0D);
    shape.setText(this.out.count());
  }

  @MireMexInternalCodegenAPI
  private void updateInLabel(ShapeText shape) {
    shape.setX(-1.0D);
    shape.setY(0.0D);
    shape.setText(this.in.count());
  }

  /**
   * Visibility follows the flag that onShapeClick toggles.
   */
  @MireMexInternalCodegenAPI
  private void updateCounterGroup(ShapeGroup shape) {
    shape.setVisible(this.isCountersVisible());
  }

  @MireMexInternalCodegenAPI
  private void updateInputRect(ShapeRectangle shape) {
    // Uses the state color for whether agents are waiting at enter's input.
    shape.setFillColor(StatusColors.chooseStateColor(this.enter.in.count() > 0L));
  }

  @MireMexInternalCodegenAPI
  private void updateSizeRect(ShapeRectangle shape) {
    // The width follows the blink phase while the block holds agents.
    shape.setWidth(StatusColors.getBlinkPhase(this, this.size() > 0, 40.0D));
    shape.setFillColor(StatusColors.purpleColor);
  }

  @MireMexInternalCodegenAPI
  private void updateToggleLine(ShapePolyLine shape) {
    shape.setFillColor(StatusColors.purpleAccentColor);
  }

  @MireMexInternalCodegenAPI
  private void updateOutlineLine(ShapeLine shape) {
    shape.setColor(UtilitiesColor.white);
  }

  /**
   * Returns the array built in createLevels, with the superclass levels first.
   */
  public Level[] getLevels() {
    return levels;
  }

  /**
   * Builds every shape in the icon. Shapes with dynamic properties run their own update method
   * before the superclass update, and clickable shapes forward to onShapeClick with their fixed
   * id.
   */
  @MireMexInternalCodegenAPI
  private void createShapes() {
    sizeLabel = new ShapeText(SHAPE_DRAW_2D, true, 20.0D, -15.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", labelFont, ALIGNMENT_CENTER) {

      public void updateDynamicProperties() {
        updateSizeLabel(this);
        super.updateDynamicProperties();
      }

    };

    outLabel = new ShapeText(SHAPE_DRAW_2D, true, 30.0D, 0.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", leftLabelFont, ALIGNMENT_LEFT) {

      public void updateDynamicProperties() {
        updateOutLabel(this);
        super.updateDynamicProperties();
      }

    };

    inLabel = new ShapeText(SHAPE_DRAW_2D, true, 10.0D, 0.0D, 0.0D, 0.0D, UtilitiesColor.blue, "0", rightLabelFont, ALIGNMENT_RIGHT) {

      public void updateDynamicProperties() {
        updateInLabel(this);
        super.updateDynamicProperties();
      }

    };

    inputRect = new ShapeRectangle(SHAPE_DRAW_2D, true,
        480.0D, -1215.0D, 0.0D, 0.0D,
        null,
        UtilitiesColor.purple,
        40.0D, 30.0D, 10.0D, 1.0D,
        LINE_STYLE_SOLID) {

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return onShapeClick(shapeIndex6, 0, x, y);
      }

      public void updateDynamicProperties() {
        updateInputRect(this);
        super.updateDynamicProperties();
      }

    };

    sizeRect = new ShapeRectangle(SHAPE_DRAW_2D, true,
        480.0D, -1215.0D, 0.0D, 0.0D,
        null,
        UtilitiesColor.purple,
        10.0D, 30.0D, 10.0D, 1.0D,
        LINE_STYLE_SOLID) {

      public void updateDynamicProperties() {
        updateSizeRect(this);
        super.updateDynamicProperties();
      }

    };

    // The wheels, axle, hub, spoke and frame have no dynamic behaviour; they are grouped into
    // iconGroup later.
    leftWheel = new ShapeOval(SHAPE_DRAW_2D, true,
        -11.0D, 5.0D, 0.0D, 0.0D,
        UtilitiesColor.white,
        null,
        3.0D, 3.0D, 10.0D, 2.0D,
        LINE_STYLE_SOLID);

    rightWheel = new ShapeOval(SHAPE_DRAW_2D, true,
        9.0D, 5.0D, 0.0D, 0.0D,
        UtilitiesColor.white,
        null,
        3.0D, 3.0D, 10.0D, 2.0D,
        LINE_STYLE_SOLID);

    axleLine = new ShapeLine(SHAPE_DRAW_2D, true,
        -11.0D, 2.0D, 0.0D, UtilitiesColor.white, 20.0D, 0.0D, 0.0D, 2.0D, 10.0D,
        LINE_STYLE_SOLID);

    hub = new ShapeOval(SHAPE_DRAW_2D, true,
        -8.0D, -3.0D, 0.0D, 0.0D,
        null,
        UtilitiesColor.white,
        2.5D, 2.5D, 10.0D, 1.0D,
        LINE_STYLE_SOLID);

    spokeLine = new ShapeLine(SHAPE_DRAW_2D, true,
        -3.0D, -5.0D, 0.0D, UtilitiesColor.white, 8.0D, 0.0D, 0.0D, 2.0D, 10.0D,
        LINE_STYLE_SOLID);

    frameLine = new ShapePolyLine(SHAPE_DRAW_2D, true,
        5.0D, -9.0D, 0.0D, UtilitiesColor.white,
        null,
        3, frameXs(), frameYs(), frameZs(),
        false, 10.0D, 2.0D,
        LINE_STYLE_SOLID);

    toggleLine = new ShapePolyLine(SHAPE_DRAW_2D, true,
        510.0D, -1215.0D, 0.0D, null,
        UtilitiesColor.purple,
        3, toggleXs(), toggleYs(), toggleZs(),
        true, 10.0D, 1.0D,
        LINE_STYLE_SOLID) {

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return onShapeClick(shapeIndex15, 0, x, y);
      }

      public void updateDynamicProperties() {
        updateToggleLine(this);
        super.updateDynamicProperties();
      }

    };

    outlineLine = new ShapeLine(SHAPE_DRAW_2D, true,
        510.0D, -1215.0D, 0.0D, UtilitiesColor.white, 10.0D, 10.0D, 0.0D, 1.0D, 10.0D,
        LINE_STYLE_SOLID) {

      public void updateDynamicProperties() {
        updateOutlineLine(this);
        super.updateDynamicProperties();
      }

    };

    hitLine = new ShapePolyLine(SHAPE_DRAW_2D, true,
        481.0D, -1214.0D, 0.0D, null,
        null,
        5, hitXs(), hitYs(), hitZs(),
        true, 10.0D, 1.0D,
        LINE_STYLE_SOLID) {

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return onShapeClick(shapeIndex17, 0, x, y);
      }

    };

  }

  /**
   * Groups take already-built shapes as members, so this must run after createShapes. doCreate
   * calls it after createEmbeddedObjects has run createLevels.
   */
  @MireMexInternalCodegenAPI
  private void createShapeGroups() {
    counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true,
        480.0D, -1200.0D, 0.0D, 0.0D,
        sizeLabel, outLabel, inLabel) {

      @MireMexInternalCodegenAPI
      public boolean onClick(double x, double y) {
        return onShapeClick(shapeIndex5, 0, x, y);
      }

      public void updateDynamicProperties() {
        updateCounterGroup(this);
        super.updateDynamicProperties();
      }

    };

    iconGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true,
        501.0D, -1204.0D, 0.0D, 0.0D,
        leftWheel, rightWheel, axleLine, hub, spokeLine, frameLine);

  }

  @MireMexInternalCodegenAPI
  private void finishCreate() {
  }

  /**
   * The new level is appended after the superclass levels, and shapes are created only once it
   * exists.
   */
  private void createLevels() {
    mainLevel = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0D, true, true);
    levels = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(), new Level[] { mainLevel });
    createShapes();
  }

  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
    return presentation;
  }

  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
    return icon;
  }

  public String getNameOf(Port<?,?> obj) {
    if(obj == in)
      return "in";
    if(obj == out)
      return "out";
    if(obj == ccl)
      return "ccl";
    return super.getNameOf(obj);
  }

  /**
   * Builds all embedded blocks and shapes immediately; configuring, wiring and starting them
   * happen later in doCreate and doStart.
   */
  public Convey(Engine engine, Agent owner, AgentList<? extends Convey> population) {
    super(engine, owner, population);
    createEmbeddedObjects();
  }

  /**
   * Rebinds after an owner change; the binding hook has no body.
   */
  @MireMexInternalCodegenAPI
  public void onOwnerChanged_xjal() {
    super.onOwnerChanged_xjal();
    refreshOwnerBindings();
  }

  /**
   * Rebuilds the embedded objects after the superclass structure, as the engine constructor also
   * does.
   */
  @MireMexInternalCodegenAPI
  public void instantiateBaseStructure_xjal() {
    super.instantiateBaseStructure_xjal();
    createEmbeddedObjects();
  }

  /**
   * Order matters: every block is built before doCreate configures any, because the action blocks
   * are bound to selectNextAction there. Levels and shapes come next, then owner bindings.
   */
  @MireMexInternalCodegenAPI
  private void createEmbeddedObjects() {
    conveyorEnter = createConveyorEnter();
    moveTo = createMoveTo();
    selectNextAction = createSelectNext();
    stationAction = createStationAction();
    enter = createEnter();
    removeAction = createRemoveAction();
    removeProcess = createRemoveProcess();
    moveToAction = createMoveToAction();
    WA_1 = createDelayBeforeSelect();
    transferAction = createTransferAction();
    transfer = createTransfer();
    turntableAction = createTurntableAction();
    turnStationAction = createTurnStationAction();
    transferTableAction = createTransferTableAction();
    exitAction = createExitAction();
    exit = createExit();
    selectOutput = createSelectOutput();
    stationProcess = createStationProcess();
    turntableProcess = createTurntableProcess();
    turnStationProcess = createTurnStationProcess();
    transferTableProcess = createTransferTableProcess();
    cancelAction = createCancelAction();
    cclProcess = createCclProcess();
    conveyToBlock = createConveyToBlock();
    conveyToAction = createConveyToAction();
    conveyToEnter_xjal = createConveyToEnter();
    switchCommand = createSwitchCommand();
    liftAction = createLiftAction();
    liftProcess = createLiftProcess();
    mergeAction = createMergeAction();
    mergeProcess = createMergeProcess();
    splitAction = createSplitAction();
    splitProcess = createSplitProcess();
    plainTransfer = createPlainTransfer();
    WA_2 = createDelayAfterTransfer();

    createLevels();

    refreshOwnerBindings();
  }

  @MireMexInternalCodegenAPI
  private void refreshOwnerBindings() {
  }

  /**
   * Leaves the parameters unset; setParametersToDefaultValues or setParameter fills them later.
   */
  public Convey() {
  }

  public Convey(SourceType sourceType, TargetType targetType, RouteType routeIs) {
    // Marks the parameters as supplied and assigns the enum fields directly, so no change hooks
    // fire.
    markParametersAreSet();
    this.sourceType = sourceType;
    this.targetType = targetType;
    this.routeIs = routeIs;
  }

  @MireMexInternalCodegenAPI
  private void beginCreate() {
  }

  /**
   * Creation runs in this order: presentation groups and the level, then the icon, then configure,
   * apply defaults and createAsEmbedded for each embedded block in turn, then the wiring, and last
   * the initial conditions. A block must be configured before its createAsEmbedded runs.
   */
  @MireMexInternalCodegenAPI
  public void doCreate() {
    super.doCreate();
    beginCreate();
    setupVariablesHook();
    createShapeGroups();
    addLevelElements();
    mainLevel.initialize();
    presentation.initialize_xjal(false, false, new Object[] { mainLevel });
    beginCreate();
    // The icon's members are the groups and shapes built by createShapes and createShapeGroups, so
    // both must have run first.
    icon.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.material_handling.Convey.icon", "modelElementDescriptors"), true, true, new Object[] { counterGroup, inputRect, sizeRect, iconGroup, toggleLine, outlineLine, hitLine });
    icon.setIconOffsets(480.0D, -1210.0D);
    configureConveyorEnter(conveyorEnter, (TableInput) null);
    applyConveyorEnterDefaults(conveyorEnter, (TableInput) null);
    conveyorEnter.createAsEmbedded();
    configureMoveTo(moveTo, (TableInput) null);
    applyMoveToDefaults(moveTo, (TableInput) null);
    moveTo.createAsEmbedded();
    configureSelectNext(selectNextAction, (TableInput) null);
    applySelectNextSpeed(selectNextAction, null);
    selectNextAction.createAsEmbedded();
    configureStationAction(stationAction, (TableInput) null);
    applyStationActionSpeed(stationAction, (TableInput) null);
    stationAction.createAsEmbedded();
    configureEnter(enter, (TableInput) null);
    applyEnterSpeed(enter, (TableInput) null);
    enter.createAsEmbedded();
    configureRemoveAction(removeAction, (TableInput) null);
    applyRemoveActionSpeed(removeAction, (TableInput) null);
    removeAction.createAsEmbedded();
    configureRemoveProcess(removeProcess, (TableInput) null);
    applyRemoveProcessDefaults(removeProcess, (TableInput) null);
    removeProcess.createAsEmbedded();
    configureMoveToAction(moveToAction, (TableInput) null);
    applyMoveToActionSpeed(moveToAction, (TableInput) null);
    moveToAction.createAsEmbedded();
    configureDelayBeforeSelect(WA_1, (TableInput) null);
    applyDelayBeforeSelectSpeed(WA_1, (TableInput) null);
    WA_1.createAsEmbedded();
    configureTransferAction(transferAction, (TableInput) null);
    applyTransferActionSpeed(transferAction, (TableInput) null);
    transferAction.createAsEmbedded();
    configureTransfer(transfer, (TableInput) null);
    applyTransferDefaults(transfer, (TableInput) null);
    transfer.createAsEmbedded();
    configureTurntableAction(turntableAction, (TableInput) null);
    applyTurntableActionSpeed(turntableAction, (TableInput) null);
    turntableAction.createAsEmbedded();
    configureTurnStationAction(turnStationAction, (TableInput) null);
    applyTurnStationActionSpeed(turnStationAction, (TableInput) null);
    turnStationAction.createAsEmbedded();
    configureTransferTableAction(transferTableAction, (TableInput) null);
    applyTransferTableActionSpeed(transferTableAction, (TableInput) null);
    transferTableAction.createAsEmbedded();
    configureExitAction(exitAction, (TableInput) null);
    applyExitActionSpeed(exitAction, (TableInput) null);
    exitAction.createAsEmbedded();
    configureExit(exit, (TableInput) null);
    applyExitSpeed(exit, (TableInput) null);
    exit.createAsEmbedded();
    configureSelectOutput(selectOutput, (TableInput) null);
    applySelectOutputSpeed(selectOutput, (TableInput) null);
    selectOutput.createAsEmbedded();
    configureStationProcess(stationProcess, (TableInput) null);
    applyStationProcessDefaults(stationProcess, (TableInput) null);
    stationProcess.createAsEmbedded();
    configureTurntableProcess(turntableProcess, (TableInput) null);
    applyTurntableProcessDefaults(turntableProcess, (TableInput) null);
    turntableProcess.createAsEmbedded();
    configureTurnStationProcess(turnStationProcess, (TableInput) null);
    applyTurnStationProcessDefaults(turnStationProcess, (TableInput) null);
    turnStationProcess.createAsEmbedded();
    configureTransferTableProcess(transferTableProcess, (TableInput) null);
    applyTransferTableProcessDefaults(transferTableProcess, (TableInput) null);
    transferTableProcess.createAsEmbedded();
    configureCancelAction(cancelAction, (TableInput) null);
    applyCancelActionSpeed(cancelAction, (TableInput) null);
    cancelAction.createAsEmbedded();
    configureCclProcess(cclProcess, (TableInput) null);
    applyCclProcessSpeed(cclProcess, (TableInput) null);
    cclProcess.createAsEmbedded();
    configureConveyToBlock(conveyToBlock, (TableInput) null);
    applyConveyToBlockDefaults(conveyToBlock, (TableInput) null);
    conveyToBlock.createAsEmbedded();
    configureConveyToAction(conveyToAction, (TableInput) null);
    applyConveyToActionDefaults(conveyToAction, (TableInput) null);
    conveyToAction.createAsEmbedded();
    configureConveyToEnter(conveyToEnter_xjal, (TableInput) null);
    applyConveyToEnterDefaults(conveyToEnter_xjal, (TableInput) null);
    conveyToEnter_xjal.createAsEmbedded();
    configureSwitchCommand(switchCommand, (TableInput) null);
    applySwitchCommandDefaults(switchCommand, (TableInput) null);
    switchCommand.createAsEmbedded();
    configureLiftAction(liftAction, (TableInput) null);
    applyLiftActionSpeed(liftAction, (TableInput) null);
    liftAction.createAsEmbedded();
    configureLiftProcess(liftProcess, (TableInput) null);
    applyLiftProcessDefaults(liftProcess, (TableInput) null);
    liftProcess.createAsEmbedded();
    configureMergeAction(mergeAction, (TableInput) null);
    applyMergeActionSpeed(mergeAction, (TableInput) null);
    mergeAction.createAsEmbedded();
    configureMergeProcess(mergeProcess, (TableInput) null);
    applyMergeProcessDefaults(mergeProcess, (TableInput) null);
    mergeProcess.createAsEmbedded();
    configureSplitAction(splitAction, (TableInput) null);
    applySplitActionSpeed(splitAction, (TableInput) null);
    splitAction.createAsEmbedded();
    configureSplitProcess(splitProcess, (TableInput) null);
    applySplitProcessDefaults(splitProcess, (TableInput) null);
    splitProcess.createAsEmbedded();
    configurePlainTransfer(plainTransfer, (TableInput) null);
    applyPlainTransferDefaults(plainTransfer, (TableInput) null);
    plainTransfer.createAsEmbedded();
    configureDelayAfterTransfer(WA_2, (TableInput) null);
    applyDelayAfterTransferSpeed(WA_2, (TableInput) null);
    WA_2.createAsEmbedded();
    // Wiring of the step loop: in leads to enter and then selectOutput. Arrivals needing placement
    // go through plainTransfer and conveyorEnter, and all reach WA_1 and then selectNextAction.
    // Each action block feeds its step block, each step block feeds switchCommand, and
    // switchCommand returns to WA_1. exitAction and removeProcess lead to exit and out;
    // cancelAction leads to cclProcess and ccl.
    in.map(enter.in);
    out.map(exit.out);
    moveTo.in.connect(moveToAction.out);
    // Newly placed agents join the loop at WA_1.
    conveyorEnter.out.connect(WA_1.in);
    WA_1.out.connect(selectNextAction.in);
    moveTo.out.connect(switchCommand.in);
    transfer.out.connect(switchCommand.in);
    removeAction.out.connect(removeProcess.in);
    exitAction.out.connect(exit.in);
    selectOutput.in.connect(enter.out);
    // Agents that keep their current position skip placement and go straight to WA_1.
    selectOutput.outF.connect(WA_1.in);
    removeProcess.out.connect(exit.in);
    switchCommand.in.connect(stationProcess.out);
    stationProcess.in.connect(stationAction.out);
    switchCommand.in.connect(turntableProcess.out);
    turntableProcess.in.connect(turntableAction.out);
    turnStationAction.out.connect(turnStationProcess.in);
    turnStationProcess.out.connect(switchCommand.in);
    transferTableAction.out.connect(transferTableProcess.in);
    transferTableProcess.out.connect(switchCommand.in);
    cancelAction.out.connect(cclProcess.in);
    ccl.map(cclProcess.out);
    // Agents leaving moveTo through its ccl port also go to switchCommand and so advance their
    // command.
    moveTo.ccl.connect(switchCommand.in);
    conveyToBlock.out.connect(WA_1.in);
    // The immediate path from requestConveyTo and the deferred path through conveyToAction meet at
    // conveyToBlock.
    conveyToEnter_xjal.out.connect(conveyToBlock.in);
    conveyToAction.out.connect(conveyToBlock.in);
    switchCommand.out.connect(WA_1.in);
    liftProcess.in.connect(liftAction.out);
    liftProcess.out.connect(switchCommand.in);
    switchCommand.in.connect(mergeProcess.out);
    mergeProcess.in.connect(mergeAction.out);
    switchCommand.in.connect(splitProcess.out);
    splitProcess.in.connect(splitAction.out);
    conveyorEnter.in.connect(plainTransfer.out);
    plainTransfer.in.connect(selectOutput.outT);
    // Transfers pass through WA_2 before reaching the transfer block.
    transfer.in.connect(WA_2.out);
    WA_2.in.connect(transferAction.out);
    setupInitialConditions_xjal(Convey.class);
    finishCreate();
  }

  /**
   * Starts the superclass first, then every embedded block in creation order.
   */
  @MireMexInternalCodegenAPI
  public void doStart() {
    super.doStart();
    conveyorEnter.startAsEmbedded();
    moveTo.startAsEmbedded();
    selectNextAction.startAsEmbedded();
    stationAction.startAsEmbedded();
    enter.startAsEmbedded();
    removeAction.startAsEmbedded();
    removeProcess.startAsEmbedded();
    moveToAction.startAsEmbedded();
    WA_1.startAsEmbedded();
    transferAction.startAsEmbedded();
    transfer.startAsEmbedded();
    turntableAction.startAsEmbedded();
    turnStationAction.startAsEmbedded();
    transferTableAction.startAsEmbedded();
    exitAction.startAsEmbedded();
    exit.startAsEmbedded();
    selectOutput.startAsEmbedded();
    stationProcess.startAsEmbedded();
    turntableProcess.startAsEmbedded();
    turnStationProcess.startAsEmbedded();
    transferTableProcess.startAsEmbedded();
    cancelAction.startAsEmbedded();
    cclProcess.startAsEmbedded();
    conveyToBlock.startAsEmbedded();
    conveyToAction.startAsEmbedded();
    conveyToEnter_xjal.startAsEmbedded();
    switchCommand.startAsEmbedded();
    liftAction.startAsEmbedded();
    liftProcess.startAsEmbedded();
    mergeAction.startAsEmbedded();
    mergeProcess.startAsEmbedded();
    splitAction.startAsEmbedded();
    splitProcess.startAsEmbedded();
    plainTransfer.startAsEmbedded();
    WA_2.startAsEmbedded();
  }

  @MireMexInternalCodegenAPI
  public void setupPlainVariables_xjal() {
    super.setupPlainVariables_xjal();
    setupVariablesHook();
  }

  @MireMexInternalCodegenAPI
  private void setupVariablesHook() {
  }

  /**
   * Lists the embedded blocks after whatever the superclass returns, using a new list when that is
   * null.
   */
  public List<Object> getEmbeddedObjects() {
    List<Object> res = super.getEmbeddedObjects();
    if(res == null)
      res = new LinkedList();
    res.add(conveyorEnter);
    res.add(moveTo);
    res.add(selectNextAction);
    res.add(stationAction);
    res.add(enter);
    res.add(removeAction);
    res.add(removeProcess);
    res.add(moveToAction);
    res.add(WA_1);
    res.add(transferAction);
    res.add(transfer);
    res.add(turntableAction);
    res.add(turnStationAction);
    res.add(transferTableAction);
    res.add(exitAction);
    res.add(exit);
    res.add(selectOutput);
    res.add(stationProcess);
    res.add(turntableProcess);
    res.add(turnStationProcess);
    res.add(transferTableProcess);
    res.add(cancelAction);
    res.add(cclProcess);
    res.add(conveyToBlock);
    res.add(conveyToAction);
    res.add(conveyToEnter_xjal);
    res.add(switchCommand);
    res.add(liftAction);
    res.add(liftProcess);
    res.add(mergeAction);
    res.add(mergeProcess);
    res.add(splitAction);
    res.add(splitProcess);
    res.add(plainTransfer);
    res.add(WA_2);
    return res;
  }

  @Override
  public AgentList<? extends Convey> getPopulation() {
    return (AgentList<? extends Convey>) super.getPopulation();
  }

  @Override
  public List<? extends Convey> agentsInRange(double distance) {
    return (List<? extends Convey>) super.agentsInRange(distance);
  }

  @MireMexInternalCodegenAPI
  public boolean isLoggingToDB(LoggingType debugCollectorType) {
    return false;
  }

  /**
   * Ports go first, then every embedded block, and the superclass last.
   */
  @MireMexInternalCodegenAPI
  public void onDestroy() {
    in.onDestroy();
    out.onDestroy();
    ccl.onDestroy();
    conveyorEnter.onDestroy();
    moveTo.onDestroy();
    selectNextAction.onDestroy();
    stationAction.onDestroy();
    enter.onDestroy();
    removeAction.onDestroy();
    removeProcess.onDestroy();
    moveToAction.onDestroy();
    WA_1.onDestroy();
    transferAction.onDestroy();
    transfer.onDestroy();
    turntableAction.onDestroy();
    turnStationAction.onDestroy();
    transferTableAction.onDestroy();
    exitAction.onDestroy();
    exit.onDestroy();
    selectOutput.onDestroy();
    stationProcess.onDestroy();
    turntableProcess.onDestroy();
    turnStationProcess.onDestroy();
    transferTableProcess.onDestroy();
    cancelAction.onDestroy();
    cclProcess.onDestroy();
    conveyToBlock.onDestroy();
    conveyToAction.onDestroy();
    conveyToEnter_xjal.onDestroy();
    switchCommand.onDestroy();
    liftAction.onDestroy();
    liftProcess.onDestroy();
    mergeAction.onDestroy();
    mergeProcess.onDestroy();
    splitAction.onDestroy();
    splitProcess.onDestroy();
    plainTransfer.onDestroy();
    WA_2.onDestroy();
    super.onDestroy();
  }

  /**
   * The superclass finishes first, then each embedded block.
   */
  @MireMexInternalCodegenAPI
  public void doFinish() {
    super.doFinish();
    conveyorEnter.doFinish();
    moveTo.doFinish();
    selectNextAction.doFinish();
    stationAction.doFinish();
    enter.doFinish();
    removeAction.doFinish();
    removeProcess.doFinish();
    moveToAction.doFinish();
    WA_1.doFinish();
    transferAction.doFinish();
    transfer.doFinish();
    turntableAction.doFinish();
    turnStationAction.doFinish();
    transferTableAction.doFinish();
    exitAction.doFinish();
    exit.doFinish();
    selectOutput.doFinish();
    stationProcess.doFinish();
    turntableProcess.doFinish();
    turnStationProcess.doFinish();
    transferTableProcess.doFinish();
    cancelAction.doFinish();
    cclProcess.doFinish();
    conveyToBlock.doFinish();
    conveyToAction.doFinish();
    conveyToEnter_xjal.doFinish();
    switchCommand.doFinish();
    liftAction.doFinish();
    liftProcess.doFinish();
    mergeAction.doFinish();
    mergeProcess.doFinish();
    splitAction.doFinish();
    splitProcess.doFinish();
    plainTransfer.doFinish();
    WA_2.doFinish();
  }

  /**
   * A pending reroute for one agent. The no-argument form requests a rebuild to the block's own
   * target; the other form names a new location and paths to avoid.
   */
  class ConveyToRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ILocation location;

    /**
     * Transient, so default Java serialization skips it; rerouteItem treats null as nothing to
     * avoid.
     */
    @MireMexCustomSerialization
    private final transient ConveyorPath[] paths;

    /**
     * True only for the no-argument form; rerouteItem branches on it.
     */
    private final boolean withRemoval;

    ConveyToRequest() {
      this.location = null;
      this.paths = null;
      this.withRemoval = true;
    }

    ConveyToRequest(ILocation location, ConveyorPath[] paths) {
      this.location = location;
      this.paths = paths;
      this.withRemoval = false;
    }
  }

  /**
   * Per-agent state kept in items.
   */
  class ItemState implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the removeFromConveyor answer from when this state was created. selectOutputFor,
     * placeOnEntry and rerouteItem read it.
     */
    private boolean onConveyor;

    /**
     * Answer of removeFromSpace, asked only when removeFromConveyor was true.
     */
    private boolean removedFromSpace = false;

    /**
     * Set by cancel or cancelAll; selectOutputFor checks it before anything else.
     */
    private boolean cancelled = false;

    /**
     * Non-null while a reroute is pending; rerouteItem and rerouteWithRemoval clear it.
     */
    private Convey<T>.ConveyToRequest conveyToRequest;

    /**
     * Route command registered in CommandRegistry for the agent; it is replaced on every reroute.
     */
    private CommandConveyorSendTo command;

    /**
     * The initial route command receives the same onConveyor flag.
     */
    ItemState(Agent item, RouteLink route, boolean onConveyor) {
      this.onConveyor = onConveyor;
      this.command = new CommandConveyorSendTo(item, route, onConveyor);
    }
  }

  /**
   * Wrapper stored in sourceLocations.
   */
  private class LocationEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ILocation location;

    LocationEntry(ILocation location) {
      this.location = location;
    }
  }

  /**
   * How resolveSourceLocation finds the starting point.
   */
  public enum SourceType {
    SOURCE_POSITION_ON_CONVEYOR,

    SOURCE_CONVEYOR_OFFSET,

    SOURCE_CURRENT_POSITION;
  }

  /**
   * How resolveTargetLocation finds the destination.
   */
  public enum TargetType {
    TARGET_POSITION_ON_CONVEYOR,

    TARGET_CONVEYOR_OFFSET,

    TARGET_STATION,

    TARGET_CUSTOM_STATION;
  }

  /**
   * How computeRoute and rerouteWithRemoval find the route between source and target.
   */
  public enum RouteType {
    ROUTE_CALCULATED_AUTOMATICALLY,

    ROUTE_LIST_OF_CONVEYORS;
  }
}
