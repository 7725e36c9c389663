/*
 * Copies a RouteData and attaches a boolean flag to the copy; the copy constructor keeps the flag
 * of its source.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.routing.RouteData;

import java.io.Serializable;

/**
 * Special transporter data for route data
 */
class TransporterRouteData extends RouteData implements Serializable
{
  private final boolean flag;
  private static final long serialVersionUID = 1L;

  public TransporterRouteData(RouteData routeData, boolean flag)
  {
    super(routeData);
    this.flag = flag;
  }

  /**
   * Copies both the route data and the flag from obj.
   */
  public TransporterRouteData(TransporterRouteData obj)
  {
    super((RouteData)obj);
    this.flag = obj.getFlag();
  }

  boolean getFlag()
  {
    return flag;
  }
}
