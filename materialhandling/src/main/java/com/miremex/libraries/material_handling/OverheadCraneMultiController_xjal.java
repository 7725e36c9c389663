/*
 * Moves the bridges of one overhead crane through simulated time. Seize requests collect in
 * seizeRequests and are matched to free bridges in one zero-delay round per instant. Each bridge's
 * Unit runs its task queue one task at a time, turning a MovementTask into a Move whose legs are
 * timed from the descriptor's speeds and ended by an arrival event. Positions are kept in meters
 * in the crane frame and converted to pixels only when read. Before a move starts, idle bridges in
 * the way get a push task, and busy ones hold the mover until their task ends.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.Engine;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.BridgeDirection;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.CraneProgram;
import com.miremex.engine.markup.OverheadCrane;
import com.miremex.engine.markup.OverheadCraneBridge;
import com.miremex.engine.markup.OverheadCraneBridgeState;
import com.miremex.libraries.processmodeling.StatisticManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Controller of an {@link OverheadCrane}: its bridges run along one runway (x of the crane's frame,
 * meters from the runway's start), each with a trolley across it (y) and a hook (z, above the crane's
 * base). Seize requests are served by priority, then in the order they came; each bridge runs the
 * tasks it is given one at a time: the hook moves by the crane descriptor's movement mode (step by
 * step: hoist up to the safe height, bridge, trolley, hoist down; concurrent: bridge and trolley
 * together between the hoist moves; independent hoist: hoist up with them) at the descriptor's speeds
 * (and accelerations when enabled), or in a given time. Bridges cannot pass each other: a bridge in
 * the way of a move is pushed beyond the target (it is then slave) when it has nothing to do, and the
 * move waits for it otherwise; either is a conflict of both bridges. Per bridge it keeps the state
 * statistics (times, distances, cycles, agents handled, conflicts) the descriptor reports.
 */
public class OverheadCraneMultiController_xjal extends MHLBlock_xjal
        implements ICraneControllerNew, StatisticManager.StatisticController<CraneBridgeSmartState, MHLMaintenanceTask> {
    private static final long serialVersionUID = 1L;

    /** The bridge's part in a handling cycle, as the seize and release blocks tell it. */
    enum BridgeState {
        WAITING, IN_CYCLE, OUT_OF_CYCLE
    }

    /** What the bridge does with its agent, as the move block tells it. */
    enum CycleState {
        WAITING, LOADING, UNLOADING, OUT_OF_CYCLE
    }

    /**
     * Name of the extra metric under which runway distance (meters along x) is added to the
     * current states; distance() sums it back per state.
     */
    private static final String DISTANCE = "DISTANCE";

    public OverheadCrane markup;

    /**
     * One Unit per bridge, keyed by the bridge. LinkedHashMap keeps the markup's bridge order, so
     * selection ties, blocker scans and statistics always run in the same order.
     */
    private final LinkedHashMap<Crane, Unit> units = new LinkedHashMap<>();
    /**
     * Requests not yet matched to a bridge. processSeizeRequests removes each one it serves and
     * leaves the rest for a later round.
     */
    private final List<CraneUtils.CraneRequest> seizeRequests = new ArrayList<>();
    /** Counts down, so an older request of the same priority carries the larger counter. */
    private long sequenceCounter = Long.MAX_VALUE;
    /**
     * Non-null while a seize round is pending, so several registrations at one instant share one
     * round.
     */
    private transient EventExecutor.Event seizeProcessEvent;

    public OverheadCraneMultiController_xjal(Engine engine, Agent owner, AgentList<? extends OverheadCraneMultiController_xjal> population) {
        super(engine, owner, population);
    }

    // ---- set-up ----

    /** One unit per bridge, at the bridge's initial offsets; the descriptor learns its controller. */
    @Override
    public void build() {
        super.build();
        descriptor().setController(this);
        for (Object b : markup.getBridges()) {
            OverheadCraneBridge bridge = (OverheadCraneBridge) b;
            Unit unit = new Unit(bridge);
            units.put(bridge, unit);
            // Each bridge gets its own statistics, started at the current model time with
            // IDLE_WAITING passed first.
            unit.statistics = new StatisticManager<>(this, time(),
                    CraneBridgeSmartState.IDLE_WAITING, CraneBridgeSmartState.MASTER, CraneBridgeSmartState.OUT_OF_CYCLE);
        }
    }

    @SuppressWarnings("rawtypes")
    private OverheadCraneDescriptor descriptor() {
        return (OverheadCraneDescriptor) markup.getLibraryDescriptor();
    }

    private Unit unit(Crane crane) {
        // Throws with this message instead of returning null when the crane is not one of the
        // bridges, which includes the whole crane itself.
        return Objects.requireNonNull(units.get(crane), "Internal error: crane is not a bridge of " + markup.getFullName());
    }

    // ---- geometry: the crane's frame (meters) and the space of its markup (pixels) ----

    private Agent space() {
        // Lengths are converted with the markup's space, or with this controller when the markup
        // has none.
        return markup.getSpace() != null ? markup.getSpace() : this;
    }

    private double bridgeGap() {
        // The minimum spacing of two bridges along the runway. Example: a 4 m bridge width and a 1
        // m safety gap give 5 m.
        return markup.getBridgeWidth(METER) + markup.getSafetyGap(METER);
    }

    /** A point of the markup's space in the crane's frame. */
    Point toCraneFrame(Point p) {
        // Shifts to the markup's origin, then rotates by minus the markup rotation, so that x runs
        // along the runway. Example: at rotation 90°, a point 10 px from the origin along y gives
        // dx = 0 and dy = 10, so x = 10 px and y = 0 before conversion to meters.
        double dx = p.x - markup.getX(), dy = p.y - markup.getY();
        double cos = Math.cos(markup.getRotation()), sin = Math.sin(markup.getRotation());
        Agent s = space();
        return new Point(s.toLengthUnits(cos * dx + sin * dy, METER), s.toLengthUnits(-sin * dx + cos * dy, METER),
                s.toLengthUnits(p.z - markup.getZ(), METER));
    }

    /** A point of the crane's frame in the markup's space, facing along the runway. */
    Position toSpace(double x, double y, double z) {
        Agent s = space();
        // Reverses toCraneFrame: meters to pixels, rotation by the markup rotation, then the
        // origin is added. The markup rotation is also given as the position's heading.
        double px = s.toPixels(x, METER), py = s.toPixels(y, METER);
        double cos = Math.cos(markup.getRotation()), sin = Math.sin(markup.getRotation());
        return new Position(markup.getX() + cos * px - sin * py, markup.getY() + sin * px + cos * py,
                markup.getZ() + s.toPixels(z, METER), markup.getRotation(), 0);
    }

    /** Inside the bridge's span along the runway, across the runway and below the crane's height. */
    @Override
    public boolean isAccessible(Crane crane, Point point) {
        Point p = toCraneFrame(point);
        // Across the runway the point must lie between 0 and the runway width, and it must be no
        // higher than the crane height; these checks apply to a bridge and to the whole crane
        // alike.
        boolean across = p.y >= 0 && p.y <= markup.getWidth(METER) && p.z <= markup.getCraneHeight(METER);
        if (crane instanceof OverheadCraneBridge) {
            // A single bridge is limited along x by its own span from MarkupUtils.
            return across && MarkupUtils.isWithinBridgeSpan(markup, ((OverheadCraneBridge) crane).getIndex(), p.x);
        }
        // The whole crane accepts any x from 0 to the runway length.
        return across && p.x >= 0 && p.x <= markup.getRunwayLength(METER);
    }

    // ---- seize and release ----

    @Override
    public CraneRequest createSeizeRequest(Agent agent, Crane crane, Point src, Point dst, ICraneRequestDoneListener listener,
                                           double priority, double seizeTime, double departTime) {
        // Each request made takes the next counter value, whether or not it is later registered.
        return new CraneUtils.CraneRequest(listener, agent, crane, src, dst, new CraneUtils.Priority(priority, sequenceCounter--),
                seizeTime, departTime);
    }

    /** A request of {@code seizer} for a bridge of {@code crane} to come to {@code target}, with a priority. */
    @Override
    public CraneTargetControl createSeizeRequest(Agent seizer, Crane crane, Point target, Point hookOffset,
                                                 ICraneRequestDoneListener listener, double priority) {
        // Goes through the full overload with no destination point and zero seize and depart
        // times, so it also takes the next sequence counter.
        return (CraneTargetControl) createSeizeRequest(seizer, crane, target, null, listener, priority, 0, 0);
    }

    @Override
    public CraneTargetControl createSeizeRequest(Agent seizer, Crane crane, Point target, Point hookOffset,
                                                 ICraneRequestDoneListener listener) {
        // The overload without a priority uses 0.
        return createSeizeRequest(seizer, crane, target, hookOffset, listener, 0.0);
    }

    @Override
    public void registerSeizeRequest(CraneRequest request) {
        // Requests are only collected here; matching happens in the scheduled round.
        seizeRequests.add((CraneUtils.CraneRequest) request);
        scheduleSeizeProcessing();
    }

    @Override
    public void registerSeizeRequest(CraneTargetControl request) {
        registerSeizeRequest((CraneRequest) request);
    }

    /** Requests that come at one time are served together, at that time. */
    private void scheduleSeizeProcessing() {
        // A round is already pending, and it will see this request because it reads seizeRequests
        // when it runs.
        if (seizeProcessEvent != null) {
            return;
        }
        seizeProcessEvent = new EventExecutor.Event() {
            private static final long serialVersionUID = 1L;

            @Override
            void run() {
                // Cleared before processing, so a request that a listener registers during this
                // round schedules a new round instead of being missed.
                seizeProcessEvent = null;
                processSeizeRequests();
            }
        };
        // Zero delay: the round runs at the current model time.
        getSettings().getEventExecutor().scheduleEvent(0.0, seizeProcessEvent);
    }

    /** Strongest request first: higher priority, then older; each takes a free bridge that can reach it. */
    void processSeizeRequests() {
        // A sorted copy is walked so served requests can be removed from seizeRequests inside the
        // loop. A request registered during the loop is not in the copy and waits for the next
        // round.
        List<CraneUtils.CraneRequest> order = new ArrayList<>(seizeRequests);
        // reversed() puts the greatest Priority first.
        order.sort(Comparator.comparing(CraneUtils.CraneRequest::getPriority, CraneUtils.Priority::compare).reversed());
        for (CraneUtils.CraneRequest request : order) {
            Unit unit = selectBridge(request);
            if (unit == null) {
                // A request that finds no bridge is skipped without holding back weaker requests
                // behind it.
                continue;
            }
            seizeRequests.remove(request);
            // The bridge is marked seized before the listener is told, so isFree is already false
            // for later requests in this loop and for anything notifyDone triggers.
            unit.seizer = request.getAgent();
            unit.seizePriority = request.getPriority();
            CraneItemExtension.getExt(request.getAgent()).setCrane(unit.bridge);
            request.setCrane(unit.bridge);
            descriptor().onSeize(unit.bridge, request.getAgent());
            request.notifyDone();
        }
    }

    /** The requested bridge if it is free; for the whole crane, the free bridge nearest the target that can reach it. */
    private Unit selectBridge(CraneUtils.CraneRequest request) {
        // A request naming one bridge takes only that bridge, and only when it is free; otherwise
        // it waits for a later round even if other bridges are free.
        if (request.getCrane() instanceof OverheadCraneBridge) {
            Unit unit = unit(request.getCrane());
            return unit.isFree() ? unit : null;
        }
        // Without a source point, the agent's own location is the target.
        Point target = request.getFrom() != null ? request.getFrom() : request.getAgent().getXYZ();
        double x = toCraneFrame(target).x;
        Unit best = null;
        for (Unit unit : units.values()) {
            if (unit.isFree() && isAccessible(unit.bridge, target)
                    && (best == null || Math.abs(unit.position().x - x) < Math.abs(best.position().x - x))) {
                best = unit;
            }
        }
        return best;
    }

    @Override
    public void discardSeizeRequests(Object owner) {
        // Compares agents by identity and drops every pending request of owner; bridges already
        // seized for it keep their seize.
        seizeRequests.removeIf(r -> r.getAgent() == owner);
    }

    @Override
    public ICraneReleaseRequest createReleaseRequest(Agent agent, Crane crane, ICraneRequestDoneListener listener) {
        return new CraneUtils.ReleaseRequest(listener, agent, crane);
    }

    /** The bridge is free again; waiting requests may take it. */
    @Override
    public void registerReleaseRequest(ICraneReleaseRequest request) {
        Unit unit = unit(request.getCrane());
        // The seizer is read before it is cleared so the descriptor can be told who released the
        // bridge.
        Agent agent = unit.seizer;
        unit.seizer = null;
        unit.seizePriority = null;
        // onRelease is called only when the bridge was actually seized.
        if (agent != null) {
            descriptor().onRelease(unit.bridge, agent);
        }
        // With a task still running, the state is left as it is; when that task arrives, arrived
        // enters IDLE_WAITING because seizer is now null.
        if (unit.task == null) {
            unit.enterState(CraneBridgeSmartState.IDLE_WAITING);
        }
        request.notifyDone();
        // A new round lets waiting requests take the freed bridge.
        scheduleSeizeProcessing();
    }

    @Override
    public Agent getSeizer(Crane crane) {
        return unit(crane).seizer;
    }

    // ---- tasks ----

    /** The priority of the seize the bridge serves: moves for its seizer go with it. */
    private CraneUtils.Priority seizePriority(Crane crane) {
        CraneUtils.Priority priority = unit(crane).seizePriority;
        // Priority.MIN when the bridge is not seized.
        return priority != null ? priority : CraneUtils.Priority.MIN;
    }

    @Override
    public ICraneMovementTask createToSeizeMovementTask(Crane crane, Object agent, CraneUtils.Priority priority, Point point,
                                                        double safeHeight, ICraneRequestDoneListener listener) {
        // A move time of -1 means no time mode (isTimeMode tests moveTime >= 0).
        return new MovementTask(crane, agent, CraneUtils.CraneTaskType.TO_SEIZE, priority, point, safeHeight, -1, listener);
    }

    @Override
    public ICraneMovementTask createToSeizeMovementTask(Crane crane, Object agent, CraneUtils.Priority priority, Point point,
                                                        double safeHeight, double moveTime, ICraneRequestDoneListener listener) {
        return new MovementTask(crane, agent, CraneUtils.CraneTaskType.TO_SEIZE, priority, point, safeHeight, moveTime, listener);
    }

    @Override
    public ICraneMovementTask createToSeizeMovementTask(Crane crane, Object seizer, double offset, Point target,
                                                        double safeHeight, ICraneRequestDoneListener listener) {
        // The priority comes from the bridge's current seize, so moves for the seizer rank with
        // its request.
        return createToSeizeMovementTask(crane, seizer, seizePriority(crane), target, safeHeight, listener);
    }

    @Override
    public ICraneMovementTask createToSeizeMovementTask(Crane crane, Object seizer, double offset, Point target,
                                                        double safeHeight, double moveTime, ICraneRequestDoneListener listener) {
        return createToSeizeMovementTask(crane, seizer, seizePriority(crane), target, safeHeight, moveTime, listener);
    }

    @Override
    public ICraneMovementTask createWithAgentMovementTask(Crane crane, Object agent, CraneUtils.Priority priority, Point point,
                                                          double safeHeight, ICraneRequestDoneListener listener) {
        return new MovementTask(crane, agent, CraneUtils.CraneTaskType.WITH_AGENT, priority, point, safeHeight, -1, listener);
    }

    @Override
    public ICraneMovementTask createWithAgentMovementTask(Crane crane, Object agent, CraneUtils.Priority priority, Point point,
                                                          double safeHeight, double moveTime, ICraneRequestDoneListener listener) {
        return new MovementTask(crane, agent, CraneUtils.CraneTaskType.WITH_AGENT, priority, point, safeHeight, moveTime, listener);
    }

    @Override
    public ICraneMovementTask createWithAgentMovementTask(Crane crane, Object owner, double offset, Point target,
                                                          double safeHeight, ICraneRequestDoneListener listener) {
        return createWithAgentMovementTask(crane, owner, seizePriority(crane), target, safeHeight, listener);
    }

    @Override
    public ICraneMovementTask createWithAgentMovementTask(Crane crane, Object owner, double offset, Point target,
                                                          double safeHeight, double moveTime, ICraneRequestDoneListener listener) {
        return createWithAgentMovementTask(crane, owner, seizePriority(crane), target, safeHeight, moveTime, listener);
    }

    @Override
    public ICraneMovementTask createManualMovementTask(Crane crane, Object owner, CraneUtils.Priority priority, Point point,
                                                       double safeHeight, ICraneRequestDoneListener listener) {
        return new MovementTask(crane, owner, CraneUtils.CraneTaskType.MANUAL, priority, point, safeHeight, -1, listener);
    }

    @Override
    public ICraneMovementTask createManualMovementTask(Crane crane, Object owner, double offset, Point target,
                                                       double safeHeight, ICraneRequestDoneListener listener) {
        // Manual moves always use Priority.MAX, whatever the bridge's seize.
        return createManualMovementTask(crane, owner, CraneUtils.Priority.MAX, target, safeHeight, listener);
    }

    /** Back to where the bridge, trolley and hook stood at the start. */
    @Override
    public ICraneMovementTask createHomeMovementTask(Crane crane, Object owner, double safeHeight, ICraneRequestDoneListener listener) {
        OverheadCraneBridge bridge = (OverheadCraneBridge) crane;
        // Home is the same start point Unit's constructor uses (z is the crane height minus the
        // initial hook offset), converted back to the markup's space.
        Point home = toSpace(bridge.getInitialBridgeOffset(METER), bridge.getInitialTrolleyOffset(METER),
                markup.getCraneHeight(METER) - bridge.getInitialHookOffset(METER));
        // Type TO_HOME: Unit.next stops a running home move as soon as another task is queued.
        return new MovementTask(crane, owner, CraneUtils.CraneTaskType.TO_HOME, CraneUtils.Priority.MIN, home, safeHeight, -1, listener);
    }

    /** Moving to a maintenance place: a move of the downtime's type that takes {@code time} when positive. */
    @Override
    public ICraneMovementTask createDowntimeMovementTask(Crane crane, Object owner, double time, Point point, double safeHeight,
                                                         ICraneRequestDoneListener listener) {
        // A non-positive time becomes -1, so the move runs at normal speeds. Example: time 0 gives
        // -1, and isTimeMode is false.
        return new MovementTask(crane, owner, CraneUtils.CraneTaskType.TO_DOWNTIME, CraneUtils.Priority.MAX, point, safeHeight,
                time > 0 ? time : -1, listener);
    }

    @Override
    public ICraneWaitTask createWaitTask(Crane crane, Object owner) {
        return new WaitTask(crane, owner);
    }

    @Override
    public void addTask(CraneRequestDone task) {
        // Casts to this controller's own Task type. next() starts the task at once if the bridge
        // runs nothing or is only going home; otherwise it waits in the queue.
        Unit unit = unit(task.getCrane());
        unit.queue.add((Task) task);
        unit.next();
    }

    @Override
    public void addTask(CraneCargoControl task) {
        addTask((CraneRequestDone) task);
    }

    /** Tasks of {@code owner}, queued or running, are dropped; a running move stops where the hook is. */
    @Override
    public void discardAssociatedTasks(Object owner) {
        for (Unit unit : units.values()) {
            // Queued tasks are matched to owner by identity.
            unit.queue.removeIf(t -> t.getParent() == owner);
            if (unit.task != null && unit.task.getParent() == owner) {
                // A running task of owner is stopped where the hook is, and its listener is never
                // notified.
                unit.stop();
                unit.task = null;
                // The state after dropping the task depends only on whether the bridge is still
                // seized.
                unit.enterState(unit.seizer != null ? CraneBridgeSmartState.WAITING : CraneBridgeSmartState.IDLE_WAITING);
                // Lets moves that were held up by this bridge retry, then starts the bridge's next
                // queued task.
                unit.ended();
            }
        }
    }

    @Override
    public boolean hasNoTasksFor(Crane crane) {
        Unit unit = unit(crane);
        // True only with no running task, no queued task and no pending request naming this exact
        // crane; requests for the whole crane do not count.
        return unit.task == null && unit.queue.isEmpty() && seizeRequests.stream().noneMatch(r -> r.getCrane() == crane);
    }

    // ---- the load ----

    /**
     * The agent hangs on the bridge's hook. With {@code check}, the hook must be within the agent's
     * footprint and between its base and top.
     */
    @Override
    public void attachAgent(Crane crane, Agent agent, boolean check) {
        Unit unit = unit(crane);
        if (check) {
            // Both points are taken into the crane frame so the check works in meters.
            Point hook = toCraneFrame(unit.hookPosition());
            Point load = toCraneFrame(agent.getXYZ());
            double dz = hook.z - load.z;
            // Example: an agent 2 m long, 1 m wide and 1.5 m high with the hook 0.8 m off its
            // centre and 1 m above its base passes, since 0.8 ≤ max(2, 1) / 2 and 1 lies between 0
            // and 1.5.
            if (Math.hypot(hook.x - load.x, hook.y - load.y) > Math.max(agent.getLength(METER), agent.getWidth(METER)) / 2.0
                    || dz < 0 || dz > agent.getHeight(METER)) {
                markup.error(String.format("The hook of %s must be inside the dimensions of agent %s to attach it", crane.getFullName(), agent));
            }
        }
        unit.attached = agent;
        // Moves the agent at once so that its top sits at the hook.
        unit.placeLoad();
    }

    /** The agent is put down where it hangs; each detach ends one cycle of the bridge. */
    @Override
    public void detachAgent(Crane crane, boolean check) {
        Unit unit = unit(crane);
        // With check off, detaching an empty hook does nothing at all.
        if (check && unit.attached == null) {
            markup.error("No agent is attached to " + crane.getFullName());
        }
        if (unit.attached != null) {
            // The agent is placed at the hook's current point one last time before it is let go,
            // so it stays where it was carried.
            unit.placeLoad();
            unit.attached = null;
            // Only a real detach counts toward agentsHandled.
            unit.agentsHandled++;
        }
    }

    // ---- states ----

    void setBridgeState(OverheadCraneBridge bridge, BridgeState state) {
        Unit unit = unit(bridge);
        // Maps the block-side enum one to one onto the statistics states.
        switch (state) {
            case WAITING:
                unit.enterState(CraneBridgeSmartState.WAITING);
                break;
            case IN_CYCLE:
                unit.enterState(CraneBridgeSmartState.IN_CYCLE);
                break;
            case OUT_OF_CYCLE:
                unit.enterState(CraneBridgeSmartState.OUT_OF_CYCLE);
                break;
        }
    }

    void setCycleState(OverheadCraneBridge bridge, CycleState state) {
        Unit unit = unit(bridge);
        // Maps LOADING and UNLOADING straight onto the statistics states, as setBridgeState does
        // for the other values.
        switch (state) {
            case WAITING:
                unit.enterState(CraneBridgeSmartState.WAITING);
                break;
            case LOADING:
                unit.enterState(CraneBridgeSmartState.LOADING);
                break;
            case UNLOADING:
                unit.enterState(CraneBridgeSmartState.UNLOADING);
                break;
            case OUT_OF_CYCLE:
                unit.enterState(CraneBridgeSmartState.OUT_OF_CYCLE);
                break;
        }
    }

    @Override
    public void registerOutOfCycleState(Crane crane) {
        unit(crane).enterState(CraneBridgeSmartState.OUT_OF_CYCLE);
    }

    @Override
    public void registerInCycleState(Crane crane) {
        unit(crane).enterState(CraneBridgeSmartState.IN_CYCLE);
    }

    @Override
    public void registerWaitingState(Crane crane) {
        unit(crane).enterState(CraneBridgeSmartState.WAITING);
    }

    @Override
    public void registerLoadingState(Crane crane) {
        unit(crane).enterState(CraneBridgeSmartState.LOADING);
    }

    @Override
    public void registerUnloadingState(Crane crane) {
        unit(crane).enterState(CraneBridgeSmartState.UNLOADING);
    }

    OverheadCraneBridgeState getBridgeState(OverheadCraneBridge bridge) {
        Unit unit = unit(bridge);
        // A failure overrides whatever the statistics state is.
        if (unit.failed) {
            return OverheadCraneBridgeState.FAILED;
        }
        OverheadCraneBridgeState state = CraneBridgeSmartState.toBridgeState(unit.state());
        // A statistics state with no bridge-state counterpart reads as IDLE.
        return state != null ? state : OverheadCraneBridgeState.IDLE;
    }

    // ---- queries of the descriptor ----

    boolean isReady(OverheadCraneBridge bridge) {
        // Ready means not seized and not failed; a running push or home move does not make a
        // bridge unready.
        return unit(bridge).isFree();
    }

    boolean isLoaded(OverheadCraneBridge bridge) {
        return unit(bridge).attached != null;
    }

    /** The bridge stops where it is and takes no task until it is repaired. */
    void fail(OverheadCraneBridge bridge) {
        Unit unit = unit(bridge);
        // A second fail is ignored.
        if (unit.failed) {
            return;
        }
        unit.failed = true;
        // stop() cancels the arrival and freezes the hook but keeps unit.task, so repair can
        // resume it; while failed, next() starts no task.
        unit.stop();
        descriptor().onFailed(bridge);
    }

    /** The bridge goes on with the task it stopped at, from where it stands. */
    void repair(OverheadCraneBridge bridge) {
        Unit unit = unit(bridge);
        if (!unit.failed) {
            return;
        }
        unit.failed = false;
        descriptor().onRepaired(bridge);
        // A stopped move is rebuilt as a new Move from the current position, so its remaining way
        // and time are computed afresh.
        if (unit.task instanceof MovementTask) {
            unit.startMove((MovementTask) unit.task);
        } else {
            // With any other task, or none, ended retries the bridges held up by this one and
            // starts the next queued task if nothing is running.
            unit.ended();
        }
    }

    boolean isFailed(OverheadCraneBridge bridge) {
        return unit(bridge).failed;
    }

    Position getHookPosition(OverheadCraneBridge bridge) {
        return unit(bridge).hookPosition();
    }

    /** The hook, in the controller's scale (the descriptor scales it to its space). */
    Point getCurrentHookPosition(OverheadCraneBridge bridge) {
        Position p = getHookPosition(bridge);
        // k is the space's pixels per meter divided by the controller's scale pixels per meter.
        // Example: 20 px/m in the space and 10 px/m here give k = 2, so 40 px becomes 20.
        double k = space().toPixels(1, METER) / getScale().toPixels(1, METER);
        return new Point(p.x / k, p.y / k, p.z / k);
    }

    /** The bridge's middle, at the top of the runway. */
    Position getBridgePosition(OverheadCraneBridge bridge) {
        Point p = unit(bridge).position();
        // y is half the runway width and z the crane height, so the point stays at the bridge's
        // middle wherever the trolley is.
        return toSpace(p.x, markup.getWidth(METER) / 2, markup.getCraneHeight(METER));
    }

    Position getTrolleyPosition(OverheadCraneBridge bridge) {
        Point p = unit(bridge).position();
        return toSpace(p.x, p.y, markup.getCraneHeight(METER));
    }

    double getBridgeOffsetMeters(OverheadCraneBridge bridge) {
        return unit(bridge).position().x;
    }

    double getTrolleyOffsetMeters(OverheadCraneBridge bridge) {
        return unit(bridge).position().y;
    }

    /** How far the hook hangs below the crane's height. */
    double getHookOffsetMeters(OverheadCraneBridge bridge) {
        // Example: a crane height of 12 m and a hook at z = 9 m give an offset of 3 m.
        return markup.getCraneHeight(METER) - unit(bridge).position().z;
    }

    /** Where the bridge's running move goes; the hook when it stands. */
    Point getBridgeTargetPoint(OverheadCraneBridge bridge) {
        Unit unit = unit(bridge);
        // The target is cloned so callers cannot change the running task's point.
        return unit.task instanceof MovementTask ? ((MovementTask) unit.task).getTarget().clone() : unit.hookPosition();
    }

    double getBridgePriority(OverheadCraneBridge bridge) {
        Unit unit = unit(bridge);
        // The running task's priority wins; without a task, the seize priority is used.
        CraneUtils.Priority priority = unit.task != null ? unit.task.getPriority() : unit.seizePriority;
        // No task and no seize, or a non-finite priority value, gives 0.
        return priority == null || !Double.isFinite(priority.value) ? 0.0 : priority.value;
    }

    BridgeDirection getBridgeDirection(OverheadCraneBridge bridge) {
        Unit unit = unit(bridge);
        // Only a movement under way has a direction; a move that is held up or stopped by a
        // failure reports NONE.
        if (!(unit.task instanceof MovementTask) || unit.move == null) {
            return BridgeDirection.NONE;
        }
        double to = unit.move.end.x, at = unit.position().x;
        // Compares the move's end x with the current x, so the result becomes NONE once the bridge
        // reaches the end x, even while the trolley or hook still moves.
        return to > at ? BridgeDirection.FORWARD : to < at ? BridgeDirection.BACKWARD : BridgeDirection.NONE;
    }

    double getBridgeDistanceTo(OverheadCraneBridge bridge, Point point, LengthUnits units) {
        // Only the distance along the runway counts; trolley and hook offsets are ignored.
        return METER.convertTo(Math.abs(toCraneFrame(point).x - unit(bridge).position().x), units);
    }

    /** The other bridges the bridge would meet on its way along the runway to {@code to}. */
    List<OverheadCraneBridge> getBridgesOnRouteTo(OverheadCraneBridge bridge, Point to) {
        Unit unit = unit(bridge);
        return unit.blockers(toCraneFrame(to).x).stream().map(u -> u.bridge).collect(Collectors.toList());
    }

    /** Agents waiting for the bridge (or, for the crane, for any bridge). */
    List<Agent> getQueue(Crane crane) {
        // A bridge matches only the requests naming it, while a null or non-bridge crane lists
        // every waiting agent.
        return seizeRequests.stream().filter(r -> crane == null || r.getCrane() == crane || !(crane instanceof OverheadCraneBridge))
                .map(CraneUtils.CraneRequest::getAgent).collect(Collectors.toList());
    }

    /** The agents hanging on the bridges' hooks. */
    List<Agent> getMovingAgents() {
        return units.values().stream().map(u -> u.attached).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Moves the bridge (hook height kept) to {@code point}'s place along the runway with the trolley
     * at {@code trolleyOffset} meters; a forced move goes before the bridge's queued tasks.
     */
    void moveBridge(OverheadCraneBridge bridge, Point point, double trolleyOffset, boolean forced) {
        Unit unit = unit(bridge);
        Point p = toCraneFrame(point);
        // The target keeps the current hook height, and a safe height of negative infinity makes
        // Move's safe height the larger of the two end heights, so the hook is not hoisted.
        MovementTask task = new MovementTask(bridge, null, CraneUtils.CraneTaskType.MANUAL, CraneUtils.Priority.MAX,
                toSpace(p.x, trolleyOffset, unit.position().z), Double.NEGATIVE_INFINITY, -1, null);
        if (forced) {
            // addFirst: a forced move starts as soon as the running task ends, or at once if the
            // bridge is idle or only going home.
            unit.queue.addFirst(task);
        } else {
            unit.queue.add(task);
        }
        unit.next();
    }

    /** The program's steps become the bridge's next tasks, run one after another. */
    void moveBridgeByProgram(OverheadCraneBridge bridge, CraneProgram program) {
        Unit unit = unit(bridge);
        // The program is cloned so the caller's object is not consumed; arrived and WaitTask
        // remove the head command as each step ends, which leaves the rest for getBridgeProgram.
        unit.program = program.clone();
        // last tracks where the bridge will stand after each step so that relative bridge offsets
        // add up. Example: a bridge at x = 5 with steps of +3 and +2 gets targets at 8 and 10.
        Point last = unit.position();
        for (Object c : unit.program.getCommandsInternal()) {
            CraneProgram.Command command = (CraneProgram.Command) c;
            Task task;
            switch (command.getType()) {
                case MOVE_BRIDGE:
                    // Only x changes; the trolley and hook keep the previous step's target values.
                    last = new Point(last.x + ((CraneProgram.CommandMoveAtomic) command).getBridgeOffset(), last.y, last.z);
                    task = new MovementTask(bridge, unit.program, CraneUtils.CraneTaskType.MANUAL, CraneUtils.Priority.MAX,
                            toSpace(last.x, last.y, last.z), Double.NEGATIVE_INFINITY, -1, null);
                    break;
                case MOVE_TO_POINT:
                    CraneProgram.CommandMoveComposite move = (CraneProgram.CommandMoveComposite) command;
                    // The task goes to the absolute point, and last follows it in the crane frame
                    // for any relative step after it.
                    last = toCraneFrame(move.getXYZ());
                    task = new MovementTask(bridge, unit.program, CraneUtils.CraneTaskType.MANUAL, CraneUtils.Priority.MAX,
                            move.getXYZ(), move.getSafeHeight(), -1, null);
                    break;
                default:
                    task = new WaitTask(bridge, unit.program);
                    ((WaitTask) task).waitTime = ((CraneProgram.CommandWait) command).getTime();
                    break;
            }
            // Steps go behind tasks that are already queued.
            unit.queue.add(task);
        }
        unit.next();
    }

    /** What is left of the program the bridge runs (a copy). */
    CraneProgram getBridgeProgram(OverheadCraneBridge bridge) {
        Unit unit = unit(bridge);
        // An empty program when none was given, and a copy either way, so callers cannot change
        // the running program.
        return unit.program == null ? new CraneProgram() : unit.program.clone();
    }

    // ---- statistics ----

    void resetStats() {
        // Resets each bridge in turn.
        units.keySet().forEach(bridge -> resetStats((OverheadCraneBridge) bridge));
    }

    void resetStats(OverheadCraneBridge bridge) {
        Unit unit = unit(bridge);
        unit.statistics.reset();
        // The handled-agent and conflict counters go to zero along with the state statistics.
        unit.agentsHandled = 0;
        unit.conflicts = 0;
    }

    double getUtilization(OverheadCraneBridge bridge) {
        return unit(bridge).statistics.utilization();
    }

    /** The mean utilization of the bridges. */
    double getUtilization() {
        // A plain mean over the bridges, and 0 for a crane with no bridges.
        return units.values().stream().mapToDouble(u -> u.statistics.utilization()).average().orElse(0.0);
    }

    /**
     * States in which a bridge travels on its own account; pushed travel under SLAVE is summed
     * separately.
     */
    private static final CraneBridgeSmartState[] MOVING = {CraneBridgeSmartState.IDLE_MOVING, CraneBridgeSmartState.MOVING_UNLOADED,
            CraneBridgeSmartState.MOVING_HOME, CraneBridgeSmartState.MOVING_LOADED};

    private double time(OverheadCraneBridge bridge, TimeUnits units, CraneBridgeSmartState... states) {
        // Sums state times in model units and converts once at the end.
        double t = 0;
        for (CraneBridgeSmartState s : states) {
            t += unit(bridge).statistics.getTotalStateTimeInModelUnits(s);
        }
        return toTimeUnits(t, units);
    }

    private double distance(OverheadCraneBridge bridge, LengthUnits units, CraneBridgeSmartState... states) {
        double d = 0;
        for (CraneBridgeSmartState s : states) {
            d += unit(bridge).statistics.getExtraMetricSum(s, DISTANCE);
        }
        // Distances are stored in meters as x differences in the crane frame, so trolley and hoist
        // travel is not included.
        return METER.convertTo(d, units);
    }

    double totalTimeTravelling(OverheadCraneBridge bridge, TimeUnits units) {
        return time(bridge, units, MOVING);
    }

    double totalTimeSlaved(OverheadCraneBridge bridge, TimeUnits units) {
        return time(bridge, units, CraneBridgeSmartState.SLAVE);
    }

    double totalTimeInState(OverheadCraneBridge bridge, OverheadCraneBridgeState state, TimeUnits units) {
        if (state == OverheadCraneBridgeState.IDLE) {
            // IDLE in the report covers both standing idle and moving while idle.
            return time(bridge, units, CraneBridgeSmartState.IDLE_WAITING, CraneBridgeSmartState.IDLE_MOVING);
        }
        return time(bridge, units, CraneBridgeSmartState.fromBridgeState(state));
    }

    /** Mean time of the bridge's handling cycles (from seize to release). */
    double averageTimeCycle(OverheadCraneBridge bridge, TimeUnits units) {
        // The mean length of the IN_CYCLE periods the statistics recorded.
        return toTimeUnits(unit(bridge).statistics.getAverageStateTimeInModelUnits(CraneBridgeSmartState.IN_CYCLE), units);
    }

    double totalDistanceTravelled(OverheadCraneBridge bridge, LengthUnits units) {
        return distance(bridge, units, MOVING);
    }

    double totalDistanceTransportation(OverheadCraneBridge bridge, LengthUnits units) {
        return distance(bridge, units, CraneBridgeSmartState.MOVING_LOADED);
    }

    double totalDistanceSlave(OverheadCraneBridge bridge, LengthUnits units) {
        return distance(bridge, units, CraneBridgeSmartState.SLAVE);
    }

    int getNumberOfAgentsHandled(OverheadCraneBridge bridge) {
        return unit(bridge).agentsHandled;
    }

    int getNumberOfConflicts(OverheadCraneBridge bridge) {
        return unit(bridge).conflicts;
    }

    // ---- one bridge ----

    /** A bridge with its trolley and hook: where they are, what they do and what they did. */
    private class Unit implements Serializable {
        private static final long serialVersionUID = 1L;

        final OverheadCraneBridge bridge;
        /** Bridge, trolley and hook (meters, crane frame) when the running move started or the bridge stopped. */
        private Point at;
        @MireMexCustomSerialization
        transient Agent seizer;
        /**
         * Null when the bridge is not seized.
         */
        CraneUtils.Priority seizePriority;
        @MireMexCustomSerialization
        transient Agent attached;
        /**
         * The running task; it stays set while its move is held up by a blocker or frozen by a
         * failure.
         */
        Task task;
        /**
         * A LinkedList, so forced moves can go to the front with addFirst.
         */
        final LinkedList<Task> queue = new LinkedList<>();
        Move move;
        /**
         * The pending arrival of the running move; stop cancels it, and it is transient.
         */
        private transient EventExecutor.Event arrival;
        boolean failed;
        CraneProgram program;
        StatisticManager<CraneBridgeSmartState, MHLMaintenanceTask> statistics;
        int agentsHandled;
        int conflicts;

        Unit(OverheadCraneBridge bridge) {
            this.bridge = bridge;
            // The start point: the bridge and trolley offsets, with z equal to the crane height
            // minus the hook offset.
            at = new Point(bridge.getInitialBridgeOffset(METER), bridge.getInitialTrolleyOffset(METER),
                    markup.getCraneHeight(METER) - bridge.getInitialHookOffset(METER));
        }

        boolean isFree() {
            // A bridge can be free while it runs a task, such as a push or a move home.
            return seizer == null && !failed;
        }

        CraneBridgeSmartState state() {
            return statistics.currentState(0);
        }

        /** Enters {@code state} in the statistics; a new activity is told to the descriptor. */
        void enterState(CraneBridgeSmartState state) {
            OverheadCraneBridgeState before = CraneBridgeSmartState.toBridgeState(state());
            // before is read before the new state is registered so that a change can be detected.
            statistics.registerStateEnter(state, null);
            OverheadCraneBridgeState now = CraneBridgeSmartState.toBridgeState(state);
            // The descriptor hears only about changes of the mapped bridge state: states that map
            // to null never trigger it, a null before is reported as IDLE, and the agent passed is
            // the hanging one, else the seizer.
            if (now != null && now != before) {
                descriptor().onBridgeStateChange(attached != null ? attached : seizer, bridge,
                        before != null ? before : OverheadCraneBridgeState.IDLE);
            }
        }

        /** Bridge, trolley and hook now (meters, crane frame). */
        Point position() {
            // Computed from the move's timeline in seconds, so the value is exact at any time
            // without stepping.
            return move == null ? at.clone() : move.at(time(SECOND));
        }

        Position hookPosition() {
            Point p = position();
            return toSpace(p.x, p.y, p.z);
        }

        /** The hanging agent goes where the hook is. */
        void placeLoad() {
            if (attached != null) {
                Position hook = hookPosition();
                // Lowers the agent by its own height in pixels so its top is at the hook.
                hook.z -= space().toPixels(attached.getHeight(METER), METER);
                attached.setXYZ(hook);
            }
        }

        /** Starts the next queued task when the bridge runs none (a move home gives way to it). */
        void next() {
            // A failed bridge or an empty queue starts nothing.
            if (failed || queue.isEmpty()) {
                return;
            }
            if (task != null) {
                if (task.getTaskType() != CraneUtils.CraneTaskType.TO_HOME) {
                    return;
                }
                // A running home move is stopped where the hook is, and its task is replaced
                // without notifying its listener.
                stop();
            }
            task = queue.pollFirst();
            if (task instanceof MovementTask) {
                startMove((MovementTask) task);
            } else {
                ((WaitTask) task).start(this);
            }
        }

        /** The bridges standing in the way along the runway to {@code x}, nearest first. */
        List<Unit> blockers(double x) {
            double from = position().x;
            List<Unit> result = new ArrayList<>();
            for (Unit other : units.values()) {
                if (other == this) {
                    continue;
                }
                double ox = other.position().x;
                // ahead means the other bridge lies on the side toward which the move goes; when x
                // equals from, only bridges at lower x count.
                boolean ahead = x > from ? ox > from : ox < from;
                // A bridge ahead counts if it sits within bridgeGap of the target or between the
                // start and the target (product ≤ 0). Example: moving from 10 to 30 with a 5 m
                // gap, a bridge at 20 lies between, one at 33 is within 5 of 30, and one at 40 is
                // neither.
                if (ahead && Math.abs(ox - x) < bridgeGap() || ahead && (ox - from) * (ox - x) <= 0) {
                    result.add(other);
                }
            }
            // Nearest first, so pushed bridges are placed outward from this bridge in that order.
            result.sort(Comparator.comparingDouble(u -> Math.abs(u.position().x - from)));
            return result;
        }

        /**
         * Starts {@code task}'s move when no busy bridge stands in its way: idle ones are pushed
         * beyond the target first (both sides count a conflict). A move held up waits until the
         * bridge in its way ends its task.
         */
        void startMove(MovementTask task) {
            Point target = toCraneFrame(task.getTarget());
            List<Unit> blockers = blockers(target.x);
            if (!blockers.isEmpty()) {
                // Conflicts are counted on every attempt, retries after a wait included: once for
                // this bridge and once for each blocker checked before the first busy one.
                conflicts++;
                double dir = Math.signum(target.x - position().x);
                double x = target.x;
                for (Unit other : blockers) {
                    other.conflicts++;
                    // One busy or failed blocker holds the whole move: this unit registers with it
                    // and keeps its task without a Move, so that bridge's ended retries the move.
                    if (other.task != null || !other.queue.isEmpty() || other.failed) {
                        other.waiting.add(this);
                        return;
                    }
                }
                for (Unit other : blockers) {
                    int index = other.bridge.getIndex();
                    // Each pushed bridge goes one gap further in the direction of travel, clamped
                    // to its own span. Example: a forward move to 30 with a 5 m gap sends the
                    // first blocker to 35 and the second to 40.
                    x = Math.max(MarkupUtils.getBridgeStartOffset(markup, index),
                            Math.min(MarkupUtils.getBridgeEndOffset(markup, index), x + dir * bridgeGap()));
                    Point p = other.position();
                    // The push is a move of type IDLE_WAIT with this unit as parent and no
                    // listener, keeping the pushed bridge's own trolley and hook height.
                    MovementTask push = new MovementTask(other.bridge, this, CraneUtils.CraneTaskType.IDLE_WAIT, CraneUtils.Priority.MIN,
                            toSpace(x, p.y, p.z), Double.NEGATIVE_INFINITY, -1, null);
                    other.task = push;
                    other.enterState(CraneBridgeSmartState.SLAVE);
                    other.go(push, CraneBridgeSmartState.IDLE_MOVING);
                }
            }
            enterState(CraneBridgeSmartState.MASTER);
            CraneBridgeSmartState state;
            switch (task.getTaskType()) {
                case TO_HOME:
                    state = CraneBridgeSmartState.MOVING_HOME;
                    break;
                case IDLE_WAIT:
                    state = CraneBridgeSmartState.IDLE_MOVING;
                    break;
                default:
                    // Other task types travel loaded when an agent hangs on the hook or the task
                    // carries one.
                    state = loaded(task) ? CraneBridgeSmartState.MOVING_LOADED : CraneBridgeSmartState.MOVING_UNLOADED;
            }
            go(task, state);
        }

        /** A with-agent task moves loaded (MoveByCrane attaches the agent after adding it). */
        private boolean loaded(MovementTask task) {
            return attached != null || task.getTaskType() == CraneUtils.CraneTaskType.WITH_AGENT;
        }

        /** Bridges whose moves wait for this one to end its task. */
        final List<Unit> waiting = new ArrayList<>();

        private void go(MovementTask task, CraneBridgeSmartState state) {
            enterState(state);
            Agent agent = attached != null ? attached : seizer;
            // The Move starts from the current position, so a restarted move goes on from where
            // the hook stopped.
            move = new Move(position(), toCraneFrame(task.getTarget()), task, agent, loaded(task));
            double duration = move.duration();
            arrival = new EventExecutor.Event() {
                private static final long serialVersionUID = 1L;

                @Override
                void run() {
                    arrival = null;
                    arrived();
                }
            };
            // A single event ends the whole move; between legs nothing is scheduled, and positions
            // come from Move.at.
            getSettings().getEventExecutor().scheduleEvent(duration, arrival);
        }

        /** The hook holds where it is now. */
        void stop() {
            if (arrival != null) {
                arrival.cancel();
                arrival = null;
            }
            if (move != null) {
                Point now = position();
                // Only the runway distance from the move's start to the stop point is counted.
                statistics.addExtraMetricToCurrentStates(DISTANCE, Math.abs(now.x - at.x));
                at = now;
                move = null;
            }
            placeLoad();
        }

        private void arrived() {
            Point end = move.end;
            // Added while the moving state is still current, before the waiting state is entered
            // below.
            statistics.addExtraMetricToCurrentStates(DISTANCE, Math.abs(end.x - at.x));
            at = end;
            move = null;
            placeLoad();
            Task done = task;
            task = null;
            boolean pushed = done.getTaskType() == CraneUtils.CraneTaskType.IDLE_WAIT;
            // Chosen by the seize alone: a seized bridge waits for its seizer, and a free one
            // idles.
            enterState(seizer != null ? CraneBridgeSmartState.WAITING : CraneBridgeSmartState.IDLE_WAITING);
            // A pushed bridge enters MASTER after the waiting state and tells the descriptor
            // nothing; its task has no listener.
            if (pushed) {
                enterState(CraneBridgeSmartState.MASTER);
            } else {
                descriptor().onTargetReached(bridge);
                descriptor().onBridgeMovementFinished(bridge);
                // The program's head command is removed only for tasks whose parent is the current
                // program, compared by identity.
                if (done.getParent() == program && program != null && !program.getCommandsInternal().isEmpty()) {
                    program.getCommandsInternal().remove(0);
                }
                // task is already null here, so a listener that adds a task has it started at once
                // by addTask; ended then finds the bridge busy.
                done.notifyDone();
            }
            ended();
        }

        /** After a task: the moves held up by this bridge try again, then the bridge takes its next task. */
        void ended() {
            // Copied and cleared first, since a retry may register again with this same bridge.
            List<Unit> held = new ArrayList<>(waiting);
            waiting.clear();
            for (Unit other : held) {
                // Only bridges that still hold an unstarted movement and are not failed retry.
                if (other.task instanceof MovementTask && other.move == null && !other.failed) {
                    other.startMove((MovementTask) other.task);
                }
            }
            // Runs after the retries, so a retried move can push this bridge only if its queue is
            // empty at that moment.
            next();
        }
    }

    /**
     * The hook's way between two points of the crane's frame, leg by leg; on each leg every axis
     * moves at its own speed (speeding up and slowing down at the descriptor's rates when
     * acceleration is enabled) and the leg ends with the slowest. A move in a given time is the same
     * way at speeds scaled to take that time.
     */
    private class Move implements Serializable {
        private static final long serialVersionUID = 1L;

        final Point end;
        private final List<Point> points = new ArrayList<>();
        private final double[] speed = new double[3], accel = new double[3], decel = new double[3];
        private final double startTime;
        /**
         * The time stretch factor: 1 normally, and moveTime divided by the natural time in time
         * mode.
         */
        private double scale = 1;

        @SuppressWarnings("unchecked")
        Move(Point from, Point to, MovementTask task, Agent agent, boolean loaded) {
            this.end = to;
            this.startTime = time(SECOND);
            OverheadCraneDescriptor d = descriptor();
            speed[0] = d.bridgeSpeed(agent, loaded, MPS);
            speed[1] = d.trolleySpeed(agent, loaded, MPS);
            speed[2] = d.hoistSpeed(agent, loaded, MPS);
            for (int i = 0; i < 3; i++) {
                // Infinite rates mean instant speed changes, and profileTime then gives plain
                // distance divided by speed.
                accel[i] = decel[i] = Double.POSITIVE_INFINITY;
            }
            // Only the bridge and trolley get finite rates; the hoist always runs at constant
            // speed.
            if (d.isAccelerationEnabled()) {
                accel[0] = d.bridgeAcceleration(agent, loaded, MPS_SQ);
                decel[0] = d.bridgeDeceleration(agent, loaded, MPS_SQ);
                accel[1] = d.trolleyAcceleration(agent, loaded, MPS_SQ);
                decel[1] = d.trolleyDeceleration(agent, loaded, MPS_SQ);
            }
            // At least the task's safe height and both end heights, at most the crane height.
            // Example: a safe height of 5 with ends at z = 2 and z = 3 under a 12 m crane gives 5;
            // negative infinity gives max(from.z, to.z).
            double safe = Math.min(Math.max(Math.max(task.getSafeHeight(), from.z), to.z), markup.getCraneHeight(METER));
            // Without horizontal travel, only the final vertical leg is added.
            boolean travel = from.x != to.x || from.y != to.y;
            points.add(from);
            switch (task.getCraneMode()) {
                case STEP_BY_STEP:
                    if (travel) {
                        // Step by step: hoist up, along the runway, across the runway, then down
                        // in the final add.
                        add(from.x, from.y, safe);
                        add(to.x, from.y, safe);
                        add(to.x, to.y, safe);
                    }
                    break;
                case CONCURRENT:
                    if (travel) {
                        // Concurrent: hoist up, then bridge and trolley move together in one leg.
                        add(from.x, from.y, safe);
                        add(to.x, to.y, safe);
                    }
                    break;
                default:
                    if (travel) {
                        // Any other mode: one leg to above the target at the safe height, with the
                        // hoist moving alongside.
                        add(to.x, to.y, safe);
                    }
                    break;
            }
            // add skips a point equal to the last one, so zero-length legs never appear. Example:
            // when the start is already at the safe height, the hoist-up point is skipped.
            add(to.x, to.y, to.z);
            if (task.isTimeMode()) {
                double natural = 0;
                for (int i = 1; i < points.size(); i++) {
                    natural += legTime(i);
                }
                // Example: a natural time of 20 s and a move time of 30 s give a scale of 1.5; a
                // move with no length keeps scale 1.
                scale = natural > 0 ? task.getMoveTime() / natural : 1;
            }
        }

        private void add(double x, double y, double z) {
            Point last = points.get(points.size() - 1);
            if (last.x != x || last.y != y || last.z != z) {
                points.add(new Point(x, y, z));
            }
        }

        private double axis(Point p, int i) {
            return i == 0 ? p.x : i == 1 ? p.y : p.z;
        }

        private double legTime(int leg) {
            double t = 0;
            for (int i = 0; i < 3; i++) {
                // A leg lasts as long as its slowest axis; the faster axes finish early and hold.
                t = Math.max(t, profileTime(Math.abs(axis(points.get(leg), i) - axis(points.get(leg - 1), i)), speed[i], accel[i], decel[i]));
            }
            return t;
        }

        double duration() {
            double t = 0;
            for (int i = 1; i < points.size(); i++) {
                t += legTime(i);
            }
            return t * scale;
        }

        /** Bridge, trolley and hook at {@code time} (seconds). */
        Point at(double time) {
            // Turns model time back into natural time by dividing by the scale.
            double t = (time - startTime) / scale;
            for (int leg = 1; leg < points.size(); leg++) {
                double legTime = legTime(leg);
                Point a = points.get(leg - 1), b = points.get(leg);
                // The last leg also takes any time past the end, and covered caps each axis at its
                // full distance.
                if (t <= legTime || leg == points.size() - 1) {
                    double[] c = new double[3];
                    for (int i = 0; i < 3; i++) {
                        double d = axis(b, i) - axis(a, i);
                        // Each axis follows its own profile from the start of the leg, so a faster
                        // axis reaches its end and stays there.
                        c[i] = axis(a, i) + Math.signum(d) * covered(Math.abs(d), speed[i], accel[i], decel[i], Math.max(0, t));
                    }
                    return new Point(c[0], c[1], c[2]);
                }
                t -= legTime;
            }
            // Reached only when the way has a single point, that is, when start and end are the
            // same.
            return end.clone();
        }
    }

    /** Time to cover {@code d} at up to {@code v}, speeding up at {@code a} and slowing down at {@code b} (infinite: at once). */
    static double profileTime(double d, double v, double a, double b) {
        if (d <= 0) {
            return 0;
        }
        // da and db are the distances needed to reach v and to stop from v; an infinite rate makes
        // its phase zero long.
        double da = Double.isFinite(a) ? v * v / (2 * a) : 0, db = Double.isFinite(b) ? v * v / (2 * b) : 0;
        // The full speed is reached. Example: d = 10, v = 2, a = b = 1 give da = db = 2, so the
        // time is 2 + 2 + 6 / 2 = 7 s.
        if (da + db <= d) {
            return (Double.isFinite(a) ? v / a : 0) + (Double.isFinite(b) ? v / b : 0) + (d - da - db) / v;
        }
        // The peak speed p solves d = p²/(2a) + p²/(2b). With both rates infinite, da + db is 0,
        // so this line needs at least one finite rate. Example: d = 2, v = 2, a = b = 1 give p =
        // √2 and a time of about 2.83 s.
        double peak = Math.sqrt(2 * d / ((Double.isFinite(a) ? 1 / a : 0) + (Double.isFinite(b) ? 1 / b : 0)));
        return (Double.isFinite(a) ? peak / a : 0) + (Double.isFinite(b) ? peak / b : 0);
    }

    /** Distance covered after {@code t} seconds of such a move of {@code d}. */
    static double covered(double d, double v, double a, double b, double t) {
        double total = profileTime(d, v, a, b);
        // At or past the end, the full distance is covered.
        if (t >= total) {
            return d;
        }
        double da = Double.isFinite(a) ? v * v / (2 * a) : 0, db = Double.isFinite(b) ? v * v / (2 * b) : 0;
        double peak = v;
        if (da + db > d) {
            peak = Math.sqrt(2 * d / ((Double.isFinite(a) ? 1 / a : 0) + (Double.isFinite(b) ? 1 / b : 0)));
        }
        double ta = Double.isFinite(a) ? peak / a : 0, tb = Double.isFinite(b) ? peak / b : 0;
        // Speeding up; with infinite a, ta is 0 and this branch never applies.
        if (t < ta) {
            return a * t * t / 2;
        }
        double cruiseEnd = total - tb;
        double up = Double.isFinite(a) ? peak * peak / (2 * a) : 0;
        // Cruising at the peak after the ramp-up distance. Example: d = 10, v = 2, a = b = 1
        // (total 7 s) at t = 4 give 2 + 2 · 2 = 6.
        if (t <= cruiseEnd) {
            return up + peak * (t - ta);
        }
        double left = total - t;
        // Slowing down, with b · left² / 2 still to go. Example: at t = 6 in the same move, 1 s is
        // left, so 10 − 0.5 = 9.5.
        return d - (Double.isFinite(b) ? b * left * left / 2 : 0);
    }

    // ---- tasks of the bridges ----

    /** What a bridge does; it is done when notifyDone tells its listener. */
    private abstract class Task implements CraneRequestDone, Serializable {
        private static final long serialVersionUID = 1L;

        final Crane crane;
        @MireMexCustomSerialization
        transient Object parent;
        final CraneUtils.CraneTaskType type;
        final CraneUtils.Priority priority;
        final ICraneRequestDoneListener listener;
        private boolean cargoAttached;

        Task(Crane crane, Object parent, CraneUtils.CraneTaskType type, CraneUtils.Priority priority, ICraneRequestDoneListener listener) {
            // Rejects a null crane at once.
            this.crane = Objects.requireNonNull(crane, "Internal error: crane is null");
            this.parent = parent;
            this.type = type;
            this.priority = priority;
            this.listener = listener;
        }

        @Override
        public Crane getCrane() {
            return crane;
        }

        @Override
        public Object getParent() {
            return parent;
        }

        @Override
        public CraneUtils.Priority getPriority() {
            return priority;
        }

        @Override
        public CraneUtils.CraneTaskType getTaskType() {
            return type;
        }

        @Override
        public ICraneRequestDoneListener getDoneListener() {
            return listener;
        }

        public boolean isCargoAttached() {
            return cargoAttached;
        }

        public void setCargoAttached(boolean attached) {
            cargoAttached = attached;
        }
    }

    /** The hook goes to a point of the markup's space. */
    private class MovementTask extends Task implements ICraneMovementTask {
        private static final long serialVersionUID = 1L;

        private final Point target;
        private final double safeHeight;
        private final double moveTime;

        MovementTask(Crane crane, Object parent, CraneUtils.CraneTaskType type, CraneUtils.Priority priority, Point target,
                     double safeHeight, double moveTime, ICraneRequestDoneListener listener) {
            super(crane, parent, type, priority, listener);
            // Cloned, so later changes to the caller's point do not move the task.
            this.target = target.clone();
            this.safeHeight = safeHeight;
            this.moveTime = moveTime;
        }

        @Override
        public Point getTarget() {
            return target;
        }

        @Override
        public double getSafeHeight() {
            return safeHeight;
        }

        @Override
        public boolean isTimeMode() {
            // Any negative value (the factories pass -1) means moving at normal speeds.
            return moveTime >= 0;
        }

        @Override
        public double getMoveTime() {
            return moveTime;
        }

        @Override
        public CraneUtils.CraneMode getCraneMode() {
            // Read from the descriptor each time a Move is built, so a change of movement mode
            // applies to moves started afterwards.
            return CraneUtils.CraneMode.fromOverheadMode(descriptor().getMovementMode());
        }
    }

    /** The bridge stays where it is: until another task comes, or for a program's delay. */
    private class WaitTask extends Task implements ICraneWaitTask {
        private static final long serialVersionUID = 1L;

        /**
         * NaN means no timed end; moveBridgeByProgram sets the program's delay here.
         */
        double waitTime = Double.NaN;

        WaitTask(Crane crane, Object parent) {
            super(crane, parent, CraneUtils.CraneTaskType.UNMOVABLE_WAIT, CraneUtils.Priority.MIN, null);
        }

        void start(Unit unit) {
            if (Double.isNaN(waitTime)) {
                return;
            }
            getSettings().getEventExecutor().scheduleEvent(waitTime, new EventExecutor.Event() {
                private static final long serialVersionUID = 1L;

                @Override
                void run() {
                    // The event can outlive its task if the task was dropped or replaced; it then
                    // does nothing.
                    if (unit.task != WaitTask.this) {
                        return;
                    }
                    unit.task = null;
                    // Removes the program's head command before the bridge goes on to its next
                    // task.
                    if (unit.program != null && !unit.program.getCommandsInternal().isEmpty()) {
                        unit.program.getCommandsInternal().remove(0);
                    }
                    unit.ended();
                }
            });
        }
    }
}
