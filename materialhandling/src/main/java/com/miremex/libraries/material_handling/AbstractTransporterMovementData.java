package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.RotationSpeedUnits;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.libraries.modules.core.IIntersectableShape;

/**
 * Base class for the movement logic of a Transporter<br>
 */
public abstract class AbstractTransporterMovementData implements ITransporterMovementData {
  @MireMexCustomSerialization
  final transient Agent agent;
  @MireMexCustomSerialization
  final transient TransporterExtension transporterExt;
  @MireMexCustomSerialization
  final transient MovingEntityDelegate movableExt;
  @MireMexCustomSerialization
  final transient CommandRegistry commandRegistry;
  @MireMexCustomSerialization
  final transient BoundingShapeDelegate geometry;
  @MireMexCustomSerialization
  final transient RouteLocationDelegate motionTracker;
  private boolean aligned;
  private double rotationSpeed;
  /**
   * Pending state set by setMovementState; it takes effect only in updateMovementState.
   */
  protected MovementState newMovementState;
  /**
   * Last applied state, compared against the pending one to detect a change.
   */
  protected MovementState currentMovementState;

  protected enum MovementState {
    ACTIVE,
    SUSPENDED,
    WAITING,
    NOT_ACTIVE,
  }

  private static final long serialVersionUID = 1L;

  public AbstractTransporterMovementData(final Agent agent) {
    this.transporterExt = TransporterExtension.ext(agent);
    this.movableExt = MovingEntityDelegate.getDelegate(agent);
    this.commandRegistry = CommandRegistry.get(agent);
    this.geometry = BoundingShapeDelegate.get(agent);
    this.motionTracker = RouteLocationDelegate.getExtension(agent);
    this.agent = agent;
    // Speed is always stored in RPM and starts at the transporter's maximum.
    this.rotationSpeed = transporterExt.getRotationSpeed(AgentConstants.RPM);
    this.currentMovementState = MovementState.NOT_ACTIVE;
    // Both start NOT_ACTIVE, so no change is seen until a new state is set.
    this.newMovementState = currentMovementState;
  }

  /**
   * True if movement is stopped for whatever reason
   */
  abstract boolean isStopped();

  /**
   * Returns agent route location holder
   */
  abstract IRouteLocation getRouteLocation();

  /**
   * Gets overall distance on current movement
   */
  abstract double getTargetDistance();

  /**
   * Stops the movement
   */
  abstract void stopMovement();

  /**
   * Returns the owner agent of the movement
   */
  abstract Agent getOwner();

  /**
   * Starts the movement
   */
  abstract void startMovement();

  /**
   * Halts the movement
   */
  abstract void halt();

  /**
   * Get current Command
   */
  abstract AbstractTransporterCommand getCommand();

  /**
   * Applies the new movement state and notifies the fleet about the change
   */
  protected void updateMovementState() {
    // The fleet hears only about real changes. Leaving NOT_ACTIVE is never reported, and changes
    // to WAITING or NOT_ACTIVE never notify.
    if (newMovementState != currentMovementState) {
      if (currentMovementState != MovementState.NOT_ACTIVE) {
        if (newMovementState == MovementState.SUSPENDED) {
          getTransporterExt().getFleet().onMovementSuspended(this.getAgent(), this.getOwner());
        } else if (newMovementState == MovementState.ACTIVE) {
          getTransporterExt().getFleet().onMovementResumed(getAgent());
        }
      }
      currentMovementState = newMovementState;
    }
  }

  /**
   *  Set New Movement State
   */
  void setMovementState(MovementState newMovementState) {
    // Only records the state; nothing is applied or reported until updateMovementState runs.
    this.newMovementState = newMovementState;
  }

  /**
   * Return aligned
   */
  boolean isAligned() {
    return aligned;
  }

  /**
   * Returns {@code true} if the transporter is rotating or is aligned
   */
  boolean needsRotation() {
    // False only when the transporter is neither rotating nor aligned.
    if (!getTransporterExt().isRotating() && !this.isAligned()) {
      return false;
    }

    return true;
  }

  /**
   * Updates the aligned state from the current command
   */
  void updateAligned() {
    // While a turn is in progress the aligned flag stays frozen, so it cannot flip mid-rotation.
    if (getTransporterExt().isRotating()) {
      // already rotating
      return;
    }
    this.aligned = MaterialHandlingUtils.isCommandReached(getCommand());
  }

  /**
   * Reset aligned state
   */
  void resetAligned() {
    this.aligned = false;
  }

  /**
   * Switches transporter rotation on or off, depending on the aligned state and the command rotation
   */
  void updateRotation() {
    if (this.isStopped()) {
      // when already stopped, leave rotation as is
      return;
    }

    AbstractTransporterCommand command = this.getCommand();
    boolean commandAligned = true;
    if (command != null) {
      commandAligned = command.isRotationAligned();
    }

    // rotate only while the command rotation is not yet aligned
    final var shouldRotate = this.isAligned() && !commandAligned;
    // Acts only when the wanted and the actual rotating state differ, so speed is rewritten on
    // transitions only.
    if (shouldRotate ^ transporterExt.isRotating()) {
      // Stopping sets the speed to 0; starting again restores the transporter's maximum speed.
      setRotationSpeed(shouldRotate ? transporterExt.getRotationSpeed(AgentConstants.RPM) : 0, AgentConstants.RPM);
      transporterExt.setRotating(shouldRotate);
    }

  }

  /**
   * Adjusts rotation according to maximum rotation speed and elapsed time
   * Returns clamped angle toward target
   */
  double clampRotation(double angle) {
    if (this.isStopped()) {
      // A stopped transporter turns by nothing.
      return 0;
    }
    final var actualSpeed = getRotationSpeed(AgentConstants.RAD_PER_SECOND);
    // Largest angle allowed since the last move. Example: 0.5 rad/s over 2 s gives 1 rad, so a
    // requested -1.5 rad is clamped to -1.0 rad.
    final var canRotate = actualSpeed * (this.agent.time(AgentConstants.SECOND) - movableExt.getLastMoveTime());
    // A speed of 0 imposes no limit, and the whole angle is returned.
    if (actualSpeed == 0 || Math.abs(angle) <= canRotate) {
      return angle;
    } else {
      return Math.signum(angle) * canRotate;
    }
  }

  /**
   * Returns rotation speed in given units
   */
  double getRotationSpeed(final RotationSpeedUnits units) {
    // Converts from the stored RPM value to the requested units.
    return AgentConstants.RPM.convertTo(rotationSpeed, units);
  }

  /**
   * Sets maximum rotation speed in given units
   */
  void setRotationSpeed(final double rotationSpeed, final RotationSpeedUnits units) {
    // Converts the given value back to RPM for storage.
    this.rotationSpeed = units.convertTo(rotationSpeed, AgentConstants.RPM);
  }

  Agent getAgent() {
    return agent;
  }

  RouteLocationDelegate getMotionTracker() {
    return motionTracker;
  }

  MovingEntityDelegate getMovableExt() {
    return movableExt;
  }

  BoundingShapeDelegate getGeometry() {
    return geometry;
  }

  public TransporterExtension getTransporterExt() {
    return transporterExt;
  }

  public IIntersectableShape getBoundingShape() {
    return geometry.getShape();
  }
}
