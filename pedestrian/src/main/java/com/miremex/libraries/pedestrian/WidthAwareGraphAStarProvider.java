/*
 * Costs and prunes A* search over the nav-mesh graph, where the search alternates between graph
 * vertices and graph or dynamic edges. A graph vertex becomes a dead end when the side that
 * getSide returns for the polygon it was entered from is narrower than the agent's clearance. Each
 * graph edge's cost is multiplied by the average of three density samples along it, and a small
 * random fraction is added to every score.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphAStarProvider;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphEdge;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphPathFinder;
import com.miremex.libraries.modules.navigation_mesh.NavMeshGraphVertex;
import com.miremex.libraries.modules.navigation_mesh.NavMeshVertex;

import java.util.Collections;
import java.util.List;

class WidthAwareGraphAStarProvider extends NavMeshGraphAStarProvider {

	protected final PedSettings settings;
	protected final Agent agent;

	/**
	 * This is zero when no agent is given, which turns off width pruning; otherwise it is the
	 * diameter in meters plus 1e-05, so a side exactly the agent's width is rejected.
	 */
	protected double clearance = 0;

	WidthAwareGraphAStarProvider(PedSettings settings, Agent agent, NavMeshGraphPathFinder.DynamicVertex source,
			NavMeshGraphPathFinder.DynamicVertex finish) {
		super(source, finish);

		this.settings = settings;
		this.agent = agent;

		if (agent != null) {
			PedExtension ext = PedExtension.findExtension(agent);
			clearance = ext.getDiameter(AgentConstants.METER) + 1e-05;
		}
	}

	@Override
	public List<Object> getOutgoingEdges(Object thisVertex, Object prevEdge) {
		if (clearance != 0) {
			if (thisVertex instanceof NavMeshGraphVertex) {
				// The side checked is chosen by the polygon of the edge used to reach this vertex;
				// returning an empty list leaves the search no way forward from here.
				NavMeshVertex dest = toVertex(prevEdge);
				double width = ((NavMeshGraphVertex) thisVertex).getSide(dest).getWidth(AgentConstants.METER);
				if (width < clearance) {
					return Collections.emptyList();
				}
			}
		}
		return super.getOutgoingEdges(thisVertex, prevEdge);
	}

	/**
	 * A graph edge maps to its polygon and a dynamic edge to its origin's polygon; any other
	 * object, null included, gives null.
	 */
	protected NavMeshVertex toVertex(Object prevGraphEdge) {
		if (prevGraphEdge instanceof NavMeshGraphEdge) {
			return ((NavMeshGraphEdge) prevGraphEdge).getPolygon();
		} else if (prevGraphEdge instanceof NavMeshGraphPathFinder.DynamicEdge) {
			return ((NavMeshGraphPathFinder.DynamicEdge) prevGraphEdge).getOrigin().getPolygon();
		} else
			return null;
	}

	@Override
	public double getEdgeScore(Object thisVertex, Object prevEdge, Object nextVertex) {
		double score = super.getEdgeScore(thisVertex, prevEdge, nextVertex);
		if (thisVertex instanceof NavMeshGraphEdge) {
			NavMeshGraphEdge edge = (NavMeshGraphEdge) thisVertex;
			Point source = edge.getSource().getPosition(), target = edge.getTarget().getPosition();
			double mx = (source.x + target.x) * 0.5, my = (source.y + target.y) * 0.5;
			Level level = edge.getGraph().getNavMesh().getLevel();
			// Samples are taken at both endpoints and the midpoint. With modifier 1.5 and raw
			// densities 0.5, 2 and 1, densityAt gives 1, 3 and 1.5, averaging about 1.83, which
			// then multiplies the base score.
			double density = densityAt(level, source.x, source.y) //
					+ densityAt(level, target.x, target.y) //
					+ densityAt(level, mx, my);
			density /= 3.0;
			score *= density;
		}
		// The jitter applies to every score, including steps that are not graph edges.
		return score + score * settings.uniform(0.01);
	}

	private double densityAt(Level level, double x, double y) {
		double density = settings.getPedLevel(level).getDensity(x, y);
		// Values below 1 clamp to 1, so sparse space never lowers the cost; from 1 upward the
		// density is scaled by aStarDensityModifier.
		if (density < 1.0) {
			density = 1.0;
		} else {
			density *= settings.aStarDensityModifier;
		}
		return density;
	}

}
