/*
 * Builds a navigation mesh for a level by running the JTS conforming Delaunay triangulation over a
 * set of line constraints. Callers configure it through the chained setters and addConstraints,
 * then call build. build gathers the constraint lines and an optional bounding frame into
 * lineConstraints and the shared envelope, and triangulates them. Each triangle becomes a
 * NavMeshVertex that carries its touching constraints and restricted areas, and neighbouring
 * triangles are linked by portal edges. Finally the connected groups of vertices are labelled with
 * network ids. The line map, sites and envelope are cleared after each build, while the
 * constraints, settings and bufferCache persist from one build to the next.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Obstacle;
import com.miremex.libraries.modules.core.JTSUtils;
import com.miremex.libraries.modules.level_system.Constraint;
import com.miremex.libraries.modules.level_system.LevelDataStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.triangulate.ConformingDelaunayTriangulationBuilder;
import org.locationtech.jts.triangulate.quadedge.QuadEdge;
import org.locationtech.jts.triangulate.quadedge.QuadEdgeSubdivision;
import org.locationtech.jts.triangulate.quadedge.QuadEdgeTriangle;

public class NavMeshBuilder {

    /**
     * Optional; when it is null, a failed first triangulation is retried without a warning.
     */
    private Agent agentForWarnings;

    /**
     * The keys form the site multipoint passed to the triangulation; the map is cleared after each
     * build.
     */
    private final Map<Coordinate, Coordinate> sites = new LinkedHashMap<>();

    /**
     * Maps each constraint line to its Constraint; the four frame lines added for setBounding map
     * to null, and the constraintsOf lookups skip null values.
     */
    private final Map<LineString, Constraint> lineConstraints = new LinkedHashMap<>();

    /**
     * Holds buffered restricted-area geometries keyed by the original geometry, so each area is
     * buffered only once, even across several builds.
     */
    Map<Geometry, Geometry> bufferCache = new LinkedHashMap<>();

    private final List<Constraint> constraints = new ArrayList<>();

    /**
     * Running bounds of all line endpoints and the bounding frame; a copy of it becomes the
     * NavMesh bounds, then it is reset to null.
     */
    private final Envelope envelope = new Envelope();

    /**
     * A triangle corner lying closer than this to a constraint geometry counts as being on it; see
     * covers.
     */
    private double eps = 0.0001;

    /**
     * Applied only on the retry, after the first triangulation throws.
     */
    private double triangulationTolerance = 1e-6;

    /**
     * Edges with a non-obstacle constraint that are shorter than this get no portal; edges without
     * a constraint ignore the limit.
     */
    private double minimumPortalWidth = 5;

    /**
     * When set, a rectangular frame of four unconstrained lines is added around this box.
     */
    private Envelope bounding;

    public NavMeshBuilder setAgentForWarnings(Agent agentForWarnings) {
        this.agentForWarnings = agentForWarnings;
        return this;
    }

    public NavMeshBuilder setEPS(double EPS) {
        this.eps = EPS;
        return this;
    }

    public NavMeshBuilder setTriangulationTolerance(double triangulationTolerance) {
        this.triangulationTolerance = triangulationTolerance;
        return this;
    }

    public NavMeshBuilder setMinimumPortalWidth(double minimumPortalWidth) {
        this.minimumPortalWidth = minimumPortalWidth;
        return this;
    }

    public NavMeshBuilder setBounding(Envelope bounding) {
        this.bounding = bounding;
        return this;
    }

    public NavMeshBuilder addConstraints(Collection<? extends Constraint> constraints) {
        this.constraints.addAll(constraints);
        return this;
    }

    public NavMeshBuilder addConstraints(Constraint constraint) {
        this.constraints.add(constraint);
        return this;
    }

    /**
     * Network ids are assigned only after the mesh is complete, because they follow the portal
     * edges that createSides adds.
     */
    public NavMesh build(Level level) {

        final NavMesh navMesh = createMesh(level);
        assignNetworkIds(navMesh);
        return navMesh;
    }

    private NavMesh createMesh(Level level) {
        prepareSites();

        ConformingDelaunayTriangulationBuilder backend = new ConformingDelaunayTriangulationBuilder();
        backend.setSites(sitesGeometry());
        backend.setConstraints(constraintsGeometry());
        QuadEdgeSubdivision subdivision = null;
        // The first attempt uses the builder's default tolerance. If it throws, a warning goes to
        // agentForWarnings when one is set and the triangulation is repeated with
        // triangulationTolerance; a second failure propagates to the caller.
        try {
            subdivision = backend.getSubdivision();
        } catch (Exception e) {
            if (agentForWarnings != null)
                agentForWarnings.warning(MessageKeys.MessageKey.INCORRECT_OBSTACLE_OPTIMIZATION.getMessage());
            backend.setTolerance(triangulationTolerance);
            subdivision = backend.getSubdivision();
        }
        // The envelope is copied because the field is reset just below and reused by the next
        // build.
        NavMesh navMesh = createMesh(level, subdivision, new Envelope(envelope));

        // dispose temp
        lineConstraints.clear();
        sites.clear();
        envelope.setToNull();
        return navMesh;
    }

    private void prepareSites() {

        // The frame spans the bounding box joined with whatever the envelope already holds. For
        // example, bounding (0,0)-(100,50) on an empty envelope gives lines along y=0, x=100, y=50
        // and x=0 that form a closed loop. Constraints are added afterwards, so they widen the
        // envelope but never the frame.
        if (bounding != null) {
            extendEnvelope(bounding);
            double minx = Math.min(envelope.getMinX(), bounding.getMinX());
            double maxx = Math.max(envelope.getMaxX(), bounding.getMaxX());
            double miny = Math.min(envelope.getMinY(), bounding.getMinY());
            double maxy = Math.max(envelope.getMaxY(), bounding.getMaxY());
            addLine(JTSUtils.createLineString(minx, miny, maxx, miny), null);
            addLine(JTSUtils.createLineString(maxx, miny, maxx, maxy), null);
            addLine(JTSUtils.createLineString(maxx, maxy, minx, maxy), null);
            addLine(JTSUtils.createLineString(minx, maxy, minx, miny), null);
        }

        // Each constraint's geometry is registered as a line keyed to that constraint.
        constraints.forEach(this::addConstraint);

    }

    private void addConstraint(Constraint c) {
        JTSUtils.createLineString(c.getA(), c.getB());
        addLine(c.getGeometry(), c);
    }

    /**
     * Only the first two coordinates reach the envelope, so the line is treated as a two-point
     * segment.
     */
    private void addLine(LineString line, Constraint c) {
        lineConstraints.put(line, c);
        includePoint(line.getCoordinateN(0).x, line.getCoordinateN(0).y);
        includePoint(line.getCoordinateN(1).x, line.getCoordinateN(1).y);
    }

    private void extendEnvelope(Envelope e) {
        includePoint(e.getMinX(), e.getMinY());
        includePoint(e.getMaxX(), e.getMaxY());
    }

    /**
     * Grows the envelope to include (x, y); the first point sets up a zero-size box. For example,
     * (3, 4) followed by (1, 6) gives x from 1 to 3 and y from 4 to 6.
     */
    private void includePoint(double x, double y) {
        if (envelope.isNull()) {
            envelope.init(x, x, y, y);
        } else {
            final double minx = Math.min(envelope.getMinX(), x);
            final double maxx = Math.max(envelope.getMaxX(), x);
            final double miny = Math.min(envelope.getMinY(), y);
            final double maxy = Math.max(envelope.getMaxY(), y);
            envelope.init(minx, maxx, miny, maxy);
        }
    }

    private Geometry sitesGeometry() {
        Set<Coordinate> crds = sites.keySet();
        Coordinate[] crdsArr = new Coordinate[crds.size()];
        crds.toArray(crdsArr);
        return JTSUtils.FACTORY.createMultiPointFromCoords(crdsArr);
    }

    private Geometry constraintsGeometry() {
        Set<LineString> lines = lineConstraints.keySet();
        LineString[] linesArr = GeometryFactory.toLineStringArray(lines);
        return JTSUtils.FACTORY.createMultiLineString(linesArr);
    }

    /**
     * Every triangle becomes a vertex before any sides or edges are made, because a portal edge
     * needs the neighbouring triangle's vertex to exist.
     */
    private NavMesh createMesh(Level level, QuadEdgeSubdivision subdivision, Envelope bounding) {

        final NavMesh navMesh = new NavMesh(level, bounding);
        List<QuadEdgeTriangle> triangles = QuadEdgeTriangle.createOn(subdivision);

        Map<QuadEdgeTriangle, NavMeshVertex> vertices = createVertices(navMesh, triangles);
        createSides(navMesh, vertices);

        return navMesh;
    }

    /**
     * Keyed by triangle and kept in triangulation order, so that createSides can find the vertex
     * of any neighbouring triangle.
     */
    private Map<QuadEdgeTriangle, NavMeshVertex> createVertices(NavMesh navMesh, List<QuadEdgeTriangle> triangulation) {
        Map<QuadEdgeTriangle, NavMeshVertex> vertices = new LinkedHashMap<>();
        for (QuadEdgeTriangle t : triangulation) {
            QuadEdge[] edges = t.getEdges();
            Polygon p = (Polygon) QuadEdgeTriangle.toPolygon(edges);

            NavMeshVertex vertex = navMesh.addVertex(p);
            // Adds each non-null constraint that lies within eps of both ends of one of the
            // triangle's edges; a constraint that matches several edges is added once per edge.
            vertex.addConstraints(constraintsOf(edges));
            // The vertex is tagged with the area node of every restricted area in this level whose
            // geometry, after buffering, fully contains the triangle polygon.
            LevelDataStorage.get(navMesh.getLevel().getSpace()).getLevelData(navMesh.getLevel())
                    .getAllRestrictedAreaData().stream()
                    .filter(restrictedAreaData -> bufferedGeometry(restrictedAreaData.getGeometry()).contains(p))
                    .forEach(restrictedAreaData -> vertex.addArea(restrictedAreaData.getAreaNode()));

            vertices.put(t, vertex);
        }
        return vertices;
    }

    /**
     * Buffers by distance 2 with 4 segments per quarter circle, so triangles lying along an area's
     * border still count as contained.
     */
    private Geometry bufferedGeometry(Geometry geometry) {
        return bufferCache.computeIfAbsent(geometry, k -> k.buffer(2, 4));
    }

    private List<Constraint> constraintsOf(QuadEdge[] edges) {
        List<Constraint> cc = new ArrayList<>(edges.length);
        for (QuadEdge e : edges) {
            List<Constraint> oc = constraintsOf(e);
            if (oc != null)
                cc.addAll(oc);
        }
        return cc;
    }

    private List<Constraint> constraintsOf(QuadEdge edge) {
        return constraintsOf(edge.orig().getCoordinate(), edge.dest().getCoordinate());
    }

    /**
     * Returns null rather than an empty list when no constraint covers the segment;
     * constraintsOf(QuadEdge[]) checks for that null.
     */
    private List<Constraint> constraintsOf(Coordinate sP, Coordinate eP) {
        List<Constraint> c = null;
        for (Constraint c1 : lineConstraints.values()) {
            if (c1 != null && covers(c1, sP, eP)) {
                if (c == null)
                    c = new ArrayList<>(1);
                c.add(c1);
            }
        }
        return c;
    }

    /**
     * Unlike the overload above, this searches only the given constraints and returns an empty
     * list when none match.
     */
    private List<Constraint> constraintsOf(Collection<? extends Constraint> lines, Coordinate sP, Coordinate eP) {
        List<Constraint> constraints = new ArrayList<Constraint>(1);
        for (Constraint line : lines) {
            if (line != null && covers(line, sP, eP)) {
                constraints.add(line);
            }
        }
        return constraints;
    }

    /**
     * Only the two endpoints are tested: both must lie within eps of the constraint geometry, and
     * the middle of the segment is not checked.
     */
    private boolean covers(Constraint c, Coordinate p1, Coordinate p2) {
        Point sP = JTSUtils.FACTORY.createPoint(p1);
        Point eP = JTSUtils.FACTORY.createPoint(p2);
        if (c.getGeometry().distance(sP) < eps && c.getGeometry().distance(eP) < eps) {
            return true;
        }
        return false;
    }

    /**
     * Each triangle edge is paired with the neighbour at the same index. A shared edge is seen
     * once from each triangle, so two adjacent vertices get one portal edge per direction whenever
     * a portal is allowed.
     */
    private void createSides(NavMesh navMesh, Map<QuadEdgeTriangle, NavMeshVertex> vertices) {
        for (QuadEdgeTriangle t : vertices.keySet()) {
            QuadEdge[] edges = t.getEdges();
            QuadEdgeTriangle[] neighbours = t.getNeighbours();
            NavMeshVertex vertex = vertices.get(t);
            for (int i = 0; i < edges.length; i++) {
                QuadEdge edge = edges[i];
                Coordinate sP = edge.orig().getCoordinate();
                Coordinate eP = edge.dest().getCoordinate();
                com.miremex.engine.Point p1 = JTSUtils.createPoint(sP);
                com.miremex.engine.Point p2 = JTSUtils.createPoint(eP);
                QuadEdgeTriangle n = neighbours[i];
                NavMeshVertex nVertex = n == null ? null : vertices.get(n);
                // Narrows the triangle's own constraints to those covering this particular edge.
                List<Constraint> constraints = constraintsOf(vertex.getConstraints(), sP, eP);
                Constraint c = null;
                // The first covering constraint stands for the edge and takes on the user objects
                // of the others, which changes that shared Constraint object.
                if (constraints != null && constraints.size() > 0) {
                    c = constraints.get(0);
                    for (int ci = 1; ci < constraints.size(); ci++) {
                        c.addUserObjects(constraints.get(ci).getUserObjects());
                    }
                }
                // Every edge becomes a side, with its endpoints in the opposite order to the
                // portal below; nVertex is null where the edge has no neighbouring triangle.
                vertex.getSides().add(new NavMeshPolygonSide(navMesh, p2, p1, vertex, nVertex, c));
                // An obstacle constraint blocks the edge completely, while other constraints only
                // block edges shorter than minimumPortalWidth. For example, a 3-unit edge with a
                // non-obstacle constraint and the default limit of 5 gets a side but no edge.
                if (nVertex != null && (c == null || !isObstacle(c))) {
                    double width = edge.getLength();
                    if (c != null && width < minimumPortalWidth) {
                        continue;
                    }
                    NavMeshEdgePortal portal = new NavMeshEdgePortal(navMesh, p1, p2, c);
                    navMesh.addEdge(vertex, nVertex, portal);
                }
            }
        }
    }

    /**
     * A constraint counts as an obstacle if any one of its user objects is an Obstacle.
     */
    private boolean isObstacle(Constraint constraint) {
        return constraint.getUserObjects().stream().anyMatch(Obstacle.class::isInstance);
    }

    /**
     * A breadth-first search over outgoing edges gives each connected group a new id, counting
     * from 0 in getVertices order. A vertex can be queued more than once before it is polled,
     * which only sets the same id again.
     */
    private void assignNetworkIds(NavMesh navMesh) {
        Set<NavMeshVertex> visited = new HashSet<>();
        LinkedList<NavMeshVertex> queue = new LinkedList<>();
        int networkId = 0;
        for (NavMeshVertex v : navMesh.getVertices()) {
            if (visited.contains(v))
                continue;
            queue.add(v);
            while (!queue.isEmpty()) {
                NavMeshVertex current = queue.poll();
                current.setNetworkId(networkId);
                visited.add(current);
                for (NavMeshEdge outgoingEdge : current.getOutgoingEdges()) {
                    NavMeshVertex v1 = outgoingEdge.getTarget();
                    if (!visited.contains(v1))
                        queue.add(v1);
                }
            }
            networkId++;
        }
    }
}
