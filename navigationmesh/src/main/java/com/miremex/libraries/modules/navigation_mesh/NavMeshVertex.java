/*
 * A node of the navigation mesh graph, standing for one polygon on a level. It holds directed
 * edges split into outgoing and incoming lists, the polygon sides used as portals, optional area
 * and constraint lists, and the network and corridor it is assigned to. The path finder reads its
 * level and edges, and polygon sides find their mirror through getSideTo. Edges, areas and
 * constraints are transient, so default serialization leaves them out.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.Level;
import com.miremex.libraries.modules.core.JTSUtils;
import com.miremex.libraries.modules.level_system.Constraint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.locationtech.jts.geom.Polygon;

public class NavMeshVertex implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Static counter shared by all meshes; identifiers start at 100 and grow by one for each vertex
   * created.
   */
  private static int nextIdentifier = 100;
  private final int identifier;

  @MireMexCustomSerialization
  private final transient NavMesh navMesh;
  private final Polygon polygon;
  @MireMexCustomSerialization
  private final transient List<NavMeshEdge> outgoingEdges = new ArrayList<>();
  @MireMexCustomSerialization
  private final transient List<NavMeshEdge> incomingEdges = new ArrayList<>();

  @MireMexCustomSerialization
  private transient List<AreaNode<?>> areas = null;
  @MireMexCustomSerialization
  private transient List<Constraint> constraints = new ArrayList<>();
  /**
   * Returned directly by getSides, so callers that add to it change this vertex's sides.
   */
  private final List<NavMeshPolygonSide> sides = new ArrayList<>(3);

  /**
   * Network index of this vertex; -1 until assigned.
   */
  private int networkId = -1;
  private NavMeshCorridor corridor;

  protected NavMeshVertex(NavMesh navMesh, Polygon polygon) {
    identifier = nextIdentifier++;
    this.navMesh = navMesh;
    this.polygon = polygon;
  }

  public NavMesh getNavMesh() {
    return navMesh;
  }


  public Level getLevel() {
    return navMesh.getLevel();
  }

  public Polygon getPolygon() {
    return polygon;
  }

  public int getNetworkId() {
    return networkId;
  }

  protected void setNetworkId(int networkId) {
    this.networkId = networkId;
  }

  List<NavMeshPolygonSide> getSides() {
    return sides;
  }

  /**
   * Files the edge by which end is this vertex; an edge touching neither end is rejected with a
   * RuntimeException. A self-loop goes only to the outgoing list.
   */
  protected void addEdge(NavMeshEdge navMeshEdge) {
    if (navMeshEdge.getSource() == this) {
      outgoingEdges.add(navMeshEdge);
    } else if (navMeshEdge.getTarget() == this) {
      incomingEdges.add(navMeshEdge);
    } else {
      throw new RuntimeException();
    }
  }


  /**
   * The area list is created on the first add, so isAreaVertex and getAreas treat null as empty.
   */
  void addArea(AreaNode<?> areaNode) {
    if (areas == null) {
      areas = new ArrayList<>();
    }
    areas.add(areaNode);
  }


  public List<NavMeshEdge> getOutgoingEdges() {
    return outgoingEdges;
  }

  public List<NavMeshEdge> getIncommingEdges() {
    return incomingEdges;
  }

  /**
   * Linear search by identity; returns the first match or null.
   */
  public NavMeshEdge getIncommingEdge(NavMeshVertex sourceVertex) {
    return incomingEdges.stream()
        .filter(edge -> edge.getSource() == sourceVertex)
        .findFirst()
        .orElse(null);
  }

  public NavMeshEdge getOutgoingEdge(NavMeshVertex targetVertex) {
    return outgoingEdges.stream()
        .filter(edge -> edge.getTarget() == targetVertex)
        .findFirst()
        .orElse(null);
  }


  public NavMeshCorridor getCorridor() {
    return corridor;
  }

  protected void setCorridor(NavMeshCorridor corridor) {
    this.corridor = corridor;
  }

  public boolean contains(double x, double y) {
    return JTSUtils.contains(polygon, x, y);
  }

  public boolean isAreaVertex() {
    return (areas != null) && !areas.isEmpty();
  }

  public List<AreaNode<?>> getAreas() {
    // Read-only view of the live list, or an empty list when no area was added.
    return areas == null ? Collections.emptyList() : Collections.unmodifiableList(areas);
  }

  public List<Constraint> getConstraints() {
    return constraints;
  }


  protected void addConstraints(Collection<? extends Constraint> constraints) {
    this.constraints.addAll(constraints);
  }

  protected void addConstraint(Constraint constraint) {
    this.constraints.add(constraint);
  }

  public int getIdentifier() {
    return identifier;
  }

  @Override
  public String toString() {
    return "NavMeshVertex " +
        identifier +
        ": " + polygon +
        "\n\t centroid: " + polygon.getCentroid();
  }

  /**
   * Returns the first side whose neighbour is the given vertex, compared by identity; null when
   * none matches, and passing null finds a side without a neighbour.
   */
  NavMeshPolygonSide getSideTo(NavMeshVertex neighbour) {
    Iterator<NavMeshPolygonSide> iterator = sides.iterator();

    NavMeshPolygonSide found = null;
    while (iterator.hasNext()) {
      NavMeshPolygonSide side = iterator.next();
      if (side.getNeighbour() == neighbour) {
        found = side;
        break;
      }
    }

    return found;
  }
}
