/*
 * Builds a rack storage with one walking path per aisle, runs a one-off script against the
 * storage's direct API at start, then feeds timed arrivals through a put-then-remove flowchart.
 * The constructor lays out the storage and the network. doCreate reads the descriptor and
 * controller, builds every block through add, embeds the blocks and only then wires them. doStart
 * starts the blocks, places the loaders, runs the direct script and then starts both timeouts.
 * Arrivals and the retrieval event write each agent's rack and bay into bayOf, which bayExit later
 * reads. Every step appends a text line to lines, and report prints those lines with a summary.
 */
package com.miremex.examples.racksystem;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.MarkupShape;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.RackSkuFlow;
import com.miremex.engine.markup.RackType;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.presentation.ShapeDrawMode;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.examples.ExampleModel;
import com.miremex.libraries.modules.rack_system_module.BayPointer;
import com.miremex.libraries.modules.rack_system_module.RackBayQueue;
import com.miremex.libraries.modules.rack_system_module.RackItemExtension;
import com.miremex.libraries.modules.rack_system_module.RackModuleHelper;
import com.miremex.libraries.modules.rack_system_module.RackPutInternal;
import com.miremex.libraries.modules.rack_system_module.RackRemoveInternal;
import com.miremex.libraries.modules.rack_system_module.SlotPointer;
import com.miremex.libraries.modules.rack_system_module.StorageController;
import com.miremex.libraries.modules.rack_system_module.StorageDescriptor;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.Wait;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rack storage: a storage of {@code racks} racks of {@code bays} bays, {@code shelves} shelves and
 * {@code cellsPerSlot} cells per slot ({@code rackType} selective or driveIn; cells
 * {@code cellWidth} x {@code cellDepth} x {@code shelfHeight} m, aisles {@code aisleWidth} m, a path
 * along each aisle).
 * <p>
 * At the start, through the storage's direct API: {@code direct} agents are stored where the
 * storage chooses and one more in a given cell (rack 0, the last bay, shelf 0, the cell nearest
 * the aisle); a slot is reserved and the reservation cancelled; the last cell of the last bay is
 * deactivated; two wrong requests (storing into the occupied and into the deactivated cell) are
 * refused with the library's messages; the first agent is retrieved by agent, the one in the given
 * cell by cell.
 * <p>
 * Through the flowchart: {@code agents} agents arrive, one every {@code interarrival} seconds; each
 * reserves the cell the policy chooses in the first slot it can reach, seizes one of
 * {@code loaders} loaders (none when 0; the loader takes the agent where it stands), waits in a
 * RackBayQueue for its bay and is put into the cell by RackPutInternal (in-slot speed
 * {@code inslotSpeed}, lift speed {@code liftSpeed} m/s, {@code detachTime} s to set it down). At
 * {@code retrieveAt} the first {@code retrieve} of them whose cells the policy lets out are taken
 * out again the same way through RackRemoveInternal.
 */
public class RackSystemModel extends ExampleModel {
    /**
     * Converts metres to drawing units; every storage dimension and path coordinate is multiplied
     * by it, so a 1.5 m cell width becomes 15.
     */
    private static final double PX = 10; // pixels a metre

    /**
     * Each parameter is read by name with the default shown; by default the storage has 2 racks of
     * 4 bays, 3 shelves high and 2 cells deep.
     */
    private final int racks = parameter("racks", 2);
    private final int bays = parameter("bays", 4);
    private final int shelves = parameter("shelves", 3);
    private final int cellsPerSlot = parameter("cellsPerSlot", 2);
    /**
     * Only the exact string "driveIn" selects drive-in racks in the constructor; any other value
     * gives selective racks.
     */
    private final String rackType = parameter("rackType", "selective");
    private final double cellWidth = parameter("cellWidth", 1.5);
    private final double cellDepth = parameter("cellDepth", 1.2);
    private final double shelfHeight = parameter("shelfHeight", 1.0);
    private final double aisleWidth = parameter("aisleWidth", 3.0);
    private final int direct = parameter("direct", 2);
    private final int agents = parameter("agents", 6);
    private final double interarrival = parameter("interarrival", 5.0);
    private final int loaders = parameter("loaders", 1);
    private final double inslotSpeed = parameter("inslotSpeed", 1.0);
    private final double liftSpeed = parameter("liftSpeed", 0.5);
    private final int detachTime = parameter("detachTime", 1);
    /**
     * retrieveAt is the one time the retrieval event fires, and retrieve caps how many stored
     * agents that event releases.
     */
    private final double retrieveAt = parameter("retrieveAt", 100.0);
    private final int retrieve = parameter("retrieve", 3);

    /** The model's presentation, where the library draws its highlights of a refused cell. */
    private final ShapeTopLevelPresentationGroup presentation = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0);
    private final Level level = new Level(this, "level", ShapeDrawMode.SHAPE_DRAW_2D3D, 0, true, true);
    private final Storage<Agent> storage;
    /**
     * descriptor and controller stay null until doCreate assigns them, so directApi, the block
     * callbacks and the event actions all rely on doCreate having run first.
     */
    private StorageDescriptor descriptor;
    private StorageController controller;
    /**
     * Collects report text in the order things happen; report(PrintStream) prints it before the
     * summary.
     */
    private final List<String> lines = new ArrayList<>();

    /**
     * Holds every block made through add; doCreate embeds them and doStart starts them, so a block
     * built without add would be neither created nor started.
     */
    private final List<Agent> blocks = new ArrayList<>();
    private final EventTimeout arrivals = new EventTimeout(this);
    private final EventTimeout retrieval = new EventTimeout(this);
    /**
     * Counts arrival events, including those that found no slot; it numbers the arrival messages
     * and ends the arrival cycle.
     */
    private int arrived;
    /**
     * Agents in the order their put finished; it never shrinks, so index + 1 gives the same agent
     * number in the put and remove lines.
     */
    private final List<Agent> stored = new ArrayList<>();
    /**
     * Time each agent entered the put or the remove block; remove entry overwrites the put entry,
     * so each program time covers only the current move.
     */
    private final Map<Agent, Double> programStart = new LinkedHashMap<>();
    /**
     * Cell name taken at put exit, so the remove line can name the cell the agent was put into.
     */
    private final Map<Agent, String> putCells = new LinkedHashMap<>();
    /** The rack and bay each agent is put into or taken from. */
    private final Map<Agent, int[]> bayOf = new LinkedHashMap<>();
    /**
     * Incremented by the Exit block for each agent that leaves the flowchart.
     */
    private int shippedCount;

    private ResourcePool<Agent> loaderPool;
    private Enter<Agent> enter;
    private Seize<Agent> seizeToPut;
    private RackBayQueue putQueue;
    private RackPutInternal put;
    private Release<Agent> releaseAfterPut;
    private Wait<Agent> stock;
    private Seize<Agent> seizeToRemove;
    private RackBayQueue removeQueue;
    private RackRemoveInternal remove;
    private Release<Agent> releaseAfterRemove;
    private Exit<Agent> shipped;

    public RackSystemModel(Engine engine, Map<String, String> parameters) {
        super(engine, parameters);
        // slotDepth is the depth of one rack in metres (2 cells x 1.2 m = 2.4 by default); x0
        // leaves two aisle widths to the left (2 x 3 x 10 = 60) and y0 = 50 leaves room in front,
        // where the paths start at y = 0.
        double slotDepth = cellsPerSlot * cellDepth, x0 = PX * (2 * aisleWidth), y0 = PX * 5;
        // The rack type comes from rackType and the flow is LIFO; the counts pass through
        // unchanged and every length is scaled by PX.
        storage = new Storage<>(x0, y0, 0, 0, "driveIn".equals(rackType) ? RackType.RACK_TYPE_DRIVE_IN : RackType.RACK_TYPE_SELECTIVE,
                RackSkuFlow.RACK_SKU_FLOW_LIFO, racks, bays, shelves, cellsPerSlot, PX * cellWidth, PX * cellDepth,
                PX * shelfHeight, PX * aisleWidth, PX * aisleWidth, false, false);
        storage.setName("storage");
        // a path along the aisle on the left of each rack, from the front (y = 0, where agents
        // arrive and the loaders stand) to the far end
        List<MarkupShape> network = new ArrayList<>();
        for (int rack = 0; rack < racks; rack++) {
            // Each path lies half an aisle left of its rack, and racks are spaced slotDepth +
            // aisleWidth apart: by default rack 0 is at 60 - 15 = 45 and rack 1 at 60 + 10 x (5.4
            // - 1.5) = 99.
            double x = x0 + PX * (rack * (slotDepth + aisleWidth) - aisleWidth / 2);
            Path aisle = new Path();
            // The segment runs from y = 0 to y0 plus the length of the bays: 50 + 4 x 1.5 x 10 =
            // 110 by default.
            aisle.addSegment(new MarkupSegmentLine(x, 0, 0, x, y0 + PX * bays * cellWidth, 0));
            // Point nodes mark both ends of the segment so the aisle forms a complete piece of the
            // network.
            network.add(new PointNode(x, 0, 1));
            network.add(new PointNode(x, y0 + PX * bays * cellWidth, 1));
            network.add(aisle);
        }
        level.addAll(storage, new Network(network.toArray(new MarkupShape[0])));
    }

    @Override
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentation;
    }

    /**
     * Resets the block's parameters to their defaults and registers it in blocks; it returns the
     * same typed object so callers can assign it to a typed field.
     */
    private <B extends Agent> B add(B block) {
        block.setParametersToDefaultValues();
        blocks.add(block);
        return block;
    }

    /**
     * A null cell prints as "none", so a lookup for an agent that is not in storage still yields a
     * readable report line.
     */
    private static String cellName(StorageCell cell) {
        return cell == null ? "none" : "rack " + cell.getRack() + " bay " + cell.getBay() + " shelf " + cell.getShelf()
                + " depth " + cell.getDeepPosition();
    }

    /**
     * Creates and starts a plain agent owned by the model; both the direct script and each arrival
     * use it.
     */
    private Agent newAgent() {
        Agent agent = new Agent(getEngine(), this, null);
        agent.create();
        agent.start();
        return agent;
    }

    @Override
    public void doCreate() {
        super.doCreate();
        // The level is initialized before the storage's descriptor and controller are read from
        // it.
        level.initialize();
        descriptor = (StorageDescriptor) storage.getLibraryDescriptor();
        controller = RackModuleHelper.getHelper(this).getStorageController(storage);
        loaderPool = add(new ResourcePool<Agent>(getEngine(), this, null));
        // Capacity is at least 1 even when loaders is 0; in that case no Seize or Release is
        // wired, so the pool is never used.
        loaderPool.capacity = Math.max(loaders, 1);
        enter = add(new Enter<Agent>(getEngine(), this, null));
        seizeToPut = add(seize());
        putQueue = add(bayQueue());
        put = add(new RackPutInternal(getEngine(), this, null) {
            @Override
            public void onEnter(Agent item) {
                // Records the entry time so onExit can report how long the put program took.
                programStart.put(item, time());
                RackItemExtension.ext(item).setInslotSpeed(inslotSpeed);
                // the loader takes the agent where it stands
                Agent loader = RackItemExtension.ext(item).getSeizedResource();
                if (loader != null) {
                    item.setXYZ(loader.getXYZ());
                }
            }

            @Override
            public void onExit(Agent item) {
                // The cell name is captured while the agent is still known to the descriptor, for
                // the later remove line.
                putCells.put(item, cellName(descriptor.getCell(item)));
                // The number is stored.size() + 1, taken before the agent is added, so the first
                // put prints agent 1 and matches indexOf + 1 at removal.
                lines.add(String.format("put: agent %d in %s, program %.2f s", stored.size() + 1, cellName(descriptor.getCell(item)),
                        time() - programStart.get(item)));
                stored.add(item);
                // Frees the bay only after the bookkeeping, letting the next agent queued for the
                // same bay enter.
                bayExit(item);
            }

            @Override
            public double delayTime(Agent item) {
                return -1; // no fixed time: the program moves the agent
            }

            @Override
            public double liftSpeed(Agent item, Agent loader) {
                return liftSpeed;
            }

            @Override
            public int detachTime(Agent item) {
                return detachTime;
            }
        });
        // Clears the agent's seized resource after the put, before the agent waits in stock.
        releaseAfterPut = add(release());
        stock = add(new Wait<Agent>(getEngine(), this, null));
        // Agents stay in stock until the retrieval event calls free on them.
        stock.maximumCapacity = true;
        seizeToRemove = add(seize());
        removeQueue = add(bayQueue());
        remove = add(new RackRemoveInternal(getEngine(), this, null) {
            @Override
            public void onEnter(Agent item) {
                programStart.put(item, time());
            }

            @Override
            public void onExit(Agent item) {
                // stored.indexOf(item) + 1 reuses the numbering from the put; contains shows
                // whether the descriptor still holds the agent once it has left the remove block.
                lines.add(String.format("remove: agent %d from %s, program %.2f s, in storage %b", stored.indexOf(item) + 1,
                        putCells.get(item), time() - programStart.get(item), descriptor.contains(item)));
                // bayExit reads the rack and bay that the retrieval event wrote into bayOf for
                // this agent.
                bayExit(item);
            }

            @Override
            public double delayTime(Agent item) {
                return -1; // no fixed time: the program moves the agent
            }

            @Override
            public double liftSpeed(Agent item, Agent loader) {
                return liftSpeed;
            }

            @Override
            public int detachTime(Agent item) {
                return detachTime;
            }
        });
        releaseAfterRemove = add(release());
        shipped = add(new Exit<Agent>(getEngine(), this, null) {
            @Override
            public void onExit(Agent item) {
                shippedCount++;
            }
        });
        // All blocks are embedded after every one exists and before any ports are connected.
        for (Agent block : blocks) {
            block.createAsEmbedded();
        }
        // With loaders, a Seize sits before each bay queue and a Release after each rack block;
        // without loaders the chain skips both, so no agent ever carries a seized resource.
        if (loaders > 0) {
            enter.out.connect(seizeToPut.in);
            seizeToPut.out.connect(putQueue.in);
            put.out.connect(releaseAfterPut.in);
            releaseAfterPut.out.connect(stock.in);
            stock.out.connect(seizeToRemove.in);
            seizeToRemove.out.connect(removeQueue.in);
            remove.out.connect(releaseAfterRemove.in);
            releaseAfterRemove.out.connect(shipped.in);
        } else {
            enter.out.connect(putQueue.in);
            put.out.connect(stock.in);
            stock.out.connect(removeQueue.in);
            remove.out.connect(shipped.in);
        }
        // These two links are shared by both layouts.
        putQueue.out.connect(put.in);
        removeQueue.out.connect(remove.in);
    }

    /** Seizes a loader and hands it to the rack blocks as the agent's seized resource. */
    private Seize<Agent> seize() {
        return new Seize<Agent>(getEngine(), this, null) {
            @Override
            public ResourcePool[][] resourceSets(Agent item) {
                // A single resource set holding only loaderPool, so each agent seizes exactly one
                // loader.
                return new ResourcePool[][] {{loaderPool}};
            }

            @Override
            public void onSeizeUnit(Agent item, Agent loader) {
                // Stores the loader in the agent's extension, where put.onEnter reads its
                // position.
                RackItemExtension.ext(item).setSeizedResource(loader);
            }
        };
    }

    private Release<Agent> release() {
        return new Release<Agent>(getEngine(), this, null) {
            @Override
            public void onExit(Agent item) {
                // Clears the stored loader so an agent waiting in stock carries no resource until
                // the next Seize sets one.
                RackItemExtension.ext(item).setSeizedResource(null);
            }
        };
    }

    /** Holds each agent until the bay of its reserved cell is free. */
    private RackBayQueue bayQueue() {
        return new RackBayQueue(getEngine(), this, null) {
            @Override
            public BayPointer bay(Agent item) {
                // Both queues read the bay from the agent's reservation, which the arrival event
                // makes with reserveNextCellInSlot.
                return RackItemExtension.ext(item).getReservation().getReservedBay();
            }
        };
    }

    /** The agent has left its bay: the next agent waiting for the bay may enter. */
    private void bayExit(Agent item) {
        // Builds the pointer from bayOf, where index 0 is the rack and index 1 the bay; an agent
        // with no bayOf entry would throw a NullPointerException here.
        BayPointer bay = new BayPointer();
        bay.setStorage(storage);
        bay.setUnit(bayOf.get(item)[0]);
        bay.setBay(bayOf.get(item)[1]);
        controller.notifyBayExit(bay);
    }

    @Override
    public double stopTime() {
        // Defaults to 200 s, later than the default retrieval time of 100 s, so removals happen
        // within the run.
        return parameter("stopTime", 200.0);
    }

    @Override
    public void doStart() {
        super.doStart();
        for (Agent block : blocks) {
            block.startAsEmbedded();
        }
        // Puts every loader half an aisle left of the storage origin at the front (45, 0 by
        // default), the same point where arriving agents appear.
        for (Agent loader : loaderPool.getUnits()) {
            loader.setXYZ(storage.getX() - PX * aisleWidth / 2, 0, 0);
        }
        // The direct script runs before the timeouts start, so its agents and its deactivated cell
        // are already in place when the first arrival asks for a slot.
        directApi();
        arrivals.start();
        retrieval.start();
    }

    /**
     * Runs one request and records either "done" or "refused" with the exception's message; only
     * RuntimeException is caught.
     */
    private void report(String what, Runnable request) {
        try {
            request.run();
            lines.add(what + ": done");
        } catch (RuntimeException e) {
            lines.add(what + ": refused: " + e.getMessage());
        }
    }

    /** Storage, retrieval, reservation and deactivation through the storage's own API. */
    private void directApi() {
        List<Agent> placed = new ArrayList<>();
        for (int i = 0; i < direct; i++) {
            Agent agent = newAgent();
            // The storage picks the cell; the line then reads back which cell that was.
            descriptor.store(agent);
            placed.add(agent);
            lines.add("direct: stored agent in " + cellName(descriptor.getCell(agent)));
        }
        // Picks rack 0, the last bay, shelf 0, depth 0: bays 4 gives bay 3.
        StorageCell given = descriptor.getCell(0, bays - 1, 0, 0);
        Agent inGiven = newAgent();
        given.store(inGiven);
        lines.add("direct: stored agent in the given cell " + cellName(descriptor.getCell(inGiven)));
        Agent reserving = newAgent();
        // Reserves a slot in the last rack and last bay at shelf 0; the reserved count is printed
        // before and after unreserve to show the cancellation.
        descriptor.reserve(racks - 1, bays - 1, 0, reserving);
        lines.add("direct: reserved slot rack " + (racks - 1) + " bay " + (bays - 1) + " shelf 0, reserved cells " + descriptor.nReserved());
        descriptor.unreserve(reserving);
        lines.add("direct: reservation cancelled, reserved cells " + descriptor.nReserved());
        // Depth cellsPerSlot - 1 is the deepest cell of the last slot on the top shelf; the
        // capacity is printed after deactivation.
        StorageCell last = descriptor.getCell(racks - 1, bays - 1, shelves - 1, cellsPerSlot - 1);
        last.deactivate();
        lines.add("direct: deactivated " + cellName(last) + ", capacity " + descriptor.capacity());
        // The given cell still holds inGiven at this point, so report records the library's
        // message if the store is refused.
        report("error: store into the occupied given cell", () -> given.store(newAgent()));
        report("error: store into the deactivated cell", () -> last.store(newAgent()));
        // Skipped when direct is 0, since no agent was placed by the storage.
        if (!placed.isEmpty()) {
            Agent first = placed.get(0);
            // Compares the returned agent with first by identity, then checks that the descriptor
            // no longer contains it.
            lines.add("direct: retrieved by agent " + (descriptor.retrieveAgent(first) == first) + ", in storage " + descriptor.contains(first));
        }
        lines.add("direct: retrieved by cell " + (given.retrieve() == inGiven) + ", cell free " + given.isFree());
        // Counts the cells that can take an agent now by filtering all cells with
        // isAvailableToStore.
        lines.add(String.format("direct: %d stored, %d free cells, %d can take an agent now, utilization %.3f", descriptor.size(),
                descriptor.nFreeCells(), descriptor.getCells().stream().filter(StorageCell::isAvailableToStore).count(),
                descriptor.utilization()));
    }

    @Override
    public EventTimeout.Mode getModeOf(EventTimeout timeout) {
        // Retrieval fires once and arrivals repeat; any other timeout falls back to the
        // superclass.
        if (timeout == retrieval) {
            return EventTimeout.Mode.EVENT_TIMEOUT_MODE_ONCE;
        }
        return timeout == arrivals ? EventTimeout.Mode.EVENT_TIMEOUT_MODE_CYCLIC : super.getModeOf(timeout);
    }

    @Override
    public double getFirstOccurrenceTime(EventTimeout timeout) {
        // Only the retrieval event gets a set first time, retrieveAt.
        return timeout == retrieval ? retrieveAt : super.getFirstOccurrenceTime(timeout);
    }

    @Override
    public double evaluateTimeoutOf(EventTimeout timeout) {
        // The cyclic arrival interval in seconds.
        return timeout == arrivals ? interarrival : super.evaluateTimeoutOf(timeout);
    }

    @Override
    public void executeActionOf(EventTimeout timeout) {
        if (timeout == retrieval) {
            // the first agents whose cells the policy lets out
            List<Agent> out = new ArrayList<>();
            for (Agent item : stored) {
                StorageCell cell = descriptor.getCell(item);
                // stored never shrinks, so agents already taken out have no cell and are skipped
                // by the null check; at most retrieve agents are chosen.
                if (out.size() < retrieve && cell != null && cell.isAvailableToRetrieve()) {
                    out.add(item);
                }
            }
            for (Agent item : out) {
                StorageCell cell = descriptor.getCell(item);
                // The rack and bay are recorded before free, so the remove queue's bayExit finds
                // them after the agent moves on.
                bayOf.put(item, new int[] {cell.getRack(), cell.getBay()});
                stock.free(item);
            }
            return;
        }
        if (timeout != arrivals) {
            super.executeActionOf(timeout);
            return;
        }
        // arrived is incremented before the comparison, so with agents = 6 the sixth call resets
        // the cycle; with agents 0 or 1 the first call resets it, but that call still creates an
        // agent.
        if (++arrived >= agents) {
            arrivals.reset();
        }
        Agent item = newAgent();
        item.setXYZ(storage.getX() - PX * aisleWidth / 2, 0, 0);
        // the policy tells which slots it can reach and which cell of the first one the agent gets
        List<SlotPointer> slots = new ArrayList<>(controller.getAvailableSlots(item));
        if (slots.isEmpty()) {
            lines.add("arrival " + arrived + ": no reachable cell, not stored");
            return;
        }
        SlotPointer slot = slots.get(0);
        // Reserves the policy's next cell in the first reachable slot; the bay queue later reads
        // this reservation.
        controller.reserveNextCellInSlot(slot, item, true);
        // The slot's unit and bay are kept for bayExit when the put finishes.
        bayOf.put(item, new int[] {slot.getUnit(), slot.getBay()});
        enter.take(item);
    }

    @Override
    public void report(PrintStream out) {
        lines.forEach(out::println);
        out.printf("storage %s (%s): capacity %d, stored %d, free %d, reserved %d, utilization %.3f, stored in total %d, retrieved %d%n",
                storage.getName(), rackType, descriptor.capacity(), descriptor.size(), descriptor.nFreeCells(), descriptor.nReserved(),
                descriptor.utilization(), descriptor.nStored(), descriptor.nRetrieved());
        // putQueue.delay.size() counts agents still waiting for their bay at the end of the run.
        out.printf("flowchart: arrived %d, in put queue %d, in stock %d, shipped %d%n", arrived, putQueue.delay.size(), stock.size(),
                shippedCount);
    }
}
