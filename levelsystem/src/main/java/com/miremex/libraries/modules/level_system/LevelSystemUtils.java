/*
 * Geometry helpers for the level system. They gather every area node a level exposes, find where a
 * straight movement crosses a restricted area's boundary, and push a point past a segment end
 * along its direction. The extrapolate overloads all feed into the angle-based one, which
 * extrapolateStart and extrapolateEnd use to lengthen path ends; each writes into the caller's
 * Point and returns it.
 */
package com.miremex.libraries.modules.level_system;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.IMarkupSegment;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupSegmentArc;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.ServiceBase;
import com.miremex.engine.markup.ServiceWArea;
import com.miremex.engine.markup.ServiceWLine;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.libraries.modules.core.JTSUtils;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

public class LevelSystemUtils {

    /**
     * Gathers areas in this order: the level's own areas, each ServiceWArea queue area, each
     * non-null ServiceWLine group waiting area, then every AreaNode among network nodes. Nothing
     * is deduplicated, so an area reached through two sources appears twice.
     */
    public static List<AreaNode<?>> collectAllAreaNodes(Level level) {
        List<AreaNode<?>> nodes = new ArrayList<>();
        for (AreaNode<?> areaNode : level.getAreas()) {
            nodes.add(areaNode);
        }
        for (ServiceBase<?> sb : level.getServices()) {
            if (sb instanceof ServiceWArea) {
                nodes.add(((ServiceWArea<?>) sb).getQueueArea());
            }
            if (sb instanceof ServiceWLine) {
                AreaNode<?> grouppingArea = ((ServiceWLine<?>) sb).getGroupWaitingArea();
                if (grouppingArea != null) {
                    nodes.add(grouppingArea);
                }
            }
        }
        for (Network network : level.getNetworks()) {
            for (Node node : network.nodes()) {
                if (node instanceof AreaNode<?>) {
                    nodes.add((AreaNode<?>) node);
                }
            }
        }
        return nodes;
    }

    /**
     * Intersects the straight line from the movement's source to its target with the area
     * boundary. Each hit's distance from the source is probed step before and after along the
     * movement, and only hits whose two probes fall on different sides of the polygon are kept.
     */
    public static List<RestrictedAreaMovementIntersection> findIntersections(PlainMovement movement, RestrictedAreaData areaData, double step, LengthUnits units) {
        LineString lines = areaData.getLineString();
        Polygon polygon = areaData.getGeometry();

        Point plainStart = movement.getSource();
        Position plainEnd = movement.getTarget();

        Agent s = movement.getSpace();

        Geometry intersection = JTSUtils.createLineString(plainStart, plainEnd).intersection(lines);

        List<RestrictedAreaMovementIntersection> intersections = new ArrayList<>();
        for (Coordinate coord : intersection.getCoordinates()) {
            // Distance is measured in pixel space and converted by the movement's space into
            // units, so step must be given in those same units.
            double length = s.toLengthUnits(plainStart.distance(new Position(coord.x, coord.y, 0.0)), units);
            org.locationtech.jts.geom.Point startPoint = JTSUtils.createPoint(movement.getLocationAtOffset(length - step, units).getPosition());
            org.locationtech.jts.geom.Point endPoint = JTSUtils.createPoint(movement.getLocationAtOffset(length + step, units).getPosition());
            boolean startWithin = startPoint.intersects(polygon);
            boolean endWithin = endPoint.intersects(polygon);

            // Example: moving from x=0 to x=10 across a square spanning x=4..6, the hit at 4 has
            // the earlier probe outside and the later inside, giving ENTER, and the hit at 6 gives
            // EXIT; a grazed corner leaves both probes on one side and is dropped.
            if (startWithin != endWithin) {
                RestrictedAreaIntersectionType type;
                if (startWithin) {
                    type = RestrictedAreaIntersectionType.EXIT;
                } else {
                    type = RestrictedAreaIntersectionType.ENTER;
                }
                intersections.add(new RestrictedAreaMovementIntersection(areaData, movement, length, units, type));
            }
        }

        return intersections;
    }

    /**
     * Moves length along angle in radians, using cos for x and sin for y. Point and result may be
     * the same object, since each line reads only the coordinate it writes.
     */
    public static Point extrapolate(Point point, double angle, double length, Point result) {
        result.x = point.x + Math.cos(angle) * length;
        result.y = point.y + Math.sin(angle) * length;
        return result;
    }

    public static Point extrapolate(Point point, Point oppositePoint, Point endPoint, double length, Point result) {
        return extrapolate(point, Math.atan2(endPoint.y - oppositePoint.y, endPoint.x - oppositePoint.x), length, result);
    }

    public static Point extrapolate(Point point, double x1, double y1, double x2, double y2, double length, Point result) {
        return extrapolate(point, Math.atan2(y2 - y1, x2 - x1), length, result);
    }

    /**
     * Allocates result when null. Lines are extended along the end-to-start direction and arcs
     * along the tangent; any other segment type returns its start unextended.
     */
    public static Point extrapolateStart(IMarkupSegment segment, double length, Point result) {
        if (result == null) {
            result = new Point();
        }
        if (segment instanceof MarkupSegmentLine) {
            MarkupSegmentLine line = (MarkupSegmentLine) segment;
            return extrapolate(line.getStart(result), line.getEndX(), line.getEndY(), line.getStartX(), line.getStartY(), length, result);
        } else if (segment instanceof MarkupSegmentArc) {
            MarkupSegmentArc arc = (MarkupSegmentArc) segment;
            // This is startAngle minus a quarter turn, which is perpendicular to the radius at the
            // start point, so it follows the arc's tangent there, pointing out of the segment.
            double angle = arc.getStartAngle() - Math.PI / 2;
            return extrapolate(arc.getStart(result), angle, length, result);
        } else {
            segment.getStart(result);
            return result;
        }
    }

    public static Point extrapolateEnd(IMarkupSegment segment, double length, Point result) {
        if (result == null) {
            result = new Point();
        }
        if (segment instanceof MarkupSegmentLine) {
            MarkupSegmentLine line = (MarkupSegmentLine) segment;
            return extrapolate(line.getEnd(result), line.getStartX(), line.getStartY(), line.getEndX(), line.getEndY(), length, result);
        } else if (segment instanceof MarkupSegmentArc) {
            MarkupSegmentArc arc = (MarkupSegmentArc) segment;
            // endAngle plus a quarter turn, the tangent direction opposite in sense to the one
            // used at the start.
            double angle = arc.getEndAngle() - Math.PI / 2 + Math.PI;
            return extrapolate(arc.getEnd(result), angle, length, result);
        } else {
            segment.getEnd(result);
            return result;
        }
    }
}
