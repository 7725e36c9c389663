/*
 * Binds the rail library to one railway network. The constructor installs the library's data
 * source factory on the network and then hands every track's data object this yard, through which
 * tracks reach the settings and the network. RailSettings makes one yard per network, on first
 * use.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.markup.RailwayNetwork;
import com.miremex.engine.markup.RailwayTrack;

import java.io.Serializable;

/**
 * The rail library's view of one rail yard (a railway network of the model): the engine makes the
 * track and switch data objects of the yard with the library's factory, and each track object is
 * initialized with this yard.
 */
class RailYard_xjal implements Serializable {
   private static final long serialVersionUID = 1L;

   /** A point in the pixels of the yard's space. */
   static class Coordinates implements Serializable {
      private static final long serialVersionUID = 1L;
      double x;
      double y;
   }

   private final RailSettings settings;
   private final RailwayNetwork network;

   RailYard_xjal(RailSettings settings, RailwayNetwork network) {
      this.settings = settings;
      this.network = network;
      // Set before the loop, so that the tracks' data objects are the library's RailTrackImpl
      // objects the loop casts to.
      network.setDataSourceFactory(new RailLibraryDataSourceFactory());
      for (RailwayTrack track : network.getTracks()) {
         ((RailTrackImpl) track.getDataSource()).init(this);
      }
   }

   RailSettings getSettings() {
      return settings;
   }

   RailwayNetwork getNetwork() {
      return network;
   }
}
