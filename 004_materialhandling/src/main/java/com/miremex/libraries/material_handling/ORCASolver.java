package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.libraries.modules.core.IIntersectableShape;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

final class ORCASolver {

	static final double EPSILON = 1E-5D;

	// Linear Programming: optimizing over half planes 

	static boolean solveOnLine(ArrayList<ORCALine> lines, int line, double radius, Point preferredVelocity,
			boolean directionOpt, Point result) {
		// Finds the best point on the given line that lies within radius and on the allowed side
		// of every earlier line. It writes that point into result. It returns false when no such
		// point exists and leaves result unchanged.
		Point lPoint = lines.get(line).point;
		Point lDirection = lines.get(line).direction;
		double dotLPointLDirection = ORCASolver.dot(lPoint, lDirection);
		// For a unit-length direction d and point p, solving |p + t·d|² = radius² gives t = -(p·d)
		// ± sqrt(discriminant). For example, p=(0,1), d=(1,0) and radius 2 give discriminant
		// 0+4-1=3, so t lies in [-1.732, 1.732]. The formula relies on direction being unit
		// length.
		double discriminant = ORCASolver.square(dotLPointLDirection) + ORCASolver.square(radius)
				- ORCASolver.normSquared(lPoint);
		if (discriminant < 0D) {
			// line doesn't intersect the circle of the given radius
			return false;
		}

		double sqrtDiscriminant = Math.sqrt(discriminant);
		double tLeft = -dotLPointLDirection - sqrtDiscriminant;
		double tRight = -dotLPointLDirection + sqrtDiscriminant;
		// Each earlier line narrows [tLeft, tRight]. The sign of the denominator decides which end
		// is cut.
		for (int i = 0; i < line; ++i) {
			double t, denominator = cross(lDirection, lines.get(i).direction),
					numerator = cross(lines.get(i).direction, subtract(lPoint, lines.get(i).point));
			if (Math.abs(denominator) <= EPSILON) {
				if (numerator < 0) {
					return false;	// lines are (almost) parallel and left is to the right of the i-th
				} else {
					continue;	// lines are (almost) parallel and left is to the left of i-th
				}
			}

			t = numerator / denominator;
			if (denominator >= 0D) {
				tRight = Math.min(tRight, t);
			} else {
				tLeft = Math.max(tLeft, t);
			}

			if (tLeft > tRight) {
				return false;
			}
		}

		// With directionOpt, the end of the interval pointing most along preferredVelocity is
		// taken. Otherwise, the projection of preferredVelocity onto the line is clamped to the
		// interval.
		if (directionOpt) {
			if (dot(preferredVelocity, lDirection) > 0D) {
				result.setLocation(add(lPoint, scale(tRight, lDirection)));
			} else {
				result.setLocation(add(lPoint, scale(tLeft, lDirection)));
			}
		} else {
			double t = dot(lDirection, subtract(preferredVelocity, lPoint));
			if (t < tLeft) {
				result.setLocation(add(lPoint, scale(tLeft, lDirection)));
			} else if (t > tRight) {
				result.setLocation(add(lPoint, scale(tRight, lDirection)));
			} else {
				result.setLocation(add(lPoint, scale(t, lDirection)));
			}
		}
		return true;
	}

	/**
	 * Solves a linear program such as to satisfy all line constraints and keep
	 * result close to preferredVelocity.
	 * @param lines lines constraints
	 * @param radius max norm of result
	 * @param preferredVelocity preferred result
	 * @param directionOpt If true, always return a vector of size
	 *            equal to the radius that is as close as possible
	 *            to preferredVelocity.  Otherwise, return a vector that
	 *            minimizes the distance to preferredVelocity
	 *            if the optimal vector is in the interior of the feasible
	 *            region.
	 * @param result A reference to the result of the linear program is
	 *               stored in result.
	 * @return The number of the line it
	 *            fails on, and the number of lines if successful.
	 */
	static int solveLinearProgram(ArrayList<ORCALine> lines, double radius, Point preferredVelocity,
			boolean directionOpt, Point result) {
		// With directionOpt, preferredVelocity is expected to be unit length, so scaling by radius
		// lands on the circle.
		if (directionOpt) {
			/*
			 * Optimize direction. Note that the optimization velocity is of unit
			 * length in this case.
			 */
			result.setLocation(scale(radius, preferredVelocity));
		} else if (normSquared(preferredVelocity) > square(radius)) {

			/* Optimize closest point and outside circle. */
			result.setLocation(scale(radius, normalize(preferredVelocity)));
		} else {
			/* Optimize closest point and inside circle. */
			result.setLocation(preferredVelocity);
		}

		// Lines are handled in list order, and a violated line is re-solved only against the lines
		// before it. List order therefore matters: the obstacle lines come first so that every
		// later agent line is solved against them.
		for (int i = 0; i < lines.size(); ++i) {
			// A positive cross product means result lies to the right of the directed line,
			// outside its allowed half-plane. A point exactly on the line counts as satisfied.
			if (cross(lines.get(i).direction, subtract(lines.get(i).point, result)) > 0.0D) {
				/*
				 * Result does not satisfy constraint of line i. Compute new
				 * optimal result.
				 */
				Point tempResult = result.clone();
				// On failure, result is reset and the index of the first line that cannot be met
				// is returned, so projectOntoLines can start there.
				if (!solveOnLine(lines, i, radius, preferredVelocity, directionOpt, result)) {
					result.setLocation(tempResult);
					return i;
				}
			}
		}
		return lines.size();
	}

	/**
	 * Solves a linear program when linearly satisfying the lines is impossible.
	 * 
	 * @param lines lines constraints
	 * @param numObstLines obstacle lines constraints, the first lines
	 * @param beginLine where violation happened
	 * @param radius max norm of result
	 * @param result store the result of the linear
	 *            program
	 */
	static void projectOntoLines(ArrayList<ORCALine> lines, int numObstLines, int beginLine,
			double radius, Point result) {
		// distance holds the largest violation accepted so far. A line is reworked only when it is
		// violated by more than that, so result moves toward minimizing the worst penetration over
		// lines from beginLine on.
		double distance = 0.0D;
		for (int i = beginLine; i < lines.size(); ++i) {
			if (cross(lines.get(i).direction, subtract(lines.get(i).point, result)) > distance) {
				/* Result does not satisfy constraint of line i. */
				ArrayList<ORCALine> projLines = new ArrayList<>(lines.subList(0, numObstLines));

				for (int j = numObstLines; j < i; ++j) {
					ORCALine line = new ORCALine();

					double determinant = cross(lines.get(i).direction, lines.get(j).direction);
					// Parallel lines pointing the same way add no constraint. Opposite ones use
					// the midpoint of their points.
					if (Math.abs(determinant) <= EPSILON) {
						/* Line i and line j are parallel. */
						if (dot(lines.get(i).direction, lines.get(j).direction) > 0.0D) {
							/* Line i and line j point in the same direction. */
							continue;
						} else {
							/* Line i and line j point in opposite direction. */
							line.point = scale(0.5, lines.get(i).point.add(lines.get(j).point));
						}
					} else {
						line.point = add(lines.get(i).point,
								scale(cross(lines.get(j).direction, subtract(lines.get(i).point, lines.get(j).point))
										/ determinant,
										lines.get(i).direction));
					}

					line.direction.setLocation(normalize(subtract(lines.get(j).direction, lines.get(i).direction)));
					projLines.add(line);
				}
				Point tempResult = result.clone();
				// The optimization direction is line i's direction rotated 90 degrees
				// counterclockwise, which points into its allowed side. For example, direction
				// (1,0) gives (0,1). directionOpt is true, so the answer lies on the radius
				// circle.
				if (ORCASolver.solveLinearProgram(projLines, radius, new Point(-lines.get(i).direction.getY(), lines.get(i).direction.getX()),
						true,
						result) < projLines.size()) {
					/*
					 * This should in principle not happen. The result is by
					 * definition already in the feasible region of this linear
					 * program. If it fails, it is due to small floating point
					 * error, and the current result is kept.
					 */
					result.setLocation(tempResult);
				}

				// The violation of line i is recomputed with the new result and becomes the bar
				// for later lines.
				distance = cross(lines.get(i).direction, subtract(lines.get(i).point, result));
			}
		}
	}

	static Point computeAvoidanceVelocity(FreeSpaceMovementController controller, final double dt,
			ORCAConstraint constraint1, final double speed, Collection<ObstacleEdge> obstacles,
			Iterator<ORCAConstraint> constraints2Iterator) {
		// Obstacle lines come first, and their count marks the hard constraints used by
		// projectOntoLines. Trailer and agent lines follow for each other constraint. speed is the
		// largest allowed norm of the result.
		final ArrayList<ORCALine> lines = new ArrayList<>();
		final double agentsTimeHorizonInv = 1D / constraint1.getTimeHorizon();
		final double radiusAgent1 = constraint1.radius;
		final Point position1 = constraint1.getPoint();

		// Edges whose squared length is below EPSILON are skipped. buildObstacleLine divides by
		// the squared edge length.
		obstacles.stream()
				.filter(edge -> distanceSquared(edge.getStartPoint(), edge.getEndPoint()) >= EPSILON)
				.map((ObstacleEdge edge) -> {
					return buildObstacleLine(edge, radiusAgent1, position1, agentsTimeHorizonInv, constraint1.point);
				})
				.filter(line -> line != null)
				.forEach((ORCALine line) -> {
					lines.add(line);
				});

		// This count must be taken before any agent or trailer line is added.
		final int numObstLines = lines.size();

		// Trailer and agent lines both use the extended horizon; the normal time horizon applies
		// only to obstacle lines.
		final double trailersTimeHorizonInv = 1D / constraint1.getExtendedTimeHorizon();

		final FreeSpaceMovementData movementData = (FreeSpaceMovementData) constraint1.transporterExt.settings()
				.getMovementSettings();
		final MovementCommand fsCommand = (MovementCommand) movementData.commands
					.getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);

		// cache
		HashMap<TransporterExtension, Boolean> blockedTargetCheck = new HashMap<>();

		// The cache is keyed by transporter, so isTargetBlocked runs once per transporter even
		// when several constraints share it.
		constraints2Iterator.forEachRemaining((ORCAConstraint constraint2) -> {
			// Trailing buffer when there are trailers
			if (blockedTargetCheck.computeIfAbsent(constraint2.transporterExt, (transporter) -> {
				return isTargetBlocked(transporter, constraint1);
			})) {
				ORCALine orcaLine = buildTrailerLine(trailersTimeHorizonInv, dt, constraint1, constraint2, movementData,
						controller.getDeadlockManager());
				if (orcaLine != null) {
					lines.add(orcaLine);
				}
			}

			// Agent avoidance
			ORCALine orcaLine = buildAgentLine(trailersTimeHorizonInv, dt, constraint1, constraint2, movementData, controller.getDeadlockManager());
			if (orcaLine != null) {
				lines.add(orcaLine);
			}
		});

		final Point newVelocity = constraint1.position.clone();
		// constraint1.position is passed as the preferred velocity. With directionOpt false, the
		// result is the closest feasible point within speed.
		int lineFail = ORCASolver.solveLinearProgram(lines, speed, constraint1.position, false, newVelocity);

		// If some line could not be met, fall back to minimizing the largest violation, starting
		// from that line.
		if (lineFail < lines.size()) {
			ORCASolver.projectOntoLines(lines, numObstLines, lineFail, speed, newVelocity);
		}

		// Non-finite results, for example from normalizing a zero vector, fall back to standing
		// still.
		if (!Double.isFinite(newVelocity.x) || !Double.isFinite(newVelocity.y)) {
			newVelocity.setLocation(0, 0);
		}
		return newVelocity;
	}

	/**
	 * Checks whether the transporter or one of its trailers lies on the way
	 * from the constraint's point to its movement target
	 * 
	 * @param transporter the transporter that may block the way
	 * @param vh the constraint whose way is checked
	 * @return if the target is blocked
	 */
	private static boolean isTargetBlocked(TransporterExtension transporter, ORCAConstraint vh) {
		// A transporter without trailers never counts as blocking.
		if (!TuggerUtils.hasTrailers(transporter)) {
			return false;
		}

		// Fixed-point constraints have no free-space command, so they are never blocked.
		if (vh.getFreeSpaceCommand() != null) {
			Point target = FreeSpaceDynamicController.getTarget(vh.getFreeSpaceCommand().getDestination(), vh.transporterExt.getAgent());
			if (target == null) {
				return false;
			}

			Point agentPos = vh.getPoint();
			if (isRayBlockedByAgent(transporter.getAgent(), agentPos, target, vh.radius)) {
				return true;
			}

			for (Agent trailer : transporter.tugger().getTrailers()) {
				if (isRayBlockedByAgent(trailer, agentPos, target, vh.radius)) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean isRayBlockedByAgent(Agent agent, Point from, Point to, double radiusAdj) {
		Point obstacleP = agent.getXYZ();
		// The segment runs through the agent's center along its rotation, with a half-length of
		// half the agent length in pixels plus radiusAdj. For example, a half-length of 20 px with
		// radiusAdj 5 puts both ends 25 px from the center.
		double vx = agent.getSpace().toPixels(agent.getLength(AgentConstants.METER), AgentConstants.METER) / (double) 2;
		vx += radiusAdj;
		final double rot = agent.getRotation();
		// Because vy is zero, the rotation reduces to (vx·cos, vx·sin).
		final double vy = 0;
		double dx = vx * Math.cos(rot) - vy * Math.sin(rot);
		double dy = vx * Math.sin(rot) + vy * Math.cos(rot);
		double x,y,x1,y1,x2,y2;
		x = from.x;
		y = from.y;
		x1 = to.x;
		y1 = to.y;
		x2 = obstacleP.x + dx;
		y2 = obstacleP.y + dy;
		double x4 = obstacleP.x - dx;
		double y4 = obstacleP.y - dy;
		return Utilities.isRayIntersectingSegment(x, y, x1, y1, x2, y2, x4, y4);
	}

	private static ORCALine buildAgentLine(double invAgentsTimeHorizon, double dt, ORCAConstraint constraint1, ORCAConstraint constraint2,
			FreeSpaceMovementData movementData, FreeSpaceDeadlockManager freeSpaceDeadlockManager) {
		Point relativePosition = subtract(constraint2.getPoint(), constraint1.getPoint());
		Point relativeVelocity = subtract(constraint1.point, constraint2.point);

		final double distSq = normSquared(relativePosition);

		// Singular transporters with an OrientedBox bounding shape use that box's bounding radius
		// instead of the constraint radius.
		final double radiusSum1 = getConstraintRadius(constraint1);
		final double radiusSum2 = getConstraintRadius(constraint2);
		final double radiusSum = radiusSum1 + radiusSum2;
		final double radiusSqSum = square(radiusSum);

		Point u;
		ORCALine line = new ORCALine();
		if (distSq > radiusSqSum) {
			/* No collision. */
			final Point w = subtract(relativeVelocity, scale(invAgentsTimeHorizon, relativePosition));
			/* Vector from cutoff center to relative velocity. */
			final double wLengthSq = normSquared(w);

			final double dotProduct1 = dot(w, relativePosition);

			// w lies behind the cut-off center and inside the cone, so the nearest boundary is the
			// cut-off circle rather than a leg.
			if (dotProduct1 < 0.0D && square(dotProduct1) > radiusSqSum * wLengthSq) {
				/* Project on cut-off circle. */
				final double wLength = Math.sqrt(wLengthSq);
				final Point unitW = scale(1 / wLength, w);

				line.direction.setLocation(unitW.getY(), -unitW.getX());
				u = scale(radiusSum * invAgentsTimeHorizon - wLength, unitW);
			} else {
				/* Project on legs. */
				final double leg = Math.sqrt(distSq - radiusSqSum);

				if (cross(relativePosition, w) > 0.0D) {
					/* Project on left leg. */
					line.direction.setLocation(
							scale(1 / distSq, new Point(relativePosition.getX() * leg - relativePosition.getY() * radiusSum,
									relativePosition.getX() * radiusSum + relativePosition.getY() * leg)));
				} else {
					/* Project on right leg. */
					line.direction.setLocation(
							scale(-1 / distSq, new Point(relativePosition.getX() * leg + relativePosition.getY() * radiusSum,
									-relativePosition.getX() * radiusSum + relativePosition.getY() * leg)));
				}

				final double dotProduct2 = dot(relativeVelocity, line.direction);

				u = subtract(scale(dotProduct2, line.direction), relativeVelocity);
			}
		} else {
			// When the shapes already overlap, the cut-off is taken for the single time step dt,
			// so the line asks for the overlap to be removed within one step.
			final double invTimeStep = 1.0D / dt;

			/* Collision. Project on cut-off circle of time timeStep. */
			final Point w = subtract(relativeVelocity, scale(invTimeStep, relativePosition));

			/* Vector from cut-off center to relative velocity. */
			final double wLength = Math.sqrt(normSquared(w));

			final Point unitW = scale(1 / wLength, w);

			line.direction.setLocation(unitW.getY(), -unitW.getX());
			u = scale(radiusSum * invTimeStep - wLength, unitW);
		}

		/* Compute line. */
		/* A singular transporter leaves the whole avoidance to the other one. */
		final double a1;
		// a1 is the share of the correction u that constraint1 takes: 1 means all of it, 0 means
		// the line is dropped. Singularity of constraint2 is checked first, so when both
		// transporters are singular, constraint1 takes the full share.
		if (constraint2.transporterExt.isSingular()) {
			a1 = 1;
		} else if (constraint1.transporterExt.isSingular()){
			a1 = 0;
		} else {
			a1 = getPriorityWeight(constraint1, constraint2, freeSpaceDeadlockManager);
		}

		// A null line adds no constraint, and callers skip it.
		if (a1 == 0) {
			return null;
		}
		line.point.setLocation(add(constraint1.point, scale(a1, u)));

		return line;
	}

	private static double getConstraintRadius(ORCAConstraint constraint) {
		final TransporterExtension transporter = constraint.transporterExt;
		TransporterSettings movementSettings = transporter.settings().getMovementSettings();
		if (transporter.isSingular() && movementSettings instanceof AbstractTransporterMovementData) {
			IIntersectableShape boundingShape = ((AbstractTransporterMovementData) movementSettings).getBoundingShape();
			if (boundingShape instanceof OrientedBox) {
				return ((OrientedBox) boundingShape).getBoundingRadius();
			}
		}
		return constraint.radius;
	}

	private static ORCALine buildTrailerLine(double invTrailersTimeHorizon, double dt, ORCAConstraint constraint1, ORCAConstraint constraint2,
			FreeSpaceMovementData movementData, FreeSpaceDeadlockManager freeSpaceDeadlockManager) {
		final Point rl;

		Point relativePosition = subtract(constraint2.getPoint(), constraint1.getPoint());
		Point relativeVelocity = subtract(constraint1.point, constraint2.point);

		final double distSq = normSquared(relativePosition);
		final double radiusSum = constraint1.radius + constraint2.radius;
		final double radiusSqSum = square(radiusSum);

		Point u;
		ORCALine line = new ORCALine();
		Agent lastTrailer = constraint2.transporterExt.tugger().getLastTrailer();

		// For the last trailer, the axis runs from the trailer in front of it (or from the tugger
		// when there is only one trailer) to the last trailer. Otherwise it runs from
		// constraint2's point to the last trailer.
		if (constraint2.agent == lastTrailer) {
			// Calculate the remorque position
			Agent previousTrailer;
			if (constraint2.transporterExt.getNumberOfTrailers() > 1) {
				previousTrailer = constraint2.transporterExt.getTrailer(constraint2.transporterExt.getNumberOfTrailers() - 2);
			} else {
				previousTrailer = constraint2.transporterExt.getAgent();
			}
			rl = new Point(lastTrailer.getX() - previousTrailer.getXYZ().x, lastTrailer.getY() - previousTrailer.getXYZ().y);
		} else {
			rl = new Point(lastTrailer.getX() - constraint2.getPoint().x, lastTrailer.getY() - constraint2.getPoint().y);
		}

		Point remorquePos = normalize(rl);
		// The line direction is the trailer axis rotated 90 degrees clockwise. It is kept in the
		// cut-off case and overwritten in the leg case.
		line.direction.setLocation(remorquePos.y, -remorquePos.x);

		if (distSq > radiusSqSum) {
			/* No collision. */
			final Point w = subtract(relativeVelocity, scale(invTrailersTimeHorizon, relativePosition));
			/* Vector from cutoff center to relative velocity. */
			final double wLengthSq = normSquared(w);

			final double dotProduct1 = dot(w, relativePosition);

			if (dotProduct1 < 0.0D && square(dotProduct1) > radiusSqSum * wLengthSq) {
				/* Project on cut-off circle. */
				final double wLength = Math.sqrt(wLengthSq);
				final Point unitW = scale(1 / wLength, w);

				u = scale(radiusSum * invTrailersTimeHorizon - wLength, unitW);
			} else {
				/* Project on legs. */
				final double leg = Math.sqrt(distSq - radiusSqSum);

				if (cross(relativePosition, w) > 0.0D) {
					/* Project on left leg. */
					line.direction.setLocation(
							scale(1 / distSq, new Point(relativePosition.getX() * leg - relativePosition.getY() * radiusSum,
									relativePosition.getX() * radiusSum + relativePosition.getY() * leg)));
				} else {
					/* Project on right leg. */
					line.direction.setLocation(
							scale(-1 / distSq, new Point(relativePosition.getX() * leg + relativePosition.getY() * radiusSum,
									-relativePosition.getX() * radiusSum + relativePosition.getY() * leg)));
				}

				final double dotProduct2 = dot(relativeVelocity, line.direction);

				u = subtract(scale(dotProduct2, line.direction), relativeVelocity);
			}
		} else {
			final double invTimeStep = 1.0D / dt;

			/* Collision. Project on cut-off circle of time timeStep. */
			final Point w = subtract(relativeVelocity, scale(invTimeStep, relativePosition));

			/* Vector from cut-off center to relative velocity. */
			final double wLength = Math.sqrt(normSquared(w));

			final Point unitW = scale(1 / wLength, w);

			u = scale(radiusSum * invTimeStep - wLength, unitW);

			// When the shapes overlap, the line is tilted toward the sum of w and the trailer
			// axis.
			Point newAxisCenter = normalize(add(w, remorquePos));

			line.direction.setLocation(newAxisCenter.getY(), -newAxisCenter.getX());
		}

		/* Compute line. */

		final double a1 = getPriorityWeight(constraint1, constraint2, freeSpaceDeadlockManager);
		line.point.setLocation(add(constraint1.point, scale(a1, u)));

		return a1 == 0 ? null : line;
	}

	/**
	 * Returns constraint1's share of the avoidance: 0 means none, 1 means full, and 0.6 means it
	 * takes most of it.
	 */
	private static double getPriorityWeight(ORCAConstraint constraint1, ORCAConstraint constraint2,
			FreeSpaceDeadlockManager freeSpaceDeadlockManager) {
		boolean isCongested1 = constraint1.transporterExt.isCongested();
		boolean isCongested2 = constraint2.transporterExt.isCongested();
		boolean has2Moved = constraint2.getFreeSpaceCommand() != null;

		double a2 = 0;

		if (isCongested1 && isCongested2) {
			/*
			 * If both vehicles are in congestion, take 0.6 for agent1 and 0.4 for agent 2 so
			 * that they don't go 1 directly at 2's path and viceversa
			 */

			a2 = 0.6D;

		} else {

			if (constraint2.usesFixedPoint) {
				if (constraint2.sharesRestrictedArea) {
					// comparePriority returning 1 means constraint1 has priority. Without a
					// deadlock manager, priority is 0.
					int priority = freeSpaceDeadlockManager == null ? 0
							: freeSpaceDeadlockManager.comparePriority(constraint1.transporterExt.getAgent(), constraint2.transporterExt.getAgent());
					if (priority == 1) {
						// 1 has more priority
						return 0.0;
					}
				}
				a2 = 1.0;
			} else if (!has2Moved && isCongested2) {

				/* If agent 2 hasn't started to move and it is in congestion, agent 1 should avoid it at full measure */

				a2 = 1.0D;

			} else if (isCongested2) {

				/*
				 * If agent 2 is in congestion, but not agent 1, take 0.6 for agent 1 and 0.4 for agent 2 so
				 * that agent 1 goes around agent 2 and not at is path
				 */

				a2 = 0.6D;

			} else {

				int priority = freeSpaceDeadlockManager == null ? 0
						: freeSpaceDeadlockManager.comparePriority(constraint1.agent, constraint2.agent);

				switch (priority) {
					case 1:
						a2 = 0;
						break;
					case 0:
						/*
						 * Without a priority, the weight is decided by the positions
						 * along the common heading of both vehicles.
						 */

						a2 = getYieldWeight(constraint1, constraint2);

						break;
					case -1:
						a2 = 1;
						break;
					// Any other priority value leaves the weight at 0.
					default:
						break;
				}

			}
		}
		return a2;
	}

	private static double getYieldWeight(ORCAConstraint constraint1, ORCAConstraint constraint2) {
		double a2;
		final double dir1 = angleOf(constraint1.position);
		final double dir2 = angleOf(constraint2.position);

		// Headings are taken from the angle of each position vector. Within 30 degrees, the
		// vehicle further ahead along the mean heading keeps its way; otherwise the weight is 0.6.
		if (Math.abs(wrapAngle(dir1 - dir2)) < Math.PI / 6D) { // less than 30 degrees of difference
			// For example, headings of 10 and 30 degrees give a mean heading of 20 degrees.
			final double heading = wrapAngle(dir2 + wrapAngle(dir1 - dir2) / 2D);
			// rotatedX rotates the point it is given in place.
			if (rotatedX(constraint1.getPoint().clone(), heading) > rotatedX(constraint2.getPoint().clone(), heading)) {
				// 1 has more priority
				a2 = 0.0;
			} else {
				// 1 gives way to 2
				a2 = 1.0;
			}
		} else {
			a2 = 0.6;
		}
		return a2;
	}

	/**
	 * Rotates the point around z by minus the angle and returns the new x coordinate.
	 * The given point is modified.
	 * 
	 * @param p point to rotate
	 * @param r angle of rotation
	 * @return x-coordinate after the rotation
	 */
	private static double rotatedX(Point p, double r) {
		MaterialHandlingUtils.rotateAroundZ(p, -r);
		return p.x;
	}

	private static ORCALine buildObstacleLine(ObstacleEdge edge, double radius, Point position1,
			double timeHorizonObstInv, Point velocity1) {
		final double radiusSq = square(radius);

		ObstacleEdge current;
		/*
		 * Check if the agent is behind the arc (could be interior or
		 * exterior) and adjust the directionality accordingly
		 */

		if (crossAt(edge.getStartPoint(), edge.getEndPoint(), position1) < 0D) {
			// The edge is reversed when crossAt is not negative. From here on, position1 always
			// lies on the same side of current.
			current = edge;
		} else {
			current = edge.getReverse();
		}

		Point a = current.getStartPoint().clone();
		Point b = current.getEndPoint().clone();

		final Point relativePositionA = subtract(a, position1);
		final Point relativePositionB = subtract(b, position1);
		final double distSqA = normSquared(relativePositionA);
		final double distSqB = normSquared(relativePositionB);

		final Point obstacleVector = subtract(b, a);
		// s is the parameter of the point closest to position1 on the infinite line through a and
		// b: 0 at a, 1 at b. For example, a=(0,0), b=(10,0) and position1=(3,2) give s = 30/100 =
		// 0.3 and distSqLine = 4.
		final double s = dot(negate(relativePositionA), obstacleVector) / normSquared(obstacleVector);
		final double distSqLine = normSquared(add(relativePositionA, scale(s, obstacleVector)));
		final Point u;

		ORCALine line = new ORCALine();

		// Vertex and edge collision lines pass through the zero velocity, with directions
		// perpendicular to the relative position. Such a line rules out any velocity moving
		// further into the vertex.
		if (s < 0D && distSqA <= radiusSq) {
			/*
			 * Collision with left vertex, project current velocity on cut-off
			 * circle of left vertex
			 */
			line.point.setLocation(0D,0D);
			line.direction = unitVector(-relativePositionA.getY(), relativePositionA.getX());
			
			/* Already in collision */
			return line;
		}

		if (s > 1D && distSqB <= radiusSq) {
			/*
			 * Collision with right vertex, project current velocity on the
			 * cut-off circle of the right vertex
			 */
			

			if (cross(relativePositionB, current.getEndNormal()) >= 0D) {
				/* Project on right vertex */
				line.point.setLocation(0D,0D);
				line.direction = unitVector(-relativePositionB.getY(), relativePositionB.getX());
				
				/* Already in collision */
				return line;
			}

			/*
			 * The ORCA constraint will be projected on the same edge again,
			 * the direction is continued as this would project further into the wall
			 */

			return null;
		}

		if (s >= 0D && s < 1D && distSqLine <= radiusSq) {

			/* Collision with obstacle, move out of obstacle */
			
			
			line.point.setLocation(0D,0D);
			line.direction.setLocation(negate(current.getStartNormal()));
		
			/* Already in collision */
			return line;
		}

		

		Point leftLegDirection, rightLegDirection;
		if (s < 0D && distSqLine <= radiusSq) {
			/*
			 * Only the left edge can affect the agent, check for a collision on
			 * the left edge
			 */

			/*
			 * Obstacle viewed from left vertex with the origin at it, dropping
			 * this vertex when the agent is in the region
			 */

			b = a;

			// b now refers to the same object as a. The later a == b reference checks use this to
			// detect the single-vertex cases. The square root is real here because a vertex
			// collision at a has already returned.
			final double leg = Math.sqrt(distSqA - radiusSq);
			leftLegDirection = scale(1 / distSqA, new Point(
					relativePositionA.getX() * leg - relativePositionA.getY() * radius,
					relativePositionA.getX() * radius + relativePositionA.getY() * leg));
			rightLegDirection = scale(1 / distSqA, new Point(
					relativePositionA.getX() * leg + relativePositionA.getY() * radius,
					-relativePositionA.getX() * radius + relativePositionA.getY() * leg));
		} else {
			if (s > 1D && distSqLine <= radiusSq) {
				/*
				 * Only the right edge can affect the agent, check for potential
				 * collision on the right edge
				 */

				/*
				 * Obstacle viewed from right vertex, dropping this vertex when
				 * the agent is in the region
				 */
				a = b;

				// a now refers to the same object as b, which marks the single-vertex case for the
				// a == b checks below. distSqB exceeds radiusSq here because the right-vertex
				// branch has already returned.
				final double leg = Math.sqrt(distSqB - radiusSq);
				leftLegDirection = scale(1 / distSqB, new Point(
						relativePositionB.getX() * leg - relativePositionB.getY() * radius,
						relativePositionB.getX() * radius + relativePositionB.getY() * leg));
				rightLegDirection = scale(1 / distSqB, new Point(
						relativePositionB.getX() * leg + relativePositionB.getY() * radius,
						-relativePositionB.getX() * radius + relativePositionB.getY() * leg));
			} else {
				final double leg = Math.sqrt(distSqA - radiusSq);
				leftLegDirection = scale(1 / distSqA, new Point(
						relativePositionA.getX() * leg - relativePositionA.getY() * radius,
						relativePositionA.getX() * radius + relativePositionA.getY() * leg));

				final double leg2 = Math.sqrt(distSqB - radiusSq);
				rightLegDirection = scale(1 / distSqB, new Point(
						relativePositionB.getX() * leg2 + relativePositionB.getY() * radius,
						-relativePositionB.getX() * radius + relativePositionB.getY() * leg2));
			}
		}

		final Point leftNeighbor = current.getEndPoint();
		boolean isLeftSteep = false;
		boolean isRightSteep = false;
		// A leg that would point into the obstacle is replaced by the end normal and flagged as
		// steep. Projecting onto a steep leg later yields null instead of a line.
		if (cross(leftLegDirection, negate(current.getEndNormal())) >= 0D) {
			/* Left leg points into obstacle */
			leftLegDirection = negate(current.getEndNormal());
			isLeftSteep = true;
		}

		if (cross(rightLegDirection, current.getEndNormal()) <= 0D) {
			/* Right leg points into obstacle */
			rightLegDirection = current.getEndNormal();
			isRightSteep = true;
		}

		// Cut-off points are a and b relative to position1, scaled by the inverse time
		// horizon. For example, an end 10 units away with a horizon of 5 gives a cut-off 2 units
		// away.
		final Point leftCutoff = scale(timeHorizonObstInv, subtract(a, position1));
		final Point rightCutoff = scale(timeHorizonObstInv, subtract(b, position1));
		final Point cutoffVec = subtract(rightCutoff, leftCutoff);
		// When a == b, t is pinned to 0.5 and distSqCutoff is set to infinity, so the cut-off
		// segment is never chosen in the single-vertex case.
		final double t = (a == b) ? 0.5D
				: (dot(subtract(velocity1, leftCutoff), cutoffVec) / (normSquared(cutoffVec)));
		final double tLeft = dot(subtract(velocity1, leftCutoff), leftLegDirection);
		final double tRight = dot(subtract(velocity1, rightCutoff), rightLegDirection);
		if ((t < 0D && tLeft < 0D) || (a == b && tLeft < 0D && tRight < 0D)) {
			/* Project on left cut-off circle */
			u = normalize(subtract(velocity1, leftCutoff));
			line.direction.setLocation(u.getY(), -u.getX()); // normal of direction
			line.point = add(leftCutoff, scale(radius * timeHorizonObstInv, u));
			return line;
		} else if (t > 1D && tRight < 0D) {
			/* Project on right cut-off circle */
			u = normalize(subtract(velocity1, rightCutoff));
			line.direction.setLocation(u.getY(), -u.getX()); // normal of direction
			line.point = add(rightCutoff, scale(radius * timeHorizonObstInv, u));
			return line;
		}

		

		// Each candidate projection is compared by squared distance to velocity1. Infinity marks a
		// candidate that cannot be used.
		final double distSqCutoff;
		if (t < 0D || t > 1D || a == b) {
			distSqCutoff = Double.POSITIVE_INFINITY;
		} else {
			distSqCutoff = normSquared(subtract(velocity1, add(leftCutoff, scale(t, cutoffVec))));
		}
		final double distSqLeft;
		if (tLeft < 0D) {
			distSqLeft = Double.POSITIVE_INFINITY;
		} else {
			distSqLeft = normSquared(subtract(velocity1, add(leftCutoff, scale(tLeft, leftLegDirection))));
		}
		final double distSqRight;
		if (tRight < 0) {
			distSqRight = Double.POSITIVE_INFINITY;
		} else {
			// Project on right
			distSqRight = normSquared(subtract(velocity1, add(rightCutoff, scale(tRight, rightLegDirection))));
		}

		// On ties, the cut-off line wins over the legs, and the left leg wins over the right.
		if (distSqCutoff <= distSqLeft && distSqCutoff <= distSqRight) {
			/* Project on cut-off line */
			line.direction.setLocation(negate(current.getStartNormal()));
			line.point.setLocation(add(leftCutoff, scale(radius * timeHorizonObstInv,
					new Point(-line.direction.getY(), line.direction.getX()))));
			return line;
		}

		if (distSqLeft <= distSqRight) {
			/* Project on left leg */
			if (isLeftSteep) {
				return null;
			}
			line.direction.setLocation(leftLegDirection);
			line.point.setLocation(add(leftCutoff, scale(radius * timeHorizonObstInv,
					new Point(-line.direction.getY(), line.direction.getX()))));
			return line;
		}

		/* Project on right leg */
		if (isRightSteep) {
			return null;
		}
		// The right leg direction is negated so that the allowed side stays on the left of the
		// directed line.
		line.direction.setLocation(negate(rightLegDirection));
		line.point.setLocation(add(rightCutoff, scale(radius * timeHorizonObstInv,
				new Point(-line.direction.getY(), line.direction.getX()))));
		return line;
	}

	static double normSquared(Point p) {
		return square(p.x) + square(p.y);
	}

	static double sumOfSquares(double a, double b) {
		return square(a) + square(b);
	}

	static double distanceSquared(Point a, Point b) {
		return square(a.x - b.x) + square(a.y - b.y);
	}

	static double length(Point p) {
		return Math.sqrt(normSquared(p));
	}

	static double hypot(double x, double y) {
		return Math.sqrt(x * x + y * y);
	}

	static Point negate(Point p) {
		return new Point(-p.x, -p.y);
	}

	/**
	 * Compute the dot product.
	 * 
	 * @return The dot product of the two vectors.
	 */
	static double dot(Point a, Point b) {
		return a.x * b.x + a.y * b.y;
	}

	/**
	 * Compute the determinant of a square matrix with rows consisting of a and
	 * b.
	 * 
	 * @return The determinant of the matrix.
	 */
	static double cross(Point a, Point b) {
		return a.x * b.y - a.y * b.x;
	}

	/**
	 * Compute the atan2 of a vector.
	 * 
	 * @return The angle of the vector.
	 */
	static double angleOf(Point vector) {
		return Math.atan2(vector.y, vector.x);
	}

	/**
	 * Compute a - b.
	 * 
	 * @return The difference of the two vectors.
	 */
	static Point subtract(Point a, Point b) {
		return new Point(a.x - b.x, a.y - b.y);
	}

	/**
	 * Compute a + b.
	 * 
	 * @return The sum of the two vectors.
	 */
	static Point add(Point a, Point b) {
		return new Point(a.x + b.x, a.y + b.y);
	}

	/**
	 * Compute a * v.
	 * 
	 * @return The scalar multiple of the vector.
	 */
	static Point scale(double a, Point v) {
		return new Point(a * v.x, a * v.y);
	}

	/**
	 * Normalize the vector.
	 * 
	 * @return The normalized vector.
	 */
	static Point normalize(Point v) {
		// A zero vector gives 1/0 = infinity times 0, which yields NaN components.
		return scale(1 / Math.sqrt(normSquared(v)), v);
	}

	static Point unitVector(double x, double y) {
		// A zero input gives NaN components.
		final double lengthInv = 1 / Math.sqrt(sumOfSquares(x, y));
		return new Point(lengthInv * x, lengthInv * y);
	}

	/**
	 * Compute the cross product of (a - c) and (b - a).
	 * 
	 * @return The cross product of the two vectors.
	 */
	static double crossAt(Point a, Point b, Point c) {
		return cross(subtract(a, c), subtract(b, a));
	}

	static double distanceToSegment(Point segA ,Point segB, Point p){
		// Returns the squared distance. r is the projection parameter on the segment, clamped to
		// the ends.
		double r = dot(subtract(p, segA), subtract(segB, segA)) / distanceSquared(segB, segA);
		if (r < 0){
			// No intersection, closest to corner a
			return distanceSquared(p, segA);
		} else if (r > 1){
			// No intersection, closest to corner b
			return distanceSquared(p, segB);
		} else {
			// Do math to get the nearest straight-bit
			Point intersection = add(segA, scale(r, subtract(segB, segA)));
			return distanceSquared(p, intersection);
		}
	}
	
	/**
	 * Returns a copy of the position moved by the given distance in the
	 * direction of its rotation
	 * 
	 * @param pos
	 *            The position to move
	 * @param distance
	 *            The distance away from the location in the direction of its
	 *            orientation
	 * @return The moved position
	 */
	static Position offsetPosition(Position pos, double distance) {
		// The offset follows rotation. For example, distance 2 at rotation π/2 adds 2 to y.
		Position op = new Position(pos);
		double h = pos.rotation;
		op.x += distance * Math.cos(h);
		op.y += distance * Math.sin(h);
		return op;
	}

	static double square(double x) {
		return x * x;
	}

	/**
	 * Maps into (-π, π]. For example, 3π/2 becomes -π/2, 5π becomes π, and -π becomes π.
	 */
	static double wrapAngle(double angle) {
		if (Math.abs(angle) >= 2 * Math.PI) {
			angle = Math.signum(angle) * (Math.abs(angle) % (2 * Math.PI));
		}
		if (angle > Math.PI) {
			return angle - 2 * Math.PI;
		}
		if (angle <= -Math.PI) {
			return angle + 2 * Math.PI;
		}
		return angle;
	}

	static double directionOf(Point from, Point to) {
		return angleOf(subtract(to, from));
	}

	/**
	 * agent and transporterExt are transient and rely on MireMex custom serialization.
	 */
	static final class ORCAConstraint implements Serializable {

		private static final long serialVersionUID = 1L;

		@MireMexCustomSerialization
		final transient Agent agent;

		@MireMexCustomSerialization
		final transient TransporterExtension transporterExt;

		Point point;

		private Position position;

		final double radius;

		private double timeHorizon;

		private double extendedTimeHorizon;
		
		private boolean usesFixedPoint = false;
		
		boolean sharesRestrictedArea = false;
		
		private Point fixedPoint;

		ORCAConstraint(TransporterExtension agent, Point point, Position position, double radius,
				double timeHorizon, double extendedTimeHorizon) {
			this.transporterExt = agent;
			this.agent = agent.getAgent();
			this.point = point;
			this.position = position;
			this.radius = radius;
			this.extendedTimeHorizon = extendedTimeHorizon;
			this.timeHorizon = timeHorizon;
		}

		ORCAConstraint(TransporterExtension transporterExt, Agent agent, Point point, Position position,
				double radius, double timeHorizon, double extendedTimeHorizon) {
			this.transporterExt = transporterExt;
			this.agent = agent;
			this.point = point;
			this.position = position;
			this.radius = radius;
			this.extendedTimeHorizon = extendedTimeHorizon;
			this.timeHorizon = timeHorizon;
		}

		/**
		 * Fixed-point constraints use a time horizon of 1 and an extended horizon of 3. getPoint
		 * returns fixedPoint for them, and getFreeSpaceCommand returns null.
		 */
		ORCAConstraint(TransporterExtension agent, Point fixedPoint, Point point, Position position, double radius) {
			this(agent, point, position, radius, 1, 3);
			this.usesFixedPoint = true;
			this.fixedPoint = fixedPoint;
		}

		ORCAConstraint(TransporterExtension transporterExt, Agent agent, Point fixedPoint, Point point,
				Position position, double radius) {
			this(transporterExt, agent, point, position, radius, 1, 3);
			this.usesFixedPoint = true;
			this.fixedPoint = fixedPoint;
		}

		/**
		 * Without a fixed point, the location is read from the agent on every call.
		 */
		Point getPoint() {
			if (!this.usesFixedPoint) {
				return agent.getXYZ();
			}
			return fixedPoint;
		}
		Position getPosition() {
			return position;
		}

		// Polar coordinates.
		void setPolarPosition(double distance, double angle) {
			// The rotation is set to the same angle as the polar direction.
			this.position.setLocation(distance * Math.cos(angle),
					distance * Math.sin(angle));
			this.position.setRotation(angle);
		}

		/**
		 * The solver divides by the horizon, so only finite positive values are accepted.
		 */
		void setTimeHorizon(double timeHorizon) {
			if (Double.isFinite(timeHorizon) && timeHorizon > 0D) {
				this.timeHorizon = timeHorizon;
			} else {
				throw new TransporterFleet.FleetRuntimeException(agent, "Invalid time horizon");
			}
		}

		void setExtendedTimeHorizon(double extendedTimeHorizon) {
			if (Double.isFinite(extendedTimeHorizon) && extendedTimeHorizon > 0D) {
				this.extendedTimeHorizon = extendedTimeHorizon;
			} else {
				throw new TransporterFleet.FleetRuntimeException(agent, "Invalid time horizon");
			}
		}

		TransporterState getState() {
			return transporterExt.getState();
		}

		MovementCommand getFreeSpaceCommand() {
			if (this.usesFixedPoint) {
				return null;
			}
			return (MovementCommand) this.transporterExt.getCommands()
					.getCommand(ICommand.CommandType.FREE_SPACE_SEND_TO);
		}

		double getTimeHorizon() {
			return timeHorizon;
		}

		double getExtendedTimeHorizon() {
			return extendedTimeHorizon;
		}

	}

}
