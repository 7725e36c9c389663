package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapePolyLine;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

class GeometryConverter
{
    /**
     * One shared factory with the default JTS precision model and SRID for all geometry built
     * here.
     */
    static final GeometryFactory factory = new GeometryFactory();

    /**
     * Returns a new Point object using Coordinate coordinates
     * @param c
     * @return
     */
    static Point toPoint(Coordinate c)
    {
        // Z is dropped; results are flat 2D points.
        return new Point(c.x, c.y);
    }

    /**
     * Returns a new Point object using JTS Point coordinates
     * @param p
     * @return
     */
    static Point toPoint(org.locationtech.jts.geom.Point p)
    {
        return new Point(p.getX(), p.getY());
    }

    /**
     * Returns a new JTS Point object using MireMex Point coordinates
     * @param p
     * @return
     */
    static org.locationtech.jts.geom.Point toJtsPoint(Point p)
    {
        // Z is dropped, so JTS tests on the result ignore height.
        return factory.createPoint(new Coordinate(p.getX(), p.getY()));
    }

    /**
     * Converts the first segment of the given line string to ShapeLine.
     *
     * @param edge edge to convert
     * @return corresponding {@link ShapeLine}
     */
    static ShapeLine toShapeLine(LineString edge)
    {
        // Only the first two coordinates are used; a string with fewer than two throws
        // ArrayIndexOutOfBoundsException.
        var coords = edge.getCoordinates();
        ShapeLine line = new ShapeLine();
        line.setPos(coords[0].x, coords[0].y);
        line.setDx(coords[1].x - coords[0].x);
        line.setDy(coords[1].y - coords[0].y);
        return line;
    }

    /**
     * Converts given polygon to {@link ShapePolyLine}.
     * Note: returned shape is closed and positioned at the first polygon coordinate
     *
     * @param poly polygon to convert
     * @return corresponding {@link ShapePolyLine}
     */
    static ShapePolyLine toShapePolyLine(Polygon poly)
    {
        var coords = poly.getCoordinates();
        ShapePolyLine polyline = new ShapePolyLine();
        polyline.setNPoints(coords.length);
        polyline.setClosed(true);
        double zeroX = 0, zeroY = 0, zeroZ = 0;

        for (int i = 0; i < coords.length; i++)
        {
            Coordinate coo = coords[i];
            if (i == 0)
            {
                zeroX = coo.x;
                zeroY = coo.y;
                polyline.setPos(zeroX, zeroY);
            }
            // Points are relative to the first coordinate. Example: (10,5),(14,5),(14,8),(10,5)
            // gives pos (10,5) and points (0,0),(4,0),(4,3),(0,0). JTS repeats the first
            // coordinate at the end.
            polyline.setPoint(i, coo.x - zeroX, coo.y - zeroY);
        }
        return polyline;
    }

    /**
     * Only the first segment becomes the obstacle.
     */
    static Obstacle toObstacle(LineString edge)
    {
        var coords = edge.getCoordinates();
        return new Obstacle(new Point(coords[0].x, coords[0].y), new Point(coords[1].x, coords[1].y));
    }

    static LineString createLineString(Coordinate from, Coordinate to)
    {
        return factory.createLineString(new Coordinate[]{from, to});
    }

    static Polygon createFootprint(OrientedBox box)
    {
        Coordinate[] coo = new Coordinate[5];
        double x = box.getPosition().x;
        double y = box.getPosition().y;
        double rotation = box.getPosition().rotation;
        double hw = box.getHalfWidth();
        double hl = box.getHalfHeight();
        double sr = Math.sin(rotation);
        double cr = Math.cos(rotation);

        // Corners of the box rotated by rotation radians around its center. Example: center (0,0),
        // rotation 0, hw 1, hl 2 gives (-1,-2),(-1,2),(1,2),(1,-2).
        coo[0] = new Coordinate(x + cr * -hw - sr * -hl, y + sr * -hw + cr * -hl); // left bottom
        coo[1] = new Coordinate(x + cr * -hw - sr * hl, y + sr * -hw + cr * hl); // left top
        coo[2] = new Coordinate(x + cr * hw - sr * hl, y + sr * hw + cr * hl); // right top
        coo[3] = new Coordinate(x + cr * hw - sr * -hl, y + sr * hw + cr * -hl); // right bottom
        // JTS requires a closed ring, so the first corner is repeated.
        coo[4] = coo[0];
        return factory.createPolygon(coo);
    }
}
