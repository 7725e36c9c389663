/*
 * Per-agent state for free-space transporter movement: it ties the agent to its controller,
 * transporter extension, command registry and an OrcaMotionController, and tracks the start
 * position, stop and obstruction times and a deadlock record. The movement callbacks and setSpeed
 * forward to the owning controller with this object as argument, while advance steps the motion
 * model by a time delta. Deadlock handling follows a sequence: recordPosition stamps time and
 * point, block marks the record active with its blockers and level, and isDeadlockTimedOut,
 * releaseIfStale or resetDeadlock then inspect or clear it.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.XYZRouteLocation;

import java.io.Serializable;
import java.util.List;

class FreeSpaceMovementData implements ITransporterMovementData {

    private static final long serialVersionUID = 1L;

    //-----------------------
    // controller
    @MireMexCustomSerialization
    final transient FreeSpaceMovementController controller;

    //-----------------------
    // agent
    @MireMexCustomSerialization
    final transient Agent agent;
    @MireMexCustomSerialization
    final transient TransporterExtension extension;
    @MireMexCustomSerialization
    final transient CommandRegistry commandRegistry;

    //-----------------------
    // movement
    final OrcaMotionController motionState;
    /**
     * Created lazily by getMovementState and reused for the life of this object.
     */
    private FreeSpaceMovementController.MovementTracker cachedMovementState;
    Point startPosition;
    double stopTime = -1.0D;
    double obstructedSince = -1.0D;

    //-----------------------
    // blocked
    BlockingState deadlockState;

    //-----------------------
    // utility
    IRouteLocation routeLocation;
    /**
     * Plain flag set through setBlocked; it is separate from the deadlock record.
     */
    private boolean blocked;

    FreeSpaceMovementData(FreeSpaceMovementController controller, Agent agent) {
        this.controller = controller;
        this.agent = agent;
        this.extension = TransporterExtension.ext(agent);
        this.commandRegistry = CommandRegistry.get(agent);
        this.motionState = new OrcaMotionController(agent);
        this.routeLocation = new XYZRouteLocation(agent.getLevel(), agent.getPosition());
        this.deadlockState = new BlockingState();

        // Called last, once every collaborator exists, so the start position and unset times are
        // initialised from the live extension.
        reset();
    }

    /**
     * A stopTime and obstructedSince of -1 mean that neither is set.
     */
    void reset() {
        this.startPosition = this.extension.getAgent().getPosition();
        stopTime = -1.0D;
        obstructedSince = -1.0D;
        // Also clears the deadlock record, so a reset never leaves a stale block active.
        resetDeadlock();
    }

    boolean hasCargoInTransit() {
        Position cargoPosition = this.extension.getCargoPosition();
        // Cargo counts as in transit only while delivering or going to an agent, and only when its
        // x or y is non-zero; cargo exactly at (0, 0) reads as none.
        if (this.extension.getState() == TransporterState.DELIVERING || this.extension.getState() == TransporterState.GOING_TO_AGENT) {
            return cargoPosition.x != 0.0 || cargoPosition.y != 0.0;
        }
        return false;
    }

    public FreeSpaceMovementController getController() {
        return controller;
    }

    @Override
    public double getSpeed(SpeedUnits units) {
        // The motion model reports speed in meters per second, which is converted to the requested
        // units.
        return AgentConstants.MPS.convertTo(this.motionState.getCurrentSpeed(), units);
    }

    @Override
    public void setSpeed(double speed, SpeedUnits speedUnits) {
        controller.setSpeed(this, speed, speedUnits);
    }

    @Override
    public double getDistance(LengthUnits units) {
        return motionState.getDistanceIn(units);
    }

    @Override
    public void onMovementStart() {
       controller.releaseRouteLocation(this);
    }

    @Override
    public void onMovementStop() {
       controller.syncAcceleration(this);
    }

    @Override
    public void onTargetReached() {
       controller.syncDeceleration(this);
    }

    @Override
    public void onArrival() {
       controller.syncBaseSpeed(this);
    }

    @Override
    public void onTransporterStateChanged() {
       controller.onMovementChanged(this);
    }

    public IRouteLocation getRouteLocation() {
        Position point = routeLocation.getPosition();
        // The motion state is given the route location's own position object, so the same
        // IRouteLocation instance is returned on each call; a non-finite x or y raises a
        // FleetException instead of returning a bad location.
        this.motionState.getPosition(point);
        if (Double.isFinite(point.x) && Double.isFinite(point.y)) {
            return routeLocation;
        } else {
            throw new TransporterFleet.FleetException(agent, "Calculated location is NaN");
        }
    }

    void advance(double dt) {
        motionState.step(dt);
    }

    void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    boolean isBlocked() {
        return blocked;
    }

    FreeSpaceMovementController.MovementTracker getMovementState() {
        if (cachedMovementState == null) {
            cachedMovementState = new FreeSpaceMovementController.MovementTracker();
        }
        return cachedMovementState;
    }

    boolean isDeadlocked() {
        return deadlockState.active;
    }

    /**
     * Only an active record can name blockers; an inactive one answers false for any agent.
     */
    boolean isBlockedBy(Agent blocker) {
        if (deadlockState.active) {
            return deadlockState.blockingAgents.contains(blocker);
        } else {
            return false;
        }
    }

    /**
     * Stamps the current model time in seconds and copies the point's coordinates into the
     * record's own Point.
     */
    void recordPosition(Point point) {
        deadlockState.blockTime = agent.time(AgentConstants.SECOND);
        deadlockState.blockPoint.setLocation(point);
    }

    /**
     * Stores the list by reference, and a later reset clears that same list, so callers must not
     * keep using it afterwards.
     */
    void block(List<Agent> blockers, int level) {
        deadlockState.active = true;
        deadlockState.blockingAgents = blockers;
        deadlockState.blockLevel = level;
    }

    Point getRecordedPoint() {
        return deadlockState.blockPoint;
    }

    void resetDeadlock() {
        deadlockState.reset();
    }

    void releaseIfStale(int level) {
        if (!deadlockState.active) {
            return;
        }

        // Released only when the given level is more than one above the recorded level; e.g.
        // blockLevel 3 is cleared at level 5 but kept at 4.
        if (level > deadlockState.blockLevel + 1) {
            deadlockState.reset();
        }
    }

    /**
     * Returns false with no record or no fleet; otherwise it is true once the block has lasted at
     * least the free-space deadlock timeout from MHLSettings.
     */
    boolean isDeadlockTimedOut() {
        if (deadlockState == null) {
            return false;
        }
        if (this.extension.getFleet() == null) {
            return false;
        }

        double time = agent.time(AgentConstants.SECOND);
        double duration = time - deadlockState.blockTime;
        extension.getFleet().getSettings();
        if (MHLSettings.FREE_SPACE_AREA_DEADLOCK_DETECTION_TIMEOUT <= duration) {
            return true;
        }

        return false;
    }

    @Override
    public AgentMovementListener getListener() {
        return getController();
    }

    /**
     * Deadlock record; the blocking agents are transient with custom serialization, so only the
     * flag, time, point and level go through default serialization.
     */
    private static class BlockingState implements Serializable {

        private static final long serialVersionUID = 1L;

        boolean active;

        @MireMexCustomSerialization
        transient List<Agent> blockingAgents;
        double blockTime;
        Point blockPoint = new Point();
        int blockLevel;

        BlockingState() {
            reset();
        }

        void reset() {
            // The hex literal is the int value -2.
            blockLevel = 0xfffffffe;
            blockTime = -1.0;
            active = false;

            // Clears the list before dropping the reference, which also empties the list that was
            // passed to block.
            if (blockingAgents != null) {
                blockingAgents.clear();
                blockingAgents = null;
            }
        }
    }
}
