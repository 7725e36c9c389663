/*
 * Holds the per-agent state of a transporter moving in free space and forwards lifecycle calls
 * (start, stop, reset, resume, state change, speed) to a shared FreeSpaceMovementController. A
 * TransporterKinematics built from the agent supplies position, speed and travelled distance.
 * moveAlong advances it each step, tidies trailer lifts and the last-trailer movement for tuggers,
 * and then updates the exit watchers. Route locations come from the FREE_SPACE_SEND_TO command in
 * the agent's command queue. Watchers queued by addExitWatcher are fed the travelled distance and
 * removed once done.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.XYZRouteLocation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

class FreeSpaceMovementData extends AbstractTransporterMovementData {
	private static final long serialVersionUID = 1L;

	/**
	 * Excluded from default Java serialization by transient; the annotation marks it for the
	 * engine's own handling, as with level.
	 */
	@MireMexCustomSerialization
	final transient FreeSpaceMovementController movementController;
	@MireMexCustomSerialization
	final transient Level level;
	final TransporterKinematics kinematics;
	private FreeSpaceMovementController.ControllerState state;
	Point position;
	/**
	 * -1 means no update recorded yet; resetMovement restores both values to -1.
	 */
	double lastUpdate = -1;
	double lastDistance = -1;
	IRouteLocation routeLocation;

	private boolean transferred;
	/**
	 * A LinkedList, so removing finished watchers through the iterator in notifyPendingExits costs
	 * constant time per removal.
	 */
	private Collection<ExitWatcher> pendingExits = new LinkedList<>();

	/**
	 * Kinematics are created before anything reads them, and registration with MovementRegistry is
	 * the last step, so the registry receives a fully set-up instance.
	 */
	FreeSpaceMovementData(
		final FreeSpaceMovementController movementController,
		final Agent agent, final Level level) {
		super(agent);
		this.movementController = movementController;
		this.level = level;
		this.kinematics = new TransporterKinematics(agent);
		this.routeLocation = new XYZRouteLocation(agent.getLevel(), agent.getPosition());
		resetMovement();
		MovementRegistry.register(this);
	}

	Level getLevel() {
		return level;
	}

	void resetMovement() {
		this.position = transporterExt.getAgent().getPosition();
		this.lastUpdate = -1;
		this.lastDistance = -1;
		resetAligned();
	}

	/**
	 * Returns true only when all of these hold: rotation is enabled (automatic horizontal rotation
	 * or attached trailers), the state is DELIVERING or GOING_TO_AGENT, the transporter is not a
	 * tugger, and the cargo position is not at the origin.
	 */
	boolean isRotationRequired() {
		boolean rotationEnabled = agent.isAutomaticHorizontalRotation()
			|| TuggerUtils.hasTrailers(transporterExt);
		TransporterState transporterState = transporterExt.getState();
		boolean toCollectRequest = transporterState == TransporterState.DELIVERING
			|| transporterState == TransporterState.GOING_TO_AGENT;
		if (!rotationEnabled
			|| !toCollectRequest
			|| TuggerUtils.isTugger(transporterExt)) {
			return false;
		} else {
			Position cargoPosition = transporterExt.getCargoPosition();
			// A cargo position of (0, 0) gives false; an offset such as (1.5, 0) gives true.
			return !(cargoPosition.x == 0 && cargoPosition.y == 0);
		}
	}

	public FreeSpaceMovementController getMovementController() {
		return movementController;
	}

	@Override
	public double getSpeed(final SpeedUnits unit) {
		return AgentConstants.MPS.convertTo(kinematics.getCurrentSpeed(), unit);
	}

	@Override
	public void setSpeed(final double speed, final SpeedUnits unit) {
		movementController.setSpeed(this, speed, unit);
	}

	@Override
	public double getLength(final LengthUnits units) {
		// Travelled distance reported by the kinematics at the agent's current time in seconds.
		return kinematics.getDistance(agent.time(AgentConstants.SECOND), units);
	}

	public double getSideDistance(final LengthUnits units) {
		return kinematics.getSideDistance(agent.time(AgentConstants.SECOND), units);
	}

	@Override
	public void start2() {
		movementController.start(this);
	}

	@Override
	public void stop2() {
		movementController.stop(this);
	}

	@Override
	public void reset() {
		movementController.reset(this);
	}

	@Override
	public void resume() {
		movementController.resume(this);
	}

	@Override
	public void onTransporterStateChanged() {
		movementController.onStateChanged(this);
	}

	/**
	 * With no send command, the stored route location is returned as is. Otherwise a new location
	 * is built at the stored position, turned by one clamped step toward the command's target
	 * rotation.
	 */
	@Override
	IRouteLocation getRouteLocation() {
		FreeSpaceCommand command = getSendCommand();
		if (command == null){
			return routeLocation;
		}
		// rotation delta between the current rotation and the command's target rotation
		double rotation = agent.getRotation();
		double rotationDelta = MaterialHandlingUtils.wrapAngleSymmetric(MaterialHandlingUtils.getCommandTargetRotation(command) - rotation);
		// A zero remaining rotation with a command still marked as not aligned is an inconsistent
		// state, so it is raised as an error rather than returning a location.
		if (rotationDelta == 0 && command != null && !command.isRotationAligned()) {
			throw new RuntimeException("Internal error: transporter requires rotation but rotation target is reached");
		}
		// The result is a new XYZRouteLocation, so setting its rotation does not touch the stored
		// routeLocation object.
		Position position = new Position(routeLocation.getPosition());
		IRouteLocation result = new XYZRouteLocation(agent.getLevel(), position);
		// absolute rotation
		result.getPosition().setRotation(rotation + clampRotation(rotationDelta));
		return result;
	}

	@Override
	boolean isStopped() {
		return false;
	}

	/**
	 * While the transporter is rotating, the rotated location is returned. Otherwise the stored
	 * routeLocation's position is overwritten in place from the kinematics and the same object is
	 * returned, so callers holding it see later updates.
	 */
	public IRouteLocation getNextLocation(){
		if (transporterExt.isRotating()){
			return getRouteLocation();
		}

		Position position = routeLocation.getPosition();
		kinematics.fillPosition(position);

		// Rejects NaN and infinite coordinates before they reach routing.
		if (Double.isFinite(position.x) && Double.isFinite(position.y)){
			return routeLocation;
		} else {
			throw new TransporterFleet.FleetException(agent, "Calculated location is NaN");
		}
	}

	/**
	 * Returns null when the trailer has no current movement, has no level, or its kinematics give
	 * no position. The cast requires the trailer's movement to be a FreeSpaceMovementData.
	 */
	@Override
	public IRouteLocation getTrailerLocation(TrailerDelegate trailer) {
		XYZRouteLocation location = null;
		FreeSpaceMovementData currentMovement = (FreeSpaceMovementData) trailer.getCurrentMovement();
		if (currentMovement != null) {
			Position position = currentMovement.kinematics.getTrailerPosition(trailer);
			if (trailer.getLevel() != null && position != null) {
				location = new XYZRouteLocation(currentMovement.getLevel(), position);
			}
		}
		return location;
	}

	void moveAlong(double time) {
		kinematics.update(time);
		
		if (TuggerUtils.isTugger(getTransporterExt())){
			getTransporterExt().tugger().getTrailers()
					.forEach(trailer ->{
						TrailerDelegate trailerExt = TrailerDelegate.getTrailer(trailer);
						// Only clears the lift of trailers this transporter itself finds, and only
						// when a lift is set.
						if (getTransporterExt().findTrailer(trailerExt) != null && trailerExt.getLift() != null){
							trailerExt.setLift((Lift) null);
						}
					});
			if (!getTransporterExt().getTrailers().isEmpty()){
				Agent lastTrailer = getTransporterExt().tugger().getLastTrailer();
				ITransporterMovementData movementData = TrailerDelegate
						.getTrailer(lastTrailer)
						.getCurrentMovement();
				getTransporterExt().tugger().setLastTrailerMovement(movementData);
			}
		}

		// Runs after kinematics.update, so watchers compare against the distance at this step's
		// time.
		notifyPendingExits(time);
	}

	/**
	 * Returns null when no FREE_SPACE_SEND_TO command is queued; callers such as getRouteLocation
	 * and halt depend on that.
	 */
	FreeSpaceCommand getSendCommand() {
		CommandQueueExtension commandQueue = CommandQueueExtension.ofAgent(getAgent());
		return (FreeSpaceCommand) commandQueue.getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
	}

	@Override
	double getTargetDistance() {
		AbstractTransporterCommand command = getSendCommand();
		if (command != null && command.getCurrentMovement() != null){
			double distance = command.getCurrentMovement().distance(AgentConstants.METER)
					- getSideDistance(AgentConstants.METER);
			// past the end of the movement: use the straight distance to its end point
			if (distance < 0) {
				IMovement movement = command.getCurrentMovement();
				double remainingDistance = movement.distance(AgentConstants.METER);
				double effectiveDistance = remainingDistance;
				Position targetPos = movement.getLocationAtOffset2D(effectiveDistance,
					AgentConstants.METER, null
				).getPosition();
				double distance2D = command.getAgent2().getXYZ().distance2D(targetPos);
				return command.getAgent2().toLengthUnits(distance2D, AgentConstants.METER);
			}
			return distance;
		}
		return 0;
	}

	/**
	 * The distance is read once and shared by all watchers; watchers that report done are dropped
	 * during the same pass.
	 */
	private void notifyPendingExits(double time) {
		if (pendingExits.isEmpty()) return;
		Iterator<ExitWatcher> iterator = pendingExits.iterator();
		double distance = kinematics.getDistance(time, AgentConstants.METER);
		while(iterator.hasNext()) {
			ExitWatcher node = iterator.next();
			node.update(distance);
			if (node.isDone()) {
				iterator.remove();
			}
		}
	}

	void setTransferred(boolean value) {
		transferred = value;
	}

	boolean isTransferred() {
		return transferred;
	}

	/**
	 * Created lazily, so an instance whose state was never set gets a fresh ControllerState on
	 * first access.
	 */
	FreeSpaceMovementController.ControllerState getState() {
		if (state == null) {
			state = new FreeSpaceMovementController.ControllerState();
		}
		return state;
	}

	@Override
	void suspend() {
		newMovementState = MovementState.SUSPENDED;
	}

	void activate() {
		newMovementState = MovementState.ACTIVE;
	}

	@Override
	void startMovement() {
	}

	/**
	 * updateMovementState runs before the new state is chosen. With no command, or a command at
	 * its end, the state becomes NOT_ACTIVE. Otherwise it becomes ACTIVE unless the transporter is
	 * rotating, in which case newMovementState is left unchanged.
	 */
	@Override
	void halt() {
		updateMovementState();
		boolean shouldHalt = getSendCommand() == null || getSendCommand().isAtEnd();

		if (shouldHalt){
			newMovementState = MovementState.NOT_ACTIVE;
		} else if (!transporterExt.isRotating()){
			newMovementState = MovementState.ACTIVE;
		}
	}

	@Override
	Agent getOwner() {
		return null;
	}

	/**
	 * The watcher's isReady result becomes its done flag, so while the agent stays inside the
	 * restricted area it is retried on every step. The area is notified once the agent is outside.
	 */
	void addExitWatcher(AreaNode area, TrailerDelegate trailer) {
		pendingExits.add(new ExitWatcher(this, trailer) {
			@Override
			protected boolean isReady() {
				if (!TuggerUtils.isInRestrictedArea(FreeSpaceMovementData.this.agent, area)) {
					area.notifyReadyToExit(FreeSpaceMovementData.this.agent);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public String toString() {
		return agent.toString();
	}

	@Override
	AbstractTransporterCommand getCommand() {
		return getSendCommand();
	}

	@Override
	public AgentListener getListener() {
		return getMovementController();
	}

	/**
	 * Triggers a readiness check once a trailer's remaining offset has been covered by travel.
	 * offset is captured at creation: the transporter's travelled length, or the trailer's offset
	 * when no transporter is given.
	 */
	abstract static class ExitWatcher implements Serializable {

		@MireMexCustomSerialization
		private final transient FreeSpaceMovementData transporter;
		private final TrailerDelegate trailer;
		private final double offset;
		private boolean done = false;

		ExitWatcher(FreeSpaceMovementData transporter, TrailerDelegate trailer) {
			this.transporter = transporter;
			if (transporter == null) {
				this.offset = trailer.getOffsetMeters();
			} else {
				this.offset = transporter.getLength(AgentConstants.METER);
			}
			this.trailer = trailer;
		}

		protected abstract boolean isReady();

		/**
		 * When the trailer's leader moves with this watcher's transporter, the value is
		 * trailerOffset - (distance - offset). Example: offset 4 m, captured offset 10 m, distance
		 * 14 m gives 4 - 4 = 0, below 1E-4, so isReady runs. Otherwise the trailer's remaining
		 * distance is added to the distance instead.
		 */
		void update(double distance) {
			if (done) return;

			double trailerOffset = trailer.getOffsetMeters();
			
			ITransporterMovementData trailerMovement = (ITransporterMovementData) MovableExtension.of(trailer
					.getLeaderAgent()).getMovementData();
			
			double transportedDistance = Double.POSITIVE_INFINITY;
			
			if (getTransporter() != null && getTransporter().equals(trailerMovement)){
				transportedDistance =  trailerOffset - (distance - offset);
			} else {
				transportedDistance =  trailerOffset - (distance
						+ trailer.getRemainingDistance());
			}
			
			if (transportedDistance < 1E-4) {
				done = isReady();
			}
		}

		boolean isDone() { return done; }

		FreeSpaceMovementData getTransporter() {
			return transporter;
		}
	}
}
