/*
 * Wraps a kinematic model that works in meters and seconds and converts to and from the agent's
 * pixel space through pixelsPerMeter and its inverse. An ORCA constraint, whose velocity and time
 * horizons are refreshed on every update, and a reference position in pixels, which isAtTarget
 * compares against, sit alongside the model. Each step, update(time) moves the model to that time,
 * applies a pending total time once if one was set, and then refreshes the ORCA velocity.
 * fillPosition and predictPosition read positions back in pixels. localPosition caches the model's
 * position in meters and is recomputed only when simulation time has moved past lastUpdateTime.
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

class TransporterKinematics implements Serializable {

	@MireMexCustomSerialization
	private final transient Agent agent;
	@MireMexCustomSerialization
	private final transient TransporterExtension extension;
	private ORCASolver.ORCAConstraint orcaAgent;

	private MotionBase kinematicModel;
	private double lastUpdateTime;

	/**
	 * Model position in meters, cached by updateLocation.
	 */
	private Position localPosition;
	/**
	 * Reference position in pixels: starts at the home location, is replaced by moveTo and
	 * resetPosition, and is compared against in isAtTarget.
	 */
	Position position;

	boolean hasTarget;
	/**
	 * Set by setPendingDelta and consumed exactly once by the next update.
	 */
	private boolean hasPendingDelta = false;
	private double pendingDelta;

	double inversePixelsPerMeter;
	double pixelsPerMeter;

	private Point point = null;

	/**
	 * Preferred velocity and enabled are only stored and read back through their accessors within
	 * this class.
	 */
	private double preferredVelocityX = 0;

	private double preferredVelocityY = 0;

	private boolean enabled = true;

	void setPoint(Point point){
		this.point = point;
	}

	Point getPoint2(){
		return point;
	}

	void setPreferredVelocity(double preferredVelocityX, double preferredVelocityY){
		this.preferredVelocityX = preferredVelocityX;
		this.preferredVelocityY = preferredVelocityY;
	}

	void setEnabled(boolean enabled){
		this.enabled = enabled;
	}

	double getPreferredVelocityX(){
		return preferredVelocityX;
	}

	double getPreferredVelocityY(){
		return preferredVelocityY;
	}

	boolean isEnabled(){
		return enabled;
	}

	/**
	 * The model is built in meters from the agent's pixel coordinates, while the ORCA constraint
	 * takes pixels: a scaled direction vector and a radius equal to half the width.
	 */
	TransporterKinematics(Agent agent) {
		this.agent = agent;
		this.extension = TransporterExtension.ext(this.agent);
		pixelsPerMeter = agent.getSpace().toPixels(1, AgentConstants.METER);
		inversePixelsPerMeter = 1 / pixelsPerMeter;
		double speed = MovingEntityDelegate.getDelegate(agent).getSpeed();
		double heading = agent.getRotation();
		// Example: speed 2 m/s, heading 0 and 10 pixels per meter give a direction of (20, 0).
		double dirX = speed * Math.cos(heading);
		double dirY = speed * Math.sin(heading);
		Point direction = new Point(dirX * pixelsPerMeter, dirY * pixelsPerMeter);
		double radius = MaterialHandlingUtils.getHalfWidthPixels(agent);
		double maxSpeed = extension.getMaximumSpeed(AgentConstants.MPS);
		orcaAgent = new ORCASolver.ORCAConstraint(extension,
			direction, new Position(), radius, 1, 3);
		// second argument is pi / 3
		MotionLimits motionLimits = new MotionLimits(
			maxSpeed, 1.0471975511965976,
			extension.getAcceleration(AgentConstants.MPS_SQ),
			extension.getDeceleration(AgentConstants.MPS_SQ)
		);

		this.kinematicModel = new DifferentialDriveKinematicModel(
				agent.time(AgentConstants.SECOND),
				agent.getX() * inversePixelsPerMeter,
				agent.getY() * inversePixelsPerMeter,
				agent.getRotation(),
				speed,
				0,
				motionLimits);
		
		// With trailers, the model's duration is set from the last trailer's offset.
		if (TuggerUtils.hasTrailers(extension)){
			TrailerDelegate trailerDelegate = (TrailerDelegate) extension.tugger().getLastTrailer().ext(TrailerDelegate.class);
			kinematicModel.setDuration(trailerDelegate.getOffset());
		}
		
		lastUpdateTime = agent.time(AgentConstants.SECOND);
		localPosition = new Position();
		kinematicModel.positionAt(this.agent.time(AgentConstants.SECOND), localPosition);
		// The reference position starts at the home location and home rotation, not at the agent's
		// current location.
		position = new Position(this.extension.getHomeInfo().getLocation().getPoint(),
			this.extension.getHomeRotation(), 0);
	}

	ORCASolver.ORCAConstraint getOrcaAgent() {
		return orcaAgent;
	}

	/**
	 * Predicts the position (in pixels) after the given time from now.
	 */
	Position predictPosition(double time, Position position){
		double currentTime = agent.time(AgentConstants.SECOND);
		Position result = kinematicModel.positionAt(currentTime + time, position);
		result.x *= pixelsPerMeter;
		result.y *= pixelsPerMeter;
		return result;
	}

	/**
	 * The value waits until update has moved the model to the new time, and is then applied
	 * through setTotalTime.
	 */
	void setPendingDelta(double timeToReachTarget) {
		hasPendingDelta = true;
		this.pendingDelta = timeToReachTarget;
	}

	public void setTargetSpeed(double speed){
		kinematicModel.setMaxAcceleration(speed);
	}

	public void setTargetRotation(double rotation){
		kinematicModel.setMaxSpeed(rotation);
	}

	/**
	 * The vector's length goes into totalTime and, when non-zero, its angle into currentSpeed. A
	 * zero vector has no direction, so the previous angle is kept.
	 */
	void setTargetPoint(Point point) {
		kinematicModel.totalTime = ORCASolver.vectorLength(point);
		if (kinematicModel.totalTime != 0){
			kinematicModel.currentSpeed = ORCASolver.vectorAngle(point);
		}

		if(kinematicModel instanceof DifferentialDriveKinematicModel) {
			((DifferentialDriveKinematicModel)kinematicModel).angularAcceleration = 0;
			((DifferentialDriveKinematicModel)kinematicModel).maxAcceleration = 0;
		}
	}

	/**
	 * Keeps the sign and caps the magnitude at limits.minSpeed. Example: -5 with minSpeed 2 gives
	 * -2.
	 */
	void limitSpeed(double distance) {
		distance = Math.signum(distance) * Math.min(Math.abs(distance), kinematicModel.limits.minSpeed);
		kinematicModel.maxAcceleration = distance;
	}

	@Deprecated
	void applyRotation(double delta) {
		kinematicModel.setLegacyDuration(delta);
	}

	/**
	 * The model is first moved to the current time so the new profile starts from the present
	 * state.
	 */
	void advance(double[] profile) {
		kinematicModel.moveTo(agent.time(AgentConstants.SECOND));
		kinematicModel.setProfile(profile);
	}

	/**
	 * stopTime = v/d and the result is v*t - d*t²/2 = v²/(2d), with limits.maxAcceleration as d.
	 * Example: v = 2, d = 1 gives t = 2 and 4 - 2 = 2.
	 */
	double getBrakingDistance() {
		double deceleration = kinematicModel.limits.maxAcceleration;
		double speed = getCurrentSpeed();
		double stopTime = speed / deceleration;
		return (deceleration * ORCASolver.square(stopTime)) / (-2) + speed * stopTime;
	}

	/**
	 * Throws NullPointerException if no location is cached; otherwise compares the pixel distance
	 * to the avoidance radius.
	 */
	boolean isAtTarget() {
		IRouteLocation currentPosition = RouteStateCache.of(agent).getCachedLocation();
		Objects.requireNonNull(currentPosition, "Invalid cached position state");
		double distance = currentPosition.getPosition().distance2D(position);
		return (distance < orcaAgent.radius);
	}

	double getMaxBrakingDistance() {
		double speed = kinematicModel.limits.startSpeed;
		double deceleration = kinematicModel.limits.maxAcceleration;
		double stopTime = speed / deceleration;
		// An infinite deceleration makes stopTime 0, and infinity times 0 is NaN, so 0 is returned
		// directly.
		if (deceleration == Double.POSITIVE_INFINITY) return 0;
		return (deceleration * ORCASolver.square(stopTime)) / (-2) + speed * stopTime;
	}

	/**
	 * A zero deceleration gives an infinite time for a non-zero speed.
	 */
	double getTimeToStop() {
		double deceleration = kinematicModel.limits.maxAcceleration;
		double startSpeed = getCurrentSpeed();
		return startSpeed / deceleration;
	}

	/**
	 * point is in pixels. It is scaled to meters for the model, keeping rotation and vertical
	 * rotation when it is a Position. With a null point, the model is placed with null and the
	 * reference position is refilled from the model.
	 */
	void moveTo(Point point) {
		double currentTime = agent.time(AgentConstants.SECOND);
		// the kinematic model works in meters
		Point scaledPoint = null;
		if (point != null) {
			if (point instanceof Position) {
				scaledPoint = new Position(PointCalculator.scale(inversePixelsPerMeter,
						point, null),
					((Position) point).getRotation(),
					((Position) point).getVerticalRotation()
				);
			} else {
				scaledPoint = PointCalculator.scale(inversePixelsPerMeter, point, null);
			}
		}
		kinematicModel.placeAt(currentTime, scaledPoint);

		if (point != null) {
			position.setLocation(point);
			if (point instanceof Position) {
				position.setRotation(((Position)point).getRotation());
				position.setVerticalRotation(((Position)point).getVerticalRotation());
			}
		} else {
			fillPosition(position);
		}
	}

	MotionLimits getMotionLimits() {
		return kinematicModel.limits;
	}

	Class getModelClass() {
		return kinematicModel.getClass();
	}

	/**
	 * Returns the model's currentSpeed field, the same field written by setRotation,
	 * setTargetPoint and resetPosition.
	 */
	double getHeading() {
		return kinematicModel.currentSpeed;
	}

	/**
	 * Updates the model, the reference position and the cached localPosition together so later
	 * reads agree.
	 */
	void setRotation(double rotation) {
		kinematicModel.setCurrentSpeed(rotation);
		position.rotation = rotation;
		localPosition.setRotation(rotation);
	}


	/**
	 * @return current speed in meters per second
	 */
	double getCurrentSpeed() {
		double currentTime = agent.time(AgentConstants.SECOND);
		if (kinematicModel.startOffset < currentTime) {
			return kinematicModel.getSpeedAt(currentTime);
		} else {
			return kinematicModel.totalTime;
		}
	}

	/**
	 * Recomputes only when time has advanced, so repeated reads within one time step reuse the
	 * cache; z always comes from the agent.
	 */
	private Position updateLocation() {
		double currentTime = agent.time(AgentConstants.SECOND);
		if (lastUpdateTime < currentTime) {
			kinematicModel.positionAt(currentTime, localPosition);
			lastUpdateTime = currentTime;
		}
		localPosition.z = this.agent.getZ();
		return localPosition;
	}

	/**
	 * Stores the caller's Position object itself, not a copy. Pixel x and y are divided by
	 * pixelsPerMeter into endOffset and maxSpeed, and rotation goes into currentSpeed.
	 */
	protected void resetPosition(Position position) {
		kinematicModel.update();
		this.position = position;
		kinematicModel.endOffset = position.x / pixelsPerMeter;
		kinematicModel.maxSpeed = position.y / pixelsPerMeter;
		kinematicModel.currentSpeed = position.rotation;
	}

	Position getTrailerPosition(TrailerDelegate trailer) {
		return getTrailerPosition(trailer, 0);
	}

	/**
	 * Gets the position of a tugger trailer shifted back by the given distance
	 * @param trailer given tugger trailer
	 * @param speedDelta distance subtracted from the trailer offset
	 * @return trailer's position
	 */
	Position getTrailerPosition(TrailerDelegate trailer, double speedDelta) {
		// When these kinematics are not the tugger's own, the tugger's travelled distance plus the
		// trailer's remaining distance is also subtracted. Example: offset 6, moved 4, remaining 1
		// gives 1.
		double trailerOffset = trailer.getOffset();
		trailerOffset -= speedDelta;

		FreeSpaceMovementData tuggerMovementData = (FreeSpaceMovementData) extension.getMovableExtension().getMotion();
		if (tuggerMovementData != null && this != tuggerMovementData.kinematics) {
			double movedDistance = tuggerMovementData.kinematics
					.getDistance(agent.time(AgentConstants.SECOND), AgentConstants.METER);
			movedDistance += trailer.getRemainingDistance();
			trailerOffset -= movedDistance;
		}

		return getPositionAt(trailerOffset);
	}

	/**
	 * A null model result is passed through; z comes from the cached localPosition, which is not
	 * refreshed here.
	 */
	Position getPositionAt(double offset) {
		Position result = kinematicModel.positionAtOffset(agent.time(AgentConstants.SECOND), offset);
		if (result != null) {
			result.x *= pixelsPerMeter;
			result.y *= pixelsPerMeter;
			result.z = localPosition.getZ();
		}
		return result;
	}

	void setOffsetDistance(double offset) {
		kinematicModel.setDuration(offset);
	}

	/**
	 * A null target gets a new Position. When the model speed is positive and automatic vertical
	 * rotation is on, vertical rotation is levelled to 0; otherwise the agent's own value is kept.
	 */
	Position fillPosition(Position target) {
		Position sourcePosition = updateLocation();
		if (target == null) {
			target = new Position();
		}
		target.setLocation(
				sourcePosition.x * pixelsPerMeter,
				sourcePosition.y * pixelsPerMeter,
				agent.getZ()
			);
		target.setRotation(sourcePosition.rotation);
		if (kinematicModel.getSpeedAt(this.agent.time(AgentConstants.SECOND)) > 0){
			if (agent.isAutomaticVerticalRotation()){
				target.setVerticalRotation(0D);
			} else {
				target.setVerticalRotation(agent.getVerticalRotation());
			}
		} else {
			target.setVerticalRotation(agent.getVerticalRotation());
		}
		return target;
	}

	void setAgentVelocity(double x, double y) {
		orcaAgent.setPreferredVelocity(x, y);
	}

	double getAvoidanceRadius() {
		return orcaAgent.radius;
	}

	/**
	 * Avoidance horizon is the time to stop, but at least 0.5 s; the obstacle horizon is at least
	 * π / minSpeed and at least the avoidance horizon. Example: 0.2 s to stop and minSpeed 2 give
	 * 0.5 and about 1.57.
	 */
	private void updateVelocity(double timeProjection) {
		orcaAgent.velocity.setLocation(kinematicModel.getTimeAt(timeProjection) * pixelsPerMeter,
			kinematicModel.getDistanceAt(timeProjection) * pixelsPerMeter);
		double avoidanceTimeProjection = Math.max(getTimeToStop(), 0.5);
		double obstacleTimeProjection = Math.max(Math.PI / getMotionLimits().minSpeed, avoidanceTimeProjection);
		orcaAgent.setTimeHorizon(avoidanceTimeProjection);
		orcaAgent.setObstacleTimeHorizon(obstacleTimeProjection);
	}

	private void applyPendingDelta(double globalContact){
		kinematicModel.moveTo(globalContact);
		if (hasPendingDelta) {
			hasPendingDelta = false;
			kinematicModel.setTotalTime(pendingDelta);
		}
	}

	/**
	 * The pending total time is applied before the velocity refresh, so the ORCA velocity reflects
	 * it in the same step.
	 */
	void update(double globalContact) {
		applyPendingDelta(globalContact);
		updateVelocity(globalContact);
	}

	void start() {
		kinematicModel.update();
	}

	void stop() {
		kinematicModel.stop();
	}

	/**
	 * Converts the model's getAccelerationAt value from meters; FreeSpaceMovementData uses it as
	 * the travelled length.
	 */
	public double getDistance(double time, LengthUnits lengthUnits) {
		return AgentConstants.METER.convertTo(kinematicModel.getAccelerationAt(time), lengthUnits);
	}

	public double getSideDistance(double time, LengthUnits lengthUnits) {
		return AgentConstants.METER.convertTo(kinematicModel.getPositionAt(time), lengthUnits);
	}
}
