/*
 * Holds a car's nearest neighbours behind and ahead, with the distance to each. All four values
 * are fixed at construction and read through getters. toString prints both IDs and distances on
 * one line.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Utilities;

import java.io.Serializable;

class CarNeighborhood implements Serializable {

	/**
	 * Both car references are transient, so standard serialization writes only the two distances.
	 */
	@MireMexCustomSerialization
	private transient Car_xjal behindCar;
	private double distanceToBehind;
	@MireMexCustomSerialization
	private transient Car_xjal aheadCar;
	private double distanceToAhead;


	CarNeighborhood(Car_xjal behindCar, double distanceToBehind, Car_xjal aheadCar, double distanceToAhead) {
		this.behindCar = behindCar;
		this.distanceToBehind = distanceToBehind;
		this.aheadCar = aheadCar;
		this.distanceToAhead = distanceToAhead;
	}


	/**
	 * May be null, and toString prints the text null in that case.
	 */
	Car_xjal getBehindCar() {
		return behindCar;
	}


	double getDistanceToBehind() {
		return distanceToBehind;
	}


	Car_xjal getAheadCar() {
		return aheadCar;
	}


	double getDistanceToAhead() {
		return distanceToAhead;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A null neighbour is printed as null instead of calling getId on it.
		sb.append(new StringBuilder("behindCar ID=").append(behindCar == null ? "null" : behindCar.getId()).append(" ").toString());
		sb.append(new StringBuilder("distanceToBehindBorder=").append(Utilities.format(distanceToBehind)).append(" ").toString());
		sb.append(new StringBuilder("aheadCar ID=").append(aheadCar == null ? "null" : aheadCar.getId()).append(" ").toString());
		sb.append(new StringBuilder("distanceToAheadBorder=").append(Utilities.format(distanceToAhead)).toString());
		// Unlike most toString results, this one ends with a newline.
		sb.append("\n");
		return sb.toString();
	}


	private static final long serialVersionUID = 1L;

}
