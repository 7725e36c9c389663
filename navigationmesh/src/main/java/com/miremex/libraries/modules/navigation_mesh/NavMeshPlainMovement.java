/*
 * A straight movement on one level that also remembers the mesh vertices it joins and, where
 * given, the portal it passes. Each constructor draws these from a different source: a polygon
 * side, two vertices, two vertices with a portal, or a mesh edge. The vertex and portal fields are
 * transient, so default Java serialization does not write them.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Level;
import com.miremex.engine.routing.PlainMovement;

import java.util.Objects;

public class NavMeshPlainMovement extends PlainMovement {
  private static final long serialVersionUID = 1L;

  @MireMexCustomSerialization
  private final transient NavMeshVertex sourceVertex;

  @MireMexCustomSerialization
  private final transient NavMeshVertex targetVertex;

  @MireMexCustomSerialization
  private final transient INavMeshPortal portal;

  public NavMeshPlainMovement(Level level, Point origin, Point destination, NavMeshPolygonSide side) {
    super(level, origin, destination);
    // Vertices come from the side; the portal is the matching side seen from the neighbour, null
    // when there is no neighbour.
    Objects.requireNonNull(side);
    this.sourceVertex = side.getOrigin();
    this.targetVertex = side.getNeighbour();
    this.portal = side.getNeighbourSide();
  }

  public NavMeshPlainMovement(Level level,
                              Point origin,
                              Point destination,
                              NavMeshVertex sourceVertex,
                              NavMeshVertex targetVertex) {
    super(level, origin, destination);
    Objects.requireNonNull(sourceVertex);
    Objects.requireNonNull(targetVertex);
    this.sourceVertex = sourceVertex;
    this.targetVertex = targetVertex;
    // Without a portal, the animator draws no portal markers for this movement.
    this.portal = null;
  }

  public NavMeshPlainMovement(Level level,
                              Point origin,
                              Point destination,
                              NavMeshVertex sourceVertex,
                              NavMeshVertex targetVertex,
                              INavMeshPortal portal) {
    super(level, origin, destination);
    Objects.requireNonNull(sourceVertex);
    Objects.requireNonNull(targetVertex);

    this.sourceVertex = sourceVertex;
    this.targetVertex = targetVertex;
    // Portal may be null here; only the vertices are checked.
    this.portal = portal;
  }


  public NavMeshPlainMovement(Level level,
                              Point origin,
                              Point destination,
                              NavMeshEdge navMeshEdge) {
    super(level, origin, destination);
    Objects.requireNonNull(navMeshEdge);
    this.sourceVertex = navMeshEdge.getSource();
    this.targetVertex = navMeshEdge.getTarget();
    this.portal = navMeshEdge.getPortal();
  }

  public NavMeshVertex getSourceVertex() {
    return sourceVertex;
  }

  public NavMeshVertex getTargetVertex() {
    return targetVertex;
  }

  public INavMeshPortal getPortal() {
    return portal;
  }


  /**
   * Length is the straight-line distance from source to target point, converted through getSpace()
   * into the requested units.
   */
  @Override
  public double distance(LengthUnits lengthUnits) {
    double distance = getSource().distance(getTarget());
    return getSpace().toLengthUnits(distance, lengthUnits);
  }
}
