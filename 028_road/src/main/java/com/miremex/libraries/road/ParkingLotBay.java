/*
 * Builds a parking bay that branches off a guideline path at a given start point and rejoins it at
 * the following segment. The constructor splits the gap between two consecutive path segments at
 * its midpoint into an entry path and an exit path. It places a merging control point where the
 * following segment starts, and stores the segment sequences for entering and for leaving. locate
 * turns a distance before the rejoin point into the path segments from there on plus a road
 * position.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Pair;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.ParkingLot;

class ParkingLotBay extends ParkingSpace
{
    private static final long serialVersionUID = 1L;

    ParkingLotBay(ParkingLot parkingLot, RoadSideChain segment, GuidelinePath terminated, LanePosition start, LanePosition end, double standardAcceleration, double unspecifiedRate)
    {
        super();

        int index1 = -1;
        int index2 = -1;
        // index1 becomes the segment whose start point coincides with start; with several matches
        // the last one wins, and a match is required because index1 is then used as a list index.
        for (GuidelineSegment s : terminated.getSegments()) {
            if (s.getStartPoint().isSamePoint(start.getPoint())) {
                index1 = s.getIndex();
            }
        }
        index2 = index1 + 1;

        double m1 = terminated.getSegments().get(index1).getRoadEnd();
        double m2 = terminated.getSegments().get(index2).getRoadStart();

        // "segmentMedianPosition" is the middle between the end of the segment
        // and the start of the next one.
        double segmentMedianPosition = m1 + (m2 - m1) * 0.5;
        // For m1 = 10 and m2 = 20 the median is 15, so the entry path spans road positions 10 to
        // 15 and the exit path 15 to 20.
        GuidelinePath overlappedPaths = new GuidelinePath(-1, start, m1, segmentMedianPosition, parkingLot, 0, 1, false, terminated.getNetwork());

        GuidelineSegment firstSegment = overlappedPaths.getSegments().get(0);
        // Caps the first entry segment's shift rate at 1: a 6-unit segment gets 1, and a 1-unit
        // segment gets 0.5.
        firstSegment.setShiftRate(Math.min(1, firstSegment.getSegmentLength() / 2));

        GuidelinePath underlappedPaths = new GuidelinePath(-1, end, segmentMedianPosition, m2, parkingLot, 0, 1, false, terminated.getNetwork());

        controlPoint = new MergingControlPoint(terminated.getSegments().get(index2).getStartPoint(), terminated.getSegments().get(index2 - 1), underlappedPaths.getLastSegment(), 1e3, 0.0, parkingLot.isForceLeaving(), parkingLot.getForceLeavingTimeout(TimeUnits.SECOND), terminated.getSegments().get(index2), standardAcceleration, end.getDirection());

        segmentBefore = terminated.getSegments().get(index1);
        segmentAfter = terminated.getSegments().get(index2);
        sideChain = segment;
        path = terminated;
        entryPath = overlappedPaths;
        exitPath = underlappedPaths;
        entryEnd = overlappedPaths.getGeometry().getEnd();
        // The entry sequence runs from the side chain's first path segment up to index1 and then
        // through the entry path; the exit sequence runs through the exit path and then the path
        // from index2 to its end.
        entrySegments = new SegmentSequence();
        for (int s = segment.getFirstSegment().getIndex(); s <= index1; s++) {
            entrySegments.add(terminated.getSegments().get(s));
        }
        for(GuidelineSegment pathSegment : overlappedPaths.getSegments())
            entrySegments.add(pathSegment);

        exitSegments = new SegmentSequence();
        for(GuidelineSegment segment1 : exitPath.getSegments())
            exitSegments.add(segment1);
        for(int i=index2; i < terminated.getSegments().size(); ++i)
            exitSegments.add(terminated.getSegments().get(i));
    }

    public Pair<SegmentSequence, Double> locate(double distance)
    {
        double endOffset = segmentAfter.getPathOffset();

        // Measures back from the start of the segment after the bay, clamped at 0, so for an end
        // offset of 50 a distance of 70 yields the path's start.
        Pair<RoadPoint2D, Integer> pointAndIndex = path.getGeometry().pointAt(Math.max(0, endOffset - distance));
        int index = pointAndIndex.getSecond().intValue();

        // The geometry piece index found for the point also serves as the first path segment index
        // of the returned sequence.
        double roadPosition = ((GeometryPiece) path.getGeometry().getPieces().get(index)).positionOf(pointAndIndex.getFirst());
        SegmentSequence segments = new SegmentSequence();

        for (int i = index; i < path.getSegments().size(); i++)
        {
            segments.add((GuidelineSegment) path.getSegments().get(i));
        }

        return new Pair(segments, Double.valueOf(roadPosition));
    }
}
