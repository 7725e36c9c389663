/*
 * One side of a mesh polygon, serving as a portal from its origin vertex to an optional neighbour.
 * The constructor computes the midpoint, the unit direction from left to right and the length
 * once, and the getters reuse them. The resolution-aware left and right getters move each endpoint
 * inward by a margin, or collapse to the midpoint when the side is too narrow for it. Widths are
 * kept in pixels and converted through the level's space on request.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.libraries.modules.level_system.Constraint;

public class NavMeshPolygonSide implements INavMeshPortal {

  private static final long serialVersionUID = 1L;

  @MireMexCustomSerialization
  private final transient NavMesh navMesh;
  private final Point left;
  private final Point right;
  @MireMexCustomSerialization
  private final transient NavMeshVertex origin;
  @MireMexCustomSerialization
  private final transient NavMeshVertex neighbour;
  @MireMexCustomSerialization
  private final transient Constraint constraint;
  private Point centroid;
  private double dirX, dirY;
  private double width;

  NavMeshPolygonSide(NavMesh navMesh, Point left, Point right, NavMeshVertex origin, NavMeshVertex neighbour,
                     Constraint constraint) {
    this.navMesh = navMesh;
    this.left = left;
    this.right = right;
    this.origin = origin;
    this.neighbour = neighbour;
    this.constraint = constraint;

    computeGeometry();
  }

  private void computeGeometry() {
    centroid = new Point(0.5 * (left.x + right.x), 0.5 * (left.y + right.y));
    dirX = right.x - left.x;
    dirY = right.y - left.y;
    // A degenerate side with equal endpoints gets width zero and keeps a zero direction, avoiding
    // a division by zero.
    if (dirX == 0 && dirY == 0) {
      width = 0;
    } else {
      width = Utilities.getLength(dirX, dirY);
      dirX /= width;
      dirY /= width;
    }
  }

  @Override
  public NavMesh getNavMesh() {
    return navMesh;
  }

  @Override
  public Point getLeft() {
    return left;
  }

  @Override
  public Point getLeft(double resolution, LengthUnits lengthUnits, Point dest) {
    if (dest == null) {
      dest = new Point();
    }

    double diffX, diffY;
    double deltaInPx = navMesh.getLevel().getSpace().toPixels(resolution, lengthUnits);

    // Example: a 10 px side with a 3 px margin gives a point 3 px in from left; with a 6 px
    // margin, 10 < 12, so the midpoint is returned.
    if (width < 2 * deltaInPx) {
      return dest.setLocation(centroid);
    } else {
      diffX = deltaInPx * dirX;
      diffY = deltaInPx * dirY;
      return dest.setLocation(left.x + diffX, left.y + diffY);
    }
  }

  @Override
  public Point getRight() {
    return right;
  }

  @Override
  public Point getRight(double resolution, LengthUnits lengthUnits, Point dest) {
    if (dest == null) {
      dest = new Point();
    }

    double diffX, diffY;
    double deltaInPx = navMesh.getLevel().getSpace().toPixels(resolution, lengthUnits);

    if (width < 2 * deltaInPx) {
      return dest.setLocation(centroid);
    } else {
      diffX = deltaInPx * dirX;
      diffY = deltaInPx * dirY;
      return dest.setLocation(right.x - diffX, right.y - diffY, 0);
    }
  }

  @Override
  public Point getCentroid() {
    return centroid;
  }

  public NavMeshVertex getOrigin() {
    return origin;
  }

  public NavMeshVertex getNeighbour() {
    return neighbour;
  }


  /**
   * Looks up the neighbour's side that points back to origin; null when there is no neighbour or
   * the neighbour has no such side.
   */
  public NavMeshPolygonSide getNeighbourSide() {
    return neighbour == null ? null : neighbour.getSideTo(origin);
  }

  @Override
  public Constraint getConstraint() {
    return constraint;
  }

  @Override
  public double getWidthInPx() {
    return width;
  }

  @Override
  public double getWidth(LengthUnits lengthUnits) {
    return navMesh.getLevel().getSpace().toLengthUnits(width, lengthUnits);
  }
}
