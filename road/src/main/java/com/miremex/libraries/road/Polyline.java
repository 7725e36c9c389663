package com.miremex.libraries.road;

import com.miremex.engine.Pair;
import com.miremex.engine.Path2D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.miremex.libraries.road.Tolerances.approxEquals;
import static com.miremex.libraries.road.Tolerances.isClearlyGreater;
import static com.miremex.libraries.road.Tolerances.isClearlyLess;
import static com.miremex.libraries.road.Tolerances.isGreaterOrEqual;

class Polyline extends RoadCarFilter implements Path2D {
  /**
   *  Segments between consecutive points of the polyline
   */
  protected List<LineSegment> segments = new ArrayList<LineSegment>();
  protected List<Vec2D> points = new ArrayList<Vec2D>();
  /**
   * Polyline length. Computed when the polyline is created.
   */
  protected double length = 0;

  // Distance from the first point to each point, computed lazily
  private double[] cumulativeLengths;

  private static final long serialVersionUID = 1L;

  /**
   * Entry i is the summed length of the segments before vertex i, so entry 0 is 0 and the last
   * entry equals the total length. Lengths 3 and 4 give 0, 3, 7. The array stays sorted as long as
   * no length is negative, which the binary search in locate relies on.
   */
  private void computeCumulativeLengths() {
    cumulativeLengths = new double[points.size()];

    double sum = 0;

    for (int i = 0; i < points.size(); i++) {
      if (i > 0) {
        sum += segments.get(i-1).getLength();
      }

      cumulativeLengths[i] = sum;
    }
  }

  /**
   * Maps a distance along the polyline to a segment index and the distance within that segment.
   * Returns null if the distance is clearly below 0 or clearly above the total length. When binary
   * search misses, it yields the insertion point, so i is the first vertex beyond the distance and
   * the segment is i - 1. With segment lengths 3 and 4 (cumulative 0, 3, 7), length 5 gives i = 2
   * and returns segment 1 at 2. An exact hit at 3 returns segment 0 at 3, its end.
   */
  private Pair<Integer, Double> locate(double length){
    // The cache is built on first use and then kept, so it reflects the segments as they were at
    // that moment.
    if (cumulativeLengths == null) {
      computeCumulativeLengths();
    }

    int i = Arrays.binarySearch(cumulativeLengths, length);

    if (i < 0) {
      i = -i - 1;
    }

    // Covers length 0 and small negative values within tolerance; both are clamped to the start of
    // the first segment.
    if (i == 0) {
      if (isClearlyLess(length, 0)) {
        return null;
      }

      return new Pair<>(0, 0.);
    }

    // Reached only for a length above the last cumulative value. Excesses within tolerance are
    // clamped to the end of the last segment.
    if (i == points.size()) {
      if (isClearlyGreater(length, getLength())) {
        return null;
      }

      return new Pair<>(segments.size() - 1, segments.get(segments.size() -1).getLength());
    }

    return new Pair<>(i - 1, length - cumulativeLengths[i - 1]);
  }

  /**
   * Return segments of the polyline
   */
  public List<LineSegment> getSegments() {
    // Returns the backing list, not a copy. Changes made through it do not update length.
    return segments;
  }


  /**
   * Return list of all contained points of this object
   */
  public List<Vec2D> getPoints() {
    // Returns the backing list, not a copy.
    return points;
  }


  /**
   * Returns the first point of this object
   */
  public Vec2D getFirstPoint() {
    return points.get(0);
  }


  /**
   * Returns the last point of this object
   */
  public Vec2D getLastPoint() {
    return points.get(points.size() - 1);
  }


  /**
   * Returns the first segment of this object
   */
  public LineSegment getFirstSegment() {
    return segments.get(0);
  }

  /**
   * Returns the last segment of this object
   */
  public LineSegment getLastSegment() {
    return segments.get(segments.size() - 1);
  }

  /**
   * Returns length of this polyline
   */
  public double getLength() {
    return length;
  }


  /**
   * Creates new Polyline object from the given sequence of points.
   */
  public Polyline(List<Vec2D> points) {
    this(points.toArray(new Vec2D[0]));
  }

  /**
   * Creates new Polyline object from the series of points.
   */
  public Polyline(Vec2D... points) {
    // n points give n - 1 segments. A single point gives no segments and length 0. The length is
    // summed here once.
    for (Vec2D p : points) {
      this.points.add(p);
    }
    for (int i = 0; i < this.points.size() - 1; i++) {
      LineSegment segment = new LineSegment(this.points.get(i), this.points.get(i + 1));
      this.segments.add(segment);
      length += segment.getLength();
    }
  }

  /**
   * Recomputes the length from the current segments. The cached cumulative distances are left
   * untouched.
   */
  protected void updateLength() {
    this.length = 0;
    for (LineSegment seg: segments) {
      this.length += seg.getLength();
    }
  }

  /**
   * Returns <code>true</code> if the polyline contains given point
   * @param p point to check
   * @param borderAsContained if <code>true</code>, then endpoints and points on boundary are counted as contained
   * @return <code>true</code> if and only if the point <code>p</code> is fully contained in this polyline.
   */
  public boolean containsPoint(Vec2D p, boolean borderAsContained) {
    for (LineSegment seg: segments) {
      if (seg.containsPoint(p, borderAsContained)) {
        return true;
      }
    }
    return false;
  }


  @Override
  public boolean accepts(Vec2D p) {
      // Points on the polyline, including its endpoints, pass the filter.
      return containsPoint(p, true);
  }

  /**
   * Returns the point located at specified position of Road.
   *
   * @param position Position to get point at (integer number between 0 and number of segments inclusively)
   * @return Road point at specified position. <code>null</code> if specified position is less than 0 or
   * greater than number of segments.
   */
  public Vec2D pointAt(double position) {
    // The integer part selects the segment and the fraction is the parameter along it, so 1.25
    // gives segment 1 at 0.25. A position equal to the number of segments returns the last point.
    int segmentIndex = (int) Math.floor(position);
    if (segmentIndex >= 0 && segmentIndex < segments.size()) {
      return segments.get(segmentIndex).pointAt(position - segmentIndex);
    } else if (segmentIndex == segments.size()) {
      return getLastPoint();
    }
    return null; // position out of range
  }
  /**
   * Returns the point located at specified position of Road.
   *
   * @param length distance from the first point to point to be returned
   * @return Road point at specified length. <code>null</code> if specified length is less than 0 or
   * greater than road length.
   */
  public Vec2D pointAtLength(double length) {
    Pair<Integer, Double> loc = locate(length);
    return loc != null ? segments.get(loc.getFirst()).pointAtDistance(loc.getSecond()) : null;
  }

  /**
   * Returns the point located at specified distance along the polyline ,
   * as well as the index of corresponding segment.
   *
   * @param distance distance from polyline start to the point to return
   * @return pair with point coordinates and corresponding segment index. <code>null</code> if specified distance is less than 0 or
   * longer than polyline length.
   */
  public Pair<Vec2D, Integer> pointAndSegmentAt(double distance) {
    if (isClearlyLess(distance, 0)) {
      return null;
    }
    int segmentIndex = 0;
    // Uses >= so that a distance landing exactly on a vertex resolves to the start of the
    // following segment. With lengths 3 and 4, distance 3 gives segment 1 at 0.
    while (segmentIndex < segments.size() && distance >= segments.get(segmentIndex).getLength()) {
      distance -= segments.get(segmentIndex).getLength();
      segmentIndex++;
    }
    if (segmentIndex < segments.size()) {// position is in the road
      return new Pair<>(segments.get(segmentIndex).pointAtDistance(distance),
              segmentIndex);
    } else if (approxEquals(distance, 0)) {
      // Only a distance equal to the total length, within tolerance, leaves the loop with nothing
      // remaining. It maps to the end of the last segment, so with lengths 3 and 4, distance 7
      // gives segment 1.
      return new Pair<>(segments.get(segmentIndex - 1).getEnd(), segmentIndex -1);
    }

    return null;
  }

  /**
   * Returns object of type Road representing sub-path of this Path defined by normalized offsets.
   * @param start start point of the sub-object in range from 0 to Road length
   * @param end end point of the sub-object in range from 0 to Road length
   */
  public Polyline subPath(double start, double end) {
    return new Polyline(pointsBetween(start, end));
  }


  /**
   * Returns sequence of points from this Path located between start and end points.
   * @param fromS start point (point length) in range from 0 to Road length
   * @param toE end point (point length) in range from 0 to Road length
   * @return List of points
   */
  public List<Vec2D> pointsBetween(double fromS, double toE) {
    // Arguments are segment positions as in pointAt, not lengths. Each must lie between 0 and the
    // number of segments.
    if (this.pointAt(fromS) != null && this.pointAt(toE) != null) {
      // A reversed range is built in forward order and then flipped, so the result runs from fromS
      // to toE.
      if (fromS > toE) {
        List<Vec2D> points = pointsBetween(toE, fromS);
        Collections.reverse(points);
        return points;
      }

      List<Vec2D> points = new ArrayList<Vec2D>();
      int startSegment = (int) (Math.floor(fromS));
      int endSegment = (int) (Math.floor(toE));

      if (startSegment == segments.size()) {
        startSegment--;
      }
      // A whole-number toE past the start segment is taken as the end of the previous segment
      // (parameter 1), not the start of the next. This keeps toE equal to the number of segments
      // within the list. With two segments, toE = 2 gives segment 1 at parameter 1.
      if (approxEquals(toE, endSegment) && endSegment > startSegment) {
        endSegment--;
      }
      points.add(segments.get(startSegment).pointAt(fromS - startSegment));
      // Adds the vertex at the end of each segment passed between the two end points.
      for (int i = startSegment; i < endSegment; i++) {
        points.add(segments.get(i % segments.size()).getEnd());
      }
      points.add(segments.get(endSegment % segments.size()).pointAt(toE - endSegment));
      return points;
    } else {
      return null;
    }
  }
  /**
   * Returns object of type Road representing sub-path of this Path defined by distances.
   * @param startDist start point of the sub-object in measure units, e.g. length
   * @param endDist end point of the sub-object in measure units, e.g. Length
   */
  public Polyline subPathByDistance(double startDist, double endDist) {
    return new Polyline(pointsByDistance(startDist, endDist));
  }

  /**
   * Returns the list of points described by this polyline segment within specified distance along this Polyline.
   * @param startDist start point distance
   * @param endDist end point distance
   * @return List of points
   * */
  public List<Vec2D> pointsByDistance(double startDist, double endDist) {
    Pair<Vec2D, Integer> startInfo = pointAndSegmentAt(startDist);
    Pair<Vec2D, Integer> endInfo = pointAndSegmentAt(endDist);

    if (startInfo != null && endInfo != null) {
      // A reversed range is built forward and then flipped, so the result runs from startDist to
      // endDist.
      if (startDist > endDist) {
        List<Vec2D> points = pointsByDistance(endDist, startDist);
        Collections.reverse(points);
        return points;
      }

      List<Vec2D> points = new ArrayList<Vec2D>();

      // The start points of the segments after the start segment, up to and including the end
      // segment, are the vertices passed on the way. Each segment start equals the previous
      // segment's end.
      int startSegment = startInfo.getSecond();
      int endSegment = endInfo.getSecond();
      points.add(startInfo.getFirst());
      for (int i = startSegment + 1; i < endSegment; i++) {
        points.add(segments.get(i % segments.size()).getStart());
      }
      if (endSegment != startSegment) {
        points.add(segments.get(endSegment % segments.size()).getStart());
      }
      points.add(endInfo.getFirst());
      return points;
    } else {
      return null;
    }
  }

  /**
   * Returns a Polyline that is reversed copy of the original one.
   */
  public Polyline reverse() {
    List<Vec2D> pointList = new ArrayList<Vec2D>();
    pointList.addAll(points);

    // The new polyline holds the same Vec2D objects as this one.
    Collections.reverse(pointList);
    return new Polyline(pointList);
  }

  /**
   * Returns the path that results by adding a new path at the end.
   *
   * @param newPath path to add. Its start point must be near to this path end point
   */
  public Polyline append(Polyline newPath) {
    List<Vec2D> pointList = new ArrayList<Vec2D>();
    List<Vec2D> newPathPoints = new ArrayList<Vec2D>();
    newPathPoints.addAll(newPath.getPoints());

    pointList.addAll(this.points);

    if (newPathPoints.size() > 0 && pointList.size() > 0) {
      // Drops the joining point when the paths already meet, so no near zero-length segment is
      // created between them. The given path's points are copied into a new list first, so its
      // list is not modified.
      if (newPathPoints.get(0).isNearlyEqual(pointList.get(pointList.size() - 1))) {
        newPathPoints.remove(0);
      }
    }

    pointList.addAll(newPathPoints);

    return new Polyline(pointList);
  }

  /**
   * Interpolate corners using smooth segment of Bezier curve
   *
   * @param bezierLength distance, How much of the first and last segments use in smoothing
   * @param thresholdAngle  Maximum angle (in radians) between two segments, that are smoothed between
   * @param numberOfPointsPerCorner Resolution of interpolation curve
   * @return Smoothed path
   */
  public Polyline smoothCorners(double bezierLength, double thresholdAngle, int numberOfPointsPerCorner) {
    List<Vec2D> pointList = new ArrayList<Vec2D>();
    pointList.add(points.get(0));

    // With fewer than two segments the loop does not run, and the result holds only the first and
    // last points.
    for (int i = 0; i < segments.size() - 1; i++) {
      LineSegment frontSegment = segments.get(i);
      LineSegment behindSegment = segments.get(i + 1);

      double angle1 =
              CurveUtils.wrapAngleDifference(behindSegment.getSpan(), frontSegment.getSpan());

      // if angle diff is too small
      if (2 * Math.PI - angle1 < thresholdAngle || angle1 < thresholdAngle) {
        // smooth

        Vec2D[] controlPoints =
                new Vec2D[] {
                        frontSegment.pointAtDistance(
                                Math.max(frontSegment.getLength() / 2, frontSegment.getLength() - bezierLength)),
                        frontSegment.getEnd(),
                        behindSegment.getStart(),
                        behindSegment.pointAtDistance(Math.min(behindSegment.getLength() / 2, bezierLength))
                };
        // The curve starts no earlier than the middle of the front segment and ends no later than
        // the middle of the behind segment. This way the curves of neighbouring corners sharing a
        // segment cannot overlap. With length 10 and bezierLength 8, the curve starts at 5, not 2.
        // The corner vertex serves as both middle control points.
        Vec2D[] bezierPoints = CurveUtils.bezierPoints(controlPoints, numberOfPointsPerCorner);
        // Avoids a duplicate vertex when the curve begins at the last point already added, such as
        // the first point or the end of the previous corner's curve.
        if (bezierPoints[0].isNearlyEqual(pointList.get(pointList.size() - 1))) {
          pointList.remove(pointList.size() - 1);
        }
        for (Vec2D b : bezierPoints) {
          pointList.add(b);
        }
      } else {
        pointList.add(frontSegment.getEnd());
      }
    }
    // The last point is added once, after all corners. A polyline of a single point therefore
    // yields two copies of it.
    pointList.add(points.get(points.size() - 1));
    // end for (i = 0...)
    return new Polyline(pointList);
  }


  /**
   * Returns <code>true</code> if any segment of this road intersects the given line segment.
   *
   * @param segment Line segment to check for intersection
   * @param borderAsContained Consider border intersection as true contains.
   */
  public boolean containsSegment(LineSegment segment, boolean borderAsContained) {
    for (LineSegment seg: segments) {
      if (segment.intersects(seg, borderAsContained)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns <code>true</code> if any segment of this road intersects the given line segment.
   *
   * @param segment Line segment to check for intersection
   */
  public boolean containsSegment(LineSegment segment) {
    return containsSegment(segment, true);
  }

  /**
   * Returns any one point of intersection of path with given line segment or <code>null</code> if
   * no intersections.
   *
   * @param borderAsIntersection Consider border intersection as true intersection.
   */
  public Vec2D intersectionWith(LineSegment segment, boolean borderAsIntersection) {
    for (LineSegment seg: segments) {
      Vec2D p = seg.intersection(segment, borderAsIntersection);
      if (p != null) {
        return p;
      }
    }
    return null;
  }

  /**
   * Returns any one point of intersection of path with given line segment or <code>null</code> if
   * no intersections.
   */
  public Vec2D intersectionWith(LineSegment segment) {
    return intersectionWith(segment, true);
  }

  /**
   * Returns CarPositionState that contains the first point of intersection of path with given line segment or <code>null</code> if
   * no intersections.
   * @param segment LineSegment
   * @param borderAsIntersection Consider border intersection as true intersection.
   * @param startIndex The index of the segment of the Polyline at which to start looking for an intersection
   * @return CarPositionState with the intersection point.
   */
  public CarPositionState intersectionFrom(LineSegment segment, boolean borderAsIntersection, int startIndex) {
    if (cumulativeLengths == null) {
      computeCumulativeLengths();
    }

    // startIndex must lie between 0 and the number of points minus 1. r is the distance from the
    // first point to the start of segment i. A startIndex equal to the number of segments skips
    // the loop and returns null.
    double r = cumulativeLengths[startIndex];
    for (int i = startIndex; i < segments.size(); i++) {
      LineSegment seg = segments.get(i);
      Vec2D p = seg.intersection(segment, borderAsIntersection);
      if (p != null) {
        // Passes the point, its position on this polyline as segment index plus fraction, and its
        // distance along this polyline. It then passes the fraction and the distance along the
        // given segment.
        return new CarPositionState(
                p,
                i + seg.getStart().distance(p) / seg.getLength(),
                r + seg.getStart().distance(p),
                segment.getStart().distance(p) / segment.getLength(),
                segment.getStart().distance(p)
        );
      }

      r += seg.getLength();
    }

    return null;
  }

  public CarPositionState intersection(LineSegment segment) {
    return intersectionFrom(segment, true, 0);
  }

  public CarPositionState intersectionFrom(LineSegment segment, int startIndex) {
    return intersectionFrom(segment, true, startIndex);
  }

  public CarPositionState intersection(LineSegment segment, boolean borderAsIntersection) {
    return intersectionFrom(segment, borderAsIntersection, 0);
  }
  /**
   * Returns Road position of the given point if it lies on this road,
   * or <code>null</code> if it does not.
   *
   * @param borderAsIntersection Consider border intersection as true contains.
   */
  public CarPositionState projectPoint(Vec2D point, boolean borderAsIntersection) {
    // The first segment containing the point wins. When borders count, a vertex shared by two
    // segments maps to the earlier one at fraction 1. The offsets along another line are passed as
    // 0.
    int seg = 0;
    double r = 0;
    for (LineSegment line: segments) {
      if (line.containsPoint(point, borderAsIntersection)) {
        return new CarPositionState(
                point, seg + line.getStart().distance(point) / line.getLength(),
                r + line.getStart().distance(point), 0, 0);
      }
      seg++;
      r += line.getLength();
    }
    return null;
  }
  /**
   * Returns Road position of the given point if it lies on this road,
   * or <code>null</code> if it does not.
   */
  public CarPositionState projectPoint(Vec2D point) {
    return projectPoint(point, true);
  }
  /**
   * Returns all points of intersection of path with given line segment.
   *
   * @param borderAsIntersection Consider border intersection as true contains.
   */
  public List<Vec2D> intersectionPoints(LineSegment segment, boolean borderAsIntersection) {
    List<Vec2D> intersectionPoints = new ArrayList<Vec2D>();

    // Every segment except the last is tested with borders excluded. Only the last one uses
    // borderAsIntersection.
    for (int i = 0; i < segments.size(); i++) {
      LineSegment line = segments.get(i);
      Vec2D nextPoint = null;
      if (i < segments.size() - 1) {
        nextPoint = line.intersection(segment, false);
      } else {
        nextPoint = line.intersection(segment, borderAsIntersection);
      }
      if (nextPoint != null) {
        intersectionPoints.add(nextPoint);
      }
    }
    return intersectionPoints;
  }
  /**
   * Returns list of all points of intersection of path with given line segment.
   * @param segment LineSegment.
   */
  public List<Vec2D> intersectionPoints(LineSegment segment) {
    return intersectionPoints(segment, true);
  }


  /**
   * Returns all points of intersection of path with given line segment.
   *
   * @param borderAsIntersection Consider border intersection as true contains.
   */
  public List<CarPositionState> intersectionInfos(LineSegment segment, boolean borderAsIntersection) {
    List<CarPositionState> intersectionStates = new ArrayList<CarPositionState>();

    for (int i = 0; i < segments.size(); i++) {
      LineSegment line = segments.get(i);
      CarPositionState nextState = null;
      // As in intersectionPoints, only the last segment uses borderAsIntersection.
      if (i < segments.size() - 1) {
        nextState = line.intersectionInfo(segment, false);
      } else {
        nextState = line.intersectionInfo(segment, borderAsIntersection);
      }
      if (nextState != null) {
        intersectionStates.add(nextState);
        // Records segment i of this polyline in the returned state.
        nextState.shift(0, i);
      }
    }

    return intersectionStates;
  }

  /**
   * Returns list of all points of intersection of path with given line segment.
   *
   */
  public List<CarPositionState> intersectionInfos(LineSegment segment) {
    return intersectionInfos(segment, true);
  }

  /**
   * Returns <code>true</code> if any segment of this path intersects given path.
   *
   * @param borderAsIntersection Consider border intersection as true contains.
   */
  public boolean overlapsPath(Polyline path, boolean borderAsIntersection) {
    for (LineSegment seg: segments) {
      if (path.containsSegment(seg, borderAsIntersection)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns <code>true</code> if any segment of this path intersects given path.
   */
  public boolean overlapsPath(Polyline path) {
    return overlapsPath(path, true);
  }

  /**
   * Returns the first intersection point of this path with given path, or <code>null</code> if
   * there are no such intersection point.
   *
   * @param borderAsIntersection Consider border intersection as true contains.
   */
  public Vec2D firstIntersection(Polyline path, boolean borderAsIntersection) {
    // This path's segments are scanned in order, and within one segment the hit nearest its start
    // wins. The result is therefore the first crossing along this path. Squared distance gives the
    // same order without a square root.
    for (LineSegment seg: segments) {
      Vec2D minPoint = null;
      double minDist = Double.POSITIVE_INFINITY;
      for (LineSegment otherSeg: path.segments) {
        Vec2D nextPoint = seg.intersection(otherSeg, borderAsIntersection);
        if (nextPoint != null) {
          if (nextPoint.squaredDistance(seg.getStart()) < minDist) {
            minPoint = nextPoint;
            minDist = nextPoint.squaredDistance(seg.getStart());
          }
        }
      }
      if (minPoint != null) {
        return minPoint;
      }
    }
    return null;
  }

  /**
   * Returns the first intersection point of this path with given path, or <code>null</code> if
   * there are no such intersection point.
   */
  public Vec2D firstIntersection(Polyline path) {
    return firstIntersection(path, true);
  }



  /**
   * Returns position info of the first intersection of this path with given path, or <code>null</code> if
   * there are no such intersection point.
   *
   * @param borderAsIntersection Consider border intersection as true contains.
   */
  public CarPositionState firstIntersectionInfo(Polyline path, boolean borderAsIntersection) {
    int seg = 0;
    double r = 0;

    for (LineSegment thisSeg: segments) {
      Vec2D minPoint = null;
      LineSegment minPathSeg = null;
      double minDist = Double.POSITIVE_INFINITY;
      double minPathR = 0;
      int overallSegIndex = 0;
      int minSegIndex = 0;
      double npathR = 0;
      // Besides the nearest hit, this tracks the index of the other segment and the distance from
      // the other path's start to that segment.
      for (LineSegment otherSeg: path.segments) {
        Vec2D nextPoint = thisSeg.intersection(otherSeg, borderAsIntersection);
        if (nextPoint != null) {
          if (nextPoint.squaredDistance(thisSeg.getStart()) < minDist) {
            minPoint = nextPoint;
            minSegIndex = overallSegIndex;
            minPathR = npathR;
            minPathSeg = otherSeg;
            minDist = nextPoint.squaredDistance(thisSeg.getStart());
          }
        }
        overallSegIndex++;
        npathR += otherSeg.getLength();
      }
      if (minPoint != null) {
        return new CarPositionState(
                minPoint, seg + thisSeg.getStart().distance(minPoint) / thisSeg.getLength(),
                r + thisSeg.getStart().distance(minPoint),
                minSegIndex + minPathSeg.getStart().distance(minPoint) / minPathSeg.getLength(),
                minPathR + minPathSeg.getStart().distance(minPoint)

        );
      }
      seg++;
      r += thisSeg.getLength();
    }
    return null;
  }

  /**
   * Returns position info of the first intersection of this path with given path, or <code>null</code> if
   * there are no such intersection point.
   */
  public CarPositionState firstIntersectionInfo(Polyline path) {
    return firstIntersectionInfo(path, true);
  }

  /**
   * Returns list of all intersection points of this path with given path.
   * @param path Polyline object.
   * @param borderAsIntersection Consider border intersection as true contains.
   */
  public List<Vec2D> intersectionPointsWith(Polyline path, boolean borderAsIntersection) {
    List<Vec2D> res = new ArrayList<Vec2D>();
    for (LineSegment seg: segments) {
      res.addAll(path.intersectionPoints(seg, borderAsIntersection));
    }

    return res;
  }
  /**
   * Returns list of all intersection points of this path with given path.
   * @param path Polyline object.
   */
  public List<Vec2D> intersectionPointsWith(Polyline path) {
    return intersectionPointsWith(path, true);
  }


  /**
   * Returns list of all intersection points of this path with given path.
   * @param path Polyline object.
   * @param borderAsIntersection Consider border intersection as true contains.
   */
  public List<CarPositionState> intersectionInfosWith(Polyline path, boolean borderAsIntersection) {
    List<CarPositionState> res = new ArrayList<CarPositionState>();
    for (LineSegment seg: segments) {
      res.addAll(path.intersectionInfos(seg, borderAsIntersection));
    }
    return res;
  }
  /**
   * Returns list of all intersection points of this path with given path.
   * @param path Polyline object.
   */
  public List<CarPositionState> intersectionInfosWith(Polyline path) {
    return intersectionInfosWith(path, true);
  }


  /**
   * Returns the  polyline that offsets this one in distance.
   *
   * @param distance Offset span
   */
  public Polyline offset(double distance) {
    return buildOffset(distance, false);
  }

  /**
   * Returns the  polyline that offsets this one in distance.
   *
   * @param distance Offset span
   * @param truncateAtIntersections if <code>true</code>, points that come too close to this polyline are
   * replaced by the intersection of the surrounding offset segments
   */
  public Polyline buildOffset(double distance, boolean truncateAtIntersections) {
    List<Vec2D> offsetPoints = new ArrayList<>();
    // The first and last offset points move perpendicular to their single neighbouring segment, by
    // exactly distance. At least one segment is required.
    offsetPoints.add(new Vec2D(0, distance).rotate(segments.get(0).getSpan() + Math.PI / 2).add2(points.get(0)));
    // First point
    for (int i = 1; i < points.size() - 1; i++) {
      // The offset corner sits on the bisector of the two segment directions. The cosine argument
      // reduces to half the turn angle, and dividing by it keeps both neighbouring offset segments
      // at the full distance from the original. For a 90 degree turn the corner moves about 1.414
      // times distance. As the turn nears 180 degrees the factor grows without bound.
      double dist = distance / Math.cos(
              (segments.get(i).getSpan() + segments.get(i - 1).getSpan()) / 2 + Math.PI / 2 - (segments.get(i).getSpan() + Math.PI / 2));

      offsetPoints.add(new Vec2D(0, dist).rotate((segments.get(i).getSpan() + segments.get(i-1).getSpan()) / 2 + Math.PI / 2).add2(points.get(i)));
    }
    offsetPoints.add(new Vec2D(0, distance).rotate(segments.get(segments.size() - 1).getSpan() + Math.PI / 2).add2(points.get(points.size() - 1)));
    // last point

    if (truncateAtIntersections) {
      // Offset points clearly closer to this polyline than |distance| form an invalid run and are
      // dropped. When the run ends, the segment entering it is intersected with the segment
      // leaving it. That intersection replaces the run unless it coincides with one of their
      // endpoints.
      List<Vec2D> pointsToKeep = new ArrayList<>();
      List<Double> distanceToOld = new ArrayList<>();

      for (Vec2D point: offsetPoints) {
        // Distances are measured against the original segments before any point is dropped.
        distanceToOld.add(distanceTo(point));
      }

      boolean invalid = false;
      LineSegment lastValidSegment = null;

      for (int i = 0; i < offsetPoints.size(); i++) {
        Vec2D offsetPoint = offsetPoints.get(i);

        double distToOld = distanceToOld.get(i);

        // The first point can never open a run, so it is always kept. lastValidSegment ends at the
        // first dropped point.
        if(i > 0 && !invalid && isClearlyLess(distToOld, Math.abs(distance))) {
          invalid = true;
          lastValidSegment = new LineSegment(offsetPoints.get(i - 1), offsetPoints.get(i));

        }

        // The last point always closes an open run and is always kept. thisValidSegment starts at
        // the last point of the run.
        if (i > 0 && invalid && (
                i == offsetPoints.size() - 1 // last
                        || isGreaterOrEqual(distToOld, Math.abs(distance))
        )) {
          invalid = false;

          LineSegment thisValidSegment = new LineSegment(offsetPoints.get(i - 1), offsetPoints.get(i));
          CarPositionState cs = lastValidSegment.intersectionInfo(thisValidSegment, false);


          if (cs != null
                  && !cs.getPoint().isNearlyEqual(lastValidSegment.getEnd()) && !cs.getPoint().isNearlyEqual(thisValidSegment.getStart())
          ) {
            // we have an intersection point
            pointsToKeep.add(cs.getPoint());
          }
        }

        // The point that closes a run is added after the intersection point, which keeps the order
        // along the path.
        if (!invalid) {
          pointsToKeep.add(offsetPoint);
        }
      }

      return new Polyline(pointsToKeep);
    } else {
      return new Polyline(offsetPoints);
    }
  }

  /**
   * Add vector to each point of this object. Returns a new object.
   *
   * @param vector vector to add
   */
  public Polyline add(Vec2D vector) {
    List<Vec2D> newPointList = new ArrayList<>();
    for (Vec2D point : points) {

      Vec2D newPoint = point.add2(vector);
      newPointList.add(newPoint);
    }
    return new Polyline(newPointList);
  }


  /**
   * Subtract vector from each point of this object. Returns a new object.
   *
   * @param vector vector to subtract
   */
  public Polyline subtract(Vec2D vector) {
    List<Vec2D> newPointList = new ArrayList<>();
    for (Vec2D point : points) {

      Vec2D newPoint = point.subtract(vector);
      newPointList.add(newPoint);
    }
    return new Polyline(newPointList);
  }

  /**
   * Scale object
   *
   * @param factor factor
   */
  public Polyline scale(double factor) {
    List<Vec2D> newPointList = new ArrayList<>();
    for (Vec2D point : points) {

      Vec2D newPoint = point.scale(factor);
      newPointList.add(newPoint);
    }
    return new Polyline(newPointList);
  }

  /**
   * Computes min box of this object
   */
  public Vec2D getMin() {

    // With no points, both coordinates stay at positive infinity.
    double newX = Double.POSITIVE_INFINITY;
    double newY = Double.POSITIVE_INFINITY;

    for (Vec2D point : points) {
      newX = Math.min(newX, point.getX());
      newY = Math.min(newY, point.getY());
    }

    return new Vec2D(newX, newY);
  }


  /**
   * Computes max box of this object
   */
  public Vec2D getMax() {

    // With no points, both coordinates stay at negative infinity.
    double newX = Double.NEGATIVE_INFINITY;
    double newY = Double.NEGATIVE_INFINITY;

    for (Vec2D point : points) {
      newX = Math.max(newX, point.getX());
      newY = Math.max(newY, point.getY());
    }

    return new Vec2D(newX, newY);
  }


  /**
   * Rotate object by angle
   *
   * @param angle angle
   */
  public Polyline rotate(double angle) {
    List<Vec2D> newPointList = new ArrayList<>();
    for (Vec2D point : points) {

      Vec2D newPoint = point.rotate(angle);
      newPointList.add(newPoint);
    }
    return new Polyline(newPointList);
  }


  /**
   * Returns roughly the length of polyline from beginning to the closest point to the given point
   * p
   *
   * @param p intersection point
   */
  public double lengthTo(Vec2D p) {
    // The result is NaN only when there are no segments. The tolerance-aware strict comparison
    // keeps the earlier segment when two segments are about equally close.
    double result = Double.NaN;
    double minDist = Double.POSITIVE_INFINITY;
    double total = 0;

    for (int i = 0; i < segments.size(); i++) {
      LineSegment seg = segments.get(i);
      Vec2D nearestPoint = seg.closestPoint(p);
      double dist = p.distance(nearestPoint);
      if (isClearlyLess(dist, minDist)) {
        minDist = dist;
        result = total + seg.getStart().distance(nearestPoint);
      }
      total += seg.getLength();
    }
    return result;
  }


  /**
   * Returns <code>true</code> if this polyline is self intersecting
   *
   */
  public boolean isSelfIntersecting() {
    for (int i = 0; i < segments.size(); i++) {
      LineSegment seg1 = segments.get(i);
      for (int j = i + 1; j < segments.size(); j++) {
        LineSegment seg2 = segments.get(j);
        // Every pair, including neighbouring segments that share a vertex, is checked with borders
        // excluded.
        if (seg1.intersects(seg2, false)) {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Return shortest distance to this object
   *
   * @param p point
   */
  public double distanceTo(Vec2D p) {
    // Positive infinity when there are no segments.
    double dist = Double.POSITIVE_INFINITY;
    for (LineSegment seg : segments) {
      dist = Math.min(dist, seg.distanceTo(p));
    }
    return dist;
  }


  /**
   * Returns the x coordinate of beginning point of the path.
   *
   * @return x coordinate
   */
  public double getX() {
    return getFirstPoint().getX();
  }

  /**
   * Returns the y coordinate of beginning point of the path.
   *
   * @return y coordinate
   */
  public double getY() {
    return getFirstPoint().getY();
  }


  /**
   * Returns the x coordinate of vertex point, specified by vertex index (relative to the beginning
   * of the path, i.e. relative to getX())
   *
   * @param pointIndex index of vertex point
   * @return x coordinate
   */
  public double getPointDx(int pointIndex) {
    // Measured relative to the first point, so index 0 gives 0.
    return points.get(pointIndex).getX() - getFirstPoint().getX();
  }


  /**
   * Returns the y coordinate of vertex point, specified by vertex index (relative to the beginning
   * of the path, i.e. relative to getY())
   *
   * @param pointIndex index of vertex point
   */
  public double getPointDy(int pointIndex) {
    return points.get(pointIndex).getY() - getFirstPoint().getY();
  }


  /**
   * Returns the number of vertex points
   */
  public int getNPoints() {
    return points.size();
  }

  /**
   * Returns all points of this Polyline as a string
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (Vec2D p : points) {

      // Each point is wrapped in brackets, with no separator between points.
      sb.append("[");
      sb.append(p.toString());
      sb.append("]");
    }
    return sb.toString();
  }


  @Override
  protected Object clone() throws CloneNotSupportedException {
    // Returns a deep copy rather than calling super.clone, so the copy shares no points with this
    // polyline.
    return this.copy();
  }


  /**
   * Returns a deep copy of this object.
   *
   */
  public Polyline copy() {
    List<Vec2D> newPointList = new ArrayList<>();
    for (Vec2D p : points) {
      newPointList.add(p.copy());
    }
    return new Polyline(newPointList);
  }
}
