/*
 * Resolves which network and which network element a transporter counts toward on a traffic
 * density map. The network comes from the transporter extension, and the element comes from the
 * last route location held in the agent's RouteStateCache. Only Network instances and
 * NetworkMarkupElement instances are accepted as compatible. A port is reported as its path, and
 * any missing link returns null.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.NetworkMarkupElement;
import com.miremex.engine.markup.NetworkPortImpl;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetwork;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetworkElement;
import com.miremex.engine.routing.IRouteLocation;

import java.util.Set;

/**
 * Cast Agent{@literal ->} network and network element as network compatible to transporter traffic density map
 *
 */
class TransporterNetworkResolver extends DensityMapNetworkResolver
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Create new instance of resolver
   * @param level level to work with
   * @param networks networks to which resolver is limited
   * @param object area units
   */
  public TransporterNetworkResolver(Level level, Set<DensityMapCompatibleNetwork> networks, AreaUnits object)
  {
    super(level, networks, object);
  }

  /**
   * Retrieve density network compatible to last known network of transporter
   */
  @Override
  public DensityMapCompatibleNetwork getAgentNetwork(Agent agent)
  {
    // A null agent, or an agent without a transporter extension, has no network and yields null.
    if (agent == null)
    {
      return null;
    }

    TransporterExtension transporter = TransporterExtension.ext(agent);
    if (transporter == null)
    {
      return null;
    }

    INetwork network = transporter.getNetwork();
    // The network must be density-map compatible and must also pass isCompatibleNetwork, so only
    // Network instances are returned.
    if (network instanceof DensityMapCompatibleNetwork)
    {
      DensityMapCompatibleNetwork densityNetwork = (DensityMapCompatibleNetwork)network;
      if (isCompatibleNetwork(densityNetwork))
      {
        return densityNetwork;
      }
    }

    return null;
  }

  @Override
  public boolean isCompatibleNetwork(DensityMapCompatibleNetwork network)
  {
    return network instanceof Network;
  }

  /**
   * Resolve density compatible element based on last known route location
   */
  @Override
  public DensityMapCompatibleNetworkElement getAgentNetworkElement(Agent agent)
  {
    if (agent == null)
    {
      return null;
    }

    // Yields null when there is no route cache or no last route location.
    RouteStateCache cache = RouteStateCache.of(agent);
    if (cache == null)
    {
      return null;
    }

    IRouteLocation location = cache.getRouteLocation();
    if (location == null)
    {
      return null;
    }

    INetworkMarkupElement networkElement = location.getNetworkElement();
    if (networkElement instanceof DensityMapCompatibleNetworkElement)
    {
      DensityMapCompatibleNetworkElement densityNetworkElement = (DensityMapCompatibleNetworkElement)networkElement;
      if (isCompatibleElement(densityNetworkElement))
      {
        // A port is replaced by the path it belongs to, so an agent standing on a port is counted
        // on that path.
        if (densityNetworkElement instanceof NetworkPortImpl)
        {
          NetworkPortImpl port = (NetworkPortImpl)densityNetworkElement;
          return port.getPath();
        }

        return densityNetworkElement;
      }
    }

    return null;
  }

  @Override
  public boolean isCompatibleElement(final DensityMapCompatibleNetworkElement element)
  {
    // Rejects any element that is not a NetworkMarkupElement, and getAgentNetworkElement then
    // returns null.
    return element instanceof NetworkMarkupElement;
  }
}
