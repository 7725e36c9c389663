/*
 * Adds transporter behaviour to an agent. Resource-unit queries go to the agent's
 * ResourceUnitExtension, and speed and acceleration settings go to its MovingEntityDelegate. Route
 * changes are handed to whichever send-to command the agent's CommandRegistry holds. Once setFleet
 * assigns a fleet, several things change: distances become route lengths over the fleet's
 * navigation mesh or network, the home is the node held by nodeOccupancy, and collision
 * registration goes through the fleet's level system. The object also tracks the current
 * TransporterState with per-state accumulated times, the agents carried for multi-load use, an
 * optional tugger, and the cargo offset where the serviced entity rides while delivering.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.Scale;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.navigation_mesh.NavMeshFunnelAlgorithm;
import com.miremex.libraries.processmodeling.ExtResourceUnit;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourceTaskType;
import com.miremex.libraries.processmodeling.ResourceType;
import com.miremex.libraries.processmodeling.ResourceUnitExtension;
import com.miremex.libraries.processmodeling.ResourceUnitMultiExtension;
import com.miremex.libraries.processmodeling.ResourceUnitTask;
import com.miremex.libraries.processmodeling.ResourceUsageState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransporterExtension extends ExtEntityDelegate<ExtEntity>
    implements ITransporter, ExtResourceUnit, Serializable {

  private static final long serialVersionUID = 1L;

  /* State */

  @MireMexCustomSerialization private transient TransporterPathItem pathItem;
  /**
   * Null until setFleet. Most overrides test it to choose between the fleet-based behaviour and
   * the plain resource-unit or entity behaviour. It is cleared again in onDestroy.
   */
  @MireMexCustomSerialization private transient TransporterFleet fleet;
  /**
   * The home node this transporter holds in the fleet's home registry. The home getters read it
   * without a null check whenever a fleet is set, so a fleet transporter must hold one before they
   * are called.
   */
  @MireMexCustomSerialization private transient NodeOccupancy nodeOccupancy;

  /* runtime state */ private TransporterState currentState = TransporterState.IDLE;
  /**
   * Each per-state field holds the model time gathered in earlier, finished visits to that state.
   * timeInState adds the span of the visit still in progress, measured from stateEntryTime.
   */
  private double idleTime = 0;
  private double goingHomeTime = 0;
  private double goingToAgentTime = 0;
  private double processingTime = 0;
  private double deliveringTime = 0;
  /**
   * Model time at which currentState was entered. It is reset by setState, resetStats,
   * resetStateTime and the constructor.
   */
  private double stateEntryTime = 0;

  /* runtime settings */
  private Position cargoPosition;
  private Lift lift;
  private TransporterNavigationType navigationType;
  private boolean recognizeAllTransporters;
  private boolean collisionsIgnored;
  /**
   * The pending event that turns collisions back on after ignoreCollisionsFor. At most one is
   * kept; a newer call resets the older event.
   */
  private DynamicEvent ignoreEvent;
  private boolean enabled = true;

  /**
   * Stored in metres per second. Positive infinity means no limit on curved segments.
   */
  private double maxSpeedOnCurvedSegment = Double.POSITIVE_INFINITY;

  /**
   * The results of the two lookups are discarded; the calls are made for their effect on the
   * agent. The state clock then starts at the current model time, with the state IDLE.
   */
  TransporterExtension(Agent agent) {
    super(agent);
    CommandRegistry.get(agent);
    MovingEntityDelegate.getDelegate(agent);
    resetStateTime();
  }

  void resetStateTime() {
    stateEntryTime = getAgent().time();
  }

  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  boolean isEnabled() {
    return enabled;
  }

  /**
   * The super call is skipped when the network is unchanged, so assigning the same network again
   * does not repeat the base class's work. setNetworkNode below follows the same rule.
   */
  @Override
  public void setNetwork(INetwork network) {
    if (getNetwork() != network) {
      super.setNetwork(network);
    }
  }

  @Override
  public void setNetworkNode(INode node) {
    if (getNetworkNode() != node) {
      super.setNetworkNode(node);
    }
  }

  /**
   * With a fleet, the agent's own level and coordinates are passed to the level-aware overload, so
   * the answer is a route length in pixels rather than a straight-line distance.
   */
  @Override
  public double distanceTo(Agent agent) {
    if (fleet != null) {
      return this.distanceTo(agent.getLevel(), agent.getX(), agent.getY());
    }
    return super.distanceTo(agent);
  }

  @Override
  public double distanceTo(Agent agent, LengthUnits units) {
    if (fleet != null) {
      return this.distanceTo(agent.getLevel(), agent.getX(), agent.getY(), units);
    }
    return super.distanceTo(agent, units);
  }

  @Override
  public double distanceTo(Point point) {
    if (fleet != null) {
      return this.distanceTo(point.getX(), point.getY());
    }
    return super.distanceTo(point);
  }

  @Override
  public double distanceTo(Point point, LengthUnits units) {
    if (fleet != null) {
      return this.distanceTo(point.getX(), point.getY(), units);
    }
    return super.distanceTo(point, units);
  }

  /**
   * With a fleet, the route is measured in metres and converted to pixels by the space's scale.
   * Infinity, meaning no route was found, is returned as is rather than converted.
   */
  @Override
  public double distanceTo(double x, double y) {
    if (fleet != null) {
      double dist = this.distanceTo(x, y, AgentConstants.METER);
      return Double.isInfinite(dist) ? Double.POSITIVE_INFINITY : getSpace().toPixels(dist, AgentConstants.METER);
    }
    return super.distanceTo(x, y);
  }

  /**
   * Always uses the transporter's own level. The fleet check is made in the level-aware overload,
   * which falls back to the base distance when there is no fleet.
   */
  @Override
  public double distanceTo(double x, double y, LengthUnits units) {
    return this.distanceTo(getLevel(), x, y, units);
  }

  /**
   * Pixel variant of the level-aware distance. Infinity passes through unchanged, as in the x/y
   * overload above.
   */
  public double distanceTo(Level level, double x, double y) {
    double dist = this.distanceTo(level, x, y, AgentConstants.METER);
    return Double.isInfinite(dist) ? Double.POSITIVE_INFINITY : getSpace().toPixels(dist, AgentConstants.METER);
  }

  /**
   * Measures the route the fleet would actually take, not a straight line. Free-space transporters
   * get a mesh route that is string-pulled to the agent's clearance. Path-guided transporters get
   * a fleet route from their current network location to the point snapped onto the network. No
   * route gives positive infinity. For example, a 12.5 m route asked for in centimetres returns
   * 1250.
   */
  public double distanceTo(Level level, double x, double y, LengthUnits units) {
    if (fleet != null) {
      RouteData routeData = null;

      switch (navigationType) {
        case FREE_SPACE_NAVIGATION:
          LocationXYZ source = new LocationXYZ(getLevel(), getAgent().getXYZ());
          // A null level means the target lies on the transporter's own level.
          Level targetLevel = level == null ? getLevel() : level;
          LocationXYZ target = new LocationXYZ(targetLevel, new Point(x, y));
          routeData = fleet.getSettings().findRouteData(getAgent(), source, target);
          if (routeData != null) {
            NavMeshFunnelAlgorithm navMeshFunnelAlgorithm = new NavMeshFunnelAlgorithm();
            // String pulling tightens the mesh route's corner points while keeping the agent's
            // clearance, in metres, from obstacles.
            navMeshFunnelAlgorithm.stringPull(
                routeData, AgentUtils.getClearance(getAgent(), AgentConstants.METER), true);
            // The stored distance is recomputed from the pulled points, so the length returned
            // below matches the tightened route.
            routeData.recalculateDistance();
          }
          break;
        case PATH_GUIDED_NAVIGATION:
          // On a network the start is the transporter's current route location rather than its raw
          // coordinates.
          ILocation source2 = getCurrentLocation();
          ILocation target2 =
              MarkupUtils.snapToNetwork(
                  (Network) getNetwork(), new LocationXYZ(level, new Point(x, y)));
          RouteLink route = fleet.getSettings().getTransporterControl().findFleetRoute(getAgent(), source2, target2);
          if (route != null) {
            routeData = route.getRouteData();
          }
          break;
      }
      // An unreachable target yields positive infinity, which callers can compare against finite
      // distances.
      return routeData == null ? Double.POSITIVE_INFINITY : routeData.distance(units);
    }

    return super.distanceTo(x, y, units);
  }

  public Class<ExtEntity> extClass() {
    return ExtEntity.class;
  }

  /**
   * Only transporters in a free-space fleet have a turn radius. The test reads the fleet's
   * navigation type, not this object's field. With no fleet, or with path-guided navigation, the
   * radius is 0.
   */
  double getTurnRadius(LengthUnits units) {
    if (fleet == null) {
      return 0;
    }
    return fleet.navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION
        ? fleet.turnRadius(units)
        : 0;
  }

  /**
   * Zero when no fleet is set; otherwise the fleet's setting in the requested units.
   */
  double getMinDistanceToObstacle(LengthUnits units) {
    return fleet == null ? 0.0 : fleet.minDistanceToObstacle(units);
  }

  double getMaxSpeedNearObstacle(SpeedUnits units) {
    return fleet == null ? 0.0 : fleet.maxSpeedNearObstacle(units);
  }

  public TransporterNavigationType getNavigationType() {
    return navigationType;
  }

  void setNavigationType(TransporterNavigationType navigationType) {
    this.navigationType = navigationType;
  }

  public void setRecognizeAllTransporters(boolean recognize) {
    this.recognizeAllTransporters = recognize;
  }

  public boolean isRecognizeAllTransporters() {
    return this.recognizeAllTransporters;
  }

  /* ResourceUnit */

  public double getHomeX() {
    if (fleet == null) {
      return getAgent().ext(ResourceUnitExtension.class).getHomeX();
    } else {
      return nodeOccupancy.getNode().getPoint().x;
    }
  }

  public double getHomeY() {
    if (fleet == null) {
      return getAgent().ext(ResourceUnitExtension.class).getHomeY();
    } else {
      return nodeOccupancy.getNode().getPoint().y;
    }
  }

  public double getHomeZ() {
    if (fleet == null) {
      return getAgent().ext(ResourceUnitExtension.class).getHomeZ();
    } else {
      return nodeOccupancy.getNode().getPoint().z;
    }
  }

  /**
   * With a fleet the occupied location's underlying markup node is returned, cast to INode.
   */
  public INode getHomeLocation() {
    if (fleet == null) {
      return getAgent().ext(ResourceUnitExtension.class).getHomeLocation();
    } else {
      return (INode) nodeOccupancy.getNode().getNode();
    }
  }

  /**
   * With a fleet, only an attractor home has a rotation; it is read from the attractor's position.
   * Any other home location type gives 0.
   */
  public double getHomeRotation() {
    if (fleet == null) {
      return getAgent().ext(ResourceUnitExtension.class).getHomeRotation();
    } else {
      if (nodeOccupancy.getNode().getType() == LocationType.LOCATION_ATTRACTOR) {
        return ((LocationAttractor) nodeOccupancy.getNode()).getAttractor().getPosition(null).getRotation();
      } else {
        return 0;
      }
    }
  }

  /**
   * For a fleet transporter, the node must be one of the fleet's home nodes, compared by identity.
   * The registry must also have a free place there for the fleet's capacity value. The old
   * occupancy is detached and the new one is attached to this agent. A transporter already going
   * home is rerouted to the new home. Any other node type, or no free place, throws an error.
   */
  public void setHomeLocation(INode node) {
    if (fleet == null) {
      getAgent().ext(ResourceUnitExtension.class).setHomeLocation(node);
    } else {
      // Setting the current home again is a no-op, so the existing reservation is not detached and
      // reclaimed.
      if (getHomeLocation() == node) {
        return;
      }
      if (node instanceof Node) {
        if (!Arrays.stream(fleet.homeNodes).anyMatch(n -> n == node)) {
          throw error("The home location you set is not on the list of home locations for this fleet.");
        }
        // This local shadows the field. The method assigns only the local; it reads the field only
        // to detach the old occupancy.
        NodeOccupancy nodeOccupancy =
            fleet.getSettings().getHomeRegistry().findAvailableHome((Node) node, fleet.capacityValue());
        if (nodeOccupancy != null) {
          if (this.nodeOccupancy != null) {
            this.nodeOccupancy.detach();
          }
          nodeOccupancy.attach(getAgent());
          if (getState() == TransporterState.GOING_HOME) {
            recalculateRouteTo(nodeOccupancy.getNode());
          }
        } else {
          throw error("Node '%s' already reserved by another agent", node.getName());
        }
      } else {
        throw error("Unsupported home location type");
      }
    }
  }

  /**
   * Fleet transporters' homes are nodes, so a home given as coordinates is refused with an
   * UnsupportedOperationException.
   */
  public void setHomePosition(double homeX, double homeY) {
    if (fleet == null) {
      getAgent().ext(ResourceUnitExtension.class).setHomePosition(homeX, homeY);
    } else {
      throw new UnsupportedOperationException();
    }
  }

  public void setHomePosition(double homeX, double homeY, double homeZ) {
    if (fleet == null) {
      getAgent().ext(ResourceUnitExtension.class).setHomePosition(homeX, homeY, homeZ);
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Fleet transporters are excluded from the default release-all handling; others take part in it.
   */
  public boolean isEligibleForDefaultReleaseAll() {
    if (fleet == null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Always reports the unit as not attached, and setAttached below refuses any change.
   */
  public boolean isAttached() {
    return false; // it means, resource was not attached
  }

  public void setAttached(boolean attached) {
    throw new UnsupportedOperationException();
  }

  /* ResourceUnit standard */

  public boolean isReserved() {
    return getAgent().ext(ResourceUnitExtension.class).isReserved();
  }

  public Agent getReservedBy() {
    return getAgent().ext(ResourceUnitExtension.class).getReservedBy();
  }

  public Agent getServicedEntity() {
    return getAgent().ext(ResourceUnitExtension.class).getServicedEntity();
  }

  public ResourceType getResourceType() {
    return getAgent().ext(ResourceUnitExtension.class).getResourceType();
  }

  public ResourceUnitTask currentTask() {
    return getAgent().ext(ResourceUnitExtension.class).currentTask();
  }

  public ResourceTaskType currentTaskType() {
    return getAgent().ext(ResourceUnitExtension.class).currentTaskType();
  }

  public void addTask(ResourceUnitTask task) {
    getAgent().ext(ResourceUnitExtension.class).addTask(task);
  }

  public void removeTask(ResourceUnitTask task) {
    getAgent().ext(ResourceUnitExtension.class).removeTask(task);
  }

  public double getUtilization() {
    return getAgent().ext(ResourceUnitExtension.class).getUtilization();
  }

  /**
   * Besides the resource-unit statistics, this also zeroes every per-state time and restarts the
   * state clock from now. It also resets the distance base, so getDistanceTravelled counts from
   * this moment. The current state is kept.
   */
  public void resetStats() {
    getAgent().ext(ResourceUnitExtension.class).resetStats();
    idleTime = 0;
    goingHomeTime = 0;
    goingToAgentTime = 0;
    deliveringTime = 0;
    processingTime = 0;
    stateEntryTime = getAgent().time();
    resetDistanceTravelled();
  }

  public double timeInState(ResourceUsageState state) {
    return getAgent().ext(ResourceUnitExtension.class).timeInState(state);
  }

  public double timeInState(ResourceUsageState state, TimeUnits units) {
    return getAgent().ext(ResourceUnitExtension.class).timeInState(state, units);
  }

  public boolean isBusy() {
    return getAgent().ext(ResourceUnitExtension.class).isBusy();
  }

  public boolean isIdle() {
    return getAgent().ext(ResourceUnitExtension.class).isIdle();
  }

  public ResourcePool resourcePool() {
    return getAgent().ext(ResourceUnitExtension.class).resourcePool();
  }

  @MireMexInternalAPI
  @Override
  public double totalDowntime() {
    return getAgent().ext(ResourceUnitExtension.class).totalDowntime();
  }

  @MireMexInternalAPI
  @Override
  public double totalRepairTime() {
    return getAgent().ext(ResourceUnitExtension.class).totalRepairTime();
  }

  @MireMexInternalAPI
  @Override
  public double totalMaintenanceTime() {
    return getAgent().ext(ResourceUnitExtension.class).totalMaintenanceTime();
  }

  @MireMexInternalAPI
  @Override
  public double totalBreaksTime() {
    return getAgent().ext(ResourceUnitExtension.class).totalBreaksTime();
  }

  @MireMexInternalAPI
  @Override
  public double totalCustomTasksTime() {
    return getAgent().ext(ResourceUnitExtension.class).totalCustomTasksTime();
  }

  @MireMexInternalAPI
  @Override
  public double totalDowntime(TimeUnits units) {
    return getAgent().ext(ResourceUnitExtension.class).totalDowntime(units);
  }

  @MireMexInternalAPI
  @Override
  public double totalRepairTime(TimeUnits units) {
    return getAgent().ext(ResourceUnitExtension.class).totalRepairTime(units);
  }

  @MireMexInternalAPI
  @Override
  public double totalMaintenanceTime(TimeUnits units) {
    return getAgent().ext(ResourceUnitExtension.class).totalMaintenanceTime(units);
  }

  @MireMexInternalAPI
  @Override
  public double totalBreaksTime(TimeUnits units) {
    return getAgent().ext(ResourceUnitExtension.class).totalBreaksTime(units);
  }

  @MireMexInternalAPI
  @Override
  public double totalCustomTasksTime(TimeUnits units) {
    return getAgent().ext(ResourceUnitExtension.class).totalCustomTasksTime(units);
  }

  /* END: ResourceUnit standard */

  /* MovingEntityDelegate */

  @Override
  public void setLength(double length) {
    // Dimensions are fixed while the transporter is registered as an item on a path. Every length,
    // height and width setter throws while pathItem is non-null.
    if (pathItem != null) {
      throw new UnsupportedOperationException();
    }
    super.setLength(length);
  }

  @Override
  public void setLength(double length, LengthUnits lengthUnits) {
    if (pathItem != null) {
      throw new UnsupportedOperationException();
    }
    super.setLength(length, lengthUnits);
  }

  @Override
  public void setHeight(double height) {
    if (pathItem != null) {
      throw new UnsupportedOperationException();
    }
    super.setHeight(height);
  }

  @Override
  public void setHeight(double height, LengthUnits lengthUnits) {
    if (pathItem != null) {
      throw new UnsupportedOperationException();
    }
    super.setHeight(height, lengthUnits);
  }

  @Override
  public void setWidth(double width) {
    if (pathItem != null) {
      throw new UnsupportedOperationException();
    }
    super.setWidth(width);
  }

  @Override
  public void setWidth(double width, LengthUnits lengthUnits) {
    if (pathItem != null) {
      throw new UnsupportedOperationException();
    }
    super.setWidth(width, lengthUnits);
  }

  @Override
  public double getMaximumSpeed(SpeedUnits units) {
    // The maximum speed is the moving delegate's base speed, so reading and writing it here
    // changes the same value.
    return MovingEntityDelegate.getDelegate(getAgent()).getBaseSpeed(units);
  }

  @Override
  public void setMaximumSpeed(double maximumSpeed, SpeedUnits units) {
    MovingEntityDelegate.getDelegate(getAgent()).setBaseSpeed(maximumSpeed, units);
  }

  @Override
  public double getMaximumSpeedOnCurvedSegment(SpeedUnits units) {
    // A finite stored limit is converted from metres per second; for example, 2 m/s asked for in
    // km/h gives 7.2. The unlimited case returns infinity without conversion.
    if (Double.isFinite(maxSpeedOnCurvedSegment)) {
      return AgentConstants.MPS.convertTo(maxSpeedOnCurvedSegment, units);
    }
    return Double.POSITIVE_INFINITY;
  }

  @Override
  public void setMaximumSpeedOnCurvedSegment(double maxSpeedOnCurvedSegment, SpeedUnits units) {
    // Any non-finite input, including NaN and negative infinity, is stored as positive infinity,
    // meaning no limit.
    if (Double.isFinite(maxSpeedOnCurvedSegment)) {
      this.maxSpeedOnCurvedSegment = units.convertTo(maxSpeedOnCurvedSegment, AgentConstants.MPS);
    } else {
      this.maxSpeedOnCurvedSegment = Double.POSITIVE_INFINITY;
    }
  }

  @Override
  public double getAcceleration(AccelerationUnits units) {
    return MovingEntityDelegate.getDelegate(getAgent()).getAcceleration(units);
  }

  @Override
  public void setAcceleration(double acceleration, AccelerationUnits units) {
    MovingEntityDelegate.getDelegate(getAgent()).setAcceleration(acceleration, units);
  }

  @Override
  public double getDeceleration(AccelerationUnits units) {
    return MovingEntityDelegate.getDelegate(getAgent()).getDeceleration(units);
  }

  @Override
  public void setDeceleration(double deceleration, AccelerationUnits units) {
    MovingEntityDelegate.getDelegate(getAgent()).setDeceleration(deceleration, units);
  }

  /* TransporterDelegate */

  @Override
  public void ignoreCollisions(boolean ignore) {
    // Repeating the current setting does nothing, so the agent is never removed or added twice.
    // Ignoring removes the agent from its level's collision system in the fleet settings;
    // restoring adds it back. This needs a fleet.
    if (this.collisionsIgnored == ignore) {
      return;
    }
    this.collisionsIgnored = ignore;
    if (ignore) {
      fleet.getSettings().getLevelSystem(getLevel()).removeAgent(getAgent());
    } else {
      fleet.getSettings().getLevelSystem(getLevel()).addAgent(getAgent());
    }
  }

  @Override
  public void ignoreCollisionsFor(double duration, TimeUnits units) {
    // A pending timer is reset first, so only the newest call decides when collisions return. For
    // example, calling with 5 s at time 0 and then with 3 s at time 1 restores collisions at time
    // 4.
    if (ignoreEvent != null) {
      ignoreEvent.reset();
    }
    ignoreEvent =
        new DynamicEvent(getAgent(), duration, units, false) {
          @Override
          public void execute() {
            // The field is cleared before collisions are restored, so onDestroy and later calls
            // see no pending timer.
            ignoreEvent = null;
            ignoreCollisions(false);
            super.execute();
          }
        };

    // If collisions were already ignored this call does nothing, but the timer above has still
    // been restarted.
    ignoreCollisions(true);
  }

  boolean isCollisionsIgnored() {
    return collisionsIgnored;
  }

  @Override
  public TransporterState getState() {
    return currentState;
  }

  /**
   * Does nothing for an unchanged state. Otherwise it closes the time account of the old state,
   * switches state, restarts the clock and notifies the movement controller and the fleet.
   * Entering or leaving DELIVERING also snaps the serviced entity to the cargo position, so a
   * serviced entity must exist on both edges.
   */
  void setState(TransporterState newState) {
    if (currentState == newState) {
      return;
    }
    // Before leaving DELIVERING, the carried entity is placed at the cargo position once more, so
    // it is left where the transporter stands.
    if (currentState == TransporterState.DELIVERING) {
      syncServicedEntity();
    }
    switch (currentState) {
      case IDLE:
        // timeInState returns the stored total plus the running span, so writing it back folds
        // this visit into the total. For example, idleTime 10, entered at 50 and left at 58 gives
        // 18.
        idleTime = timeInState(currentState);
        break;
      case GOING_HOME:
        goingHomeTime = timeInState(currentState);
        break;
      case GOING_TO_AGENT:
        goingToAgentTime = timeInState(currentState);
        break;
      case PROCESSING:
        processingTime = timeInState(currentState);
        break;
      case DELIVERING:
        deliveringTime = timeInState(currentState);
        break;
    }
    // The state is switched and the clock restarted only after the totals are captured. In the
    // other order, the running span would be credited to the new state.
    currentState = newState;
    stateEntryTime = getAgent().time();
    if (newState == TransporterState.DELIVERING) {
      syncServicedEntity();
    }

    // Listeners are notified only for fleet transporters. A motion controller is told only when it
    // implements ITransporterMovementData.
    if (getFleet() != null) {
      TransporterMovementController motion =
          MovingEntityDelegate.getDelegate(getAgent()).getMotion();
      if (motion instanceof ITransporterMovementData) {
        ((ITransporterMovementData) motion).onTransporterStateChanged();
      }
      getFleet().onTransporterStateChanged(getAgent(), newState);
    }
  }

  @Override
  public double timeInState(TransporterState state, TimeUnits units) {
    // Converts the model-time total to the requested units through the agent.
    return getAgent().toTimeUnits(timeInState(state), units);
  }

  @Override
  public double timeInState(TransporterState state) {
    // Adds the stored total of past visits to the span of the current visit, when the asked state
    // is the current one. For example, processingTime 4, with PROCESSING entered at 20 and now 23,
    // gives 7.
    double result = 0;
    switch (state) {
      case IDLE:
        result = idleTime;
        break;
      case GOING_HOME:
        result = goingHomeTime;
        break;
      case GOING_TO_AGENT:
        result = goingToAgentTime;
        break;
      case PROCESSING:
        result = processingTime;
        break;
      case DELIVERING:
        result = deliveringTime;
        break;
    }
    if (currentState == state) {
      result += getAgent().time() - stateEntryTime;
    }
    return result;
  }

  @Override
  public double getDistanceTravelled(LengthUnits units) {
    // The moving delegate's position relative to its base, which resetDistanceTravelled and
    // resetStats set back.
    return MovingEntityDelegate.getDelegate(getAgent()).getRelativePosition(units);
  }

  @Override
  public void resetDistanceTravelled() {
    MovingEntityDelegate.getDelegate(getAgent()).resetPositionBase();
  }

  /* END: TransporterDelegate */

  /* Loads */

  /** How many agents the transporter carries at once; more than one makes it a multi-load one. */
  private int maxNumberOfLoads = 1;
  /**
   * Agents on board, in loading order. onLoadingFinished keeps each agent in it only once.
   */
  private final List<Agent> transportedAgents = new ArrayList<>();
  /** True while an agent is being loaded onto or unloaded from the transporter. */
  private boolean handling;
  /** True while the transporter turns on the spot. */
  private boolean rotating;
  /** True once a line-guided route of the transporter has started. */
  private boolean inRoute;
  /**
   * What Store and Retrieve mark on a path-guided transporter that serves a rack: whether it
   * stands blocked in the rack, whether it is free for other work, whether a retrieval holds it.
   */
  private boolean blocked, free = true, reserved;

  public int getMaxNumberOfLoads() {
    return maxNumberOfLoads;
  }

  public void setMaxNumberOfLoads(int count) {
    this.maxNumberOfLoads = count;
  }

  /**
   * Judged only by maxNumberOfLoads; a tugger's trailer capacity does not count here.
   */
  boolean isMultiLoad() {
    return maxNumberOfLoads > 1;
  }

  /** The agent is on board: it is added to the transported agents (once). */
  void onLoadingFinished(Agent agent) {
    if (!transportedAgents.contains(agent)) {
      transportedAgents.add(agent);
    }
  }

  /**
   * Returns whether the agent was on board.
   */
  boolean removeTransportedAgent(Agent agent) {
    return transportedAgents.remove(agent);
  }

  public List<Agent> getTransportedAgents() {
    // Returns a snapshot: later loading and unloading does not change it, and callers cannot
    // change the list through it.
    return Collections.unmodifiableList(new ArrayList<>(transportedAgents));
  }

  public int nTransportedAgents() {
    return transportedAgents.size();
  }

  /** Whether the transporter carries no agent. */
  boolean isEmpty() {
    return transportedAgents.isEmpty();
  }

  /** Whether the transporter serves an entity or carries agents, so that it may not be moved by hand. */
  boolean isEngaged() {
    return getServicedEntity() != null || !transportedAgents.isEmpty();
  }

  boolean isHandling() {
    return handling;
  }

  void setHandling(boolean handling) {
    this.handling = handling;
  }

  boolean isRotating() {
    return rotating;
  }

  void setRotating(boolean rotating) {
    this.rotating = rotating;
  }

  void setInRoute(boolean inRoute) {
    this.inRoute = inRoute;
  }

  void setBlocked(boolean blocked) {
    this.blocked = blocked;
  }

  void setFree(boolean free) {
    this.free = free;
  }

  void setReserved(boolean reserved) {
    this.reserved = reserved;
  }

  /**
   * The capacity of the transporter's multi-load unit: its maximum number of loads, or for a
   * tugger the loads its trailers carry.
   */
  void updateResourceCapacity() {
    // A tugger's trailer capacity takes precedence over maxNumberOfLoads. Without a tugger and
    // with maxNumberOfLoads 3, the multi-load unit gets capacity 3.
    int capacity = tugger != null ? tugger.getCapacity() : maxNumberOfLoads;
    getAgent().ext(ResourceUnitMultiExtension.class).setCapacity(capacity);
  }

  /** Agents that seized the transporter and wait to be picked up. */
  List<Agent> getReservedAgents() {
    return getAgent().ext(ResourceUnitMultiExtension.class).getReservedAgents();
  }

  /**
   * The loads are on board: the transporter sets off to the destination of the agent it serves,
   * along the route of the block that moves that agent.
   */
  void startDeliveryOfServicedEntity() {
    // Nothing happens when no entity is serviced or its material item has no MoveByTransporter
    // block. Otherwise the transporter agent enters that block.
    Agent entity = getServicedEntity();
    MoveByTransporter<?> block = entity == null ? null : MaterialItemExtension.ext(entity).getMoveByTransporter();
    if (block != null) {
      block.enter.take(getAgent());
    }
  }

  /** What a multi-load transporter does after it has picked up an agent. */
  enum NextAction {
    /** It waits for more agents to pick up. */
    PICKUP,
    /** It waits for more agents, the fleet's pickup timeout running. */
    TIMEOUT,
    /** It sets off to deliver what it carries. */
    DROPOFF
  }

  /** Where a multi-load transporter is to deliver each of its loads, and when it sets off. */
  final Dispatcher dispatcher = new Dispatcher();

  /**
   * Inner class: it reads the enclosing transporter's fleet, tugger and maxNumberOfLoads.
   * Deliveries keep insertion order and hold one location per entity; adding an entity again
   * replaces its location.
   */
  class Dispatcher implements Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient Map<Agent, ILocation> deliveries = new LinkedHashMap<>();

    void addDelivery(Agent entity, ILocation location) {
      deliveries.put(entity, location);
    }

    /** Forgets the delivery of {@code entity}; returns where it was to go (null if unknown). */
    ILocation removeDelivery(Agent entity) {
      return deliveries.remove(entity);
    }

    ILocation getDeliveryLocation(Agent entity) {
      return deliveries.get(entity);
    }

    /**
     * A full transporter delivers; so does one with no agents left to pick up when the fleet
     * delivers once none are available. Otherwise it waits for more, with the fleet's pickup
     * timeout running under the timeout and conditional policies.
     */
    NextAction nextActionAfterPickup(Agent pickedUp) {
      // Full first: for example, capacity 2 and two agents on board give DROPOFF whatever the
      // policy. This needs a fleet, since its delivery-start policy is read next.
      if (nTransportedAgents() >= getCapacity()) {
        return NextAction.DROPOFF;
      }
      switch (fleet.deliveryStartPolicy) {
        case TIMEOUT:
        case CONDITIONAL:
          return NextAction.TIMEOUT;
        case NO_AVAILABLE_AGENTS:
          // Under this policy the transporter sets off only when the fleet's resource pool has no
          // pending requests; otherwise it goes on picking up. Policies not listed fall to PICKUP.
          return fleet.resourcePool.getRequests().isEmpty() ? NextAction.DROPOFF : NextAction.PICKUP;
        default:
          return NextAction.PICKUP;
      }
    }

    /**
     * The same rule as updateResourceCapacity: trailer capacity for a tugger, else
     * maxNumberOfLoads.
     */
    private int getCapacity() {
      return tugger != null ? tugger.getCapacity() : maxNumberOfLoads;
    }
  }

  /** A move the transporter is sent on by hand: where to, and the state it is in meanwhile. */
  static class MoveRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    ILocation destination;
    TransporterState state;

    MoveRequest(ILocation destination, TransporterState state) {
      this.destination = destination;
      this.state = state;
    }
  }

  /** Where the transporter was heading when its route was interrupted. */
  private ILocation destination;

  void setDestination(ILocation destination) {
    this.destination = destination;
  }

  /** The transporter now stands at {@code location}. */
  void setCurrentLocation(ILocation location) {
    // Stores the location on the agent's route-location extension after converting it.
    // getCurrentLocation converts it back.
    RouteLocationDelegate.getExtension(getAgent()).setRouteLocation(ILocation.convert(location));
  }

  /* Rotation and direction on paths */

  /** Rotation speed in radians per second. */
  private double rotationSpeed;
  /** Whether the transporter may turn round on a path. */
  private boolean turnOnPath;

  double getRotationSpeed(RotationSpeedUnits units) {
    // Stored in radians per second and converted on each read and write.
    return RotationSpeedUnits.RAD_PER_SECOND.convertTo(rotationSpeed, units);
  }

  void setRotationSpeed(double rotationSpeed, RotationSpeedUnits units) {
    this.rotationSpeed = units.convertTo(rotationSpeed, RotationSpeedUnits.RAD_PER_SECOND);
  }

  void enableTurnOnPath(boolean turnOnPath) {
    this.turnOnPath = turnOnPath;
  }

  /** Whether the transporter keeps moving the way it faces on a path (it may not turn round on it). */
  boolean keepsMovementDirection() {
    return !turnOnPath;
  }

  /** The distance in which the transporter stops from its current speed at its deceleration. */
  double getStoppingDistance(LengthUnits units) {
    // Uses v²/(2a) in SI units: at 2 m/s with 0.5 m/s² deceleration, the stopping distance is 4 m.
    // A zero or negative deceleration gives 0 rather than dividing by it.
    double speed = MovingEntityDelegate.getDelegate(getAgent()).getSpeed(AgentConstants.MPS);
    double deceleration = getDeceleration(AgentConstants.MPS_SQ);
    double meters = deceleration > 0 ? speed * speed / (2 * deceleration) : 0;
    return AgentConstants.METER.convertTo(meters, units);
  }

  /* Tugger */

  @MireMexCustomSerialization private transient TuggerComponent tugger;

  /** The trailers a tugger pulls, or null when the transporter is no tugger. */
  TuggerComponent tugger() {
    return tugger;
  }

  /** Makes the transporter a tugger, if it is not one yet. */
  void ensureTugger() {
    // Created at most once, sharing the agent's moving delegate. Later calls keep the existing
    // trailers.
    if (tugger == null) {
      tugger = new TuggerComponent(this, MovingEntityDelegate.getDelegate(getAgent()));
    }
  }

  List<Agent> getTrailers() {
    // Without a tugger this is an empty list and the trailer count below is 0.
    return tugger == null ? Collections.emptyList() : tugger.getTrailers();
  }

  /**
   * Unlike the other trailer queries, this method and getTrailerLocation read the tugger without a
   * null check, so ensureTugger must have run first.
   */
  Agent getTrailer(int index) {
    return tugger.getTrailer(index);
  }

  int getNumberOfTrailers() {
    return tugger == null ? 0 : tugger.getNumberOfTrailers();
  }

  /** The trailer if this tugger pulls it, else null. */
  TrailerDelegate findTrailer(TrailerDelegate trailer) {
    // Matches by the trailer's agent among this tugger's trailers.
    return getTrailers().contains(trailer.getAgent()) ? trailer : null;
  }

  IRouteLocation getTrailerLocation(TrailerDelegate trailer) {
    return tugger.getTrailerPosition(trailer);
  }

  /* MH internal usage */

  /** The block moving the transporter now, which puts it where it is when asked; null if none. */
  @MireMexCustomSerialization private transient AgentPositionUpdater mover;

  void setMover(AgentPositionUpdater mover) {
    this.mover = mover;
  }

  @Override
  public void updatePosition() {
    // While a block has set itself as mover, it positions the agent. Otherwise the default entity
    // update applies.
    if (mover != null) {
      mover.updatePosition(getAgent());
    } else {
      super.updatePosition();
    }
  }

  TransporterPathItem getPathItem() {
    return pathItem;
  }

  void setPathItem(TransporterPathItem pathItem) {
    this.pathItem = pathItem;
  }

  Lift getLift() {
    return lift;
  }

  void setLift(Lift lift) {
    this.lift = lift;
  }

  NodeOccupancy getNodeOccupancy() {
    return nodeOccupancy;
  }

  void setNodeOccupancy(NodeOccupancy nodeOccupancy) {
    // Occupancy can always be cleared with null. A new one is accepted only when none is held, so
    // replacing one with another requires clearing first.
    if (nodeOccupancy != null && this.nodeOccupancy != null) {
      throw new RuntimeException();
    }
    this.nodeOccupancy = nodeOccupancy;
  }

  @Override
  public TransporterFleet getFleet() {
    return fleet;
  }

  void setFleet(TransporterFleet fleet) {
    // A fleet can be assigned only once, even the same fleet again. Only onDestroy clears it.
    if (this.fleet != null) {
      throw new RuntimeException();
    }
    this.fleet = fleet;
  }

  /**
   * Both accessors need a fleet and reach its settings for the shared route and traffic control.
   */
  TransporterControl getControl() {
    return getFleet().getSettings().getTransporterControl();
  }

  TransporterTrafficControl getTrafficControl() {
    return getFleet().getSettings().getTrafficControl();
  }

  @Override
  public ILocation getCurrentLocation() {
    // The transporter's location as the route-location extension holds it, converted to ILocation.
    return ILocation.convert(RouteLocationDelegate.getExtension(getAgent()).getRouteLocation());
  }

  /* END: MH internal usage */

  @Override
  public Position getCargoPosition() {
    // With no custom offset, cargo sits at the transporter's origin raised by its height, in
    // metres.
    if (cargoPosition == null) {
      return new Position(0, 0, getHeight(AgentConstants.METER));
    }
    return cargoPosition;
  }

  @Override
  public void setCargoPosition(double x, double y, double z, LengthUnits units) {
    setCargoPosition(x, y, z, units, 0, 0);
  }

  @Override
  public void setCargoPosition(
      double x, double y, double z, LengthUnits units, double rotation, double verticalRotation) {
    // The position is created on first use and then updated in place. The coordinates are stored
    // in metres; the two rotations are stored as given.
    if (cargoPosition == null) {
      cargoPosition = new Position();
    }
    cargoPosition.setPosition(
        units.convertTo(x, AgentConstants.METER),
        units.convertTo(y, AgentConstants.METER),
        units.convertTo(z, AgentConstants.METER),
        rotation,
        verticalRotation);
  }

  @Override
  public void resetCargoPosition() {
    cargoPosition = null;
  }

  /**
   * Returns an absolute position in pixels. Without a custom offset, this is the agent's position
   * raised by its height; for example, 1.2 m at 10 px per metre adds 12 to z. A custom offset is
   * scaled to pixels and moved by the agent's rotations and position. Its rotations are added to
   * the agent's.
   */
  Position getCargoAbsolutePosition() {
    Position result = getAgent().getPosition();
    Scale scale = getSpace().getScale();

    if (cargoPosition == null) {
      result.z += scale.toPixels(getHeight(AgentConstants.METER), AgentConstants.METER);
      return result;
    }

    Position imaginaryAbsoluteCargo = new Position();
    imaginaryAbsoluteCargo.x = scale.toPixels(cargoPosition.x, AgentConstants.METER);
    imaginaryAbsoluteCargo.y = scale.toPixels(cargoPosition.y, AgentConstants.METER);
    imaginaryAbsoluteCargo.z = scale.toPixels(cargoPosition.z, AgentConstants.METER);
    AgentUtils.transformPointByVector(
        imaginaryAbsoluteCargo, result.rotation, result.verticalRotation, result);
    imaginaryAbsoluteCargo.rotation = cargoPosition.rotation + result.rotation;
    imaginaryAbsoluteCargo.verticalRotation = cargoPosition.verticalRotation + result.verticalRotation;
    return imaginaryAbsoluteCargo;
  }

  private void syncServicedEntity() {
    // place the serviced entity at the cargo position, keeping its fixed rotations
    Position newPos = getCargoAbsolutePosition();
    // Assumes a serviced entity exists, which is why setState calls this only around DELIVERING.
    Agent servicedAgent = getServicedEntity();
    // Rotations the entity does not set automatically are kept from the entity itself, so only its
    // position and automatic rotations follow the cargo.
    if (!servicedAgent.isAutomaticHorizontalRotation()) {
      newPos.rotation = servicedAgent.getRotation();
    }
    if (!servicedAgent.isAutomaticVerticalRotation()) {
      newPos.verticalRotation = servicedAgent.getVerticalRotation();
    }
    servicedAgent.setPosition(newPos);
  }

  @Override
  public void recalculateRoute(double x, double y, double z){
    // Uses the transporter's own level.
    recalculateRoute(getLevel(), x, y, z);
  }

  @Override
  public void recalculateRoute(Level level, double x, double y, double z) {
    recalculateRouteTo(new LocationXYZ(level, new Point(x, y, z)));
  }

  @Override
  public void recalculateRoute(Node node) {
    recalculateRouteTo(new LocationNode(node));
  }

  @Override
  public void recalculateRoute(Attractor attractor) {
    recalculateRouteTo(new LocationAttractor(attractor));
  }

  @Override
  public void recalculateRoute(Path path, double offset, LengthUnits units) {
    // The offset is converted to metres before the location is built.
    recalculateRouteTo(new LocationPathOffset(path, units.convertTo(offset, AgentConstants.METER), null));
  }

  @Override
  public void recalculateRoute(ConveyorPath conveyor, double offset, LengthUnits units) {
    recalculateRouteTo(new LocationConveyorOffset(conveyor, units.convertTo(offset, AgentConstants.METER)));
  }

  @Override
  public void recalculateRoute(PositionOnConveyor conveyor) {
    recalculateRoute(conveyor.getConveyor(), conveyor.getOffset(AgentConstants.METER), AgentConstants.METER);
  }

  @Override
  public void recalculateRoute(ConveyorStation station) {
    // Targets the station offset minus half its length; for example, offset 10 m and length 4 m
    // give a target at 8 m along the conveyor.
    recalculateRoute(station.getConveyor(), station.getOffset(AgentConstants.METER) - station.getLength(AgentConstants.METER)*0.5, AgentConstants.METER);
  }

  /**
   * Only a moving transporter can be rerouted: in IDLE or PROCESSING a warning is logged and
   * nothing changes. Path-guided transporters pick the line-guided or plain send-to command by the
   * settings flag. On a network, the target is snapped onto it first. Free-space targets are
   * passed as given. If the chosen command is absent, nothing happens.
   */
  private void recalculateRouteTo(ILocation target) {
    if (currentState == TransporterState.IDLE || currentState == TransporterState.PROCESSING) {
      MHLLogger.warning(getAgent().getClass(), getAgent(), MaterialHandlingMessages.WarningMessage.ROUTE_CANT_RECALCULATED_BECAUSE_TRANSPORTER_NOT_MOVING.getLocalizedText());
      return;
    }
    if (navigationType == TransporterNavigationType.PATH_GUIDED_NAVIGATION) {
      if (MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED){
        LineGuidedSendToCommand linegd = (LineGuidedSendToCommand) CommandRegistry.get(getAgent()).getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
        if (linegd != null){
          if (getNetwork() != null) {
            target = MarkupUtils.snapToNetwork((Network) getNetwork(), target);
          }
          linegd.enterLocation(target);
        }
      }else{
        TransporterSendToCommand command = (TransporterSendToCommand) CommandRegistry.get(getAgent()).getCommand(ICommand.CommandType.TRANSPORTER_SEND_TO);
        if (command != null) {
          if (getNetwork() != null) {
            target = MarkupUtils.snapToNetwork((Network) getNetwork(), target);
          }
          command.enterLocation(target);
        }
      }
    } else  if (navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
      FreeSpaceSendToCommand command = (FreeSpaceSendToCommand) CommandRegistry.get(getAgent()).getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
      if (command != null) {
        command.enterLocation(target);
      }
    }
  }

  /**
   * Given no new target, this makes a lifecycle call on the active send-to command: onCancel for
   * line-guided, onStart for plain send-to, and onStop for free space. The same IDLE and
   * PROCESSING refusal applies.
   */
  @Override
  public void recalculateRoute() {
    if (currentState == TransporterState.IDLE || currentState == TransporterState.PROCESSING) {
      MHLLogger.warning(getAgent().getClass(), getAgent(), MaterialHandlingMessages.WarningMessage.ROUTE_CANT_RECALCULATED_BECAUSE_TRANSPORTER_NOT_MOVING.getLocalizedText());
    } else {
      if (navigationType == TransporterNavigationType.PATH_GUIDED_NAVIGATION) {
        if (MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED) {
          LineGuidedSendToCommand linegd = (LineGuidedSendToCommand) CommandRegistry.get(getAgent()).getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
          if (linegd != null) {
            linegd.onCancel();
          }
        } else {
          TransporterSendToCommand command = (TransporterSendToCommand) CommandRegistry.get(getAgent()).getCommand(ICommand.CommandType.TRANSPORTER_SEND_TO);
          if (command != null) {
            command.onStart();
          }
        }
      } else if (navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
        FreeSpaceSendToCommand command = (FreeSpaceSendToCommand) CommandRegistry.get(getAgent()).getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
        if (command != null) {
          command.onStop();
        }
      }
    }
  }

  /**
   * Re-enters the target of the command's current route link, so that link must exist. Path-guided
   * transporters always use the line-guided command here, whatever the settings flag says.
   */
  void replanCurrentRoute(){
    if (currentState == TransporterState.IDLE || currentState == TransporterState.PROCESSING) {
      MHLLogger.warning(getAgent().getClass(), getAgent(), MaterialHandlingMessages.WarningMessage.ROUTE_CANT_RECALCULATED_BECAUSE_TRANSPORTER_NOT_MOVING.getLocalizedText());
    } else {
      if (navigationType == TransporterNavigationType.PATH_GUIDED_NAVIGATION) {
        LineGuidedSendToCommand linegd = (LineGuidedSendToCommand) CommandRegistry.get(getAgent()).getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
        if (linegd != null) {
          linegd.enterLocation(linegd.getRouteLink().getTarget());
        }
      } else if (navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
        FreeSpaceSendToCommand command = (FreeSpaceSendToCommand) CommandRegistry.get(getAgent()).getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
        if (command != null) {
          command.enterLocation(command.getRouteLink().getTarget());
        }
      }
    }
  }

  @Override
  public RouteData getRouteData(){
    // The route comes from the command that matches the navigation type and flag. It is null when
    // that command is absent or the type matches neither branch.
    if (navigationType == TransporterNavigationType.PATH_GUIDED_NAVIGATION) {
      if (MHLSettings.ENABLE_FREE_SPACE_FOR_LINE_GUIDED) {
        LineGuidedSendToCommand lineGuidedCommand = (LineGuidedSendToCommand) CommandRegistry.get(getAgent()).getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
        if (lineGuidedCommand != null) {
          return lineGuidedCommand.buildRoute();
        }
      } else {
        TransporterSendToCommand transporterSendToCommand = (TransporterSendToCommand) CommandRegistry.get(getAgent()).getCommand(ICommand.CommandType.TRANSPORTER_SEND_TO);
        if (transporterSendToCommand != null) {
          return transporterSendToCommand.getRouteData();
        }
      }
    }else if (navigationType == TransporterNavigationType.FREE_SPACE_NAVIGATION) {
      FreeSpaceSendToCommand freeSpaceCommand = (FreeSpaceSendToCommand) CommandRegistry.get(getAgent()).getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
      if (freeSpaceCommand != null) {
        return freeSpaceCommand.buildRoute();
      }
    }
    return null;
  }

  /* Agent */

  @Override
  public void setSpace(Agent space) {
    // Returning early for an unchanged space stops the carried entity from being moved again.
    if (getSpace() == space) {
      return;
    }
    super.setSpace(space);

    // While delivering, the carried entity follows the transporter into the new space. setLevel
    // below does the same for levels, without the unchanged check.
    Agent servicedAgent = getServicedEntity();
    if (servicedAgent != null && currentState == TransporterState.DELIVERING) {
      servicedAgent.setSpace(space);
    }
  }

  @Override
  public void setLevel(Level level) {
    super.setLevel(level);

    Agent servicedAgent = getServicedEntity();
    if (servicedAgent != null && currentState == TransporterState.DELIVERING) {
      servicedAgent.setLevel(level);
    }
  }

  /* END: Agent */

  @Override
  public void onDestroy() {
    // Cleanup runs only while the engine is not stopping. It releases the home reservation, takes
    // the path item off its owner, and removes the agent from its node's description and from the
    // level's collision system. It then cancels any pending collision timer and drops the fleet.
    // The base class's onDestroy runs in every case.
    if (!getAgent().getEngine().isStopping()) {
      if (nodeOccupancy != null) {
        nodeOccupancy.detach();
        nodeOccupancy = null;
      }
      if (pathItem != null) {
        pathItem.getOwner().removeItem(pathItem);
        pathItem = null;
      }

      if (fleet != null) {
        if (getNetworkNode() instanceof Node) {
          getFleet().getSettings().describe((Node) getNetworkNode()).removeTransporter(getAgent());
        }
        if (getLevel() != null) {
          getFleet().getSettings().getLevelSystem(getLevel()).removeAgent(getAgent());
        }
        lift = null;
      }

      if (ignoreEvent != null) {
        ignoreEvent.reset();
        ignoreEvent = null;
      }
      fleet = null;
    }

    super.onDestroy();
  }

  @MireMexInternalAPI
  public ShapeTopLevelPresentationGroup createDefaultAnimation() {
    // The default animation is one AgentShape for the agent.
    return new ShapeTopLevelPresentationGroup(
        getAgent(),
        true,
        0.0,
        0.0,
        0.0,
        0.0,
        new Object[] {new AgentShape(getAgent())});
  }

  public static TransporterExtension ext(Agent agent) {
    return agent.ext(TransporterExtension.class);
  }

  public static TransporterExtension tryExt(Agent agent) {
    return agent.tryExt(TransporterExtension.class);
  }

  @Override
  public String toString() {
    // The summary lists the agent id, dimensions in metres, state, commands and location. It then
    // adds the route link of each send-to command present; both kinds can appear.
    CommandRegistry commandExtension = CommandRegistry.get(getAgent());
    StringBuilder sb =
        new StringBuilder()
            .append("Transporter{")
            .append("agentId=")
            .append(getAgent().getId())
            .append(", length=")
            .append(getLength(AgentConstants.METER))
            .append(", width=")
            .append(getWidth(AgentConstants.METER))
            .append(", heigth=")
            .append(getHeight(AgentConstants.METER))
            .append(", state=")
            .append(currentState)
            .append(", commands=")
            .append(commandExtension)
            .append(", location=")
            .append(getCurrentLocation())
            .append("}");

    if (commandExtension.getCommand(ICommand.CommandType.TRANSPORTER_SEND_TO) != null) {
      TransporterSendToCommand command =
          (TransporterSendToCommand) commandExtension.getCommand(ICommand.CommandType.TRANSPORTER_SEND_TO);
      sb.append("\n\troute=").append(command.getRouteLink());
    }

    if (commandExtension.getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO) != null) {
      LineGuidedSendToCommand linegd =
          (LineGuidedSendToCommand) commandExtension.getCommand(ICommand.CommandType.LINE_GUIDED_SEND_TO);
      sb.append("\n\troute=").append(linegd.getRouteLink());
    }

    return sb.toString();
  }
}
