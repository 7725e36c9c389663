package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.routing.IMovement;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Base class of transporter commands that follow a route of movements
 */
abstract class AbstractTransporterCommand implements ICommand {
  @MireMexCustomSerialization
  protected final transient TransporterExtension transporterExt;
  @MireMexCustomSerialization
  protected final transient RouteLink route;
  /**
   * Counts the movements already completed; equal to the movement list size means the route is
   * done.
   */
  protected int movementIndex = 0;
  private Attractor entryAttractor;
  private Attractor exitAttractor;
  private static final long serialVersionUID = 1L;

  public AbstractTransporterCommand(final Agent agent, final RouteLink route) {
    Objects.requireNonNull(agent);
    Objects.requireNonNull(route);
    // The extension is looked up once here, and the route is kept as given, not copied.
    this.transporterExt = TransporterExtension.ext(agent);
    this.route = route;
  }

  /**
   * Prepare for entry
   */
  abstract void prepare();

  /**
   * True when the transporter is blocked from making progress on the route
   */
  abstract boolean isBlocked();

  /**
   * Returns data, that encapsulates movements, or {@code null} if not yet set
   */
  abstract AbstractTransporterMovementData getMovementData();

  /**
   * Clean-up movement
   */
  abstract void finish();

  /**
   * Suspend movement
   */
  abstract void suspend();

  /**
   * Resume movement
   */
  abstract void resume();

  /**
   * Cancel movement
   */
  abstract void cancel();

  abstract void setLocation(final ILocation location);

  abstract void setArea(final AreaNode<?> area);

  /**
   * Returns the corresponding transporter extension
   */
  TransporterExtension getTransporterExt() {
    return transporterExt;
  }

  /**
   * Returns the corresponding agent
   */
  Agent getAgent() {
    return getTransporterExt().getAgent();
  }

  /**
   * Returns the route parameters
   */
  RouteLink getRoute() {
    return route;
  }

  /*
   * Returns true if the command completed all its movements
   */
  boolean isAtEnd() {
    // Only an exact match with the list size counts as the end.
    if (this.movementIndex == getMovements().size()) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if rotation is aligned for movement
   * In addition to the movement data alignment, this method takes into account transporter rotation constraints
   * e.g. no rotation
   */
  boolean isRotationAligned() {
    // A command whose movement data is not set yet never holds the transporter back on rotation.
    if (getMovementData() == null) {
      // not yet set
      return true;
    }
    if (getMovementData().isStopped()) {
      return false;
    }
    // Without automatic rotation or trailers, the body never turns to the path, so a non-aligned
    // turn must not block the command.
    if (!getAgent().isAutomaticHorizontalRotation() && !TuggerUtils.hasTrailers(getTransporterExt())) {
      // when not rotating accept non-aligned turns
      return true;
    }
    var movementData = this.getMovementData();
    // Aligned data alone is not enough; the agent's actual rotation must also equal the command's
    // target rotation.
    if (movementData != null && movementData.isAligned()) {
      // assure that rotation has been finished
      return MaterialHandlingUtils.isAngleEqual(
          this.getTransporterExt().getAgent().getRotation(),
          MaterialHandlingUtils.getCommandTargetRotation(this));
    }
    return true;
  }

  /**
   * True when the transporter does not turn on its route: it neither rotates automatically nor
   * pulls trailers.
   */
  boolean isRotationIgnored() {
    return !getAgent().isAutomaticHorizontalRotation() && !TuggerUtils.hasTrailers(getTransporterExt());
  }

  /** True when the route goes straight to the target, in one movement. */
  boolean isDirectRoute() {
    return getMovements().size() == 1;
  }

  /**
   * Returns movement list
   */
  List<IMovement> getMovements() {
    return this.route.getRouteData().getMovements();
  }
  /**
   * Returns current movement. If at end, returns last movement
   **/
  IMovement getCurrentMovement() {
    // At the end there is no current movement, so the last completed one stands in for it.
    if (isAtEnd()) {
      return this.getMovements().get(movementIndex - 1);
    } else {
      return this.getMovements().get(movementIndex);
    }
  }

  /**
   * Returns iterator starting at the movement at {@code movementIndex}
   */
  Iterator<IMovement> getMovementIterator() {
    // Guards an index past the end, where listIterator would throw.
    if (movementIndex >= getMovements().size()) {
      return Collections.emptyIterator();
    }
    return getMovements().listIterator(movementIndex);
  }

  /**
   * Gets the current movement index
   */
  int getMovementIndex() {
    return movementIndex;
  }

  /**
   * Returns index of the current movement, the last one if at end
   */
  int getCurrentMovementIndex() {
    if (isAtEnd()) {
      return movementIndex - 1;
    } else {
      return movementIndex;
    }
  }

  /**
   * Returns traveled distance on route corresponding of current path index
   */
  double getTraveledDistance() {
    // Sums the lengths in meters of completed movements only, so progress inside the current
    // movement is not counted. Example: movements 3, 5 and 2 m with index 2 give 8 m.
    return getMovements().stream().limit(getMovementIndex()).mapToDouble(m -> m.distance(AgentConstants.METER)).sum();
  }

  /**
   * Sets entry attractor
   */
  void setEntryAttractor(Attractor attractor) {
    this.entryAttractor = attractor;
  }

  /**
   * Returns entry attractor if set or null reference
   */
  Attractor getEntryAttractor() {
    return entryAttractor;
  }

  /**
   * Sets exit attractor
   */
  void setExitAttractor(Attractor attractor) {
    this.exitAttractor = attractor;
  }

  /**
   * Returns exit attractor if set or null reference
   */
  Attractor getExitAttractor() {
    return exitAttractor;
  }
}
