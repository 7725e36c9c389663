package com.miremex.libraries.road;
import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomProposalPriority;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Statechart;
import com.miremex.engine.Transition;
import com.miremex.engine.TransitionMessage;
import com.miremex.engine.TransitionTimeout;

public class Car_xjal extends Agent implements ICar {
  public RoadNetworkDescriptor roadNetworkDescriptor;
  public Agent agent;
  @MireMexInternalCodegenAPI
  private static String[] stringTable;
  private RouteRequest routeRequest;
  private double laneOffset2;
  private double acceleration;
  private double acceleration2;
  private Graph<RouteNode, RouteSegment>.Node currentNode;
  private Graph<RouteNode, RouteSegment>.Arc currentArc;
  private CarLane currentLane;
  private RouteSegment controlPoint;
  private boolean laneChangeFlag;
  private StopSpot currentSpot;
  private CarLane currentLaneFinder;
  private CarLane exitLane;
  /**
   * In the code shown the stage only ever moves from INITIAL to TARGET. Any other stage is
   * rejected as an error there.
   */
  private RouteStage routeMode;
  private double enteredSpeed;
  private double laneOffset;
  private RoutePath<PathPoint, PathLink> routePath;
  private boolean isStopping;
  /**
   * This distance is set to positive infinity when the stopping state in case 16 is left.
   */
  private double controlPointDistance;
  /**
   * Both lane indices are reset to -1 when a lane change state is left.
   */
  private int fromLaneIndex;
  private int toLaneIndex;
  private boolean hasRoute;
  /**
   * This value is reset to negative infinity whenever a lane change state is left.
   */
  private double laneChangeStartTime;
  /**
   * The statechart containing all the states and transitions
   **/
  public Statechart<control_state> control = new Statechart<control_state>(this, (short) 7);
  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final control_state atTargetLogicalNode = control_state.atTargetLogicalNode;
  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final control_state tryingToFindRouteAtNode3 = control_state.tryingToFindRouteAtNode3;
  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final control_state inLane = control_state.inLane;
  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final control_state changingLane = control_state.changingLane;
  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final control_state atTargetStopLineChangingLane = control_state.atTargetStopLineChangingLane;
  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final control_state movingInLane = control_state.movingInLane;
  @MireMexCustomProposalPriority(type = MireMexCustomProposalPriority.Type.STATIC_ELEMENT)
  public static final control_state tryingToFindRouteAtNode2 = control_state.tryingToFindRouteAtNode2;
  /**
   * These nine timeout transitions each fire 0.1 s after their state is entered, unless cancelled
   * first. Each one leads into one of the couldNot... failure states.
   */
  public TransitionTimeout transition12 = new TransitionTimeout(this);
  public TransitionTimeout transition50 = new TransitionTimeout(this);
  public TransitionTimeout transition62 = new TransitionTimeout(this);
  public TransitionTimeout transition54 = new TransitionTimeout(this);
  public TransitionTimeout transition46 = new TransitionTimeout(this);
  public TransitionTimeout transition49 = new TransitionTimeout(this);
  public TransitionTimeout transition29 = new TransitionTimeout(this);
  public TransitionTimeout transition69 = new TransitionTimeout(this);
  public TransitionTimeout transition52 = new TransitionTimeout(this);
  /**
   * Message transitions are cancelled in the same way as timeouts when their source state is left.
   * The one being fired is the only exception.
   */
  public TransitionMessage transition16 = new TransitionMessage(this);
  public TransitionMessage transition28 = new TransitionMessage(this);
  public TransitionMessage transition43 = new TransitionMessage(this);
  public TransitionMessage transition8 = new TransitionMessage(this);
  public TransitionMessage transition14 = new TransitionMessage(this);
  public TransitionMessage transition56 = new TransitionMessage(this);
  public TransitionMessage transition41 = new TransitionMessage(this);
  public TransitionMessage transition51 = new TransitionMessage(this);
  public TransitionMessage transition4 = new TransitionMessage(this);
  public TransitionMessage transition24 = new TransitionMessage(this);
  public TransitionMessage transition25 = new TransitionMessage(this);
  public TransitionMessage transition61 = new TransitionMessage(this);
  public TransitionMessage transition1 = new TransitionMessage(this);
  public TransitionMessage transition23 = new TransitionMessage(this);
  public TransitionMessage transition6 = new TransitionMessage(this);
  public TransitionMessage transition31 = new TransitionMessage(this);
  public TransitionMessage transition7 = new TransitionMessage(this);
  public TransitionMessage transition55 = new TransitionMessage(this);
  public TransitionMessage transition40 = new TransitionMessage(this);
  public TransitionMessage transition48 = new TransitionMessage(this);
  public TransitionMessage transition47 = new TransitionMessage(this);
  public TransitionMessage transition13 = new TransitionMessage(this);
  public TransitionMessage transition11 = new TransitionMessage(this);
  public TransitionMessage transition42 = new TransitionMessage(this);
  public TransitionMessage transition64 = new TransitionMessage(this);
  public TransitionMessage transition67 = new TransitionMessage(this);
  public TransitionMessage transition63 = new TransitionMessage(this);
  public TransitionMessage transition65 = new TransitionMessage(this);
  public TransitionMessage transition53 = new TransitionMessage(this);
  public TransitionMessage transition60 = new TransitionMessage(this);

  enum TrajectoryKind {
    ON_TRAJECTORY,
    CROSSING,
    MERGING,
    SPLIT
  }

  /**
   * The stages a car passes through while following its route.
   */
  private enum RouteStage {
    INITIAL,
    PATH,
    TARGET
  }
  
  // Leaves the given state: logs the exit, cancels its pending transitions and runs its exit actions.
  // Case numbers follow the switch map of control_state.
  @MireMexInternalCodegenAPI
  private void enterStateViaTransition(control_state state, Transition transition, boolean transitionTaken) {
    switch (controlStateSwitchMap()[state.ordinal()]) {
      case 1:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        // Every pending transition of the state is cancelled except the one now firing, so none of
        // them can fire after the state is left. The same test guards each cancel below. If the
        // method is called with no transition, or with transitionTaken false, all of the state's
        // transitions are cancelled.
        if (!transitionTaken || transition != transition16 ) {
        transition16.cancel();
      }
        break;
      case 2:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition28 ) {
        transition28.cancel();
      }
        if (!transitionTaken || transition != transition60 ) {
        transition60.cancel();
      }
        // isStopping is also set to true when case 5 or case 16 is left.
        isStopping = true;
        break;
      case 3:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (transitionTaken) {
          // This is a composite state, so its active inner states are left first, innermost
          // outward. Only after that are this state's own transitions and exit actions handled.
          // Without this step the inner states would keep their pending transitions after the
          // outer state is gone.
          enterStateDirect(state);
        }
        if (!transitionTaken || transition != transition43 ) {
        transition43.cancel();
      }
        // The pending route request is dropped once this state is left, whichever transition is
        // taken.
        routeRequest = null;
        break;
      case 4:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition8 ) {
        transition8.cancel();
      }
        // The destination is read from currentArc before currentArc is cleared below, so
        // currentArc must be non-null here. The car is also registered with its new node before
        // controlPoint, arc and lane are dropped.
        currentNode = currentArc.getDest();
        currentNode.getValue().setCar(this);
        controlPoint = null;
        currentArc = null;
        currentLane = null;
        break;
      case 5:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition14 ) {
        transition14.cancel();
      }
        if (!transitionTaken || transition != transition12 ) {
        transition12.cancel();
      }
        if (!transitionTaken || transition != transition56 ) {
        transition56.cancel();
      }
        isStopping = true;
        break;
      case 6:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition41 ) {
        transition41.cancel();
      }
        break;
      case 7:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition50 ) {
        transition50.cancel();
      }
        if (!transitionTaken || transition != transition51 ) {
        transition51.cancel();
      }
        break;
      case 8:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (transitionTaken) {
          enterStateDirect(state);
        }
        if (!transitionTaken || transition != transition4 ) {
        transition4.cancel();
      }
        // The car moves onto the destination node only when its road position matches that node's
        // central point. Otherwise currentNode keeps its previous value, while the arc, lane and
        // control point are cleared either way.
        if (currentArc.getDest().getValue().getCentralPoint().matches(getRoadPosition())) {
          currentNode = currentArc.getDest();
          currentNode.getValue().setCar(this);
        }
        controlPoint = null;
        currentArc = null;
        currentLane = null;
        break;
      case 9:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (transitionTaken) {
          enterStateDirect(state);
        }
        if (!transitionTaken || transition != transition24 ) {
        transition24.cancel();
      }
        break;
      case 10:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (transitionTaken) {
          enterStateDirect(state);
        }
        if (!transitionTaken || transition != transition25 ) {
        transition25.cancel();
      }
        // The finished lane change is reported while fromLaneIndex and toLaneIndex still hold
        // their values. The resets below would make the report carry -1 if the order were swapped.
        roadNetworkDescriptor.onChangeLane(agent, getRoad(), laneChangeFlag, fromLaneIndex, toLaneIndex);
        // -1 for both indices and negative infinity for the start time are the values left behind
        // when no lane change is under way.
        fromLaneIndex = -1;
        toLaneIndex = -1;
        laneChangeStartTime = Double.NEGATIVE_INFINITY;
        break;
      case 11:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition61 ) {
        transition61.cancel();
      }
        if (!transitionTaken || transition != transition63 ) {
        transition63.cancel();
      }
        break;
      case 12:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition62 ) {
        transition62.cancel();
      }
        if (!transitionTaken || transition != transition64 ) {
        transition64.cancel();
      }
        break;
      case 13:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (transitionTaken) {
          enterStateDirect(state);
        }
        if (!transitionTaken || transition != transition1 ) {
        transition1.cancel();
      }
        if (!transitionTaken || transition != transition13 ) {
        transition13.cancel();
      }
        break;
      case 14:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition23 ) {
        transition23.cancel();
      }
        break;
      case 15:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition6 ) {
        transition6.cancel();
      }
        break;
      case 16:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition31 ) {
        transition31.cancel();
      }
        if (!transitionTaken || transition != transition40 ) {
        transition40.cancel();
      }
        // Motion values are reset here. An infinite controlPointDistance puts no control point at
        // any finite distance ahead. laneOffset2 takes the current model time.
        controlPointDistance = Double.POSITIVE_INFINITY;
        acceleration2 = 0;
        acceleration = 0;
        laneOffset2 = time();
        enteredSpeed = 0;
        // currentSpot must be non-null here. The car is added to the first segment of the spot's
        // right guideline.
        currentSpot.getRightGuideline().firstSegment().addCar(this);
        isStopping = true;
        break;
      case 17:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition7 ) {
        transition7.cancel();
      }
        hasRoute = false;
        // currentSpot must be non-null here. It is reset and then dropped, so it is null once this
        // state is left.
        currentSpot.onReset();
        currentSpot = null;
        // The route stage must still be INITIAL when this state is left; any other stage is
        // treated as an internal error. It moves to TARGET only when there is no exit lane and no
        // route path but a lane finder is set. In every other case it stays INITIAL.
        if (routeMode == RouteStage.INITIAL) {
          if (exitLane == null && routePath == null && currentLaneFinder != null)
          routeMode = RouteStage.TARGET;
        } else {
          throw error("INTERNAL ERROR: Inconsistent state");
        }
        break;
      case 18:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition54 ) {
        transition54.cancel();
      }
        if (!transitionTaken || transition != transition55 ) {
        transition55.cancel();
      }
        break;
      case 19:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition46 ) {
        transition46.cancel();
      }
        if (!transitionTaken || transition != transition48 ) {
        transition48.cancel();
      }
        break;
      case 20:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition47 ) {
        transition47.cancel();
      }
        if (!transitionTaken || transition != transition49 ) {
        transition49.cancel();
      }
        break;
      case 21:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition11 ) {
        transition11.cancel();
      }
        if (!transitionTaken || transition != transition42 ) {
        transition42.cancel();
      }
        break;
      case 22:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition29 ) {
        transition29.cancel();
      }
        break;
      case 23:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        // This state has no transitions of its own to cancel.
        break;
      case 24:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition67 ) {
        transition67.cancel();
      }
        if (!transitionTaken || transition != transition69 ) {
        transition69.cancel();
      }
        break;
      case 25:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition65 ) {
        transition65.cancel();
      }
        break;
      case 26:
        logToDBExitState(control, state);
          logToDB(control, transition, state);
        if (!transitionTaken || transition != transition52 ) {
        transition52.cancel();
      }
        if (!transitionTaken || transition != transition53 ) {
        transition53.cancel();
      }
        break;
      // Any map value without a case leaves nothing to log, cancel or reset.
      default:
        break;
    }
  }
  
  @MireMexInternalCodegenAPI
  private void enterStateDirect(control_state state) {
      // Walks from the active innermost state up through its containers and leaves each one,
      // stopping before the given state itself. The given state must be the active simple state or
      // one of its containers; otherwise the walk runs past the top of the chain and fails on a
      // null state. Each level is left with no transition and transitionTaken false, so every
      // pending transition inside it is cancelled.
      for (control_state activeSimpleState = (control_state) control.getActiveSimpleState(); activeSimpleState != state; activeSimpleState = (control_state)activeSimpleState.getContainerState()) {
        enterStateViaTransition(activeSimpleState, null, false);
      }
    }
  
  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(TransitionTimeout timeout) {
    // Matching is by identity, so only the fields of this car match. Any other timeout is named by
    // the superclass.
    if (timeout == transition12)
      return "transition12";
    if (timeout == transition50)
      return "transition50";
    if (timeout == transition62)
      return "transition62";
    if (timeout == transition54)
      return "transition54";
    if (timeout == transition46)
      return "transition46";
    if (timeout == transition49)
      return "transition49";
    if (timeout == transition29)
      return "transition29";
    if (timeout == transition69)
      return "transition69";
    if (timeout == transition52)
      return "transition52";
    return super.getNameOf(timeout);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public Statechart getStatechartOf(TransitionTimeout timeout) {
    // All of this car's timeout transitions belong to the control statechart.
    if (timeout == transition12)
      return control;
    if (timeout == transition50)
      return control;
    if (timeout == transition62)
      return control;
    if (timeout == transition54)
      return control;
    if (timeout == transition46)
      return control;
    if (timeout == transition49)
      return control;
    if (timeout == transition29)
      return control;
    if (timeout == transition69)
      return control;
    if (timeout == transition52)
      return control;
    return super.getStatechartOf(timeout);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public void executeActionOf(TransitionTimeout timeout) {
    // Each timeout leaves the state that owns it and enters the matching failure state. Timeouts
    // not listed here go to the superclass.
    if (timeout == transition12) {
      enterStateViaTransition(atTargetLogicalNode, timeout, true);
      enterState(couldNotImmediatelyLeaveTargetNode, true);
      return;
    }
    if (timeout == transition50) {
      enterStateViaTransition(tryingToFindRouteAtNode3, timeout, true);
      enterState(couldNotFollowRouteToDestination3, true);
      return;
    }
    // The exit path runs from the inner state outward, and the entry path runs from the outer
    // state inward. The inner state is left with transitionTaken true. Its container changingLane
    // is left with false, so all of the container's pending transitions are cancelled. Only the
    // innermost target state is entered with true.
    if (timeout == transition62) {
      enterStateViaTransition(atTargetStopLineChangingLane, timeout, true);
      enterStateViaTransition(changingLane, timeout, false);
      enterState(inLane, false);
      enterState(movingInLane, false);
      enterState(couldNotImmediatelyLeaveStopLine, true);
      return;
    }
    if (timeout == transition54) {
      enterStateViaTransition(tryingToFindRouteAtNode2, timeout, true);
      enterState(couldNotFindRouteToDestination1, true);
      return;
    }
    if (timeout == transition46) {
      enterStateViaTransition(unableToReserveParkingPlace, timeout, true);
      enterState(couldNotReserveParkingPlace, true);
      return;
    }
    if (timeout == transition49) {
      enterStateViaTransition(tryingToFindRouteAtNodeInLane, timeout, true);
      enterState(couldNotFindRouteToDestination2, true);
      return;
    }
    if (timeout == transition29) {
      enterStateViaTransition(atTargetStopLineInLane, timeout, true);
      enterState(couldNotImmediatelyLeaveStopLine, true);
      return;
    }
    if (timeout == transition69) {
      enterStateViaTransition(tryingToFindRouteAtNodeChangingLane, timeout, true);
      enterState(couldNotFindRouteToDestination4, true);
      return;
    }
    if (timeout == transition52) {
      enterStateViaTransition(tryingToFindRouteAtNode1, timeout, true);
      enterState(couldNotFindRouteToDestination3, true);
      return;
    }
    super.executeActionOf(timeout);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public double evaluateTimeoutOf(TransitionTimeout timeout) {
    // Every timeout here is 0.1 s converted to model time units. With a model time unit of minutes
    // this is 0.1 / 60, about 0.00167.
    if (timeout == transition12)
      return toModelTime(0.1, SECOND);
    if (timeout == transition50)
      return toModelTime(0.1, SECOND);
    if (timeout == transition62)
      return toModelTime(0.1, SECOND);
    if (timeout == transition54)
      return toModelTime(0.1, SECOND);
    if (timeout == transition46)
      return toModelTime(0.1, SECOND);
    if (timeout == transition49)
      return toModelTime(0.1, SECOND);
    if (timeout == transition29)
      return toModelTime(0.1, SECOND);
    if (timeout == transition69)
      return toModelTime(0.1, SECOND);
    if (timeout == transition52)
      return toModelTime(0.1, SECOND);
    return super.evaluateTimeoutOf(timeout);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public String getNameOf(TransitionMessage message) {
    // Matching is by identity; unknown messages are named by the superclass.
    if (message == transition16)
      return "transition16";
    if (message == transition28)
      return "transition28";
    if (message == transition43)
      return "transition43";
    if (message == transition8)
      return "transition8";
    if (message == transition14)
      return "transition14";
    if (message == transition56)
      return "transition56";
    if (message == transition41)
      return "transition41";
    if (message == transition51)
      return "transition51";
    if (message == transition4)
      return "transition4";
    if (message == transition24)
      return "transition24";
    if (message == transition25)
      return "transition25";
    if (message == transition61)
      return "transition61";
    if (message == transition1)
      return "transition1";
    if (message == transition23)
      return "transition23";
    if (message == transition6)
      return "transition6";
    if (message == transition31)
      return "transition31";
    if (message == transition7)
      return "transition7";
    if (message == transition55)
      return "transition55";
    if (message == transition40)
      return "transition40";
    if (message == transition48)
      return "transition48";
    if (message == transition47)
      return "transition47";
    if (message == transition13)
      return "transition13";
    if (message == transition11)
      return "transition11";
    if (message == transition42)
      return "transition42";
    if (message == transition64)
      return "transition64";
    if (message == transition67)
      return "transition67";
    if (message == transition63)
      return "transition63";
    if (message == transition65)
      return "transition65";
    if (message == transition53)
      return "transition53";
    if (message == transition60)
      return "transition60";
    return super.getNameOf(message);
  }
  
  @Override
  @MireMexInternalCodegenAPI
  public Statechart getStatechartOf(TransitionMessage message) {
    // All of this car's message transitions belong to the control statechart.
    if (message == transition16)
      return control;
    if (message == transition28)
      return control;
    if (message == transition43)
      return control;
    if (message == transition8)
      return control;
    if (message == transition14)
      return control;
    if (message == transition56)
      return control;
    if (message == transition41)
      return control;
    if (message == transition51)
      return control;
    if (message == transition4)
      return control;
    if (message == transition24)
      return control;
    if (message == transition25)
      return control;
    if (message == transition61)
      return control;
    if (message == transition1)
      return control;
    if (message == transition23)
      return control;
    if (message == transition6)
      return control;
    if (message == transition31)
      return control;
    if (message == transition7)
      return control;
    if (message == transition55)
      return control;
    if (message == transition40)
      return control;
    if (message == transition48)
      return control;
    if (message == transition47)
      return control;
    if (message == transition13)
      return control;
    if (message == transition11)
      return control;
    if (message == transition42)
      return control;
    if (message == transition64)
      return control;
    if (message == transition67)
      return control;
    if (message == transition63)
      return control;
    if (message == transition65)
      return control;
    if (message == transition53)
      return control;
    if (message == transition60)
      return control;
    return super.getStatechartOf(message);
  }
}
