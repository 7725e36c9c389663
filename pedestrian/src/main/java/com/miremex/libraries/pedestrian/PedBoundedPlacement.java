/*
 * Places an item on a portal segment, adding start and end points and an offset to the area
 * placement. The points begin as copies of the segment's ends, and the offset begins as the
 * segment weight. updateEdgePoints moves both points inward from their ends.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Point;

import java.io.Serializable;

/**
 * Class which holds additional parameters for processing border segments on PedestrianLevel
 *
 */
class PedBoundedPlacement extends PedAreaPlacement<PortalSegment> implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
	private Point startPoint;
	private Point endPoint;
	private double offset;
	
	PedBoundedPlacement(PedBoundedPlacement copy)
	{
		// The center is passed as the same object, not copied; start and end points set by the
		// delegated constructor are then replaced by copies of the source's points.
		this(copy.getArea(), copy.getCenter(), copy.getRadius());
		
		this.startPoint = new Point(copy.getStartPoint());
		this.endPoint = new Point(copy.getEndPoint());
		this.offset = copy.getOffset();
	}

	PedBoundedPlacement(PortalSegment area, Point center, double radius) 
	{
		super(area, center, radius);
		
		startPoint = new Point(area.getStartPoint());
		endPoint = new Point(area.getEndPoint()); 
		offset = area.getWeight();
	}

	double getOffset()
	{
		return offset;
	}

	void setOffset(double offset)
	{
		this.offset = offset;
	}

	double getMaxOffset() 
	{
		return getArea().getWeight();
	}
	
	Point getStartPoint()
	{
		return startPoint;
	}

	Point getEndPoint()
	{
		return endPoint;
	}

	void updateEdgePoints(double offset)
	{
		// Offset is limited by half of the segment length
		double segmentLength = getArea().getLength() * 0.5;
		// Example: for a segment of length 4 the cap is 2, so an offset of 3 becomes 2 and both
		// points land on the midpoint.
		if (offset > segmentLength)
			offset = segmentLength;
		
		PedGeometry.pointAlongSegment(getArea().getStartPoint(), getArea().getEndPoint(), offset, startPoint);
		PedGeometry.pointAlongSegment(getArea().getEndPoint(), getArea().getStartPoint(), offset, endPoint);
	}	
}
