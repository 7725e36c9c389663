/*
 * Joins rail blocks into small flowcharts inside a Yard built by Yard.start and runs the engine to
 * check where trains end up. Static helpers build each block with fixed answers: one train per
 * source, a fixed start track and offset, a fixed route or target. The move and dispose helpers
 * write time-stamped lines to y.log, which the tests compare whole. Each test wires its blocks in
 * the setup lambda, and the assertions come after run.
 */
package com.miremex.libraries.rail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.RailwaySwitch;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.libraries.processmodeling.Sink;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rail blocks joined as a model joins them: one test a job. */
class RailJobsTest {

   /** A train source whose trains have {@code cars} cars of 20 m. */
   static TrainSource<Agent> source(Yard y, int cars) {
      // Cars keep TrainSource's default length of 20 m. With maxArrivals 1, each source makes
      // exactly one train.
      TrainSource<Agent> source = y.add(new TrainSource<Agent>(y.getEngine(), y, null) {
         @Override
         public int numberOfCars(Agent train) {
            return cars;
         }
      });
      source.limitArrivals = true;
      source.maxArrivals = 1;
      return source;
   }

   /** Places trains on the track with their front at the offset (meters from its start), facing its end. */
   static TrainEnter<Agent> enter(Yard y, RailwayTrack track, double offset) {
      TrainEnter<Agent> enter = y.add(new TrainEnter<Agent>(y.getEngine(), y, null) {
         @Override
         public RailwayTrack track(Agent train) {
            return track;
         }

         @Override
         public double offset(Agent train, double trackLength) {
            return offset;
         }

         @Override
         public boolean offsetFromBeginningOfTrack(Agent train) {
            return true;
         }
      });
      // With offsetFromBeginningOfTrack true, the offset is measured from the track's start.
      enter.locationType = TrainEnter.LOCATION_TRACK_OFFSET;
      return enter;
   }

   /**
    * A move along the given tracks (none: as the switches are set) to the offset (meters from its
    * start) on the target track (none: no target), logging the switches and tracks the train passes.
    */
   static TrainMoveTo<Agent> move(Yard y, RailwayTrack[] route, RailwayTrack target, double targetOffset) {
      // A route list sets ROUTE_LIST_OF_TRACKS. A target then overrides that with ROUTE_AUTO, so
      // when both are given the route list is ignored.
      TrainMoveTo<Agent> move = y.add(new TrainMoveTo<Agent>(y.getEngine(), y, null) {
         @Override
         public RailwayTrack[] route(Agent train) {
            return route;
         }

         @Override
         public RailwayTrack targetTrack(Agent train) {
            return target;
         }

         @Override
         public double targetOffset(Agent train, double trackLength) {
            return targetOffset;
         }

         @Override
         public boolean offsetFromBeginningOfTrack(Agent train) {
            return true;
         }

         @Override
         public void onAtSwitch(Agent train, RailwayTrack previous, RailwaySwitch rs) {
            y.log("at switch %s from %s", rs.getName(), previous.getName());
         }

         @Override
         public void onEnterTrack(Agent train, RailwayTrack track, RailwaySwitch rs) {
            y.log("enters %s", track.getName());
         }

         @Override
         public void onExitTrack(Agent train, RailwayTrack previous, RailwaySwitch rs) {
            y.log("leaves %s", previous.getName());
         }

         @Override
         public void onExitYard(Agent train, RailwayTrack previous) {
            y.log("leaves the yard at the end of %s", previous.getName());
         }

         @Override
         public void onExit(Agent train) {
            // A train that has already left the yard logs nothing here; only a train that stops
            // inside the yard logs its track and offset.
            if (TrainAgents.getRailYard(train) != null) {
               y.log("out at %s %.2f", TrainAgents.getTrack(train, true).getName(), TrainAgents.getOffset(train, true));
            }
         }
      });
      if (route != null) {
         move.routeType = TrainMoveTo.ROUTE_LIST_OF_TRACKS;
      }
      if (target != null) {
         move.routeType = TrainMoveTo.ROUTE_AUTO;
         move.targetType = TrainMoveTo.TARGET_AT_TRACK_OFFSET;
         move.finishOptions = TrainMoveTo.ACCELERATE_YES;
      }
      return move;
   }

   static TrainDispose<Agent> dispose(Yard y) {
      return y.add(new TrainDispose<Agent>(y.getEngine(), y, null) {
         @Override
         public void onEnter(Agent train) {
            y.log("disposed of %d cars", TrainAgents.getSize(train));
         }
      });
   }

   /** A sink keeping the trains that reach it. */
   static Sink<Agent> sink(Yard y, List<Agent> trains) {
      return y.add(new Sink<Agent>(y.getEngine(), y, null) {
         @Override
         public void onEnter(Agent train) {
            trains.add(train);
         }
      });
   }

   @Test
   void sourceMakesTrainOfCoupledCarsThatEnterPlacesOnTheTrack() {
      // Front at 70 m with three 20 m cars puts their fronts at 70, 50 and 30 m.
      List<Agent> placed = new java.util.ArrayList<>();
      Yard y = Yard.start(10, yard -> {
         TrainSource<Agent> source = source(yard, 3);
         TrainEnter<Agent> enter = enter(yard, yard.a, 70);
         source.out.connect(enter.in);
         enter.out.connect(sink(yard, placed).in);
      });
      y.getEngine().run();
      List<Agent> cars = TrainAgents.getExtension(placed.get(0)).getCars();
      assertEquals(3, cars.size());
      for (int i = 0; i < 3; i++) {
         // the cars face A's end, one behind the other from 70 m back
         assertSame(y.a, RailCarAccess.getTrack(cars.get(i), true));
         assertEquals(70 - 20 * i, RailCarAccess.getOffset(cars.get(i), true), 1e-9);
         assertTrue(RailCarAccess.getOrientation(cars.get(i), true));
      }
      // Each car's coupled neighbour at the false end is the car behind it, and at the true end
      // the car ahead.
      assertSame(cars.get(1), RailCarAccess.getCoupledCar(cars.get(0), false));
      assertSame(cars.get(0), RailCarAccess.getCoupledCar(cars.get(1), true));
      assertSame(cars.get(2), RailCarAccess.getCoupledCar(cars.get(1), false));
      // the track holds them from its start on
      assertEquals(List.of(cars.get(2), cars.get(1), cars.get(0)), RailCarAccess.getTrackImpl(cars.get(0), true).getCars());
   }

   @Test
   void sourceDrawsTheNumberOfCarsOncePerTrain() {
      List<Agent> made = new java.util.ArrayList<>();
      Yard y = Yard.start(10, yard -> {
         TrainSource<Agent> source = yard.add(new TrainSource<Agent>(yard.getEngine(), yard, null) {
            // Post-increment means the first call returns 4. A second call before building would
            // return 3, so a train of 4 cars proves numberOfCars was read once.
            int draws = 0;

            @Override
            public int numberOfCars(Agent train) {
               // a count that changes from draw to draw: 4, then 3, ...
               return 4 - draws++;
            }
         });
         source.limitArrivals = true;
         source.maxArrivals = 1;
         source.out.connect(sink(yard, made).in);
      });
      y.getEngine().run();
      assertEquals(4, TrainAgents.getSize(made.get(0)));
   }

   @Test
   void moveTakesTheTrainThroughTheSwitchAndOutOfTheYardWhereItIsDisposedOf() {
      Yard y = Yard.start(100, yard -> {
         TrainSource<Agent> source = source(yard, 3);
         TrainEnter<Agent> enter = enter(yard, yard.a, 70);
         // No target: the train follows A then C as the switch leads, to C's open end, and leaves
         // the yard.
         TrainMoveTo<Agent> move = move(yard, new RailwayTrack[] {yard.a, yard.c}, null, 0);
         TrainDispose<Agent> dispose = dispose(yard);
         source.out.connect(enter.in);
         enter.out.connect(move.in);
         move.out.connect(dispose.in);
      });
      y.getEngine().run();
      // 1 m/s2 to 10 m/s: the front passes the switch 30 m on (7.75 s), the tail 90 m on (14 s);
      // the front reaches C's open end 130 m on (18 s)
      assertEquals(List.of("7.75 at switch S from A", "7.75 enters C", "14.00 leaves A",
              "18.00 leaves the yard at the end of C", "18.00 disposed of 3 cars"), y.log);
      // Disposal leaves no car on C.
      assertTrue(y.settings().getTrackImpl(y.c).isEmpty());
   }

   @Test
   void moveToTargetIsRefusedByTheLimiterOnArrivalAndArrivesBehindIt() {
      Yard y = Yard.start(100, yard -> {
         TrainSource<Agent> source = source(yard, 3);
         TrainEnter<Agent> enter = enter(yard, yard.a, 70);
         // With a target and no route, the move finds its own path and aims to stop 50 m along C.
         TrainMoveTo<Agent> move = move(yard, null, yard.c, 50);
         source.out.connect(enter.in);
         enter.out.connect(move.in);
         move.out.connect(dispose(yard).in);
      });
      RuntimeException refusal = assertThrows(RuntimeException.class, () -> y.getEngine().run());
      // The refusal must come straight from SimulationLimiter, at the top of the stack trace, not
      // from a block.
      assertEquals(SimulationLimiter.class.getName(), refusal.getStackTrace()[0].getClassName());
      // The route found goes through the switch to C; the train brakes to stop there: 80 m from a
      // stand, at 1 m/s2 up and down, take 2 * sqrt(80) s.
      Agent train = y.block(TrainMoveTo.class).getTrain(0);
      assertEquals(2 * Math.sqrt(80), y.time(), 1e-6);
      assertEquals("[A, C]", List.of(TrainAgents.getRoute(train).getTrack(0), TrainAgents.getRoute(train).getTrack(1)).toString());
      assertSame(y.c, TrainAgents.getTrack(train, true));
      assertEquals(50, TrainAgents.getOffset(train, true), 1e-6);
      // what the arrival event does after the check: the head car stops, the train leaves the block
      RailCarAccess.deactivate(TrainAgents.getFirst(train));
      assertEquals(List.of("7.75 at switch S from A", "7.75 enters C", "17.89 out at C 50.00", "17.89 disposed of 3 cars"), y.log);
   }

   @Test
   void coupleJoinsTwoTouchingTrainsAndDecoupleSplitsTheLastCarsOff() {
      List<Agent> coupled = new java.util.ArrayList<>();
      List<Agent> decoupled = new java.util.ArrayList<>();
      Yard y = Yard.start(10, yard -> {
         TrainEnter<Agent> first = enter(yard, yard.a, 90);
         // Two 2-car trains: the first has fronts at 90 and 70 m and its tail ends at 50 m, where
         // the second train's front stands, so they touch.
         TrainEnter<Agent> second = enter(yard, yard.a, 50);
         source(yard, 2).out.connect(first.in);
         source(yard, 2).out.connect(second.in);
         TrainCouple<Agent> couple = yard.add(new TrainCouple<Agent>(yard.getEngine(), yard, null));
         TrainDecouple<Agent> decouple = yard.add(new TrainDecouple<Agent>(yard.getEngine(), yard, null) {
            @Override
            public int nCars(Agent train) {
               return 3;
            }
         });
         first.out.connect(couple.in1);
         second.out.connect(couple.in2);
         couple.out.connect(decouple.in);
         decouple.out.connect(sink(yard, coupled).in);
         decouple.outDecoupled.connect(sink(yard, decoupled).in);
      });
      y.getEngine().run();
      List<Agent> front = TrainAgents.getExtension(coupled.get(0)).getCars();
      List<Agent> rear = TrainAgents.getExtension(decoupled.get(0)).getCars();
      assertEquals(1, front.size());
      assertEquals(3, rear.size());
      // the second train's cars joined behind the first train's, in their order
      assertEquals(List.of(50.0, 30.0, 10.0), rear.stream().map(c -> RailCarAccess.getOffset(c, false)).toList());
      assertSame(rear.get(1), RailCarAccess.getCoupledCar(rear.get(0), false));
      assertSame(rear.get(0), RailCarAccess.getCoupledCar(rear.get(1), true));
      // the cut is between the first two cars, and the new train is in the same yard
      assertNull(RailCarAccess.getCoupledCar(front.get(0), false));
      assertNull(RailCarAccess.getCoupledCar(rear.get(0), true));
      assertSame(y.network, TrainAgents.getRailYard(decoupled.get(0)));
   }

   @Test
   void exitTakesTheStandingTrainOutOfTheYardAndDisposeDeletesItsCars() {
      Yard y = Yard.start(10, yard -> {
         TrainEnter<Agent> enter = enter(yard, yard.a, 70);
         // The train never moves, so everything happens at time 0. "exit true" shows it is still
         // in the yard when TrainExit receives it.
         TrainExit<Agent> exit = yard.add(new TrainExit<Agent>(yard.getEngine(), yard, null) {
            @Override
            public void onEnter(Agent train) {
               yard.log("exit %s", TrainAgents.getRailYard(train) != null);
            }
         });
         source(yard, 3).out.connect(enter.in);
         enter.out.connect(exit.in);
         exit.out.connect(dispose(yard).in);
      });
      y.getEngine().run();
      assertEquals(List.of("0.00 exit true", "0.00 disposed of 3 cars"), y.log);
      // Disposal takes the three cars off A.
      assertTrue(y.settings().getTrackImpl(y.a).isEmpty());
   }

   @Test
   void densityMapCountsTheCarsOnEachTrack() {
      Yard y = Yard.start(10, yard -> {
         TrainEnter<Agent> enter = enter(yard, yard.a, 70);
         source(yard, 3).out.connect(enter.in);
         enter.out.connect(sink(yard, new java.util.ArrayList<>()).in);
      });
      y.getEngine().run();
      // three cars over A's 100 m by 1 m
      assertEquals(0.03, y.density(y.a), 1e-12);
      // C holds no cars, so its density is exactly zero.
      assertEquals(0, y.density(y.c));
   }
}
