package com.miremex.libraries.material_handling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Engine;
import com.miremex.engine.Point;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.RectangularNode;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.InitialLocationType;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourceUnitTask;
import com.miremex.libraries.processmodeling.Sink;
import com.miremex.libraries.processmodeling.Source;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Transporters: a fleet with its homes in a depot (a 4 m square node around (-2, 0) m), a path
 * {@code ab} from the depot to point b (20, 0) m and a path {@code bc} on to point c (20, 10) m.
 * Loads appear at b, one every 5 s; SeizeTransporter sends a transporter to the load,
 * MoveByTransporter carries it to c and ReleaseTransporter sends the transporter home. The
 * transporters' movement is updated on the event executor, whose licence check refuses on the
 * stand-in engine; the tests run behind it (LiftRobotTestSupport.runBehindCheck).
 */
class TransporterTest {

    private static final double EPS = 0.05;

    static final class Yard extends Agent implements AgentConstants {
        int transporters = 2, loads = 1;
        double interarrival = 5;
        boolean freeSpace;
        /** Loads are carried 8 m along bc (a path offset, not the node c); there the transporter stays. */
        boolean toPathOffset;
        double maintenanceEvery;
        final Map<String, List<Double>> log = new LinkedHashMap<>();
        final List<Agent> seized = new ArrayList<>();
        Level level;
        MHLSettings settings;
        RectangularNode<Agent> depot;
        PointNode b, c;
        final Path ab = new Path(), bc = new Path();
        TransporterFleet<Agent, Agent> fleet;
        Source<Agent> source;
        SeizeTransporter<Agent> seize;
        MoveByTransporter<Agent> move;
        ReleaseTransporter<Agent> release;
        Sink<Agent> sink;

        Yard() {
            super(new Engine(1), null, null);
        }

        void record(String what) {
            log.computeIfAbsent(what, k -> new ArrayList<>()).add(time());
        }

        List<Double> times(String what) {
            return log.getOrDefault(what, new ArrayList<>());
        }

        @Override
        public Level[] getLevels() {
            return new Level[] {level};
        }

        @Override
        public void doCreate() {
            double px = toPixels(1, METER);
            depot = new RectangularNode<>(-4 * px, -2 * px, 4 * px, 4 * px);
            b = new PointNode(20 * px, 0, px);
            c = new PointNode(20 * px, 10 * px, px);
            ab.addSegment(new MarkupSegmentLine(0, 0, 0, b.getX(), 0, 0));
            bc.addSegment(new MarkupSegmentLine(b.getX(), 0, 0, c.getX(), c.getY(), 0));
            level = new Level(this, "level", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
            level.addAll(new Network(depot, b, c, ab, bc));
            level.initialize();
            settings = new MHLSettings(getEngine(), this, null);
            settings.setParametersToDefaultValues();
            settings.createAsEmbedded();
            Downtime<Agent> maintenance = new Downtime<Agent>(getEngine(), this, null) {
                @Override
                public double totalTimeToOccurrence(Agent unit) {
                    return maintenanceEvery;
                }

                @Override
                public double taskDuration(Agent unit) {
                    return 10;
                }

                @Override
                public Node downtimeDestinationNode(Agent unit) {
                    return c;
                }

                @Override
                public void onStart(Agent unit, ResourceUnitTask task) {
                    record("maintenance of " + unit.getId() + " at " + Math.round(unit.getX() / px) + ", " + Math.round(unit.getY() / px));
                }
            };
            maintenance.activityType = Downtime.ActivityType.ACTIVITY_MAINTENANCE;
            maintenance.moveBeforeDowntime = Downtime.MBD_MOVE_TO_DESTINATION;
            fleet = new TransporterFleet<Agent, Agent>(getEngine(), this, null);
            source = new Source<Agent>(getEngine(), this, null) {
                @Override
                public double interarrivalTime() {
                    return interarrival;
                }

                @Override
                public double locationX(Agent load) {
                    return b.getX();
                }

                @Override
                public Level locationLevel(Agent load) {
                    return level;
                }

                @Override
                public INetwork locationNetwork(Agent load) {
                    return b.getNetwork();
                }
            };
            seize = new SeizeTransporter<Agent>(getEngine(), this, null) {
                @Override
                public TransporterFleet fleet(Agent load) {
                    return fleet;
                }

                @Override
                public void onSeizeTransporter(Agent load, Agent transporter) {
                    seized.add(transporter);
                    record("seized");
                }
            };
            move = new MoveByTransporter<Agent>(getEngine(), this, null) {
                @Override
                public Node destinationNode(Agent load, Agent transporter) {
                    return c;
                }

                @Override
                public Path destinationPath(Agent load, Agent transporter) {
                    return bc;
                }

                @Override
                public double destinationPathOffset(Agent load, Agent transporter) {
                    return 8;
                }

                @Override
                public void onEnter(Agent load) {
                    record("carried");
                }
            };
            release = new ReleaseTransporter<Agent>(getEngine(), this, null) {
                @Override
                public TransporterReleaseMovingPolicy movingPolicy(Agent load) {
                    return toPathOffset ? MP_STAYS_WHERE_IT_IS : super.movingPolicy(load);
                }

                @Override
                public void onReleaseTransporter(Agent load, Agent transporter) {
                    record("released at " + Math.round(load.getX() / px) + ", " + Math.round(load.getY() / px));
                }
            };
            sink = new Sink<>(getEngine(), this, null);
            for (Agent block : blocks()) {
                block.setParametersToDefaultValues();
            }
            fleet.capacity = transporters;
            fleet.homeNodes = new Node[] {depot};
            if (freeSpace) {
                fleet.navigationType = TransporterFleet.FREE_SPACE_NAVIGATION;
            }
            if (maintenanceEvery > 0) {
                fleet.downtimes = new Downtime[] {maintenance};
                maintenance.resourcePools = new ResourcePool<?>[] {fleet.resourcePool};
            }
            source.arrivalType = Source.INTERARRIVAL_TIME;
            source.limitArrivals = true;
            source.maxArrivals = loads;
            source.locationType = InitialLocationType.LOCATION_XYZ;
            source.locationXYZInNetwork = true;
            move.destinationType = toPathOffset ? MoveByTransporter.DEST_PATH : MoveByTransporter.DEST_NODE;
            move.seizeTransporter = false;
            move.releaseTransporter = false;
            for (Agent block : blocks()) {
                block.createAsEmbedded();
            }
            source.out.connect(seize.in);
            seize.out.connect(move.in);
            move.out.connect(release.in);
            release.out.connect(sink.in);
        }

        private Agent[] blocks() {
            return new Agent[] {fleet, source, seize, move, release, sink};
        }

        @Override
        public void doStart() {
            settings.startAsEmbedded();
            for (Agent block : blocks()) {
                block.startAsEmbedded();
            }
        }

        Yard begin() {
            getEngine().setStopTime(1000);
            getEngine().start(this);
            return this;
        }

        Yard runTo(double until) {
            LiftRobotTestSupport.runBehindCheck(this, settings.getEventExecutor(), until);
            return this;
        }

        Agent transporter(int index) {
            return fleet.resourcePool.getUnits().get(index);
        }

        TransporterState state(int index) {
            return TransporterExtension.ext(transporter(index)).getState();
        }

        void assertAt(int index, double x, double y) {
            double px = toPixels(1, METER);
            assertEquals(x, transporter(index).getX() / px, EPS, "x of transporter " + index);
            assertEquals(y, transporter(index).getY() / px, EPS, "y of transporter " + index);
        }
    }

    private static void assertTimes(List<Double> expected, List<Double> actual) {
        assertEquals(expected.size(), actual.size(), "times " + actual);
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), actual.get(i), EPS, "times " + actual);
        }
    }

    @Test
    void theFleetPlacesItsTransportersAtHomeAndSendsThemToTheirMaintenance() {
        Yard yard = new Yard();
        yard.loads = 0;
        yard.maintenanceEvery = 5;
        yard.begin();
        // two homes side by side in the depot
        yard.assertAt(0, -3, 0);
        yard.assertAt(1, -1, 0);

        yard.runTo(20);
        // at 5 s both set off for the downtime destination c, along ab and bc
        assertEquals(TransporterState.MAINTENANCE, yard.state(1));
        assertTrue(yard.transporter(1).getX() > 10 * yard.toPixels(1, AgentConstants.METER), "on its way");

        yard.runTo(48);
        // 31 m at 1 m/s (1 m/s2 up and down): the maintenance starts at c and lasts 10 s; the
        // other transporter waits behind it on bc
        assertTimes(List.of(37.0), yard.times("maintenance of " + yard.transporter(1).getId() + " at 20, 10"));
        assertEquals(TransporterState.IDLE, yard.state(1));
        assertEquals(TransporterState.MAINTENANCE, yard.state(0));
    }

    @Test
    void aLoadSeizesTheNearestTransporterIsCarriedAndReleasesIt() {
        Yard yard = new Yard().begin();

        yard.runTo(70);

        // the load at b seizes the transporter nearer to it (the second home, 21 m away), which
        // reaches it at 22 s, carries it 10 m to c and goes home; the other stays at home
        assertSame(yard.transporter(1), yard.seized.get(0));
        assertTimes(List.of(0.0), yard.times("seized"));
        assertTimes(List.of(22.0), yard.times("carried"));
        assertTimes(List.of(33.0), yard.times("released at 20, 10"));
        assertEquals(1, yard.sink.count());
        assertEquals(TransporterState.IDLE, yard.state(1));
        yard.assertAt(1, -1, 0);
        yard.assertAt(0, -3, 0);
    }

    @Test
    void aPathGuidedRouteRunsAlongThePathsToItsTarget() {
        Yard yard = new Yard();
        yard.loads = 0;
        yard.begin();
        Agent transporter = yard.transporter(1);

        RouteLink route = yard.settings.getTransporterControl().findFleetRoute(transporter,
                TransporterExtension.ext(transporter).getCurrentLocation(), new LocationNode(yard.c));

        // out of the depot onto ab, then bc to c: 1 + 20 + 10 m
        List<Object> elements = new ArrayList<>();
        for (IMovement movement : route.getRouteData().getMovements()) {
            if (movement.getNetworkElement() instanceof Path) {
                elements.add(movement.getNetworkElement());
            }
        }
        assertEquals(List.of(yard.ab, yard.bc), elements);
        assertEquals(31, route.getRouteData().distance(AgentConstants.METER), EPS);
    }

    @Test
    void aPathGuidedRouteWithoutMovementsLeavesNoRouteAhead() {
        Yard yard = new Yard();
        yard.loads = 0;
        yard.begin();
        Agent transporter = yard.transporter(1);
        ILocation here = TransporterExtension.ext(transporter).getCurrentLocation();

        // already at its target: the route holds no movements, so none are left ahead
        CommandRegistry.get(transporter).add(new LineGuidedSendToCommand(transporter, new RouteLink(here, here, new RouteData())) {
            void onStart() {}
            void onArrival() {}
            void onCancel() {}
            void enterLocation(ILocation location) {}
            void enterArea(AreaNode<?> area) {}
        });
        assertEquals(0, TransporterExtension.ext(transporter).getRouteData().size());
    }

    @Test
    void aFreeSpaceTransporterDrivesStraightAcrossTheLevel() {
        Yard yard = new Yard();
        yard.freeSpace = true;
        yard.begin();

        yard.runTo(46);

        // it drives to the load, carries it to c and heads home straight across, off the paths
        assertTimes(List.of(21.8), yard.times("carried"));
        assertTimes(List.of(32.6), yard.times("released at 20, 10"));
        assertEquals(TransporterState.GOING_HOME, yard.state(1));
        double px = yard.toPixels(1, AgentConstants.METER);
        double x = yard.transporter(1).getX() / px, y = yard.transporter(1).getY() / px;
        assertTrue(x > 1 && x < 19 && y > 1 && y < 9, "between the paths: " + x + ", " + y);

        yard.runTo(65);
        assertEquals(TransporterState.IDLE, yard.state(1));
        yard.assertAt(1, -1, 0);
    }

    @Test
    void aFreeSpaceTransportersNewDecelerationIsTheBrakingItStopsWith() {
        Yard yard = new Yard();
        yard.freeSpace = true;
        yard.begin();
        TransporterExtension.ext(yard.transporter(1)).setDeceleration(0.25, AgentConstants.MPS_SQ);

        yard.runTo(46);

        // braking at 0.25 m/s2 in place of 1 m/s2, it slows down from farther off before the load
        // and before c: each stop costs it a second more than at 1 m/s2 (21.8 and 32.6 s)
        assertTimes(List.of(22.8), yard.times("carried"));
        assertTimes(List.of(34.6), yard.times("released at 20, 10"));
    }

    @Test
    void aFreeSpaceTransportersNewMaximumSpeedIsTheSpeedItDrivesAt() {
        Yard yard = new Yard();
        yard.freeSpace = true;
        yard.begin();
        TransporterExtension.ext(yard.transporter(1)).setMaximumSpeed(2, AgentConstants.MPS);

        yard.runTo(46);

        // at up to 2 m/s in place of 1 m/s it reaches the load and c sooner (21.8 and 32.6 s at
        // 1 m/s)
        assertTimes(List.of(12.6), yard.times("carried"));
        assertTimes(List.of(19.7), yard.times("released at 20, 10"));
    }

    @Test
    void aFreeSpaceRouteWithoutMovementsLeavesNoRouteAhead() {
        Yard yard = new Yard();
        yard.freeSpace = true;
        yard.loads = 0;
        yard.begin();
        Agent transporter = yard.transporter(1);
        ILocation here = TransporterExtension.ext(transporter).getCurrentLocation();

        // already at its target: the route holds no movements, so none are left ahead
        CommandRegistry.get(transporter).add(new FreeSpaceSendToCommand(transporter, new RouteLink(here, here, new RouteData())) {
            void onStart() {}
            void onArrival() {}
            void onCancel() {}
            void onStop() {}
            void enterLocation(ILocation location) {}
            void enterArea(AreaNode<?> area) {}
        });
        assertEquals(0, TransporterExtension.ext(transporter).getRouteData().size());
    }

    @Test
    void aLoadArrivingWhileItsTransporterGoesHomeTurnsItBack() {
        Yard yard = new Yard();
        yard.transporters = 1;
        yard.loads = 2;
        yard.interarrival = 40;
        yard.begin();

        yard.runTo(70);

        // released at c at 34 s, the transporter is 6 m down bc on its way home when the second
        // load seizes it: it leaves the trip home, picks the load up at b and carries it to c
        assertTimes(List.of(0.0, 40.0), yard.times("seized"));
        assertTimes(List.of(23.0, 45.0), yard.times("carried"));
        assertTimes(List.of(34.0, 56.0), yard.times("released at 20, 10"));
        assertEquals(2, yard.sink.count());
    }

    @Test
    void aReleasedTransporterGoesStraightToAWaitingLoad() {
        Yard yard = new Yard();
        yard.transporters = 1;
        yard.loads = 2;
        yard.interarrival = 3;
        yard.begin();

        yard.runTo(70);

        // the second load waits from 3 s: released at c at 34 s, the transporter goes home only
        // if there are no other tasks, so it turns to that load at once
        assertTimes(List.of(0.0, 34.0), yard.times("seized"));
        assertTimes(List.of(23.0, 45.0), yard.times("carried"));
        assertEquals(2, yard.sink.count());
    }

    @Test
    void lineGuidedTransportersMeetingHeadOnStopShortOfEachOther() {
        Yard yard = new Yard();
        yard.loads = 2;
        yard.begin();

        yard.runTo(40);
        // the first back from c meets the second carrying its load up bc: both stand 2 m apart
        yard.assertAt(0, 20, 6);
        yard.assertAt(1, 20, 8);
        yard.runTo(45);
        yard.assertAt(0, 20, 6);
        yard.assertAt(1, 20, 8);

        // then one gives way and both loads are delivered
        yard.runTo(60);
        assertEquals(2, yard.sink.count());
    }

    @Test
    void aTransporterLetThroughAfterAHeadOnMeetingGoesOn() {
        Yard yard = new Yard();
        yard.loads = 3;
        yard.begin();

        yard.runTo(100);

        // the third load, seized at 33 s, is carried up bc from 58.6 s and meets the other
        // transporter coming down head-on: one gives way after the collision timeout (10 s) and the
        // other goes on (a moving transporter answered speed 0, and the one let through waited out
        // the timeout again: 95.42 s)
        assertTimes(List.of(33.0, 51.1, 84.82), yard.times("released at 20, 10"));
    }

    @Test
    void aTransporterStopsItsCargoAheadOfItShortOfAPathOffsetTarget() {
        Yard yard = new Yard();
        yard.toPathOffset = true;
        yard.begin();
        for (int i = 0; i < 2; i++) {
            TransporterExtension.ext(yard.transporter(i)).setCargoPosition(2, 0, 0, AgentConstants.METER);
        }

        yard.runTo(40);

        // the cargo rides 2 m ahead of the transporter, so it stops 6 m along bc, 2 m short of the
        // target 8 m along it
        yard.assertAt(1, 20, 6);
        assertEquals(1, yard.sink.count());
    }

    @Test
    void anAreaNodeAddedToALevelGridPutsItsEdgesIntoTheCellsTheyCross() {
        Yard yard = new Yard();
        yard.loads = 0;
        yard.begin();
        double px = yard.toPixels(1, AgentConstants.METER);
        // a speed-restricted 10 m square on a level of its own, and a grid of 2 m cells over it
        RectangularNode<Agent> area = new RectangularNode<>(0, 0, 10 * px, 10 * px);
        area.setSpeedRestricted(true);
        Level level = new Level(yard, "area", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
        level.addAll(new Network(area));
        level.initialize();
        LevelGrid grid = new LevelGrid(yard.settings.getLevelSystem(level), 2 * px);

        grid.addAreaNode(area);

        // its bottom edge is found near (5, 0); the middle of the square has no edge
        List<Object> near = new ArrayList<>();
        grid.findConstraintsNear(new Point(5 * px, 0), px).forEachRemaining(c -> near.addAll(c.getUserObjects()));
        assertEquals(List.of(area), near);
        assertFalse(grid.findConstraintsNear(new Point(5 * px, 5 * px), px).hasNext());
    }

    @Test
    void aRouteHoldsItsPathsAndNodesInTheTrackerUntilItIsUnregistered() {
        Yard yard = new Yard();
        yard.loads = 0;
        yard.begin();
        Agent transporter = yard.transporter(1);
        RouteLink route = yard.settings.getTransporterControl().findFleetRoute(transporter,
                TransporterExtension.ext(transporter).getCurrentLocation(), new LocationNode(yard.c));
        TransporterSendToCommand send = new TransporterSendToCommand(transporter, route) {
            @Override
            void onStart() {
            }

            @Override
            void enterLocation(ILocation location) {
            }
        };
        TransporterTracker tracker = new TransporterTracker(yard.settings);

        // registered: the route's paths ab and bc and the node b between them are held for it
        tracker.registerCommands(send);
        assertNotNull(tracker.findPathEntry(yard.ab, transporter));
        assertNotNull(tracker.findPathEntry(yard.bc, transporter));
        assertNotNull(tracker.findNodeEntry(yard.b, transporter));

        // unregistered (the route is cancelled before it starts): none of them is held any more
        tracker.unregisterCommands(send);
        assertNull(tracker.findPathEntry(yard.ab, transporter));
        assertNull(tracker.findPathEntry(yard.bc, transporter));
        assertNull(tracker.findNodeEntry(yard.b, transporter));
    }
}
