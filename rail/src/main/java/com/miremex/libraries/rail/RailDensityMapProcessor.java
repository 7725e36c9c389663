/*
 * Tells the inherited network density processor which networks, elements and agents count: only
 * railway networks and their tracks, with each car placed through its extension's getTrack(true).
 * A car that is on no track yields a null network and a null element.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.RailwayNetwork;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetwork;
import com.miremex.engine.markup.density_map.DensityMapCompatibleNetworkElement;
import com.miremex.libraries.modules.core.AbstractNetworkDensityProcessor;

import java.util.Set;

/**
 * Density of rail cars on the tracks of the railway networks of a level: a car counts on the track
 * its front end is on.
 */
class RailDensityMapProcessor extends AbstractNetworkDensityProcessor {
   private static final long serialVersionUID = 1L;

   RailDensityMapProcessor(Level level, Set<DensityMapCompatibleNetwork> networks, AreaUnits areaUnits) {
      super(level, networks, areaUnits);
   }

   @Override
   public boolean isCompatibleNetwork(DensityMapCompatibleNetwork network) {
      // An empty network set means every railway network counts; otherwise only the listed
      // networks do.
      return network instanceof RailwayNetwork && (getNetworks().isEmpty() || getNetworks().contains(network));
   }

   @Override
   public boolean isCompatibleElement(DensityMapCompatibleNetworkElement element) {
      return element instanceof RailwayTrack;
   }

   @Override
   public DensityMapCompatibleNetwork getAgentNetwork(Agent car) {
      RailwayTrack track = RailCarAccess.extensionOf(car).getTrack(true);
      // The network is the yard of the car's track, or null when the car stands on no track.
      return track == null ? null : track.getRailYard();
   }

   @Override
   public DensityMapCompatibleNetworkElement getAgentNetworkElement(Agent car) {
      return RailCarAccess.extensionOf(car).getTrack(true);
   }

   @Override
   public void handleError(Throwable t, Agent agent) {
      // Same rule as the controller: runtime exceptions pass through and other throwables are
      // wrapped.
      throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
   }
}
