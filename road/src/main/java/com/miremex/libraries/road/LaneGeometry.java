package com.miremex.libraries.road;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.miremex.libraries.road.Tolerances.isClearlyLess;

class LaneGeometry implements Serializable {

    private Polyline path;
    private Bucket stats;
    private double totalWidth;
    private List<Double> zValues = new ArrayList<>();
    private Polyline edgePath;

    /**
     * zValues gets one z value per point of path: the connector markup's z at the point where
     * the connector meets this path. cutDistance is the length of path before point i.
     */
    LaneGeometry(final Polyline path,
                 final PolylineContainer roadConnectorMarkup,
                 final Bucket bucket,
                 final double laneWidth,
                 final double lanesCount,
                 final double offset,
                 final RoadNetworkDescriptor roadModel) {
        this.path = path;
        stats = bucket;
        totalWidth = laneWidth * lanesCount;
        double cutDistance = 0;
        for (int i = 0; i < path.getPoints().size(); i++) {
            if (i > 0) {
                cutDistance += path.getSegments().get(i - 1).getLength();
            }
            final CarPositionState intersection = MultilaneRoadSegment.findIntersection(roadConnectorMarkup.getPath(),
                    this.path, cutDistance, 0, offset, laneWidth, laneWidth, roadModel);
            zValues.add(roadConnectorMarkup.getZAt(intersection.getDistance()));
        }
        // The outline is the left offset followed by the reversed right offset, which forms a ring
        // around a strip totalWidth wide. It is built before extendPath, so it follows the
        // unmodified points.
        this.edgePath = this.path.buildOffset(totalWidth / 2, true)
                .append(this.path.buildOffset(-totalWidth / 2, true).reverse());
        // The replaced path may have one point fewer than zValues, whose indexes follow the
        // original points.
        this.path = extendPath(this.path);
    }

    // Merges a very short last segment into the previous one
    private Polyline extendPath(final Polyline path) {
        final List<Vec2D> newPoints = new ArrayList<>();
        newPoints.addAll(path.getPoints());
        final double lastSegmentLength = newPoints.get(newPoints.size() - 2).distance(newPoints.get(newPoints.size() - 1));
        if (newPoints.size() > 2 && isClearlyLess(lastSegmentLength, 1.0)) {
            newPoints.remove(newPoints.size() - 1);
            newPoints.remove(newPoints.size() - 1);
            final LineSegment secondLastSegment = path.getSegments().get(path.getSegments().size() - 2);
            newPoints.add(secondLastSegment.pointAtDistance(secondLastSegment.getLength() + lastSegmentLength));
        }
        return new Polyline(newPoints);
    }

    Polyline getPath() {
        return path;
    }

    Polyline getEdgePath() {
        return edgePath;
    }

    double getZ(final int segmentIndex) {
        return zValues.get(segmentIndex);
    }

    double getAverage() {
        return stats.getAverage();
    }

    double getWidth() {
        return totalWidth;
    }

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return super.toString();
    }
}
