/*
 * Serves one jib crane: seize requests wait in a list and a zero-delay event gives a free crane to
 * the strongest of them; a release frees the crane and starts another pick. Tasks run one at a
 * time from a FIFO queue. A movement task becomes a chain of JibCraneMovementProfile legs between
 * waypoints in the crane frame, and an arrival event is scheduled at the sum of their durations.
 * The hook is not tracked step by step: hookNow() works it out from the legs and the time since
 * moveStart, and holdHook() freezes it into `at` when a move is cut short. build() must run first,
 * since it sets the speeds, `at` and the statistics.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AngleUnits;
import com.miremex.engine.Engine;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.JibCrane;
import com.miremex.libraries.processmodeling.StatisticManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Controller of a {@link JibCrane}: the hook hangs from a trolley on a boom that turns about the
 * column. Seize requests are served by priority, then in the order they came; the crane runs the
 * tasks it is given (CraneUtils' MovementTask and WaitingTask) one at a time. A move of the hook goes
 * by the movement mode (step by step: lift to the safe height, turn, run the trolley, lower;
 * concurrent: lift, turn and run the trolley together, lower), each part a
 * {@link JibCraneMovementProfile} at the speeds of the crane's descriptor, or stretched to a given
 * time; with a blocked zone the boom turns the way round that avoids it. Positions of the crane's
 * frame are relative to the column (meters) with the boom's direction (radians) as rotation.
 */
public class JibCraneController_xjal extends MHLBlock_xjal
        implements ICraneControllerNew, StatisticManager.StatisticController<CraneActivityState, MHLMaintenanceTask> {
    private static final long serialVersionUID = 1L;

    /**
     * Set before build() by whoever makes the controller; every geometry, speed and blocked-zone
     * query reads it.
     */
    public JibCrane markup;

    /**
     * Read only when a move starts, so a change through updateMovementMode() affects later moves,
     * never the running one.
     */
    private CraneUtils.CraneMode movementMode;
    private CraneUtils.SpeedProvider speeds;
    /**
     * Requests not yet granted; the order they were added in does not matter, since the pick is by
     * priority.
     */
    private final List<CraneUtils.CraneRequest> seizeRequests = new ArrayList<>();
    /**
     * Counts down from Long.MAX_VALUE, one step per created request, so an earlier request carries
     * a larger sequence number: the first gets MAX_VALUE, the second MAX_VALUE - 1.
     */
    private long sequenceCounter = Long.MAX_VALUE;
    /**
     * The agent that holds the crane, or null while the crane is free; tasks and releases do not
     * check it against their own agent.
     */
    @MireMexCustomSerialization
    private transient Agent seizer;
    /**
     * Priority of the request that won the crane; it is given to tasks that are created without a
     * priority of their own.
     */
    private CraneUtils.Priority seizePriority;
    /**
     * The agent hanging on the hook, or null; it is moved to the hook only when the hook stops,
     * and it picks the speeds of a move.
     */
    @MireMexCustomSerialization
    private transient Agent attached;
    /**
     * The running task, or null; the queue holds the tasks still to run, in the order they were
     * added.
     */
    private CraneUtils.CraneTask task;
    private final LinkedList<CraneUtils.CraneTask> queue = new LinkedList<>();
    /** The hook (crane frame) when the running move started or the crane stopped. */
    private Position at;
    /**
     * Legs of the running move in order; an empty list means the hook stands still at `at`, which
     * hookNow() relies on.
     */
    private final List<JibCraneMovementProfile> legs = new ArrayList<>();
    /**
     * Simulation time in seconds at which the legs began; hookNow() subtracts it to find how far
     * along the move is.
     */
    private double moveStart;
    /**
     * Pending arrival of the running move, null when none; holdHook() cancels it so a cut-short
     * move never reports arrival.
     */
    private transient EventExecutor.Event arrival;
    /**
     * Non-null while a pick is scheduled, so several registrations in the same instant lead to a
     * single pick.
     */
    private transient EventExecutor.Event seizeProcessEvent;
    /**
     * While set, no task starts and no request is granted; only repair() clears it.
     */
    private boolean failed;
    private StatisticManager<CraneActivityState, MHLMaintenanceTask> statistics;

    public JibCraneController_xjal(Engine engine, Agent owner, AgentList<? extends JibCraneController_xjal> population) {
        super(engine, owner, population);
    }

    /** The hook starts near the column at the crane's height, the boom turned as the markup says. */
    @Override
    public void build() {
        super.build();
        ((JibCraneDescriptor<?>) markup.getLibraryDescriptor()).attachController(this);
        speeds = new CraneUtils.SpeedProvider(markup);
        updateMovementMode();
        // Minimum radius is converted from pixels to meters and placed along the initial rotation:
        // with a radius of 2 m and a rotation of PI/2 the hook starts at (0, 2) at full crane
        // height.
        double r = meters(markup.getMinRadius()), rotation = markup.getInitialRotation();
        at = new Position(Math.cos(rotation) * r, Math.sin(rotation) * r, markup.getCraneHeight(METER), rotation, 0);
        // Statistics begin at the current time in the idle-waiting state.
        statistics = new StatisticManager<>(this, time(), CraneActivityState.IDLE_WAITING, CraneActivityState.OUT_OF_CYCLE);
    }

    /** Takes the descriptor's movement mode for the moves to come. */
    void updateMovementMode() {
        // Converts the markup's jib movement mode into the shared CraneUtils mode.
        movementMode = CraneUtils.CraneMode.fromJibMode(markup.getMovementMode());
    }

    JibCrane getJibCrane() {
        return markup;
    }

    // ---- angles and geometry ----

    double getBlockedZoneStartAngle(AngleUnits units) {
        // The markup keeps the zone's bounds in radians; they are only converted into the
        // requested units.
        return AngleUnits.RADIAN.convertTo(markup.getBlockedZoneFrom(), units);
    }

    double getBlockedZoneEndAngle(AngleUnits units) {
        return AngleUnits.RADIAN.convertTo(markup.getBlockedZoneTo(), units);
    }

    /** {@code angle} (radians) in [-PI, PI) or in [0, 2PI). */
    static double normalizeAngle(double angle, AngleFormat format) {
        // The second form subtracts whole turns: -PI/2 becomes -PI/2 + 2PI = 3PI/2, and 7 becomes
        // about 0.717.
        return format == AngleFormat.FROM_PI_TO_PI ? AgentUtils.wrapAngleSigned(angle)
                : angle - 2 * Math.PI * Math.floor(angle / (2 * Math.PI));
    }

    /** Whether {@code angle} lies on the counterclockwise turn from {@code from} to {@code to}. */
    static boolean isAngleBetween(double angle, double from, double to) {
        // Both angles are measured as counterclockwise offsets from `from` in [0, 2PI), and the
        // angle is inside when its offset is no more than the zone's width. Both ends count. With
        // from = 3PI/2 and to = PI/2 the width is PI, and angle 0 has offset PI/2, so it lies
        // inside although the zone wraps through zero. With from equal to to, only that one angle
        // is inside.
        return normalizeAngle(angle - from, AngleFormat.FROM_0_TO_2PI) <= normalizeAngle(to - from, AngleFormat.FROM_0_TO_2PI);
    }

    private Agent space() {
        // With no space set on the markup, the controller's own scale converts lengths.
        return markup.getSpace() != null ? markup.getSpace() : this;
    }

    private double meters(double pixels) {
        return space().toLengthUnits(pixels, METER);
    }

    /** A point of the markup's space relative to the column (meters), facing from the column to it. */
    Position toCraneFrame(Point p) {
        // Offsets from the column are taken in pixels and then converted; the rotation faces
        // outward from the column, and a point on the column's axis gets atan2(0, 0) = 0.
        double x = meters(p.x - markup.getX()), y = meters(p.y - markup.getY());
        return new Position(x, y, meters(p.z - markup.getZ()), Math.atan2(y, x), 0);
    }

    Position toSpace(Point p) {
        Agent s = space();
        // The inverse of toCraneFrame: meters back to pixels plus the column's position; a
        // Position keeps its rotation, and any other Point gets rotation 0.
        return new Position(markup.getX() + s.toPixels(p.x, METER), markup.getY() + s.toPixels(p.y, METER),
                markup.getZ() + s.toPixels(p.z, METER), p instanceof Position ? ((Position) p).rotation : 0, 0);
    }

    /** Within the boom's reach, below the crane's height and out of the blocked zone. */
    @Override
    public boolean isAccessible(Crane crane, Point point) {
        Position p = toCraneFrame(point);
        double r = Math.hypot(p.x, p.y);
        // Height is compared with the crane height in meters because p.z is already measured from
        // the markup's z in meters; a point 0.5 m from the column fails when the minimum radius is
        // 1 m.
        boolean reach = r >= meters(markup.getMinRadius()) && r <= meters(markup.getBoomLength()) && p.z <= markup.getCraneHeight(METER);
        // The blocked zone excludes a point only when it is enabled; its bounds come straight from
        // the markup in radians, as p.rotation does.
        return reach && !(markup.isBlockedZoneEnabled() && isAngleBetween(p.rotation, markup.getBlockedZoneFrom(), markup.getBlockedZoneTo()));
    }

    // ---- seize and release ----

    @Override
    public CraneRequest createSeizeRequest(Agent agent, Crane crane, Point src, Point dst, ICraneRequestDoneListener listener,
                                           double priority, double seizeTime, double departTime) {
        // Every call takes a fresh sequence number, whether or not the request is ever registered.
        return new CraneUtils.CraneRequest(listener, agent, crane, src, dst, new CraneUtils.Priority(priority, sequenceCounter--),
                seizeTime, departTime);
    }

    @Override
    public CraneTargetControl createSeizeRequest(Agent seizer, Crane crane, Point target, Point hookOffset,
                                                 ICraneRequestDoneListener listener, double priority) {
        // hookOffset is not used; this is the two-point request with no destination and zero seize
        // and depart times, returned through the CraneTargetControl interface.
        return (CraneTargetControl) createSeizeRequest(seizer, crane, target, null, listener, priority, 0, 0);
    }

    @Override
    public CraneTargetControl createSeizeRequest(Agent seizer, Crane crane, Point target, Point hookOffset,
                                                 ICraneRequestDoneListener listener) {
        // Requests made without a priority get 0.
        return createSeizeRequest(seizer, crane, target, hookOffset, listener, 0.0);
    }

    @Override
    public void registerSeizeRequest(CraneRequest request) {
        // The request only joins the list here; the grant comes in the zero-delay event, so all
        // requests registered in the same instant compete.
        seizeRequests.add((CraneUtils.CraneRequest) request);
        scheduleSeizeProcessing();
    }

    @Override
    public void registerSeizeRequest(CraneTargetControl request) {
        registerSeizeRequest((CraneRequest) request);
    }

    private void scheduleSeizeProcessing() {
        // A pick is already pending, and it will see this request as well.
        if (seizeProcessEvent != null) {
            return;
        }
        seizeProcessEvent = new EventExecutor.Event() {
            private static final long serialVersionUID = 1L;

            @Override
            void run() {
                // Cleared before the pick, so that registrations or releases triggered from the
                // pick's listener can schedule a new one.
                seizeProcessEvent = null;
                processSeizeRequests();
            }
        };
        // Zero delay: the pick runs as a separate event at the current time, not inside the
        // caller.
        getSettings().getEventExecutor().scheduleEvent(0.0, seizeProcessEvent);
    }

    /** A free crane goes to the strongest request: higher priority, then older. */
    void processSeizeRequests() {
        // A busy crane, a failed crane or an empty list leaves the requests waiting; release and
        // repair schedule another pick.
        if (seizer != null || failed || seizeRequests.isEmpty()) {
            return;
        }
        // The list is known to be non-empty, so get() always finds a request; sequence numbers
        // differ, so two requests never tie.
        CraneUtils.CraneRequest request = seizeRequests.stream()
                .max(Comparator.comparing(CraneUtils.CraneRequest::getPriority, CraneUtils.Priority::compare)).get();
        seizeRequests.remove(request);
        // The crane is taken before the listener is notified, so anything the listener does
        // already sees it as seized.
        seizer = request.getAgent();
        seizePriority = request.getPriority();
        CraneItemExtension.getExt(seizer).setCrane(markup);
        request.setCrane(markup);
        request.notifyDone();
    }

    @Override
    public void discardSeizeRequests(Object owner) {
        // Matched by identity against each request's agent; a crane the agent already holds is not
        // released.
        seizeRequests.removeIf(r -> r.getAgent() == owner);
    }

    @Override
    public ICraneReleaseRequest createReleaseRequest(Agent agent, Crane crane, ICraneRequestDoneListener listener) {
        return new CraneUtils.ReleaseRequest(listener, agent, crane);
    }

    @Override
    public void registerReleaseRequest(ICraneReleaseRequest request) {
        // The crane is freed at once while a running task goes on; the idle state is entered here
        // only when there is no task, otherwise arrived() picks it later because the seizer is
        // null.
        seizer = null;
        seizePriority = null;
        if (task == null) {
            enterState(CraneActivityState.IDLE_WAITING);
        }
        request.notifyDone();
        // Requests left waiting compete again for the crane.
        scheduleSeizeProcessing();
    }

    @Override
    public Agent getSeizer(Crane crane) {
        return seizer;
    }

    // ---- tasks ----

    private CraneUtils.Priority seizePriority() {
        // Priority for tasks made without one: the holder's, or MIN when the crane is free.
        return seizePriority != null ? seizePriority : CraneUtils.Priority.MIN;
    }

    private ICraneMovementTask move(Object owner, CraneUtils.CraneTaskType type, CraneUtils.Priority priority, Point point,
                                    double safeHeight, double moveTime, ICraneRequestDoneListener listener) {
        // A Position target is cloned with its rotation; any other Point becomes a Position from
        // its x, y and z.
        Position target = point instanceof Position ? (Position) point.clone() : new Position(point.x, point.y, point.z);
        // A negative move time selects movement at the crane's speeds; zero or more selects the
        // constructor that stretches the move to that time.
        return moveTime < 0 ? new CraneUtils.MovementTask(markup, owner, type, priority, target, safeHeight, listener)
                : new CraneUtils.MovementTask(markup, owner, type, priority, target, safeHeight, moveTime, listener);
    }

    @Override
    public ICraneMovementTask createToSeizeMovementTask(Crane crane, Object agent, CraneUtils.Priority priority, Point point,
                                                        double safeHeight, ICraneRequestDoneListener listener) {
        // -1 marks a move without a given time.
        return move(agent, CraneUtils.CraneTaskType.TO_SEIZE, priority, point, safeHeight, -1, listener);
    }

    @Override
    public ICraneMovementTask createToSeizeMovementTask(Crane crane, Object agent, CraneUtils.Priority priority, Point point,
                                                        double safeHeight, double moveTime, ICraneRequestDoneListener listener) {
        return move(agent, CraneUtils.CraneTaskType.TO_SEIZE, priority, point, safeHeight, moveTime, listener);
    }

    @Override
    public ICraneMovementTask createToSeizeMovementTask(Crane crane, Object seizer, double offset, Point target, double safeHeight,
                                                        ICraneRequestDoneListener listener) {
        // The offset is not used; the task takes the holder's priority.
        return createToSeizeMovementTask(crane, seizer, seizePriority(), target, safeHeight, listener);
    }

    @Override
    public ICraneMovementTask createToSeizeMovementTask(Crane crane, Object seizer, double offset, Point target, double safeHeight,
                                                        double moveTime, ICraneRequestDoneListener listener) {
        return createToSeizeMovementTask(crane, seizer, seizePriority(), target, safeHeight, moveTime, listener);
    }

    @Override
    public ICraneMovementTask createWithAgentMovementTask(Crane crane, Object agent, CraneUtils.Priority priority, Point point,
                                                          double safeHeight, ICraneRequestDoneListener listener) {
        return move(agent, CraneUtils.CraneTaskType.WITH_AGENT, priority, point, safeHeight, -1, listener);
    }

    @Override
    public ICraneMovementTask createWithAgentMovementTask(Crane crane, Object agent, CraneUtils.Priority priority, Point point,
                                                          double safeHeight, double moveTime, ICraneRequestDoneListener listener) {
        return move(agent, CraneUtils.CraneTaskType.WITH_AGENT, priority, point, safeHeight, moveTime, listener);
    }

    @Override
    public ICraneMovementTask createWithAgentMovementTask(Crane crane, Object owner, double offset, Point target, double safeHeight,
                                                          ICraneRequestDoneListener listener) {
        return createWithAgentMovementTask(crane, owner, seizePriority(), target, safeHeight, listener);
    }

    @Override
    public ICraneMovementTask createWithAgentMovementTask(Crane crane, Object owner, double offset, Point target, double safeHeight,
                                                          double moveTime, ICraneRequestDoneListener listener) {
        return createWithAgentMovementTask(crane, owner, seizePriority(), target, safeHeight, moveTime, listener);
    }

    @Override
    public ICraneMovementTask createManualMovementTask(Crane crane, Object owner, CraneUtils.Priority priority, Point point,
                                                       double safeHeight, ICraneRequestDoneListener listener) {
        return move(owner, CraneUtils.CraneTaskType.MANUAL, priority, point, safeHeight, -1, listener);
    }

    @Override
    public ICraneMovementTask createManualMovementTask(Crane crane, Object owner, double offset, Point target, double safeHeight,
                                                       ICraneRequestDoneListener listener) {
        // A manual move given no priority gets MAX.
        return createManualMovementTask(crane, owner, CraneUtils.Priority.MAX, target, safeHeight, listener);
    }

    /** Back to where the hook hung at the start. */
    @Override
    public ICraneMovementTask createHomeMovementTask(Crane crane, Object owner, double safeHeight, ICraneRequestDoneListener listener) {
        double r = meters(markup.getMinRadius()), rotation = markup.getInitialRotation();
        // The start point from build(), converted into the space because move() takes space points
        // and startMove() converts them back.
        Point home = toSpace(new Position(Math.cos(rotation) * r, Math.sin(rotation) * r, markup.getCraneHeight(METER), rotation, 0));
        return move(owner, CraneUtils.CraneTaskType.TO_HOME, CraneUtils.Priority.MIN, home, safeHeight, -1, listener);
    }

    @Override
    public ICraneMovementTask createDowntimeMovementTask(Crane crane, Object owner, double time, Point point, double safeHeight,
                                                         ICraneRequestDoneListener listener) {
        // A downtime time of zero or less means a move at the crane's speeds.
        return move(owner, CraneUtils.CraneTaskType.TO_DOWNTIME, CraneUtils.Priority.MAX, point, safeHeight, time > 0 ? time : -1, listener);
    }

    @Override
    public ICraneWaitTask createWaitTask(Crane crane, Object owner) {
        // Once next() makes it the running task, a waiting task does nothing and keeps the crane
        // busy until discardAssociatedTasks() removes it.
        return new CraneUtils.WaitingTask(markup, owner, CraneUtils.CraneTaskType.UNMOVABLE_WAIT);
    }

    @Override
    public void addTask(CraneRequestDone task) {
        // Appended to the end; it starts at once only when no task runs or when the running one is
        // a move home.
        queue.add((CraneUtils.CraneTask) task);
        next();
    }

    @Override
    public void addTask(CraneCargoControl task) {
        addTask((CraneRequestDone) task);
    }

    @Override
    public void discardAssociatedTasks(Object owner) {
        // Queued tasks are matched by their parent's identity; a matching running task is stopped
        // where the hook is and dropped without setDone() or notifyDone().
        queue.removeIf(t -> t.getParent() == owner);
        if (task != null && task.getParent() == owner) {
            holdHook();
            task = null;
            enterState(seizer != null ? CraneActivityState.WAITING : CraneActivityState.IDLE_WAITING);
            next();
        }
    }

    @Override
    public boolean hasNoTasksFor(Crane crane) {
        // A crane held by a seizer with nothing queued still counts as having no tasks.
        return task == null && queue.isEmpty() && seizeRequests.isEmpty();
    }

    /** Starts the next queued task when the crane runs none (a move home gives way to it). */
    private void next() {
        // A failed crane starts nothing; repair() calls next() again.
        if (failed || queue.isEmpty()) {
            return;
        }
        if (task != null) {
            // Any running task except a move home keeps new tasks waiting.
            if (task.getTaskType() != CraneUtils.CraneTaskType.TO_HOME) {
                return;
            }
            // A move home is cut short where the hook stands and dropped without being reported
            // done.
            holdHook();
        }
        // Tasks start in the order they were added.
        task = queue.pollFirst();
        // A waiting task only becomes the running task; no move and no arrival event are made for
        // it.
        if (task instanceof CraneUtils.MovementTask) {
            startMove((CraneUtils.MovementTask) task);
        }
    }

    /** The hook's way to the task's target, part by part by the movement mode. */
    private void startMove(CraneUtils.MovementTask move) {
        // a with-agent task moves loaded (MoveByCrane attaches the agent after adding it)
        boolean loaded = attached != null || move.getTaskType() == CraneUtils.CraneTaskType.WITH_AGENT;
        // The activity state is entered before the legs are built; a move home always counts as
        // moving home, loaded or not.
        switch (move.getTaskType()) {
            case TO_HOME:
                enterState(CraneActivityState.MOVING_HOME);
                break;
            default:
                enterState(loaded ? CraneActivityState.MOVING_LOADED : CraneActivityState.MOVING_UNLOADED);
        }
        // `from` is the hook's current position, so a move started after repair() or after a
        // cut-short move home goes on from mid-way.
        Position from = hookNow(), to = toCraneFrame(move.getTarget());
        // The travel height is at least the requested safe height, the current height and the
        // target height, capped at the crane height: safe 3, from 5, to 1, crane 8 gives 5, and a
        // safe height of 10 gives 8.
        double safe = Math.min(Math.max(Math.max(move.getSafeHeight(), from.z), to.z), markup.getCraneHeight(METER));
        List<Position> points = new ArrayList<>();
        points.add(from);
        // Exact comparison: when only the height differs, the move is the single vertical leg from
        // `from` to `to`.
        boolean travel = from.x != to.x || from.y != to.y;
        if (travel) {
            Position up = new Position(from.x, from.y, safe, from.rotation, 0);
            points.add(up);
            // Step by step adds a turn at the current radius to the target's rotation before the
            // trolley runs: from (2, 0) at rotation 0 to (0, 5) at PI/2 the waypoints are up at
            // (2, 0), turn to (0, 2), trolley to (0, 5), then down.
            if (movementMode == CraneUtils.CraneMode.STEP_BY_STEP) {
                double r = Math.hypot(from.x, from.y);
                points.add(new Position(Math.cos(to.rotation) * r, Math.sin(to.rotation) * r, safe, to.rotation, 0));
            }
            // In concurrent mode this single leg from above the start to above the target carries
            // the turn and the trolley run together.
            points.add(new Position(to.x, to.y, safe, to.rotation, 0));
        }
        // The target always closes the chain, so there is at least one leg, possibly of zero
        // length.
        points.add(to);
        // Speeds depend on the hanging agent, or else on the holder, which may be null.
        Agent agent = attached != null ? attached : seizer;
        legs.clear();
        for (int i = 1; i < points.size(); i++) {
            // One leg for each pair of neighbouring waypoints, at the speeds of the crane's
            // descriptor for this agent and load.
            legs.add(new JibCraneMovementProfile(points.get(i - 1), points.get(i), this, speeds.rotationSpeed(agent, loaded),
                    speeds.trolleySpeed(agent, loaded), speeds.liftingSpeed(agent, loaded)));
        }
        if (move.isTimeMode()) {
            double natural = legs.stream().mapToDouble(JibCraneMovementProfile::getDuration).sum();
            List<JibCraneMovementProfile> timed = new ArrayList<>();
            for (int i = 1; i < points.size(); i++) {
                // The given move time is shared out in proportion to the natural durations: legs
                // of 2, 6 and 2 s (sum 10) with a move time of 5 s become 1, 3 and 1 s; if the
                // natural total is 0, the legs get equal shares.
                double share = natural > 0 ? legs.get(i - 1).getDuration() / natural : 1.0 / legs.size();
                timed.add(new JibCraneMovementProfile(points.get(i - 1), points.get(i), this, share * move.getMoveTime()));
            }
            legs.clear();
            legs.addAll(timed);
        }
        // `at` holds the start while the legs run, and it becomes the stop point again once
        // holdHook() or arrived() clears the legs.
        at = from;
        // Measured in seconds to match the leg durations that hookNow() walks through.
        moveStart = time(SECOND);
        arrival = new EventExecutor.Event() {
            private static final long serialVersionUID = 1L;

            @Override
            void run() {
                // Cleared before arrived() runs, so nothing afterwards tries to cancel an event
                // that has already fired.
                arrival = null;
                arrived();
            }
        };
        // The arrival is due after the legs' total duration, whether they run at speed or are
        // stretched.
        getSettings().getEventExecutor().scheduleEvent(legs.stream().mapToDouble(JibCraneMovementProfile::getDuration).sum(), arrival);
    }

    /** The hook now (crane frame). */
    private Position hookNow() {
        if (legs.isEmpty()) {
            // A copy, so the caller cannot move the stored stop point.
            return at.clone();
        }
        // Elapsed time is taken leg by leg: legs of 2, 3 and 1 s at t = 4 pass the first leg with
        // t = 2 left, which falls in the second leg.
        double t = time(SECOND) - moveStart;
        for (JibCraneMovementProfile leg : legs) {
            // Any time beyond the end is given to the last leg, and a negative elapsed time is
            // clamped to 0.
            if (t <= leg.getDuration() || leg == legs.get(legs.size() - 1)) {
                return leg.getPositionAt(Math.max(0, t));
            }
            t -= leg.getDuration();
        }
        return at.clone();
    }

    private void holdHook() {
        if (arrival != null) {
            // Cancelled, so the cut-short move never reports arrival.
            arrival.cancel();
            arrival = null;
        }
        // The position must be read before the legs are cleared, since hookNow() needs them; the
        // running task is left as it is.
        at = hookNow();
        legs.clear();
        placeLoad();
    }

    private void arrived() {
        // The end of the last leg is read at infinite time; the legs are never empty here because
        // arrival is only scheduled after they are built.
        at = legs.get(legs.size() - 1).getPositionAt(Double.POSITIVE_INFINITY);
        legs.clear();
        placeLoad();
        CraneUtils.CraneTask done = task;
        // The task is cleared before notifying, so a task added from the listener starts at once
        // through addTask(); the next() call below then finds it running and returns.
        task = null;
        done.setDone(true);
        // The state is entered before the listener runs, so whatever state the listener registers
        // comes after it.
        enterState(seizer != null ? CraneActivityState.WAITING : CraneActivityState.IDLE_WAITING);
        done.notifyDone();
        next();
    }

    // ---- the load ----

    /** The hanging agent goes where the hook is. */
    private void placeLoad() {
        if (attached != null) {
            Position hook = toSpace(hookNow());
            // The agent is lowered by its own height so that its top meets the hook: a hook at 6 m
            // and an agent 1 m high put the agent at 5 m, in the space's units.
            hook.z -= space().toPixels(attached.getHeight(METER), METER);
            attached.setXYZ(hook);
        }
    }

    /** With {@code check}, the hook must be within the agent's footprint and between its base and top. */
    @Override
    public void attachAgent(Crane crane, Agent agent, boolean check) {
        if (check) {
            Position hook = hookNow(), load = toCraneFrame(agent.getXYZ());
            double dz = hook.z - load.z;
            // The hook may be no farther sideways from the agent's position than half of its
            // larger side, and may sit no lower than its base and no higher than its height above
            // it: for an agent of 2 × 1 × 1.5 m, a hook 0.8 m to the side and 1 m up passes, and
            // one 2 m up does not.
            if (Math.hypot(hook.x - load.x, hook.y - load.y) > Math.max(agent.getLength(METER), agent.getWidth(METER)) / 2.0
                    || dz < 0 || dz > agent.getHeight(METER)) {
                markup.error(String.format("The hook of %s must be inside the dimensions of agent %s to attach it", markup.getFullName(), agent));
            }
        }
        // After the check the agent is taken as it is and snapped under the hook.
        attached = agent;
        placeLoad();
    }

    @Override
    public void detachAgent(Crane crane, boolean check) {
        if (check && attached == null) {
            markup.error("No agent is attached to " + markup.getFullName());
        }
        // The agent is set down at the hook's current position before it is let go.
        placeLoad();
        attached = null;
    }

    // ---- states and queries ----

    private void enterState(CraneActivityState state) {
        // No extra state information is passed to the statistics.
        statistics.registerStateEnter(state, null);
    }

    @Override
    public void registerOutOfCycleState(Crane crane) {
        enterState(CraneActivityState.OUT_OF_CYCLE);
    }

    @Override
    public void registerInCycleState(Crane crane) {
        enterState(CraneActivityState.IN_CYCLE);
    }

    @Override
    public void registerWaitingState(Crane crane) {
        enterState(CraneActivityState.WAITING);
    }

    @Override
    public void registerLoadingState(Crane crane) {
        enterState(CraneActivityState.LOADING);
    }

    @Override
    public void registerUnloadingState(Crane crane) {
        enterState(CraneActivityState.UNLOADING);
    }

    /** The hook in the markup's space. */
    Position getCurrentHookPosition() {
        return toSpace(hookNow());
    }

    boolean isReady() {
        // Queued tasks do not matter here: only the holder and failure do.
        return seizer == null && !failed;
    }

    boolean isLoaded() {
        return attached != null;
    }

    /** The crane stops where it is and takes no task until it is repaired. */
    void fail() {
        // The move stops where the hook is, but the task stays as the running one so repair() can
        // resume it.
        if (!failed) {
            failed = true;
            holdHook();
        }
    }

    /** The crane goes on with the task it stopped at, from where it stands. */
    void repair() {
        if (!failed) {
            return;
        }
        // Cleared first, because next() and processSeizeRequests() both do nothing while the crane
        // is failed.
        failed = false;
        if (task instanceof CraneUtils.MovementTask) {
            // The interrupted move is planned again from the hook's frozen position; a timed move
            // gets its whole move time again for the rest of the way.
            startMove((CraneUtils.MovementTask) task);
        } else {
            next();
        }
        // Requests registered during the failure are considered now.
        scheduleSeizeProcessing();
    }

    boolean isFailed() {
        return failed;
    }

    void resetStats() {
        statistics.reset();
    }

    double getUtilization() {
        // Utilization as the statistics compute it from the states entered so far.
        return statistics.utilization();
    }
}
