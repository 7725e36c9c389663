package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.libraries.modules.level_system.Constraint;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Advances GO_TO path nodes after a movement step, detects arrival and handles stuck pedestrians.
 */
class PedGoToHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PedSFMMovementController controller;

	PedGoToHandler(PedSFMMovementController controller) {
		this.controller = controller;
	}

	/**
	 * Attempts to apply a GO_TO movement element of pedestrian
	 *
	 * @param agent The agent to apply GO_TO for
	 */
	void applyGoTo(Agent agent) {
		PedExtension extension = PedExtension.findExtension(agent);
		PedPathElement pedPathElement = extension.getNavigation().getTail();
		if (pedPathElement == null || pedPathElement.getType() != PedConstants.PedTaskType.GO_TO) {
			return;
		}
		stepGoTo(extension, (PedMovementElement) pedPathElement);
	}

	private void stepGoTo(PedExtension extension, PedMovementElement movement) {
		// The segment from oldPosition to absolutePosition detects nodes passed through during the
		// step.
		final Point oldPosition = extension.getPosition();
		final Point absolutePosition = extension.getAbsolutePosition();
		final double dt = controller.getSettings().time(AgentConstants.SECOND);

		boolean finished = false;
		// Advances over every consecutive node the same segment enters, so one long step can pass
		// several nodes. Stops at the last node or the first node not entered.
		while(true) {
			PedAreaPlacement target = movement.getNode();
			boolean change = false;
			if (target.containsSegment(oldPosition, absolutePosition)) {
				if(target == movement.getLastNode()) {
					finished = true;
				} else {
					movement.advance();
					movement.resetStuckTracker(extension, dt);
					change = true;
				}
			}

			if (!change) {
				break;
			}
		}

		if (finished) {
			movement.onArrive();
		} else {
			// Fixed movements skip stuck detection.
			if (!movement.isFixed()) {
				movement.checkStuck();

				// determine if path is blocked (only for built-in strategy,
				// whose path choice is not PedGoTo_xjal.PATH_CHOICE_CUSTOM)
				if (movement.getPathChoice() != PedGoTo_xjal.PATH_CHOICE_CUSTOM &&
					movement.getStuckTracker().stuck) {
					// Blocked when a constraint crosses the straight line to the current node
					// center. The corridor offset is then decreased.
					boolean blockedPath = isPathBlocked(extension, movement.getNode());

					movement.onLeave();

					// if path is blocked, decrease the corridor offset
					if (blockedPath) {
						movement.decreaseOffset();
					}
				}
			}
		}
	}

	private boolean isPathBlocked(PedExtension extension, PedAreaPlacement target) {
		Point p1 = extension.getPosition();
		// Only constraints within 2 meters are checked, so a wall further along the line does not
		// count.
		Iterator<Constraint>  it = extension.getLevelSystem().getAvoidanceField().getConstraintsNear(p1, 2, AgentConstants.METER);
		while (it.hasNext()) {
			Constraint constraint = it.next();
			if (Utilities.isLineIntersectingLine(
				constraint.getA().x, constraint.getA().y, constraint.getB().x, constraint.getB().y, p1.x, p1.y, target.getCenter().x, target.getCenter().y)) {
				return true;
			}
		}
		return false;
	}

}
