/*
 * Tracks a transporter's progress through a route planned on a navigation mesh. The route link
 * holds the movement list, and movementIndex points at the movement being driven; advance raises
 * it until it equals the list size. The constructor computes a clearance around the target and
 * then runs the funnel string-pulling once with acceptOnly true. replanAll reruns it with false
 * over the movements not yet finished. buildRoute turns the remaining movements into a fresh
 * RouteData that starts at the agent's current position. Subclasses supply the start, arrival,
 * cancel, stop and enter callbacks.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.navigation_mesh.NavMeshFunnelAlgorithm;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPlainMovement;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Represents "send to" operation with a route planned in a free space (navigation mesh).
 */
abstract class FreeSpaceSendToCommand implements ICommand, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Both fields are transient, so default Java serialization skips them, and both are set once
	 * in the constructor.
	 */
	@MireMexCustomSerialization
	private final transient TransporterExtension extension;
	@MireMexCustomSerialization
	private final transient RouteLink routeLink;
	
	/**
	 * Ranges from 0 to the movement count, and a value equal to the count means finished.
	 */
	private int movementIndex = 0;
	/**
	 * Holds meters, and getClearance reads it back.
	 */
	private double clearance;
	/**
	 * One algorithm instance per command, reused by every replan call.
	 */
	private NavMeshFunnelAlgorithm funnel = new NavMeshFunnelAlgorithm();
	
	FreeSpaceSendToCommand(Agent agent, RouteLink routeLink) {
		Objects.requireNonNull(agent);
		Objects.requireNonNull(routeLink);
		this.extension = TransporterExtension.ext(agent);
		this.routeLink = routeLink;
		// Must follow the two assignments above, because computeClearance and replan both read
		// extension and routeLink.
		this.clearance = computeClearance();
		replan(true);
	}
	
	/**
	 * Computes a distance by which the transport vehicle shall be moved from the target location
	 * if it cannot be located directly at the location.
	 */
	private double computeClearance() {
		double halfWidth = AgentUtils.getHalfWidthInPixels(getAgent());
		double clearanceInPixels = AgentUtils.getClearanceInPixels(getAgent());
		
		Point point = MarkupUtils.getLocationPoint(routeLink.getTarget());
		// Looks for the nearest obstacle segment within 1.2 times the agent's clearance around the
		// target point.
		Iterator<Obstacle> obstacles = extension.getFleet().getSettings()
				.getLevelSystem(extension.getLevel())
				.getLevelGrid()
				.findObstaclesNear(point, clearanceInPixels * 1.2);

		double minDistance = Double.POSITIVE_INFINITY;
		while (obstacles.hasNext()) {
			Obstacle obstacle = obstacles.next();
			double distanceToObstacle = Utilities.getDistanceFromPointToSegment(
					obstacle.getX1(), obstacle.getY1(),
					obstacle.getX2(), obstacle.getY2(),
					point.x, point.y
			);
			if (distanceToObstacle < minDistance) {
				minDistance = distanceToObstacle;
			}
		}

		// Example: with a half width of 10 px and the nearest obstacle 8 px away, the result is 12
		// px converted to meters. If no obstacle is found, minDistance stays infinite and the
		// touch tolerance is returned.
		if (minDistance < halfWidth) {
			return extension.getSpace().toLengthUnits(halfWidth * 1.2, AgentConstants.METER);
		} else {
			return MHLSettings.FREE_SPACE_TOUCH_TOLERANCE;
		}
	}
	
	Agent getAgent() {
		return extension.getAgent();
	}
	
	RouteLink getRouteLink() {
		return routeLink;
	}
	
	RouteData buildRoute() {
		RouteData routeData = new RouteData();

		// Checked before getCurrentMovement, which reads index -1 on an empty movement list.
		if (isFinished()) {
			return routeData;
		}
		IMovement currentMovement = getCurrentMovement();

		// Only a navigation-mesh plain movement is rebuilt to start at the agent's current
		// position. Any other current movement is left out, and only the movements after it
		// follow.
		if (currentMovement instanceof NavMeshPlainMovement) {
			NavMeshPlainMovement m = (NavMeshPlainMovement)currentMovement;
			Position position = extension.getAgent().getPosition();			
			routeData.addMovement(
					new NavMeshPlainMovement(m.getLevel(), position, m.getTarget(), m.getSourceVertex(), m.getTargetVertex())
			);
		}

		getMovements()
				.stream()
				.skip(getIndex() + 1)
				.forEach(routeData::addMovement);

		return routeData;
	}
	
	List<IMovement> getMovements() {
		return routeLink.getRouteData().getMovements();
	}
	
	/**
	 * Converts the meter value produced by computeClearance into the requested units.
	 */
	double getClearance(LengthUnits targetUnits) {
		return AgentConstants.METER.convertTo(clearance, targetUnits);
	}
	
	boolean isFinished() {
		if (movementIndex == getMovements().size()) {
			return true;
		}
		
		return false;
	}
	
	void advance() {
		// Capped at the list size, so calls after the end leave the command finished.
		if (movementIndex < getMovements().size()) {
			movementIndex++;
		}
	}
	
	int getIndex() {
		return movementIndex;
	}
	
	IMovement getCurrentMovement() {
		if (isFinished()) {
			// Once finished, the last movement stays current.
			return getMovements().get(movementIndex - 1);
		}
		
		return getMovements().get(movementIndex);
	}
	
	Iterator<IMovement> movementIterator() {
		if (movementIndex >= getMovements().size()) {
			return Collections.emptyIterator();
		}
		
		return getMovements().listIterator(movementIndex);
	}
	
	abstract void onStart();
	
	abstract void onArrival();
	
	abstract void onCancel();

	abstract void onStop();
	
	abstract void enterLocation(ILocation location);
	
	abstract void enterArea(AreaNode<?> area);
	
	@Override
	public CommandType getType() {
		return CommandType.FREE_SPACE_SEND_TO;
	}
	
	void replanAll() {
		replan(false);
	}
	
	void replan(boolean acceptOnly) {
		Point start = getAgent().getXYZ();
		Point end = ILocation.getXYZ(routeLink.getTarget());
		List<IMovement> movements = routeLink.getRouteData().getMovements();
		double clearance = AgentUtils.getClearance(getAgent(), AgentConstants.METER);
		
		// Passes the span from the current movement to the last one, so finished movements are not
		// replanned. The clearance passed here is computed in meters from the agent.
		funnel.stringPull(routeLink.getRouteData(), movementIndex, movements.size() - 1, start, end, clearance, acceptOnly);
	}
}
