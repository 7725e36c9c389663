/*
 * Builds a test root agent that holds a rail network, either the default yard of A, B, C and S or
 * the shapes a test passes, on a level together with a railroad density map. Yard.start makes the
 * engine, sets its stop time and starts the yard; the engine then calls doCreate, which runs the
 * test's build callback and creates the blocks it added, and doStart, which starts them. Blocks
 * write into the shared log through log, stamped with model time. The train helper makes multi-car
 * trains directly on a track, bypassing any entry block, through the same RailSettings the blocks
 * use.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.MarkupShape;
import com.miremex.engine.markup.RailwayNetwork;
import com.miremex.engine.markup.RailwaySwitch;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapNetworkDataStorage;
import com.miremex.engine.markup.density_map.DensityMapType;
import com.miremex.engine.presentation.ShapeDrawMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The root agent of the tests: a yard where track A (100 m, from x = 0) ends at switch S, from which
 * track B goes straight on (100 m) and track C branches off (100 m); 10 pixels a meter. The blocks a
 * test adds are created and started with the root; {@link #log} collects what they report.
 */
class Yard extends Agent {
   final RailwayTrack a = track("A", 0, 0, 1000, 0);
   final RailwayTrack b = track("B", 1000, 0, 2000, 0);
   /**
    * C runs from (1000, 0) to (1600, 800) px, 1000 px or 100 m, leaving S at an angle to B.
    */
   final RailwayTrack c = track("C", 1000, 0, 1600, 800);
   final RailwaySwitch s = new RailwaySwitch(1000, 0);
   final RailwayNetwork network;
   final DensityMap densityMap = new DensityMap(DensityMapType.RAILROAD, DensityMapBasisType.NETWORK);
   final Level level;
   final List<Agent> blocks = new ArrayList<>();
   final List<String> log = new ArrayList<>();
   /**
    * Kept and run in doCreate rather than in the constructor, so the blocks are made once the
    * engine starts the root.
    */
   private final Consumer<Yard> build;

   /** The yard of tracks A, B, C and switch S, or one of the {@code layout} given. */
   Yard(Engine engine, Consumer<Yard> build, MarkupShape... layout) {
      super(engine, null, null);
      this.build = build;
      s.setName("S");
      // With a layout given, the default fields a, b, c and s still exist but belong to no
      // network.
      network = layout.length == 0 ? new RailwayNetwork(a, b, c, s) : new RailwayNetwork(layout);
      level = new Level(this, "level", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
      level.addAll(network, densityMap);
      // The level is initialized only after the network and density map have been added to it.
      level.initialize();
   }

   static RailwayTrack track(String name, double x1, double y1, double x2, double y2) {
      RailwayTrack t = new RailwayTrack(new MarkupSegmentLine(x1, y1, 0, x2, y2, 0));
      t.setName(name);
      return t;
   }

   <B extends Agent> B add(B block) {
      // Defaults are set here, so any field the caller assigns after add keeps its value.
      block.setParametersToDefaultValues();
      blocks.add(block);
      return block;
   }

   /** The first block added of the type. */
   <B> B block(Class<B> type) {
      // Searches in the order blocks were added; with no block of the type, get() throws
      // NoSuchElementException.
      return type.cast(blocks.stream().filter(type::isInstance).findFirst().get());
   }

   void log(String format, Object... args) {
      // Locale.ROOT keeps the decimal point fixed whatever the default locale; time is printed to
      // two decimals, as in "10.95 enters C".
      log.add(String.format(java.util.Locale.ROOT, "%.2f ", time()) + String.format(java.util.Locale.ROOT, format, args));
   }

   /** Density of the railroad density map on the track. */
   double density(RailwayTrack track) {
      DensityMapNetworkDataStorage storage = (DensityMapNetworkDataStorage) densityMap.getDataStorage(level);
      return storage == null ? 0 : storage.getDensity(track);
   }

   @Override
   public void doCreate() {
      build.accept(this);
      // build runs first so that every block it adds is created here and started in doStart.
      blocks.forEach(Agent::createAsEmbedded);
   }

   @Override
   public void doStart() {
      blocks.forEach(Agent::startAsEmbedded);
   }

   /** A train of {@code cars} cars of 20 m placed on the track with its front at {@code front} meters, facing the track's end. */
   Agent train(RailwayTrack track, double front, int cars) {
      return train(track, front, cars, true);
   }

   /** A train of {@code cars} cars of 20 m with its front at {@code front} meters, facing the track's end or start. */
   Agent train(RailwayTrack track, double front, int cars, boolean facingEnd) {
      RailSettings settings = settings();
      Agent train = new Agent(getEngine(), this, null);
      TrainExtension t = TrainAgents.getExtension(train);
      Agent previous = null;
      for (int i = 0; i < cars; i++) {
         Agent car = new Agent(getEngine(), this, null);
         RailCarAccess.initialize(car);
         if (previous != null) {
            // End 1 of each car is linked to end 0 of the next, in train order.
            RailCarAccess.linkCar(previous, 1, car, 0);
         }
         t.addCar(car);
         previous = car;
      }
      // The train's rail yard must be set before its cars are placed.
      t.setRailYard(settings.getTrackImpl(track).getRailYard());
      for (int i = 0; i < cars; i++) {
         // Each car is 20 m behind the previous one: for front 50 and two cars facing the end, at
         // 50 and 30 m; facing the start, at 50 and 70 m.
         settings.addCar(t.getCar(i), track, facingEnd ? front - 20 * i : front + 20 * i, facingEnd);
      }
      return train;
   }

   RailSettings settings() {
      // The settings live in the rail state attached to this root, created on first use.
      return RailTrackUtils.getOrCreateState(this).getSettings();
   }

   /** Creates and starts the yard with the blocks {@code build} adds; the test runs the engine. */
   static Yard start(double stopTime, Consumer<Yard> build, MarkupShape... layout) {
      Engine engine = new Engine(1);
      Yard yard = new Yard(engine, build, layout);
      // The stop time is set before start, so it bounds the first run.
      engine.setStopTime(stopTime);
      engine.start(yard);
      return yard;
   }
}
