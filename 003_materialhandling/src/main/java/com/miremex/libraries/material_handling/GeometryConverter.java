/*
 * Converts between engine points, JTS geometries and presentation shapes, using one static JTS
 * geometry factory for every point, line and polygon it creates. Oriented rectangles become closed
 * JTS polygons, and JTS lines and polygons become drawable shapes or obstacles.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapePolyLine;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

class GeometryConverter {

  static final GeometryFactory factory = new GeometryFactory();

  static Point coordinateToPoint(Coordinate c) {
    return new Point(c.x, c.y);
  }

  static Point jtsPointToPoint(org.locationtech.jts.geom.Point p) {
    return new Point(p.getX(), p.getY());
  }

  static org.locationtech.jts.geom.Point pointToJtsPoint(Point p) {
    return factory.createPoint(new Coordinate(p.x, p.y));
  }

  static ShapeLine toShapeLine(LineString ls) {
    // Only the first two coordinates are used: any further vertices are dropped, and a line string
    // with fewer than two coordinates throws ArrayIndexOutOfBoundsException.
    Coordinate[] coords = ls.getCoordinates();
    ShapeLine line = new ShapeLine();
    line.setPos(coords[0].x, coords[0].y);
    line.setDx(coords[1].x - coords[0].x);
    line.setDy(coords[1].y - coords[0].y);
    return line;
  }

  static ShapePolyLine toShapePolyLine(Polygon polygon) {
    Coordinate[] coords = polygon.getCoordinates();
    ShapePolyLine line = new ShapePolyLine();
    line.setNPoints(coords.length);
    line.setClosed(true);

    double px = 0;
    double py = 0;

    // Points are stored relative to the first coordinate, which becomes the shape position:
    // coordinates (10,20), (15,20), (15,25), (10,20) give position (10,20) and points (0,0),
    // (5,0), (5,5), (0,0).
    for (int i = 0; i < coords.length; i++) {
      Coordinate coord = coords[i];
      if (i == 0) {
        px = coord.x;
        py = coord.y;
        line.setPos(px, py);
      }
      line.setPoint(i, coord.x - px, coord.y - py);
    }

    return line;
  }

  static Obstacle toObstacle(LineString ls) {
    // As in toShapeLine, only the first two coordinates count.
    Coordinate[] coords = ls.getCoordinates();
    return new Obstacle(new Point(coords[0].x, coords[0].y), new Point(coords[1].x, coords[1].y));
  }

  static LineString toLineString(Coordinate p1, Coordinate p2) {
    return factory.createLineString(new Coordinate[] {p1, p2});
  }

  static Polygon toPolygon(OrientedRectangle bounds) {
    Coordinate[] coords = new Coordinate[5];
    final double p2x = bounds.getPosition().x;
    final double p2y = bounds.getPosition().y;
    final double rotation = bounds.getPosition().rotation;
    final double halfWidth = bounds.getHalfWidth();
    final double halfHeight = bounds.getHalfHeight();
    // Each corner is the centre plus the offset (±halfWidth, ±halfHeight) rotated by the angle;
    // with rotation 0, centre (10,10), halfWidth 2 and halfHeight 1 the corners are (8,9), (8,11),
    // (12,11), (12,9).
    final double s = Math.sin(rotation);
    final double c = Math.cos(rotation);

    // p0
    coords[0] = new Coordinate(p2x + (-halfWidth) * c - (-halfHeight) * s, p2y + (-halfWidth) * s + (-halfHeight) * c);
    // p1
    coords[1] = new Coordinate(p2x + (-halfWidth) * c - (halfHeight) * s, p2y + (-halfWidth) * s + (halfHeight) * c);
    // p2
    coords[2] = new Coordinate(p2x + halfWidth * c - halfHeight * s, p2y + halfWidth * s + halfHeight * c);
    // p3
    coords[3] = new Coordinate(p2x + halfWidth * c - (-halfHeight) * s, p2y + halfWidth * s + (-halfHeight) * c);
    // close linear ring
    coords[4] = coords[0];

    // JTS rejects a shell whose last coordinate differs from its first, which is why the fifth
    // coordinate repeats the first.
    return factory.createPolygon(coords);
  }

}
