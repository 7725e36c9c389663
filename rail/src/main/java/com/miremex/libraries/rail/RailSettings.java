/*
 * Holds the rail library's model-wide state and the lookups that reach it. Yard objects are made
 * lazily, one per railway network, and making one installs the library's data objects on that
 * network. For that reason the track and switch lookups first make sure the yard exists and only
 * then cast the data source. addCar ties these steps together: it finds the track object, checks
 * that the car fits, places the car and registers it with the density maps. The static block
 * registers the train, car and density extension factories when the class is loaded.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.RailwayNetwork;
import com.miremex.engine.markup.RailwaySwitch;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapType;
import com.miremex.libraries.modules.core.DensityMapSystem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings block of the rail library, one per model (the first rail block that starts makes one
 * with default values when the model has none). It keeps a yard object per railway network, reached
 * through the tracks and switches of the network, the route finder, and the density maps of the
 * cars on the railway networks.
 */
public class RailSettings extends RailBlock_xjal {
   private static final long serialVersionUID = 1L;

   static {
      // Runs once, when the class is loaded, so the extensions are registered before any settings
      // object exists.
      TrainExtensionFactory.registerExtension();
      RailCarExtensionFactory.registerIfAbsent();
      DensityExtensionFactory.registerIfAbsent();
   }

   /**
    * Insertion-ordered, so yards are visited in the order they were first used.
    */
   private final Map<RailwayNetwork, RailYard_xjal> yards = new LinkedHashMap<>();

   final RailNetworkPathFinder routeFinder = new RailNetworkPathFinder(this);

   /**
    * The same finder object, reachable under a second name.
    */
   final RailNetworkPathFinder routes = routeFinder;

   /** Cars on the railway networks of levels holding a railroad density map. */
   final DensityMapSystem densityMaps = new DensityMapSystem(new RailDensityMapFactory(this), AreaUnits.SQ_METER);

   public RailSettings(Engine engine, Agent owner, AgentList<? extends RailSettings> population) {
      super(engine, owner, population);
   }

   /** The yard object of the network, made on first use. */
   RailYard_xjal getRailYardImpl(RailwayNetwork network) {
      // computeIfAbsent makes each network's yard at most once; later calls return the stored
      // yard.
      return yards.computeIfAbsent(network, n -> new RailYard_xjal(this, n));
   }

   /** The library's object of the track, or null when there is no track or it is in no yard. */
   RailTrackImpl findTrack(RailwayTrack track) {
      if (track == null || track.getRailYard() == null) {
         return null;
      }
      // Called for its side effect: the yard must exist so that the track's data source is a
      // RailTrackImpl before the cast.
      getRailYardImpl(track.getRailYard());
      return (RailTrackImpl) track.getDataSource();
   }

   RailTrackImpl getTrackImpl(RailwayTrack track) {
      return findTrack(track);
   }

   RailSwitchImpl getSwitchImpl(RailwaySwitch railwaySwitch) {
      if (railwaySwitch == null) {
         return null;
      }
      // Called for the same reason as in findTrack, so that the switch's data source is the
      // library's object before the cast.
      getRailYardImpl(railwaySwitch.getRailYard());
      return (RailSwitchImpl) railwaySwitch.getDataSource();
   }

   /**
    * Puts the car on the track with its front end at {@code frontOffset} meters, facing the track's
    * end ({@code forward}) or its start; the whole car must lie on the track.
    */
   void addCar(Agent car, RailwayTrack track, double frontOffset, boolean forward) {
      RailTrackImpl trackImpl = getTrackImpl(track);
      RailCarExtension carExt = RailCarAccess.extensionOf(car);
      // Forward means the car faces the track's end, so its rear lies at lower offsets. Example: a
      // 20 m car facing forward with its front at 30 m has its rear at 10 m; facing backward, its
      // rear is at 50 m.
      double rearOffset = forward ? frontOffset - carExt.getLength() : frontOffset + carExt.getLength();
      // Both ends must lie between 0 and the track length, give or take RailTrackUtils.EPSILON. On
      // a 40 m track the backward case above, with its rear at 50 m, fails and the track is
      // highlighted.
      if (Math.min(frontOffset, rearOffset) < -RailTrackUtils.EPSILON || Math.max(frontOffset, rearOffset) > trackImpl.getLength() + RailTrackUtils.EPSILON) {
         trackImpl.highlight();
         error("The car does not fit on the track " + trackImpl.getTrackName() + " at offset " + frontOffset);
      }
      carExt.setOrientation(forward);
      carExt.placeOnTrack(trackImpl, frontOffset);
      // Registers the car with the railroad density map of the track's level, on a network basis.
      densityMaps.addAgent(car, track.getLevel(), DensityMapType.RAILROAD, DensityMapBasisType.NETWORK, true);
   }
}
