package com.miremex.libraries.road;

import java.io.Serializable;

/**
 * Base class for point filters
 */
abstract class LaneFilter implements Serializable {

	/**
	 * Fixed serial version; changing it makes previously serialized filters unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Checks whether this filter accepts the given point.
	 * 
	 * @param pt the point to check
	 * @return true if the point is accepted, false otherwise
	 */
	abstract boolean accepts( RoadPoint2D pt );
}
