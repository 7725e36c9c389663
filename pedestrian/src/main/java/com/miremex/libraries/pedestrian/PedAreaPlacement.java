/*
 * Pairs a pedestrian area with a center point and a radius, and answers point and segment
 * containment by asking the area to test with that radius as a margin in meters.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;

import java.io.Serializable;

/**
 * Class holding area on PedestrianLevel and center point inside the area.
 */
class PedAreaPlacement<T extends PedArea> implements Serializable 
{
	private static final long serialVersionUID = 1;

	private T area;
	private Point center;
	private double radius; 

	PedAreaPlacement(PedAreaPlacement<T> copy)
	{
		// Only the center gets a new Point; the area reference is shared with the copied
		// placement.
		this(copy.area, new Point(copy.center), copy.radius);
	}

	PedAreaPlacement(T area, Point center, double radius) 
	{
		this.area = area;
		this.center = center;
		this.radius = radius;
	}
	
	T getArea()
	{
		return area;
	}

	Point getCenter() 
	{
		return center;
	}

	void setCenter(Point center) 
	{
		this.center = center;
	}

	public double getRadius() 
	{
		return radius;
	}
	
	protected void setRadius(double radius)
	{
		this.radius = radius;
	}

	boolean containsPoint(Point point) 
	{
		return area.contains(point, radius, AgentConstants.METER);
	}
	
	/**
	 * Uses the given radius as the margin in place of the stored one.
	 */
	boolean containsPoint(Point point, double radius) 
	{
		return area.contains(point, radius, AgentConstants.METER);
	}
	
	boolean containsSegment(Point p1, Point p2)
	{
		return area.contains(p1, p2, radius, AgentConstants.METER);
	}
}
