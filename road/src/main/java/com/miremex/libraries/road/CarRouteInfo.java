package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;

/**
 * All fields are final and set only by the constructor. car is transient.
 */
class CarRouteInfo implements Serializable
{
	Car_xjal getCar()
	{
		return car;
	}

	Guideline getRoute()
	{
		return route;
	}

	double getEntryTime()
	{
		return entryTime;
	}

	double getExitTime()
	{
		return exitTime;
	}

	Guideline getExitRoute()
	{
		return exitRoute;
	}

	double getEntrySpeed()
	{
		return entrySpeed;
	}

	double getExitSpeed()
	{
		return exitSpeed;
	}

	@Override
	public String toString()
	{
		// Uses Object.toString, so the output shows class and identity hash, not the fields.
		return super.toString();
	}

	@MireMexCustomSerialization
	private final transient Car_xjal car;
	private final Guideline route;
	private final double entryTime;
	private final double exitTime;
	private final Guideline exitRoute;

	private final double entrySpeed;
	private final double exitSpeed;

	/**
	 * Values are stored as given, with no checks on times, speeds or null arcs.
	 */
	CarRouteInfo(Car_xjal car, Guideline route, double entryTime, double exitTime, Guideline exitRoute, double entrySpeed, double exitSpeed)
	{
		this.car = car;
		this.route = route;
		this.entryTime = entryTime;
		this.exitTime = exitTime;
		this.exitRoute = exitRoute;

		this.entrySpeed = entrySpeed;
		this.exitSpeed = exitSpeed;
	}

	private static final long serialVersionUID = 1L;
}
