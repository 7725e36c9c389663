/*
 * Finds a route between two locations on the navigation mesh and turns it into a sequence of
 * movements. Each location is mapped to a mesh vertex by the given finder, and A* searches the
 * vertex graph. The edges are then walked in order: each one adds a straight leg to its portal
 * centroid, plus a gate-to-gate movement when the portal crosses levels. A last leg reaches the
 * destination.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.Point;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PortMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.engine.routing.astar.AStar;
import com.miremex.engine.routing.astar.GraphRoute;
import com.miremex.engine.routing.astar.IAStarProvider;

import java.io.Serializable;

public class NavMeshPathFinder implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Created lazily by getAStar and transient, so after deserialization it is rebuilt on first use.
   */
  private transient AStar aStar;

  public RouteData find(IAStarProvider aStarProvider,
                        INavMeshVertexFinder nodeFinder,
                        IRouteLocation origin,
                        IRouteLocation destination) {

    NavMeshVertex sourceVertex = nodeFinder.findVertex(origin.getLevel(), origin.getPosition());
    NavMeshVertex targetVertex = nodeFinder.findVertex(destination.getLevel(), destination.getPosition());

    // If either endpoint has no vertex, the search returns null before A* runs.
    if (sourceVertex == null || targetVertex == null) {
      return null;
    }

    GraphRoute graphRoute = getAStar().compute(aStarProvider, sourceVertex, targetVertex, null, null);

    return createRouteData(graphRoute, origin, destination);
  }

  protected RouteData createRouteData(GraphRoute graphRoute, IRouteLocation origin, IRouteLocation destination) {
    if (graphRoute == null) {
      return null;
    }

    // Starts empty; nextOrigin tracks where the next leg begins: first the origin, later each
    // portal centroid or exit gate centroid.
    RouteData routeData = new RouteData(new IMovement[0]);
    Point nextOrigin = origin.getPosition();
    NavMeshVertex previousVertex = (NavMeshVertex) graphRoute.getSourceVertex();

    for (int i = 0; i < graphRoute.getEdges().size(); i++) {
      // Edge i runs from vertex i to vertex i + 1; the plain leg runs on the level of the vertex before the edge.
      NavMeshVertex nextVertex = (NavMeshVertex) graphRoute.getVertices().get(i + 1);
      NavMeshEdge navMeshEdge = (NavMeshEdge) graphRoute.getEdges().get(i);
      INavMeshPortal portal = navMeshEdge.getPortal();
      Point nextDestination = new Point(portal.getCentroid());

      NavMeshPlainMovement movement =
          new NavMeshPlainMovement(previousVertex.getLevel(), nextOrigin, nextDestination, navMeshEdge);
      routeData.addMovement(movement);

      if (portal instanceof NavMeshLevelGatePortal) {
        // transition on different levels
        NavMeshLevelGatePortal levelGatePortal = (NavMeshLevelGatePortal)portal;
        LevelGate enterGate = levelGatePortal.getEntryGate();
        LevelGate exitGate = levelGatePortal.getExitGate();

        PortMovement portMovement = new PortMovement(enterGate, exitGate);
        portMovement.getSourcePosition().setLocation(enterGate.getCentroid());
        portMovement.getTargetPosition().setLocation(exitGate.getCentroid());
        routeData.addMovement(portMovement);

        // After a level change the next leg starts at the exit gate's centroid, not at the entry
        // portal's.
        nextDestination = exitGate.getCentroid();
      }

      nextOrigin = nextDestination;
      previousVertex = nextVertex;
    }

    // Final leg from the last crossing point to the exact destination; with zero edges it runs
    // straight from origin to destination, between the source and target vertices.
    NavMeshPlainMovement movement =
        new NavMeshPlainMovement(destination.getLevel(), nextOrigin, destination.getPosition(), previousVertex,
            (NavMeshVertex) graphRoute.getTargetVertex());
    routeData.addMovement(movement);

    return routeData;
  }

  private AStar getAStar() {
    if (aStar == null) {
      aStar = new AStar();
    }
    return aStar;
  }
}
