/*
 * Builds two independent process flowcharts from library blocks and drives them with timeouts
 * owned by the model. In the customer flow, customers go through a queue and one of a pool of
 * clerks, then split between two exits. In the order flow, each part is paired with a printed
 * label and parts are batched onto pallets. A forklift carries each pallet over a one-segment
 * network, the parts pass through a capacity-limited aisle into a pallet rack, and all are shipped
 * at once. doCreate registers blocks, sets their fields, creates them all, then connects ports;
 * the five timeouts share the override methods below, which tell them apart by identity.
 */
package com.miremex.examples.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.Engine;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.MarkupSegmentLine;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.PalletRack;
import com.miremex.engine.markup.PalletRackLocation;
import com.miremex.engine.markup.PalletRackType;
import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.PointNode;
import com.miremex.examples.ExampleModel;
import com.miremex.libraries.processmodeling.Batch;
import com.miremex.libraries.processmodeling.Delay;
import com.miremex.libraries.processmodeling.Downtime;
import com.miremex.libraries.processmodeling.Dropoff;
import com.miremex.libraries.processmodeling.Enter;
import com.miremex.libraries.processmodeling.Exit;
import com.miremex.libraries.processmodeling.Hold;
import com.miremex.libraries.processmodeling.Match;
import com.miremex.libraries.processmodeling.MoveTo;
import com.miremex.libraries.processmodeling.Pickup;
import com.miremex.libraries.processmodeling.Queue;
import com.miremex.libraries.processmodeling.RackDescriptor_xjal;
import com.miremex.libraries.processmodeling.Release;
import com.miremex.libraries.processmodeling.ResourceAttach;
import com.miremex.libraries.processmodeling.ResourceDetach;
import com.miremex.libraries.processmodeling.ResourcePool;
import com.miremex.libraries.processmodeling.ResourceTask;
import com.miremex.libraries.processmodeling.ResourceTaskEnd;
import com.miremex.libraries.processmodeling.ExtResourceUnit;
import com.miremex.libraries.processmodeling.RestrictedAreaEnd;
import com.miremex.libraries.processmodeling.RestrictedAreaStart;
import com.miremex.libraries.processmodeling.Seize;
import com.miremex.libraries.processmodeling.SelectOutputIn;
import com.miremex.libraries.processmodeling.SelectOutputOut;
import com.miremex.libraries.processmodeling.Sink;
import com.miremex.libraries.processmodeling.Split;
import com.miremex.libraries.processmodeling.TimeMeasureEnd;
import com.miremex.libraries.processmodeling.TimeMeasureStart;
import com.miremex.libraries.processmodeling.Unbatch;
import com.miremex.libraries.processmodeling.Wait;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Process flowchart: the model injects {@code agents} customers, one every {@code interarrival}
 * seconds, through Enter; they wait in a Queue ({@code queueCapacity}, leaving after
 * {@code queueTimeout}), seize one of {@code units} clerks of a resource pool, are served for
 * {@code serviceTime}, release the clerk, and leave through one of two Exits, the first with
 * {@code probability}. Clerks are taken for maintenance of {@code maintenanceTime} every
 * {@code maintenanceEvery} seconds, and take one break of {@code breakTime} at {@code breakAt}
 * (a resource task). The time from Enter to Exit is measured.
 * <p>
 * Orders: {@code orders} parts, one every {@code orderInterval} seconds, each get a label (Split)
 * that is printed in {@code labelTime} and joined to its part again (Match). Parts wait at the dock
 * (Hold, closed until {@code dockOpens}) and are put {@code batchSize} to a pallet (Batch); a
 * forklift of {@code forklifts} seizes the pallet, picks up its labels (Pickup), is attached and
 * carries it {@code distance} metres at {@code palletSpeed} to the store node of a network
 * (MoveTo), is detached and released, and wraps up by driving back to the dock (ResourceTaskEnd). The
 * labels are dropped off (Dropoff), the pallet unbatched; at most {@code areaCapacity} parts at a
 * time are put away in the rack aisle (restricted area, {@code putawayTime} each), then they stand
 * in a pallet rack cell and wait (Wait) until all are shipped at {@code shipAt}. The forklifts'
 * shift ends at {@code shiftEnd} (none by default).
 */
public class ProcessModelingModel extends ExampleModel {
    /**
     * Parameters are read in field-initializer order, before the constructor body, so the network
     * built there can use distance.
     */
    private final int agents = parameter("agents", 20);
    private final double interarrival = parameter("interarrival", 2.0);
    private final int queueCapacity = parameter("queueCapacity", 5);
    private final double queueTimeout = parameter("queueTimeout", 15.0);
    private final int units = parameter("units", 2);
    private final double serviceTime = parameter("serviceTime", 3.0);
    private final double probability = parameter("probability", 0.5);
    private final double maintenanceEvery = parameter("maintenanceEvery", 30.0);
    private final double maintenanceTime = parameter("maintenanceTime", 5.0);
    private final double breakAt = parameter("breakAt", 50.0);
    private final double breakTime = parameter("breakTime", 10.0);
    private final int orders = parameter("orders", 12);
    private final double orderInterval = parameter("orderInterval", 2.0);
    private final double labelTime = parameter("labelTime", 1.0);
    private final double dockOpens = parameter("dockOpens", 10.0);
    private final int batchSize = parameter("batchSize", 3);
    private final int forklifts = parameter("forklifts", 1);
    private final double distance = parameter("distance", 20.0);
    private final double palletSpeed = parameter("palletSpeed", 2.0);
    private final int areaCapacity = parameter("areaCapacity", 2);
    private final double putawayTime = parameter("putawayTime", 4.0);
    private final double shipAt = parameter("shipAt", 90.0);
    /**
     * Infinite unless given, which places the end of shift at infinity.
     */
    private final double shiftEnd = parameter("shiftEnd", Double.POSITIVE_INFINITY);

    /**
     * Every block in creation order, created and started as a group.
     */
    private final List<Agent> blocks = new ArrayList<>();
    /**
     * Cyclic timeout that injects customers; arrived counts them and the timeout is reset after
     * agents of them.
     */
    private final EventTimeout arrivals = new EventTimeout(this);
    private int arrived;
    /**
     * Cyclic timeout for parts; ordered counts them.
     */
    private final EventTimeout orderArrivals = new EventTimeout(this);
    /**
     * dockOpening, shipping and endOfShift fire once, at dockOpens, shipAt and shiftEnd.
     */
    private final EventTimeout dockOpening = new EventTimeout(this);
    private final EventTimeout shipping = new EventTimeout(this);
    private final EventTimeout endOfShift = new EventTimeout(this);
    private int ordered;
    /**
     * Incremented in Match.onMatch, once for each part and label joined.
     */
    private int matched;
    /**
     * Incremented in Unbatch.onEnter, once for each pallet that reaches it.
     */
    private int pallets;

    /** The way from the dock to the store, 10 pixels a metre. */
    private final PointNode dock = new PointNode(0, 0, 1);
    /**
     * The store sits at the far end of the path built in the constructor, at x = 10 · distance,
     * which is 200 px for 20 m.
     */
    private final PointNode store = new PointNode(10 * distance, 0, 1);
    /**
     * Built in the constructor because it needs dock and store, which come from field
     * initializers.
     */
    private final Network network;

    private ResourcePool<Agent> clerks;
    private Downtime<Agent> maintenance;
    private ResourceTask<Agent> breaks;
    private Enter<Agent> enter;
    private TimeMeasureStart<Agent> measureStart;
    private Queue<Agent> queue;
    private Seize<Agent> seize;
    private Delay<Agent> service;
    private Release<Agent> release;
    private SelectOutputIn<Agent> select;
    private SelectOutputOut<Agent> toA;
    private SelectOutputOut<Agent> toB;
    private TimeMeasureEnd<Agent> measureEndA;
    private TimeMeasureEnd<Agent> measureEndB;
    private Exit<Agent> exitA;
    private Exit<Agent> exitB;
    private Sink<Agent> left;

    private ResourcePool<Agent> forkliftPool;
    private RackDescriptor_xjal<Agent> rack;
    private Enter<Agent> orderEnter;
    private Split<Agent, Agent> split;
    private Delay<Agent> printing;
    private Hold<Agent> dockGate;
    private Match<Agent, Agent> match;
    private Queue<Agent> labels;
    private Batch<Agent, Agent> batch;
    private Seize<Agent> seizeForklift;
    private Pickup<Agent, Agent> pickup;
    private ResourceAttach<Agent> attach;
    private MoveTo<Agent> carry;
    private ResourceDetach<Agent> detach;
    private Release<Agent> releaseForklift;
    private MoveTo<Agent> returnToDock;
    private ResourceTaskEnd<Agent> wrapUpEnd;
    private Dropoff<Agent, Agent> dropoff;
    private Exit<Agent> labelsOut;
    private Unbatch<Agent, Agent> unbatch;
    private RestrictedAreaStart<Agent> aisleStart;
    private Delay<Agent> putaway;
    private RestrictedAreaEnd<Agent> aisleEnd;
    private Wait<Agent> stock;
    private Exit<Agent> shipped;

    /** The label printed for a part. */
    private static class Label extends Agent {
    }

    public ProcessModelingModel(Engine engine, Map<String, String> parameters) {
        super(engine, parameters);
        // One straight segment from the dock's x 0 to the store's x, joining the two nodes.
        Path way = new Path();
        way.addSegment(new MarkupSegmentLine(0, 0, 0, 10 * distance, 0, 0));
        network = new Network(dock, store, way);
    }

    /**
     * Defaults are applied first, so fields set after add override them. The block joins blocks
     * for creation and start.
     */
    private <B extends Agent> B add(B block) {
        block.setParametersToDefaultValues();
        blocks.add(block);
        return block;
    }

    @Override
    public void doCreate() {
        super.doCreate();
        clerks = add(new ResourcePool<Agent>(getEngine(), this, null));
        clerks.capacity = units;
        // Each clerk is taken for maintenance every maintenanceEvery seconds for maintenanceTime:
        // 5 s of every 30 s with the defaults.
        maintenance = add(new Downtime<Agent>(getEngine(), this, null) {
            @Override
            public double totalTimeToOccurrence(Agent unit) {
                return maintenanceEvery;
            }

            @Override
            public double taskDuration(Agent unit) {
                return maintenanceTime;
            }
        });
        maintenance.activityType = Downtime.ActivityType.ACTIVITY_MAINTENANCE;
        // Maintenance applies only to the clerk pool.
        maintenance.resourcePools = new ResourcePool<?>[] {clerks};
        // One break per clerk: it first occurs at breakAt, and the time to the next one is
        // infinite, so it does not recur.
        breaks = add(new ResourceTask<Agent>(getEngine(), this, null) {
            @Override
            public double initialOccurrenceTime(Agent unit) {
                return breakAt;
            }

            @Override
            public double timeBetweenTasks(Agent unit) {
                return Double.POSITIVE_INFINITY;
            }

            @Override
            public double taskDuration(Agent unit) {
                return breakTime;
            }
        });
        breaks.resourcePools = new ResourcePool<?>[] {clerks};
        enter = add(new Enter<Agent>(getEngine(), this, null));
        measureStart = add(new TimeMeasureStart<Agent>(getEngine(), this, null));
        // With the default capacity 5, at most five customers wait here.
        queue = add(new Queue<Agent>(getEngine(), this, null) {
            @Override
            public double timeout(Agent agent) {
                return queueTimeout;
            }
        });
        queue.capacity = queueCapacity;
        // Enables the timeout above; outTimeout is wired to left further down.
        queue.enableTimeout = true;
        seize = add(new Seize<Agent>(getEngine(), this, null) {
            @Override
            public ResourcePool[][] resourceSets(Agent agent) {
                // One set holding one pool, so each customer takes one clerk.
                return new ResourcePool[][] {{clerks}};
            }
        });
        // Customers wait in the queue, not in the Seize block.
        seize.capacity = 1;
        service = add(new Delay<Agent>(getEngine(), this, null) {
            @Override
            public double delayTime(Agent agent) {
                return serviceTime;
            }
        });
        // Service has unlimited capacity, so only the number of clerks limits how many customers
        // are served at once.
        service.maximumCapacity = true;
        release = add(new Release<Agent>(getEngine(), this, null));
        select = add(new SelectOutputIn<Agent>(getEngine(), this, null));
        toA = add(new SelectOutputOut<Agent>(getEngine(), this, null) {
            @Override
            public double probability(Agent agent) {
                return probability;
            }
        });
        toB = add(new SelectOutputOut<Agent>(getEngine(), this, null) {
            @Override
            public double probability(Agent agent) {
                return 1 - probability;
            }
        });
        // Both out blocks refer to the same SelectOutputIn, so their probabilities are weighed
        // together. select has no out port wired; toA and toB pick customers up through this
        // reference.
        toA.selectOutputIn = select;
        toB.selectOutputIn = select;
        measureEndA = add(new TimeMeasureEnd<Agent>(getEngine(), this, null));
        measureEndB = add(new TimeMeasureEnd<Agent>(getEngine(), this, null));
        // Both ends measure from the single start block, so each exit's distribution holds the
        // Enter-to-Exit times of its own customers.
        measureEndA.startObjects = new TimeMeasureStart[] {measureStart};
        measureEndB.startObjects = new TimeMeasureStart[] {measureStart};
        exitA = add(new Exit<Agent>(getEngine(), this, null));
        exitB = add(new Exit<Agent>(getEngine(), this, null));
        left = add(new Sink<Agent>(getEngine(), this, null));
        // Order blocks are added before the loop, so they are created together with the rest.
        createOrders();
        // Blocks are created after all fields are set and before any port is connected.
        for (Agent block : blocks) {
            block.createAsEmbedded();
        }
        enter.out.connect(measureStart.in);
        measureStart.out.connect(queue.in);
        queue.out.connect(seize.in);
        // Customers who time out skip service and end in left, which report counts.
        queue.outTimeout.connect(left.in);
        seize.out.connect(service.in);
        service.out.connect(release.in);
        release.out.connect(select.in);
        toA.out.connect(measureEndA.in);
        toB.out.connect(measureEndB.in);
        measureEndA.out.connect(exitA.in);
        measureEndB.out.connect(exitB.in);
        connectOrders();
    }

    private void createOrders() {
        // The forklifts are moving resource units, placed on the network in doStart.
        forkliftPool = add(new ResourcePool<Agent>(getEngine(), this, null));
        forkliftPool.capacity = forklifts;
        forkliftPool.type = ResourcePool.RESOURCE_MOVING;
        rack = add(new RackDescriptor_xjal<Agent>(getEngine(), this, null));
        // one level of cells for every four orders, 20 px wide, 10 px deep, aisle 30 px
        rack.palletRack = new PalletRack(PalletRackType.ONE_RACK_ONE_AISLE, 10 * distance, 20, 0, 4, (orders + 3) / 4, 1, 20, 10, 30, 15);
        // The rack shares the network that runs from the dock to the store.
        rack.palletRack.setNetwork(network);
        orderEnter = add(new Enter<Agent>(getEngine(), this, null));
        // One Label per part. The part continues through out to the dock gate, and the label goes
        // through outCopy to printing.
        split = add(new Split<Agent, Agent>(getEngine(), this, null) {
            @Override
            public Agent newEntity(Agent part, int copyIndex) {
                return new Label();
            }
        });
        printing = add(new Delay<Agent>(getEngine(), this, null) {
            @Override
            public double delayTime(Agent label) {
                return labelTime;
            }
        });
        // Labels print in parallel, each taking labelTime.
        printing.maximumCapacity = true;
        dockGate = add(new Hold<Agent>(getEngine(), this, null));
        // Parts wait here until the dockOpening timeout unblocks the gate at dockOpens.
        dockGate.initiallyBlocked = true;
        // Match joins a part from in1 with a label from in2. The part goes on to batch and the
        // label to the labels queue.
        match = add(new Match<Agent, Agent>(getEngine(), this, null) {
            @Override
            public void onMatch(Agent part, Agent label) {
                matched++;
            }
        });
        labels = add(new Queue<Agent>(getEngine(), this, null));
        // Unlimited queue, so labels wait there until a pallet's pickup takes them.
        labels.maximumCapacity = true;
        batch = add(new Batch<Agent, Agent>(getEngine(), this, null) {
            @Override
            public void onExit(Agent pallet) {
                // the pallet stands at the dock
                pallet.setNetwork(network);
                pallet.setNetworkNode(dock);
            }
        });
        // Every batchSize parts form one pallet, so 12 orders in batches of 3 make 4 pallets.
        // Parts short of a full batch stay in batch and show in report.
        batch.batchSize = batchSize;
        seizeForklift = add(new Seize<Agent>(getEngine(), this, null) {
            @Override
            public ResourcePool[][] resourceSets(Agent pallet) {
                return new ResourcePool[][] {{forkliftPool}};
            }
        });
        // Takes batchSize labels from the labels queue, one for each part on the pallet.
        pickup = add(new Pickup<Agent, Agent>(getEngine(), this, null) {
            @Override
            public int quantity(Agent pallet) {
                return batchSize;
            }
        });
        pickup.pickupType = Pickup.QUANTITY;
        attach = add(new ResourceAttach<Agent>(getEngine(), this, null));
        carry = add(new MoveTo<Agent>(getEngine(), this, null) {
            @Override
            public INode destinationNode(Agent pallet) {
                return store;
            }

            @Override
            public boolean setSpeed(Agent pallet) {
                return true;
            }

            // These speed overrides take effect because setSpeed returns true.
            @Override
            public double speed(Agent pallet) {
                return palletSpeed;
            }
        });
        detach = add(new ResourceDetach<Agent>(getEngine(), this, null));
        // Releasing the forklift has two outputs: the pallet continues through out, and the freed
        // forklift leaves through wrapUp.
        releaseForklift = add(new Release<Agent>(getEngine(), this, null));
        // the released forklift wraps up by driving back to the dock
        returnToDock = add(new MoveTo<Agent>(getEngine(), this, null) {
            @Override
            public INode destinationNode(Agent forklift) {
                return dock;
            }

            @Override
            public boolean setSpeed(Agent forklift) {
                return true;
            }

            @Override
            public double speed(Agent forklift) {
                return palletSpeed;
            }
        });
        // Ends the forklift's wrap-up; report counts the forklifts passing it as wrap-ups.
        wrapUpEnd = add(new ResourceTaskEnd<Agent>(getEngine(), this, null));
        // the pallet holds its parts and the labels it picked up: only the labels are dropped off
        dropoff = add(new Dropoff<Agent, Agent>(getEngine(), this, null) {
            @Override
            public boolean condition(Agent pallet, Agent agent) {
                return agent instanceof Label;
            }
        });
        // Each agent on the pallet is dropped off or kept according to the condition above.
        dropoff.dropoffType = Dropoff.BY_CONDITION;
        labelsOut = add(new Exit<Agent>(getEngine(), this, null));
        // Receives pallets after drop-off, so its entry count is the number of pallets carried.
        unbatch = add(new Unbatch<Agent, Agent>(getEngine(), this, null) {
            @Override
            public void onEnter(Agent pallet) {
                pallets++;
            }
        });
        aisleStart = add(new RestrictedAreaStart<Agent>(getEngine(), this, null));
        // At most areaCapacity parts are between aisleStart and aisleEnd. With 2 parts and 4 s
        // each, two parts of a three-part pallet finish at 4 s and the third at 8 s.
        aisleStart.capacity = areaCapacity;
        putaway = add(new Delay<Agent>(getEngine(), this, null) {
            @Override
            public double delayTime(Agent part) {
                return putawayTime;
            }
        });
        putaway.maximumCapacity = true;
        // Paired with aisleStart, so each part passing here frees a place in the area.
        aisleEnd = add(new RestrictedAreaEnd<Agent>(getEngine(), this, null) {
            @Override
            public RestrictedAreaStart restrictedAreaStart() {
                return aisleStart;
            }
        });
        stock = add(new Wait<Agent>(getEngine(), this, null) {
            @Override
            public void onEnter(Agent part) {
                // A part entering takes the cell getFreeCell(true) returns and is put there, and
                // onExit removes it again, so the rack holds exactly the parts in stock.
                PalletRackLocation cell = rack.getFreeCell(true);
                rack.put(cell.row, cell.position, cell.level, true, part);
            }

            @Override
            public void onExit(Agent part) {
                rack.remove(part);
            }
        });
        // Unbounded; parts stay here until shipping frees them all.
        stock.maximumCapacity = true;
        shipped = add(new Exit<Agent>(getEngine(), this, null));
    }

    /**
     * Order-flow wiring, called only after every block has been created.
     */
    private void connectOrders() {
        orderEnter.out.connect(split.in);
        split.out.connect(dockGate.in);
        split.outCopy.connect(printing.in);
        dockGate.out.connect(match.in1);
        printing.out.connect(match.in2);
        match.out1.connect(batch.in);
        match.out2.connect(labels.in);
        batch.out.connect(seizeForklift.in);
        seizeForklift.out.connect(pickup.in);
        // The labels queue feeds pickup's second input, from which each pallet draws its labels.
        labels.out.connect(pickup.inPickup);
        pickup.out.connect(attach.in);
        attach.out.connect(carry.in);
        carry.out.connect(detach.in);
        detach.out.connect(releaseForklift.in);
        // The forklift's wrap-up path: it drives back to the dock and ends at wrapUpEnd.
        releaseForklift.wrapUp.connect(returnToDock.in);
        returnToDock.out.connect(wrapUpEnd.in);
        releaseForklift.out.connect(dropoff.in);
        // Labels leave through labelsOut, and the pallet, carrying only its parts, goes on to
        // unbatch.
        dropoff.outDropoff.connect(labelsOut.in);
        dropoff.out.connect(unbatch.in);
        unbatch.out.connect(aisleStart.in);
        aisleStart.out.connect(putaway.in);
        putaway.out.connect(aisleEnd.in);
        aisleEnd.out.connect(stock.in);
        stock.out.connect(shipped.in);
    }

    @Override
    public void doStart() {
        super.doStart();
        // Blocks start before the timeouts, whose actions push agents into them.
        for (Agent block : blocks) {
            block.startAsEmbedded();
        }
        arrivals.start();
        // forklifts stand at the dock
        for (Agent forklift : forkliftPool.getUnits()) {
            forklift.setNetwork(network);
            forklift.setNetworkNode(dock);
        }
        orderArrivals.start();
        dockOpening.start();
        shipping.start();
        endOfShift.start();
    }

    @Override
    public EventTimeout.Mode getModeOf(EventTimeout timeout) {
        // Timeouts are told apart by identity, and any unknown timeout falls back to the base
        // class.
        if (timeout == dockOpening || timeout == shipping || timeout == endOfShift) {
            return EventTimeout.Mode.EVENT_TIMEOUT_MODE_ONCE;
        }
        return timeout == arrivals || timeout == orderArrivals ? EventTimeout.Mode.EVENT_TIMEOUT_MODE_CYCLIC : super.getModeOf(timeout);
    }

    @Override
    public double getFirstOccurrenceTime(EventTimeout timeout) {
        if (timeout == dockOpening) {
            return dockOpens;
        }
        if (timeout == endOfShift) {
            return shiftEnd;
        }
        // The two cyclic timeouts are not listed here, so they take the base class's first
        // occurrence time.
        return timeout == shipping ? shipAt : super.getFirstOccurrenceTime(timeout);
    }

    @Override
    public double evaluateTimeoutOf(EventTimeout timeout) {
        if (timeout == orderArrivals) {
            return orderInterval;
        }
        // Cycle lengths: orderInterval for parts and interarrival for customers.
        return timeout == arrivals ? interarrival : super.evaluateTimeoutOf(timeout);
    }

    @Override
    public void executeActionOf(EventTimeout timeout) {
        if (timeout == orderArrivals) {
            // The pre-increment counts this part before the comparison. With orders 12, the 12th
            // firing resets the timeout and still injects its part, so exactly 12 parts enter.
            if (++ordered >= orders) {
                orderArrivals.reset();
            }
            Agent part = new Agent(getEngine(), this, null);
            part.create();
            part.start();
            orderEnter.take(part);
            return;
        }
        if (timeout == dockOpening) {
            dockGate.unblock();
            return;
        }
        if (timeout == shipping) {
            // Releases every part waiting in stock at once; each exit removes its part from the
            // rack.
            stock.freeAll();
            return;
        }
        if (timeout == endOfShift) {
            // the forklifts go off shift once their current task is done
            forkliftPool.set_capacity(0);
            return;
        }
        // Any other timeout goes to the base class, so only arrivals reaches the code below.
        if (timeout != arrivals) {
            super.executeActionOf(timeout);
            return;
        }
        // Counted like the parts: the agents-th firing resets the timeout and still injects its
        // customer, so exactly agents customers enter, 20 by default.
        if (++arrived >= agents) {
            arrivals.reset();
        }
        Agent customer = new Agent(getEngine(), this, null);
        customer.create();
        customer.start();
        enter.take(customer);
    }

    @Override
    public void report(PrintStream out) {
        out.println("arrived " + arrived + ", in queue " + queue.size() + ", in service " + service.size());
        out.println("queue: left after timeout " + left.count());
        out.println("exit A " + exitA.count() + ", exit B " + exitB.count());
        out.println(String.format("clerks: %d busy, %d idle, utilization %.3f", clerks.busy(), clerks.idle(), clerks.utilization()));
        double maintained = 0;
        double onBreak = 0;
        // Sums, over all clerks, the time spent in maintenance and in custom tasks, which here are
        // the breaks.
        for (Agent clerk : clerks.getUnits()) {
            maintained += clerk.ext(ExtResourceUnit.class).totalMaintenanceTime();
            onBreak += clerk.ext(ExtResourceUnit.class).totalCustomTasksTime();
        }
        out.println(String.format("clerks: %.1f s in maintenance, %.1f s on break", maintained, onBreak));
        // The measured count adds both exits, while each mean covers only its own exit.
        out.println(String.format("time in system: %d measured, mean %.2f s (A) / %.2f s (B)", measureEndA.distribution.count() + measureEndB.distribution.count(),
                measureEndA.distribution.mean(), measureEndB.distribution.mean()));
        out.println("orders: arrived " + ordered + ", labels matched " + matched + ", dock blocked " + dockGate.isBlocked());
        out.println("pallets: " + pallets + " carried, " + batch.size() + " parts waiting for a pallet, labels dropped off " + labelsOut.count());
        out.println(String.format("forklifts: %d busy, %d idle, %d wrap-ups, utilization %.3f", forkliftPool.busy(), forkliftPool.idle(),
                wrapUpEnd.count(), forkliftPool.utilization()));
        out.println("aisle: " + aisleStart.entitiesInside() + " inside, blocked " + aisleStart.isBlocked() + ", " + unbatch.size() + " waiting to enter");
        out.println("stock: " + stock.size() + " waiting, rack " + rack.size() + " of " + rack.capacity() + " cells, shipped " + shipped.count());
    }
}
