/*
 * Holds one car's route data: the guideline it drives on with entry and exit positions, and a
 * second guideline with its own entry and exit positions. All fields are final, set once in the
 * constructor and read back through package-private getters.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;

import java.io.Serializable;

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

	double getRouteEntryPosition()
	{
		return routeEntryPosition;
	}

	double getRouteExitPosition()
	{
		return routeExitPosition;
	}

	Guideline getExitRoute()
	{
		return exitRoute;
	}

	double getExitRouteEntryPosition()
	{
		return exitRouteEntryPosition;
	}

	double getExitRouteExitPosition()
	{
		return exitRouteExitPosition;
	}

	@Override
	public String toString()
	{
		// Keeps Object's form, the class name and identity hash; no field is printed.
		return super.toString();
	}

	/**
	 * Transient, so default Java serialization does not write the car, and after default
	 * deserialization this final field is null.
	 */
	@MireMexCustomSerialization
	private final transient Car_xjal car;
	private final Guideline route;
	private final double routeEntryPosition;
	private final double routeExitPosition;
	private final Guideline exitRoute;

	private final double exitRouteEntryPosition;
	private final double exitRouteExitPosition;

	/**
	 * Values are stored as given, with no checks on positions or null arcs.
	 */
	CarRouteInfo(Car_xjal car, Guideline route, double routeEntryPosition, double routeExitPosition, Guideline exitRoute, double exitRouteEntryPosition, double exitRouteExitPosition)
	{
		this.car = car;
		this.route = route;
		this.routeEntryPosition = routeEntryPosition;
		this.routeExitPosition = routeExitPosition;
		this.exitRoute = exitRoute;

		this.exitRouteEntryPosition = exitRouteEntryPosition;
		this.exitRouteExitPosition = exitRouteExitPosition;
	}

	private static final long serialVersionUID = 1L;
}
