/*
 * Drives a transporter agent's motion with a kinematic model that works in meters and seconds.
 * Alongside it, an ORCA solver agent works in pixels. The constructor seeds both from the agent's
 * speed, rotation and position and from the transporter's limits. step advances the model to the
 * given time, applies any pending base speed once, then pushes the model's velocity and look-ahead
 * horizons to the ORCA agent. Position reads convert model meters to pixels with the space's
 * current scale and reuse a cached model position until simulation time moves on.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.routing.IRouteLocation;

import java.io.Serializable;
import java.util.Objects;

/**
 * ORCA motion controller
 */
class OrcaMotionController implements Serializable {

    @MireMexCustomSerialization
    private final transient Agent agent;

    @MireMexCustomSerialization
    private final transient TransporterExtension transporterExt;

    private ORCASolver.SolverAgent orcaAgent;

    private MotionState kinematicModel;

    /**
     * Simulation time in seconds at which cachedPosition was last computed.
     */
    private double lastUpdateTime;

    /**
     * Holds the model position in meters; getPosition scales it to pixels on each read.
     */
    private Position cachedPosition;

    /**
     * Kept in pixels, since it is built from a node point and moveTo copies its pixel argument
     * into it.
     */
    Position homePosition;

    boolean active;

    /**
     * Set by setPendingBaseSpeed and cleared by advance, so a pending base speed is applied
     * exactly once.
     */
    private boolean hasPendingBaseSpeed = false;

    private double pendingBaseSpeed;

    /**
     * Both scales are fixed at construction; predictPosition, getPosition and updateGeometry read
     * the scale again from the space.
     */
    double metersPerPixel;

    double pixelsPerMeter;

    private Point targetPoint = null;

    /**
     * This value and angularVelocity are only stored by setInputs and returned by getters within
     * this class.
     */
    private double linearAcceleration = 0;

    private double angularVelocity = 0;

    void setTargetPoint(Point targetPoint) {
        this.targetPoint = targetPoint;
    }

    Point getTargetPoint() {
        return targetPoint;
    }

    void setInputs(double linearAcceleration, double angularVelocity) {
        this.linearAcceleration = linearAcceleration;
        this.angularVelocity = angularVelocity;
    }

    void setUrgentStop(boolean urgentStop) {
        this.urgentStop = urgentStop;
    }

    double getLinearAcceleration() {
        return linearAcceleration;
    }

    double getAngularVelocity() {
        return angularVelocity;
    }

    /**
     * Starts true until setUrgentStop changes it.
     */
    private boolean urgentStop = true;

    boolean isUrgentStop(){
        return urgentStop;
    }

    OrcaMotionController(Agent agent) {
        this.agent = agent;
        this.transporterExt = TransporterExtension.ext(agent);

        // For example, at 10 pixels per meter, metersPerPixel is 0.1.
        pixelsPerMeter = agent.getSpace().toPixels(1, AgentConstants.METER);
        metersPerPixel = 1 / pixelsPerMeter;

        double speedScalarMPS = MovingEntityDelegate.getDelegate(agent).getSpeed();
        double rotation = agent.getRotation();

        // Splits the scalar speed in m/s along the agent's rotation, then scales it to pixels per
        // second for the ORCA agent.
        double speedX = speedScalarMPS * Math.cos(rotation);
        double accY = speedScalarMPS * Math.sin(rotation);

        Point velocity = new Point(speedX * pixelsPerMeter, accY * pixelsPerMeter);

        double boundingRadius = AgentUtils.getHalfWidthInPixels( agent );
        double maxLinearSpeed = transporterExt.getMaximumSpeed(AgentConstants.MPS);

        orcaAgent = new ORCASolver.SolverAgent(agent, velocity, new Position(), boundingRadius, 1f, 3f);

        MotionLimits motionLimits = new MotionLimits(maxLinearSpeed, Math.PI / 3,
                transporterExt.getAcceleration(AgentConstants.MPS_SQ),
                transporterExt.getDeceleration(AgentConstants.MPS_SQ));

        // Initialize roto-translational kinematic model with start parameters
        kinematicModel = new DifferentialDriveKinematicModel(agent.time(AgentConstants.SECOND),
                agent.getX() * metersPerPixel, agent.getY() * metersPerPixel,
                agent.getRotation(),
                speedScalarMPS,
                0,
                motionLimits);

        // The cached position is computed at the current time right away, so the first getPosition
        // call has valid data.
        lastUpdateTime = agent.time(AgentConstants.SECOND);

        cachedPosition = new Position();
        kinematicModel.positionAt(agent.time(AgentConstants.SECOND), cachedPosition);

        // The home pose is the point of the node the transporter occupies, with the transporter's
        // home rotation.
        homePosition = new Position(transporterExt.getNodeOccupancy().getNode().getPoint(), transporterExt.getHomeRotation(), 0);
    }

    ORCASolver.SolverAgent getOrcaAgent() {
        return orcaAgent;
    }

    /**
     * Time is an offset in seconds from the current simulation time. Only x and y are scaled to
     * pixels; the rotation is left as the model gives it.
     */
    Position predictPosition(double time, Position position) {
        double simulationTimeSeconds = agent.time(AgentConstants.SECOND);
        double scaleFactor = agent.getSpace().toPixels(1, AgentConstants.METER);

        Position result = kinematicModel.positionAt(simulationTimeSeconds + time, position);
        result.x *= scaleFactor;
        result.y *= scaleFactor;

        return result;
    }

    void setPendingBaseSpeed(double baseSpeed) {
        hasPendingBaseSpeed = true;
        pendingBaseSpeed = baseSpeed;
    }

    public void setAcceleration(double acceleration) {
        kinematicModel.setMaxAcceleration(acceleration);
    }

    public void setDeceleration(double deceleration) {
        kinematicModel.setDeceleration(deceleration);
    }

    /**
     * The length of dir becomes the speed. The heading changes only for a non-zero dir, so a zero
     * vector stops the agent but keeps its previous heading. A differential-drive model also has
     * its acceleration and turn rate reset to zero.
     */
    void setTargetDirection(Point dir) {
        kinematicModel.speed = ORCASolver.length(dir);
        if (kinematicModel.speed != 0) {
            kinematicModel.heading = ORCASolver.angle(dir);
        }

        if (kinematicModel instanceof DifferentialDriveKinematicModel) {
            ((DifferentialDriveKinematicModel) kinematicModel).acceleration = 0;
            ((DifferentialDriveKinematicModel) kinematicModel).turnRate = 0;
        }
    }

    /**
     * Sets the turn rate, clamped by the motion profile limit.
     */
    void setTurnRate(double turnRate) {
        // Keeps the sign and clamps the magnitude to profile.maxTurnRate, e.g. −2 with maxTurnRate
        // 0.5 gives −0.5.
        kinematicModel.turnRate = Math.signum(turnRate) * Math.min(Math.abs(turnRate), kinematicModel.profile.maxTurnRate);
    }

    @Deprecated
    void setSpeedDirect(double speed) {
        kinematicModel.setSpeed(speed);
    }

    /**
     * The model is advanced to the current time before the new parameters are set, so they take
     * effect from now rather than from the model's last time.
     */
    void applyInputs(double[] inputs) {
        kinematicModel.advance(agent.time(AgentConstants.SECOND));
        kinematicModel.setParameters(inputs);
    }


    /**
     * With stop time t = v/a, the distance is v·t − a·t²/2 = v²/(2a). For example, at 2 m/s and a
     * deceleration of 1 m/s², t = 2 s and the distance is 4 − 2 = 2 m.
     */
    double getBrakingDistance() {
        double rate = kinematicModel.profile.maxDeceleration;
        double speed = getCurrentSpeed();

        double period = speed / rate;
        return -rate * ORCASolver.square(period) / 2 + speed * period;
    }

    /**
     * The agent counts as home when its route location lies within the ORCA radius of homePosition
     * in the 2D plane. A null route location throws a NullPointerException with the given message.
     */
    boolean isAtHomePosition() {
        IRouteLocation position = RouteLocationDelegate.getExtension(agent).getRouteLocation();
        Objects.requireNonNull(position, "Invalid cached position state");
        if (position.getPosition().distance2D(homePosition) < orcaAgent.radius) {
            return true;
        }
        return false;
    }

    /**
     * Equals maxSpeed²/(2·deceleration), by the same formula as getBrakingDistance.
     */
    double getDecelerationDistance() {
        double maxSpeed = kinematicModel.profile.maxSpeed;
        double deceleration = kinematicModel.profile.maxDeceleration;
        double brakingTime = maxSpeed / deceleration;
        return -deceleration * ORCASolver.square(brakingTime) / 2 + maxSpeed * brakingTime;
    }

    /**
     * The time needed to stop from the current speed at maximum deceleration; for example, 2 m/s
     * at 1 m/s² gives 2 s. updateGeometry uses it for the ORCA agent horizon.
     */
    double getRemainingTime() {
        double deceleration = kinematicModel.profile.maxDeceleration;
        double speed = getCurrentSpeed();
        return speed / deceleration;
    }

    /**
     * Place device at position
     *
     * @param point position, or null to keep current. Units are pixels.
     */
    void moveTo(Point point) {

        // The pixel point is scaled to meters before the model is placed, and a null point is
        // passed as null. The cache and lastUpdateTime are refreshed at once, so the getPosition
        // call for a null point reads the newly placed position.
        double modelTime = agent.time(AgentConstants.SECOND);

        Point p = null;
        if (point != null) {
            p = PointCalculator.scale(metersPerPixel, point, null);
        }

        kinematicModel.placeAt(modelTime, p);
        kinematicModel.positionAt(modelTime, cachedPosition);
        lastUpdateTime = modelTime;
        if (point != null) {
            homePosition.setLocation(point);
        } else {
            getPosition(homePosition);
        }
    }

    MotionLimits getMotionProfile() {
        return kinematicModel.profile;
    }

    Class getModelClass() {
        return kinematicModel.getClass();
    }

    double getHeading() {
        return kinematicModel.heading;
    }

    double getCurrentSpeed() {
        double currentTime = agent.time(AgentConstants.SECOND);
        // Until the current time passes the model's time, the stored speed is returned instead of speedAt.
        if (kinematicModel.time < currentTime) {
            return kinematicModel.speedAt(currentTime);
        }
        return kinematicModel.speed;
    }

    /**
     * The model position is recomputed only when simulation time has moved past the last update,
     * so repeated reads at the same time reuse the result.
     */
    private Position getCachedPosition() {
        double time = agent.time(AgentConstants.SECOND);
        if (lastUpdateTime < time) {
            kinematicModel.positionAt(time, cachedPosition);
            lastUpdateTime = time;
        }
        return cachedPosition;
    }

    /**
     * Return device position
     *
     * @param cache position holder, or null to create a new one
     * @return the position specified by cache
     */
    Position getPosition(Position cache) {
        // Only x, y and rotation come from the model; z and the vertical rotation are taken from
        // the agent.
        double scaleFactor = agent.getSpace().toPixels(1, AgentConstants.METER);
        Position pos = getCachedPosition();

        Position result = cache;
        if (cache == null) {
            result = new Position();
        }

        result.setLocation(pos.x * scaleFactor, pos.y * scaleFactor, agent.getZ());
        result.setRotation(pos.rotation);
        result.setVerticalRotation(agent.getVerticalRotation());
        return result;
    }

    /**
     * Change the ORCA heading and velocity.
     *
     * @param speed velocity size
     * @param angle direction to move
     */
    void setAgentVelocity(double speed, double angle) {
        orcaAgent.setPose(speed, angle);
    }

    double getRadius() {
        return orcaAgent.radius;
    }

    /**
     * Converts the model velocity at stepTime to pixels. The agent horizon is at least 0.5 s. The
     * obstacle horizon is at least the time needed to turn through π at the maximum turn rate. For
     * example, with a remaining time of 2 s and a turn rate of 1 rad/s, the horizons are 2 s and
     * about 3.14 s.
     */
    private void updateGeometry(double stepTime) {
        double scaleFactor = agent.getSpace().toPixels(1, AgentConstants.METER);

        // Update agent velocity
        orcaAgent.velocity.setLocation(kinematicModel.velocityXAt(stepTime) * scaleFactor,
                kinematicModel.velocityYAt(stepTime) * scaleFactor);

        double remainingTime = getRemainingTime();

        double agentHorizon = Math.max(remainingTime, 0.5);
        double obstacleHorizon = Math.max(Math.PI / getMotionProfile().maxTurnRate, agentHorizon);

        orcaAgent.setAgentHorizon(agentHorizon);
        orcaAgent.setObstacleHorizon(obstacleHorizon);
    }

    /**
     * The pending base speed is set after the model is advanced, so it applies from stepTime
     * onward and not retroactively.
     */
    private void advance(double stepTime) {
        kinematicModel.advance(stepTime);

        if (hasPendingBaseSpeed) {
            hasPendingBaseSpeed = false;
            kinematicModel.setBaseSpeed(pendingBaseSpeed);
        }
    }

    /**
     * stepTime is an absolute simulation time in seconds, passed to the same advance as the
     * agent's time in applyInputs. Advancing first lets updateGeometry read the velocity at that
     * time.
     */
    void step(double stepTime) {
        advance(stepTime);
        updateGeometry(stepTime);
    }

    /**
     * The model's total travelled length in meters is converted to the requested units.
     */
    public double getDistanceIn(LengthUnits units) {
        return AgentConstants.METER.convertTo(kinematicModel.totalLength(), units);
    }
}
