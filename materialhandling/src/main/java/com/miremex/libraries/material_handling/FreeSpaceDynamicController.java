/*
 * Computes each step's motion for free-space transporters. updateAvoidance picks a preferred speed
 * and heading from the route, any active corridor traffic info, upcoming corners, area speed
 * limits and the remaining distance, and passes them to setAgentVelocity. updateControl runs the
 * ORCA solver over nearby obstacle edges and observed agents, including agents seen across a level
 * gate. It clamps the result to the velocities reachable in one step and stores acceleration,
 * turn-rate and urgent-stop inputs on the motion state. applyControl then applies those inputs and
 * checks the predicted path against obstacles, so it depends on updateKinematics having run first.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.AbstractMarkup;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.PortMovement;
import com.miremex.libraries.material_handling.LevelGrid.GridEntry;
import com.miremex.libraries.modules.navigation_mesh.INavMeshPortal;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPlainMovement;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateList;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.distance.DistanceOp;

/**
 * Holds the level system and the optional corridor manager; every method reads per-transporter
 * state from the FreeSpaceMovementData it is passed rather than from fields here.
 */
public class FreeSpaceDynamicController implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * One meter, used to get the pixels-per-meter factor from the space and as the lower bound of
	 * the minimal allowed distance in updateAvoidance.
	 */
	private static final double unitValue = 1.0;

	/**
	 * Both collaborators are transient and marked with MireMexCustomSerialization, so default Java
	 * serialization does not write them.
	 */
	@MireMexCustomSerialization
	private final transient LevelSystem levelSystem;

	@MireMexCustomSerialization
	private final transient FreeSpaceCorridorManager corridorManager;

	double sensorRange = 300.0;

	double sensorMargin = 300.0;

	/**
	 * Half-angle of the cone cut toward a trailer in buildFreeSpacePolygon, and the tolerance
	 * within which cornerClearance treats a turn as going straight on.
	 */
	private static final double sixtyDegreesRad = 1.0471975511965976;
	private static final double fiveDegreesRad = 0.08726646259971647;

	FreeSpaceDynamicController(LevelSystem system, FreeSpaceCorridorManager manager) {
		levelSystem = system;
		corridorManager = manager;
	}

	/**
	 * The order matters: applyAvoidanceVelocity writes the motion state's target point, and
	 * updateKinematics reads it back in the same call.
	 */
	void updateControl(FreeSpaceMovementController controller, FreeSpaceMovementData data, double dt) {
		applyAvoidanceVelocity(controller, dt, data);
		updateKinematics(data, dt);
	}

	/**
	 * Gathers obstacle edges and observed agents around the current route position, then asks the
	 * ORCA solver for a collision-avoiding velocity capped at the preferred speed.
	 */
	private void applyAvoidanceVelocity(FreeSpaceMovementController controller, double dt, FreeSpaceMovementData data) {
		TransporterExtension transporter = data.extension;
		OrcaMotionController kinematics = data.motionState;
		Position position = data.getRouteLocation().getPosition();
		// Both helpers below accept a null command: a null command means no lift filter and no
		// port look-ahead.
		FreeSpaceSendToCommand freeSpaceCommand = (FreeSpaceSendToCommand) CommandRegistry.get(data.agent).getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
		Collection<ObstacleEdge> nearObstacles = collectNearbyObstacles(data, transporter, freeSpaceCommand, position);
		Iterator<ORCASolver.SolverAgent> constraintIter = createVisionIterator(controller, data, transporter, freeSpaceCommand, position);
		// Preferred speed is in pixels per second: e.g. maxSpeed 2 m/s at 10 px/m is 20 px/s.
		Point velocity = ORCASolver.computeFreeSpaceVelocity(controller, dt, kinematics.getOrcaAgent(), kinematics.getMotionProfile().maxSpeed * kinematics.pixelsPerMeter, nearObstacles, constraintIter);
		// The solver result is in pixels per second; updateKinematics scales it to meters per
		// second before clamping it.
		data.motionState.setTargetPoint(velocity);
	}

	/**
	 * Builds the agents the solver must avoid: same-level grid entries within the vision range,
	 * followed by entries seen across an upcoming non-lift gate.
	 */
	private Iterator<ORCASolver.SolverAgent> createVisionIterator(FreeSpaceMovementController controller, FreeSpaceMovementData data,
																	 TransporterExtension transporter, FreeSpaceSendToCommand freeSpaceCommand, Point position) {

		// An empty iterator turns vision off for tuggers, when the FREE_SPACE_VISION setting is
		// off, and whenever transporter.isMoving() is true.
		if (TuggerUtils.isTugger(transporter) || !MHLSettings.FREE_SPACE_VISION || transporter.isMoving()) {
			return Collections.<ORCASolver.SolverAgent>emptyList().iterator();//no vision
		}

		OrcaMotionController kinematics = data.motionState;
		double toPixels = data.motionState.pixelsPerMeter;
		// Look-ahead in meters along the route when searching for a port movement.
		double defaultVisionRange = 5.;

		// Unless the transporter recognizes all transporters, only entries using free-space
		// navigation are seen.
		Predicate<GridEntry> transporterTypeFilter = transporter.isRecognizeAllTransporters() ? e -> true: e -> (e.getExtension().getNavigationType() == TransporterNavigationType.FREE_SPACE_NAVIGATION);
		// While the transporter's own speed is zero it sees only entries that are not moving; at
		// any positive speed it sees all of them.
		Predicate<GridEntry> byMovementSpeedFilter = data.getSpeed(AgentConstants.MPS) > 0 ? e -> true: e -> !e.getExtension().isMoving();

		// E.g. clearance 0.5 m, speed 1 m/s and maxTurnRate 0.5 give 1 + 2 = 3 m; braking distance 2
		// m is smaller; at 10 px/m the range is 30 px. The speed/maxTurnRate term is the current
		// turning radius.
		double totalVisionRange = Math.max(2 * MaterialHandlingUtils.getClearanceRadius(transporter, AgentConstants.METER)
				+ kinematics.getCurrentSpeed() / kinematics.getMotionProfile().maxTurnRate, kinematics.getBrakingDistance()) * toPixels;
		Iterator<ORCASolver.SolverAgent> agentIterator = createAgentIterator(transporter, data,
				controller, position, totalVisionRange, transporterTypeFilter, byMovementSpeedFilter);

		// Stays empty unless a port movement lies within the look-ahead and it is not a lift ride.
		Iterator<ORCASolver.SolverAgent> portIterator = Collections.<ORCASolver.SolverAgent>emptyList().iterator();
		PortMovement portMovement = findPortMovement(data, freeSpaceCommand, defaultVisionRange);

		if (portMovement != null && !RouteDataHelper.isLiftMovement(portMovement)) {
			try {
				portIterator = createPortIterator(data.extension, portMovement, position,
						MaterialHandlingUtils.getClearanceRadiusPixels(transporter), totalVisionRange,
						transporterTypeFilter, byMovementSpeedFilter, toPixels);
			} catch (ClassCastException e) {
				throw new TransporterFleet.FleetException(data.agent, "Unsupported PortMovement");
			}
		}
		// Same-level agents come first, then agents across the gate.
		return new CollectionHelper.ChainedIterator<>(agentIterator, portIterator);
	}

	/**
	 * Returns the obstacle edges the solver must respect. Tuggers get none.
	 */
	private Collection<ObstacleEdge> collectNearbyObstacles(FreeSpaceMovementData data,
															TransporterExtension transporter,
															FreeSpaceSendToCommand freeSpaceCommand,
															Point position) {
		if (TuggerUtils.isTugger(transporter)) {
			return Collections.emptyList();
		}
		Predicate<Obstacle> predicate = liftFilter(freeSpaceCommand);

		// E.g. clearance 0.5 m and braking distance 2 m give 2 m; at 10 px/m that is 20 px, and
		// the correction factor of 1.5 makes the search radius 30 px.
		double range = Math.max(MaterialHandlingUtils.getClearanceRadius(transporter, AgentConstants.METER),
				data.motionState.getBrakingDistance()) * data.motionState.pixelsPerMeter;
		double correctionFactor = 1.5;
		Collection<ObstacleEdge> edges = levelSystem.getLevelGrid().findEdges(position, range * correctionFactor);
		if (predicate != null) {
			// Edges are removed in place from the collection findEdges returned, dropping edges of
			// the lift the route is about to ride.
			edges.removeIf(edge -> !predicate.test(edge.getObstacle()));
		}
		return edges;
	}

	/**
	 * Returns null when the command is null or has no upcoming lift ride; otherwise a predicate
	 * that rejects only obstacles whose markup is that lift.
	 */
	private Predicate<Obstacle> liftFilter(FreeSpaceSendToCommand freeSpaceCommand) {
		Predicate<Obstacle> predicate = null;

		Lift lift = freeSpaceCommand != null ? nextLift(freeSpaceCommand) : null;
		if (lift != null) {
			predicate = obstacle -> {
				AbstractMarkup markup = obstacle.getMarkup();
				if (markup != null && markup == lift) {
					return false;
				}
				return true;
			};
		}
		return predicate;
	}

	/** The lift of the next lift ride on the command's remaining route, or null. */
	private static Lift nextLift(FreeSpaceSendToCommand command) {
		for (Iterator<IMovement> it = command.movementIterator(); it.hasNext(); ) {
			IMovement movement = it.next();
			if (movement instanceof PortMovement && RouteDataHelper.isLiftMovement((PortMovement) movement)) {
				// The lift is reached through the paired port of the movement's source, which must
				// be a LiftPortImpl; any other port type throws ClassCastException.
				return ((LiftPortImpl) ((PortMovement) movement).getSource().getPairedPort()).getLift();
			}
		}
		return null;
	}

	/**
	 * Wraps the grid entries near the position in a filter chain and maps each survivor to a
	 * solver agent.
	 */
	private Iterator<ORCASolver.SolverAgent> createAgentIterator(TransporterExtension transporter, FreeSpaceMovementData data, FreeSpaceMovementController controller,
																	Point position, double totalVisionRange, Predicate<GridEntry> transporterTypeFilter, Predicate<GridEntry> byMovementSpeedFilter) {

		Predicate<GridEntry> hasFreeSpaceData = e -> e.getMovementData() != null;
		Predicate<GridEntry> differentTransporter = e -> e.getExtension() != transporter;
		Predicate<GridEntry> byTransporterType = e -> !TuggerUtils.isTugger(e.getExtension());
		Predicate<GridEntry> byTransporterState = stateFilter(transporter.getState(), data);
		Predicate<GridEntry> byTransporterId = e -> true;
		// Without a corridor manager nothing is dropped by id. With one, an entry is dropped only
		// when its movement data reports this controller as listener and the traffic info allows
		// the entry's index.
		if (corridorManager != null) {
			FreeSpaceCorridorManager.TransporterTrafficInfo trafficInfo = corridorManager.getTrafficInfo(transporter);
			byTransporterId = e -> (e.getMovementData().getListener() != controller
					|| trafficInfo == null || !trafficInfo.isAllowed(e.getIndex()));
		}

		// Any runtime failure while converting an entry is rethrown as a FleetException that names
		// this agent and the entry.
		Function<GridEntry, ORCASolver.SolverAgent> grid2ORCA = e -> {
			try {
				return toObservedAgent(e);
			} catch (RuntimeException er) {
				throw new TransporterFleet.FleetException(data.agent, "Got error in attempt to observe another agent %s", e);
			}
		};

		// Nothing is filtered here yet; the predicates below are combined with and, so an entry
		// must pass all of them.
		Iterator<GridEntry> agentIterator = levelSystem.getLevelGrid().getEntriesNear(position, totalVisionRange);
		Iterator<GridEntry> filteredIterator = new CollectionHelper.FilteredIterator<>(agentIterator, hasFreeSpaceData
				.and(differentTransporter)
				.and(transporterTypeFilter)
				.and(byTransporterState)
				.and(byMovementSpeedFilter)
				.and(byTransporterType)
				.and(byTransporterId));
		return new CollectionHelper.MappedIterator<>(filteredIterator, grid2ORCA);
	}

	/**
	 * When this transporter is idle or waiting, other idle or waiting entries may be ignored; in
	 * any other state every entry passes.
	 */
	private Predicate<GridEntry> stateFilter(TransporterState transporterState, FreeSpaceMovementData data) {
		Predicate<GridEntry> stateFilter;
		if (transporterState == TransporterState.IDLE || transporterState == TransporterState.WAITING) {
			// Read once when the filter is built, so the filter uses the home-position flag at
			// that moment.
			boolean touchesTarget = data.motionState.isAtHomePosition();
			stateFilter = e -> {
				TransporterState state = e.getExtension().getState();
				if (state == TransporterState.IDLE || state == TransporterState.WAITING) {
					if (touchesTarget) {
						return false;
					} else {
						// If this transporter is not at home, an idle or waiting entry is still
						// seen unless it is free-space data that is itself at home.
						ITransporterMovementData movementData = e.getMovementData();
						if (!(movementData instanceof FreeSpaceMovementData) || !((FreeSpaceMovementData) movementData).motionState.isAtHomePosition()) {
							return true;
						} else {
							return false;
						}
					}
				}
				return true;
			};
		} else {
			stateFilter = (e) -> true;
		}
		return stateFilter;
	}

	/**
	 * Looks through a gate into the level on the movement's target side and returns the agents
	 * there that stand close to the gate line.
	 */
	private Iterator<ORCASolver.SolverAgent> createPortIterator(TransporterExtension transporter,
																   PortMovement movement, Point p,
																   double agentSize,
																   double maxRadius,
																   Predicate<GridEntry> transporterTypeFilter,
																   Predicate<GridEntry> byMovementSpeedFilter,
																   double toPixelsFactor) {
		// Both gates must be LevelGate; otherwise the ClassCastException is turned into a
		// FleetException by createVisionIterator.
		LevelGate source = (LevelGate) movement.getSource();
		LevelGate target = (LevelGate) movement.getTarget();
		Level currentLevel = target.getLevel();
		// The grid to search belongs to the target gate's level, not to this controller's level.
		LevelSystem otherLevelSystem = levelSystem.getSettings().getLevelSystem(currentLevel);

		// The transporter's position expressed on the other level, used as the centre of the
		// search.
		Point targetPoint = MaterialHandlingUtils.transformPointThroughGate(p, source, target);
		double levelsRatio = MaterialHandlingUtils.getLevelScaleRatio(source.getLevel(), currentLevel);

		Point right = target.getRight();
		Point left = target.getLeft();

		// The agent size is scaled by the levels' scale ratio so it is measured in the other
		// level's pixels.
		double radius = agentSize * levelsRatio;

		// Keeps entries whose edge, taken as gate-segment distance minus half width, lies within
		// the scaled radius of the gate line.
		Predicate<GridEntry> proximityToGatePredicate = e -> {
			Point agentPoint = e.getAgent().getXYZ();
			double distanceToGate = Utilities.getDistanceFromPointToSegment(
					right.x, right.y,
					left.x, left.y,
					agentPoint.x, agentPoint.y)
					- MaterialHandlingUtils.getHalfWidthPixels(e.getAgent());

			return distanceToGate <= radius;
		};

		// The range is at least 5 m. E.g. maxRadius 30 px at 10 px/m is 3 m, raised to 5 m, giving
		// 50 px times the levels ratio.
		double visionRange = levelsRatio * Math.max(maxRadius / toPixelsFactor, 5) * toPixelsFactor;
		Iterator<GridEntry> agentIterator = otherLevelSystem.getLevelGrid().getEntriesNear(targetPoint, visionRange);
		Iterator<GridEntry> filteredIterator = new CollectionHelper.FilteredIterator<>(agentIterator, proximityToGatePredicate
					.and(transporterTypeFilter)
					.and(byMovementSpeedFilter));
		// The gates are passed swapped, so toGatePoint maps entries from the target level back
		// through the source gate onto this level.
		Function<GridEntry, ORCASolver.SolverAgent> grid2ORCA = e -> toGatePoint(e, target, source);
		return new CollectionHelper.MappedIterator<>(filteredIterator, grid2ORCA);
	}

	/**
	 * Converts a GridData presenting another agent to ORCAAgent to be used by ORCA solver
	 */
	private ORCASolver.SolverAgent toObservedAgent(GridEntry gridData) {
		// Entries with movement data contribute the ORCA agent held by their own motion
		// controller; this cast requires that movement data to be FreeSpaceMovementData.
		if (gridData.hasMovementData()) {
			return ((FreeSpaceMovementData) gridData.getMovementData()).motionState.getOrcaAgent();
		} else {
			// Other entries get a constraint along their rotation. Its vector length is the entry
			// speed converted from meters to pixels and its radius is the half width.
			final double radius = MaterialHandlingUtils.getHalfWidthPixels(gridData.getAgent());
			double speed = gridData.getAgent().getSpace().toPixels(gridData.getSpeed(), AgentConstants.METER);
			double angle = gridData.getAgent().getRotation();
			Point p = new Point(speed * Math.cos(angle), speed * Math.sin(angle));
			return new ORCASolver.SolverAgent(gridData.getAgent(), gridData.getAgent().getXYZ(), p, null, radius);
		}
	}

	/**
	 * Only the differential-drive model is handled; for any other model class no inputs are set in
	 * this call.
	 */
	private void updateKinematics(FreeSpaceMovementData data, double dt) {
		OrcaMotionController kinematics = data.motionState;

		MotionLimits limits = kinematics.getMotionProfile();
		double toMeters = data.motionState.metersPerPixel;

		if (kinematics.getModelClass() == DifferentialDriveKinematicModel.class) {
			ORCASolver.scale(toMeters, kinematics.getOrcaAgent().velocity);

			double currentHeading = kinematics.getHeading();
			// These are per-step values: maxTurnRate·dt is the heading change allowed in one step,
			// and maxAcceleration·dt and maxDeceleration·dt widen and narrow the speed ring.
			double maxHeadingChange = dt * limits.maxTurnRate;
			double currentSpeed = kinematics.getCurrentSpeed();
			double maxSpeedIncrease = limits.maxAcceleration * dt;
			double maxSpeedDecrease = limits.maxDeceleration * dt;
			// NaN means no trailer, which buildFreeSpacePolygon reads as no cone to cut out.
			double trailerHeading = Double.NaN;
			if (TuggerUtils.hasTrailers(data.extension)) {
				Position trailerPosition = data.extension.getTrailer(0).getPosition();
				Position position = data.agent.getPosition();

				// Heading from the transporter toward its first trailer.
				Point point = new Point(trailerPosition.x - position.x, trailerPosition.y - position.y);
				trailerHeading = Math.atan2(point.y, point.x);
			}

			// The polygon is in meters per second in the world frame, centred on zero velocity.
			Polygon polygon = buildFreeSpacePolygon(
					currentSpeed,
					currentHeading,
					maxHeadingChange,
					maxSpeedIncrease,
					maxSpeedDecrease, trailerHeading);

			// The ORCA velocity, converted from pixels to meters per second.
			final Point desiredVector = ORCASolver.scale(toMeters, kinematics.getTargetPoint());
			org.locationtech.jts.geom.Point desiredPoint = toJtsPoint(desiredVector);
			Point targetPoint;
			try {
				// The first coordinate is the nearest point of the polygon to the desired
				// velocity, so a desired velocity already inside the polygon is kept as it is.
				Coordinate[] coordinates = DistanceOp.nearestPoints(polygon, desiredPoint);
				targetPoint = new Point(coordinates[0].x, coordinates[0].y);
			} catch (RuntimeException e) {
				//Could snap point be outside of polygon
				targetPoint = new Point(0, 0);
			}
			// E.g. target speed 1.2 m/s, current speed 1.0 m/s and dt 0.1 s give 2 m/s².
			double linearAcceleration = (ORCASolver.length(targetPoint) - currentSpeed) / dt;

			double diffRadians = 0;
			double angularVelocity = 0;
			boolean urgentStop = false;
			double stopVel = 0.01;//1 cm per second
			// Below 1e-5 m/s the desired velocity counts as zero.
			if (ORCASolver.length(desiredVector) > 1e-05) {
				// The turn toward the clamped velocity is commanded in full for this step; the
				// polygon has already bounded it to maxHeadingChange.
				if (ORCASolver.length(targetPoint) > 1e-05) {
					diffRadians = ORCASolver.normalizeAngle(ORCASolver.angle(targetPoint) - currentHeading);
					angularVelocity = diffRadians / dt;
				} else {
					//In case of stopping use min velocity to finish turning ASAP (except for routes going in one line)
					diffRadians = ORCASolver.normalizeAngle(ORCASolver.angle(desiredVector) - currentHeading);
					// Turning rate is capped at maxTurnRate, or at what finishes the turn within this
					// step if that is smaller.
					angularVelocity = Math.signum(diffRadians) * Math.min(Math.abs(diffRadians) / dt, limits.maxTurnRate);
				}
			} else if (currentSpeed < stopVel) {
				// Reached only when no motion is wanted and the transporter is already slower than
				// 1 cm/s; it then only turns toward the ORCA agent's pose rotation. When no motion
				// is wanted but the speed is higher, no branch runs and the turn rate stays zero.
				urgentStop = true;//slow down to full stop
				linearAcceleration = 0;
				kinematics.setTargetPoint(new Point(0, 0));

				kinematics.getOrcaAgent().getPose();
				diffRadians = ORCASolver.normalizeAngle(kinematics.getOrcaAgent().getPose().rotation - currentHeading);
				angularVelocity = Math.signum(diffRadians) * Math.min(Math.abs(diffRadians) / dt, limits.maxTurnRate);
			}
			kinematics.setInputs(linearAcceleration, angularVelocity);
			// applyControl reads this urgent-stop flag back through isUrgentStop().
			kinematics.setUrgentStop(urgentStop);
		}
	}

	/**
	 * Consumes the inputs that updateKinematics stored.
	 */
	void applyControl(OrcaMotionController kinematics) {
		double acceleration = kinematics.getLinearAcceleration();
		double angularVelocity = kinematics.getAngularVelocity();
		boolean urgentStop = kinematics.isUrgentStop();
		// An urgent stop clears the target direction before the inputs are applied.
		if (urgentStop) {
			kinematics.setTargetDirection(new Point(0, 0));
		}
		kinematics.applyInputs(new double[]{acceleration, angularVelocity});

		//estimate current geometric position by kinematics
		Position predictedPosition = kinematics.predictPosition(levelSystem.getSettings().freeSpaceUpdateTimestep(AgentConstants.SECOND), null);
		// The position is predicted one free-space update step ahead. The segment from the current
		// to the predicted position is then lengthened by the avoidance radius at both ends along
		// the path heading, so the obstacle test covers the body and not only its centre.
		Position currentPosition = kinematics.getPosition(null);
		double pathAngle = ORCASolver.headingTo(currentPosition, predictedPosition);
		double avoidanceRadius = kinematics.getRadius();
		double dx = avoidanceRadius * Math.cos(pathAngle);
		double dy = avoidanceRadius * Math.sin(pathAngle);
		predictedPosition.x += dx;
		predictedPosition.y += dy;
		currentPosition.x -= dx;
		currentPosition.y -= dy;
		boolean free = !levelSystem.getLevelGrid().intersectsObstacle(currentPosition, predictedPosition);

		Point stopTarget = ORCASolver.scale(kinematics.metersPerPixel, kinematics.getTargetPoint());
		// If the lengthened segment crosses an obstacle, or an urgent stop is set, the inputs are
		// applied; otherwise the target direction is set from the target point in meters.
		if (!free || urgentStop) {
			kinematics.applyInputs(new double[]{acceleration, angularVelocity});
		} else {
			kinematics.setTargetDirection(stopTarget);
		}
	}

	/**
	 * Builds the reachable local velocities for one step: a sector between radii currentSpeed −
	 * maxSpeedDecrease and currentSpeed + maxSpeedIncrease, spanning heading ± maxHeadingChange.
	 * At π or more it is a full ring. With a trailer, a 60° half-cone toward it is cut out as a
	 * hole.
	 */
	private Polygon buildFreeSpacePolygon(final double currentSpeed, final double heading, double maxHeadingChange, double maxSpeedIncrease, double maxSpeedDecrease, double trailerHeading) {
		//clip maxSpeedDecrease by speed
		maxSpeedDecrease = Math.min(maxSpeedDecrease, currentSpeed);
		// Arc points are at most 0.2 rad apart, and closer when the allowed heading change is
		// smaller.
		double segmentAngle = Math.min(0.2, maxHeadingChange);
		Polygon targetPolygon = null;
		// A heading change below π gives a sector; from π up the reachable set becomes a full
		// annulus.
		if (maxHeadingChange < Math.PI) {
			CoordinateList coordinateList = new CoordinateList();
			// E.g. maxHeadingChange 0.1 rad gives segmentAngle 0.1, numberOfPoints ceil(0.2 / 0.1) =
			// 2 and deltaAngle 0.1, so each arc has 3 points.
			int numberOfPoints = (int) Math.ceil(2 * maxHeadingChange / segmentAngle);
			double deltaAngle = 2 * maxHeadingChange / numberOfPoints;
			// The outer arc runs clockwise to counterclockwise at the largest reachable speed.
			for (int i = 0; i <= numberOfPoints; ++i) {
				double currentAngle = heading - maxHeadingChange + i * deltaAngle;
				coordinateList.add(new Coordinate((currentSpeed + maxSpeedIncrease) * Math.cos(currentAngle),
						(currentSpeed + maxSpeedIncrease) * Math.sin(currentAngle)));
			}

			// The inner arc runs back in reverse order, so the two arcs form one simple ring
			// without crossing.
			for (int i = numberOfPoints; i >= 0; --i) {
				double currentAngle = heading - maxHeadingChange + i * deltaAngle;
				coordinateList.add(new Coordinate((currentSpeed - maxSpeedDecrease) * Math.cos(currentAngle),
						(currentSpeed - maxSpeedDecrease) * Math.sin(currentAngle)));
			}

			// Closing the ring repeats the first coordinate at the end, which JTS requires of a
			// linear ring.
			coordinateList.closeRing();
			if(Double.isNaN(trailerHeading)) {
				targetPolygon = GeometryConverter.factory.createPolygon(coordinateList.toCoordinateArray());
			} else {
				CoordinateList coordinateList2 = new CoordinateList();
				double halfCone = sixtyDegreesRad;
				// The hole is a pie slice: the outer-radius arc from trailerHeading − 60° to
				// trailerHeading + 60°, plus up to one extra segment of overshoot.
				for (double currentAngle = (trailerHeading - halfCone); currentAngle < (trailerHeading + halfCone + segmentAngle); currentAngle += segmentAngle) {
					coordinateList2.add(new Coordinate((currentSpeed + maxSpeedIncrease) * Math.cos(currentAngle),
							(currentSpeed + maxSpeedIncrease) * Math.sin(currentAngle)));
				}
				// The origin closes the slice, so every velocity pointing toward the trailer is
				// excluded.
				coordinateList2.add(new Coordinate(0,
						0));
				coordinateList2.closeRing();
				LinearRing hole1 = GeometryConverter.factory.createLinearRing(coordinateList2.toCoordinateArray());
				targetPolygon = GeometryConverter.factory.createPolygon(GeometryConverter.factory.createLinearRing(coordinateList.toCoordinateArray())
						, new LinearRing[]{hole1});
			}
		} else {
			// The outer and inner circles are sampled at the same angles, starting at the current
			// heading.
			CoordinateList coordinateList = new CoordinateList();
			CoordinateList coordinateList2 = new CoordinateList();

			// segmentAngle is 0.2 here because maxHeadingChange is at least π, giving 32 points per
			// ring.
			for (double currentAngle = 0; currentAngle < 2 * Math.PI; currentAngle += segmentAngle) {
				coordinateList.add(new Coordinate((currentSpeed + maxSpeedIncrease) * Math.cos(heading + currentAngle),
						(currentSpeed + maxSpeedIncrease) * Math.sin(heading + currentAngle)));

				coordinateList2.add(new Coordinate((currentSpeed - maxSpeedDecrease) * Math.cos(heading + currentAngle),
						(currentSpeed - maxSpeedDecrease) * Math.sin(heading + currentAngle)));
			}


			coordinateList.closeRing();
			coordinateList2.closeRing();
			// The outer ring is the shell; the inner ring and the trailer cone are the holes.
			LinearRing shell = GeometryConverter.factory.createLinearRing(coordinateList.toCoordinateArray());
			LinearRing hole2 = GeometryConverter.factory.createLinearRing(coordinateList2.toCoordinateArray());
			LinearRing[] holes;
			// With a trailer, the same pie slice as in the sector case is added as a second hole.
			if (!Double.isNaN(trailerHeading)) {
				CoordinateList coordinateList3 = new CoordinateList();
				double maxAngle = sixtyDegreesRad;
				for (double currentAngle = (trailerHeading - maxAngle); currentAngle < (trailerHeading + maxAngle + segmentAngle); currentAngle += segmentAngle) {
					coordinateList3.add(new Coordinate((currentSpeed + maxSpeedIncrease) * Math.cos(currentAngle),
							(currentSpeed + maxSpeedIncrease) * Math.sin(currentAngle)));
				}
				coordinateList3.add(new Coordinate(0,
						0));
				coordinateList3.closeRing();
				LinearRing hole1 = GeometryConverter.factory.createLinearRing(coordinateList3.toCoordinateArray());
				holes = new LinearRing[]{hole2, hole1};
			} else {
				holes = new LinearRing[]{hole2};
			}

			targetPolygon = GeometryConverter.factory.createPolygon(shell, holes);
		}
		return targetPolygon;
	}

	private org.locationtech.jts.geom.Point toJtsPoint(Point p1) {
		return GeometryConverter.factory.createPoint(new Coordinate(p1.x, p1.y));
	}

	/**
	 * Derives a preferred speed in pixels per second and a heading, and passes both to
	 * setAgentVelocity. Speed stays zero when there is no command and the transporter is moving.
	 */
	void updateAvoidance(FreeSpaceMovementData data, double dt, boolean inPlaceRoutingEstimate) {
		TransporterExtension transporter = data.extension;
		OrcaMotionController kinematics = data.motionState;
		FreeSpaceSendToCommand freeSpaceCommand = (FreeSpaceSendToCommand) CommandRegistry.get(data.agent).getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);

		double movementSpeed = 0;
		double currentSpeed = kinematics.getMotionProfile().maxSpeed;
		double targetHeading;
		// In that case the current heading is kept and the speed stays zero.
		if (freeSpaceCommand == null && transporter.isMoving()) {
			targetHeading = kinematics.getHeading();
		} else {
			// Pixels per meter taken from the transporter's space.
			double toPixels = transporter.getSpace().toPixels(unitValue, AgentConstants.METER);
			double toMeters = 1 / toPixels;

			Point transporterPosition = transporter.getAgent().getXYZ();
			final double currentHeading = kinematics.getHeading();
			double distanceFactor = 0;
			double remainingDistance;
			double minimalAllowedDistance;

			// With no command, the transporter heads straight for the motion state's home
			// position.
			if (freeSpaceCommand == null) {
				//movement calculated geometrically
				Point target = kinematics.homePosition;
				// Distance to the home position in meters.
				double distance = target.distance2D(transporterPosition) * toMeters;
				if (distance < MHLSettings.FREE_SPACE_TOUCH_TOLERANCE && target instanceof Position) {
					//if close enough - set target orientation
					targetHeading = ORCASolver.normalizeAngle(((Position) target).getRotation());
					// Within the touch tolerance, a Position target only turns the transporter to
					// its stored rotation.
					currentSpeed = 0;//stop rotation change
				} else if (distance >= MHLSettings.FREE_SPACE_TOUCH_TOLERANCE) {
					//move with acceleration
					targetHeading = ORCASolver.headingTo(transporterPosition, target);
					// More than one degree (π/180) off the target heading: turn first, move later.
					if (Math.abs(ORCASolver.normalizeAngle(targetHeading - currentHeading)) > 0.017453292519943295) {
						currentSpeed = 0;//focus on turning
					}
				} else {
					// Within tolerance but the target carries no rotation, so there is nothing
					// left to do.
					targetHeading = currentHeading;
					currentSpeed = 0;//no need to move
				}
				remainingDistance = distance;
				distanceFactor = MHLSettings.FREE_SPACE_TOUCH_TOLERANCE;
				// Limits the speed to half of what covers the distance in one step: e.g. 0.4 m at
				// dt 0.1 s allows 2 m/s.
				currentSpeed = Math.min(currentSpeed, distance / dt / 2.0);
				// Below this distance scaleSpeed begins to decelerate; it is never less than 1 m.
				minimalAllowedDistance = Math.max(unitValue, kinematics.getDecelerationDistance());
			} else {
				// The speed limit near obstacles applies only when it is finite and an obstacle
				// lies within the clearance radius.
				double walkingSpeedLimit = MaterialHandlingUtils.getSpeedLimitNearObstacle(transporter, AgentConstants.MPS);
				if (Double.isFinite(walkingSpeedLimit) && levelSystem.getLevelGrid().hasObstacleNear(transporter.getAgent(), MaterialHandlingUtils.getClearanceRadiusPixels(transporter))) {
					currentSpeed = Math.min(currentSpeed, walkingSpeedLimit);
				}
				IMovement movement = freeSpaceCommand.getCurrentMovement();
				Point currentTarget;
				FreeSpaceCorridorManager.TransporterTrafficInfo info = corridorManager != null ? corridorManager.getTrafficInfo(transporter) : null;
				// Active traffic info from the corridor manager replaces the route target with its
				// own target point.
				if (MHLSettings.FREE_SPACE_VISION && info != null
						&& info.isActive()) {
					if (info.holdPosition) {
						// A hold-position request passes null to moveTo on the motion state, and
						// the traffic target is still used below.
						kinematics.moveTo(null);
					}
					currentTarget = info.targetPoint;
					remainingDistance = currentTarget.distance(transporter.getAgent().getXYZ()) * toMeters;
					// distanceFactor starts at zero, so this sets it to the touch tolerance.
					distanceFactor += MHLSettings.FREE_SPACE_TOUCH_TOLERANCE;
					targetHeading = ORCASolver.headingTo(transporterPosition, currentTarget);
				} else {
					// Without traffic info the distance covers the rest of the route, and only
					// NavMesh plain movements are supported as the current step.
					remainingDistance = remainingDistance(transporter, freeSpaceCommand, AgentConstants.METER);
					if (movement instanceof NavMeshPlainMovement) {
						currentTarget = ((NavMeshPlainMovement) movement).getTarget();
						targetHeading = ORCASolver.headingTo(transporterPosition, currentTarget);
					} else {
						throw new TransporterFleet.FleetException(data.agent, "Unsupported movement type");
					}
				}
				// Only the differential-drive model is supported with a command; any other model
				// throws.
				if (kinematics.getModelClass() != DifferentialDriveKinematicModel.class) {
					throw new TransporterFleet.FleetException(data.agent, "Unsupported kinematic model class");
				}
				final double targetAngleRad = targetHeading;

				// On the last leg the target is pulled back by the cargo offset. E.g. a target 50
				// px away with a 2 m offset at 10 px/m becomes a point 30 px ahead along the
				// target heading, and 2 m is taken off the remaining distance.
				if (FreeSpaceMovementController.isComplete(freeSpaceCommand, data)) {
					double trailerLength = transporter.getCargoPosition().distance2D(new Point());
					remainingDistance -= trailerLength;
					double trailerCorrectedDistance = currentTarget.distance2D(transporterPosition) - trailerLength * toPixels;
					currentTarget = ORCASolver.moveForward(new Position(transporterPosition, targetAngleRad, 0), trailerCorrectedDistance);
				}
				double targetDistance = transporterPosition.distance2D(currentTarget);
				double maxTurnRate = kinematics.getMotionProfile().maxTurnRate;
				double targetDiffAngle = ORCASolver.normalizeAngle(targetHeading - currentHeading);
				boolean isInBetweenOfPorts = false;

				if (movement instanceof NavMeshPlainMovement) {
					INavMeshPortal portal = ((NavMeshPlainMovement) movement).getPortal();
					if (portal != null) {
						// A portal narrower than six avoidance radii, e.g. under 30 px for a 5 px
						// radius, counts as a tight passage.
						isInBetweenOfPorts = portal.getWidthInPx() < 6 * kinematics.getRadius();
					}
				}
				//Make smooth speed in front of turn
				double movementSpeed2 = kinematics.getCurrentSpeed();
				// && binds tighter than ||: a turn is strict in a tight passage, or when the
				// target is farther than two radii and more than 15° (π/12) off the heading.
				boolean isStrictTurn = isInBetweenOfPorts || targetDistance > 2 * kinematics.getRadius() && Math.abs(targetDiffAngle) > Math.PI / 12;
				// Within one transporter length of the end of the route.
				boolean isToCloseToTarget = remainingDistance <= transporter.getLength(AgentConstants.METER);//must stop completely
				if (isStrictTurn || isToCloseToTarget) {
					// Speed divided by the angular limit maxTurnRate is the turning radius, here in
					// pixels. The point offset by it along the normal on the turning side is the
					// centre of the tightest turn circle.
					double turnRadius = movementSpeed2 * toPixels / maxTurnRate;
					// The normal points to the side of the turn, using the sign of the heading
					// difference.
					double normalAngleRad = ORCASolver.normalizeAngle(currentHeading + Math.signum(targetDiffAngle) * Math.PI / 2);
					Point otherOrthogonalPoint = ORCASolver.moveForward(new Position(transporterPosition, normalAngleRad, 0), turnRadius);
					double orthogonalDistance = otherOrthogonalPoint.distance2D(currentTarget);
					// A target inside the tightest turn circle cannot be reached at the current
					// speed, so the speed is lowered to the one whose turn circle passes through
					// it.
					if (isStrictTurn && orthogonalDistance < turnRadius) {
						// This is the radius of the circle tangent to the current heading that
						// passes through the target, from chord d = 2r·cos(angle between chord and
						// normal). E.g. d = 20 px at 60° gives r = 20 px; 0.9·20 = 18 px, times
						// toMeters 0.1 and maxTurnRate 0.5 gives 0.9 m/s.
						double speed = 0.9 * targetDistance / (2 * Math.cos(Math.abs(ORCASolver.normalizeAngle(targetAngleRad - normalAngleRad))));
						currentSpeed = Math.min(speed * toMeters * maxTurnRate, currentSpeed);
					}
					if (isToCloseToTarget) {
						// The speed reachable after one more step of acceleration, capped at
						// maxSpeed.
						double requiredSpeed = Math.min(kinematics.getMotionProfile().maxSpeed, movementSpeed2 + dt * kinematics.getMotionProfile().maxAcceleration);

						// Parsed as a || (b && c): stop if the heading is off by 45° (π/4) or
						// more, or if the target lies inside the turn circle for that speed while
						// the heading is more than one degree off.
						if (Math.abs(targetDiffAngle) >= Math.PI / 4 || orthogonalDistance < requiredSpeed * toPixels / maxTurnRate
								&& Math.abs(targetDiffAngle) > 0.017453292519943295) {
							currentSpeed = 0; //don't turn in place near targets
						}
					}
				}
				//stop when the turn is tighter than the fleet's turn radius allows
				if (!inPlaceRoutingEstimate && Math.abs(targetDiffAngle) > 0.017453292519943295
						&& currentSpeed / Math.min(maxTurnRate, Math.abs(targetDiffAngle) / dt) < transporter.getFleet().turnRadius(AgentConstants.METER)) {
					// The radius estimate above is speed divided by the achievable turn rate. E.g.
					// 1 m/s, maxTurnRate 0.5, an angle of 0.3 rad and dt 0.1 s give min(0.5, 3) =
					// 0.5 and a 2 m radius; with a fleet turn radius of 3 m the transporter stops.
					// If it is still moving faster than 1 cm/s it also keeps its heading;
					// otherwise it turns toward the target in place.
					if (movementSpeed2 > 0.01) {
						currentSpeed = 0;
						targetHeading = currentHeading;//keep the current heading
					} else {
						currentSpeed = 0;
					}
				}

				// Look-ahead along the route for corners and area limits.
				double maxLength = Math.max(transporter.getLength(AgentConstants.METER), kinematics.getBrakingDistance());
				double distanceToSharpCorner = distanceToNearestCorner(transporter, freeSpaceCommand, maxLength, toMeters);

				// Corner clearance in meters times the turn rate gives a speed: e.g. 1.5 m × 0.5
				// rad/s allows 0.75 m/s.
				double lineSpeed = Math.min(distanceToSharpCorner * maxTurnRate, currentSpeed);
				// Speed-restricted areas on the movements within the look-ahead also cap the
				// speed.
				lineSpeed = Math.min(lineSpeed, minNavMeshSpeedLimit(data, freeSpaceCommand, maxLength));
				currentSpeed = lineSpeed;
				minimalAllowedDistance = Math.max(unitValue, kinematics.getDecelerationDistance());
			}
			// The deceleration profile toward the end of the route is applied last, then meters
			// per second are converted to pixels per second.
			movementSpeed = Math.min(currentSpeed, scaleSpeed(remainingDistance,
					minimalAllowedDistance,
					kinematics.getMotionProfile().maxSpeed,
					distanceFactor, kinematics.getMotionProfile().maxDeceleration)) * toPixels;
		}
		kinematics.setAgentVelocity(movementSpeed, targetHeading);
	}

	/**
	 * Returns the speed allowed at the remaining distance: the maximal speed beyond the minimal allowed distance,
	 * a decelerating speed inside it and zero within the acceptable deviation range.
	 *
	 * @param remainingDistance        distance to target
	 * @param minimalAllowedDistance   minimal allowed distance to target for uninterrupted movement
	 * @param maxSpeed                 maximal reachable velocity (generally max allowed speed of
	 *                                 transporter - but might be different with custom routing)
	 * @param acceptableDeviationRange allowed target distance, should be set to 0 - if only deviation from target allowed
	 * @param maxDeceleration          maximal deceleration
	 * @return allowed speed
	 */
	private static double scaleSpeed(double remainingDistance, double minimalAllowedDistance,
									 double maxSpeed, double acceptableDeviationRange, double maxDeceleration) {
		// Inside the slow-down zone the speed comes from constant deceleration toward the
		// deviation range. E.g. remaining 0.5 m, minimal 1 m and deviation 0.1 m give an effective
		// distance of 0.4 m within a free distance of 0.9 m.
		if (remainingDistance < minimalAllowedDistance && remainingDistance > acceptableDeviationRange) {
			double effectiveRemainingDistance = remainingDistance - acceptableDeviationRange;
			double v0 = 0;
			double effectFreeDistance = minimalAllowedDistance - acceptableDeviationRange;
			// The deceleration is negative and scaled by 0.9; speedAtDistance is called with a
			// starting speed of zero.
			double a = -Math.min(maxDeceleration, Math.sqrt(maxSpeed) / (2 * effectFreeDistance)) * 0.9;
			return LimitedDoubleMotion.speedAtDistance(effectiveRemainingDistance, a, v0);
		} else if (remainingDistance >= minimalAllowedDistance) {
			return maxSpeed;
		} else {
			return 0;
		}
	}

	/**
	 * Distance to the current movement's target in the requested units, plus the full length of
	 * every later movement.
	 */
	double remainingDistance(TransporterExtension transporter, FreeSpaceSendToCommand command, LengthUnits units) {
		IMovement currentMovement = command.getCurrentMovement();
		Point target = getTarget(currentMovement, transporter.getAgent());
		double totalDistanceRemained = transporter.getSpace().toLengthUnits(transporter.getAgent().getXYZ().distance2D(target), units);
		List<IMovement> movements = command.getMovements();
		int index = command.getIndex();
		// Movements up to and including the current index are not counted again.
		for (int i = index + 1; i < movements.size(); i++) {
			IMovement movement = movements.get(i);
			totalDistanceRemained += movement.distance(units);
		}

		return totalDistanceRemained;
	}

	/**
	 * Returns the smallest corner clearance along the route within the look-ahead, multiplied by
	 * the factor given; updateAvoidance passes toMeters, so the result is in meters. Infinity
	 * means no corner limits the speed.
	 */
	double distanceToNearestCorner(TransporterExtension transporter, FreeSpaceSendToCommand command, double remainingDistanceLimit, double toPixelsFactor) {
		List<IMovement> movements = command.getMovements();
		double minCornerAngle = Double.POSITIVE_INFINITY;
		int startIndex = command.getIndex();
		int size = movements.size();
		// With no movement after the current one there is no corner to look at.
		if (size - 1 <= startIndex) {
			return minCornerAngle;
		}

		Agent agent = transporter.getAgent();
		Point currentPosition = agent.getXYZ();
		Point currentTarget = new Point(getTarget(movements.get(startIndex), agent));
		Point nextTarget = new Point(getTarget(movements.get(startIndex + 1), agent));

		//Make smooth speed in front of turn
		double distance = currentPosition.distance2D(currentTarget) * toPixelsFactor;
		// What is left of the look-ahead once the current target is reached: e.g. 3 m minus 1.2 m
		// leaves 1.8 m.
		distance = remainingDistanceLimit - distance;
		if (distance < 0) {
			return minCornerAngle;
		}
		// The first corner is measured from the transporter's actual position, not from the
		// current movement's source.
		if (movements.get(startIndex + 1) instanceof PlainMovement) {
			double turnAngle = cornerClearance(currentPosition, currentTarget, nextTarget);
			minCornerAngle = Math.min(minCornerAngle, turnAngle);
			distance -= movements.get(startIndex + 1).distance(AgentConstants.METER);
		}
		// Corners are taken only between two consecutive plain movements. A plain movement
		// followed by any other kind skips both, and the loop ends once the look-ahead budget is
		// spent.
		for (int j = startIndex + 1; j + 1 < size && distance >= 0.; ) {
			if (movements.get(j) instanceof PlainMovement) {
				if (movements.get(j + 1) instanceof PlainMovement) {
					PlainMovement movement1 = (PlainMovement) movements.get(j);
					PlainMovement movement2 = (PlainMovement) movements.get(j + 1);
					double turnAngle = cornerClearance(movement1.getSource(),
							movement1.getTarget(),
							movement2.getTarget());

					minCornerAngle = Math.min(minCornerAngle, turnAngle);
					distance -= movements.get(j + 1).distance(AgentConstants.METER);
				} else {
					j += 2;
					continue;
				}
			}
			j++;
		}

		// cornerClearance works in pixels, so multiplying by the factor converts the result.
		return minCornerAngle * toPixelsFactor;
	}

	/**
	 * Estimates the room available at a corner as a leg length times tan(angle / 2), where angle
	 * is the corner's turn angle.
	 */
	private static double cornerClearance(Point current, Point gate, Point next) {
		double inDist = current.distance2D(gate);
		double outDist = gate.distance2D(next);
		// A leg shorter than 1e-4 makes the corner undefined, so it does not count.
		if (Math.min(inDist, outDist) < 0.0001) {
			return Double.POSITIVE_INFINITY;
		}
		double angle = turnAngle(current, gate, next);
		// Turns within 5° of going straight on do not count.
		if (Math.abs(angle - Math.PI) <= fiveDegreesRad) {
			return Double.POSITIVE_INFINITY;
		}

		double segment;
		// Wide corners above 120° use the longer leg, sharp ones below 60° the shorter, and those
		// in between the mean. E.g. legs 10 and 20 px at π/2 give 15 × tan(π/4) = 15 px.
		if (angle > (2 * Math.PI / 3)) {
			segment = Math.max(inDist, outDist);
		} else if (angle < (Math.PI / 3)) {
			segment = Math.min(inDist, outDist);
		} else {
			segment = (inDist + outDist) / 2;
		}
		return segment * Math.tan(angle / 2);
	}

	/**
	 * Returns the first port movement within maxRadius meters ahead on the route, or null.
	 */
	private PortMovement findPortMovement(FreeSpaceMovementData data,
										  FreeSpaceSendToCommand freeSpaceCommand,
										  double maxRadius) {
		if (freeSpaceCommand == null) {
			return null;
		}
		List<IMovement> routeMovements = freeSpaceCommand.getMovements();
		int index = freeSpaceCommand.getIndex();
		// At the last movement no port is searched for, even if the current movement is itself a
		// port.
		if (index >= routeMovements.size() - 1) {
			return null;
		}

		// A current port movement is returned without any distance check.
		if (freeSpaceCommand.getCurrentMovement() instanceof PortMovement) {
			return (PortMovement) freeSpaceCommand.getCurrentMovement();
		}
		Point currentPosition = data.getRouteLocation().getPosition();
		double distance = currentPosition.distance2D(getTarget(freeSpaceCommand.getCurrentMovement(), data.agent));
		distance *= data.motionState.metersPerPixel;
		// E.g. 5 m minus 2 m to the current target leaves 3 m; a following 4 m plain movement uses
		// it up and null is returned.
		double distanceLeft = maxRadius - distance;
		// Each movement's length is subtracted only after it has been checked, so a port starting
		// inside the budget is still found.
		while (distanceLeft > 0) {
			index++;
			if (index >= routeMovements.size()) {
				return null;
			}
			IMovement movement = routeMovements.get(index);
			if (movement instanceof PortMovement) {
				return (PortMovement) movement;
			}
			distance = movement.distance(AgentConstants.METER);
			distanceLeft -= distance;
		}
		return null;
	}


	/**
	 * The lowest area speed limit in m/s over the next movement and those within the look-ahead,
	 * or infinity if none applies.
	 */
	private static double minNavMeshSpeedLimit(FreeSpaceMovementData data, FreeSpaceSendToCommand command, double distanceToLookAhead) {
		double maxSpeed = Double.POSITIVE_INFINITY;
		if (command == null) {
			return maxSpeed;
		}

		Iterator<IMovement> iterator = command.movementIterator();
		if (!iterator.hasNext()) {
			return maxSpeed;
		}

		IMovement movement = iterator.next();
		if (movement instanceof NavMeshPlainMovement) {
			maxSpeed = navMeshSpeedLimit((NavMeshPlainMovement) movement, data.agent);
		}
		Point currentPosition = data.getRouteLocation().getPosition();
		double distance = currentPosition.distance2D(getTarget(movement, data.agent));
		distance *= data.motionState.metersPerPixel;
		double distanceLeft = distanceToLookAhead - distance;
		// The budget is reduced before a movement's limit is read, so the movement that crosses
		// the look-ahead still counts.
		while (iterator.hasNext() && distanceLeft > 0) {
			movement = iterator.next();
			distanceLeft -= movement.distance(AgentConstants.METER);
			if (movement instanceof NavMeshPlainMovement) {
				maxSpeed = Math.min(maxSpeed, navMeshSpeedLimit((NavMeshPlainMovement) movement, data.agent));
			}
		}
		return maxSpeed;
	}

	/**
	 * Only area vertices carry limits; the result is the lowest max speed among the source
	 * vertex's speed-restricted areas that apply to the agent, or infinity.
	 */
	private static double navMeshSpeedLimit(NavMeshPlainMovement movement, Agent agent) {
		double maxSpeed = Double.POSITIVE_INFINITY;
		if (!movement.getSourceVertex().isAreaVertex()) {
			return maxSpeed;
		}
		maxSpeed = movement.getSourceVertex().getAreas().stream() //get min speed restriction of the areas of the source vertex
				.filter(n -> n.isApplied(agent))
				.filter(AreaNode::isSpeedRestricted)
				.mapToDouble(n -> n.getMaxSpeed(AgentConstants.MPS)).min().orElse(maxSpeed);
		return maxSpeed;
	}

	private static double headingChange(Point postPosition, Point currentPosition, Point nextPosition) {
		double angle = ORCASolver.headingTo(postPosition, currentPosition);
		double targetAngle = ORCASolver.headingTo(currentPosition, nextPosition);
		return ORCASolver.normalizeAngle(targetAngle - angle);
	}

	/**
	 * Angle at the middle point between the reversed incoming direction and the outgoing one; a
	 * straight run gives equal headings and so exactly π.
	 */
	private static double turnAngle(Point postPosition, Point currentPosition, Point nextPosition) {
		double angle = ORCASolver.headingTo(postPosition, currentPosition);
		return Math.abs(ORCASolver.normalizeAngle(ORCASolver.headingTo(currentPosition, nextPosition) - angle + Math.PI));
	}

	/**
	 * For a port movement the target is the centroid of its source gate, which must be a
	 * LevelGate; any other movement type throws.
	 */
	protected static Point getTarget(IMovement movement, Agent agent) {
		if (movement instanceof PlainMovement) {
			return ((PlainMovement) movement).getTarget();
		} else if (movement instanceof PortMovement) {
			PortMovement pm = (PortMovement) movement;
			try {
				LevelGate lastGate = (LevelGate) pm.getSource();
				return lastGate.getCentroid();
			} catch (ClassCastException ex) {
				throw new TransporterFleet.FleetException(agent, "Unsopprted PortMovement's source type");
			}
		}
		throw new TransporterFleet.FleetException(agent, "Unsopprted IMovement implementation");
	}


	/**
	 * Maps an entry on the source gate's level onto the gate's level: the radius is scaled by the
	 * levels ratio, and both the velocity (the entry speed along its rotation, in pixels of the
	 * source side) and the position are transformed through the gates.
	 */
	private static ORCASolver.SolverAgent toGatePoint(GridEntry entry, LevelGate source, LevelGate gate) {
		double levelsRatio = MaterialHandlingUtils.getLevelScaleRatio(source.getLevel(), gate.getLevel());
		final double radius = levelsRatio * MaterialHandlingUtils.getHalfWidthPixels(entry.getAgent());

		double speed = source.getSpace().toPixels(entry.getSpeed(), AgentConstants.METER);
		double angle = entry.getAgent().getRotation();
		Point p = new Point(speed * Math.cos(angle), speed * Math.sin(angle));
		p = MaterialHandlingUtils.transformPointThroughGate(p, source, gate);
		final Point position = MaterialHandlingUtils.transformPointThroughGate(entry.getAgent().getXYZ(), source, gate);
		return new ORCASolver.SolverAgent(entry.getAgent(), position, p, null, radius);
	}
}
