/*
 * Supplies the A* search with the topology and costs of a nav mesh graph extended by two dynamic
 * vertices, the search source and target. Expansion starts from the source's own edges, walks
 * static graph vertices through their outgoing edges, and reaches the target only via dynamic
 * edges attached to static vertices lying on sides of the target's polygon. Edge costs and the
 * heuristic are both lengths in meters, and vertices add no cost.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.routing.astar.IAStarProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
      * @see NavMeshGraphPathFinder
      */
public class NavMeshGraphAStarProvider implements IAStarProvider{

	protected final double LEVEL_GATE_PENALTY = 10;
	protected final double LIFT_PENALTY = 1000;
	protected final NavMeshGraphPathFinder.DynamicVertex source;
	protected final NavMeshGraphPathFinder.DynamicVertex target;

	public NavMeshGraphAStarProvider(NavMeshGraphPathFinder.DynamicVertex source, NavMeshGraphPathFinder.DynamicVertex target) {
		this.source = source;
		this.target = target;
	}

	@Override
	public List<Object> getOutgoingEdges(Object node, Object parentEdge) {
		if (node instanceof NavMeshGraphPathFinder.DynamicVertex) {
			NavMeshGraphPathFinder.DynamicVertex vertex = (NavMeshGraphPathFinder.DynamicVertex)node;
			// only the source dynamic vertex has outgoing edges;
			// the target one is reached from the static vertices on its sides.
			if (vertex != source) return Collections.emptyList();
			return new ArrayList<>(vertex.getEdges());
		}
        // node is static NavMeshGraphVertex
		NavMeshGraphVertex vertex = (NavMeshGraphVertex)node;
		List<Object> result = new ArrayList<>(vertex.getOutgoingEdges());
        // iterate sides here
		for (NavMeshPolygonSide side : vertex.getSides()) {
			// Only sides whose origin is the target's polygon qualify, so static vertices
			// elsewhere never expand into the target.
			if (side.getOrigin() != target.getPolygon()) continue;
            // connect to the target through its first edge to this vertex, skipping the parent edge
			for (NavMeshGraphPathFinder.DynamicEdge edge : target.getEdges()) {
				if (edge.getOpposite() == vertex && edge != parentEdge) {
					result.add(edge);
					break;
				}
			}
		}
		return result;
	}

	@Override
	public List<Object> getOppositeVertices(Object node, Object edge) {
		if (edge instanceof NavMeshGraphPathFinder.DynamicEdge) {
			NavMeshGraphPathFinder.DynamicEdge dedge = (NavMeshGraphPathFinder.DynamicEdge)edge;
			// Dynamic edges are walked in either direction; a node matching neither endpoint
			// raises a RuntimeException.
			if (dedge.getOrigin() == node) return Collections.singletonList(dedge.getOpposite());
			else if (dedge.getOpposite() == node) return Collections.singletonList(dedge.getOrigin());
			else throw new RuntimeException();
		}
		NavMeshGraphEdge gedge = (NavMeshGraphEdge)edge;
		return Collections.singletonList(gedge.getOpposite((NavMeshGraphVertex)node));
	}

	@Override
	public double getEdgeScore(Object edge, Object previousEdge, Object targetNode) {
		if (edge instanceof NavMeshGraphPathFinder.DynamicEdge) {
			NavMeshGraphPathFinder.DynamicEdge dedge = (NavMeshGraphPathFinder.DynamicEdge)edge;
			// Both edge kinds report their length in meters, the same unit the heuristic returns.
			return dedge.distance(AgentConstants.METER);
		}
		NavMeshGraphEdge gedge = (NavMeshGraphEdge)edge;
		return gedge.distance(AgentConstants.METER);
	}

	@Override
	public double getVertexScore(Object node, Object previousEdge, Object targetNode) {
		// Vertices carry no cost, so a path's score is the sum of its edge lengths alone.
		return 0;
	}

	@Override
	public double getHeuristicScore(Object node, Object targetNode) {
		Point npos, tpos;
		if (node instanceof NavMeshGraphPathFinder.DynamicVertex) npos = ((NavMeshGraphPathFinder.DynamicVertex)node).getLocation().getPosition();
		else npos = ((NavMeshGraphVertex)node).getPosition();
		if (targetNode instanceof NavMeshGraphPathFinder.DynamicVertex) tpos = ((NavMeshGraphPathFinder.DynamicVertex)targetNode).getLocation().getPosition();
		else tpos = ((NavMeshGraphVertex)targetNode).getPosition();
		// Straight-line pixel distance between the two positions, converted to meters through the
		// target location's space; e.g. if that space maps one meter to ten pixels, points 30 px
		// apart score 3.
		double dis = npos.distance(tpos);
		dis = target.getLocation().getSpace().toLengthUnits(dis, AgentConstants.METER);
		return dis;
	}

}
