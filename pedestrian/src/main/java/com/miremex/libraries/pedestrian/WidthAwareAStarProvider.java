/*
 * Costs and prunes A* search over nav-mesh edges and polygons for one pedestrian. Candidate moves
 * through portals narrower than the agent's clearance are removed. Each edge's base cost is scaled
 * by the highest crowd density found at the portal and the neighbouring polygons, and a small
 * random fraction of the cost is added on top. The heuristic is the straight centroid-to-centroid
 * distance converted to meters.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Level;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.libraries.modules.navigation_mesh.NavMeshAStarProvider;
import com.miremex.libraries.modules.navigation_mesh.NavMeshEdge;
import com.miremex.libraries.modules.navigation_mesh.NavMeshVertex;

import org.locationtech.jts.geom.Coordinate;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

class WidthAwareAStarProvider extends NavMeshAStarProvider implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are transient and restored through the engine's custom serialization.
	 */
	@MireMexCustomSerialization
	protected final transient PedSettings settings;
	@MireMexCustomSerialization
	protected final transient Agent agent;

	/**
	 * This stays zero when no agent is given, which disables portal-width pruning. Otherwise it is
	 * the agent's diameter in meters plus 1e-05, so a portal exactly as wide as the agent is
	 * pruned.
	 */
	protected double clearance = 0;

	WidthAwareAStarProvider(PedSettings settings, Agent agent, IRouteLocation source, IRouteLocation finish) {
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
		List<Object> edges = super.getOutgoingEdges(thisVertex, prevEdge);
		if (clearance == 0) {
			return edges;
		}
		// Removal happens in place through the iterator, so super.getOutgoingEdges must return a
		// list that supports removal; entries that are not NavMeshEdge are kept.
		for (Iterator<Object> it = edges.iterator(); it.hasNext();) {
			Object edge = it.next();
			if (edge instanceof NavMeshEdge) {
				NavMeshEdge navEdge = (NavMeshEdge) edge;
				double width = navEdge.getPortal().getWidth(AgentConstants.METER);
				if (width < clearance) {
					it.remove();
				}
			}
		}
		return edges;
	}

	public double getHeuristicScore(Object fromVertex, Object toVertex) {
		NavMeshVertex from = (NavMeshVertex) fromVertex, to = (NavMeshVertex) toVertex;
		Coordinate fromCentroid = from.getPolygon().getCentroid().getCoordinate(),
				toCentroid = to.getPolygon().getCentroid().getCoordinate();
		double distance = fromCentroid.distance(toCentroid);
		// Centroid distance is measured in the level's pixel space and converted to meters.
		distance = from.getNavMesh().getLevel().getSpace().toLengthUnits(distance, AgentConstants.METER);
		return distance;
	}

	@Override
	public double getEdgeScore(Object thisVertex, Object prevEdge, Object nextVertex) {
		double distance = super.getEdgeScore(thisVertex, prevEdge, nextVertex);

		distance *= densityFactor(thisVertex, prevEdge, nextVertex);

		// Worked example: a base cost of 10 with peak density 3 is capped at factor 2.5, giving
		// 25, which is then raised by 25 times the value from settings.uniform(0.01).
		return distance + distance * settings.uniform(0.01);
	}

	private double densityFactor(Object thisVertex, Object prevEdge, Object nextVertex) {
		double density = maxDensityFactor(thisVertex, prevEdge, nextVertex);
		// Densities below 1 leave the cost unchanged; higher densities scale it, capped at 2.5.
		if (density < 1.0) {
			return 1.0;
		} else {
			final double max = 2.5;
			return density < max ? density : max;
		}
	}

	private double maxDensityFactor(Object thisVertex, Object prevEdge, Object nextVertex) {
		double lookAtDensity = 0;

		// The largest of up to three densities is taken; arguments of other types add nothing, and
		// if none apply the result is 0, which densityFactor turns into 1.
		if (thisVertex instanceof NavMeshEdge) {
			lookAtDensity = Math.max(lookAtDensity, edgeDensityFactor((NavMeshEdge) thisVertex));
		}
		if (prevEdge instanceof NavMeshVertex) {
			lookAtDensity = Math.max(lookAtDensity, vertexDensityFactor((NavMeshVertex) prevEdge));
		}
		if (nextVertex instanceof NavMeshVertex) {
			lookAtDensity = Math.max(lookAtDensity, vertexDensityFactor((NavMeshVertex) nextVertex));
		}
		return lookAtDensity;
	}

	private double edgeDensityFactor(NavMeshEdge edge) {
		// An edge without a portal has no centroid to sample and counts as zero density.
		if (edge.getPortal() == null) {
			return 0;
		}

		Level level = edge.getSource().getLevel();

		Point centroid = edge.getPortal().getCentroid();

		return settings.getPedLevel(level).getDensityAt(centroid);
	}

	private double vertexDensityFactor(NavMeshVertex vertex) {
		if (vertex == null) {
			return 0;
		}

		Level level = vertex.getLevel();

		// Density is sampled only at the polygon centroid.
		org.locationtech.jts.geom.Point centroid = vertex.getPolygon().getCentroid();

		return settings.getPedLevel(level).getDensity(centroid.getX(), centroid.getY());
	}
}
