/*
 * Runs each simulation step for the transporters on a line-guided level. It keeps the entered
 * agents, their movement data, and a per-step list of those that need processing. run updates
 * tugger trailers, collects the active list, and then runs three phases in order, each over all
 * active transporters: routing, then vision and motion (in thread batches when multithreading is
 * on and enough agents are active), then collision resolution and step finish. So every route is
 * updated before any motion is planned, and every motion before any state is resolved. The
 * controller also tracks which nodes and paths each agent occupies through the settings' element
 * registry, with separate handling for tuggers.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.SpeedUnits;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.IMovement;
import com.miremex.engine.routing.PortMovement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A module processing all movement of all bodies in line-guided levels.
 */
class LineGuidedMovementController implements AgentListenerAction {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient LevelSystem levelSystem;

    /**
     * All four processors share this controller for time, settings and level access.
     */
    private final LineGuidedRouteProcessor routeProcessor = new LineGuidedRouteProcessor(this);
    private final LineGuidedCollisionResolver stateProcessor = new LineGuidedCollisionResolver(this);
    private final LineGuidedMotionProcessor motionProcessor = new LineGuidedMotionProcessor(this);
    private final LineGuidedVisionProcessor visionProcessor = new LineGuidedVisionProcessor(this);

    /**
     * These sets iterate in insertion order, so agents are processed in the order they entered or
     * were reactivated.
     */
    @MireMexCustomSerialization
    private transient Set<Agent> agents = new LinkedHashSet<>();
    @MireMexCustomSerialization
    private transient Set<LineGuidedMovementData> transporters = new LinkedHashSet<>();

    /**
     * Rebuilt on every run and cleared at its end.
     */
    @MireMexCustomSerialization
    private transient List<LineGuidedMovementData> activeTransporters = new ArrayList<>();

    /**
     * Built lazily on first multithreaded use and not serialized.
     */
    private transient List<ThreadedBatch<LineGuidedMovementData>> threadPool;

    LineGuidedMovementController(LevelSystem levelSystem) {
        this.levelSystem = levelSystem;
    }

    private void ensureThreadPool() {
        if (threadPool == null) {
            // Batches read the active list through a supplier, so the same pool sees each step's
            // list.
            threadPool = ThreadedBatch.split(MHLSettings.getThreadCount(),
                    MHLSettings.LINE_GUIDED_MIN_AGENTS_FOR_THREAD,
                    () -> activeTransporters, this::runMotion);
        }
    }

    @Override
    public void onAgentEnter(Agent body) {
        agents.add(body);

        LineGuidedMovementData data = new LineGuidedMovementData(this, body);
        transporters.add(data);

    }

    @Override
    public void onAgentExit(Agent body) {
        agents.remove(body);

        MovableExtension ext = MovableExtension.of(body);
        // The tugger receives its network and movement data before the behavior is cleared below.
        LineGuidedMovementData data = (LineGuidedMovementData) ext.getBehavior();
        TransporterExtension transportExt = TransporterExtension.ext(body);
        if (TuggerUtils.isTugger(transportExt)) {
            transportExt.tugger().setNetwork(body.getNetwork());
            transportExt.tugger().setMovementData(
                    (ITransporterMovementData) transportExt.getMovableExtension().getBehavior());
        }

        transporters.remove(data);

        ext.setBehavior((MovableBehavior) null);
    }

    @Override
    public void run() {
        // Trailers of every tugger are updated before the active transporters are collected.
        transporters.stream().filter(transporterMovementData -> TuggerUtils.isTugger(
                        transporterMovementData.getTransporterExt()))
                .flatMap(data -> data.getTransporterExt().getTrailers().stream())
                .map(agent -> (TrailerDelegate) agent.ext(TrailerDelegate.class)).forEach(
                        TrailerDelegate::update);

        // Transporters that no longer need processing are dropped from the tracked set until
        // reactivate adds them back.
        collectActive();

        // Nothing to process without active transporters.
        if (activeTransporters.isEmpty()) {
            return;
        }

        activeTransporters.forEach(this::runRouting);

        // Example: with a minimum of 10 agents per thread, more than 15 active transporters are
        // needed. Idle batches are skipped.
        if (getSettings().isMultithreaded()
                && activeTransporters.size() > MHLSettings.LINE_GUIDED_MIN_AGENTS_FOR_THREAD * 1.5) {
            // Prepare thread pool if needed.
            ensureThreadPool();
            getSettings().runParallel(this, threadPool,
                    (Predicate<ThreadedBatch<LineGuidedMovementData>>) batch -> !batch.isIdle());
        } else {
            activeTransporters.forEach(this::runMotion);
        }

        // Runs only after every motion is planned, so collision resolution sees the motions of all
        // agents.
        activeTransporters.forEach(this::runState);

        clearActive();
    }

    private void collectActive() {
        Iterator<LineGuidedMovementData> iterator = transporters.iterator();
        while (iterator.hasNext()) {
            LineGuidedMovementData transporterMovementData = iterator.next();
            // Dropped transporters are removed from the set itself, not just skipped for this
            // step.
            if (!needsProcessing(transporterMovementData)) {
                // Drop transporters that need no processing.
                iterator.remove();
            } else {
                activeTransporters.add(transporterMovementData);
                // Each active transporter is also marked active in the level's agent tracker.
                getLevelSystem().getAgentTracker().markActive(transporterMovementData.getAgent());
            }
        }
    }

    private void clearActive() {
        activeTransporters.clear();
    }

    /**
     * Runs the three phases for a single agent outside run. Agents that never entered are ignored.
     */
    void stepAgent(Agent body) {
        if (!agents.contains(body)) {
            return;
        }

        MovableExtension ext = MovableExtension.of(body);
        LineGuidedMovementData data = (LineGuidedMovementData) ext.getBehavior();

        runRouting(data);
        runMotion(data);
        runState(data);
    }

    private void runRouting(LineGuidedMovementData data) {
        try {
            data.prepareRouting();
            data.updatePosition();
            // Update agent's targets for the current simulation step.
            routeProcessor.processRoute(data);
        } catch (Throwable t) {
            MaterialHandlingUtils.rethrowFleetException(t);
            // Otherwise the failure is wrapped in a FleetException that names the failing agent.
            throw new TransporterFleet.FleetException(t, data.getAgent());
        }
    }

    private void runMotion(LineGuidedMovementData data) {
        try {
            visionProcessor.process(data);
            // Apply new motion targets if changed since the current sim step.
            motionProcessor.process(data);
        } catch (Throwable t) {
            MaterialHandlingUtils.rethrowFleetException(t);
            throw new TransporterFleet.FleetException(t, data.getAgent());
        }
    }

    private void runState(LineGuidedMovementData data) {
        try {
            // Override motion targets if found new collisions.
            stateProcessor.resolveVisionCollisions(data);

            // Finish simulation step.
            data.finishStep();
        } catch (Throwable t) {
            MaterialHandlingUtils.rethrowFleetException(t);
            throw new TransporterFleet.FleetException(t, data.getAgent());
        }
    }

    // region Movement lifecycle.
    void onCustomSpeed(LineGuidedMovementData data, double speed, SpeedUnits units) {

    }

    void onMovementStart(LineGuidedMovementData data) {
    }

    void onMovementEnd(LineGuidedMovementData data) {
    }

    void onMovementStop(LineGuidedMovementData data) {
    }

    void reactivate(LineGuidedMovementData data) {
        // A transporter in PROCESSING state gets its blocking agents added back to vision before
        // it is tracked again. The set ignores duplicates.
        if (data.getTransporterState() == TransporterState.PROCESSING) {
            data.addBlockingAgentsToVision();
        }

        // Track the transporter again if it needs processing.
        if (needsProcessing(data)) {
            transporters.add(data);
        }
    }
    // endregion

    // region API.

    boolean needsProcessing(LineGuidedMovementData data) {
        Agent agent = data.getAgent();
        TransporterState transporterState = data.getTransporterState();

        // False only when there is no pending movement, the state is IDLE, PROCESSING or WAITING,
        // and it equals the last state. Example: IDLE after MOVING still needs processing.
        if (!data.getTransporterExt().hasPendingMovement() && (transporterState == TransporterState.IDLE
                || transporterState == TransporterState.PROCESSING || transporterState == TransporterState.WAITING)) {
            if (transporterState == data.getLastState()) {
                return false;
            }
        }
        return true;
    }

    void trackMovement(Agent body, IMovement currentMovement, IMovement nextMovement) {
        INetworkMarkupElement currentElement = currentMovement.getNetworkElement();
        // The next element is null when there is no next movement. For a port movement whose
        // source is a network element, that source is used, and otherwise the movement's own
        // network element.
        INetworkMarkupElement nextElement = nextMovement == null ?
                null :
                nextMovement instanceof PortMovement ?
                        ((PortMovement) nextMovement).getSource() instanceof INetworkMarkupElement ?
                                (INetworkMarkupElement) ((PortMovement) nextMovement).getSource() :
                                nextMovement.getNetworkElement() :
                        nextMovement.getNetworkElement();

        TransporterExtension ext = body.ext(TransporterExtension.class);

        boolean tugging = TuggerUtils.hasTrailers(ext);

        // Registration changes only when the agent moves to a different element.
        if (nextElement != currentElement) {
            if (tugging) {
                // Register elements not yet covered by the cached movements.
                if (currentMovement instanceof PortMovement
                        && ((PortMovement) currentMovement).getTarget() instanceof INetworkMarkupElement) {
                    if (ext.tugger().getCachedMovements().stream().noneMatch(
                            prevMovement -> MaterialHandlingUtils.isMovementOnElement(prevMovement, nextElement))) {
                        registerElement((INetworkMarkupElement) ((PortMovement) currentMovement).getTarget(), body);
                    }
                }
                if (ext.tugger().getCachedMovements().stream().noneMatch(
                        prevMovement -> MaterialHandlingUtils.isMovementOnElement(prevMovement, nextElement))) {
                    registerElement(nextElement, body);
                }
            } else {
                // A non-tugging agent unregisters the element it leaves, or a port's source,
                // before registering the next one.
                if (currentMovement instanceof PortMovement) {
                    if (((PortMovement) currentMovement).getSource() instanceof INetworkMarkupElement) {
                        unregisterElement((INetworkMarkupElement) ((PortMovement) currentMovement).getSource(), body);

                        if (((PortMovement) currentMovement).getTarget() instanceof INetworkMarkupElement) {
                            registerElement((INetworkMarkupElement) ((PortMovement) currentMovement).getTarget(), body);
                            unregisterElement((INetworkMarkupElement) ((PortMovement) currentMovement).getTarget(), body);
                        }
                    } else {
                        unregisterElement(currentElement, body);
                    }
                } else {
                    unregisterElement(currentElement, body);
                }

                registerElement(nextElement, body);
            }
        }

        if (tugging) {
            List<IMovement> cachedMovements = ext.tugger().getCachedMovements();
            // The current movement is cached unless it is already the last cached one.
            if (cachedMovements.isEmpty() || !cachedMovements.get(cachedMovements.size() - 1).equals(currentMovement)) {
                ext.tugger().cacheMovement(currentMovement);
            }
        }
    }

    /**
     * Only nodes and paths are registered. Other element types, and null, are ignored.
     */
    void unregisterElement(INetworkMarkupElement networkElement, Agent body) {
        if (networkElement instanceof Node) {
            getSettings().getElementRegistry().unregister(body, (Node) networkElement);
        } else if (networkElement instanceof Path) {
            getSettings().getElementRegistry().unregister(body, (Path) networkElement);
        }
    }

    void registerElement(INetworkMarkupElement networkElement, Agent body) {
        if (networkElement instanceof Node) {
            getSettings().getElementRegistry().register(body, (Node) networkElement);
        } else if (networkElement instanceof Path) {
            getSettings().getElementRegistry().register(body, (Path) networkElement);
        }
    }

    double timeIn(TimeUnits units) {
        // Simulation time comes from the settings.
        return getSettings().time(units);
    }

    MHLSettings getSettings() {
        return levelSystem.getSettings();
    }

    LevelSystem getLevelSystem() {
        return levelSystem;
    }

    // endregion
}
