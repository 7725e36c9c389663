/*
 * Identified point that carries a fixed length, so it can be used wherever HasLength is expected.
 * Equality stays by serial number.
 */
package com.miremex.libraries.road;

import java.io.Serializable;

class LengthPoint extends IdentifiedPoint implements HasLength, Serializable {

	private double length;


	LengthPoint(Vec2D point, double length) {
		super(point);
		this.length = length;
	}


	@Override
	public double getLength() {
		return length;
	}


	private static final long serialVersionUID = 1L;

}
