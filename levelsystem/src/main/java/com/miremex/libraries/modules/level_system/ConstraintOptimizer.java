/*
 * Cleans up a set of segment constraints so that touching or crossing segments share exact
 * vertices. optimize works on copies and runs fixed passes: drop zero-length segments and merge
 * duplicates, snap endpoints near other endpoints, split segments where another endpoint lies near
 * them, split at crossings, then snap again. Each later pass ends with normalize, which reuses one
 * Point instance for equal points and merges the user objects of duplicates, so the next pass gets
 * tidied input.
 */
package com.miremex.libraries.modules.level_system;

import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.libraries.modules.core.CoreMath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Optimizes the list of constraints by:
 * <ul>
 *   <li>removing degenerate segments and duplicates</li>
 *   <li>snapping the nearby vertices</li>
 *   <li>splitting the segments at nearby vertices</li>
 *   <li>splitting the segments at intersections</li>
 * </ul>
 */
public class ConstraintOptimizer {
  private final List<Constraint> constraints = new ArrayList<>();
  /**
   * eps decides when two points count as equal for dropping and merging; tolerance is the snapping
   * distance. Both are in the units of the point coordinates.
   */
  private double eps = 0.0001;
  private double tolerance = 2.0;

  public ConstraintOptimizer addConstraints(Collection<? extends Constraint> constraints) {
    this.constraints.addAll(constraints);
    return this;
  }

  public ConstraintOptimizer addConstraint(Constraint constraint) {
    this.constraints.add(constraint);
    return this;
  }

  public ConstraintOptimizer setTolerance(double tolerance) {
    this.tolerance = tolerance;
    return this;
  }

  public ConstraintOptimizer setEPS(double eps) {
    this.eps = eps;
    return this;
  }

  public List<Constraint> optimize() {
    // The input constraints stay untouched because every pass edits these copies. The copies have
    // no cached geometry yet, so endpoint changes made here show up in getGeometry later.
    List<Constraint> result = copyConstraints();
    normalize(result);
    snapNearbyEndpoints(result);
    splitAtProximityPoints(result);
    splitAtIntersections(result);
    snapNearbyEndpoints(result);
    return result;
  }

  private List<Constraint> copyConstraints() {
    ArrayList<Constraint> result = new ArrayList<>(constraints.size());
    constraints.forEach(constraint -> result.add(new Constraint(constraint)));
    return result;
  }

  /**
   * Normalizes constraints
   *
   * @param constraints the constraints to optimize
   */
  private void normalize(List<Constraint> constraints) {
    snapSharedPoints(constraints);
    removeOverlaps(constraints);
  }

  /**
   * A point that the map finds equal to one already seen is replaced by that first instance, so
   * segments meeting at a vertex end up holding the same Point object.
   */
  private void snapSharedPoints(List<Constraint> constraints) {
    Map<Point, Point> normalizedPoints = new LinkedHashMap<>();
    for (Constraint constraint : constraints) {
      Point start = constraint.getA();
      Point end = constraint.getB();

      Point normStart = normalizedPoints.get(start);
      if (normStart != null) {
        constraint.setA(normStart);
      } else {
        normalizedPoints.put(start, start);
      }

      Point normEnd = normalizedPoints.get(end);
      if (normEnd != null) {
        constraint.setB(normEnd);
      } else {
        normalizedPoints.put(end, end);
      }
    }
  }

  /**
   * Walks by index and steps i or j back after each remove, so the element that slid into the
   * freed slot is still checked. A duplicate in either direction is dropped, and its user objects
   * go to the earlier segment.
   */
  private void removeOverlaps(List<Constraint> constraints) {
    for (int i = 0; i < constraints.size(); i++) {
      Constraint constraint = constraints.get(i);

      Point start = constraint.getA();
      Point end = constraint.getB();
      if (constraint.getA().equals(constraint.getB(), eps)) {
        constraints.remove(i);
        i--;
      }
    }

    for (int i = 0; i < constraints.size(); i++) {
      Constraint constraintA = constraints.get(i);
      for (int j = i + 1; j < constraints.size(); j++) {
        Constraint constraintB = constraints.get(j);
        if (isSameSegment(constraintA, constraintB, eps)) {
          constraints.remove(j);
          constraintA.addUserObjects(constraintB.getUserObjects());
          j--;
        }
      }
    }

    snapSharedPoints(constraints);
  }

  /**
   * For each pair, an endpoint of the later segment closer than tolerance to either end of the
   * earlier one is moved onto the nearer end, with ties going to the start. With tolerance 2, an
   * earlier segment (0,0)-(10,0) and a later start at (1,1) give distances of about 1.41 and 9.06,
   * so the start becomes (0,0).
   */
  private void snapNearbyEndpoints(List<Constraint> constraints) {
    for (int i = 0; i < constraints.size(); i++) {
      Constraint constraintA = constraints.get(i);
      Point start = constraintA.getA();
      Point end = constraintA.getB();
      for (int j = i + 1; j < constraints.size(); j++) {
        Constraint constraintB = constraints.get(j);
        double dToStart = constraintB.getA().distance(start);
        double dToEnd = constraintB.getA().distance(end);
        if (Math.min(dToStart, dToEnd) < tolerance) {
          if (dToStart <= dToEnd) {
            constraintB.setA(start);
          } else {
            constraintB.setA(end);
          }
        }
        dToStart = constraintB.getB().distance(start);
        dToEnd = constraintB.getB().distance(end);
        if (Math.min(dToStart, dToEnd) < tolerance) {
          if (dToStart <= dToEnd) {
            constraintB.setB(start);
          } else {
            constraintB.setB(end);
          }
        }
      }
    }
    normalize(constraints);
  }

  /**
   * An endpoint of b lying within tolerance of segment a is moved onto its projection on a, and
   * that projection is recorded as a split point of a. If the projection falls on an end of a, the
   * resulting piece has zero length, and the normalize after splitting drops it.
   */
  private void splitAtProximityPoints(List<Constraint> constraints) {
    Map<Constraint, List<Point>> splitMap = new LinkedHashMap<>();
    Point proj = new Point();
    for (int i = 0; i < constraints.size(); i++) {
      Constraint a = constraints.get(i);
      for (int j = i + 1; j < constraints.size(); j++) {
        Constraint b = constraints.get(j);

        double d = projectDistance(a, b.getA(), proj);
        if (d < tolerance) {
          Point p = new Point(proj);
          addSplitPoint(splitMap, a, p);
          b.setA(p);
        }

        d = projectDistance(a, b.getB(), proj);
        if (d < tolerance) {
          Point p = new Point(proj);
          addSplitPoint(splitMap, a, p);
          b.setB(p);
        }
      }
    }
    splitConstraints(constraints, splitMap);
    normalize(constraints);
  }


  /**
   * A non-null result from intersectionSegments is taken as the crossing point and added as a
   * split point to both segments, each with its own Point copy.
   */
  private void splitAtIntersections(List<Constraint> constraints) {
    Map<Constraint, List<Point>> splitMap = new LinkedHashMap<>();
    Point proj = new Point();
    for (int i = 0; i < constraints.size(); i++) {
      Constraint a = constraints.get(i);
      for (int j = i + 1; j < constraints.size(); j++) {
        Constraint b = constraints.get(j);

        Point it = CoreMath.intersectionSegments(
                a.getA().x, a.getA().y, a.getB().x, a.getB().y,
                b.getA().x, b.getA().y, b.getB().x, b.getB().y,
                proj
        );
        if (it != null) {
          addSplitPoint(splitMap, a, new Point(it));
          addSplitPoint(splitMap, b, new Point(it));
        }
      }
    }

    splitConstraints(constraints, splitMap);
    normalize(constraints);
  }

  /**
   * Replaces each recorded segment with pieces from A, through its split points sorted by distance
   * from A, to B, and each piece copies the original user objects. For example, split points (7,0)
   * and (3,0) on (0,0)-(10,0) give (0,0)-(3,0), (3,0)-(7,0) and (7,0)-(10,0), appended at the end
   * of the list.
   */
  private void splitConstraints(List<Constraint> constraints, Map<Constraint, List<Point>> splitMap) {
    for (Map.Entry<Constraint, List<Point>> entry : splitMap.entrySet()) {
      Constraint constraint = entry.getKey();
      List<Point> points = entry.getValue();

      constraints.remove(constraint);

      points.sort((Comparator<Point>) (p1, p2) ->
              Double.compare(
                      p1.distance(constraint.getA()),
                      p2.distance(constraint.getA())
              ));

      Point last = constraint.getA();
      for (Point p : points) {
        constraints.add(new Constraint(last, p, constraint.getUserObjects()));
        last = p;
      }
      constraints.add(new Constraint(last, constraint.getB(), constraint.getUserObjects()));
    }
  }

  private void addSplitPoint(Map<Constraint, List<Point>> splitMap, Constraint constraint, Point point) {
    splitMap.computeIfAbsent(constraint, k -> new ArrayList<>()).add(point);
  }

  /**
   * Returns the distance from p to the closest point of segment a and writes that point into out,
   * clamping the projection parameter t to [0, len]. For a from (0,0) to (10,0), p (4,1) gives
   * t=4, out (4,0) and distance 1, while p (-3,0) clamps to (0,0) and gives distance 3. A segment
   * shorter than 0.00001 is treated as its start point.
   */
  private double projectDistance(Constraint a, Point p, Point out) {
    double dx = a.getB().x - a.getA().x;
    double dy = a.getB().y - a.getA().y;
    double len = Utilities.getLength(dx, dy);

    if (len < 0.00001) {
      out.x = a.getA().x;
      out.y = a.getA().y;
      return Utilities.getDistance(p.x, p.y, out.x, out.y);
    }

    double ux = dx / len;
    double uy = dy / len;

    double t = (p.x - a.getA().x) * ux + (p.y - a.getA().y) * uy;

    if (t <= 0) {
      out.x = a.getA().x;
      out.y = a.getA().y;
    } else if (t >= len) {
      out.x = a.getB().x;
      out.y = a.getB().y;
    } else {
      out.x = a.getA().x + ux * t;
      out.y = a.getA().y + uy * t;
    }
    return Utilities.getDistance(p.x, p.y, out.x, out.y);
  }


  /**
   * Two segments are the same when both ends match within eps in either orientation; identical
   * references match, and null never matches anything else.
   */
  private boolean isSameSegment(Constraint constraintA, Constraint constraintB, double eps) {
    if (constraintA == constraintB) {
      return true;
    }
    if (constraintA == null || constraintB == null) {
      return false;
    }

    // [A -> B] vs [A' -> B']
    if (constraintA.getA().equals(constraintB.getA(), eps) &&
        constraintA.getB().equals(constraintB.getB(), eps)) {
      return true;
    }

    // [A -> B] vs [B' -> A']
    if (constraintA.getA().equals(constraintB.getB(), eps) &&
        constraintA.getB().equals(constraintB.getA(), eps)) {
      return true;
    }
    return false;
  }
}
