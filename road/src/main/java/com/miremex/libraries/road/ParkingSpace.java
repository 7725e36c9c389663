/*
 * Tracks one space's occupancy through the SideStop callbacks. attachCar reserves it for a car;
 * onStep, onEnter and onExit move it to approaching, parked and leaving. onReset frees it and
 * drops the car.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;

class ParkingSpace extends SideStop{
	@MireMexCustomSerialization
	protected transient Car_xjal car;
	/**
	 * A new space starts available, and only onReset clears the car again.
	 */
	protected ParkingSpaceState state = ParkingSpaceState.AVAILABLE;
	private static final long serialVersionUID = 1L;

	
	ParkingSpaceState getState() {
		return state;
	}
	
	Car_xjal getCar() {
		return car;
	}
	
	@Override
	void attachCar(Car_xjal agent)
	{
		car = agent;
		state = ParkingSpaceState.RESERVED;
	}

	@Override
	void onStep() {
		state = ParkingSpaceState.APPROACHING;
	}
	
	@Override
	void onEnter() {
		state = ParkingSpaceState.PARKED;
	}

	@Override
	void onExit() {
		state = ParkingSpaceState.LEAVING;
	}

	@Override
	void onReset() {
		state = ParkingSpaceState.AVAILABLE;
		car = null;
	}

	enum ParkingSpaceState {
		RESERVED, APPROACHING, PARKED, LEAVING, AVAILABLE
	}
	
	@Override
	public String toString() {
	    return super.toString();
	}
}
