package com.miremex.libraries.road;

import java.io.Serializable;

class IdentifiedPoint extends Vec2D implements Serializable {

	private int serialNumber;
	/**
	 * Counter shared by every instance, so numbering is global and starts at 0.
	 */
	private static int instanceCount = 0;


	IdentifiedPoint(Vec2D point) {
		super(point.getX(), point.getY());
		serialNumber = instanceCount++;
	}


	int getSerialNumber() {
		return serialNumber;
	}


	boolean isVirtual() {
		return false;
	}


	/**
	 * Equality, hashing and isSame ignore coordinates and use only the serial number. Two points
	 * built at one location differ, and a plain Vec2D is never the same.
	 */
	@Override
	public int hashCode() {
		return serialNumber;
	}


	@Override
	public boolean equals(Object o) {
		if (o instanceof IdentifiedPoint) {
			if (serialNumber == ((IdentifiedPoint)o).serialNumber) return true;
			return false;
		} else {
			return false;
		}
	}


	public boolean isSame(Vec2D value) {
		if (value instanceof IdentifiedPoint) {
			if (serialNumber == ((IdentifiedPoint)value).serialNumber) return true;
			return false;
		} else {
			return false;
		}
	}


	private static final long serialVersionUID = 1L;

}
