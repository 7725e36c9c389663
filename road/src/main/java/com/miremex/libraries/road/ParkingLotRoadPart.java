/*
 * A parking lot placed along a guideline segment. It owns its parking spaces in the order they are
 * added and returns the lot's markup as its side part.
 */
package com.miremex.libraries.road;

import com.miremex.engine.markup.AbstractRoadSidePart;
import com.miremex.engine.markup.ParkingLot;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RoadSidePart} that represents a parking lot and provides an API for its parking spaces.
 *
 */
class ParkingLotRoadPart extends RoadSidePart implements HasLength, RoadMarker  {

	private ParkingLot parkingLot;
	private double length;
	private final List<ParkingSpace> spaces = new ArrayList<ParkingSpace>();
	
	
	private static final long serialVersionUID = 1L;

	ParkingLotRoadPart(Vec2D startPoint, GuidelineSegment guideLine, double startOffset, MultilaneRoadSegment node,
			ParkingLot markup, double l) {
		
		super(startPoint, guideLine, startOffset, node);
		
		parkingLot = markup;
		this.length = l;
	}
	
	ParkingLot getParkingLot() {
		return parkingLot;
	}
	
	/**
	 * Duplicates are not checked, and insertion order sets the space indexes that the data source
	 * reports.
	 */
	void addSpace(ParkingSpace space) {
		spaces.add(space);
	}

	
	/**
	 * 
	 * @return {@code null} if no parking space is currently available
	 */
	ParkingSpace findAvailableSpace() {
		ParkingSpace space = null;
		
		for (ParkingSpace s : spaces) {
			if (s.getState() == ParkingSpace.ParkingSpaceState.AVAILABLE) {
				space = s;
				break;
			}
		}
		
		return space;
	}

	@Override
	AbstractRoadSidePart createSidePart() {
		return parkingLot;
	}
	
	/**
	 * Returns the field itself, so changes made by callers alter this part's spaces.
	 */
	public List<ParkingSpace> getSpaces() {
		return spaces;
	}

	@Override
	public double getLength() {
		return length;
	}
	
	@Override
	public String toString()
	{
	    return  super.toString() + " hash " + this.hashCode();
	}
}
