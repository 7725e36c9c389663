package com.miremex.libraries.pedestrian;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.navigation_mesh.NavMeshFunnelAlgorithm;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPlainMovement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A route from a start point to an end point, given as a sequence of {@link PedBoundedPlacement}s.
 */
class PedRoute implements Serializable, Iterable<PedBoundedPlacement> {

	private static final long serialVersionUID = 1L;

	private Point start, end;

	/**
	 * May be the immutable empty list from create(), so nothing may be added to it.
	 */
	private List<PedBoundedPlacement> movements;

	/**
	 * Null when built by create() or from a path's segments; applyStringPull then heads each step
	 * for where its segment begins.
	 */
	private RouteData routeData;

	PedRoute(RouteData routeData, List<PedBoundedPlacement> movements, Point start, Point end) {
		this.routeData = routeData;
		this.start = start;
		this.end = end;
		this.movements = movements;
	}

	Point getStart() {
		return start;
	}

	Point getEnd() {
		return end;
	}

	List<PedBoundedPlacement> getMovements() {
		return movements;
	}

	boolean isEmpty() {
		return movements.isEmpty();
	}

	int size() {
		return movements.size();
	}

	/**
	 * An empty route gives null here rather than an exception.
	 */
	PedBoundedPlacement getFirst() {
		return isEmpty() ? null : movements.get(0);
	}

	PedBoundedPlacement getLast() {
		return isEmpty() ? null : movements.get(movements.size() - 1);
	}

	PedBoundedPlacement get(int index) {
		return movements.get(index);
	}

	void applyStringPull(double targetDistance) {
		if (routeData != null) {
			NavMeshFunnelAlgorithm funnel = new NavMeshFunnelAlgorithm();
			funnel.stringPull(routeData, targetDistance, false);

			for (PedBoundedPlacement step : movements) {
				// fromRoute gives every step a PortalSegment area; steps whose movement has no
				// target keep their previous center.
				NavMeshPlainMovement movement = ((PortalSegment) step.getArea()).getMovement();
				if (movement == null)
					continue;
				step.setCenter(movement.getTarget());
			}
		} else {
			// A path's segments are walked in turn, not crossed as gates: each step is headed for
			// where its segment begins (its end point, moved in by the edge offset).
			for (PedBoundedPlacement step : movements) {
				step.setCenter(new Point(step.getEndPoint()));
			}
		}
	}

	static PedRoute create(Point from, Point to) {
		return new PedRoute(null, Collections.<PedBoundedPlacement> emptyList(), from, to);
	}

	@Override
	public Iterator<PedBoundedPlacement> iterator() {
		return movements.iterator();
	}

	static PedRoute fromRoute(PedSettings settings, RouteData routeData, double agentRadius) {
		// routeData.size() is only an upper bound: movements of another type, or without a portal,
		// add no step.
		List<PedBoundedPlacement> movements = new ArrayList<PedBoundedPlacement>(routeData.size());
		for (IMovement movement : routeData) {

			if (movement instanceof NavMeshPlainMovement) {
				NavMeshPlainMovement nmpm = (NavMeshPlainMovement) movement;

				if (nmpm.getPortal() != null) {
					Point first = nmpm.getPortal().getLeft().clone();
					Point last = nmpm.getPortal().getRight().clone();
					Point firstInset = nmpm.getPortal().getLeft(agentRadius, AgentConstants.METER, null);
					Point lastInset = nmpm.getPortal().getRight(agentRadius, AgentConstants.METER, null);
					// segment0 holds the portal's plain coordinates, segment1 the same ends moved
					// inwards by the agent radius in meters; both run from right to left.
					Segment segment0 = new Segment(last, first);
					Segment segment1 = new Segment(lastInset, firstInset);
					PortalSegment area = new PortalSegment(settings.getPedLevel(nmpm.getLevel()), segment0, segment1, nmpm);
					// The center stays null until applyStringPull.
					movements.add(new PedBoundedPlacement(area, null, PedConstants.defaultSpeed));
				}
			}
		}

		// Start and end come from the route's source and target locations, not from the first or
		// last portal.
		return new PedRoute(routeData, movements, routeData.getSourceLocation().getPosition(), routeData.getTargetLocation().getPosition());
	}
}
