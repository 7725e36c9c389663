package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.libraries.modules.level_system.Constraint;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Calculates social force model movement of pedestrians:
 * their next offset, velocity and acceleration.
 *
 * Also updates the state of pedestrian's movement:
 * whether they are blocked, nearby constraints and the stop reason
 */
class PedSFMForceCalculator implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Cosine of 120 degrees, used to detect forces acting from behind
	 */
	private final double cosAngle120 = Math.cos(2.0*Math.PI/3.0);

	/**
	 * Coefficients for computing social forces
	 */
	private final double socialForceAmplitude = 2000.0;
	private final double socialDecayDistance = 0.08;

	/**
	 * Coefficients for computing collision forces
	 */
	private final double bodyForceAmplitude = 120000.0;
	private final double contactStiffness = 240000.0;

	/**
	 * Minimal factors of the anisotropic interaction
	 */
	private final double minInteractionFactor = 0.2;
	private final double minContactFactor = 0.1;

	/**
	 * Calculated via comfortable speed, the actual desired speed is by this factor faster
	 */
	private final double desiredSpeedFactor = 1.3;

	/**
	 * Definition of the PedSFM Movement Controller to which the force calculation is related
	 */
	private final PedSFMMovementController controller;

	PedSFMForceCalculator(PedSFMMovementController controller) {
		this.controller = controller;
	}

	PedSettings getSettings() {
		return controller.getSettings();
	}

	PedSFMMovementController getController() {
		return controller;
	}

	/**
	 * Per-step snapshot of one pedestrian. Positions are in model units and scaledPosition and
	 * goalPosition are in meters. applyMovement changes velocity and acceleration in place.
	 */
	private class PedStepContext {
		Agent				agent;
		PedMovementState    state;
		PedExtension        extension;
		Point               oldPosition;
		Point               position;
		Point               scaledPosition;
		PedAreaPlacement    goal;
		Point               goalPosition;
		Vector2D            velocity;
		Vector2D            unitVelocity;
		Vector2D            acceleration;
		double              density;
		double              radius;
		double              mass;
		double              relaxationTime;
		double              comfortableSpeed;
		double              desiredSpeed;
		double              maxAccelFactor;
		double              timeStep;
	}

	/**
	 * Called after computeForces has applied the previous offset, so position and density describe
	 * the moved point. Clears the blocked flag and both constraint lists because
	 * computeConstraintForce refills them this step and applyMovement reads visibleConstraints.
	 */
	PedStepContext createStepContext(PedExtension extension)
	{
		PedStepContext context = new PedStepContext();

		context.agent = extension.getAgent();
		context.extension = extension;
		context.state = extension.getBehavior();
		context.position = extension.getPosition();

		context.scaledPosition = new Point(
			extension.toLengthUnits(context.position.x),
			extension.toLengthUnits(context.position.y)
		);

		context.goal = extension.getNavigationTarget();
		if (context.goal != null) {
			context.goalPosition = new Point(
				extension.toLengthUnits(context.goal.getCenter().x),
				extension.toLengthUnits(context.goal.getCenter().y)
			);
		}

		context.velocity = extension.getVelocityVector();
		context.unitVelocity = new Vector2D(context.velocity);
		context.unitVelocity.normalize();
		context.acceleration = extension.getAcceleration();

		context.density = extension.getLevelSystem().getDensity(context.position);
		context.radius = extension.getRadius();
		context.mass = extension.getMass();
		context.relaxationTime = extension.getRelaxationTime();
		// desiredSpeed is the speed cap: the max speed if set, otherwise 1.3 times the comfortable
		// speed. For example, a comfortable speed of 1.2 gives a cap of 1.56.
		context.comfortableSpeed = extension.getComfortableSpeed() * extension.getDynamics().getBounds().getScale();
		context.desiredSpeed = extension.getDynamics().getBounds().isLimited() ?
			extension.getDynamics().getBounds().getMaxValue() :
			desiredSpeedFactor * context.comfortableSpeed;

		// Cap on acceleration magnitude, halved to 0.44 when density exceeds 0.8.
		context.maxAccelFactor = 0.88;
		if (context.density > 0.8) {
			context.maxAccelFactor *= 0.5;
		}

		// Time step of the calculation. It divides the goal force and turns acceleration into a
		// velocity change and velocity into a step.
		context.timeStep = getSettings().getTimeStep();

		// Reset compute state
		context.state.setBlocked(false);
		context.state.getPathConstraints().clear();
		context.state.getVisibleConstraints().clear();

		return context;
	}

	/**
	 * Computes and updates next-step forces for a given agent's extension (SFM-specific)
	 * @param agent The agent to compute forces for
	 */
	void computeForces(Agent agent) {
		PedExtension extension = PedExtension.findExtension(agent);
		if (extension.isWaitEnabled()) {
			return;
		}

		// Copy taken before the move. The segment from oldPosition to position is what the goal
		// tests use to detect entering a target.
		Point oldPosition = new Point(extension.getPosition());
		// The offset computed in the previous step is applied here, so forces are evaluated at the
		// new position.
		extension.setPosition(
			extension.getPosition().x + extension.getOffset().x,
			extension.getPosition().y + extension.getOffset().y);

		PedStepContext context = createStepContext(extension);
		context.oldPosition = oldPosition;

		Vector2D goal_force = computeGoalForce(context);
		// No goal, or a non-GO_TO target just entered: there is no goal pull and the stored
		// velocity is zeroed.
		if (goal_force == null) {
			goal_force = new Vector2D(0, 0);
			extension.getVelocityVector().set(0, 0);
		}
		Vector2D neighbour_force = computeNeighbourForce(context);
		Vector2D group_force = computeGroupForce(context);
		// Must run before applyMovement, which checks the step against the visibleConstraints
		// collected here.
		Vector2D constraint_force = computeConstraintForce(context);

		Vector2D res_force = new Vector2D();
		res_force.add(goal_force);
		res_force.add(group_force);
		res_force.add(neighbour_force);
		res_force.add(constraint_force);

		// Calculate next-step velocity and acceleration
		applyMovement(context, res_force);

		// Runs after applyMovement so it sees the new velocity. The next step's goal and neighbour
		// forces read the stop reason it sets.
		updateStopReason(context);
	}

	/**
	 * Computes the goal force
	 *
	 * @param context The step context
	 * @return Goal force vector, or null if there is no goal or the pedestrian has just entered it
	 */
	private Vector2D computeGoalForce(PedStepContext context) {
		// For GO_TO navigation, entering the target does not drop the goal force.
		if (context.goal == null ||
			(context.extension.getNavigation().getLastType() != PedConstants.PedTaskType.GO_TO &&
				context.goal.containsSegment(context.oldPosition, context.position))) {
			return null;
		}

		// Relaxation toward the comfortable speed: m*(v0*e - v)/dt. With mass 60, speed 1.2, v = 0
		// and dt = 0.1 this gives 720 along e.
		Vector2D vd = new Vector2D();
		vd.setFromPoints(context.scaledPosition, context.goalPosition);
		vd.normalize();

		Vector2D goal_force = new Vector2D();
		goal_force.set(vd);
		goal_force.scaleBy(context.comfortableSpeed);
		goal_force.subtract(context.velocity);
		goal_force.scaleBy(context.mass);
		goal_force.divideBy(context.timeStep);

		if (context.state.getStopReason() == PedConstants.StopReason.PEDS &&
			context.extension.getLevelSystem().getDensity(context.extension.getPosition()) < 2) {
			// A pedestrian stopped by others in a sparse crowd (density below 2) is pulled ten
			// times harder to get moving.
			goal_force.scaleBy(10.0);
		}

		return goal_force;
	}

	/**
	 * Computes the group formation force
	 *
	 * @param context The step context
	 * @return Group force vector
	 */
	private Vector2D computeGroupForce(PedStepContext context) {
		PedGroup group = context.extension.getGroup();
		// Zero for ungrouped pedestrians, the leader itself, a group without formation, or when
		// formation keeping is disabled.
		if (group == null ||
			group.getLeader() == context.agent ||
			group.getFormation() == null ||
			!context.extension.isGroupFormationEnabled_xjal()) {
			return new Vector2D(0, 0);
		}

		// Keep group formation
		PedAreaPlacement formationTarget = group.getPedFormation().findTarget(context.extension.getAgent());
		double d2 = PedGeometry.distanceSq(context.position, formationTarget.getCenter());
		double d2scaled = context.extension.toLengthUnits(Math.sqrt(d2));
		d2scaled *= d2scaled;

		// A nearby formation place behind a constraint exerts no pull, so the member is not drawn
		// into the constraint.
		if (d2scaled < 100 && context.extension.getLevelSystem().getAvoidanceField().isLineBlocked(
			context.position, formationTarget.getCenter())) {
			return new Vector2D(0, 0);
		}

		Vector2D vdd = new Vector2D();
		vdd.setFromPoints(context.position, formationTarget.getCenter());
		vdd.normalize();

		Vector2D group_force = new Vector2D();
		group_force.set(vdd);
		group_force.scaleBy(context.comfortableSpeed);
		group_force.subtract(context.velocity);
		group_force.scaleBy(context.mass);

		// Divides by a fixed 0.7 rather than the time step. With dt = 0.1 this pull is one seventh
		// of a goal force of the same form.
		group_force.divideBy(0.7);
		// Pull harder when far from the formation place
		if (d2scaled > 5.0 * context.extension.getDiameter() * context.extension.getDiameter()) {
			// The threshold is 5 squared diameters, for example 1.25 for a diameter of 0.5.
			if (getSettings().enableSocialDistance) group_force.scaleBy(5.0);
		}

		return group_force;
	}

	/**
	 * Computes the force from neighboring agents
	 *
	 * @param context The step context
	 * @return Neighbor influence force vector
	 */
	private Vector2D computeNeighbourForce(PedStepContext context) {
		if (context.extension.isOvertakeEnabled()) {
			return new Vector2D();
		}

		PedRestrictedAreaExtension basicArea = PedRestrictedAreaExtension.findExtension(context.agent);
		Vector2D neighbour_force = new Vector2D();
		// Search radius is the social distance plus 2 meters.
		double maxInteractionRadius = getSettings().getSocialDistance(AgentConstants.METER) + 2;
		Iterator<Agent> it = context.extension.getLevelSystem().getAvoidanceField().getAgentsNear(
			context.position, maxInteractionRadius, AgentConstants.METER);

		while (it.hasNext()) {
			Agent other = it.next();
			if (other == context.agent) continue;

			PedExtension otherExtension = PedExtension.findExtension(other);
			if (otherExtension.isWaitEnabled()) continue;

			// Ignore agents whose pending areas overlap the restricted areas of this agent
			if (basicArea != null && !basicArea.getRestrictedAreaNodes().isEmpty()) {
				PedRestrictedAreaExtension otherArea = PedRestrictedAreaExtension.findExtension(other);
				if (otherArea != null && !otherArea.getPendingAreaNodes().isEmpty()) {
					if (otherArea.getPendingAreaNodes().stream()
						.anyMatch(basicArea.getRestrictedAreaNodes()::contains))
						continue;
				}
			}

			Point otherPos = new Point(
				otherExtension.toLengthUnits(otherExtension.getPosition().x),
				otherExtension.toLengthUnits(otherExtension.getPosition().y)
			);
			Point otherGoalPos = null;
			if (otherExtension.getNavigationTarget() != null) {
				otherGoalPos = new Point(
					otherExtension.toLengthUnits(otherExtension.getNavigationTarget().getCenter().x),
					otherExtension.toLengthUnits(otherExtension.getNavigationTarget().getCenter().y)
				);
			}

			Vector2D diff = new Vector2D();
			diff.setFromPoints(otherPos, context.scaledPosition);
			double distance = diff.length();

			// Coincident pedestrians get a random 0.1 m separation so the direction is defined and
			// the division below is non-zero.
			if (distance == 0) {
				double angle = getSettings().uniform(2 * Math.PI);
				diff.setX(Math.sin(angle) * 0.1);
				diff.setY(Math.cos(angle) * 0.1);
				distance = diff.length();
			}

			Vector2D norm_diff = new Vector2D();
			norm_diff.set(diff);
			norm_diff.divideBy(distance);

			double totalRadius = context.radius + otherExtension.getRadius();

			// Calculate basic interaction force
			double forceMagnitude = socialForceAmplitude *
				fastExp((totalRadius - distance) / socialDecayDistance);

			// If agents collide, add physical collision force
			if (distance < totalRadius) {
				// Overlap adds 120000 per meter, for example 2400 for 2 cm of overlap.
				forceMagnitude += bodyForceAmplitude * (totalRadius - distance);
			}

			// Small calculations for asymmetric interaction force
			double dir = -(norm_diff.x * context.unitVelocity.x + norm_diff.y * context.unitVelocity.y);
			// Maps the cosine into 0..1. The value is 1 when the other is straight ahead of the
			// walking direction.
			dir = (1 + dir) / 2;
			// Anisotropy: pedestrians behind push with 0.2 of the force and those ahead with the
			// full force.
			forceMagnitude *= minInteractionFactor + (1 - minInteractionFactor) * dir;

			// Calculate social distance force
			if (needsSocialDistance(context.extension, otherExtension)) {
				// A missing goal leaves a zero direction vector.
				Vector2D dir1 = new Vector2D(0, 0);
				if (context.goalPosition != null) {
					dir1.setFromPoints(context.scaledPosition, context.goalPosition);
				}
				dir1.normalize();
				Vector2D dir2 = new Vector2D(0, 0);
				if (otherGoalPos != null) {
					dir2.setFromPoints(otherPos, otherGoalPos);
				}
				dir2.normalize();

				double socialDistance = getSettings().getSocialDistance(AgentConstants.METER);
				double directionDotProduct = dir1.dot(dir2);

				double socialForce = 0;
				if (distance > 4) {
					socialForce = 0;
				} else {
					socialForce = socialForceAmplitude *
						fastExp((totalRadius + socialDistance - distance) / socialDecayDistance);
				}

				// Inside the combined radius plus social distance, the decay length is widened by
				// the social distance. This replaces the value computed above.
				if (!(totalRadius + socialDistance < distance)) {
					socialForce = socialForceAmplitude *
						fastExp((totalRadius + socialDistance - distance) / (socialDecayDistance+socialDistance));
				}

				// Weight ranges from 0.1 to 1 by heading alignment. Same goal direction gives 1,
				// perpendicular gives 0.55, opposite gives 0.1.
				socialForce *= minContactFactor + (1 - minContactFactor)*(1 + directionDotProduct) / 2;
				forceMagnitude += socialForce;
			}

			// Calculate final force
			Vector2D force = new Vector2D();
			force.set(norm_diff);
			force.scaleBy(forceMagnitude);
			force.scaleBy(getInteractionFactor(context.extension, otherExtension));

			// Reduce force if angle is too sharp
			double sumForces = -context.unitVelocity.x * force.x - context.unitVelocity.y * force.y;
			// True when the force points within 60 degrees of the walking direction, i.e. a push
			// from behind. Such pushes are cut to 0.4.
			if (sumForces < force.length() * cosAngle120) {
				force.scaleBy(0.4);
			}

			// Agent is blocked by another agent, and they are moving in opposite directions
			if (context.state.getStopReason() == PedConstants.StopReason.PEDS &&
				context.goal != null && otherGoalPos != null) {

				double sX = context.goalPosition.x - context.scaledPosition.x;
				double sY = context.goalPosition.y - context.scaledPosition.y;
				double cX = otherGoalPos.x - otherPos.x;
				double cY = otherGoalPos.y - otherPos.y;

				// The divisor does not change the sign. When the other stands on its goal, 0/0
				// gives NaN, the test is false, and the force is kept.
				if ((sX * cX + sY * cY) / Utilities.sqr(cX*cX + cY*cY) < 0) {
					// Pedestrians stopped by the crowd ignore others heading the opposite way, so
					// they can pass.
					force.scaleBy(0.0);
				}
			}

			// Pedestrians that ignore others push only weakly
			if (otherExtension.isOvertakeEnabled()) {
				force.scaleBy(0.1);
				if (distance < totalRadius) {
					// Combined with the 0.1 above, an overlapping one pushes with 0.005 of the
					// force.
					force.scaleBy(0.05);
				}
			}

			neighbour_force.add(force);
		}

		return neighbour_force;
	}

	/**
	 * Calculates the interaction factor between two pedestrians
	 * based on their group relationship
	 *
	 * @param pedExtension The source pedestrian
	 * @param otherExtension The target pedestrian
	 * @return Interaction factor multiplying the force of the target pedestrian
	 */
	private double getInteractionFactor(PedExtension pedExtension, PedExtension otherExtension) {
		// Multiplier on the force the other pedestrian exerts on this one.
		PedGroup group = pedExtension.getGroup();
		PedGroup otherGroup = otherExtension.getGroup();
		double totalRadius = pedExtension.getRadius() + otherExtension.getRadius();

		// Both pedestrians are in the same group
		if (group != null && group == otherGroup) {

			// The leader is not pushed by members of its group
			if (group.getLeader() == pedExtension.getAgent()) {
				return 0.0;
			}

			// A waiting follower is not pushed by a leader that is not in contact
			if (group.getLeader() == otherExtension.getAgent() &&
				pedExtension.getNavigation().getTail() instanceof PedWaitElement &&
				PedGeometry.distanceSq(pedExtension.getPosition(), otherExtension.getPosition()) >
					pedExtension.toPixels(totalRadius + 0.05) * pedExtension.toPixels(totalRadius + 0.05)) {
				return 0.0;
			}

			// A follower is pushed strongly by its leader
			if (group.getLeader() == otherExtension.getAgent()) {
				return 3.0;
			}

			// Other followers in the same group → weak interaction
			return 0.7;
		}

		// A pedestrian that is not a follower is pushed weaker by followers of other groups
		if ((group == null || group.getLeader() == pedExtension.getAgent()) &&
			otherGroup != null && otherGroup.getLeader() != otherExtension.getAgent()) {
			return 0.7;
		}

		// In all other cases we normally interact
		return 1.0;
	}


	/**
	 * Returns the constraint factor (calculate the max of factors)
	 *
	 * @param constraint The constraint to check
	 * @param agent The agent to calculate for
	 * @return The constraint factor
	 */
	private double getConstraintFactor(Constraint constraint, Agent agent) {
		// Largest value over the attached PedAgentValueFunctions, or 1 when none is attached.
		// Since maxFactor starts at 0, all-negative results give 0 and the constraint is skipped.
		double maxFactor = 0.0;
		boolean found = false;
		for (Object obj : constraint.getUserObjects()) {
			if (obj instanceof PedAgentValueFunction) {
				maxFactor = Math.max(((PedAgentValueFunction) obj).evaluate(agent), maxFactor);
				found = true;
			}
		}
		if (!found) return 1.0;
		return maxFactor;
	}

	/**
	 * Calculates the unit direction vector of a constraint line
	 *
	 * @param constraint The constraint
	 * @param normal Pre-allocated vector to reuse
	 * @return The unit direction vector
	 */
	Vector2D getConstraintNormal(Constraint constraint, Vector2D normal) {
		// Unit vector from A to B, written into the passed vector so the caller can reuse it
		// across iterations. Zero-length constraints must be filtered out before calling.
		if (normal == null) {
			normal = new Vector2D();
		}
		normal.setFromPoints(constraint.getA(), constraint.getB());
		normal.divideBy(constraint.getGeometry().getLength());
		return normal;
	}

	/**
	 * Computes collision forces from nearby constraints
	 *
	 * @param context The step context
	 * @return Constraint collision force vector
	 */
	private Vector2D computeConstraintForce(PedStepContext context) {
		if (context.extension.ignoresConstraints()) {
			return new Vector2D();
		}

		// Constraints closer than this distance are recorded as visible for the step test in
		// applyMovement.
		double lookahead = context.desiredSpeed * context.timeStep + PedConstants.defaultSpeed;
		Vector2D constraint_force = new Vector2D();
		Vector2D normal = null;
		Iterator<Constraint> it = context.extension.getLevelSystem().getAvoidanceField().getConstraintsNear(
			context.position, 2.0, AgentConstants.METER);

		while (it.hasNext()) {

			Constraint constraint = it.next();

			double length = constraint.getGeometry().getLength();

			double factor = getConstraintFactor(constraint, context.agent);
			// Zero length is skipped so getConstraintNormal does not divide by zero.
			if (factor <= 0.0 || length == 0) {
				continue;
			}

			// Find the closest point of the constraint
			normal = getConstraintNormal(constraint, normal);

			double px = context.position.x;
			double py = context.position.y;
			double Ax = constraint.getA().x;
			double Ay = constraint.getA().y;
			double Bx = constraint.getB().x;
			double By = constraint.getB().y;

			// Signed distance of the foot point along A to B in model units. It is clamped to the
			// endpoints below.
			double projectionLen = (px - Ax) * normal.x +
				(py - Ay) * normal.y;

			Point closestPoint = new Point();

			// Clamp the projection to the constraint segment
			if (projectionLen <= 0) {
				closestPoint.x = Ax;
				closestPoint.y = Ay;
			} else if (projectionLen >= length) {
				closestPoint.x = Bx;
				closestPoint.y = By;
			} else {
				closestPoint.x = Ax + normal.x * projectionLen;
				closestPoint.y = Ay + normal.y * projectionLen;
			}

			Vector2D nVec = new Vector2D();
			nVec.setFromPoints(closestPoint, context.position);
			// Converted to meters so Norm compares with the radius.
			nVec.set(context.extension.toLengthUnits(nVec.x), context.extension.toLengthUnits(nVec.y));

			double Norm = nVec.length();

			// Same random 0.1 m nudge as for coincident pedestrians.
			if (Norm == 0) {
				double angle = getSettings().uniform(2 * Math.PI);
				nVec.setX(Math.sin(angle) * 0.1);
				nVec.setY(Math.cos(angle) * 0.1);
				Norm = nVec.length();
			}

			// Within 4 radii, a constraint crossing the straight line to the goal center marks the
			// pedestrian blocked and is recorded as a path constraint.
			if (Norm < context.radius * 4 && context.goal != null) {
				// check if segment intersects with constraint
				boolean intersects = Utilities.isLineIntersectingLine(
					Ax, Ay, Bx, By,
					context.position.x, context.position.y,
					context.goal.getCenter().x, context.goal.getCenter().y);
				if (intersects) {
					context.state.setBlocked(true);
					context.state.getPathConstraints().add(constraint);
				}
			}

			if (Norm < lookahead) {
				context.state.getVisibleConstraints().add(constraint);
			}

			Vector2D norm = new Vector2D();
			norm.set(nVec);
			norm.divideBy(Norm);

			// Same form as the pedestrian force, with the constraint having no radius of its own.
			double forceMagnitude = socialForceAmplitude *
				fastExp((context.radius - Norm) / socialDecayDistance);

			double dir = -(norm.x * context.unitVelocity.x + norm.y * context.unitVelocity.y);
			dir = (1 + dir) / 2;
			forceMagnitude *= minInteractionFactor + (1 - minInteractionFactor) * dir;

			if (Norm < context.radius) {
				forceMagnitude += bodyForceAmplitude * (context.radius - Norm);
			}

			Vector2D force = new Vector2D();
			force.set(norm);
			force.scaleBy(forceMagnitude);
			force.scaleBy(factor); // We apply the weight of constraints

			// Reduce force if angle is too sharp
			double sum_forces  = -context.unitVelocity.x*force.x - context.unitVelocity.y*force.y;
			if(sum_forces < force.length()*cosAngle120) {
				force.scaleBy(0.4);
			}

			constraint_force.add(force);
		}

		return constraint_force;
	}

	/**
	 * Calculate next-step velocity and acceleration
	 *
	 * @param context The step context
	 * @param totalForce The total computed force
	 */
	private void applyMovement(PedStepContext context, Vector2D totalForce) {
		// Set and bound acceleration
		context.acceleration.set(totalForce);
		// a = F/m, limited to maxAccelFactor. For example 720/60 = 12 is scaled down to 0.88.
		context.acceleration.divideBy(context.mass);
		double accelMag = context.acceleration.length();
		if (accelMag > 0) {
			double factor = context.maxAccelFactor / accelMag;
			if (factor < 1) {
				context.acceleration.scaleBy(factor);
			}
		}

		// Set and bound velocity
		Vector2D vel_change = new Vector2D();
		vel_change.set(context.acceleration);
		vel_change.scaleBy(context.timeStep);
		// v += a*dt, then capped at desiredSpeed.
		context.velocity.add(vel_change);

		// Limit maximum speed
		double speed = context.velocity.length();
		if (speed > 0) {
			double factor = context.desiredSpeed / speed;
			if (factor < 1) {
				context.velocity.scaleBy(factor);
			}
		}

		// Apply the speed settings of the pedestrian's dynamics
		context.velocity.add(context.extension.getDynamics().getBounds().getVelocityShift());
		// Shift and divisor are applied after the cap, so the result is not bounded by
		// desiredSpeed.
		context.velocity.divideBy(context.extension.getDynamics().getBounds().getVelocityDivisor());

		// Calculate pedestrian step
		Vector2D pos_step = new Vector2D();
		pos_step.set(context.velocity);
		pos_step.scaleBy(context.timeStep);

		// A simple test: if the next step crosses some very close constraint,
		// then we don't move
		boolean isStepFree = true;
		double x2 = context.position.x + context.extension.toPixels(pos_step.x);
		double y2 = context.position.y + context.extension.toPixels(pos_step.y);
		Iterator<Constraint> visibleConstraintIt = context.state.getVisibleConstraints().iterator();
		while (visibleConstraintIt.hasNext()) {
			Constraint constraint = visibleConstraintIt.next();
			boolean intersects = Utilities.isLineIntersectingLine(
				constraint.getA().x, constraint.getA().y, constraint.getB().x, constraint.getB().y,
				context.position.x, context.position.y, x2, y2);

			if (intersects) {
				isStepFree = false;
				break;
			}
		}

		if (isStepFree) {
			// Stored in model units and applied at the start of the next computeForces.
			context.extension.getOffset().setLocation(context.extension.toPixels(pos_step.x), context.extension.toPixels(pos_step.y));
		} else {
			// A crossed constraint freezes the pedestrian for this step.
			context.acceleration.set(0, 0);
			context.velocity.set(0, 0);
			context.extension.getOffset().setLocation(0, 0);
		}
	}

	/**
	 * Updates the stop reason based on pedestrian state
	 *
	 * @param context The step context
	 */
	private void updateStopReason(PedStepContext context) {
		// Update the stop reason according to the state parameters
		if (context.goal != null && !context.goal.containsSegment(context.oldPosition, context.position)
				&& context.extension.getComfortableSpeed() != 0) {
			// Below 25% of the comfortable speed counts as stopped, for example under 0.3 for a
			// speed of 1.2.
			double comfortable = context.extension.getComfortableSpeed();
			if (context.velocity.length() > 0.25 * comfortable) {
				context.state.setStopReason(PedConstants.StopReason.NONE);
			} else {
				if (context.state.isBlocked()) {
					context.state.setStopReason(PedConstants.StopReason.OBSTACLES);
				} else {
					context.state.setStopReason(context.density > 1 ? PedConstants.StopReason.PEDS : PedConstants.StopReason.NONE);
				}
			}
		} else {
			context.state.setStopReason(PedConstants.StopReason.NONE);
		}
	}

	/**
	 * Determines if two pedestrians need social distance force
	 *
	 * @param pedExtension The source pedestrian
	 * @param otherExtension The target pedestrian
	 * @return true if social distance force should be applied
	 */
	private boolean needsSocialDistance(
			PedExtension pedExtension,
			PedExtension otherExtension) {

		// Checks run cheapest first. The line-of-sight query against constraints comes last.
		if (!getSettings().enableSocialDistance) {
			return false;
		}

		PedGroup group = pedExtension.getGroup();
		PedGroup otherGroup = otherExtension.getGroup();

		// Don't apply social distance if both are in the same group
		if (group != null && group == otherGroup) {
			return false;
		}

		// Don't apply social distance if the other agent is in a queue or on an escalator
		PedPathElement otherElement = otherExtension.getNavigation().getTail();
		if (otherElement instanceof PedQueuePmElement || otherElement instanceof PedQueueSfmElement ||
				otherElement instanceof PedEscalatorElement) {
			return false;
		}

		// Don't apply social distance if other agent is in non-interruptible wait
		if (otherElement instanceof PedWaitElement && !((PedWaitElement) otherElement).isInterruptible()) {
			return false;
		}

		// Don't apply social distance if this agent is in non-interruptible wait
		PedPathElement pedElement = pedExtension.getNavigation().getTail();
		if (pedElement instanceof PedWaitElement && !((PedWaitElement) pedElement).isInterruptible()) {
			return false;
		}

		// Don't apply social distance while this agent is far from its formation place
		if (group != null) {
			PedAreaPlacement formationTarget = group.getPedFormation().findTarget(pedExtension.getAgent());
			// The leader gets 0 and is never excluded here.
			double d2 = pedExtension.toLengthUnits( (group != null && group.getLeader() != pedExtension.getAgent()) ?
				Math.sqrt(PedGeometry.distanceSq(pedExtension.getPosition(), formationTarget.getCenter())) : 0);
			d2 *= d2;
			double socialAgentDistance = getSettings().getSocialDistance(AgentConstants.METER);
			// Beyond twice the social distance from its formation place, the member ignores social
			// distance.
			if (d2 > 4.0 * (socialAgentDistance * socialAgentDistance)) {
				return false;
			}
		}

		// Don't apply social distance if line of sight is blocked
		return !isLineOfSightBlocked(pedExtension, otherExtension);
	}

	/**
	 * Checks if line of sight between two agents is blocked
	 *
	 * @param pedExtension The source pedestrian
	 * @param otherExtension The target pedestrian
	 * @return true if line of sight is blocked
	 */
	private boolean isLineOfSightBlocked(
			PedExtension pedExtension,
			PedExtension otherExtension) {

		Point pedPos = pedExtension.getPosition();
		Point otherPos = otherExtension.getPosition();

		// Check for constraints blocking line of sight
		return pedExtension.getLevelSystem().getAvoidanceField().isLineBlocked(otherPos, pedPos);
	}

	/**
	 * Approximates e^x by writing a linear function of x into the high 32 bits of a double.
	 * fastExp(0) gives about 0.97. Only meaningful while that term stays within the exponent
	 * range, roughly |x| below 700.
	 */
	public static double fastExp(double x) {
		return Double.longBitsToDouble( (long) (1512775 * x + 1072632447) << 32);
	}

}
