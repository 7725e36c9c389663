package com.miremex.libraries.material_handling;

import com.miremex.engine.AccelerationUnits;
import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Position;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.processmodeling.IResourceUnit;

import java.util.List;

/**
 * Transporter as a resource unit. The unitless tugger train length and trailer offset overloads
 * below return meters.
 */
public interface ITransporter extends IResourceUnit {

  /**
   * Returns the parent transporter fleet of this transporter.
   *
   * @return parent fleet of this transporter
   */
  TransporterFleet getFleet();

  /**
   * Gets the state of the transporter.
   *
   * @return {@linkplain TransporterState} describing transporter state
   */
  TransporterState getState();

  /**
   * Returns time the transporter has spent in a particular state since its creation.
   *
   * @param state - the transporter state
   * @param units - the time units
   * @return time the transporter has spent in a particular state since its creation
   */
  double timeInState(TransporterState state, TimeUnits units);

  /**
   * Returns time the transporter has spent in a particular state since its creation.
   *
   * @param state - the transporter state
   * @return time the transporter has spent in a particular state since its creation in model time
   *     units
   */
  double timeInState(TransporterState state);

  /**
   * Returns estimated time of transporter arrival to its destination.
   *
   * @return estimated time of transporter arrival to its destination in model time units
   */
  double getEstimatedTimeOfArrival();

  /**
   * Returns estimated time of transporter arrival to its destination.
   *
   * @param units - time units
   * @return estimated time of transporter arrival to its destination
   */
  double getEstimatedTimeOfArrival(TimeUnits units);

  /**
   * Returns the distance traveled by the transporter since the beginning of simulation or reset, in
   * the specified length units.
   *
   * @param units - length units
   * @return the value of the distance traveled
   */
  double getDistanceTravelled(LengthUnits units);

  /** Resets the measure of the distance traveled by the transporter. */
  void resetDistanceTravelled();

  /**
   * Gets the current location of the transporter.
   *
   * @return the value of the current transporter location
   */
  ILocation getCurrentLocation();

  /**
   * Gets the transporter move model parameter value for maximum speed at non-curvilinear segments.
   *
   * @param units - speed units
   * @return the value of the transporter move model parameter for maximum speed at non-curvilinear
   *     segments
   */
  double getMaximumSpeed(SpeedUnits units);

  /**
   * Sets the transporter move model parameter value for maximum speed at non-curvilinear segments.
   *
   * @param maxSpeed - the value for maximum speed at non-curvilinear segments of the path
   * @param units - speed units of the maxSpeed parameter
   */
  void setMaximumSpeed(double maxSpeed, SpeedUnits units);

  /**
   * Gets the transporter move model parameter value for maximum speed on curved segments.
   *
   * @param units - speed units
   * @return the value of the transporter move model parameter for maximum speed on curved segments
   */
  double getMaximumSpeedOnCurvedSegment(SpeedUnits units);

  /**
   * Sets the transporter move model parameter value for maximum speed on curved segments.
   *
   * @param maxSpeedOnCurves - the value for maximum speed on curved segments of the path
   * @param units - speed units of the maxSpeedOnCurves parameter
   */
  void setMaximumSpeedOnCurvedSegment(double maxSpeedOnCurves, SpeedUnits units);

  /**
   * Sets the transporter move model parameter value for rotation speed.
   *
   * @param rotationSpeed - the rotation speed
   * @param units - rotation speed units
   */
  void setRotationSpeed(double rotationSpeed, RotationSpeedUnits units);

  /**
   * Gets the transporter move model parameter value for rotation speed.
   *
   * @param units - rotation speed units
   * @return the value of the transporter move model parameter for rotation speed
   */
  double getRotationSpeed(RotationSpeedUnits units);

  /**
   * Enables the behavior that agent turns to face direction of the very first path it enters to.
   *
   * @param enable - true if the feature should be enabled, false otherwise.
   */
  void enableTurnOnPath(boolean enable);

  /**
   * Returns true if {@link #enableTurnOnPath(boolean)} was called previously with <code>true
   * </code> argument.
   *
   * @return whether turn on path is enabled
   */
  boolean isTurnOnPathEnabled();

  /**
   * Gets the transporter move model parameter value for acceleration.
   *
   * @param units - acceleration units
   * @return the value of the transporter move model parameter for acceleration
   */
  double getAcceleration(AccelerationUnits units);

  /**
   * Sets the transporter move model parameter for acceleration.
   *
   * @param acceleration - the value of the transporter acceleration
   * @param units - acceleration units of the acceleration parameter
   */
  void setAcceleration(double acceleration, AccelerationUnits units);

  /**
   * Gets the value of the transporter move model parameter for deceleration.
   *
   * @param units - acceleration units
   * @return the value of the transporter move model parameter for deceleration
   */
  double getDeceleration(AccelerationUnits units);

  /**
   * Sets the transporter move model parameter for deceleration.
   *
   * @param deceleration - the value of the transporter deceleration
   * @param units - acceleration units of the deceleration parameter
   */
  void setDeceleration(double deceleration, AccelerationUnits units);

  /**
   * Gets the default cargo position.
   *
   * @return the default cargo position
   */
  Position getCargoPosition();

  /**
   * Changes the default cargo position for transported agents.
   *
   * @param units the units of x, y and height
   */
  void setCargoPosition(double x, double y, double height, LengthUnits units);

  /**
   * Changes the default cargo position for transported agents.
   *
   * @param x the x offset of the base point of the transported agent in respect to the local
   *     transporter coordinated system function of units
   * @param y the y offset of the base point of the transported agent in respect to the local
   *     transporter coordinated system function of units
   * @param z the z offset of the base point of the transported agent in respect to the local
   *     transporter coordinated system function of units
   * @param units the units of x and y
   * @param dx the local transporter coordinated system x direction component
   * @param dy the local transporter coordinated system y direction component
   */
  void setCargoPosition(double x, double y, double z, LengthUnits units, double dx, double dy);

  /** Resets the default cargo position for transported agents. */
  void resetCargoPosition();

  /** Re-calculates the route of the transporter (e.g. after changing its current location). */
  void recalculateRoute();

  /**
   * Re-calculates the route of the transporter (e.g after changing its current location) to go to
   * the specified coordinates.
   *
   * @param x - x coordinate of destination
   * @param y - y coordinate of destination
   * @param z - z coordinate of destination
   */
  void recalculateRoute(double x, double y, double z);

  /**
   * Re-calculates the route of the transporter to go to the given level and specified coordinates
   *
   * @param level - destination level
   * @param x - x coordinate of destination
   * @param y - y coordinate of destination
   * @param z - z coordinate of destination
   */
  void recalculateRoute(Level level, double x, double y, double z);

  /**
   * Re-calculates the route of the transporter (e.g after changing its current location) to go to
   * the given node.
   *
   * @param destinationNode is the destination node
   */
  void recalculateRoute(Node destinationNode);

  /**
   * Re-calculates the route of the transporter (e.g after changing its current location) to go to
   * the given attractor.
   *
   * @param attractor is the destination attractor
   */
  void recalculateRoute(Attractor attractor);

  /**
   * Re-calculates the route of the transporter (e.g after changing its current location) to go to
   * the given path.
   *
   * @param path is the destination path
   * @param offset is the offset on this path
   * @param units is the offset units
   */
  void recalculateRoute(Path path, double offset, LengthUnits units);

  /**
   * Re-calculates the route of the transporter (e.g after changing its current location) to go to
   * the given conveyor path.
   *
   * @param conveyorPath is the destination conveyor path
   * @param offset is the offset on this conveyor path
   * @param units is the offset units
   */
  void recalculateRoute(ConveyorPath conveyorPath, double offset, LengthUnits units);

  /**
   * Recalculates the route of the transporter (e.g after changing its current location) to go to
   * the given PositionOnConveyor.
   *
   * @param position is the PositionOnConveyor instance
   */
  void recalculateRoute(PositionOnConveyor position);

  /**
   * Re-calculates the route of the transporter (e.g after changing its current location) to go to
   * the given conveyor station.
   *
   * @param station is the conveyor station instance
   */
  void recalculateRoute(ConveyorStation station);

  /**
   * Enables or disables transporter collisions.
   *
   * @param ignore - if <code>true</code> transporter collisions will be ignored
   */
  void ignoreCollisions(boolean ignore);

  /**
   * Ignores transporter collisions for specified time.
   *
   * @param time - time period for which transporter collisions will be ignored
   * @param units - time units
   */
  void ignoreCollisionsFor(double time, TimeUnits units);

  /**
   * Sends the transporter to the given Node.
   *
   * @param node is the destination node
   * @param transporterState is the state which the transporter will have when moving
   */
  void move(Node node, TransporterState transporterState);

  /**
   * Sends the transporter to the given XY coordinates.
   *
   * @param x is coordinate x of the destination location
   * @param y is coordinate y of the destination location
   * @param transporterState is the state which the transporter will have when moving
   */
  void move(double x, double y, TransporterState transporterState);

  /**
   * Sends the transporter to an agent.
   *
   * @param space is the agent
   * @param transporterState is the state which the transporter will have when moving
   */
  void move(Agent space, TransporterState transporterState);

  /**
   * Sends the transporter to the given Node.
   *
   * @param node is the destination node
   */
  void move(Node node);

  /**
   * Sends the transporter to the given XY coordinates.
   *
   * @param x is X coordinate of the destination location
   * @param y is Y coordinate of the destination location
   */
  void move(double x, double y);

  /**
   * Sends the transporter to an agent.
   *
   * @param space is the agent
   */
  void move(Agent space);

  /**
   * Returns total downtime since the simulation start in model time units.
   *
   * @return total downtime since the simulation start
   */
  @MireMexInternalAPI
  double totalDowntime();

  /**
   * This unitless total and the ones after it pair with the TimeUnits overloads further down; all
   * are internal API.
   */
  @MireMexInternalAPI
  double totalRepairTime();

  @MireMexInternalAPI
  double totalMaintenanceTime();

  @MireMexInternalAPI
  double totalBreaksTime();

  @MireMexInternalAPI
  double totalCustomTasksTime();

  /**
   * Returns total downtime since the simulation start.
   *
   * @param timeUnits - time units
   * @return total downtime since the simulation start
   */
  @MireMexInternalAPI
  double totalDowntime(TimeUnits timeUnits);

  /**
   * Same totals as the unitless ones above, converted to the given time units.
   */
  @MireMexInternalAPI
  double totalRepairTime(TimeUnits timeUnits);

  @MireMexInternalAPI
  double totalMaintenanceTime(TimeUnits timeUnits);

  @MireMexInternalAPI
  double totalBreaksTime(TimeUnits timeUnits);

  @MireMexInternalAPI
  double totalCustomTasksTime(TimeUnits timeUnits);

  /**
   * Route data of the current route of this transporter.
   */
  RouteData getRouteData();

  /**
   * count is the number of trailers attached to this transporter.
   */
  void setNumberOfTrailers(int count);

  int getNumberOfTrailers();

  List<Agent> getTrailers();

  /**
   * Two lookups: by trailer index, or by an agent.
   */
  Agent getTrailer(int index);

  Agent getTrailer(Agent agent);

  List<Agent> getTransportedAgents();

  int nTransportedAgents();

  Agent getControllingAgent();

  List<Agent> reservations();

  int nFreeTrailers();

  double getTuggerTrainLength(LengthUnits units);

  /**
   * Always meters, whatever the model length units. For example, a 12 m train returns 12.0.
   */
  default double getTuggerTrainLength() {
    return getTuggerTrainLength(AgentConstants.METER);
  }

  double getTrailerOffset(int trailer, LengthUnits units);

  /**
   * trailer is an index. The result is in meters, as if METER were passed.
   */
  default double getTrailerOffset(int trailer) {
    return getTrailerOffset(trailer, AgentConstants.METER);
  }

  /**
   * trailer is an index, as in getTrailerOffset.
   */
  Position getTrailerPosition(int trailer);

  Position getTrailerCargoPosition();

  /**
   * Sets the cargo position for all trailers in respect to trailer's local coordinated system.
   *
   * @param x the x offset of the base point of the transported agent in respect to the local
   *     transporter coordinated system function of units
   * @param y the y offset of the base point of the transported agent in respect to the local
   *     transporter coordinated system function of units
   * @param z the z offset of the base point of the transported agent in respect to the local
   *     transporter coordinated system function of units
   * @param units the units of x and y
   */
  void setTrailerCargoPosition(double x, double y, double z, LengthUnits units);

  /**
   * Sets the cargo position for all trailers in respect to trailers's local coordinated system.
   *
   * @param x the x offset of the base point of the transported agent in respect to the local
   *     transporter coordinated system function of units
   * @param y the y offset of the base point of the transported agent in respect to the local
   *     transporter coordinated system function of units
   * @param z the z offset of the base point of the transported agent in respect to the local
   *     transporter coordinated system function of units
   * @param units the units of x and y
   * @param dx the local trailer coordinated system x direction component
   * @param dy the local trailer coordinated system y direction component
   */
  void setTrailerCargoPosition(double x, double y, double z, LengthUnits units, double dx, double dy);

  /** Resets cargo position for all trailers to defaults. */
  void resetTrailerCargoPosition();

  /**
   * Returns the maximum number of loads.
   *
   * @return integer value representing the current maximum number of loads
   */
  int getMaxNumberOfLoads();

  /**
   * Sets the maximum number of loads.
   *
   * @param count - maximum number of loads
   */
  void setMaxNumberOfLoads(int count);

  /**
   * Immediately teleport the transporter to the specified position.
   *
   * @see #jump(Node)
   * @see #jump(Agent)
   * @see #jump(Node, double, double)
   * @param x - coordinate x
   * @param y - coordinate y
   */
  void jump(double x, double y);

  /**
   * Immediately teleport the transporter to the specified position on level.
   *
   * @see #jump(double, double)
   * @see #jump(Node)
   * @see #jump(Agent)
   * @see #jump(Node, double, double)
   * @param x - x coordinate
   * @param y - y coordinate
   * @param level - destination level
   */
  void jump(double x, double y, Level level);

  /**
   * Immediately teleport the transporter to the specified node.
   *
   * @see #jump(double, double)
   * @see #jump(Agent)
   * @see #jump(Node, double, double)
   * @param node - destination node
   */
  void jump(Node node);

  /**
   * Immediately teleport the transporter to the specified node, at the given local coordinates
   * relative to the destination node.
   *
   * @see #jump(double, double)
   * @see #jump(Agent)
   * @see #jump(Node)
   * @param destinationNode - destination node
   * @param dx - local x coordinate
   * @param dy - local y coordinate
   */
  void jump(Node destinationNode, double dx, double dy);

  /**
   * Immediately teleport the transporter to the specified agent.
   *
   * @see #jump(double, double)
   * @see #jump(Node, double, double)
   * @see #jump(Node)
   * @param destination - destination agent
   */
  void jump(Agent destination);

  /** Starts automated tugger train delivery sequence. */
  void startDelivery();
}
