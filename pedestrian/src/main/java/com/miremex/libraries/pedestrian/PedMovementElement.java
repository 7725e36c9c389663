/*
 * Base for GO_TO path steps that walk an agent along a PedRoute2, with onStep, onLeave and
 * onArrive hooks for subclasses. It keeps an index into the route's targets and skips targets that
 * have no centre. It also checks for congestion using corridor offsets, narrows the corridor
 * offset, detects an agent that barely moves, and logs average speed when movement logging is on.
 * setPath, called from the constructor, resets the index and advances to the first usable target.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.database.LogEntryFactory;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.database.UtilitiesDatabase;

import java.io.Serializable;

/**
 * Path element that handles movement.
 */
abstract class PedMovementElement extends PedPathElement implements Serializable {

  protected PedMovementElement(Agent owner, PedRoute2 route, boolean isFixedPath, PedConstants.PathChoice pathChoice) {
    this.agent = owner;
    this.fixed = isFixedPath;
    this.pathChoice = pathChoice;
    setPath(route);
  }

  abstract void onStep();
  abstract void onLeave();
  abstract void onArrive();

  Agent getAgent() {
    return agent;
  }

  boolean isFixed() {
    return fixed;
  }

  PedConstants.PathChoice getPathChoice() {
    return pathChoice;
  }

  @Override
  protected PedAreaPlacement getNode() {
    return path.getTargetAt(currentIndex);
  }

  StuckTracker getStuckTracker() {
    return stuckTracker;
  }

  protected PedRoute2 getPath() {
    return path;
  }

  /**
   * Starting from index -1 lets advance move to the first target that has a centre.
   */
  protected void setPath(PedRoute2 route) {
    this.path = route;
    currentIndex = -1;
    advance();
  }

  protected PedAreaPlacement getLastNode() {
    return path.getTarget();
  }

  protected PedAreaPlacement advance() {
    currentIndex = findNextNodeIndex();
    return getNode();
  }

  /**
   * Example: for targets [A without centre, B with centre, C last], starting at -1 gives i = 0 for
   * A, which is skipped, and then 1 for B. The last target is accepted even without a centre, and
   * an index already on it stays there.
   */
  private int findNextNodeIndex() {
    int i = currentIndex;

    PedAreaPlacement current = getNode();
    while (current != getLastNode()) {
      current = path.getTargetAt(++i);
      if (current.getCenter() != null) {
        break;
      }
    }

    return i;
  }

  /**
   * Looks at the current corridor placement and the next two, and returns false when fewer than
   * three remain. A placement counts when maxOffset exceeds 0.8 and maxOffset - offset exceeds
   * 0.5; for example, 1.0 and 0.4 give 0.6, which counts.
   */
  boolean isCongested() {
    PedRoute corridor = path.getCorridor();
    if (currentIndex + 3 > corridor.size()) {
      return false;
    }
    // check the current node and the next 2
    for (int i = currentIndex; i < currentIndex + 3; i++) {
      PedBoundedPlacement pos = corridor.get(i);
      if (pos.getMaxOffset() > 0.8 && (pos.getMaxOffset() - pos.getOffset()) > 0.5) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected PedConstants.PedTaskType getType() {
    return PedConstants.PedTaskType.GO_TO;
  }

  /**
   * Marks the start of the interval that logMovement uses for its speed.
   */
  void recordTime(Agent agent) {
    lastMovementTime = agent.getEngine().dateInMillis();
  }

  /**
   * The first call only creates the tracker, whose constructor starts a measurement; later calls
   * run a check.
   */
  void checkStuck() {
    if (stuckTracker == null) {
      stuckTracker = new StuckTracker();
    } else {
      stuckTracker.check();
    }
  }

  /**
   * Creates the tracker if needed and restarts its measurement from the current time with no start
   * point.
   */
  void resetStuckTracker(PedExtension extension, double time) {
    if (stuckTracker == null) {
      stuckTracker = new StuckTracker();
    }
    stuckTracker.reset();
  }

  /**
   * Each call lowers the shared offset by 0.5, down to 0.25, and pushes the new value to every
   * corridor movement. Starting at 1.0, calls give 0.5, then 0.25, and later calls return early.
   */
  void decreaseOffset() {
    if (offset <= minOffset) {
      return;
    }
    offset -= 0.5;
    offset = Math.max(offset, minOffset);
    path.getCorridor().getMovements().forEach(m -> m.setOffset(offset));
  }

  /**
   * Measures the route length covered so far, not the walked trajectory. It adds the straight
   * distances from the corridor start through the centres of targets before the current index,
   * then to the agent's current position, each in meters.
   */
  private double distanceTravelled(Agent agent) {
    Agent space = agent.getSpace();
    Point lastPoint = path.getCorridor().getStart();
    double length = 0;

    // find distance travelled so far
    for (int i = 0; i < currentIndex; i++) {
      PedAreaPlacement areaNode = path.getTargetAt(i);
      Point currentPoint = areaNode.getCenter();
      if (currentPoint != null) {
        length += space.toLengthUnits(lastPoint.distance(currentPoint), AgentConstants.METER);
        lastPoint = currentPoint;
      }
    }

    length += space.toLengthUnits(lastPoint.distance(PedExtension.findExtension(agent).getPosition()), AgentConstants.METER);
    return length;
  }

  void logMovement(Agent agent) {
    if (!LoggingType.LOGGING_AGENT_MOVEMENT.isLoggingOn(agent.getEngine())) {
      return;
    }
    long currentTime = agent.getEngine().dateInMillis();
    if (currentTime == lastMovementTime) {
      // no time has passed since the start
      return;
    }
    // Average speed in meters per second over the interval; for example, 12 m over 8000 ms gives
    // 1.5 m/s. The equal-time check above keeps the divisor from being zero.
    double speed = distanceTravelled(agent) / AgentConstants.MILLISECOND.convertTo(currentTime - lastMovementTime, AgentConstants.SECOND);
    UtilitiesDatabase.logIfNeeded(agent, LoggingType.LOGGING_AGENT_MOVEMENT,
        () -> LogEntryFactory.agentMovementLogEntry(agent.getId(), speed, lastMovementTime, currentTime));
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // One target centre per line, for as many targets as the path has segments.
    for (int i = 0; i < path.getSegmentCount(); i++) {
      builder.append(path.getTargetAt(i).getCenter());
      builder.append("\n");
    }
    return builder.toString();
  }

  /**
   * The agent is marked stuck when, after at least 3 s, it has covered less than a quarter of its
   * comfortable speed times the elapsed time. While the agent is more than 2.0 position units from
   * its navigation target, the check waits up to 5 s. Enough movement restarts the measurement,
   * and stuck stays true until reset.
   */
  class StuckTracker implements Serializable {
    private StuckTracker() {
      reset();
    }

    void reset() {
      stuck = false;
      lastCheckTime = agent.time(AgentConstants.SECOND);
      lastPoint = null;
    }

    void check() {
      PedExtension extension = PedExtension.findExtension(agent);
      Point currentPoint = extension.getPosition();
      if (lastPoint == null) {
        // The first check after a reset only records a copy of the start position, so its distance
        // is zero.
        lastPoint = extension.getPosition().clone();
      }
      double timePassed = agent.time(AgentConstants.SECOND) - lastCheckTime;
      // check time we are stuck for
      if (timePassed < MIN_STUCK_TIME) {
        return;
      }
      // give more time while the agent is far from its target
      if (extension.getNavigationTarget().getCenter().distance(currentPoint) > 2.0 && timePassed < MAX_STUCK_TIME) {
        return;
      }
      double distance = lastPoint.distance(currentPoint);
      // Example: comfortable speed 1.2 m/s over 4 s gives a threshold of 1.2 / 4 × 4 = 1.2 m, so
      // moving 0.9 m marks the agent stuck.
      if (extension.getAgent().toLengthUnits(distance, AgentConstants.METER) < extension.getComfortableSpeed(AgentConstants.MPS) / 4 *
          timePassed) {
        stuck = true;
      } else {
        reset();
      }
    }

    /**
     * Overwritten by reset in the constructor before any check reads it.
     */
    double lastCheckTime = Double.NEGATIVE_INFINITY;
    Point lastPoint;
    boolean stuck;

    private static final double MIN_STUCK_TIME = 3.0;
    private static final double MAX_STUCK_TIME = 5.0;
    private static final long serialVersionUID = 1L;
  }

  private PedRoute2 path;
  private int currentIndex;
  private boolean fixed;
  private final Agent agent;

  private PedConstants.PathChoice pathChoice;
  private StuckTracker stuckTracker;

  /**
   * Starts at the default speed constant; decreaseOffset lowers it to no less than minOffset.
   */
  private double offset = PedConstants.defaultSpeed;
  private static final double minOffset = 0.25;
  private long lastMovementTime;

  private static final long serialVersionUID = 1L;
}
