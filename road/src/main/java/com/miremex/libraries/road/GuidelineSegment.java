/*
 * Extends a line segment with a value that changes linearly from start to end, its slope, a
 * distance-sorted list of control points, the cars on it and links to neighbouring segments.
 * Control points are stored with their distance from the segment start. A lazily rebuilt cache
 * holds only the virtual ones and is marked stale when a virtual point is added or any point is
 * removed. Cars, links, lane and owning guideline are transient and carry the custom serialization
 * annotation.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Pair;
import com.miremex.engine.markup.AbstractRoadMarkup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class GuidelineSegment extends LineSegment implements Serializable {
	private List<Pair<IdentifiedPoint, Double>> controlPoints = new ArrayList<Pair<IdentifiedPoint, Double>>();
	private List<PartialGuidelineSegment> attachments = new ArrayList<PartialGuidelineSegment>();
	private List<Pair<IdentifiedPoint, Double>> cachedControlPoints = new ArrayList<Pair<IdentifiedPoint, Double>>();
	private boolean cacheValid = false;
	@MireMexCustomSerialization
	private transient List<Car_xjal> cars = new ArrayList<Car_xjal>();
	private int segmentIndex;
	/**
	 * Taken from the shared static counter, which each construction advances by one.
	 */
	private int serial;
	static private int nextSerial = 0;

	@MireMexCustomSerialization
	protected transient List<GuidelineSegment> nextSegments = new ArrayList<GuidelineSegment>();
	@MireMexCustomSerialization
	protected transient List<GuidelineSegment> previousSegments = new ArrayList<GuidelineSegment>();
	
	/**
	 * Scales the segment length in the slope calculation; defaults to 1.
	 */
	private double pathScale = 1.0;
	
	@MireMexCustomSerialization
	private transient MultilaneRoadSegment lane;
	
	private double arcScale;
	private double startDistance;
	private int laneIndex;

	@MireMexCustomSerialization
	private transient Guideline guideline;
	
	private double startValue;
	private double endValue;
	private double slope;
	private AbstractRoadMarkup markup;
	private double offset;
	private double width;
	private boolean forward;
	private int sourceIndex = -1;

	private boolean hashCached = false;
	private int cachedHash;
	
	
	private int copies = 1;
	
	private double shift = 0.0;
	
	
	double getCopies() {
		return copies;
	}
	void setCopies(int copies){
		this.copies = copies;
	}
	
	double getShift() {
		return shift;
	}
	void setShift(double shift) {
		this.shift = shift;
	}
	
	
	double getStartValue() {
		return startValue;
	}

	double getEndValue() {
		return endValue;
	}

	double getSlope() {
		return slope;
	}

	/**
	 * Linear in distance from the start: 0 gives startValue, the segment length gives endValue,
	 * and other distances extrapolate along the same line.
	 */
	double interpolateAt(double distance) {
		return startValue + (endValue - startValue) * (distance / getLength());
	}
	
	//could give value up to 2.0 if distance smaller than the length of the segment.
	double interpolateBeyond(double distance) {
		// Continues the same line one segment length further: for values 0 to 4 over length 10,
		// distance 5 gives 6.
		return startValue + (endValue - startValue) * (1.0 + distance / getLength());
	}

	double interpolateFraction(double fraction) {
		return startValue + (endValue - startValue) * fraction;
	}

	AbstractRoadMarkup getMarkup() {
		return markup;
	}

	double getOffset() {
		return offset;
	}

	double getWidth() {
		return width;
	}

	void setWidth(double width) {
		this.width = width;
	}

	Guideline getGuideline() {
		return guideline;
	}

	int getLaneIndex() {
		return laneIndex;
	}

	double getArcScale() {
		return arcScale;
	}

	MultilaneRoadSegment getLane() {
		return this.lane;
	}

	double getStartDistance() {
		return startDistance;
	}

	GuidelineSegment(Guideline guideline, Vec2D start, Vec2D end, int segmentIndex, double startDistance, double startValue, double endValue, double pathScale, AbstractRoadMarkup markup, double offset, double width, boolean forward, int sourceIndex) {
		super(start, end);
		this.guideline = guideline;
		this.segmentIndex = segmentIndex;
		this.serial = GuidelineSegment.nextSerial++;
		this.startDistance = startDistance;
		this.markup = markup;
		this.offset = offset;
		this.width = width;
		this.startValue = startValue;
		this.endValue = endValue;
		this.pathScale = pathScale;
		this.forward = forward;
		this.sourceIndex = sourceIndex;

		// Slope is the angle in radians of the value change against the scaled length: values 0 to
		// 1 over length 10 with scale 1 give atan2(1, 10), about 0.0997.
		this.slope = Math.atan2(endValue - startValue, getLength() * this.pathScale);

	}

	/**
	 * Adds lane data on top of the base constructor, which sets every other field.
	 */
	GuidelineSegment(Guideline guideline, Vec2D start, Vec2D end, int segmentIndex, double startDistance, MultilaneRoadSegment lane, int laneIndex, double arcScale, double startValue, double endValue, double pathScale, AbstractRoadMarkup markup, double offset, double width, boolean forward, int sourceIndex) {
		this(guideline, start, end, segmentIndex, startDistance, startValue, endValue, pathScale, markup, offset, width, forward, sourceIndex);

		this.lane = lane;
		this.laneIndex = laneIndex;
		this.arcScale = arcScale;
	}

	void linkNext(GuidelineSegment nextSegment) {
		nextSegments.add(nextSegment);
	}

	void linkPrevious(GuidelineSegment previousSegment) {
		previousSegments.add(previousSegment);
	}

	List<Car_xjal> getCars() {
		return this.cars;
	}

	List<Pair<IdentifiedPoint, Double>> getControlPoints() {
		return controlPoints;
	}

	List<GuidelineSegment> getPreviousSegments() {
		return previousSegments;
	}
	
	List<GuidelineSegment> getNextSegments() {
		return nextSegments;
	}

	/**
	 * Distances are measured from this segment's start, and both bounds are inclusive within
	 * tolerance.
	 */
	List<Pair<IdentifiedPoint, Double>> controlPointsWithin(double start, double end) {
		List<Pair<IdentifiedPoint, Double>> result = new ArrayList<Pair<IdentifiedPoint, Double>>();
		for (Pair<IdentifiedPoint, Double> controlPoint : controlPoints) {
			if (Tolerances.isGreaterOrEqual(controlPoint.getSecond(), start)) {
				if (Tolerances.isLessOrEqual(controlPoint.getSecond(), end)) {
					result.add(controlPoint);
				}
			}
		}
		return result;
	}

	void addControlPoint(IdentifiedPoint newPoint) {
		boolean accepts = accepts(newPoint);
		if (accepts) {
			double distance = getStart().distance(newPoint);

			Pair<IdentifiedPoint, Double> pointWithIndex = new Pair<IdentifiedPoint, Double>(newPoint, distance);
			// Binary search keeps the list sorted by distance; a miss is decoded to its insertion
			// point, and a tie inserts at the index of a matching entry.
			int position = Collections.binarySearch(controlPoints, pointWithIndex, byDistance);
			position = (position < 0) ? -position - 1 : position;
			controlPoints.add(position, pointWithIndex);
			// Only virtual points can change the cached subset, so adding other points leaves the
			// cache valid.
			if (newPoint.isVirtual()) {
				this.cacheValid = false;
			}
		} else {
			accepts(newPoint);
			throw new RuntimeException("INTERNAL ERROR: Trying to add control point not belonging to the segment");
		}
	}
	
	/**
	 * Matches by reference; if no entry matches, nothing is removed, but the cache is still marked
	 * stale.
	 */
	void removeControlPoint(IdentifiedPoint p) {
		Pair<IdentifiedPoint, Double> toRemove = null;
		for(Pair<IdentifiedPoint, Double> point: controlPoints) {
			if(point.getFirst() == p) {
				toRemove = point;
				break;
			}
		}
		controlPoints.remove(toRemove);
		this.cacheValid = false;
	}

	
	List<Pair<IdentifiedPoint, Double>> getCachedControlPoints(){
		if(!cacheValid) {
			refreshCache();
		}
		return cachedControlPoints;
	}
	
	/**
	 * Rebuilds the cache with the virtual control points in their sorted order.
	 */
	void refreshCache(){
		cachedControlPoints.clear();
		for(Pair<IdentifiedPoint, Double> pd: getControlPoints()) {
			if(pd.getFirst().isVirtual()) {
				cachedControlPoints.add(pd);
			}
		}
		cacheValid = true;
	}
	
	/**
	 * Cars enter at the front, so the newest car at the segment start comes first; an empty
	 * segment accepts a car anywhere, and any other insertion throws.
	 */
	void addCar(Car_xjal car) {
		if (car.currentPosition().isNearlyEqual(getStart())) {
			cars.add(0, car);
		} else if (cars.size() == 0) {
			cars.add(0, car);
		} else {
			throw new RuntimeException("INTERNAL ERROR: Inserting cars into middle of guideline segment is not implemented");
		}
	}

	/**
	 * Places the car at any index with no position check, so the caller must keep the order.
	 */
	protected void insertCar(int index, Car_xjal car) {
		this.cars.add(index, car);
	}

	void removeCar(Car_xjal car) {
		cars.remove(car);
	}

	int getSegmentIndex() {
		return segmentIndex;
	}

	void setSegmentIndex(int segIndex) {
		this.segmentIndex = segIndex;
	}

	boolean isForward() {
		return forward;
	}

	int getSourceIndex() {
		return this.sourceIndex;
	}

	int getSerial() {
		return this.serial;
	}

	void addAttachment(PartialGuidelineSegment pseg) {
		attachments.add(pseg);
		
	}
	void removeAttachment(PartialGuidelineSegment pseg) {
		attachments.remove(pseg);
		
	}
	
	/**
	 * True when any control point is a crossing control, merging control point, traffic stop or
	 * sorted car queue.
	 */
	boolean hasSignals() {
		for (Pair<IdentifiedPoint, Double> pointWithIndex : controlPoints) {
			IdentifiedPoint point = pointWithIndex.getFirst();
			if (point instanceof CrossingControl || point instanceof MergingControlPoint || point instanceof TrafficStop || point instanceof SortedCarQueue)
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " "+super.toString();
	}

	  
	@Override
    public boolean equals(Object obj){
        if (obj instanceof GuidelineSegment) {
        	GuidelineSegment other = (GuidelineSegment) obj;
        	return isSameSegment(other);
        }
        else {
            return false;
        }
    }
	
	/**
	 * Requires the same guideline object, with start near start and end near end, so a reversed
	 * copy is not equal.
	 */
	private boolean isSameSegment(GuidelineSegment other) {
		if (guideline == other.guideline && getStart().isNearlyEqual(other.getStart()) && getEnd().isNearlyEqual(other.getEnd()) ) {
			return true;  //means that these two rails are equal, or they are on top of each other
		}
		return false;		
	}
	
	
	
	@Override
	public int hashCode() {
		// Computed once and cached, so later changes to the segment do not alter the hash; the
		// superclass hash is combined by bitwise OR with the guideline's hash, or with 1 when
		// there is no guideline.
		if(!this.hashCached) {
			this.cachedHash = super.hashCode() | ( guideline == null ? 1 : guideline.hashCode() );
			this.hashCached = true;
		}
		return this.cachedHash;
	}
	
	
	/**
	 * Orders control points by ascending stored distance for the binary search in addControlPoint.
	 */
	private static Comparator<Pair<IdentifiedPoint, Double>> byDistance = new Comparator<Pair<IdentifiedPoint, Double>>() {
		@Override
		public int compare(Pair<IdentifiedPoint, Double> o1, Pair<IdentifiedPoint, Double> o2) {
			return Double.compare(o1.getSecond(), o2.getSecond());
		}
	};
	
	

	private static final long serialVersionUID = 1L;
}
