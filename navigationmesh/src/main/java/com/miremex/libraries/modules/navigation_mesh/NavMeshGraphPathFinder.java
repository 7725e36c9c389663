/*
 * Finds a route between two locations over a navigation graph. find wraps each location in a
 * DynamicVertex tied to the polygon under it and linked to that polygon's graph vertices. If both
 * land on the same polygon, one straight movement is returned. Otherwise AStar searches with a
 * provider built for these two endpoints, and createRouteData turns the resulting edge list into
 * movements. removeLoops and removeRedundantMovements then shorten that list. The AStar instance
 * is transient and created on demand, so it is rebuilt after deserialization.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.astar.AStar;
import com.miremex.engine.routing.astar.GraphRoute;
import com.miremex.engine.routing.astar.IAStarProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public class NavMeshGraphPathFinder implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Rebuilt on first use by getAStar.
     */
    private transient AStar aStar;

    /**
     * Finds route result.
     * <p>
     * @param aStar_provider AStar provider
     * @param graph navigation graph
     * @param vertexFinder vertex finder
     * @param source source location
     * @param target target location
     * @return route data, or {@code null} if no route is found
     */
    public RouteData find(BiFunction<DynamicVertex, DynamicVertex, IAStarProvider> aStar_provider,
                          NavMeshGraph graph,
                          INavMeshVertexFinder vertexFinder,
                          IRouteLocation source,
                          IRouteLocation target) {

        // If either location lies on no polygon, the finder returns null and so does the whole
        // search.
        DynamicVertex sourceVertex = createDynamicVertex(graph, vertexFinder, source);
        DynamicVertex targetVertex = createDynamicVertex(graph, vertexFinder, target);

        if (sourceVertex == null || targetVertex == null) {
            return null;
        }

        // Polygons are compared by identity. The single movement gets the same polygon as both its
        // source and target vertex.
        if (sourceVertex.polygon == targetVertex.polygon) {
            // source and destination positions are on a single polygon
            RouteData sizeLimited = new RouteData(new IMovement[0]);
            NavMeshPlainMovement movement = new NavMeshPlainMovement(
                    sourceVertex.polygon.getNavMesh().getLevel(),
                    source.getPosition(),
                    target.getPosition(),
                    sourceVertex.polygon,
                    targetVertex.polygon);
            sizeLimited.addMovement(movement);
            return sizeLimited;
        }


        // The provider is made per call because the two dynamic vertices exist only for this
        // search.
        GraphRoute found = getAStar().compute(aStar_provider.apply(sourceVertex, targetVertex), sourceVertex, targetVertex, null, null );

        return createRouteData(found, source, target);
    }

    /**
     * Links the location to every graph vertex the graph lists for its polygon. The edges live
     * only on the DynamicVertex, so the graph itself is not changed.
     */
    private DynamicVertex createDynamicVertex(NavMeshGraph graph, INavMeshVertexFinder vertexFinder, IRouteLocation location) {
        NavMeshVertex vertex = vertexFinder.findVertex(location.getLevel(), location.getPosition());
        if (vertex == null) {
            return null;
        }

        DynamicVertex dynamicVertex = new DynamicVertex(vertex, location);

        // connect source and target vertices with graph vertices
        for (NavMeshGraphVertex graphVertex: graph.getVertices(vertex)) {
            dynamicVertex.getEdges().add(new DynamicEdge(dynamicVertex, graphVertex));
        }

        return dynamicVertex;
    }

    /**
     * For each movement, scans later movements from the second-to-last backwards for one whose
     * portal is the same side or that side's neighbour. The first match found is therefore the
     * farthest one. The movements from index through the match become a single movement from the
     * first one's start to the match's end, keeping the first portal, and the scan restarts. For
     * example, in [A,B,C,D,E] where D's portal equals A's, the route becomes [AD,E].
     */
    private void removeLoops(List<NavMeshPlainMovement> route) {
        List<NavMeshPlainMovement> orig = new ArrayList<>(route);
        int index = 0;
        // skip last segment
        while (index < route.size() - 1) {
            NavMeshPlainMovement movement = route.get(index);
            NavMeshPolygonSide side = (NavMeshPolygonSide)movement.getPortal();
            for (int n = route.size() - 2; n > index; n--) {
                movement = route.get(n);
                NavMeshPolygonSide potentialSide = (NavMeshPolygonSide)movement.getPortal();
                if (side != potentialSide && side.getNeighbourSide() != potentialSide) {
                    // no way for loop
                    continue;
                }
                // probable loop; compose movements
                NavMeshPlainMovement last = route.get(index);
                NavMeshPlainMovement first = route.get(n);
                NavMeshPlainMovement jumpOver = new NavMeshPlainMovement(last.getSourceVertex().getNavMesh().getLevel(),
                        last.getSource(),
                        first.getTarget(),
                        last.getSourceVertex(),
                        first.getTargetVertex(),
                        last.getPortal());
                // replace
                route.subList(index, n+1).clear();
                route.add(index, jumpOver);
                // recurse until optimum route found
                removeLoops(route);
                return;
            }
            index++;
        }
    }

    /**
     * Drops any movement whose successor starts in the same source polygon. If anything was
     * dropped, each remaining movement's start point is moved in place onto the previous
     * movement's end, so the path stays continuous. For example, with [m1,m2,m3] where m1 and m2
     * share a source polygon, m1 is removed and m3's start is set to m2's end if they differ.
     */
    private void removeRedundantMovements(List<NavMeshPlainMovement> route) {
        List<NavMeshPlainMovement> redundant = new ArrayList<>();
        for (int i = 0; i < route.size() - 1; i++) {
            NavMeshPlainMovement m1 = route.get(i);
            NavMeshPlainMovement m2 = route.get(i+1);
            if (m1.getSourceVertex() == m2.getSourceVertex()) {
                redundant.add(m1);
            }
        }
        for (NavMeshPlainMovement movement: redundant) {
            route.remove(movement);
        }

        if (!redundant.isEmpty()) {
            for (int i = 0; i < route.size() - 1; i++) {
                NavMeshPlainMovement m1 = route.get(i);
                NavMeshPlainMovement m2 = route.get(i+1);
                if (!m1.getTarget().equals(m2.getSource())) {
                    m2.getSource().setLocation(m1.getTarget());
                }
            }
        }
    }

    /**
     * Expects the edge list to start and end with DynamicEdges and to hold NavMeshGraphEdges in
     * between. The first movement runs from the source position to the first graph vertex, using
     * that vertex's side in the source polygon as its portal. Each middle edge becomes one
     * movement. The last runs from the last graph vertex to the target position inside the target
     * polygon. A null route means no path and gives null.
     */
    protected RouteData createRouteData(GraphRoute route, IRouteLocation source, IRouteLocation target) {
        if (route == null) {
            return null;
        }

        NavMeshPlainMovement sizeLimited = null;

        RouteData res = new RouteData(new IMovement[0]);
        DynamicEdge source_edge = (DynamicEdge) route.getEdges().get(0);
        sizeLimited = new NavMeshPlainMovement(source.getLevel(),
                source.getPosition(),
                source_edge.opposite.getPosition(),
                source_edge.opposite.getSide(source_edge.origin.polygon));
        res.addMovement(sizeLimited);

        // Indices 1 to size-2 skip the two DynamicEdges handled around this loop.
        for (int i = 1; i < route.getEdges().size()-1; i++) {
            NavMeshGraphEdge edge = (NavMeshGraphEdge) route.getEdges().get(i);
            INavMeshPortal portal = edge.getTargetPortal();
            sizeLimited = new NavMeshPlainMovement(edge.getGraph().getNavMesh().getLevel(),
                    edge.getSource().getPosition(),
                    edge.getTarget().getPosition(),
                    (NavMeshPolygonSide)edge.getTargetPortal());
            res.addMovement(sizeLimited);
        }

        // The last edge's origin is the target's DynamicVertex, so its opposite is the last graph
        // vertex on the route.
        DynamicEdge target_edge = (DynamicEdge) route.getEdges().get(route.getEdges().size()-1);

        sizeLimited = new NavMeshPlainMovement(target.getLevel(),
                target_edge.getOpposite().getPosition(),
                target.getPosition(),
                target_edge.origin.polygon,
                target_edge.origin.polygon);
        res.addMovement(sizeLimited);

        // remove potential loop in route
        List movements = new ArrayList<>(res.getMovements());
        removeLoops(movements);
        removeRedundantMovements(movements);
        return new RouteData(movements);
    }


    private AStar getAStar() {
        if (aStar == null) {
            aStar = new AStar();
        }

        return aStar;
    }


    /**
     * Temporary search node for a route endpoint: the polygon containing it, the location, and its
     * outgoing DynamicEdges, which createDynamicVertex fills.
     */
    public static class DynamicVertex {
        private final NavMeshVertex polygon;
        private final IRouteLocation location;

        private final List<DynamicEdge> edges = new ArrayList<>();

        DynamicVertex(NavMeshVertex polygon, IRouteLocation location) {
            this.polygon = polygon;
            this.location = location;
        }

        public IRouteLocation getLocation() {
            return location;
        }

        public List<DynamicEdge> getEdges() {
            return edges;
        }

        public NavMeshVertex getPolygon() {
            return polygon;
        }
    }

    /**
     * Link from an endpoint's DynamicVertex to one graph vertex of the same polygon.
     */
    public static class DynamicEdge {
        private DynamicVertex origin;
        private NavMeshGraphVertex opposite;

        DynamicEdge(DynamicVertex origin, NavMeshGraphVertex opposite) {
            this.origin = origin;
            this.opposite = opposite;
        }

        public DynamicVertex getOrigin() {
            return origin;
        }

        public NavMeshGraphVertex getOpposite() {
            return opposite;
        }

        public double distance(LengthUnits units) {
            // Straight-line distance from the location to the graph vertex, converted through the
            // level space of the origin polygon.
            double length = ((Point)origin.location.getPosition()).distance(opposite.getPosition());
            return origin.polygon.getNavMesh().getLevel().getSpace().toLengthUnits(length, units);
        }
    }

}
