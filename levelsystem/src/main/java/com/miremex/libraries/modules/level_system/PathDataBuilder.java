/*
 * Turns IPath objects into PathData whose LineString follows each path. Straight segments add only
 * their end points, arcs are split into evenly spaced points, and the first start and last end are
 * pushed outward by the extrapolation distance. Settings come from the chained setters and are
 * read when build runs. Paths accumulate and are never cleared, so each build call yields fresh
 * PathData for every path added so far.
 */
package com.miremex.libraries.modules.level_system;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.IMarkupSegment;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.MarkupSegmentArc;
import com.miremex.libraries.modules.core.JTSUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LineString;

class PathDataBuilder {

    //minimal number of segments for arc path
    private int minArcPoints = 4;

    //maximal number of segments for arc path
    private int maxArcPoints = 64;

    //maximal length for an arc chunk, in meters
    private double maxSegmentLength = 1.0;

    //distance to extrapolate the start and end of the path
    private double extrapolation = 1.0;

    private final List<IPath> paths = new ArrayList<>();

    PathDataBuilder setExtrapolation(double extrapolation) {
        this.extrapolation = extrapolation;
        return this;
    }
    PathDataBuilder setMinArcPoints(int minArcPoints) {
        this.minArcPoints = minArcPoints;
        return this;
    }

    PathDataBuilder setMaxArcPoints(int maxArcPoints) {
        this.maxArcPoints = maxArcPoints;
        return this;
    }

    /**
     *
     * @param maxSegmentLength maximal length for an arc segment chunk
     * @return builder
     */
    PathDataBuilder setMaxSegmentLength(int maxSegmentLength) {
        this.maxSegmentLength = maxSegmentLength;
        return this;
    }

    PathDataBuilder addPath(IPath path) {
        paths.add(path);
        return this;
    }

    PathDataBuilder addPaths(Collection<? extends IPath> paths) {
        this.paths.addAll(paths);
        return this;
    }

    List<PathData> build() {
        List<PathData> pathData = new ArrayList<>(paths.size());
        for (IPath path : paths) {
            pathData.add(createPathData(path));
        }
        return pathData;
    }

    private PathData createPathData(IPath path) {
        LineString geometry = createLineString(path);
        return new PathData(path, geometry);
    }

    private LineString createLineString(IPath path) {
        // Largest allowed arc chunk, converted once from meters into the path space's pixels.
        double chunkLength = path.getSpace().toPixels(maxSegmentLength, AgentConstants.METER);

        List<Coordinate> coordinates = new ArrayList<>();
        Position point = new Position();

        for (int i = 0; i < path.getSegmentCount(); i++) {
            IMarkupSegment segment = path.getSegment(i);

            //setup start of the path
            if (i == 0) {
                Point pathPoint = segment.getStart(new Point());
                // The start point is written into pathPoint and then overwritten by the extension.
                // extrapolation is added directly to coordinates, so unlike maxSegmentLength it is
                // not converted from meters.
                Point startPoint = LevelSystemUtils.extrapolateStart(segment, extrapolation, pathPoint);
                coordinates.add(JTSUtils.createCoordinate(startPoint));
            }

            //process segment
            if (segment instanceof MarkupSegmentArc) {
                MarkupSegmentArc arc = (MarkupSegmentArc)segment;
                double length = arc.length();
                // The point count is ceil(length / chunkLength), clamped to [minArcPoints,
                // maxArcPoints]. Example: a 10-pixel arc with 2-pixel chunks gives 5 points, step
                // 2, and interior points at 2, 4, 6 and 8, with the end added below. A 0.5-pixel
                // arc still gets 4 points, step 0.125.
                int points = Math.max(this.minArcPoints, Math.min(this.maxArcPoints, (int)Math.ceil(length / chunkLength)));
                double step = length / points;
                // p starts at 1 and stops before points because the arc's start and end come from
                // the neighbouring start or end handling.
                for (int p = 1; p < points; p++) {
                    arc.getPositionAtOffset(step * p, point);
                    coordinates.add(JTSUtils.createCoordinate(point));
                }
            }

            //setup end of the path
            if (i == path.getSegmentCount() - 1) {
                // On the last segment the extended end replaces the true end, so a single-segment
                // path has both ends extended.
                Point end = segment.getEnd(new Point());
                Point endPoint = LevelSystemUtils.extrapolateEnd(segment, extrapolation, end);
                coordinates.add(JTSUtils.createCoordinate(endPoint));
            } else {
                coordinates.add(JTSUtils.createCoordinate(segment.getEnd(point)));
            }
        }
        // A path with no segments yields a LineString built from an empty coordinate array.
        return JTSUtils.FACTORY.createLineString(coordinates.toArray(new Coordinate[0]));
    }

}
