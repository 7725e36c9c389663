/*
 * Turns obstacles, area nodes and level gates into segment constraints, each tagged with the
 * single object it came from as its user object. Inputs accumulate through chained add calls, and
 * build walks them in a fixed order: obstacles first, then area node outlines, then gates. The
 * builder keeps its inputs, so calling build again makes the same segments anew plus any added
 * since.
 */
package com.miremex.libraries.modules.level_system;

import com.miremex.engine.Point;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.markup.PolygonalNode;
import com.miremex.engine.markup.RectangularNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ConstraintBuilder {
  private final List<Obstacle> obstacles = new ArrayList<>();
  private final List<AreaNode<?>> areaNodes = new ArrayList<>();
  private final List<LevelGate> levelGates = new ArrayList<>();

  /**
   * Add obstacles
   *
   * @param obstacles the obstacles to add
   */
  public ConstraintBuilder addObstacles(Collection<? extends Obstacle> obstacles) {
    this.obstacles.addAll(obstacles);
    return this;
  }

  /**
   * Add an obstacle
   *
   * @param obstacle the obstacle to add
   */
  public ConstraintBuilder addObstacle(Obstacle obstacle) {
    this.obstacles.add(obstacle);
    return this;
  }

  /**
   * Add areas
   *
   * @param areaNodes the list of area nodes
   */
  public ConstraintBuilder addAreaNodes(Collection<? extends AreaNode<?>> areaNodes) {
    this.areaNodes.addAll(areaNodes);
    return this;
  }

  /**
   * Add an area
   *
   * @param areaNode the area node to add
   */
  public ConstraintBuilder addAreaNode(AreaNode<?> areaNode) {
    this.areaNodes.add(areaNode);
    return this;
  }

  /**
   * Add a gate
   *
   * @param levelGate the gate to add
   */
  @Deprecated
  public ConstraintBuilder addLevelGate(LevelGate levelGate) {
    this.levelGates.add(levelGate);
    return this;
  }

  /**
   * Add a list of gates
   *
   * @param levelGates the gates list to add
   */
  @Deprecated
  public ConstraintBuilder addLevelGates(Collection<LevelGate> levelGates) {
    this.levelGates.addAll(levelGates);
    return this;
  }

  /**
   * Builds constraint objects from inputs
   *
   * @return the list of objects
   */
  public List<Constraint> build() {
    ArrayList<Constraint> constraints = new ArrayList<>();
    // Each obstacle yields exactly one segment, from P1 to P2.
    obstacles.forEach(obstacle -> constraints.add(obstacleConstraint(obstacle)));
    areaNodes.forEach(areaNode -> constraints.addAll(areaNodeConstraints(areaNode)));
    // A gate's segment runs from its right point to its left point.
    levelGates.forEach(levelGate -> constraints.add(gateConstraint(levelGate)));
    return constraints;
  }

  private Constraint gateConstraint(LevelGate levelGate) {
    return segmentConstraint(levelGate, levelGate.getRight(), levelGate.getLeft());
  }

  private Constraint obstacleConstraint(Obstacle obstacle) {
    return segmentConstraint(obstacle, obstacle.getP1(), obstacle.getP2());
  }

  /**
   * Node types other than rectangular or polygonal contribute no constraints.
   */
  private List<Constraint> areaNodeConstraints(AreaNode<?> areaNode) {
    if (areaNode instanceof RectangularNode) {
      return rectangularConstraints((RectangularNode<?>) areaNode);
    } else if (areaNode instanceof PolygonalNode) {
      return polygonalConstraints((PolygonalNode<?>) areaNode);
    }
    return Collections.emptyList();
  }

  private List<Constraint> rectangularConstraints(RectangularNode<?> areaNode) {
    return chainConstraints(areaNode, areaNode.getPoints(), true);
  }

  /**
   * The node's own position is vertex zero, and each stored point is an offset from it. For
   * example, a node at (10,5) with offsets (3,4) and (0,2) gives vertices (10,5), (13,9) and
   * (10,7); closing adds the edge back to (10,5), three segments in all.
   */
  private List<Constraint> polygonalConstraints(PolygonalNode<?> areaNode) {
    Point[] points = new Point[areaNode.getNPoints() + 1];
    points[0] = new Point(areaNode.getX(), areaNode.getY());
    for (int i = 0; i < areaNode.getNPoints(); i++) {
      double x = areaNode.getX() + areaNode.getPointDx(i);
      double y = areaNode.getY() + areaNode.getPointDy(i);
      points[i + 1] = new Point(x, y);
    }
    return chainConstraints(areaNode, points, true);
  }

  /**
   * Produces one segment per consecutive pair of points and, when closed, the edge from the last
   * point back to the first; fewer than two points gives an empty list. Two closed points give A
   * to B and B to A, which the optimizer later treats as the same segment.
   */
  private List<Constraint> chainConstraints(Object object, Point[] points, boolean closed) {
    if (points.length < 2) {
      return Collections.emptyList();
    }
    int capacity = closed ? points.length + 1 : points.length;
    List<Constraint> constraints = new ArrayList<>(capacity);
    for (int i = 1; i < points.length; i++) {
      constraints.add(segmentConstraint(object, points[i - 1], points[i]));
    }
    if (closed) {
      constraints.add(segmentConstraint(object, points[points.length - 1], points[0]));
    }
    return constraints;
  }

  /**
   * Every segment is a fresh Constraint with one user object, the source passed in.
   */
  private Constraint segmentConstraint(Object object, Point a, Point b) {
    Constraint constraint = new Constraint(a, b);
    constraint.addUserObject(object);
    return constraint;
  }
}
