package com.miremex.libraries.pedestrian;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.QueueSerpentine;
import com.miremex.engine.markup.ServiceWLine;

import java.io.Serializable;

/**
 * A convenience class for work with {@link QueueSerpentine} in {@link PedLevel_xjal}s.
 *
 */
class SerpentinePath implements Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient PedLevel_xjal level;
    @MireMexCustomSerialization
    private final transient QueueSerpentine serpentine;

    private Path path;
    private SegmentArea startLine;
    private SegmentArea endLine;
    private double width;
    private Point startPoint;
    private Point endPoint;

    SerpentinePath(PedLevel_xjal level, QueueSerpentine serpentine) {
        this.level = level;
        this.serpentine = serpentine;
        this.width = serpentine.getWidth();
        buildPath();
    }

    PedLevel_xjal getLevel() {
        return level;
    }

    QueueSerpentine getSerpentine() {
        return serpentine;
    }

    Path getPath() {
        return path;
    }

    Point getStartPoint() {
        return startPoint;
    }

    Point getEndPoint() {
        return endPoint;
    }

    double getWidth(LengthUnits units) {
        // Width is stored in level units, converted to meters and then to the requested units.
        return LengthUnits.METER.convertTo(level.toMeters(width), units);
    }

    SegmentArea getStartLine() {
        return startLine;
    }


    SegmentArea getEndLine() {
        return endLine;
    }

    private void buildPath() {
        // We create an internal path aligned with the level coordinates
        path = new Path();
        // The owner must be a ServiceWLine, or this cast fails. Its space is used so the path lies
        // in level coordinates.
        path.setOwner(((ServiceWLine) serpentine.getOwner()).getSpace());
        double z = level.markup.getZ();
        // Copy all segments from the serpentine to the path
        for (int i = 0; i < serpentine.getSegmentCount(); i++) {

            MarkupSegmentLine srcSegment = (MarkupSegmentLine)serpentine.getSegment(i);

            MarkupSegmentLine segment = new MarkupSegmentLine(
                    srcSegment.getStartX(),
                    srcSegment.getStartY(),
                    srcSegment.getStartZ() + z,
                    srcSegment.getEndX(),
                    srcSegment.getEndY(),
                    srcSegment.getEndZ() + z);
            segment.initialize();
            path.addSegment(segment);
        }
        // Must run before the start and end positions are read.
        path.initializeInternal();
        Position pStart = path.getStartPosition();
        // Start and end points keep only x and y.
        startPoint = new Point(pStart.getX(), pStart.getY());
        Position pEnd = path.getEndPosition();
        endPoint = new Point(pEnd.getX(), pEnd.getY());

        // Create a start line as a rotated point
        Point startLeft = new Point(0, -this.width / 2, pStart.getZ());
        Point startRight = new Point(0, this.width / 2, pStart.getZ());
        // We rotate the start line by the start rotation
        rotatePoint(startLeft, pStart.rotation);
        rotatePoint(startRight, pStart.rotation);
        // We add the start point to the rotated point
        translatePoint(startLeft, pStart);
        translatePoint(startRight, pStart);
        // We create the start line
        startLine = new SegmentArea(level, new Segment(startLeft.x, startLeft.y, startRight.x, startRight.y));

        // Create an end line as a rotated point
        Point endLeft = new Point(0, -this.width / 2, pEnd.getZ());
        Point endRight = new Point(0, this.width / 2, pEnd.getZ());
        // We rotate the end line by the end rotation
        rotatePoint(endLeft, pEnd.rotation);
        rotatePoint(endRight, pEnd.rotation);
        // We add the end point to the rotated point
        translatePoint(endLeft, pEnd);
        translatePoint(endRight, pEnd);
        // We create the end line
        endLine = new SegmentArea(level, new Segment(endLeft.x, endLeft.y, endRight.x, endRight.y));
    }

    private void rotatePoint(Point point, double rotation) {
        // We create a rotation matrix
        double sin = Math.sin(rotation);
        double cos = Math.cos(rotation);
        // We apply the rotation matrix to the point
        double x = point.x * cos - point.y * sin;
        // Standard counterclockwise rotation of the point about the origin by the angle in
        // radians.
        double y = point.x * sin + point.y * cos;
        point.x = x;
        point.y = y;
    }

    private void translatePoint(Point point, Point translation) {
        point.x += translation.x;
        point.y += translation.y;
    }



}
