package com.miremex.libraries.pedestrian;

import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;

/**
 * Interface for the navigation areas which need to keep a reference to the pedestrian level 
 * they belong to, for example room areas and segments.
 *
 */
interface PedArea {

	PedLevel_xjal getLevel();
	
	Point getRandomPoint(PedSettings settings);

	Point getRandomPoint(PedSettings settings, Point slotPoint);
	
	boolean contains(Point point);
	
	/**
	 * The margin is given in the passed units; the two-point variant checks the segment p1-p2 with
	 * the same margin.
	 */
	boolean contains(Point point, double margin, LengthUnits units);
	
	boolean contains(Point p1, Point p2, double margin, LengthUnits units);
	
	double getDistance(Point point);
	
	double getDistanceSq(Point point);

}
