package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;

public class ORCALine {

    /**
     * A point on the line
     */
	public Point point;
	/**
     * The direction of the line
     */
	public Point direction;

    /**
     * Direction starts as a copy of the origin point, i.e. zero length, until a caller sets it.
     */
    public ORCALine() {
        point = new Point();
        direction = point.clone();
    }
}
