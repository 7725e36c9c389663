/*
 * Static converters between the engine's Point, shape and obstacle types and JTS geometries, all
 * created through one shared GeometryFactory. Two-point line strings become shape lines or
 * obstacles, polygons become closed polylines placed at their first vertex, and oriented box
 * shapes become JTS polygons.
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

/**
 * Utility class for geometry data conversion
 */
@SuppressWarnings("WeakerAccess")
class GeometryConverter {

    /**
     * A single default factory, so every geometry built here uses its default precision model.
     */
    static final GeometryFactory factory = new GeometryFactory();

    /**
     * Only x and y are kept; any z is dropped.
     */
    static Point toPoint(Coordinate coordinate) {
        return new Point(coordinate.x, coordinate.y);
    }

    static Point toPoint(org.locationtech.jts.geom.Point point) {
        return new Point(point.getX(), point.getY());
    }

    static org.locationtech.jts.geom.Point toJtsPoint(Point point) {
        return factory.createPoint(new Coordinate(point.x, point.y));
    }

    /**
     * Only the first two coordinates are used: the first becomes the position and the second the
     * offset; e.g. (1,2)-(4,6) gives pos (1,2), dx 3, dy 4. Fewer than two coordinates throws
     * ArrayIndexOutOfBoundsException.
     */
    static ShapeLine toShapeLine(LineString line) {
        Coordinate[] coordinates = line.getCoordinates();
        ShapeLine shapeLine = new ShapeLine();
        shapeLine.setPos(coordinates[0].x, coordinates[0].y);
        shapeLine.setDx(coordinates[1].x - coordinates[0].x);
        shapeLine.setDy(coordinates[1].y - coordinates[0].y);
        return shapeLine;
    }

    /**
     * Points are stored relative to the first coordinate, which becomes the polyline position, so
     * point 0 is (0,0); e.g. ring (5,5),(7,5),(7,8),(5,5) gives pos (5,5) and points
     * (0,0),(2,0),(2,3),(0,0), keeping the ring's repeated closing vertex.
     */
    static ShapePolyLine toShapePolyLine(Polygon polygon) {
        Coordinate[] coordinates = polygon.getCoordinates();
        ShapePolyLine polyLine = new ShapePolyLine();
        polyLine.setNPoints(coordinates.length);
        polyLine.setClosed(true);
        double offsetX = 0;
        double offsetY = 0;
        for (int i = 0; i < coordinates.length; i++) {
            Coordinate coordinate = coordinates[i];
            if (i == 0) {
                offsetX = coordinate.x;
                offsetY = coordinate.y;
                polyLine.setPos(offsetX, offsetY);
            }
            polyLine.setPoint(i, coordinate.x - offsetX, coordinate.y - offsetY);
        }
        return polyLine;
    }


    /**
     * As in toShapeLine, only the first two coordinates form the obstacle segment.
     */
    static Obstacle toObstacle(LineString line) {
        Coordinate[] coordinates = line.getCoordinates();
        return new Obstacle(new Point(coordinates[0].x, coordinates[0].y), new Point(coordinates[1].x, coordinates[1].y));
    }

    static LineString toLineString(Coordinate from, Coordinate to) {
        return factory.createLineString(new Coordinate[]{from, to});
    }

    /**
     * Rotates the four box corners by the position's rotation around its centre; e.g. centre
     * (0,0), half sizes 2 and 1, angle 0 gives (-2,-1), (-2,1), (2,1), (2,-1).
     */
    static Polygon toPolygon(ObbShape shape) {
        Coordinate[] coordinates = new Coordinate[5];

        final double px = shape.getPosition().x;
        final double py = shape.getPosition().y;
        final double angle = shape.getPosition().rotation;
        final double w2 = shape.getHalfWidth();
        final double h2 = shape.getHalfHeight();

        final double sin = Math.sin(angle);
        final double cos = Math.cos(angle);

        //corners of the rotated rectangle, closed ring
        Coordinate a = new Coordinate(px + cos * (-w2) - sin * (-h2), py + sin * (-w2) + cos * (-h2));
        Coordinate b = new Coordinate(px + cos * (-w2) - sin * (h2), py + sin * (-w2) + cos * (h2));
        Coordinate c = new Coordinate(px + cos * (w2) - sin * (h2), py + sin * (w2) + cos * (h2));
        Coordinate d = new Coordinate(px + cos * (w2) - sin * (-h2), py + sin * (w2) + cos * (-h2));

        coordinates[0] = a;
        coordinates[1] = b;
        coordinates[2] = c;
        coordinates[3] = d;
        // JTS needs the ring's first and last coordinates to be equal, otherwise createPolygon
        // throws.
        coordinates[4] = a;

        return factory.createPolygon(coordinates);
    }

}
