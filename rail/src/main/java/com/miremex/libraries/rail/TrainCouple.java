/*
 * Couples two trains into one inside an embedded Match block. A train on in1 is paired with a
 * train on in2 only when touchingEnds finds ends of the two trains on the same track within 1 mm.
 * onMatch runs couple, which couples the car at the first train's touching end, moves every car of
 * the second train into the first and takes the second train out of its yard. Match's first output
 * leaves through out, and the emptied second train goes to the embedded Sink.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.Port;
import com.miremex.libraries.processmodeling.Match;
import com.miremex.libraries.processmodeling.Sink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Block that couples two trains standing end to end in a rail yard. A train from {@link #in1} waits
 * (in the embedded Match) for a train from {@link #in2} that touches it. The touching cars are
 * coupled; the second train's cars join the first train at that end, keeping their order from the
 * coupling outward, and the first train leaves through {@link #out}. The emptied second train is
 * disposed of.
 */
public class TrainCouple<T extends Agent> extends RailBlock_xjal {
   private static final long serialVersionUID = 1L;

   /** Train ends closer than this (meters) touch. */
   private static final double TOUCH_DISTANCE = 0.001;

   public FlowchartMappedPort in1 = new FlowchartMappedPort(this);
   public FlowchartMappedPort in2 = new FlowchartMappedPort(this);
   public FlowchartMappedPort out = new FlowchartMappedPort(this);

   public Match<T, T> match;
   public Sink<T> sink;

   public TrainCouple(Engine engine, Agent owner, AgentList<? extends TrainCouple> population) {
      super(engine, owner, population);
      // createBlocks runs both here and when the base structure is instantiated, so match and sink
      // exist along either path.
      createBlocks();
   }

   @Override
   public void instantiateBaseStructure_xjal() {
      super.instantiateBaseStructure_xjal();
      createBlocks();
   }

   private void createBlocks() {
      match = new Match<T, T>(getEngine(), this, null) {
         private static final long serialVersionUID = 1L;

         @Override
         public boolean matchCondition(T train1, T train2) {
            return touchingEnds(train1, train2) != null;
         }

         @Override
         public void onMatch(T train1, T train2) {
            couple(train1, train2);
         }
      };
      sink = new Sink<T>(getEngine(), this, null);
   }

   /**
    * The ends at which the trains touch: {front of train 1, front of train 2} (false for a rear), or
    * null when they do not touch.
    */
   static boolean[] touchingEnds(Agent train1, Agent train2) {
      // Tries the four pairs of ends in a fixed order (front to front, front to rear, rear to
      // front, rear to rear) and returns the first pair that touches.
      for (boolean end1 : new boolean[] {true, false}) {
         for (boolean end2 : new boolean[] {true, false}) {
            TrainExtension t1 = TrainAgents.getExtension(train1);
            TrainExtension t2 = TrainAgents.getExtension(train2);
            // Both ends must be on the same non-null track, and their offsets may differ by at
            // most TOUCH_DISTANCE. Example: offsets of 120.0005 m and 120.0 m differ by 0.0005 m,
            // so they touch.
            if (t1.getTrack(end1) != null && t1.getTrack(end1) == t2.getTrack(end2)
                    && Math.abs(t1.getOffset(end1) - t2.getOffset(end2)) <= TOUCH_DISTANCE) {
               return new boolean[] {end1, end2};
            }
         }
      }
      return null;
   }

   /** Couples the cars of {@code train2} on to {@code train1} at the ends where they touch. */
   void couple(T train1, T train2) {
      boolean[] ends = touchingEnds(train1, train2);
      TrainExtension t1 = TrainAgents.getExtension(train1);
      TrainExtension t2 = TrainAgents.getExtension(train2);
      // The car at the touching end of train 1: its first car at the front, or its last car at the
      // rear.
      Agent car1 = ends[0] ? t1.getFirst() : t1.getLast();
      // The flag is true when this car's own front is at the touching end. That holds for a car
      // facing as the train at the train's front, or for a reversed car at the train's rear.
      RailCarAccess.couple(car1, ends[0] == RailCarAccess.extensionOf(car1).isOrientedAsTrain());
      // Train 2 runs the other way round train 1 when they meet front to front or rear to rear:
      // its cars are then taken in reverse and turned to face train 1's front.
      boolean reverse = ends[0] == ends[1];
      // Copied first, because removeCar changes the second train's list.
      List<Agent> cars = new ArrayList<>(t2.getCars());
      while (!t2.isEmpty()) {
         t2.removeCar();
      }
      // The yard is cleared only after the cars are removed, so setYard(null) finds no cars to
      // take off the tracks and the moved cars keep their places.
      t2.setYard(null);
      if (reverse) {
         Collections.reverse(cars);
      }
      for (int i = 0; i < cars.size(); i++) {
         RailCarExtension e = RailCarAccess.extensionOf(cars.get(i));
         // A car's facing relative to its train is flipped exactly when reverse is true and kept
         // otherwise.
         e.setOrientedAsTrain(e.isOrientedAsTrain() != reverse);
         // addCar appends the car at train 1's rear and makes train 1 the car's train.
         t1.addCar(cars.get(i));
         if (ends[0]) {
            e.setIndex(i);
         }
      }
   }

   @Override
   public String getNameOf(Port<?, ?> port) {
      return port == in1 ? "in1" : port == in2 ? "in2" : port == out ? "out" : super.getNameOf(port);
   }

   @Override
   public String getNameOf(Agent agent) {
      return agent == match ? "match" : agent == sink ? "sink" : super.getNameOf(agent);
   }

   @Override
   public void doCreate() {
      super.doCreate();
      // Match's parameters get their default values before it is created as an embedded block; its
      // matchCondition and onMatch are the overrides above.
      match.setParametersToDefaultValues();
      match.createAsEmbedded();
      sink.createAsEmbedded();
      // in1 and in2 feed Match's two inputs. Match's first output, which carries train 1 after
      // coupling, becomes this block's out, and its second output sends train 2 to the sink.
      in1.map(match.in1);
      in2.map(match.in2);
      out.map(match.out1);
      match.out2.connect(sink.in);
   }

   @Override
   public void doStart() {
      super.doStart();
      match.startAsEmbedded();
      sink.startAsEmbedded();
   }

   @Override
   public void onDestroy() {
      in1.onDestroy();
      in2.onDestroy();
      out.onDestroy();
      match.onDestroy();
      sink.onDestroy();
      super.onDestroy();
   }

   /** Number of coupled trains that have left the block. */
   public int count() {
      // Counted at the out port, so it counts trains that have left the block, not matches made.
      return out.count();
   }

   @Override
   public String toString() {
      return getFullName() + ": TrainCouple\nTrains coupled: " + count();
   }
}
