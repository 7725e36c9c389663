/*
 * Runs small road models from start to finish through RoadTestModel.run, which takes a run length
 * in seconds and a setup callback. Each callback lays out roads and markup, adds blocks with t.add
 * and calls t.createBlocks, and only then connects ports, so cars flow from a CarSource through
 * CarMoveTo blocks to a disposing block. Results leave the callback through one-element arrays and
 * lists, because a lambda may capture only effectively final locals. They also come back through
 * m.finished(), whose entries pair an entry time with an exit time. Expected times are distance
 * over speed, with 60 km/h taken as 16.67 m/s, and markup offsets are read at ten units to the
 * metre.
 */
package com.miremex.libraries.road;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.markup.BusStop;
import com.miremex.engine.markup.Intersection;
import com.miremex.engine.markup.ParkingLot;
import com.miremex.engine.markup.Road;
import com.miremex.engine.markup.StopLine;
import com.miremex.engine.markup.TrafficLight;
import com.miremex.engine.markup.TrafficLightSignal;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Sink;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The road blocks joined as a model joins them: cars enter, move to a target and leave. */
class RoadJobsTest {

    @Test
    void carsDriveAlongTheRoadToItsEndAndLeave() {
        Road[] road = new Road[1];
        CarExit<?>[] exit = new CarExit<?>[1];
        RoadTestModel m = RoadTestModel.run(100, t -> {
            // The last two arguments are the forward and backward lane counts; a 0 there, as in
            // the one-way test, leaves the road with no backward side.
            road[0] = t.road(0, 0, 300, 0, 2, 1);
            // Five cars come one every 5 s, so the last enters at 20 s and is done by 38 s, well
            // inside the 100 s run.
            CarSource<Agent> source = t.source(road[0], 5, 5);
            CarMoveTo<Agent> move = t.moveTo(road[0]);
            exit[0] = t.add(new CarExit<Agent>(t.getEngine(), t, null));
            Sink<Agent> sink = t.add(new Sink<Agent>(t.getEngine(), t, null));
            // Ports are connected only after createBlocks, the order every test in this class
            // keeps.
            t.createBlocks();
            source.out.connect(move.in);
            move.out.connect(exit[0].in);
            exit[0].out.connect(sink.in);
        });
        List<double[]> done = m.finished();
        assertEquals(5, done.size());
        // The exit's own count must match the finished list, so no car left the model any other
        // way.
        assertEquals(5, exit[0].count());
        // 300 m at the entry and preferred speed of 60 km/h, nothing in the way: 18 s each.
        for (double[] t : done) {
            // t[0] and t[1] are the entry and exit times: 300 / (60 / 3.6) = 300 / 16.67 = 18 s,
            // and cars 5 s apart never slow each other.
            assertEquals(18, t[1] - t[0], 1e-6);
        }
    }

    @Test
    void aCarsAverageSpeedIsTheDistanceItDroveOverItsTimeInTheBlock() {
        double[] average = new double[1];
        RoadTestModel.run(100, t -> {
            Road road = t.road(0, 0, 300, 0, 1, 0);
            CarSource<Agent> source = t.source(road, 1, 5);
            // An inline CarMoveTo overrides road to give the target and onExit to read the car's
            // statistics as it leaves the block.
            CarMoveTo<Agent> move = t.add(new CarMoveTo<Agent>(t.getEngine(), t, null) {
                @Override
                public Road road(Agent car) {
                    return road;
                }

                @Override
                public void onExit(Agent car) {
                    // The value is read at exit, so it covers the car's whole stay in the block,
                    // and is checked against 16.67 m/s.
                    average[0] = CarExtensions.getCarExtension(car).getAverageSpeed();
                }
            });
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
            t.createBlocks();
            source.out.connect(move.in);
            move.out.connect(dispose.in);
        });
        // 300 m in 18 s at 60 km/h.
        assertEquals(300 / 18.0, average[0], 1e-6);
    }

    @Test
    void aCarReachingAStopLineAtATrafficUpdateIsReportedThere() {
        List<Double> passed = new java.util.ArrayList<>();
        RoadTestModel.run(100, t -> {
            Road road = t.road(0, 0, 300, 0, 1, 1);
            // at 60 km/h a car reaches 100 m after 6 s, when the traffic is updated
            new StopLine<Agent>(road, 1000, true) {
                @Override
                public void onCarPassed(Agent car, int laneIndex) {
                    // Records the simulation time of each pass; the StopLine is never stored,
                    // because building it on the road is enough for it to report cars.
                    passed.add(t.time());
                }
            };
            CarSource<Agent> source = t.source(road, 3, 5);
            CarMoveTo<Agent> move = t.moveTo(road);
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
            t.createBlocks();
            source.out.connect(move.in);
            move.out.connect(dispose.in);
        });
        assertEquals(3, passed.size(), "" + passed);
        for (int i = 0; i < 3; i++) {
            // Cars enter at 0, 5 and 10 s and need 6 s for the 100 m (offset 1000), so the passes
            // fall at 6, 11 and 16 s.
            assertEquals(6 + 5 * i, passed.get(i), 1e-6);
        }
    }

    @Test
    void carsStopAtTheRedLightAndGoOnGreen() {
        Road[] road = new Road[1];
        Intersection[] crossing = new Intersection[1];
        int[] queued = new int[1];
        RoadTestModel m = RoadTestModel.run(150, t -> {
            Road in = t.road(0, 0, 300, 0, 2, 1);
            Road out = t.road(320, 0, 600, 0, 2, 1);
            road[0] = in;
            Intersection x = new Intersection(t.network);
            crossing[0] = x;
            // At 45 s, still inside the red phase, this sums the queue at the line over forward
            // lanes 0 and 1 of the inbound road.
            t.getEngine().schedule(45, () -> queued[0] = in.getDataSource().queueSize(true, 0, 10, 1) + in.getDataSource().queueSize(true, 1, 10, 1));
            // in is joined as a road entering the intersection and out as one leaving it, so cars
            // aimed at out must cross the intersection.
            x.connect(in, true);
            x.connect(out, false);
            // Offset 2900 puts the line at 290 m, 10 m before the inbound road's end.
            StopLine<Agent> line = new StopLine<>(in, 2900, true);
            // a bus stop on the lane before the line leaves the line's stops in place
            new BusStop(in, 1000, 200, true);
            // green for 10 s, then red for 40 s
            t.lights.add(new TrafficLight(t, new StopLine<?>[]{line}, new double[]{10, 40}, AgentConstants.SECOND,
                    new TrafficLightSignal[][]{{TrafficLightSignal.SIGNAL_GREEN}, {TrafficLightSignal.SIGNAL_RED}}));
            // Three cars enter at 0, 5 and 10 s and reach the line at 17.4, 22.4 and 27.4 s, all
            // inside the red phase that runs from 10 to 50 s.
            CarSource<Agent> source = t.source(in, 3, 5);
            // The target is the outbound road, so every car must pass the line and then the
            // intersection.
            CarMoveTo<Agent> move = t.moveTo(out);
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
            t.createBlocks();
            source.out.connect(move.in);
            move.out.connect(dispose.in);
        });
        List<double[]> done = m.finished();
        assertEquals(3, done.size());
        // Every car reaches the line (290 m, 17.4 s) after the light turned red at 10 s: none
        // leaves before it turns green at 50 s, and each needs more than the 600 m / 16.7 m/s.
        for (double[] t : done) {
            assertTrue(t[1] > 50 && t[1] - t[0] > 36, t[0] + " -> " + t[1]);
        }
        // At 45 s the three stand in the queue at the line; all later passed the intersection.
        assertEquals(3, queued[0]);
        // Afterwards nothing is left on the inbound forward side or inside the intersection, and
        // the lane connectors together counted exactly three cars, so none was counted twice or
        // lost.
        assertEquals(0, road[0].getDataSource().nCars(true));
        int through = 0;
        for (com.miremex.engine.markup.RoadLaneConnector c : crossing[0].getLaneConnectors()) {
            through += c.getDataSource().countCars();
        }
        assertEquals(3, through);
        assertEquals(0, crossing[0].getDataSource().nCars());
    }

    @Test
    void anIntersectionLaneReportsNoTrafficOnceItsCarsAreOlderThanTheWindow() {
        int[] traffic = new int[2];
        RoadTestModel.run(400, t -> {
            Road in = t.road(0, 0, 200, 0, 1, 1);
            Road out = t.road(220, 0, 400, 0, 1, 1);
            Intersection x = new Intersection(t.network);
            x.connect(in, true);
            x.connect(out, false);
            for (int i = 0; i < 2; i++) {
                // index is a per-iteration copy because the lambda cannot capture the changing
                // loop variable i.
                int index = i;
                // This reads at 60 s and 350 s (60 + 290 * i), summing traffic over every lane
                // connector of the intersection.
                t.getEngine().schedule(60 + 290 * i, () -> x.getLaneConnectors().forEach(c -> traffic[index] += c.getDataSource().traffic()));
            }
            // Two cars come 5 s apart; 200 m / 16.67 m/s = 12 s brings them to the intersection at
            // about 12 and 17 s.
            CarSource<Agent> source = t.source(in, 2, 5);
            CarMoveTo<Agent> move = t.moveTo(out);
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
            t.createBlocks();
            source.out.connect(move.in);
            move.out.connect(dispose.in);
        });
        // Both cars crossed at about 12 s and 17 s: 2 stamps give 24 at 60 s, none are left at 350 s.
        assertEquals(24, traffic[0]);
        // At 60 s the stamps are about 48 and 43 s old and still count; at 350 s they are about
        // 338 and 333 s old and are gone. Both asserts hold only if the window lies between those
        // ages.
        assertEquals(0, traffic[1]);
    }

    @Test
    void carsTakeTheRouteToTheirTargetRoadAtAFork() {
        Road[] roads = new Road[3];
        List<Road> arrivedOn = new java.util.ArrayList<>();
        RoadTestModel m = RoadTestModel.run(100, t -> {
            roads[0] = t.road(0, 0, 200, 0, 1, 1);
            roads[1] = t.road(220, 0, 400, 0, 1, 1);
            // roads[2] runs from (210, 10) to (210, 200), a branch off the side of the
            // intersection, while roads[1] continues straight on.
            roads[2] = t.road(210, 10, 210, 200, 1, 1);
            Intersection x = new Intersection(t.network);
            x.connect(roads[0], true);
            x.connect(roads[1], false);
            x.connect(roads[2], false);
            CarSource<Agent> source = t.source(roads[0], 3, 5);
            CarMoveTo<Agent> move = t.add(new CarMoveTo<Agent>(t.getEngine(), t, null) {
                @Override
                public Road road(Agent car) {
                    // Every car is aimed at the side branch, so at the fork its route must turn
                    // rather than go straight.
                    return roads[2];
                }

                @Override
                public void onEnter(Agent car) {
                    // The block fills t.times itself with the entry time and a NaN end that onExit
                    // replaces; m.finished() is then checked against it.
                    t.times.put(car, new double[]{time(), Double.NaN});
                }

                @Override
                public void onExit(Agent car) {
                    t.times.get(car)[1] = time();
                    // getRoad at exit names the road the car finished on, which the assert
                    // compares with the target.
                    arrivedOn.add(CarExtensions.getCarExtension(car).getRoad());
                }
            });
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
            t.createBlocks();
            source.out.connect(move.in);
            move.out.connect(dispose.in);
        });
        assertEquals(3, m.finished().size());
        assertEquals(List.of(roads[2], roads[2], roads[2]), arrivedOn);
    }

    @Test
    void aCarWithNoRouteLeavesThroughWayNotFoundAndTakesAnotherTarget() {
        int[] notFound = new int[1];
        RoadTestModel m = RoadTestModel.run(100, t -> {
            Road a = t.road(0, 0, 200, 0, 1, 1);
            // b runs parallel to a, 100 apart, and no intersection joins them, so there is no
            // route from a to b.
            Road b = t.road(0, 100, 200, 100, 1, 1);
            CarSource<Agent> source = t.source(a, 2, 5);
            CarMoveTo<Agent> toB = t.add(new CarMoveTo<Agent>(t.getEngine(), t, null) {
                @Override
                public Road road(Agent car) {
                    return b;
                }

                @Override
                public void onWayNotFound(Agent car) {
                    notFound[0]++;
                }
            });
            CarMoveTo<Agent> toA = t.moveTo(a);
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
            t.createBlocks();
            source.out.connect(toB.in);
            // Cars that cannot reach b leave through outWayNotFound, and toA gives each of them a
            // target on the road it is on.
            toB.outWayNotFound.connect(toA.in);
            toA.out.connect(dispose.in);
        });
        // Both cars report the missing route once each and still finish through toA.
        assertEquals(2, notFound[0]);
        assertEquals(2, m.finished().size());
    }

    @Test
    void aFasterCarFollowsASlowerOneOnASingleLane() {
        RoadTestModel m = RoadTestModel.run(100, t -> {
            Road road = t.road(0, 0, 300, 0, 1, 1);
            CarSource<Agent> source = t.add(new CarSource<Agent>(t.getEngine(), t, null) {
                @Override
                public Road road(Agent car) {
                    return road;
                }

                @Override
                public double interarrivalTime() {
                    return 2;
                }

                @Override
                public double initialSpeed(Agent car) {
                    // count() is 0 only while the first car is made, so the first car gets 30 km/h
                    // and the second 60 km/h, for both initial and preferred speed.
                    return count() == 0 ? 30 : 60;
                }

                @Override
                public double preferredSpeed(Agent car) {
                    return count() == 0 ? 30 : 60;
                }
            });
            // With limitArrivals set, maxArrivals stops the source after two cars.
            source.limitArrivals = true;
            source.maxArrivals = 2;
            CarMoveTo<Agent> move = t.moveTo(road);
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
            t.createBlocks();
            source.out.connect(move.in);
            move.out.connect(dispose.in);
        });
        List<double[]> done = m.finished();
        assertEquals(2, done.size());
        // The first needs 36 s at 30 km/h; the second cannot pass it, so it arrives after it and
        // takes longer than its own 18 s.
        assertTrue(done.get(1)[1] > done.get(0)[1] && done.get(1)[1] - done.get(1)[0] > 30, done.get(0)[1] + " " + done.get(1)[1]);
    }

    @Test
    void denseCarsWaitAtTheEntryUntilTheyCanStopBehindTheCarAhead() {
        RoadTestModel m = RoadTestModel.run(100, t -> {
            Road road = t.road(0, 0, 300, 0, 1, 1);
            CarSource<Agent> source = t.source(road, 10, 2);
            CarMoveTo<Agent> move = t.moveTo(road);
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
            t.createBlocks();
            source.out.connect(move.in);
            move.out.connect(dispose.in);
        });
        // Put on the lane every 2 s at 60 km/h, 33 m apart, each would run into the car ahead
        // braking for it and they would stand locked together; waiting for room, all get through.
        assertEquals(10, m.finished().size());
    }

    @Test
    void carsParkInTheParkingLotThenLeaveItForTheRoadEnd() {
        ParkingLot[] lot = new ParkingLot[1];
        CarMoveTo<?>[] moves = new CarMoveTo<?>[2];
        RoadTestModel m = RoadTestModel.run(200, t -> {
            Road road = t.road(0, 0, 300, 0, 1, 1);
            // The lot sits at 100 m on the forward side, with four spaces, as the nFree assert at
            // the end reads them.
            lot[0] = new ParkingLot(road, 1000, true, 4, 25, 50);
            CarSource<Agent> source = t.source(road, 3, 5);
            CarMoveTo<Agent> park = t.add(new CarMoveTo<Agent>(t.getEngine(), t, null) {
                @Override
                public ParkingLot parkingLot(Agent car) {
                    return lot[0];
                }
            });
            // movesTo makes the block drive into the lot that parkingLot returns instead of to a
            // road end; like every setting here, it is set after add and before createBlocks.
            park.movesTo = CarMoveTo.PARKING_LOT;
            CarMoveTo<Agent> leave = t.moveTo(road);
            moves[0] = park;
            moves[1] = leave;
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
            t.createBlocks();
            source.out.connect(park.in);
            park.out.connect(leave.in);
            leave.out.connect(dispose.in);
        });
        // Each car parks (a space taken until it leaves) and then drives from the lot to the road end.
        assertEquals(3, m.finished().size());
        // All four spaces are free again, so each car gave its space back when the leave block
        // took it out of the lot.
        assertEquals(4, lot[0].getDataSource().nFree());
        for (double[] t : m.finished()) {
            assertTrue(t[1] > t[0], t[0] + " -> " + t[1]);
        }
    }

    @Test
    void carsParkThenStopAtABusStopOnTheSameLane() {
        List<Boolean> stopped = new java.util.ArrayList<>();
        RoadTestModel m = RoadTestModel.run(200, t -> {
            Road road = t.road(0, 0, 300, 0, 1, 1);
            // the lot, made after the stop, splits the lane's segment that holds the stop's part
            BusStop stop = new BusStop(road, 2000, 300, true);
            ParkingLot lot = new ParkingLot(road, 1000, true, 4, 25, 50);
            CarSource<Agent> source = t.source(road, 2, 5);
            CarMoveTo<Agent> park = t.add(new CarMoveTo<Agent>(t.getEngine(), t, null) {
                @Override
                public ParkingLot parkingLot(Agent car) {
                    return lot;
                }
            });
            park.movesTo = CarMoveTo.PARKING_LOT;
            CarMoveTo<Agent> toStop = t.add(new CarMoveTo<Agent>(t.getEngine(), t, null) {
                @Override
                public BusStop busStop(Agent car) {
                    return stop;
                }

                @Override
                public void onExit(Agent car) {
                    // This is true only when the car stands at this very stop, so two trues show
                    // that both cars reached it after leaving the lot.
                    stopped.add(CarExtensions.getCarExtension(car).getCar().getBusStop() == stop);
                }
            });
            toStop.movesTo = CarMoveTo.BUS_STOP;
            CarMoveTo<Agent> leave = t.moveTo(road);
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
            t.createBlocks();
            source.out.connect(park.in);
            park.out.connect(toStop.in);
            toStop.out.connect(leave.in);
            leave.out.connect(dispose.in);
        });
        assertEquals(List.of(true, true), stopped);
        assertEquals(2, m.finished().size());
    }

    @Test
    void aCarEntersTheGivenLaneOfTheGivenDirection() {
        List<Integer> lanes = new java.util.ArrayList<>();
        List<Boolean> forward = new java.util.ArrayList<>();
        RoadTestModel.run(60, t -> {
            // The road has two lanes in each direction.
            Road road = t.road(0, 0, 200, 0, 2, 2);
            CarSource<Agent> source = t.add(new CarSource<Agent>(t.getEngine(), t, null) {
                @Override
                public Road road(Agent car) {
                    return road;
                }

                @Override
                public int laneIndex(Agent car) {
                    return 1;
                }
            });
            // With isRandomLane off the source uses laneIndex, and laneDirection picks the
            // backward side, so the car is put in backward lane 1.
            source.isRandomLane = false;
            source.laneDirection = CarEnter.BACKWARD_LANE;
            source.limitArrivals = true;
            source.maxArrivals = 1;
            CarMoveTo<Agent> move = t.add(new CarMoveTo<Agent>(t.getEngine(), t, null) {
                @Override
                public Road road(Agent car) {
                    return road;
                }

                @Override
                public void onExit(Agent car) {
                    lanes.add(CarExtensions.getCarExtension(car).getLaneIndex());
                    forward.add(CarExtensions.getCarExtension(car).isOnForwardSide());
                }
            });
            // The target is the end of the backward lanes, the way the car is already heading.
            move.destination = CarMoveTo.END_OF_BACKWARD_LANE;
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
            t.createBlocks();
            source.out.connect(move.in);
            move.out.connect(dispose.in);
        });
        // It drove the backward lanes to their end, in lane 1, where it was put.
        assertEquals(List.of(1), lanes);
        assertEquals(List.of(false), forward);
    }

    @Test
    void carsStopAtTheBusStopThenGoOn() {
        BusStop[] stop = new BusStop[1];
        int[] waiting = new int[1];
        List<Double> stoppedAt = new java.util.ArrayList<>();
        RoadTestModel m = RoadTestModel.run(200, t -> {
            Road road = t.road(0, 0, 300, 0, 1, 1);
            stop[0] = new BusStop(road, 1000, 300, true);
            // At 35 s this reads how many cars the stop holds; the assert below expects all three
            // then.
            t.getEngine().schedule(35, () -> waiting[0] = stop[0].getDataSource().nCars());
            CarSource<Agent> source = t.source(road, 3, 5);
            CarMoveTo<Agent> toStop = t.add(new CarMoveTo<Agent>(t.getEngine(), t, null) {
                @Override
                public BusStop busStop(Agent car) {
                    return stop[0];
                }

                @Override
                public void onExit(Agent car) {
                    Car_xjal c = CarExtensions.getCarExtension(car).getCar();
                    // currentPosition is read at ten units to the metre, so X / 10 gives metres
                    // along this east-running road. NaN marks a car not at this stop and fails the
                    // range check below, since every comparison with NaN is false.
                    stoppedAt.add(c.getBusStop() == stop[0] ? c.currentPosition().getX() / 10 : Double.NaN);
                }
            });
            toStop.movesTo = CarMoveTo.BUS_STOP;
            // The Delay holds each car 20 s at the stop before the onward move.
            Delay<Agent> dwell = t.add(new Delay<Agent>(t.getEngine(), t, null) {
                @Override
                public double delayTime(Agent car) {
                    return 20;
                }
            });
            CarMoveTo<Agent> onward = t.moveTo(road);
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
            t.createBlocks();
            source.out.connect(toStop.in);
            toStop.out.connect(dwell.in);
            dwell.out.connect(onward.in);
            onward.out.connect(dispose.in);
        });
        // Each stops in the bay beside the lane, 100 to 130 m along the road (the later ones wait
        // behind it for their turn), waits there and drives on to the road end.
        assertEquals(3, stoppedAt.size());
        for (double x : stoppedAt) {
            assertTrue(x > 100 && x < 130, "stopped at " + x);
        }
        assertEquals(3, waiting[0]);
        assertEquals(3, m.finished().size());
        // The stop holds no car at the end, so every car left it.
        assertEquals(0, stop[0].getDataSource().nCars());
    }

    @Test
    void aCarStopsBeforeItsTargetStopLineThenGoesOn() {
        List<Double> stoppedAt = new java.util.ArrayList<>();
        RoadTestModel m = RoadTestModel.run(100, t -> {
            Road road = t.road(0, 0, 300, 0, 1, 1);
            // Offset 2000 puts the line at 200 m, 100 m before the road end.
            StopLine<Agent> line = new StopLine<>(road, 2000, true);
            CarSource<Agent> source = t.source(road, 1, 5);
            CarMoveTo<Agent> toLine = t.add(new CarMoveTo<Agent>(t.getEngine(), t, null) {
                @Override
                public StopLine<?> stopLine(Agent car) {
                    return line;
                }

                @Override
                public void onExit(Agent car) {
                    stoppedAt.add(CarExtensions.getCarExtension(car).getCar().currentPosition().getX() / 10);
                    // Speed is stored next to the position so the assert can check that the car
                    // truly stands.
                    stoppedAt.add(CarExtensions.getCarExtension(car).getSpeed());
                }
            });
            toLine.movesTo = CarMoveTo.STOP_LINE;
            // STOP_BEFORE_STOP_LINE ends the block with the car standing short of the line, at
            // most 10 m before it, as the assert bounds it.
            toLine.stopLineBehavior = CarMoveTo.STOP_BEFORE_STOP_LINE;
            Delay<Agent> wait = t.add(new Delay<Agent>(t.getEngine(), t, null) {
                @Override
                public double delayTime(Agent car) {
                    return 10;
                }
            });
            CarMoveTo<Agent> onward = t.moveTo(road);
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
            t.createBlocks();
            source.out.connect(toLine.in);
            toLine.out.connect(wait.in);
            wait.out.connect(onward.in);
            onward.out.connect(dispose.in);
        });
        // It stands just before the line at 200 m, waits and drives the last 100 m.
        assertEquals(2, stoppedAt.size(), "" + stoppedAt);
        assertTrue(stoppedAt.get(0) > 190 && stoppedAt.get(0) <= 200 && stoppedAt.get(1) == 0, "" + stoppedAt);
        assertEquals(1, m.finished().size());
    }

    @Test
    void aCarGivesWayAtACrossingToTheCarOnItsRight() {
        double[] arrived = new double[2];
        RoadTestModel.run(100, t -> {
            // A runs east, B south; their ways through the intersection cross 208.25 m from
            // either start, where both cars come at once.
            Road a = t.road(0, 0, 200, 0, 1, 0), a2 = t.road(220, 0, 400, 0, 1, 0);
            Road b = t.road(210, -206.5, 210, -10, 1, 0), b2 = t.road(210, 10, 210, 200, 1, 0);
            Intersection x = new Intersection(t.network);
            x.connect(a, true);
            x.connect(a2, false);
            x.connect(b, true);
            x.connect(b2, false);
            // Connections are gathered as Runnables and run after createBlocks, because the blocks
            // are made inside the loop but are wired only once createBlocks has run.
            List<Runnable> connections = new java.util.ArrayList<>();
            Road[][] routes = {{a, a2}, {b, b2}};
            for (int i = 0; i < 2; i++) {
                Road[] route = routes[i];
                int index = i;
                // Each road gets one car, and both enter at 0 s so that they meet at the crossing
                // point.
                CarSource<Agent> source = t.source(route[0], 1, 5);
                CarMoveTo<Agent> move = t.add(new CarMoveTo<Agent>(t.getEngine(), t, null) {
                    @Override
                    public Road road(Agent car) {
                        return route[1];
                    }

                    @Override
                    public void onExit(Agent car) {
                        arrived[index] = time();
                    }
                });
                CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
                connections.add(() -> {
                    source.out.connect(move.in);
                    move.out.connect(dispose.in);
                });
            }
            t.createBlocks();
            connections.forEach(Runnable::run);
        });
        // The car on A, to the right of the one on B, drives its 400 m through at 60 km/h; the
        // one on B slows down to let it pass and takes longer than its 406.5 m need.
        assertEquals(24, arrived[0], 1e-6);
        // 406.5 / 16.67 = 24.39 s is B's free-run time; the 0.2 s margin asks for a real slowdown,
        // not rounding.
        assertTrue(arrived[1] > 406.5 / (60 / 3.6) + 0.2, "" + arrived[1]);
    }

    @Test
    void aCarReachingItsRoadEndAtATrafficUpdateLeavesThere() {
        List<Double> left = new java.util.ArrayList<>();
        int[] disposed = new int[1];
        RoadTestModel.run(60, t -> {
            // The road is 180 m long with two lanes each way; the cars use backward lane 1.
            Road road = t.road(0, 0, 180, 0, 2, 2);
            CarSource<Agent> source = t.add(new CarSource<Agent>(t.getEngine(), t, null) {
                @Override
                public Road road(Agent car) {
                    return road;
                }

                @Override
                public double interarrivalTime() {
                    return 5;
                }

                @Override
                public int laneIndex(Agent car) {
                    return 1;
                }

                @Override
                public double initialSpeed(Agent car) {
                    // 36 km/h is 10 m/s, so the 180 m take exactly 18 s.
                    return 36;
                }

                @Override
                public double preferredSpeed(Agent car) {
                    return 36;
                }
            });
            source.isRandomLane = false;
            source.laneDirection = CarEnter.BACKWARD_LANE;
            source.limitArrivals = true;
            source.maxArrivals = 2;
            CarMoveTo<Agent> move = t.add(new CarMoveTo<Agent>(t.getEngine(), t, null) {
                @Override
                public Road road(Agent car) {
                    return road;
                }

                @Override
                public void onExit(Agent car) {
                    left.add(time());
                }
            });
            move.destination = CarMoveTo.END_OF_BACKWARD_LANE;
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null) {
                @Override
                public void onEnter(Agent car) {
                    // Counting in onEnter shows that each car reached the dispose block exactly
                    // once.
                    disposed[0]++;
                }
            });
            t.createBlocks();
            source.out.connect(move.in);
            move.out.connect(dispose.in);
        });
        // 180 m at 36 km/h: each car reaches the end on the 0.25 s update grid, 18 s after it entered.
        assertEquals(List.of(18.0, 23.0), left);
        assertEquals(2, disposed[0]);
    }

    @Test
    void aCarEnteringAOneWayRoadIsOnItsForwardSideAndEntersItOnce() {
        List<Object> seen = new java.util.ArrayList<>();
        int[] markupHooks = new int[2];
        RoadTestModel.run(60, t -> {
            // The road has two forward lanes and no backward lane.
            Road road = t.road(0, 0, 200, 0, 2, 0);
            RoadNetworkDescriptor descriptor = new RoadNetworkDescriptor() {
                @Override
                public void onEnterMarkup(Agent car, com.miremex.engine.markup.AbstractRoadMarkup markup) {
                    markupHooks[0]++;
                }

                @Override
                public void onExitMarkup(Agent car, com.miremex.engine.markup.AbstractRoadMarkup markup) {
                    markupHooks[1]++;
                }
            };
            // placed as the startup configuration places a network's descriptor, behind the time check
            descriptor.setParametersToDefaultValues();
            descriptor.roadNetwork = t.network;
            CarStartupConf.moveToBlocksPopulation(descriptor, t);
            descriptor.refresh();
            // The descriptor is added to the configuration block list, so its markup hooks are
            // called for the cars.
            t.conf.addBlock(descriptor);
            CarSource<Agent> source = t.source(road, 1, 5);
            CarMoveTo<Agent> move = t.add(new CarMoveTo<Agent>(t.getEngine(), t, null) {
                @Override
                public Road road(Agent car) {
                    return road;
                }

                @Override
                public void onEnter(Agent car) {
                    // Read on entry: the car must be on the forward side, with one car counted on
                    // that side and none on the empty backward side.
                    seen.add(CarExtensions.getCarExtension(car).isOnForwardSide());
                    seen.add(road.getDataSource().nCars(true));
                    seen.add(road.getDataSource().nCars(false));
                }
            });
            CarDispose<Agent> dispose = t.add(new CarDispose<Agent>(t.getEngine(), t, null));
            t.createBlocks();
            source.out.connect(move.in);
            move.out.connect(dispose.in);
        });
        assertEquals(List.of(true, 1, 0), seen);
        // One call each to the enter and exit hooks shows that the car's single entry and exit
        // were each reported once.
        assertEquals(1, markupHooks[0], "entered");
        assertEquals(1, markupHooks[1], "exited");
    }
}
