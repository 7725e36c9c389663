/*
 * Holds the vertices and edges of a navigation graph built over a nav mesh, plus an index from
 * polygon sides to the graph vertices lying on them. Builders add vertices, connect them with
 * addEdge and register the side index through addSideVertices; readers get read-only views of the
 * lists or look up the graph vertices touching a given mesh vertex.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Class represents graph of level. */
public class NavMeshGraph implements Serializable{

	private static final long serialVersionUID = 1L;

	@MireMexCustomSerialization
	private final transient NavMesh navMesh;

	private final List<NavMeshGraphVertex> vertices = new ArrayList<>();
	private final List<NavMeshGraphEdge> edges = new ArrayList<>();

	/**
	 * Filled only through addSideVertices; a later call replaces the list of any side that is
	 * already present.
	 */
	@MireMexCustomSerialization
	private transient Map<NavMeshPolygonSide, List<NavMeshGraphVertex>> verticesBySide = new LinkedHashMap<>();

	NavMeshGraph(NavMesh navMesh) {
		this.navMesh = navMesh;
	}

	public NavMesh getNavMesh() {
		return navMesh;
	}

	/**
	 * Returns vertices of the graph
	 */
	public List<NavMeshGraphVertex> getVertices() {
		return Collections.unmodifiableList(vertices);
	}

	/**
	 * Returns edges of the graph
	 */
	public List<NavMeshGraphEdge> getEdges() {
		return Collections.unmodifiableList(edges);
	}

	/**
	 * Returns graph vertices corresponding to given {@code vertex}
	 */
	public List<NavMeshGraphVertex> getVertices(NavMeshVertex vertex) {
		List<NavMeshGraphVertex> result = new ArrayList<>();
		// Merges the lists of every side of the mesh vertex, so a graph vertex stored under
		// several of those sides appears once per side, and sides without an entry add nothing.
		for (NavMeshPolygonSide side : vertex.getSides()) {
			List<NavMeshGraphVertex> list = verticesBySide.get(side);
			if (list != null) result.addAll(list);
		}
		return result;
	}

	NavMeshGraphVertex addVertex(Point point, List<NavMeshPolygonSide> sides) {
		NavMeshGraphVertex graphVertex = new NavMeshGraphVertex(this, point, sides);
		vertices.add(graphVertex);
		return graphVertex;
	}

	NavMeshGraphEdge addEdge(NavMeshGraphVertex source, NavMeshGraphVertex target, INavMeshPortal portal, NavMeshVertex edgeVertex) {
		NavMeshGraphEdge edge = new NavMeshGraphEdge(this, source, target, portal, edgeVertex);

		// The edge is registered on both endpoints before it is recorded in the graph-wide list.
		source.registerEdge(edge);
		target.registerEdge(edge);

		edges.add(edge);
		return edge;
	}

	void addSideVertices(Map<NavMeshPolygonSide, List<NavMeshGraphVertex>> result) {
		verticesBySide.putAll(result);
	}
}
