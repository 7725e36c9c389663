package com.miremex.libraries.material_handling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.AgentOrientation;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorTransferTable;
import com.miremex.engine.markup.ConveyorTurntable;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.PositionOnConveyor;
import com.miremex.libraries.material_handling.ConveyorTestSupport.Joint;
import com.miremex.libraries.material_handling.ConveyorTestSupport.Line;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Conveyors: ConveyorEnter puts items on conveyor A, Convey carries them over the node onto B (and
 * through B's station) to the target, ConveyorExit takes them off. The licence check refuses the
 * first executor event; the rest runs behind it (ConveyorTestSupport.runBehindCheck).
 */
class ConveyorTest {

    private static final double EPS = 1e-3;

    private static void assertTimes(List<Double> expected, List<Double> actual) {
        assertEquals(expected.size(), actual.size(), "times " + actual);
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), actual.get(i), EPS, "times " + actual);
        }
    }

    @Test
    void theFirstConveyorEventIsRefusedWithTheItemOnItsConveyor() {
        Line line = new Line().begin();

        assertThrows(RuntimeException.class, () -> line.getEngine().runTo(100));

        assertEquals(0, line.time());
        assertTimes(List.of(0.0), line.times("on A"));
        ConveyorItem item = line.item(0);
        assertSame(line.convey.getSettings().getPathController(line.a), item.getPathController());
        assertSame(item.getPathController(), MaterialItemExtension.ext(line.made.get(0)).getPathController());
        assertEquals(0, item.getFrontOffset(), EPS);
        assertNotNull(line.convey.getSettings().getPathController(line.b));
    }

    @Test
    void itemsAreConveyedOverTheNodeToTheTargetAndTakenOff() {
        Line line = new Line().begin();

        assertTrue(ConveyorTestSupport.runBehindCheck(line, 100) > 0);

        // 10 m on A and 8 m on B at 1 m/s
        assertTimes(List.of(0.0, 5.0, 10.0), line.times("on A"));
        assertTimes(List.of(18.0, 23.0, 28.0), line.times("out"));
        assertEquals(3, line.sink.count());
    }

    @Test
    void anItemWaitsToEnterUntilTheItemAheadIsAGapAway() {
        Line line = new Line();
        line.interarrival = 0.5;
        line.begin();

        ConveyorTestSupport.runBehindCheck(line, 100);

        // an item (1 m) enters at offset 0 once the one ahead has its rear 0.2 m past it
        assertTimes(List.of(0.0, 1.2, 2.4), line.times("on A"));
        assertTimes(List.of(18.0, 19.2, 20.4), line.times("out"));
    }

    @Test
    void anItemStopsAtTheStationUntilItIsProcessed() {
        Line line = new Line();
        line.items = 1;
        line.stationLength = 2;
        line.processTime = 5;
        line.begin();

        ConveyorTestSupport.runBehindCheck(line, 17);

        // it reaches the station (4 m on B) at 14 and stops at its end, just short of 6 m
        assertTimes(List.of(14.0), line.times("station started"));
        assertEquals(6, line.item(0).getFrontOffset(), EPS);
        assertSame(line.b, line.item(0).getConveyorPath());

        ConveyorTestSupport.runBehindCheck(line, 100);
        assertTimes(List.of(19.0), line.times("station finished"));
        assertTimes(List.of(21.0), line.times("out"));
    }

    @Test
    void itemsBehindAStoppedItemQueueAGapApart() {
        Line line = new Line();
        line.interarrival = 0.5;
        line.stationLength = 2;
        line.processTime = 10;
        line.begin();

        ConveyorTestSupport.runBehindCheck(line, 20);

        // the first is processed in the station (front at 6 m on B), the second waits at the
        // station's entry (4 m) and the third 0.2 m behind it
        assertEquals(6, line.item(0).getFrontOffset(), EPS);
        assertEquals(4, line.item(1).getFrontOffset(), EPS);
        assertEquals(2.8, line.item(2).getFrontOffset(), EPS);
        for (int i = 0; i < 3; i++) {
            assertSame(line.b, line.item(i).getConveyorPath());
        }

        // each is processed once the one ahead has left the station
        ConveyorTestSupport.runBehindCheck(line, 200);
        assertTimes(List.of(24.0, 35.0, 46.0), line.times("station finished"));
        assertEquals(3, line.sink.count());
    }

    @Test
    void aBatchStationProcessesItsItemsWhenFullWhileTheNextWaitsOutside() {
        Line line = new Line();
        line.stationLength = 3;
        line.stationCapacity = 2;
        line.processingMode = AgentConstants.SIMPLE_STATION_PROCESSING_WHEN_CAPACITY_FULL;
        line.processTime = 5;
        line.begin();
        ConveyorSimpleStationDescriptor<?> station = (ConveyorSimpleStationDescriptor<?>) line.station.getLibraryDescriptor();

        ConveyorTestSupport.runBehindCheck(line, 24);
        // the first two (at 6 m and a gap behind it on B) are processed together from 19.8; the third
        // waits at the station's entry (3 m) and is not processed
        assertTrue(station.isProcessing(line.made.get(0)));
        assertTrue(station.isProcessing(line.made.get(1)));
        assertEquals(3, line.item(2).getFrontOffset(), EPS);
        assertFalse(station.isProcessing(line.made.get(2)));

        // the batch is done at 24.8 and leaves (2 m and 3.2 m on to the target); the third waits for
        // a second item at the station's end
        ConveyorTestSupport.runBehindCheck(line, 100);
        assertTimes(List.of(19.8), line.times("station started"));
        assertTimes(List.of(26.8, 28.0), line.times("out"));
        assertEquals(6, line.item(2).getFrontOffset(), EPS);
    }

    @Test
    void anItemRemovedFromTheConveyIsReportedRemovedOnce() {
        Line line = new Line();
        line.items = 1;
        line.begin();
        ConveyorTestSupport.runBehindCheck(line, 3);

        // taken out while it moves along A
        Agent item = line.made.get(0);
        assertSame(item, line.convey.remove(item));
        assertFalse(line.convey.contains(item));
        assertTimes(List.of(3.0), line.times("removed"));
    }

    @Test
    void anItemTakenOffAsItEntersAStationAtTheConveyorsStartIsNotLeftInTheStation() {
        // the model takes an item off B as its leading edge enters B, where a station begins
        Line line = new Line() {
            @Override
            void conveyor(ConveyorPath<Agent> path, double speed) {
                ConveyorPathDescriptor<Agent> d = new ConveyorPathDescriptor<Agent>(CONVEYOR_TYPE_ROLLER, speed, speed, 1, 1, 1, gap, false) {
                    @Override
                    public void onLeadingEdgeEnter(Agent unit) {
                        if (path == b) {
                            removeAgent(unit);
                        }
                    }
                };
                d.setMarkup(path);
                path.setLibraryDescriptor(d);
                path.setAccumulating(accumulating);
            }
        };
        line.items = 1;
        line.stationAt = 2;
        line.stationLength = 2;
        line.begin();

        ConveyorTestSupport.runBehindCheck(line, 100);

        // taken off at 10, as it reached B and the station's start: it is in neither
        assertTimes(List.of(10.0), line.times("removed"));
        ConveyorSimpleStation_xjal station = (ConveyorSimpleStation_xjal) line.convey.getSettings().getPathController(line.b).getSimpleStations().get(0);
        assertFalse(station.contains(line.made.get(0)));
    }

    @Test
    void aNonAccumulatingConveyorHeldAndReleasedAtTimeZeroConveysItsItem() {
        // a position at A's start, blocked, holds A as the first item is put there at 0; the
        // model unblocks it at 0
        PositionOnConveyorDescriptor<Agent> position = new PositionOnConveyorDescriptor<>();
        Line line = new Line() {
            @Override
            void layout(double px) {
                new PositionOnConveyor<Agent>(a, 0).setLibraryDescriptor(position);
                super.layout(px);
            }
        };
        line.accumulating = false;
        line.items = 1;
        line.begin();
        position.block();
        line.getEngine().schedule(0, position::unblock);

        ConveyorTestSupport.runBehindCheck(line, 100);

        assertTimes(List.of(18.0), line.times("out"));
    }

    @Test
    void aConveyorReportsThatItStartsAndStops() {
        Line line = new Line() {
            @Override
            void conveyor(ConveyorPath<Agent> path, double speed) {
                ConveyorPathDescriptor<Agent> d = new ConveyorPathDescriptor<Agent>(CONVEYOR_TYPE_ROLLER, speed, speed, 1, 1, 1, gap, false) {
                    @Override
                    public void onStarted() {
                        record(path.getName() + " started");
                    }

                    @Override
                    public void onStopped() {
                        record(path.getName() + " stopped");
                    }
                };
                d.setMarkup(path);
                path.setLibraryDescriptor(d);
                path.setAccumulating(accumulating);
            }
        };
        line.items = 1;
        line.begin();
        ConveyorTestSupport.runBehindCheck(line, 3);

        // A runs from the start; stopped at 3, it slows down at 1 m/s2 and stands from 4
        ((ConveyorPathDescriptor<?>) line.a.getLibraryDescriptor()).stop();
        ConveyorTestSupport.runBehindCheck(line, 10);
        assertTimes(List.of(0.0), line.times("A started"));
        assertTimes(List.of(4.0), line.times("A stopped"));
    }

    /** One item conveyed from A over {@code joint} to 8 m on B. */
    private static Line across(Joint joint) {
        Line line = new Line();
        line.joint = joint;
        line.items = 1;
        line.begin();
        return line;
    }

    @Test
    void aTurntableTurnsAnItemFromOneConveyorOntoAnother() {
        Line line = across(Joint.TURNTABLE);

        ConveyorTestSupport.runBehindCheck(line, 15);
        // 1 m from A's end to the table's centre, a quarter turn at 15 RPM (1 s), 1 m on to B, which
        // leaves the table to +y: the item rides it facing forward
        assertSame(line.b, line.item(0).getConveyorPath());
        assertEquals(AgentOrientation.AGENT_ORIENTATION_FRONT, line.item(0).getOrientation());

        ConveyorTestSupport.runBehindCheck(line, 100);
        assertTimes(List.of(21.0), line.times("out"));
        assertEquals(11, line.made.get(0).getX() / line.toPixels(1, AgentConstants.METER), EPS);
        assertEquals(8.5, line.made.get(0).getY() / line.toPixels(1, AgentConstants.METER), EPS);
    }

    @Test
    void aTurntableTurnsBackToItsEntryByTheAngleBetweenThem() {
        // A along +y (5.25 m at 0.8 m/s) to a turntable centred 6 m on (radius 0.75 m, 0.5 m/s,
        // 5 RPM); B leaves it at 45 degrees to A's left
        Line line = new Line() {
            @Override
            void layout(double px) {
                double d = 0.75 * px / Math.sqrt(2);
                a.addSegment(new MarkupSegmentLine(0, 0, 0, 0, 5.25 * px, 0));
                b.addSegment(new MarkupSegmentLine(-d, 6 * px + d, 0, -11 * d, 6 * px + 11 * d, 0));
                conveyor(a, 0.8);
                conveyor(b, 0.8);
                ConveyorTurntable<Agent> table = new ConveyorTurntable<>(0, 6 * px, 0.75 * px);
                table.setLibraryDescriptor(new ConveyorTurntableDescriptor<>(0.5, 5));
                network(table);
            }
        };
        line.items = 2;
        line.interarrival = 1;
        line.target = 4;
        line.itemWidth = 0.6;
        line.begin();

        ConveyorTestSupport.runBehindCheck(line, 100);

        // the first: at the table at 6.5625, 2.5 s to its centre, a turn of pi/4 (1.5 s), 0.5 s onto
        // B and 4 m on it; the second waits at the table until it has turned back by pi/4 (at
        // 12.5625; it turned by 3 pi/4)
        assertTimes(List.of(16.0625, 22.0625), line.times("out"));
    }

    @Test
    void anIdleTransferTableSwitchesBackToItsEntry() {
        // A (5 m at 1 m/s) to a transfer table 1.2 m along it and 1 m across (switching in 2 s);
        // B leaves it to -y at 0.6 m/s
        Line line = new Line() {
            @Override
            void layout(double px) {
                a.addSegment(new MarkupSegmentLine(0, 0, 0, 5 * px, 0, 0));
                b.addSegment(new MarkupSegmentLine(5.6 * px, -0.5 * px, 0, 5.6 * px, -10.5 * px, 0));
                conveyor(a, 1);
                conveyor(b, 0.6);
                ConveyorTransferTable<Agent> table = new ConveyorTransferTable<>(5.6 * px, 0, 0.6 * px, 0.5 * px, 2, true);
                table.setLibraryDescriptor(new ConveyorTransferTableDescriptor<Agent>());
                network(table);
            }
        };
        line.items = 2;
        line.interarrival = 6;
        line.target = 4;
        line.itemWidth = 0.6;
        line.begin();

        ConveyorTestSupport.runBehindCheck(line, 100);

        // the first: at the table at 5, 1.1 m on to its centre, switched over (2 s), 0.2 m across
        // onto B and 4 m on it; the table switches back while idle, so the second, at the table at
        // 11, goes on as the first did (it waited 2 s for the switch back on arrival)
        assertTimes(List.of(15.1, 21.1), line.times("out"));
    }

    @Test
    void aTransferTableMovesAnItemAcrossOntoAnotherConveyor() {
        Line line = across(Joint.TRANSFER_TABLE);

        ConveyorTestSupport.runBehindCheck(line, 15);
        // onto the table, which switches over (1 s) and moves it to B: it goes on without turning,
        // its front to the right of its way
        assertSame(line.b, line.item(0).getConveyorPath());
        assertEquals(AgentOrientation.AGENT_ORIENTATION_RIGHT, line.item(0).getOrientation());

        ConveyorTestSupport.runBehindCheck(line, 100);
        assertTimes(List.of(21.0), line.times("out"));
    }

    @Test
    void aTurnStationTurnsAnItemOnItsWay() {
        Line line = across(Joint.TURN_STATION);

        ConveyorTestSupport.runBehindCheck(line, 15);
        // turned by a quarter turn (90 degrees at 15 RPM, 1 s) in the station, it goes on along B
        // with its front to the left
        assertSame(line.b, line.item(0).getConveyorPath());
        assertEquals(AgentOrientation.AGENT_ORIENTATION_LEFT, line.item(0).getOrientation());

        ConveyorTestSupport.runBehindCheck(line, 100);
        assertTimes(List.of(21.0), line.times("out"));
    }

    @Test
    void anItemMergesFromASideConveyorThroughASpur() {
        Line line = across(Joint.SPUR);

        ConveyorTestSupport.runBehindCheck(line, 100);

        // A (the side conveyor) to its port at 10 s, along the spur's transition (1.41 m) onto B at
        // 5 m, 3 m on to the target: the item's centre at (13.5, 1) m (B starts at 6 m)
        assertTimes(List.of(10 + Math.sqrt(2) + 3), line.times("out"));
        assertEquals(13.5, line.made.get(0).getX() / line.toPixels(1, AgentConstants.METER), EPS);
        assertEquals(1, line.made.get(0).getY() / line.toPixels(1, AgentConstants.METER), EPS);
    }
}
