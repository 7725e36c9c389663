/*
 * Builds a parking space whose access path leaves and rejoins a lane. The path is cut at the merge
 * offset into a source guideline and a destination guideline. Each gets heights and direction
 * cosines sampled from the lane. The rejoining side is tied to a MergingControlPoint at the lane
 * segment where the path ends, reusing one already placed there.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Pair;
import com.miremex.engine.markup.ParkingLot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ParkingSpaceMerge extends ParkingSpace implements Serializable {
    private static final long serialVersionUID = 1L;
    
    ParkingSpaceMerge(ParkingLot parkingLot, RoadSidePart roadPart, Guideline guideline, Polyline path, 
            double startOffset, double endOffset, double MergePointOffset) 
    {
        // These stay -1 when no segment end matches the path's first point or no segment start
        // matches its last; when several segments match, the last match wins. A destIndex of 0 or
        // -1 makes the get(destIndex-1) below throw.
        int srcIndex = -1, destIndex = -1;
        
        // srcIndex and destIndex
        for (GuidelineSegment s : guideline.getSegments()) {
            if (s.getEnd().isNearlyEqual(path.getFirstPoint())) srcIndex=s.getSegmentIndex();
            if (s.getStart().isNearlyEqual(path.getLastPoint())) destIndex=s.getSegmentIndex();
        }
        
        double length = path.getLength();

        // Source guideline and polyline
        Polyline srcPol = path.subPathByDistance(0, MergePointOffset);
        List<Double> zValues = new ArrayList<Double>();
        List<Double> pathScales = new ArrayList<Double>();

        // A path with n points gives n z values and n-1 angle cosines, one per path segment. A
        // cosine of 1 means the path segment runs parallel to the guideline segment under it.
        for (int i = 0; i < srcPol.getPoints().size(); i++) {
            Vec2D p = srcPol.getPoints().get(i);
            // Each path point is projected onto the lane by its distance along the lane polyline,
            // and the lane's coordinate there becomes the point's z value.
            double offset = guideline.getPolyline().lengthTo(p);
            zValues.add(guideline.coordinateAt(offset));
            if (i < srcPol.getPoints().size()-1) {
                // The lane segment is the one under the path segment's starting point.
                LineSegment s = guideline.getPolyline().getSegments().get(guideline.getPolyline().pointAndSegmentAt(offset).getSecond());
                double a = Math.cos(srcPol.getSegments().get(i).getSpan() - s.getSpan());
                pathScales.add(a);
            }
        }
        Guideline srcGuide = new Guideline(-1, srcPol, zValues, pathScales, parkingLot, 0, 1.0, false, guideline.getLaneNumber());
        GuidelineSegment srcLine = srcGuide.getSegments().get(0);
        // The width is capped at 1.0 and at half the segment length; for example, a segment 1.2
        // long gets 0.6.
        srcLine.setWidth(Math.min(1.0, srcLine.getLength()/2.0));

        // Destination guideline and polyline
        Polyline destPol = path.subPathByDistance(MergePointOffset, length);
        zValues = new ArrayList<Double>();
        pathScales = new ArrayList<Double>();
        
        for (int i=0; i < destPol.getPoints().size(); i++) {
            Vec2D p = destPol.getPoints().get(i);
            double offset = guideline.getPolyline().lengthTo(p);
            zValues.add(guideline.coordinateAt(offset));
            if (i < destPol.getPoints().size()-1) {
                LineSegment s = guideline.getPolyline().getSegments().get(guideline.getPolyline().pointAndSegmentAt(offset).getSecond());
                double a = Math.cos(destPol.getSegments().get(i).getSpan() - s.getSpan());
                pathScales.add(a);
            }
        }
        Guideline destGuide = new Guideline(-1, destPol, zValues, pathScales, parkingLot, MergePointOffset, 1.0, false, guideline.getLaneNumber());
        // The last destination segment is the one that reaches the lane, so it is the side entered
        // into the merge.
        GuidelineSegment destLine = destGuide.lastSegment();
        // The lane's own traffic arrives on the segment before destIndex, and both flows continue
        // onto the segment starting there.
        GuidelineSegment prevGuidelineSegment = guideline.getSegments().get(destIndex-1);
        GuidelineSegment nextGuidelineSegment = guideline.getSegments().get(destIndex);

        MergingControlPoint MergePoint = null;
        List<Pair<IdentifiedPoint, Double>> next = nextGuidelineSegment.controlPointsWithin(0, 0);
        // An existing point is reused only if the first control point at offset 0 of the next
        // segment is a MergingControlPoint; the space then joins it with weight 1.0.
        if (next.size() > 0 && next.get(0).getFirst() instanceof MergingControlPoint) {
           MergePoint = (MergingControlPoint)next.get(0).getFirst();
           MergePoint.addPoint(destLine, 1.0, startOffset, length);
        } else {
            // Otherwise a new point gets weight 1000 for the lane segment and 0 for the parking
            // exit, in the same order as the segment list.
            MergePoint = new MergingControlPoint(nextGuidelineSegment.getStart(),
            Arrays.asList(prevGuidelineSegment, destLine), Arrays.asList(1000.0, 0.0), nextGuidelineSegment, startOffset, length);
        }
        // The merge point becomes this space's spec before init links the space to the lane and
        // both guidelines.
        spec = MergePoint;
        init(roadPart, guideline, srcGuide, srcIndex, destGuide, destIndex);
    }
}
