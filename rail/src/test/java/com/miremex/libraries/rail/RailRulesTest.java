/*
 * Checks the rail library's rules on small yards built by Yard: route finding through switches,
 * track reservation and blocking, where trains stop, coupling order and placing a train on a
 * track. Each test builds a Yard with the blocks it needs, runs the engine, and asserts offsets,
 * times and the log the blocks write. Where a run is cut off with an exception, the test then
 * calls directly what the stop or arrival event would do next, and runs the engine again to see
 * the train go on. The expected times assume trains that speed up and brake at 1 m/s² and top out
 * at 10 m/s.
 */
package com.miremex.libraries.rail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.PositionOnTrack;
import com.miremex.engine.markup.RailwaySwitch;
import com.miremex.engine.markup.RailwayTrack;
import com.miremex.engine.routing.PathMovementDirection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules the rail jobs rest on: routes through switches, reservations and blocks, stops, coupling order. */
class RailRulesTest {

   /**
    * Builds a location in meters; tests pass a null direction for route targets and a direction
    * only for the start.
    */
   private static TrackLocation at(RailTrackImpl track, double offset, PathMovementDirection direction) {
      return new TrackLocation(track, offset, LengthUnits.METER, direction);
   }

   @Test
   void routesPassASwitchOnlyBetweenTracksOnItsOppositeSides() {
      Yard y = Yard.start(10, yard -> yard.add(new RailSettings(yard.getEngine(), yard, null)));
      RailSettings st = y.settings();
      RailTrackImpl a = st.getTrackImpl(y.a), b = st.getTrackImpl(y.b), c = st.getTrackImpl(y.c);
      // From 70 m on A moving forward: 30 m to the switch at A's end, then 50 m into C, so 80 m
      // over the route A, C through S.
      RouteInfo toC = st.routeFinder.findRoute(at(a, 70, PathMovementDirection.FORWARD), at(c, 50, null), Set.of());
      assertEquals(List.of(a, c), Arrays.asList(toC.getTracks()));
      assertSame(st.getSwitchImpl(y.s), toC.getSwitches()[0]);
      assertEquals(80, toC.getLength(), 1e-9);
      // B and C leave the switch on the same side: from B toward it only A is reached, 50 + 70 m on
      assertNull(st.routeFinder.findRoute(at(b, 50, PathMovementDirection.BACKWARD), at(c, 50, null), Set.of()));
      assertEquals(120, st.routeFinder.findRoute(at(b, 50, PathMovementDirection.BACKWARD), at(a, 30, null), Set.of()).getLength(), 1e-9);
      // a target behind the train on its own track has no way round to it
      assertNull(st.routeFinder.findRoute(at(a, 70, PathMovementDirection.FORWARD), at(a, 20, null), Set.of()));
   }

   @Test
   void reservedOrBlockedTracksAreClosedToOtherTrains() {
      Yard y = Yard.start(10, yard -> yard.add(new RailSettings(yard.getEngine(), yard, null)));
      // One-car trains: t1 on A with its front at 70 m, t2 on B with its front at 50 m; C is
      // empty.
      Agent t1 = y.train(y.a, 70, 1);
      Agent t2 = y.train(y.b, 50, 1);
      RailTrackImpl c = y.settings().getTrackImpl(y.c);
      c.reserveFor(t2);
      assertFalse(c.isAvailableFor(t1));
      assertTrue(c.isAvailableFor(t2));
      // The reservation is recorded on the train's extension as well as on the track.
      assertEquals(Set.of(c), TrainAgents.getExtension(t2).reservedTracks);
      // A track already reserved for one train refuses a second train.
      assertThrows(RuntimeException.class, () -> c.reserveFor(t1));
      c.cancelReservation();
      assertTrue(c.isAvailableFor(t1));
      // a track cannot be reserved for a train other than those on it
      assertThrows(RuntimeException.class, () -> y.settings().getTrackImpl(y.b).reserveFor(t1));
      // Blocking is set on the markup track and closes it to every train, including one that could
      // reserve it.
      y.c.setBlocked(true);
      assertFalse(c.isAvailableFor(t2));
   }

   @Test
   void trainStopsBeforeABlockedTrackAndGoesOnWhenItIsUnblocked() {
      // Three cars enter on A at 70 m and are sent along the fixed route A, C with no target, so
      // they run to C's end.
      Yard y = Yard.start(100, yard -> {
         TrainEnter<Agent> enter = RailJobsTest.enter(yard, yard.a, 70);
         TrainMoveTo<Agent> move = RailJobsTest.move(yard, new RailwayTrack[] {yard.a, yard.c}, null, 0);
         RailJobsTest.source(yard, 3).out.connect(enter.in);
         enter.out.connect(move.in);
         move.out.connect(RailJobsTest.dispose(yard).in);
      });
      y.c.setBlocked(true);
      RuntimeException refusal = assertThrows(RuntimeException.class, () -> y.getEngine().run());
      // The run must be halted inside SimulationLimiter, not by any other exception.
      assertEquals(SimulationLimiter.class.getName(), refusal.getStackTrace()[0].getClassName());
      // it brakes to stop at the switch, 30 m on: 2 * sqrt(30) s
      Agent train = y.block(TrainMoveTo.class).getTrain(0);
      assertEquals(2 * Math.sqrt(30), y.time(), 1e-6);
      // Offset 100 m on A is A's end, where S stands, so the front has not entered the blocked C.
      assertEquals(100, TrainAgents.getOffset(train, true), 1e-6);
      // what the stop event does after the check; then C is unblocked and the train goes on
      TrainAgents.setTargetDistance(train, 0);
      assertFalse(TrainAgents.isMoving(train));
      y.c.setBlocked(false);
      y.getEngine().run();
      // After the restart the front has 100 m to C's end: 50 m in 10 s speeding up to 10 m/s, then
      // 50 m in 5 s, so 10.95 + 15 = 25.95.
      assertEquals(List.of("10.95 at switch S from A", "10.95 enters C", "21.95 leaves A",
              "25.95 leaves the yard at the end of C", "25.95 disposed of 3 cars"), y.log);
   }

   @Test
   void trainRunningIntoStandingCarsStopsOnContactAndLeavesThroughTheHitExit() {
      List<Agent> hit = new ArrayList<>();
      Yard y = Yard.start(100, yard -> {
         TrainEnter<Agent> enter = RailJobsTest.enter(yard, yard.a, 70);
         TrainMoveTo<Agent> move = RailJobsTest.move(yard, new RailwayTrack[] {yard.a, yard.c}, null, 0);
         RailJobsTest.source(yard, 3).out.connect(enter.in);
         enter.out.connect(move.in);
         move.outHit.connect(RailJobsTest.sink(yard, hit).in);
      });
      y.train(y.c, 50, 1);
      RuntimeException refusal = assertThrows(RuntimeException.class, () -> y.getEngine().run());
      assertEquals(SimulationLimiter.class.getName(), refusal.getStackTrace()[0].getClassName());
      // the standing car's rear is 30 m into C, 60 m on: 10 s to 10 m/s, then 1 s
      Agent train = y.block(TrainMoveTo.class).getTrain(0);
      assertEquals(11, y.time(), 1e-6);
      assertSame(y.c, TrainAgents.getTrack(train, true));
      // The front stops at 30 m on C, touching the standing car's rear, rather than running
      // through it.
      assertEquals(30, TrainAgents.getOffset(train, true), 1e-6);
      // what the stop event does after the check: the train stops and leaves through outHit
      TrainAgents.reset(train);
      assertEquals(List.of(train), hit);
      assertFalse(TrainAgents.isMoving(train));
   }

   @Test
   void couplingFrontToFrontTurnsTheSecondTrainRoundAndDecouplingKeepsAtLeastACar() {
      // The decouple block asks for as many cars as the whole train, which must be refused at the
      // end of the test.
      Yard y = Yard.start(10, yard -> {
         yard.add(new TrainCouple<Agent>(yard.getEngine(), yard, null));
         yard.add(new TrainDecouple<Agent>(yard.getEngine(), yard, null) {
            @Override
            public int nCars(Agent train) {
               return TrainAgents.getSize(train);
            }
         });
      });
      // two 2-car trains whose fronts meet at 50 m on A
      Agent t1 = y.train(y.a, 50, 2, true);
      Agent t2 = y.train(y.a, 50, 2, false);
      List<Agent> cars1 = new ArrayList<>(TrainAgents.getExtension(t1).getCars());
      List<Agent> cars2 = new ArrayList<>(TrainAgents.getExtension(t2).getCars());
      y.block(TrainCouple.class).couple(t1, t2);
      // t1 keeps its identity and takes t2's cars in front of its own, in reverse order, since t2
      // is turned round.
      assertEquals(List.of(cars2.get(1), cars2.get(0), cars1.get(0), cars1.get(1)), TrainAgents.getExtension(t1).getCars());
      assertTrue(TrainAgents.isEmpty(t2));
      assertSame(cars2.get(0), RailCarAccess.getCoupledCar(cars1.get(0), true));
      // the coupled train's front is the far end of the second train, its rear the first train's
      assertEquals(90, TrainAgents.getOffset(t1, true), 1e-9);
      // t2's far car has its front at 70 m facing the start, so its far end is at 90 m; t1's last
      // car spans 30 down to 10 m.
      assertEquals(10, TrainAgents.getOffset(t1, false), 1e-9);
      assertTrue(TrainAgents.getOrientation(t1, true));
      assertThrows(RuntimeException.class, () -> y.block(TrainDecouple.class).decouple(t1));
   }

   @Test
   void trainArrivedAtItsTargetGoesOnIntoTheNextMoveAtOnce() {
      Yard y = Yard.start(100, yard -> {
         TrainEnter<Agent> enter = RailJobsTest.enter(yard, yard.a, 70);
         // The first move stops at 50 m on C; the second has no route or target and so runs on to
         // C's end.
         TrainMoveTo<Agent> toTarget = RailJobsTest.move(yard, null, yard.c, 50);
         TrainMoveTo<Agent> onward = RailJobsTest.move(yard, null, null, 0);
         RailJobsTest.source(yard, 3).out.connect(enter.in);
         enter.out.connect(toTarget.in);
         toTarget.out.connect(onward.in);
         onward.out.connect(RailJobsTest.dispose(yard).in);
      });
      assertThrows(RuntimeException.class, () -> y.getEngine().run());
      Agent train = y.block(TrainMoveTo.class).getTrain(0);
      // what the arrival event does after the check: the train stops and the next move takes it on
      RailCarAccess.deactivate(TrainAgents.getFirst(train));
      y.getEngine().run();
      // from a stand at 50 m on C: the rear (at 90 m on A) passes the switch 10 m on, the front
      // reaches C's end 50 m on
      assertEquals(List.of("7.75 at switch S from A", "7.75 enters C", "17.89 out at C 50.00", "22.36 leaves A",
              "27.89 leaves the yard at the end of C", "27.89 disposed of 3 cars"), y.log);
   }

   @Test
   void enterPlacesTheTrainAtAPositionOnTrackFacingTheTracksStart() {
      List<Agent> placed = new ArrayList<>();
      Yard y = Yard.start(10, yard -> {
         // Overrides where the train is placed and which way it faces, instead of the track and
         // offset used elsewhere.
         TrainEnter<Agent> enter = yard.add(new TrainEnter<Agent>(yard.getEngine(), yard, null) {
            @Override
            public PositionOnTrack<?> positionOnTrack(Agent train) {
               // the place of C nearest to (118, 26) m: 30 m from its start
               return new PositionOnTrack<Agent>(yard.c, 1180, 240);
            }

            @Override
            public boolean orientation(Agent train) {
               return false;
            }
         });
         RailJobsTest.source(yard, 3).out.connect(enter.in);
         enter.out.connect(RailJobsTest.sink(yard, placed).in);
      });
      y.getEngine().run();
      // the front at 30 m, the train stretching toward C's end, its front facing C's start
      List<Agent> cars = TrainAgents.getExtension(placed.get(0)).getCars();
      // C runs from (1000, 0) along (0.6, 0.8), so (1180, 240) px projects to 180 x 0.6 + 240 x
      // 0.8 = 300 px, 30 m; facing the start, each next car is 20 m further toward C's end.
      assertEquals(List.of(30.0, 50.0, 70.0), cars.stream().map(car -> RailCarAccess.getOffset(car, true)).toList());
      // The last car's front at 70 m plus its 20 m length puts the rear at 90 m.
      assertEquals(90, TrainAgents.getOffset(placed.get(0), false), 1e-9);
      assertFalse(TrainAgents.getOrientation(placed.get(0), true));
   }

   @Test
   void trainFindsAnotherRouteWhenATrackOfItsRouteIsBlocked() {
      // A ends at S1, where B1 runs straight and B2 round to S2, where D starts
      RailwaySwitch s1 = new RailwaySwitch(1000, 0);
      RailwaySwitch s2 = new RailwaySwitch(2000, 0);
      s1.setName("S1");
      s2.setName("S2");
      // B2 is two straight segments of about 707 px each, leaving S1 and rejoining at S2.
      RailwayTrack b2 = new RailwayTrack(new MarkupSegmentLine(1000, 0, 0, 1500, 500, 0), new MarkupSegmentLine(1500, 500, 0, 2000, 0, 0));
      b2.setName("B2");
      RailwayTrack a = Yard.track("A", 0, 0, 1000, 0), b1 = Yard.track("B1", 1000, 0, 2000, 0), d = Yard.track("D", 2000, 0, 3000, 0);
      Yard y = Yard.start(100, yard -> {
         TrainEnter<Agent> enter = RailJobsTest.enter(yard, a, 70);
         TrainMoveTo<Agent> move = RailJobsTest.move(yard, null, d, 50);
         // With this setting a blocked track on the route makes the train look for a new route
         // instead of stopping before it.
         move.BlockedTrackHandling = TrainMoveTo.RECALCULATE_ROUTE;
         RailJobsTest.source(yard, 1).out.connect(enter.in);
         enter.out.connect(move.in);
      }, a, b1, b2, d, s1, s2);
      List<String> routes = new ArrayList<>();
      // B1 is blocked 1 s after the start, while the train runs on A
      y.getEngine().schedule(1, () -> {
         // Track 1 of the route is the one after A, so it names the branch taken at S1.
         routes.add(TrainAgents.getRoute(y.block(TrainMoveTo.class).getTrain(0)).getTrack(1).getName());
         b1.setBlocked(true);
      });
      assertThrows(RuntimeException.class, () -> y.getEngine().run());
      Agent train = y.block(TrainMoveTo.class).getTrain(0);
      routes.add(TrainAgents.getRoute(train).getTrack(1).getName());
      assertEquals(List.of("B1", "B2"), routes);
      // round B2 (2 x 70.71 m) to 50 m on D: 221.42 m, 10 s up and 10 s down at 1 m/s2 and 12.14 s at 10 m/s
      assertEquals(List.of("7.75 at switch S1 from A", "7.75 enters B2", "10.00 leaves A", "22.14 at switch S2 from B2",
              "22.14 enters D", "24.40 leaves B2"), y.log);
      // 221.42 m less the 100 m covered while speeding up and braking, at 10 m/s, plus those 20 s.
      assertEquals(20 + (100 * Math.sqrt(2) + 80 - 100) / 10, y.time(), 1e-6);
      assertSame(d, TrainAgents.getTrack(train, true));
      assertEquals(50, TrainAgents.getOffset(train, true), 1e-6);
   }
}
