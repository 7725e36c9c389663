/*
 * Customizes A* over the navigation-mesh graph for one pedestrian by closing passages narrower
 * than the agent and scaling edge costs by crowd density. The search calls getOutgoingEdges to
 * expand items, and it gets no edges back at a portal judged too narrow. It calls getEdgeScore to
 * price each step, and that method reads density for the edge's level through settings. A portal
 * counts as too narrow when its width is below the agent's diameter and either skipNarrowCheck is
 * set or both portal ends touch obstacle constraints.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.graph.algorithms.GeometryUtils;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Obstacle;
import com.miremex.libraries.modules.level_system.Constraint;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphAStarProvider;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphEdge;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphPathFinder;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphVertex;
import com.miremex.libraries.modules.navigation_mesh.NavMeshPolygonSide;
import com.miremex.libraries.modules.navigation_mesh.NavMeshVertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PedAStarProvider extends NavMeshGraphAStarProvider {
	private static final double EPSILON = 1e-6;

	protected final PedSettings settings;
	protected final Agent agent;
	/**
	 * Agent diameter in meters plus 1e-5. Without an agent it stays 0, which turns the width check
	 * off.
	 */
	protected double minWidth = 0;

	private boolean skipNarrowCheck;

	PedAStarProvider(PedSettings settings, Agent agent, NavMeshGraphPathFinder.DynamicVertex from, NavMeshGraphPathFinder.DynamicVertex to, boolean skipNarrowCheck) {
		super(from, to);
		this.settings = settings;
		this.skipNarrowCheck = skipNarrowCheck;

		this.agent = agent;
		if (agent != null) {
			minWidth = PedExtension.of(agent).getDiameter(AgentConstants.METER) + 1e-5;
		}
	}

	// true if both ends of the side lie on obstacle constraints of the adjacent polygons
	private boolean isNarrowSide(NavMeshPolygonSide side) {
		// Gathers the obstacle constraints around the polygons on both sides of the portal; the
		// set drops constraints shared by the two.
		Set<Constraint> constraints = new HashSet<Constraint>();
		constraints.addAll(collectConstraints(side.getOrigin()));
		constraints.addAll(collectConstraints(side.getNeighbour()));
		if (isNearConstraints(side.getLeft(), constraints) && isNearConstraints(side.getRight(), constraints))
			return true;
		return false;
	}

	/**
	 * Collects obstacle constraints from each side's origin and, where present, from its
	 * neighbour. A side with no neighbour contributes only its origin's constraints.
	 */
	private Set<Constraint> collectConstraints(NavMeshVertex polygon) {
		Set<Constraint> constraints = new HashSet<Constraint>();
		for (NavMeshPolygonSide side : polygon.getSides()) {
			constraints.addAll(filterObstacleConstraints(side.getOrigin().getConstraints()));
			if (side.getNeighbour() != null) {
				constraints.addAll(filterObstacleConstraints(side.getNeighbour().getConstraints()));
			}
		}
		return constraints;
	}

	/**
	 * Keeps a constraint if any of its user objects is an Obstacle; the break makes sure it is
	 * added only once, even when it has several.
	 */
	private List<Constraint> filterObstacleConstraints(List<Constraint> list) {
		List<Constraint> result = new ArrayList<Constraint>();
		for (Constraint constraint : list) {
			for (Object userObject : constraint.getUserObjects()) {
				if (userObject instanceof Obstacle) {
					result.add(constraint);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * A point counts as near when its distance to some constraint's A–B line, as computed by
	 * GeometryUtils, is below 1e-6. Null entries are skipped, and an empty set gives false.
	 */
	private boolean isNearConstraints(Point point, Set<Constraint> constraints) {
		for (Constraint constraint : constraints) {
			if (constraint == null)
				continue;
			double distance = GeometryUtils.getDistanceFromPointToLine(point.x, point.y, constraint.getA().x, constraint.getA().y, constraint.getB().x, constraint.getB().y);
			if (distance < EPSILON)
				return true;
		}
		return false;
	}

	@Override
	public List<Object> getOutgoingEdges(Object item, Object prevItem) {
		// passages narrower than the agent are closed
		if (minWidth != 0 && item instanceof NavMeshGraphVertex) {
			// The side checked is the one between the polygon the search came from and this graph
			// vertex. Example: a diameter of 0.5 m gives minWidth 0.50001. A 0.45 m side is then
			// closed when skipNarrowCheck is true or both its ends lie on obstacle constraints,
			// and stays open if one end is free.
			NavMeshVertex prev = toVertex(prevItem);
			NavMeshGraphVertex graphVertex = (NavMeshGraphVertex) item;
			NavMeshPolygonSide side = graphVertex.getSide(prev);
			double width = side.getWidth(AgentConstants.METER);
			if (width < minWidth) {
				if (skipNarrowCheck || isNarrowSide(side)) {
					return Collections.emptyList();
				}
			}
		}
		return super.getOutgoingEdges(item, prevItem);
	}

	/**
	 * Maps the previous search item to its polygon: a graph edge gives its own polygon, a dynamic
	 * edge gives its origin's polygon, and anything else gives null.
	 */
	protected NavMeshVertex toVertex(Object prevItem) {
		if (prevItem instanceof NavMeshGraphEdge) {
			return ((NavMeshGraphEdge) prevItem).getPolygon();
		} else if (prevItem instanceof NavMeshGraphPathFinder.DynamicEdge) {
			return ((NavMeshGraphPathFinder.DynamicEdge) prevItem).getOrigin().getPolygon();
		}
		return null;
	}

	@Override
	public double getEdgeScore(Object item, Object prevItem, Object nextItem) {
		// Only NavMeshGraphEdge items are scaled by density; every item then gets edgeScore times
		// settings.uniform(0.01) added.
		double edgeScore = super.getEdgeScore(item, prevItem, nextItem);
		if (item instanceof NavMeshGraphEdge) {
			NavMeshGraphEdge nmge = (NavMeshGraphEdge) item;
			Point from = nmge.getSource().getPosition();
			Point to = nmge.getTarget().getPosition();
			double xc = 0.5 * (from.x + to.x);
			double yc = 0.5 * (from.y + to.y);
			Level level = nmge.getGraph().getNavMesh().getLevel();
			// average density factor at both ends and the middle of the edge
			double score = (densityFactor(level, from.x, from.y) + densityFactor(level, to.x, to.y) + densityFactor(level, xc, yc)) / 3;
			// Example: densities 0, 2 and 1 with aStarDensityModifier 1.5 give factors 1, 3 and
			// 1.5, so the base score is multiplied by 5.5 / 3 = 1.8333.
			edgeScore *= score;
		}
		return edgeScore + edgeScore * settings.uniform(0.01);
	}

	/**
	 * Density below 1 leaves the cost unchanged (factor 1). From 1 upward the factor is density
	 * times aStarDensityModifier, so with a modifier below 1 a denser cell can cost less than an
	 * empty one.
	 */
	private double densityFactor(Level level, double x, double y) {
		double density = settings.getPedLevel(level).densityAt(x, y);
		return density < 1 ? 1 : settings.aStarDensityModifier * density;
	}
}
