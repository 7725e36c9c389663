/*
 * Runs grouping, transport, measuring and storage blocks inside a Model root agent, the way a
 * built model would. The build step makes and adds the blocks. doCreate creates them embedded and
 * then runs wire to connect their ports, and doStart starts them embedded. run installs build and
 * wire, starts the model, schedules atStart at time 0 to inject Items and then runs the engine
 * until no events remain, so most assertions read the final state. Blocks are kept in fields so
 * that the build, wire and inject lambdas can share them.
 */
package com.miremex.libraries.processmodeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.PalletRack;
import com.miremex.engine.markup.PalletRackApproachDirection;
import com.miremex.engine.markup.PalletRackLocation;
import com.miremex.engine.markup.PalletRackType;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PositionChoiceMode;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.RectangularNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * Grouping, transport and measuring blocks (Match, Batch/Unbatch, Split, Pickup/Dropoff, MoveTo,
 * restricted area, time measure, rack descriptor) run in a model as a model author builds it.
 */
class GroupBlocksTest {

    /** Root agent: the blocks are made in the build step, created embedded, then wired. */
    static class Model extends Agent {
        /**
         * Every block added through add, in order; doCreate and doStart walk this list.
         */
        final List<Agent> blocks = new ArrayList<>();
        Consumer<Model> build = m -> { };
        Runnable wire = () -> { };

        Model(Engine engine) {
            super(engine, null, null);
        }

        <B extends Agent> B add(B block) {
            block.setParametersToDefaultValues();
            blocks.add(block);
            return block;
        }

        @Override
        public void doCreate() {
            super.doCreate();
            // build fills blocks, and all of them are created before wire connects their ports.
            build.accept(this);
            for (Agent b : blocks) b.createAsEmbedded();
            wire.run();
        }

        @Override
        public void doStart() {
            super.doStart();
            // Blocks start only after the model itself has started.
            for (Agent b : blocks) b.startAsEmbedded();
        }
    }

    /** An entity with a key, for conditions. */
    static class Item extends Agent {
        final int key;
        boolean gone;

        Item(Model m, int key) {
            super(m.getEngine(), m, null);
            this.key = key;
            // Each Item is created and started in its constructor, so it can be taken by an Enter
            // at once.
            create();
            start();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Set after the normal destroy, so tests can see which items a block destroyed.
            gone = true;
        }
    }

    /**
     * JUnit makes a new test instance for each test, so each test has its own engine and model.
     */
    private final Engine engine = new Engine();
    private final Model model = new Model(engine);

    private void run(Consumer<Model> build, Runnable wire, Runnable atStart) {
        model.build = build;
        model.wire = wire;
        engine.start(model);
        // Items are injected by an event at time 0, after the model and its blocks have started.
        engine.schedule(0, atStart);
        engine.run();
    }

    private static <T extends Agent> Enter<T> enter(Model m) {
        return m.add(new Enter<T>(m.getEngine(), m, null));
    }

    private static <T extends Agent> Sink<T> sink(Model m) {
        return m.add(new Sink<T>(m.getEngine(), m, null));
    }

    private static <T extends Agent> Delay<T> delay(Model m, double time) {
        Delay<T> d = m.add(new Delay<T>(m.getEngine(), m, null) {
            @Override
            public double delayTime(T agent) {
                return time;
            }
        });
        // With unlimited capacity the delay never holds agents back, so the timings below come
        // only from the other blocks.
        d.maximumCapacity = true;
        return d;
    }

    // ---- job 7: Match ----

    private Enter<Item> e1, e2;
    private Sink<Item> s1, s2;

    /** Match pairing on equal keys, queue 1 in the given order, between two enters and two sinks. */
    private Match<Item, Item> runMatch(Queue.QueuingMode queuing1, List<Integer> matched, Runnable inject) {
        // The one-element array carries the Match built inside the lambda out to the wiring and
        // the return value.
        Match<Item, Item>[] match = new Match[1];
        run(m -> {
            e1 = enter(m);
            e2 = enter(m);
            match[0] = m.add(new Match<Item, Item>(m.getEngine(), m, null) {
                @Override
                public boolean matchCondition(Item a, Item c) {
                    return a.key == c.key;
                }

                @Override
                public void onMatch(Item a, Item c) {
                    matched.add(a.key);
                }
            });
            match[0].queuing1 = queuing1;
            s1 = sink(m);
            s2 = sink(m);
        }, () -> {
            e1.out.connect(match[0].in1);
            e2.out.connect(match[0].in2);
            match[0].out1.connect(s1.in);
            match[0].out2.connect(s2.in);
        }, inject);
        return match[0];
    }

    @Test
    void matchPairsAgentsByCondition() {
        List<Integer> matched = new ArrayList<>();
        Match<Item, Item> match = runMatch(Match.QUEUING_FIFO, matched, () -> {
            // Only key 2 appears in both streams, so one pair leaves, and keys 1 and 3 stay in
            // queue1 and queue2.
            e1.take(new Item(model, 1));
            e1.take(new Item(model, 2));
            e2.take(new Item(model, 3));
            e2.take(new Item(model, 2));
        });
        assertEquals(List.of(2), matched);
        assertEquals(1, s1.count());
        assertEquals(1, s2.count());
        assertEquals(1, match.queue1.size());
        assertEquals(1, match.queue2.size());
    }

    @Test
    void matchPairsTheAgentJustEnteredALifoQueue() {
        List<Integer> matched = new ArrayList<>();
        Match<Item, Item> match = runMatch(Match.QUEUING_LIFO, matched, () -> {
            // Key 7 in queue2 is already waiting when the second item enters queue1, so that
            // newest entry is matched. Key 5 stays in queue1, and queue2 is left empty.
            e1.take(new Item(model, 5));
            e2.take(new Item(model, 7));
            e1.take(new Item(model, 7));
        });
        assertEquals(List.of(7), matched);
        assertEquals(1, match.queue1.size());
        assertEquals(0, match.queue2.size());
    }

    // ---- job 8: Batch / Unbatch ----

    private Batch<Item, Agent> batch;
    private Unbatch<Agent, Item> unbatch;

    @Test
    void batchOfThreeIsUnbatchedAgain() {
        List<Integer> unbatched = new ArrayList<>();
        run(m -> {
            e1 = enter(m);
            batch = m.add(new Batch<Item, Agent>(m.getEngine(), m, null));
            batch.batchSize = 3;
            unbatch = m.add(new Unbatch<Agent, Item>(m.getEngine(), m, null) {
                @Override
                public void onExit(Agent b, Item agent) {
                    unbatched.add(agent.key);
                }
            });
            s1 = sink(m);
        }, () -> {
            e1.out.connect(batch.in);
            batch.out.connect(unbatch.in);
            unbatch.out.connect(s1.in);
        }, () -> {
            // Seven items in batches of 3 make two full batches; the seventh item stays in the
            // Batch.
            for (int i = 1; i <= 7; i++) e1.take(new Item(model, i));
        });
        assertEquals(List.of(1, 2, 3, 4, 5, 6), unbatched);
        assertEquals(6, s1.count());
        assertEquals(1, batch.size());
    }

    // ---- job 9: Split ----

    private Split<Item, Agent> split;
    private final List<Integer> copyIndices = new ArrayList<>();

    @Test
    void splitMakesCopiesOfEachEntity() {
        run(m -> {
            e1 = enter(m);
            split = m.add(new Split<Item, Agent>(m.getEngine(), m, null) {
                @Override
                public int numberOfCopies(Item agent) {
                    return 2;
                }

                @Override
                public void onExitCopy(Agent copy, int copyIndex, Item original) {
                    // Encodes key and copy index as key * 10 + index, so the list 10, 11, 20, 21
                    // shows copies 0 and 1 of each item in order.
                    copyIndices.add(original.key * 10 + copyIndex);
                }
            });
            s1 = sink(m);
            s2 = sink(m);
        }, () -> {
            e1.out.connect(split.in);
            split.out.connect(s1.in);
            split.outCopy.connect(s2.in);
        }, () -> {
            e1.take(new Item(model, 1));
            e1.take(new Item(model, 2));
        });
        assertEquals(2, s1.count());
        assertEquals(4, s2.count());
        assertEquals(List.of(10, 11, 20, 21), copyIndices);
    }

    // ---- job 10: Pickup / Dropoff ----

    private Queue<Item> waiting;
    private Pickup<Item, Item> pickup;
    private Dropoff<Item, Item> dropoff;
    private Sink<Item> s3;

    @Test
    void containerPicksUpAndDropsOffAgents() {
        run(m -> {
            e1 = enter(m);
            e2 = enter(m);
            waiting = m.add(new Queue<Item>(m.getEngine(), m, null));
            pickup = m.add(new Pickup<Item, Item>(m.getEngine(), m, null) {
                @Override
                public int quantity(Item container) {
                    return 2;
                }
            });
            pickup.pickupType = Pickup.QUANTITY;
            dropoff = m.add(new Dropoff<Item, Item>(m.getEngine(), m, null));
            dropoff.dropoffType = Dropoff.ALL;
            s1 = sink(m);
            s2 = sink(m);
        }, () -> {
            e1.out.connect(waiting.in);
            waiting.out.connect(pickup.inPickup);
            e2.out.connect(pickup.in);
            pickup.out.connect(dropoff.in);
            dropoff.out.connect(s1.in);
            dropoff.outDropoff.connect(s2.in);
        }, () -> {
            // Items 1 to 3 queue. Container 100 takes two of them, keeps item 3 waiting and drops
            // both at Dropoff, which sends them to s2 and the container to s1.
            for (int i = 1; i <= 3; i++) e1.take(new Item(model, i));
            e2.take(new Item(model, 100));
        });
        assertEquals(1, waiting.size());
        assertEquals(3, waiting.get(0).key);
        assertEquals(1, s1.count());
        assertEquals(2, s2.count());
    }

    // ---- job 11: MoveTo ----

    private MoveTo<Item> moveTo;
    private double arrivedAt = -1;

    @Test
    void moveToNodeTakesPathLengthOverSpeed() {
        // Two nodes 100 px apart, joined by one straight path segment along x.
        PointNode a = new PointNode(0, 0, 1);
        PointNode b = new PointNode(100, 0, 1);
        Path ab = new Path();
        ab.addSegment(new MarkupSegmentLine(0, 0, 0, 100, 0, 0));
        Network network = new Network(a, b, ab);
        run(m -> {
            e1 = enter(m);
            moveTo = m.add(new MoveTo<Item>(m.getEngine(), m, null) {
                @Override
                public INode destinationNode(Item agent) {
                    return b;
                }
            });
            s1 = m.add(new Sink<Item>(m.getEngine(), m, null) {
                @Override
                public void onEnter(Item agent) {
                    arrivedAt = time();
                    assertEquals(100, agent.getX(), 1e-6);
                }
            });
        }, () -> {
            e1.out.connect(moveTo.in);
            moveTo.out.connect(s1.in);
        }, () -> {
            Item item = new Item(model, 1);
            item.setSpeed(2);
            // The item starts at node a's point before it enters.
            item.jumpTo(0, 0, 0);
            e1.take(item);
        });
        // 100 px = 10 m at 10 px per metre, at 2 m/s
        assertEquals(5, arrivedAt, 1e-6);
    }

    // ---- job 12: RestrictedAreaStart / End ----

    private RestrictedAreaStart<Item> areaStart;
    private RestrictedAreaEnd<Item> areaEnd;
    private final List<Double> exits = new ArrayList<>();

    @Test
    void restrictedAreaLetsInOnlyCapacityAgents() {
        boolean[] blockedAt5 = new boolean[1];
        int[] insideAt5 = new int[1];
        run(m -> {
            e1 = enter(m);
            areaStart = m.add(new RestrictedAreaStart<Item>(m.getEngine(), m, null));
            areaStart.capacity = 2;
            Delay<Item> d = delay(m, 10);
            areaEnd = m.add(new RestrictedAreaEnd<Item>(m.getEngine(), m, null) {
                @Override
                public RestrictedAreaStart restrictedAreaStart() {
                    return areaStart;
                }

                @Override
                public void onEnter(Item agent) {
                    exits.add(time());
                }
            });
            s1 = sink(m);
            // wire is assigned inside build, which replaces the null passed to run, because
            // doCreate runs build before it calls wire.
            m.wire = () -> {
                e1.out.connect(areaStart.in);
                areaStart.out.connect(d.in);
                d.out.connect(areaEnd.in);
                areaEnd.out.connect(s1.in);
            };
        }, null, () -> {
            // With capacity 2 and a 10 s delay, items go through in pairs: two leave at 10, two at
            // 20, and the last at 30. At time 5 the area is full and blocked.
            for (int i = 1; i <= 5; i++) e1.take(new Item(model, i));
            engine.schedule(5, () -> {
                blockedAt5[0] = areaStart.isBlocked();
                insideAt5[0] = areaStart.entitiesInside();
            });
        });
        assertTrue(blockedAt5[0]);
        assertEquals(2, insideAt5[0]);
        assertEquals(List.of(10.0, 10.0, 20.0, 20.0, 30.0), exits);
        assertEquals(0, areaStart.entitiesInside());
        assertFalse(areaStart.isBlocked());
    }

    // ---- job 13: TimeMeasureStart / End ----

    private TimeMeasureStart<Item> measureStart;
    private TimeMeasureEnd<Item> measureEnd;

    @Test
    void timeMeasureRecordsTimeBetweenBlocks() {
        run(m -> {
            e1 = enter(m);
            measureStart = m.add(new TimeMeasureStart<Item>(m.getEngine(), m, null));
            Delay<Item> d = m.add(new Delay<Item>(m.getEngine(), m, null) {
                @Override
                public double delayTime(Item agent) {
                    return agent.key;
                }
            });
            d.maximumCapacity = true;
            measureEnd = m.add(new TimeMeasureEnd<Item>(m.getEngine(), m, null));
            measureEnd.startObjects = new TimeMeasureStart[]{measureStart};
            measureEnd.datasetCapacity = 2;
            s1 = sink(m);
            m.wire = () -> {
                e1.out.connect(measureStart.in);
                measureStart.out.connect(d.in);
                d.out.connect(measureEnd.in);
                measureEnd.out.connect(s1.in);
            };
        }, null, () -> {
            // Items with keys 2, 4 and 6 are delayed for their key, so the measured times are 2, 4
            // and 6, with a mean of 4.
            for (int i = 2; i <= 6; i += 2) e1.take(new Item(model, i));
        });
        assertEquals(3, measureEnd.distribution.count());
        assertEquals(4, measureEnd.distribution.mean(), 1e-9);
        // With dataset capacity 2 only two points are kept, and the later one reads 6 on both
        // axes.
        assertEquals(2, measureEnd.dataset.size());
        assertEquals(6, measureEnd.dataset.getX(1), 1e-9);
        assertEquals(6, measureEnd.dataset.getY(1), 1e-9);
    }

    // ---- job 16: RackDescriptor_xjal on a PalletRack ----

    private RackDescriptor_xjal<Item> rack;

    private void startRack(int deepPositions, PalletRackType type) {
        PalletRack palletRack = new PalletRack(type, 0, 0, 0, 2, 2, deepPositions, 20, 10 * deepPositions, 30, 15);
        palletRack.setNetwork(new Network());
        run(m -> {
            rack = m.add(new RackDescriptor_xjal<Item>(m.getEngine(), m, null));
            rack.palletRack = palletRack;
        }, () -> { }, () -> { });
    }

    @Test
    void rackStoresAgentsInCells() {
        startRack(1, PalletRackType.ONE_RACK_ONE_AISLE);
        assertEquals(4, rack.capacity());
        Item a = new Item(model, 1), b = new Item(model, 2);
        // The first free cell is row 0, position 0, level 0, as the get below confirms.
        PalletRackLocation free = rack.getFreeCell(true);
        rack.put(free.row, free.position, free.level, true, a);
        // Reserving position 1 at level 0 makes the next free cell position 0 at level 1.
        rack.reserve(0, 1, 0, true);
        assertEquals(0, rack.getFreeCell(true).position);
        assertEquals(1, rack.getFreeCell(true).level);
        assertSame(a, rack.get(0, 0, 0, 0));
        assertNull(rack.get(0, 1, 0, 0));
        // Putting into the reserved cell uses up its reservation.
        rack.put(0, 1, 0, true, b);
        assertEquals(0, rack.reserved());
        assertEquals(2, rack.size());
        // the agent stands in the middle of its cell: 20 px wide, 10 px deep, aisle at y = 10
        assertEquals(30, b.getX(), 1e-9);
        assertEquals(5, b.getY(), 1e-9);
        // remove returns the agent it took out, and the rack then no longer holds it.
        assertSame(a, rack.remove(a));
        assertFalse(rack.contains(a));
        assertEquals(1, rack.getCellOf(b).position);
    }

    // ---- rules ----

    @Test
    void deepRackKeepsAgentsBeforeReservationsAndBlocksHiddenAgents() {
        startRack(3, PalletRackType.ONE_RACK_TWO_AISLES);
        assertEquals(12, rack.capacity());
        Item a = new Item(model, 1), b = new Item(model, 2), c = new Item(model, 3);
        // a and b are put in from the back, and a reservation is added to the same cell, so the
        // cell no longer counts as free.
        rack.put(0, 0, 0, false, a);
        rack.put(0, 0, 0, false, b);
        rack.reserve(0, 0, 0, false);
        assertEquals(1, rack.nReserved(0, 0, 0));
        assertFalse(rack.isFree(0, 0, 0));
        // putting in front takes the reservation and shifts a and b one slot back
        rack.put(0, 0, 0, true, c);
        assertEquals(0, rack.reserved());
        assertSame(c, rack.get(0, 0, 0, 0));
        assertSame(b, rack.get(0, 0, 0, -2));
        // a now sits in the middle slot: 10 px deep slots, aisle side at y = 30
        assertEquals(15, a.getY(), 1e-9);
        // a is hidden by c in front and by b behind
        assertThrows(RuntimeException.class, () -> rack.remove(a));
        // b sits at the back of the cell, so it is reached from the right aisle.
        assertEquals(PalletRackApproachDirection.APPROACH_FROM_RIGHT_AISLE, rack.getApproachDirection(b, 0));
        assertSame(b, rack.remove(b));
        // With b gone, a is the agent in the back slot.
        assertSame(a, rack.get(0, 0, 0, -2));
    }

    @Test
    void rackRejectsPutIntoOccupiedCell() {
        startRack(1, PalletRackType.TWO_RACKS_ONE_AISLE);
        assertEquals(8, rack.capacity());
        rack.put(1, 0, 0, true, new Item(model, 1));
        // Position 0, level 0 of row 1 is already occupied, so a second put into it throws.
        assertThrows(RuntimeException.class, () -> rack.put(1, 0, 0, true, new Item(model, 2)));
    }

    @Test
    void raisingAreaCapacityLetsWaitingAgentsIn() {
        run(m -> {
            e1 = enter(m);
            areaStart = m.add(new RestrictedAreaStart<Item>(m.getEngine(), m, null));
            areaStart.capacity = 1;
            Delay<Item> d = delay(m, 10);
            areaEnd = m.add(new RestrictedAreaEnd<Item>(m.getEngine(), m, null) {
                @Override
                public RestrictedAreaStart restrictedAreaStart() {
                    return areaStart;
                }

                @Override
                public void onEnter(Item agent) {
                    exits.add(time());
                }
            });
            s1 = sink(m);
            m.wire = () -> {
                e1.out.connect(areaStart.in);
                areaStart.out.connect(d.in);
                d.out.connect(areaEnd.in);
                areaEnd.out.connect(s1.in);
            };
        }, null, () -> {
            // Item 1 enters at 0 and leaves at 10. Raising capacity to 3 at time 5 lets items 2
            // and 3 in together, so both leave at 5 + 10 = 15.
            for (int i = 1; i <= 3; i++) e1.take(new Item(model, i));
            engine.schedule(5, () -> areaStart.set_capacity(3));
        });
        assertEquals(List.of(10.0, 15.0, 15.0), exits);
    }

    @Test
    void timeMeasureEndWithoutStartIsAnError() {
        assertThrows(RuntimeException.class, () -> run(m -> {
            e1 = enter(m);
            measureStart = m.add(new TimeMeasureStart<Item>(m.getEngine(), m, null));
            measureEnd = m.add(new TimeMeasureEnd<Item>(m.getEngine(), m, null));
            measureEnd.startObjects = new TimeMeasureStart[]{measureStart};
            s1 = sink(m);
            m.wire = () -> {
                // Items go to TimeMeasureEnd without passing its start block, so the run throws
                // and nothing reaches the sink.
                e1.out.connect(measureEnd.in);
                measureEnd.out.connect(s1.in);
            };
        }, null, () -> e1.take(new Item(model, 1))));
        assertEquals(0, s1.count());
    }

    @Test
    void exactQuantityPickupHoldsContainerUntilAllArrive() {
        double[] left = new double[1];
        run(m -> {
            e1 = enter(m);
            e2 = enter(m);
            waiting = m.add(new Queue<Item>(m.getEngine(), m, null));
            pickup = m.add(new Pickup<Item, Item>(m.getEngine(), m, null) {
                @Override
                public int quantity(Item container) {
                    return 2;
                }
            });
            pickup.pickupType = Pickup.EXACT_QUANTITY;
            s1 = m.add(new Sink<Item>(m.getEngine(), m, null) {
                @Override
                public void onEnter(Item agent) {
                    left[0] = time();
                }
            });
        }, () -> {
            e1.out.connect(waiting.in);
            waiting.out.connect(pickup.inPickup);
            e2.out.connect(pickup.in);
            pickup.out.connect(s1.in);
        }, () -> {
            // Container 100 waits with one item at time 0. The second item arrives at 7, and the
            // container leaves then with exactly 2 on board.
            e2.take(new Item(model, 100));
            e1.take(new Item(model, 1));
            engine.schedule(7, () -> e1.take(new Item(model, 2)));
        });
        assertEquals(7, left[0], 1e-9);
        assertEquals(0, waiting.size());
    }

    @Test
    void permanentBatchDestroysItsMembers() {
        List<Item> members = new ArrayList<>();
        run(m -> {
            e1 = enter(m);
            batch = m.add(new Batch<Item, Agent>(m.getEngine(), m, null) {
                @Override
                public void onAdd(Item agent, Agent b) {
                    members.add(agent);
                }
            });
            batch.batchSize = 2;
            batch.permanent = true;
            s1 = sink(m);
            m.wire = () -> {
                e1.out.connect(batch.in);
                batch.out.connect(s1.in);
            };
        }, null, () -> {
            // Four items in batches of 2 give two batches at the sink. A permanent batch destroys
            // its members, as the gone flag shows.
            for (int i = 1; i <= 4; i++) e1.take(new Item(model, i));
        });
        assertEquals(2, s1.count());
        assertEquals(4, members.size());
        assertTrue(members.get(0).gone);
    }

    @Test
    void nodeSlotsFillFreeNodesBeforeOverfilling() {
        NodePositionAllocator allocator = new NodePositionAllocator();
        RectangularNode<Agent> small = new RectangularNode<>(0, 0, 10, 10);
        small.setPositionChoiceMode(PositionChoiceMode.POSITION_CHOICE_BY_ATTRACTORS);
        // The attractor at (2, 3) is the slot position this node offers.
        small.getAttractors().add(new Attractor(2, 3, 0));
        PointNode point = new PointNode(50, 0, 1);
        NodePosition[] p = allocator.acquireAll(new INode[]{small, point}, 3, model);
        // both nodes hold one slot; the third goes round again to the first node
        assertSame(small, p[0].node);
        assertSame(point, p[1].node);
        assertSame(small, p[2].node);
        assertEquals(50, p[1].x, 1e-9);
        // release returns true only the first time; the slot is already free on the second call.
        assertTrue(allocator.release(p[0]));
        assertFalse(allocator.release(p[0]));
        NodePosition again = allocator.acquire(small, model);
        // The freed slot is handed out again at the attractor's x of 2.
        assertEquals(2, again.x, 1e-9);
    }

    @Test
    void moveToWithTripTimeIgnoresSpeed() {
        run(m -> {
            e1 = enter(m);
            moveTo = m.add(new MoveTo<Item>(m.getEngine(), m, null) {
                @Override
                public MovementType movementType(Item agent) {
                    return MOVE_TRIP_TIME;
                }

                @Override
                public double tripTime(Item agent) {
                    return 4;
                }

                @Override
                public double destinationX(Item agent) {
                    return 500;
                }
            });
            // DEST_XYZ moves the item to destinationX and not to a node.
            moveTo.destinationType = MoveTo.DEST_XYZ;
            s1 = m.add(new Sink<Item>(m.getEngine(), m, null) {
                @Override
                public void onEnter(Item agent) {
                    arrivedAt = time();
                    assertEquals(500, agent.getX(), 1e-6);
                }
            });
        }, () -> {
            e1.out.connect(moveTo.in);
            moveTo.out.connect(s1.in);
        }, () -> {
            Item item = new Item(model, 1);
            item.setSpeed(1);
            e1.take(item);
        });
        // A trip time of 4 decides the arrival, even though 500 px at speed 1 would take longer.
        assertEquals(4, arrivedAt, 1e-6);
    }
}
