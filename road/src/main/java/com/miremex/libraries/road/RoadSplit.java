/*
 * The constructor finds the parent segment ending at the split polyline's first point and the one
 * starting at its last point. It cuts the polyline at breakLen into two guidelines tied to the
 * stop. Next it builds a merging control point where the parent continues after the split. Finally
 * it hands the side part, the parent, both pieces and the two segment indices to init.
 */
package com.miremex.libraries.road;

import com.miremex.engine.markup.BusStop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Side-stop segment that splits a guideline into the parts before and after a bus stop. */
class RoadSplit extends SideStop implements Serializable {

	public RoadSplit(BusStop stop, RoadSidePart sidePart, Guideline guideline, Polyline polyline, double length,
			double width, RoadNetworkDescriptor network) {
		// Both stay -1 if no segment matches. end must be found and be at least 1, since end - 1
		// is used as an index.
		int start = -1;
		int end = -1;
		for (GuidelineSegment s : guideline.getSegments()) {
			if (s.getEnd().isNearlyEqual(polyline.getFirstPoint())) {
				start = s.getSegmentIndex();
			}
			if (s.getStart().isNearlyEqual(polyline.getLastPoint())) {
				end = s.getSegmentIndex();
			}
		}

		double initLen = polyline.getLength();
		double breakLen;
		// breakLen leaves the stop's length for the second piece, which is capped at 90% of the
		// polyline. With initLen 40, a length of 15 gives 25, a length of 30 gives 40 - min(36,
		// 30) = 10, and a length of 50 gives 4.
		if (length <= initLen / 2) {
			breakLen = initLen - length;
		} else {
			breakLen = initLen - Math.min(initLen * 0.9, length);
		}

		// Firstly build a guideline
		Polyline pl = polyline.subPathByDistance(0, breakLen);
		List<Double> zValues = new ArrayList<Double>();
		List<Double> pathScales = new ArrayList<Double>();
		// Each vertex gets the parent guideline's z value at its distance. Each edge gets the cosine
		// of its angle to the parent segment under it, so pathScales has one entry fewer than
		// zValues.
		for (int k = 0; k < pl.getPoints().size(); k++) {
			Vec2D p = pl.getPoints().get(k);
			double d = guideline.getPolyline().lengthTo(p);
			zValues.add(guideline.coordinateAt(d));
			if (k < pl.getPoints().size() - 1) {
				LineSegment l1 = guideline.getPolyline().getSegments().get(guideline.getPolyline().pointAndSegmentAt(d)
						.getSecond());
				LineSegment l2 = pl.getSegments().get(k);
				pathScales.add(Math.cos(l2.getSpan() - l1.getSpan()));
			}
		}

		Guideline before = new Guideline(-1, pl, zValues, pathScales, stop, 0, 1, false, guideline.getLaneNumber());

		GuidelineSegment lastForwardSegment = before.getSegments().get(0);
		lastForwardSegment.pointAt(Math.min(1, lastForwardSegment.getLength() / 2));

		pl = polyline.subPathByDistance(breakLen, initLen);
		zValues = new ArrayList<Double>();
		pathScales = new ArrayList<Double>();
		// Samples z values and edge scales for the second piece in the same way as for the first.
		for (int k = 0; k < pl.getPoints().size(); k++) {
			Vec2D p = pl.getPoints().get(k);
			double d = guideline.getPolyline().lengthTo(p);
			zValues.add(guideline.coordinateAt(d));
			if (k < pl.getPoints().size() - 1) {
				LineSegment l1 = guideline.getPolyline().getSegments().get(guideline.getPolyline().pointAndSegmentAt(d)
						.getSecond());
				LineSegment l2 = pl.getSegments().get(k);
				pathScales.add(Math.cos(l2.getSpan() - l1.getSpan()));
			}
		}

		Guideline after = new Guideline(-1, pl, zValues, pathScales, stop, breakLen, 1, false, guideline.getLaneNumber());

		GuidelineSegment firstBackwardSegment = after.firstSegment();
		GuidelineSegment lastLeadingSegment = guideline.getSegments().get(end - 1);
		GuidelineSegment firstTrailingSegment = guideline.getSegments().get(end);

		// Located at the start of the parent segment at end. The incoming segments and numbers
		// pair by position: the parent segment before end with 1000.0, and the second piece with
		// 0.0.
		spec = new MergingControlPoint(
				firstTrailingSegment.getStart(),
				Arrays.asList(lastLeadingSegment, firstBackwardSegment),
				Arrays.asList(1000.0, 0.0),
				firstTrailingSegment,
				width, initLen);

		init(sidePart, guideline, before, start, after, end);
	}


	// -----------------------------------------------< Overrides >-----------------------------------------------


	@Override
	public String toString() {
		return super.toString();
	}


	private static final long serialVersionUID = 1L;

}
