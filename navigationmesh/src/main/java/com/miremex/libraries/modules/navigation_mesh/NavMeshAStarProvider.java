/*
 * Adapts a navigation mesh to a generic A* search, in which vertices are NavMeshVertex objects and
 * edges are NavMeshEdge objects cast from Object. The cost of passing a vertex is the distance in
 * metres from the previous portal's centroid, or from the source position on the first step, to
 * the next portal's centroid. An edge costs nothing unless its portal is a level gate, which adds
 * a fixed gate penalty or a lift penalty plus the elevation change. The heuristic is always 0, so
 * the search ranks paths only by accumulated cost.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Lift;
import com.miremex.engine.markup.LiftPortImpl;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.astar.IAStarProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NavMeshAStarProvider implements IAStarProvider {

    /**
     * Both penalties are added to distances in metres, so a gate costs as much as 10 metres of
     * walking and a lift as much as 1000.
     */
    protected final double LEVEL_GATE_PENALTY = 10;
    protected final double LIFT_PENALTY = 1000;
    protected final IRouteLocation source;
    protected final IRouteLocation target;

    public NavMeshAStarProvider(IRouteLocation source, IRouteLocation target) {
        this.source = source;
        this.target = target;
    }


    @Override
    public List<Object> getOutgoingEdges(Object vertex, Object previousEdge) {
        NavMeshVertex v = (NavMeshVertex) vertex;
        // Returns a new list, so the search can modify it without touching the vertex's own edges.
        return new ArrayList<>(v.getOutgoingEdges());
    }

    @Override
    public List<Object> getOppositeVertices(Object vertex, Object edge) {
        NavMeshVertex v = (NavMeshVertex) vertex;
        NavMeshEdge e = (NavMeshEdge) edge;
        // A mesh edge joins exactly two vertices, so there is exactly one opposite vertex.
        return Collections.singletonList(e.getOpposite(v));
    }

    @Override
    public double getEdgeScore(Object edge, Object previousEdge, Object nextEdge) {
        NavMeshEdge e = (NavMeshEdge) edge;
        if (e.getPortal() instanceof NavMeshLevelGatePortal) {
            NavMeshLevelGatePortal p = (NavMeshLevelGatePortal) e.getPortal();
            MarkupPort localPort = p.getEntryGate().getPairedPort();
            MarkupPort nextPort = p.getExitGate().getPairedPort();

            double statsScore = 0;
            double levelChangeScore;
            // The lift score is used only when both paired ports are lift ports; any other pairing
            // costs LEVEL_GATE_PENALTY.
            if (localPort instanceof LiftPortImpl && nextPort instanceof LiftPortImpl) {
                levelChangeScore = getLiftScore((LiftPortImpl)localPort, (LiftPortImpl)nextPort);
            } else {
                levelChangeScore = LEVEL_GATE_PENALTY;
            }
            return statsScore + levelChangeScore;

        } else {
            return 0;
        }
    }

    @Override
    public double getVertexScore(Object vertexObj, Object previousEdgeObj, Object nextEdgeObj) {
        NavMeshVertex vertex = (NavMeshVertex) vertexObj;
        NavMeshEdge nextEdge = (NavMeshEdge) nextEdgeObj;
        Agent space = vertex.getLevel().getSpace();
        Point currentCentroid = nextEdge.getPortal().getCentroid();
        // A null previous edge means this vertex is where the search starts, so distance is
        // measured from the source location.
        if (previousEdgeObj == null) {
            return space.toLengthUnits(source.getPosition().distance(currentCentroid), AgentConstants.METER);
        } else {
            NavMeshEdge previousEdge = (NavMeshEdge) previousEdgeObj;
            Point prevCentroid = previousEdge.getPortal().getCentroid();
            return space.toLengthUnits(prevCentroid.distance(currentCentroid), AgentConstants.METER);
        }
    }

    @Override
    public double getHeuristicScore(Object source, Object target) {
        return 0;
    }


    /**
     * Example: lift floors at 0 m and 3.5 m give 1000 + 3.5 = 1003.5. Throws if the two lifts have
     * different main landings, and returns a flat 1000 for the same port.
     */
    private double getLiftScore(LiftPortImpl localPort, LiftPortImpl nextPort) {
        Lift next = nextPort.getLift();
        Lift local = localPort.getLift();
        if (local.getMainLanding() != next.getMainLanding() ) {
            throw new RuntimeException(String.format("Internal error: Incorrect argument {%s, %s}", localPort, nextPort));
        }
        if (localPort == nextPort) {
            // Same port: no travel between floors
            return LIFT_PENALTY;
        }
        double myElevation = local.getFloorElevation(LengthUnits.METER);
        double nextElevation = next.getFloorElevation(LengthUnits.METER);
        return LIFT_PENALTY + Math.abs(nextElevation - myElevation);
    }
}
